/*
 * Lists all of a device's zones for choosing which ones send notifications, using a cursor adapter
 * built for the device.
 */
package com.telvilix.fragments.panels.helix.security;

import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.adapters.ZoneNotificationsCursorAdapter;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.fragments.BaseNotificationListFragment;

/**
 * Fragment that shows the list of all zones that can be selected for notifications.
 */
public class ZoneNotificationsListFragment extends BaseNotificationListFragment {

    @Override
    protected void createAdapter() {
        // The adapter gets the device id along with the context.
        mAdapter = new ZoneNotificationsCursorAdapter(getActivity(), mDeviceId);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only these five columns are fetched; the adapter has nothing else to read.
        String[] projection = new String[]{
                "_id",
                "zone_index",
                "input_index",
                "name",
                "device_type"
        };

        // Every loader id gets the same query; sorting by name and then zone_index puts two zones
        // with the same name in index order.
        return new CursorLoader(getActivity(),
                HelixZonesTable.CONTENT_URI,
                projection,
                "device_id_fkey = ?",
                new String[] {mDeviceId},
                "name, zone_index");
    }
}
