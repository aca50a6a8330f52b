package com.telvilix.fragments.panels.helix.devices;

import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.adapters.LockNotificationsCursorAdapter;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.BaseNotificationListFragment;

/**
 * A fragment to get specific notifications by devices.
 */
public class LockNotificationsListFragment extends BaseNotificationListFragment {

    // Creates CursorAdapter with specified deviceId.
    @Override
    protected void createAdapter() {
        // mDeviceId is read here, so it must already be set when the adapter is created.
        mAdapter = new LockNotificationsCursorAdapter(getActivity(), mDeviceId);
    }

    // Creates CursorLoader to get the lock devices of this panel.
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Matches lock devices where either type contains "lock". Sorting by _id after the name
        // keeps the order stable when names are the same.
        return new CursorLoader(
                getActivity(), ZWaveDevicesTable.CONTENT_URI, new String[] {
                "_id", "friendly_name"
        }, "device_id_fkey = ? AND (generic_type LIKE '%lock%' OR specific_type LIKE '%lock%')", new String[] {
                mDeviceId
        }, "friendly_name, _id"
        );
    }
}
