/*
 * Handles long clicks on camera list rows. It looks up the tapped row in the cameras content
 * provider, then shows a popup menu whose group, rename and delete items are shown or hidden by
 * feature flags and the account user's role. The chosen item is dispatched to a group picker, a
 * rename dialog or a delete confirmation. Rename and delete run remote requests on a thread pool
 * owned by the handler and change local provider rows only when the request succeeds.
 * handleLongClick must run before any menu callback, since those callbacks read the selected-row
 * fields it fills; destroy shuts down the pool and dismisses the rename dialog.
 */
package com.telvilix.fragments.cameras;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.R;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.fragments.panels.helix.groups.GroupPickerDialogFragment;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.Features;
import com.telvilix.util.NotificationUtils;
import com.telvilix.widgets.StyledSnackbar;
import com.videogo.openapi.EZGlobalSDK;

import java.util.concurrent.ThreadPoolExecutor;

public class CameraClickHandler implements PopupMenu.OnMenuItemClickListener {
    private static final String TAG = "CameraClickHandler";
    private final Context mContext;
    private final FragmentManager mFragMan;
    /**
     * Device id given at construction, used for feature checks and the group picker; it is
     * separate from the row device id picked on each long click.
     */
    private final String mDeviceId;
    private final ContentResolver mResolver;
    private final View mRootView;
    /**
     * The selected-row fields are set by handleLongClick and read when a callback runs. Background
     * tasks copy the device id when they are queued, so a later long click does not change them.
     */
    private String mSelectedDeviceId;
    private String mSelectedDeviceName;
    private String mSelectedDeviceTags;
    private int mSelectedItemId;
    /**
     * Shared by RenameTask and deleteCamera; after destroy calls shutdown, tasks already queued
     * still run to completion.
     */
    private final ThreadPoolExecutor mTaskExecutor;
    /**
     * Holds only the rename dialog, so destroy can dismiss it; the delete confirmation is not
     * stored here.
     */
    private AlertDialog mAlert;

    public CameraClickHandler(Context context, FragmentManager fragMan, String deviceId, View rootView) {
        this.mTaskExecutor = AsyncTask.newCachedThreadPool();
        this.mContext = context;
        this.mDeviceId = deviceId;
        this.mFragMan = fragMan;
        this.mResolver = context.getContentResolver();
        this.mRootView = rootView;
    }

    public void destroy() {
        mTaskExecutor.shutdown();
        if (this.mAlert != null) {
            this.mAlert.dismiss();
            this.mAlert = null;
        }
    }

