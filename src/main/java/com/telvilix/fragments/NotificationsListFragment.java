/*
 * Lists non-suspended devices from the devices table for notification settings, filtered by two
 * flags and optionally by one device id, through a CursorLoader that feeds
 * NotificationsCursorAdapter. The flags must be set through the setters before onViewCreated
 * starts loader 0, because onCreateLoader reads them then. Pull-to-refresh fetches notification
 * data through a remote request, and the spinner stops when a load finishes or after five seconds.
 */
package com.telvilix.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.adapters.NotificationsCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;

public class NotificationsListFragment extends CustomListFragment implements DevicesTable, LoaderManager.LoaderCallbacks<Cursor> {
    private boolean mShowCameras;
    private boolean mShowSecurity;

    public void setShowCameras(boolean showCameras) {
        this.mShowCameras = showCameras;
    }

    public void setShowSecurity(boolean showSecurity) {
        this.mShowSecurity = showSecurity;
    }

    @Override
    protected void createAdapter() {
        this.mAdapter = new NotificationsCursorAdapter(getActivity());
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An empty mDeviceId lists all matching devices; otherwise each query adds device_id = ?
        // to limit the list to that one device.
        if (TextUtils.isEmpty(this.mDeviceId)) {
            // Security rows have a program_id other than 4096 and either notifications = 1 or at
            // least one linked zwave_devices row whose generic or specific type contains "lock".
            // The camera flag adds the program_id 4096 rows. Any other flag combination, including
            // both flags false, falls through to the 4096-only query.
            if (this.mShowSecurity && this.mShowCameras) {
                // Ordering by (program_id = 4096) puts rows where the test is false (0) before
                // rows where it is true (1), and sorts each group by name.
                return new CursorLoader(getContext(), CONTENT_URI, new String[]{"_id", "device_id", "name", "notifications"}, "suspended = 0 AND (program_id = 4096 OR (program_id != 4096 AND (notifications = 1 OR (SELECT COUNT(*) FROM zwave_devices WHERE device_id_fkey = device_id AND (generic_type LIKE '%lock%' OR specific_type LIKE '%lock%')) > 0)))", null, "(program_id = 4096), name");
            } else if (this.mShowSecurity) {
                return new CursorLoader(getContext(), CONTENT_URI, new String[]{"_id", "device_id", "name", "notifications"}, "suspended = 0 AND program_id != 4096 AND (notifications = 1 OR (SELECT COUNT(*) FROM zwave_devices WHERE device_id_fkey = device_id AND (generic_type LIKE '%lock%' OR specific_type LIKE '%lock%')) > 0)", null, "name");
            } else {
                return new CursorLoader(getContext(), CONTENT_URI, new String[]{"_id", "device_id", "name", "notifications"}, "suspended = 0 AND program_id = 4096", null, "name");
            }
        } else if (this.mShowSecurity && this.mShowCameras) {
            return new CursorLoader(getContext(), CONTENT_URI, new String[]{"_id", "device_id", "name", "notifications"}, "suspended = 0 AND (program_id = 4096 OR (program_id != 4096 AND (notifications = 1 OR (SELECT COUNT(*) FROM zwave_devices WHERE device_id_fkey = device_id AND (generic_type LIKE '%lock%' OR specific_type LIKE '%lock%')) > 0))) AND device_id = ?", new String[]{this.mDeviceId}, "(program_id = 4096), name");
        } else if (this.mShowSecurity) {
            return new CursorLoader(getContext(), CONTENT_URI, new String[]{"_id", "device_id", "name", "notifications"}, "suspended = 0 AND program_id != 4096 AND (notifications = 1 OR (SELECT COUNT(*) FROM zwave_devices WHERE device_id_fkey = device_id AND (generic_type LIKE '%lock%' OR specific_type LIKE '%lock%')) > 0) AND device_id = ?", new String[]{this.mDeviceId}, "name");
        } else {
            return new CursorLoader(getContext(), CONTENT_URI, new String[]{"_id", "device_id", "name", "notifications"}, "suspended = 0 AND program_id = 4096 AND device_id = ?", new String[]{this.mDeviceId}, "name");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((NotificationsCursorAdapter) this.mAdapter).swapCursor(data);
        this.mSwipe.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((NotificationsCursorAdapter) this.mAdapter).swapCursor(null);
    }

    @Override
    public void onRefresh() {
        // The fetch and the handling of its result are handed to App.sMainExecutor rather than run
        // inline.
        App.sMainExecutor.execute(() -> AlulaResponse.handleDeviceNotifications(AlulaRequest.getUserDeviceNotifications()));
        // Stops the spinner after 5000 ms even if no new load arrives, since onLoadFinished stops
        // it only when a load is delivered.
        this.mSwipe.postDelayed(() -> this.mSwipe.setRefreshing(false), 5000L);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mSwipe.setEnabled(true);
        // initLoader reuses an existing loader with id 0, so changing the flags afterwards does
        // not rebuild the query.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }
}
