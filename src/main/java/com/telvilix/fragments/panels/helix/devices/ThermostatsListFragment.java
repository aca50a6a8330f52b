package com.telvilix.fragments.panels.helix.devices;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.telvilix.R;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.util.Persistence;

/**
 * A fragment to show lists of connected thermostats.
 */
public class ThermostatsListFragment extends DevicesListFragment {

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
        setEmptyText(R.string.no_thermostats);
    }

    /**
     * Sets the device filter and table's uri.
     */
    @Override
    protected void setDeviceListOptions() {
        // SQL LIKE pattern. The % wildcards match any type containing "thermostat".
        mDeviceFilter = "%thermostat%";
        // Sets the uri for thermostat devices.
        mUri = ZWaveDevicesTable.CONTENT_URI_THERMOSTATS;
    }
}