    /**
     * The list item id is narrowed to int and appended to the cameras URI to fetch that single
     * row.
     */
    public void handleLongClick(View view, long itemId) {
        mSelectedItemId = (int) itemId;
        // Cleared first so a failed lookup hides the menu instead of reusing the previous row's
        // values.
        this.mSelectedDeviceId = null;
        this.mSelectedDeviceName = null;
        Uri uri = Uri.withAppendedPath(CamerasTable.CONTENT_URI, String.valueOf(itemId));
        Cursor cursor = this.mResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                this.mSelectedDeviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
                this.mSelectedDeviceName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                this.mSelectedDeviceTags = cursor.getString(cursor.getColumnIndexOrThrow("tags"));
                // An empty or null tags value becomes "[]", so the group picker always receives
                // list text.
                if (TextUtils.isEmpty(this.mSelectedDeviceTags)) {
                    this.mSelectedDeviceTags = "[]";
                }
            }
            cursor.close();
        }
        // The menu opens only when both the device id and name were read; a missing row shows
        // nothing.
        if (!TextUtils.isEmpty(this.mSelectedDeviceId) && !TextUtils.isEmpty(this.mSelectedDeviceName)) {
            // Anchored to the row's name view rather than to the whole row.
            BrandablePopupMenu popup = new BrandablePopupMenu(this.mContext, view.findViewById(R.id.name));
            popup.inflate(R.menu.camera_options_menu);
            popup.setOnMenuItemClickListener(this);
            Menu menu = popup.getMenu();
            boolean showAddToGroup = this.mContext.getResources().getBoolean(R.bool.show_groups);
            boolean showSecurity = Features.getInstance().showSecurity(this.mDeviceId);
            boolean showHomeAutomation = Features.getInstance().showHomeAutomation(this.mDeviceId);
            // Groups shows only when the resource flag is true and either security or home
            // automation is enabled for the handler's device; for example, flag true with both
            // features off hides it.
            menu.findItem(R.id.groups).setVisible(showAddToGroup && (showSecurity || showHomeAutomation));
            AccountUser accountUser = AccountUser.getSelf();
            // Rename and delete are offered only when the current user is an account user.
            menu.findItem(R.id.rename_camera).setVisible(accountUser.isAccountUser());
            menu.findItem(R.id.delete).setVisible(accountUser.isAccountUser());
            popup.show();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns true for the three handled items and false for any other id.
        int id = menuItem.getItemId();
        if (id == R.id.rename_camera) {
            showRenameDialog();
            return true;
        } else if (id == R.id.groups) {
            // The picker gets the tags and row id from the most recent long click.
            GroupPickerDialogFragment dialogFragment = new GroupPickerDialogFragment();
            dialogFragment.setDeviceId(mDeviceId);
            dialogFragment.setTags(mSelectedDeviceTags);
            dialogFragment.setItemId(mSelectedItemId);
            dialogFragment.setUri(CamerasTable.CONTENT_URI);
            dialogFragment.show(mFragMan, "group_picker_dialog");
            return true;
        } else if (id == R.id.delete) {
            showDeleteConfirmDialog();
            return true;
        } else {
            return false;
        }
    }

    private void showDeleteConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
        builder.setTitle(R.string.dialog_remove_camera_title);
        builder.setMessage(R.string.dialog_remove_camera_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.dialog_remove_camera_btn,
                (dialogInterface, which) -> deleteCamera());
        AlertDialog dialog = builder.create();
        // Branding is applied in the show listener, once the dialog's views exist.
        dialog.setOnShowListener(
                (dialog12) -> Branding.getInstance().applyBranding((AlertDialog) dialog12));
        dialog.show();
    }

    private void showRenameDialog() {
        View view = LayoutInflater.from(this.mContext).inflate(R.layout.dialog_camera_input, null);
        EditText editText = view.findViewById(R.id.text_input_box);
        if (!TextUtils.isEmpty(this.mSelectedDeviceName)) {
            editText.setText(this.mSelectedDeviceName);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
        builder.setView(view);
        builder.setTitle(R.string.dialog_rename_camera_title);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String newName = editText.getText().toString();
            // Whitespace-only input is ignored; input such as "  Porch " is trimmed to "Porch"
            // before the comparison.
            if (!TextUtils.isEmpty(newName) && !TextUtils.isEmpty(newName.trim())) {
                newName = newName.trim();
                // Skip the request when the name is unchanged
                if (TextUtils.isEmpty(mSelectedDeviceName) || !newName.equals(mSelectedDeviceName)) {
                    new RenameTask(mTaskExecutor, newName).execute(true);
                }
            }
        });
        // Stored in mAlert so destroy can dismiss the dialog if it is still open.
        this.mAlert = builder.create();
        this.mAlert.setOnShowListener(
                (dialog) -> Branding.getInstance().applyBranding(mAlert));
        this.mAlert.show();
    }

    private void deleteCamera() {
        // Read into a final local before queuing, so the background lambda uses the id current at
        // confirmation time.
        final String deviceId = mSelectedDeviceId;
        this.mTaskExecutor.execute(() -> {
            // The local device row is deleted only when the remote unregister returns true; on
            // failure nothing changes locally.
            if (CameraRequest.unregister(deviceId)) {
                mResolver.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), null, null);
            }
        });
    }

    /**
     * Shows an indefinite snackbar while the rename runs and dismisses it when the task finishes
     * or is canceled.
     */
    private class RenameTask extends AsyncTask<Void, Void, Boolean> {
        private Snackbar mSnackbar;
        private final String mNewName;
        private final String mTargetDeviceId;

        RenameTask(ThreadPoolExecutor threadPoolExecutor, String newName) {
            super(threadPoolExecutor);
            this.mNewName = newName;
            this.mTargetDeviceId = mSelectedDeviceId;
        }

        @Override
        protected void onCanceled() {
            if (this.mSnackbar != null) {
                this.mSnackbar.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            // Dismisses any earlier snackbar before replacing it, so only one is shown.
            if (this.mSnackbar != null) {
                this.mSnackbar.dismiss();
            }
            this.mSnackbar = StyledSnackbar.make(mRootView, R.string.dialog_renaming_camera, Snackbar.LENGTH_INDEFINITE);
            this.mSnackbar.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Reuses the cancel path to dismiss the snackbar, whatever the result.
            onCanceled();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The remote rename runs first, and every local update below depends on it; the
            // returned value is this same success flag.
            boolean success = AlulaRequest.renameDevice(mTargetDeviceId, this.mNewName);
            if (success) {
                ContentValues values = new ContentValues();
                values.put("name", this.mNewName);
                mResolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mTargetDeviceId),
                        values, null, null);

                // The same values are cleared and refilled for the cameras row, which is keyed
                // here by device id.
                values.clear();
                values.put("name", this.mNewName);
                mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mTargetDeviceId),
                        values, null, null);

                String serialNumber = null;
                String hardwareId = null;
                // Reads the serial number and hardware id from the cameras row to decide the SDK
                // rename and the notification channel.
                Cursor cursor = mResolver.query(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mTargetDeviceId),
                        new String[]{"serial_number", "hardware_id"}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("serial_number"));
                        hardwareId = cursor.getString(cursor.getColumnIndexOrThrow("hardware_id"));
                    }
                    cursor.close();
                }
                // The SDK rename is attempted only for a non-empty serial that is not a JSW
                // camera; any exception is printed and swallowed, so it never changes the returned
                // result.
                if (!TextUtils.isEmpty(serialNumber) && !CameraUtils.isJSWCam(serialNumber)) {
                    try {
                        EZGlobalSDK.getInstance().setDeviceName(serialNumber, this.mNewName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!TextUtils.isEmpty(hardwareId)) {
                    String groupId;
                    int importance;
                    // Doorbells get the doorbell channel group and importance 5; other cameras get
                    // the video group and importance 3.
                    if (CameraUtils.isDoorbell(hardwareId)) {
                        groupId = mContext.getString(R.string.notif_channel_group_id_doorbell);
                        importance = 5;
                    } else {
                        groupId = mContext.getString(R.string.notif_channel_group_id_video);
                        importance = 3;
                    }
                    // The channel is keyed by device id and given the new name as its label.
                    NotificationUtils.createChannel(groupId, mTargetDeviceId, this.mNewName, importance);
                }
            }
            return success;
        }
    }
}
