/*
 * Lists the non-suspended systems that one user, mUserId, can access. Two loaders work together.
 * Loader 0 queries the devices table and fills the adapter. Loader 1 watches the device-users
 * table and restarts loader 0 each time it finishes. onViewCreated reads the user's type to set
 * mIsRemoteUser, which chooses the device filter for loader 0. Pull-to-refresh runs RefreshTask on
 * a single-thread executor: it suspends devices, empties the device-user and helix-user tables,
 * refreshes features and restarts both loaders. Tapping a Helix-family system opens the user
 * options screen for that user and device.
 */
package com.telvilix.fragments;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.UserOptionsActivity;
import com.telvilix.adapters.SystemsAccessCursorAdapter;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.UsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Features;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

public class SystemAccessListFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final String TAG = "SystemAccessList";

    /**
     * Shared by the adapter and every RefreshTask, so their background work runs one job at a
     * time; it is shut down in onDestroy.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();
    /**
     * True only when the user's row has user_type 320. It is set in onViewCreated, before onStart
     * starts the loaders that read it.
     */
    private boolean mIsRemoteUser;

    /**
     * Comes from setUserId or from the "userId" entry written by onSaveInstanceState.
     */
    protected String mUserId;

    @Override
    protected void createAdapter() {
        // The adapter is given the mUserId value current at this call; assigning the field later
        // does not change the reference the adapter already holds.
        mAdapter = new SystemsAccessCursorAdapter(getActivity(), this, mUserId, mTaskExecutor);
    }

    @Override
    public void onCreate(Bundle extras) {
        super.onCreate(extras);

        // On first creation the bundle is null, so a value passed through setUserId is kept.
        if (extras != null && extras.containsKey("userId")) {
            mUserId = extras.getString("userId");
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle extras) {
        Loader<Cursor> loader = null;

        // Id 0 loads the device list; any other id loads the device-users table only as a change
        // trigger.
        if (id == 0) {
            if (mIsRemoteUser) {
                loader = new CursorLoader(getActivity(), DevicesTable.CONTENT_URI, null,
                        "suspended = 0 AND program_id IN (32, 33, 34)", null, "name");
            } else {
                // Sorting on the boolean expression puts program 4096 rows last. For example, a
                // 4096 row evaluates to 1 and other rows to 0, so the 0 rows sort first and each
                // group is then ordered by name.
                loader = new CursorLoader(getActivity(), DevicesTable.CONTENT_URI, null, "suspended = 0", null,
                        "(program_id = 4096), name");
            }
        } else {
            // No filter is applied, because only the load completion is used, not the rows.
            loader = new CursorLoader(getActivity(), DeviceUsersTable.CONTENT_URI,
                    null, null, null, null);
        }

        return loader;
    }

    @Override
    public void onDestroy() {
        mTaskExecutor.shutdown();

        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        final Cursor cursor = ((SystemsAccessCursorAdapter) mAdapter).getCursor();
        // The list position maps directly to a cursor row.
        cursor.moveToPosition(position);

        final String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));

        // Only Helix-family systems open the user options screen
        final DeviceType type = DeviceType.determineDeviceType(deviceId);
        // Systems outside the Helix family ignore the tap.
        if (!DeviceType.isHelixFamily(type)) {
            return;
        }

        final AccountUser user = AccountUser.getSelf();
        final Intent intent = new Intent(getActivity(), UserOptionsActivity.class);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("userId", mUserId);
        intent.putExtra("parentId", user.getParentId());
        startActivity(intent);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == 0) {
            ((SystemsAccessCursorAdapter) mAdapter).swapCursor(cursor);
            setListShown(true);
            updateEmptyStatus();
        } else {
            // Any change to device users requeries loader 0. Loader 1's cursor is never given to
            // the adapter.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only loader 0's cursor is held by the adapter, so only that one is released.
        if (loader.getId() == 0) {
            ((SystemsAccessCursorAdapter) mAdapter).swapCursor(null);
        }
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once; progress is shown by RefreshTask's snackbar instead.
        setRefreshing(false);

        if (App.isConnected()) {
            new RefreshTask().execute(true);
        } else {
            Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle arguments) {
        arguments.putString("userId", mUserId);

        super.onSaveInstanceState(arguments);
    }

    /**
     * Each start restarts loader 1, and its completion restarts loader 0, so the device list is
     * queried again on every start.
     */
    @Override
    public void onStart() {
        super.onStart();
        // check for new users
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ContentResolver cr = getActivity().getContentResolver();

        // Stays false when the user has no row or the query returns null.
        mIsRemoteUser = false;
        final Cursor cursor = cr.query(UsersTable.CONTENT_URI, new String[] {
            "user_type"
        }, "api_id = ?", new String[] { mUserId }, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int userType = cursor.getInt(cursor.getColumnIndexOrThrow("user_type"));
                mIsRemoteUser = (userType == 320);
            }

            // The cursor is closed whether or not a row was found.
            cursor.close();
        }

        final SystemsAccessCursorAdapter adapter = (SystemsAccessCursorAdapter) mAdapter;
        final RecyclerSectionItemDecoration sectionHeader = new RecyclerSectionItemDecoration(R.layout.list_item_section_header,
                false, adapter);
        getListView().addItemDecoration(sectionHeader);

        setSwipeEnabled(true);
        // The list stays hidden until loader 0 delivers its first cursor.
        setListShown(false);
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    /**
     * The background step clears cached data; the UI steps show a cancellable snackbar and reload
     * both loaders at the end.
     */
    private final class RefreshTask extends AsyncTask<Void, String, Void> {
        private Snackbar mSnackbar;

        RefreshTask() {
            // Running on the shared single-thread executor keeps a refresh from overlapping the
            // adapter's tasks.
            super(mTaskExecutor);
        }

        @Override
        protected Void doInBackground(Void... arguments) {
            final ContentResolver cr = getActivity().getContentResolver();

            publishProgress(getString(R.string.getting_systems));

            // Invalidate systems
            final ContentValues values = new ContentValues();
            // Setting every device to suspended puts all rows outside loader 0's "suspended = 0"
            // filter.
            values.put("suspended", true);
            values.put("online", true);
            cr.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, "no_notice"),
                    values, null, null);

            // Empty device users table
            cr.delete(Uri.withAppendedPath(DeviceUsersTable.CONTENT_URI, "no_notice"), null, null);

            // Empty helix users table
            cr.delete(Uri.withAppendedPath(HelixUsersTable.CONTENT_URI, "no_notice"), null, null);

            // Refresh features
            Features.getInstance().update();

            return null;
        }

        @Override
        protected void onCanceled(Void arguments) {
            // Dismisses and forgets the snackbar, so a second call does nothing.
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(Void arguments) {
            // Reuses the cancel path to dismiss the progress snackbar before reloading.
            onCanceled(arguments);

            // restart loaders
            LoaderManager.getInstance(SystemAccessListFragment.this).restartLoader(0, null,
                    SystemAccessListFragment.this);
            // Restarting loader 1 also restarts loader 0 again once it finishes.
            LoaderManager.getInstance(SystemAccessListFragment.this).restartLoader(1, null,
                    SystemAccessListFragment.this);
        }

        @Override
        protected void onPreExecute() {
            // LENGTH_INDEFINITE keeps the snackbar up until onCanceled dismisses it.
            mSnackbar = StyledSnackbar.make(mSwipe, R.string.querying_account,
                    Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(android.R.string.cancel, view -> {
                // After cancelling, both loaders reload so the list shows whatever the database
                // holds at that point.
                cancel(true);
                LoaderManager.getInstance(SystemAccessListFragment.this).restartLoader(0, null,
                        SystemAccessListFragment.this);
                LoaderManager.getInstance(SystemAccessListFragment.this).restartLoader(1, null,
                        SystemAccessListFragment.this);
            });
            mSnackbar.show();
        }

        @Override
        protected void onProgressUpdate(String... arguments) {
            // Shows the text passed to publishProgress, such as the getting_systems message.
            mSnackbar.setText(arguments[0]);
        }
    }
}
