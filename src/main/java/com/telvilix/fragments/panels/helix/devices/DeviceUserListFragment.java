/*
 * Lists the occupied user-code slots of one Z-Wave door lock node and lets a master user add, edit
 * or delete codes. Three cursor loaders feed the screen: id 0 fills the adapter with occupied
 * slots, id 1 finds the lowest slot marked availableNotSet for new codes, and id 2 tracks the
 * device's online flag in mOnline. A refresh starts GetUsersTask, which reads the supported-user
 * count from stored JSON and requests each slot from the lock one per second, pausing after each
 * block of 20 on a latch that the get_more menu item releases. Add, edit and delete requests show
 * an indefinite snackbar, which the door-lock notification receiver dismisses when a matching
 * notification arrives.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.DeviceUserCursorAdapter;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.ZWaveDeviceUserCodesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.users.HelixUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUserListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                                          View.OnClickListener,
                                                                          PopupMenu.OnMenuItemClickListener {

    /**
     * Z-Wave node of the lock within mDeviceId. It is set through setNodeId or restored in
     * onCreate, and used in every loader selection and lock request.
     */
    private int mNodeId;

    /**
     * Kind of change request in flight, or null when none. The receiver matches notification types
     * against it, and showUserChangeProgress picks its text from it, so it must be set before that
     * call.
     */
    private UserChangeType mUserChangeType;

    private FloatingActionButton mAddButton;

    /**
     * Most recent dialog of any kind. Each show method overwrites it, and onDestroy dismisses
     * whichever one is held.
     */
    private AlertDialog mAlert;
    private Snackbar mUserChangeSnackbar;
    /**
     * Positive button of the add/edit dialog, captured when that dialog is shown so the text
     * watcher can enable it only for acceptable input.
     */
    private Button mDlgOkButton;

    /**
     * Non-null only while GetUsersTask waits between pages; counting it down resumes the task.
     */
    private CountDownLatch mPageLatch;

    /**
     * Running retrieval task, or null. onRefresh starts a new one only when this is null, and the
     * task clears it when it ends or is canceled, so at most one runs at a time.
     */
    private GetUsersTask mGetUsersTask;

    /**
     * User id of the row last tapped, taken from the adapter's row id; edit and delete act on this
     * slot.
     */
    private int mSelectedIndex;
    /**
     * Lowest user id whose status is availableNotSet, from loader 1; new codes go into this slot.
     * While it is 0 the add button stays hidden.
     */
    private int mFirstAvailableIndex;

    /**
     * Starts true, so actions are allowed until loader 2 first reports the device's online column.
     */
    private boolean mOnline = true;

    /**
     * Pool dedicated to GetUsersTask, shut down in onDestroy.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without a device id are dropped before any matching.
            final String devId = intent.getStringExtra("EXTRA_DEVICE_ID");
            if (TextUtils.isEmpty(devId)) {
                return;
            }

            final int nodeId = intent.getIntExtra("EXTRA_NODE_ID", -1);
            final int notificationType = intent.getIntExtra("EXTRA_NOTIFICATION_TYPE", -1);

            // Type 113 for this lock while an add or edit is pending is reported as a duplicate
            // code after the progress snackbar closes. Because this branch is tested first, the
            // next branch sees 113 only when the pending change is a delete or there is none.
            if (devId.equals(mDeviceId) && nodeId == mNodeId && notificationType == 113 && (
                mUserChangeType == UserChangeType.ADD || mUserChangeType == UserChangeType.EDIT)) {
                dismissUserChangeProgress();
                showDuplicateCodeError();
            } else if (devId.equals(mDeviceId) && nodeId == mNodeId && (
                notificationType == 113 || (
                    notificationType == 112 && (mUserChangeType == UserChangeType.ADD
                                                || mUserChangeType == UserChangeType.EDIT)) || (
                    notificationType == 33
                    && mUserChangeType == UserChangeType.DELETE))) {
                // Other completions just close the snackbar: 113 in the remaining states, 112 for
                // add or edit, and 33 for delete. For example, a 33 arriving while an edit is
                // pending leaves the snackbar up.
                dismissUserChangeProgress();
            }
        }
    };

    @Override
    protected void createAdapter() {
        mAdapter = new DeviceUserCursorAdapter(getActivity(), this);
    }

    /**
     * The pending type is cleared only when a snackbar was showing, so with no snackbar
     * mUserChangeType keeps its value.
     */
    private void dismissUserChangeProgress() {
        if (mUserChangeSnackbar != null) {
            mUserChangeSnackbar.dismiss();
            mUserChangeSnackbar = null;
            mUserChangeType = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored while the device is unreachable or flagged offline; the add button is
        // the only view handled.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            return;
        }

        if (v.getId() == R.id.add_user) {
            showAddEditUserDialog(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Device and node ids come back from the saved state so the loaders and requests target
        // the same lock after re-creation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceId = savedInstanceState.getString("device_id");
            }

            if (savedInstanceState.containsKey("node_id")) {
                mNodeId = savedInstanceState.getInt("node_id");
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 selects this node's occupied slots ordered by user id. Loader 1 appends LIMIT 1
        // to its sort order so only the lowest availableNotSet slot comes back.
        if (id == 0) {
            return new CursorLoader(this.getActivity(),
                                    ZWaveDeviceUserCodesTable.CONTENT_URI,
                                    null,
                                    "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_status = ?",
                                    new String[]{mDeviceId, String.valueOf(mNodeId), "occupied"},
                                    "user_id");
        } else if (id == 1) {
            // populate first available index
            return new CursorLoader(this.getActivity(),
                                    ZWaveDeviceUserCodesTable.CONTENT_URI,
                                    null,
                                    "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_status = ?",
                                    new String[]{mDeviceId, String.valueOf(mNodeId), "availableNotSet"},
                                    "user_id LIMIT 1");
        } else {
            // Any other id, here 2, reads only the online column of the device row addressed by
            // appending mDeviceId to the devices URI.
            return new CursorLoader(getActivity(),
                                    Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                                    new String[]{"online"},
                                    null,
                                    null,
                                    null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.user_code_action_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_user_list, container, false);
    }

    @Override
    public void onDestroy() {
        // The task is canceled before the latch is released, so a task waiting between pages
        // wakes, sees the cancel flag on its next loop check and stops instead of requesting more
        // codes. Shutting down the executor accepts no new tasks.
        if (mGetUsersTask != null) {
            mGetUsersTask.cancel(true);
        }

        mTaskExecutor.shutdown();

        if (mPageLatch != null) {
            mPageLatch.countDown();
        }

        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        dismissUserChangeProgress();

        super.onDestroy();
    }

    @Override
    public void onItemClick(View v, int position, long id) {
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            return;
        }

        // Only the device's master user gets the edit/delete popup; taps by others do nothing.
        final HelixUser user = HelixUser.getUser(mDeviceId);

        if (!user.isMasterUser()) {
            return;
        }

        // The row id is kept as the selected slot; edit and delete later send it as user_id.
        mSelectedIndex = (int) id;

        // The popup anchors on the row's userId view, and its item taps come back to
        // onMenuItemClick.
        BrandablePopupMenu popup = new BrandablePopupMenu(getActivity(), v.findViewById(R.id.userId));
        popup.inflate(R.menu.user_code_popup_menu);
        popup.setOnMenuItemClickListener(this);
        popup.show();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each list delivery also stops the swipe spinner and updates the empty text.
        if (loader.getId() == 0) {
            ((DeviceUserCursorAdapter) mAdapter).swapCursor(cursor);
            setListShown(true);
            mSwipe.setRefreshing(false);

            updateEmptyStatus();
        } else if (loader.getId() == 1) {
            // The add button shows only when a free slot above 0 exists, the best path is
            // connected and the device is online; no row hides it.
            if (cursor != null && cursor.moveToFirst()) {
                mFirstAvailableIndex = cursor.getInt(cursor.getColumnIndexOrThrow("user_id"));

                if (CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline && mFirstAvailableIndex > 0) {
                    mAddButton.setVisibility(View.VISIBLE);
                } else
                    mAddButton.setVisibility(View.GONE);
            } else
                mAddButton.setVisibility(View.GONE);
        } else if (loader.getId() == 2) {
            // A missing row or any value other than 1 counts as offline.
            mOnline = cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((DeviceUserCursorAdapter) mAdapter).swapCursor(null);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        final int i = item.getItemId();

        // Delete asks for confirmation first; edit reads the selected slot's current code so the
        // dialog can reject an unchanged value.
        if (i == R.id.delete_code) {
            showConfirmDeleteDialog();
        } else if (i == R.id.edit_code) {
            final Cursor c = getActivity().getContentResolver()
                                          .query(ZWaveDeviceUserCodesTable.CONTENT_URI,
                                                 new String[]{"user_code"},
                                                 "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id = ?",
                                                 new String[]{mDeviceId, String.valueOf(mNodeId), String.valueOf(mSelectedIndex)},
                                                 null);

            if (null != c) {
                if (c.moveToFirst()) {
                    final String currentCode = c.getString(c.getColumnIndexOrThrow("user_code"));
                    // No dialog opens when the slot has no stored code.
                    if (!TextUtils.isEmpty(currentCode)) {
                        showAddEditUserDialog(currentCode);
                    }
                }

                c.close();
            }
        }

        // Every popup click is reported as handled, including unknown items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the base class handles come first; while the device is unreachable or offline the
        // remaining items are consumed by returning true.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }

        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            return true;
        }

        final int id = item.getItemId();
        if (id == R.id.get_more) {
            // get_more releases a task waiting between pages; with no latch the item does nothing.
            if (mPageLatch != null) {
                mPageLatch.countDown();
            }
        }

        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // get_more is visible only while a latch exists at the moment the menu is prepared; the
        // task and socket callbacks invalidate the menu to rerun this.
        menu.findItem(R.id.get_more).setVisible(mPageLatch != null);
    }

    @Override
    public void onRefresh() {
        // The spinner stops at once, since retrieval progress is shown in the task's snackbar
        // instead.
        mSwipe.setRefreshing(false);

        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            return;
        }

        // A new task starts only outside demo mode and when none is running.
        if (!App.sDemoMode && mGetUsersTask == null) {
            mGetUsersTask = new GetUsersTask(mTaskExecutor);
            mGetUsersTask.execute(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("device_id", mDeviceId);
        outState.putInt("node_id", mNodeId);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected() {
        // Reconnecting redraws the menu and starts a fresh retrieval.
        getActivity().invalidateOptionsMenu();
        onRefresh();
    }

    @Override
    protected void onSocketDisconnected() {
        getActivity().invalidateOptionsMenu();
        // Losing the socket hides the add button; the menu is redrawn so get_more follows the
        // latch.
        mAddButton.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        // Registered before the base start so notifications from then on can end a pending change;
        // onStop unregisters it.
        mBroadcastMan.registerReceiver(mReceiver, new IntentFilter("ACTION_ZWAVE_DOORLOCK_NOTIFICATION"));

        super.onStart();

        // After one second a refresh starts. Outside demo mode the add button is hidden here and
        // shown later by loader 1 or the task's end; in demo mode it depends only on the free
        // slot.
        new HandledRunnable() {
            @Override
            public void run() {
                onRefresh();

                if (App.sDemoMode) {
                    if (mFirstAvailableIndex > 0) {
                        mAddButton.setVisibility(View.VISIBLE);
                    } else
                        mAddButton.setVisibility(View.GONE);
                } else
                    mAddButton.setVisibility(View.GONE);
            }
        }.executeDelayed(1000);
    }

    @Override
    public void onStop() {
        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Outside demo mode the code table is cleared with no selection before the loaders start,
        // so the list starts empty and fills as codes are fetched again.
        if (!App.sDemoMode) {
            getActivity().getContentResolver().delete(ZWaveDeviceUserCodesTable.CONTENT_URI, null, null);
        }

        mAddButton = view.findViewById(R.id.add_user);
        mAddButton.setOnClickListener(this);
        mAddButton.setVisibility(View.GONE);

        setEmptyText(R.string.no_user_codes);
        mSwipe.setEnabled(true);
        setListShown(false);

        // The online loader starts first, then the list and free-slot loaders.
        LoaderManager.getInstance((this)).initLoader(2, null, this);
        LoaderManager.getInstance((this)).initLoader(0, null, this);
        LoaderManager.getInstance((this)).initLoader(1, null, this);
    }

    /**
     * Must be called before the view is created, since the loaders read mNodeId when they are
     * built.
     */
    public void setNodeId(int nodeId) {
        this.mNodeId = nodeId;
    }

    /**
     * A null or empty userCode opens the add dialog for slot mFirstAvailableIndex; otherwise it
     * edits slot mSelectedIndex and userCode is the current value the new one must differ from.
     */
    private void showAddEditUserDialog(final String userCode) {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_user_code_input, null);

        final EditText txtBox = view.findViewById(R.id.text_input_box);
        txtBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Input is trimmed before checking. OK needs at least 4 characters and, when
                // editing, a value other than the current one; with current code 1234, typing 1234
                // keeps OK off and 12345 enables it.
                String newVal = s.toString().trim();
                if (TextUtils.isEmpty(userCode)) {
                    // we are in add mode
                    mDlgOkButton.setEnabled(!TextUtils.isEmpty(newVal) && newVal.length() >= 4);
                } else {
                    mDlgOkButton.setEnabled(!TextUtils.isEmpty(newVal) && !newVal.equals(userCode) && newVal.length() >= 4);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Typed length is capped at 10, so an accepted trimmed code has 4 to 10 characters.
        txtBox.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        if (TextUtils.isEmpty(userCode)) {
            builder.setTitle(R.string.dialog_add_user_code_title);
        } else
            builder.setTitle(R.string.dialog_edit_user_code_title);

        builder.setNegativeButton(android.R.string.cancel, null);
        // The change type is set before showUserChangeProgress because that method picks its text
        // from it and the receiver matches notifications against it.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            final String newUserCode = txtBox.getText().toString().trim();
            if (TextUtils.isEmpty(userCode)) {
                mUserChangeType = UserChangeType.ADD;
                showUserChangeProgress();

                // Demo mode applies the change locally through Demo; otherwise the request goes
                // over the best communication path.
                if (App.sDemoMode) {
                    Demo.addLockUser(getActivity(), mNodeId, mFirstAvailableIndex, newUserCode);
                } else {
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockUserCodeAdd(mDeviceId, mNodeId, mFirstAvailableIndex, newUserCode);
                }
            } else {
                mUserChangeType = UserChangeType.EDIT;
                showUserChangeProgress();

                if (App.sDemoMode) {
                    Demo.editLockUser(getActivity(), mNodeId, mSelectedIndex, newUserCode);
                } else {
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockUserCodeEdit(mDeviceId, mNodeId, mSelectedIndex, newUserCode);
                }
            }
        });

        mAlert = builder.create();
        // OK starts disabled each time the dialog shows; only the text watcher turns it on.
        mAlert.setOnShowListener(dialog -> {
            mDlgOkButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
            mDlgOkButton.setEnabled(false);
            Branding.getInstance().applyBranding(mAlert);
        });

        // The dialog is shown only while an activity exists and is not finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mAlert.show();
        }
    }

    /**
     * Confirming marks a DELETE change and sends the delete for mSelectedIndex; cancel does
     * nothing.
     */
    private void showConfirmDeleteDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_confirm_delete_user_code_title);
        builder.setMessage(R.string.dialog_confirm_delete_user_code_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_delete_user_btn, (dialog, which) -> {
            mUserChangeType = UserChangeType.DELETE;
            showUserChangeProgress();

            if (App.sDemoMode) {
                Demo.deleteLockUser(getActivity(), mNodeId, mSelectedIndex);
            } else {
                CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockUserCodeDelete(mDeviceId, mNodeId, mSelectedIndex);
            }
        });

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * Shown by the receiver when the lock reports type 113 during an add or edit.
     */
    private void showDuplicateCodeError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_user_code_duplicate_title);
        builder.setMessage(R.string.dialog_user_code_duplicate_msg);
        builder.setPositiveButton(android.R.string.ok, null);

        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    /**
     * A snackbar still on screen is reused and only its text changes. mUserChangeType must be
     * non-null here, since the switch reads it.
     */
    private void showUserChangeProgress() {
        if (mUserChangeSnackbar == null) {
            mUserChangeSnackbar = StyledSnackbar.make(mSwipe, "", Snackbar.LENGTH_INDEFINITE);
        }

        switch (mUserChangeType) {
        case ADD:
            mUserChangeSnackbar.setText(getString(R.string.prog_dialog_user_change_add_title));
            break;

        case EDIT:
            mUserChangeSnackbar.setText(getString(R.string.prog_dialog_user_change_edit_title));
            break;

        case DELETE:
            mUserChangeSnackbar.setText(getString(R.string.prog_dialog_user_change_delete_title));
            break;
        }

        // Cancel clears the pending state itself and asks the lock to cancel, so later
        // notifications for that change no longer close anything or raise the duplicate dialog.
        mUserChangeSnackbar.setAction(android.R.string.cancel, v -> {
            mUserChangeSnackbar.dismiss();
            mUserChangeSnackbar = null;
            mUserChangeType = null;
            CommPathChooser.getBestPath(mDeviceId).requestZwaveCancelOperation(mDeviceId);
        });
        mUserChangeSnackbar.show();
    }

    /**
     * Requests the lock's user codes one slot at a time on mTaskExecutor, reporting progress in
     * its own snackbar and setting the add button's visibility when done.
     */
    private final class GetUsersTask extends AsyncTask<Void, Integer, Void> {

        private Snackbar mSnackbar;

        public GetUsersTask(ThreadPoolExecutor executor) {
            super(executor);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // read the number of supported user codes from the stored device data
            int numUsers = 0;
            // The supported count is usersNumberReport.supportedUsers in the node's stored
            // static_state_data JSON. A missing row, empty data, missing object or bad JSON leaves
            // it at 0, and then the loop sends nothing.
            final Cursor c = getActivity().getContentResolver()
                                          .query(ZWaveDevicesTable.CONTENT_URI,
                                                 new String[]{"static_state_data"},
                                                 "device_id_fkey = ? AND _id = ?",
                                                 new String[]{mDeviceId, String.valueOf(mNodeId)},
                                                 null);

            if (null != c) {
                if (c.moveToFirst()) {
                    final String staticStateData = c.getString(c.getColumnIndexOrThrow("static_state_data"));
                    if (!TextUtils.isEmpty(staticStateData)) {
                        try {
                            final JSONObject json = new JSONObject(staticStateData);
                            final JSONObject usersNumberReport = json.optJSONObject("usersNumberReport");
                            if (null != usersNumberReport) {
                                numUsers = usersNumberReport.optInt("supportedUsers", 0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                c.close();
            }

            int retrievedCodes = 0;
            int page = 1;
            // One pass per slot, numbered 1 to numUsers.
            while (retrievedCodes < numUsers) {
                // make sure we can use the network
                if (isCanceled() || !CommPathChooser.getBestPath(mDeviceId).isConnected() || !mOnline) {
                    break;
                }

                // Each pass asks for slot retrievedCodes + 1 and then waits one second before the
                // next.
                CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockUserCode(mDeviceId, mNodeId, retrievedCodes + 1);
                final int nextRetrievedCount = retrievedCodes + 1;
                // Page bounds for the snackbar: page 2 gives 21 to 40, and with 30 supported users
                // the upper bound is clipped to 30.
                final int minRange = page * 20 - 19;
                int maxRange = page * 20;

                if (maxRange > numUsers) {
                    maxRange = numUsers;
                }

                if (isCanceled()) {
                    break;
                }

                // Order is page start, page end, total and the slot just requested, matching what
                // onProgressUpdate reads.
                publishProgress(minRange, maxRange, numUsers, nextRetrievedCount);

                retrievedCodes++;
                SystemClock.sleep(1000);

                // After every 20th request, unless it was the last, the progress snackbar is hidden and the task pauses for
                // the next page. It blocks on the latch only while a free slot is known. With
                // none, it sleeps 5 s, checks once more, and otherwise goes straight on to the
                // next page.
                if (retrievedCodes % 20 == 0 && retrievedCodes < numUsers) {
                    // A first value of -1 tells onProgressUpdate to hide the snackbar and redraw
                    // the menu. With 40 supported users the task pauses after 20 but not after 40.
                    publishProgress(-1);

                    // wait until the user asks for the next page
                    if (mFirstAvailableIndex > 0) {
                        mPageLatch = new CountDownLatch(1);

                        try {
                            // An interrupt ends the wait like a countdown; the loop then rechecks
                            // the cancel and connection flags.
                            mPageLatch.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        mPageLatch = null;
                    } else {
                        // wait before checking the first available index again
                        SystemClock.sleep(5000);

                        if (mFirstAvailableIndex > 0) {
                            mPageLatch = new CountDownLatch(1);

                            try {
                                mPageLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            mPageLatch = null;
                        }
                    }

                    // The page counter advances only at a pause, so the next progress range covers
                    // the following block of 20.
                    page++;
                }
            }

            return null;
        }

        @Override
        protected void onCanceled() {
            mGetUsersTask = null;

            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }

            if (mPageLatch != null) {
                mPageLatch.countDown();
                mPageLatch = null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            onCanceled();

            // The menu is redrawn so get_more disappears once no latch remains.
            getActivity().invalidateOptionsMenu();

            if (CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline && mFirstAvailableIndex > 0) {
                mAddButton.setVisibility(View.VISIBLE);
            } else
                mAddButton.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            // The snackbar's cancel action cancels the task; the add button stays hidden while
            // codes are fetched.
            mSnackbar = StyledSnackbar.make(mSwipe, R.string.prog_dialog_retrieving_user_codes_title, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(android.R.string.cancel, v -> {
                mSnackbar.dismiss();
                cancel(true);
            });
            mSnackbar.show();
            mAddButton.setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            final int minRecord = progress[0];

            // A -1 marker or a canceled task hides the snackbar. Otherwise the four values fill
            // the message, for example slots 21 to 30 of 30 while slot 23 was just requested.
            if (minRecord == -1 || isCanceled()) {
                getActivity().invalidateOptionsMenu();
                mSnackbar.dismiss();
            } else {
                final int maxRecord = progress[1];
                final int totalCodes = progress[2];
                final int throughput = progress[3];

                final String message = getResources().getString(R.string.prog_dialog_retrieving_user_codes_progress,
                                                                minRecord,
                                                                maxRecord,
                                                                totalCodes,
                                                                throughput);
                mSnackbar.setText(message);
                mSnackbar.show();
            }
        }
    }

    private enum UserChangeType {
        ADD,
        EDIT,
        DELETE
    }
}
