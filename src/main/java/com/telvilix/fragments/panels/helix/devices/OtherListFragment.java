package com.telvilix.fragments.panels.helix.devices;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.util.Persistence;

/**
 * A fragment to list all devices except for locks, thermostats and switches.
 */
public class OtherListFragment extends DevicesListFragment {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            // Drops rows where either type contains switch, lock or thermostat. A NULL type is
            // treated as an empty string, so rows with a NULL type are kept.
            return new CursorLoader(
                    getActivity(), mUri, null,
                    "device_id_fkey = ? AND IFNULL(generic_type, '') NOT LIKE '%switch%' AND IFNULL(specific_type, '') NOT LIKE '%switch%'"
                            + " AND IFNULL(generic_type, '') NOT LIKE '%lock%' AND IFNULL(specific_type, '') NOT LIKE '%lock%'"
                            + " AND IFNULL(generic_type, '') NOT LIKE '%thermostat%' AND IFNULL(specific_type, '') NOT LIKE '%thermostat%'",
                    new String[] {
                    mDeviceId
            }, "friendly_name"
            );
        }
        // Loader ids other than 0 are left to DevicesListFragment.
        return super.onCreateLoader(id, args);
    }

    // Unregisters {@SharedPreferenceChangeListener} to stop listening to preference change events.
    @Override
    public void onDestroy() {
        Persistence.unregisterListener(this);
        super.onDestroy();
    }

    // Listens to when units change and refreshes the list.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Only the unit setting redraws the list. Other keys are left to the base class.
        if ("use_celsius".equals(key)) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Registers {@SharedPreferenceChangeListener} to start listening to preference change
        // events.
        Persistence.registerListener(this);
        super.onViewCreated(view, savedInstanceState);
        // Displays "No devices" text if no devices.
        setEmptyText(R.string.no_other_devices);
    }

    /**
     * Sets the device filter and table's uri.
     */
    @Override
    protected void setDeviceListOptions() {
        // The filter stays null because onCreateLoader writes out its own selection for loader 0.
        mDeviceFilter = null;
        // Sets the uri for other devices.
        mUri = ZWaveDevicesTable.CONTENT_URI_OTHER;
    }
}
