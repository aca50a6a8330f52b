/*
 * Lists environmental zones (home disaster, flood and temperature) by filling the shared zone
 * filter with those three device types. Like the all-zones list, it listens to preferences from
 * view creation until destruction, and redraws its rows when the "use_celsius" setting changes so
 * temperatures follow the chosen unit.
 */
package com.telvilix.fragments.panels.helix.security;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.telvilix.R;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.util.Persistence;

/**
 * Fragment to show environmental zones(Temp, Flood and Home Disaster)
 */
public class EnvironmentListFragment extends ZonesListFragment {

    @Override
    public void onDestroy() {
        Persistence.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        super.onSharedPreferenceChanged(prefs, key);

        // Only the unit key triggers a redraw; the parent still sees every key first.
        if (key.equals("use_celsius")) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Registration happens before the parent's view setup, which matches the all-zones list.
        Persistence.registerListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void setZoneTypeFilter() {
        setEmptyText(R.string.no_environment);
        // The three JSON strings form the whole filter, so any other zone type is left out of this
        // list.
        mZoneFilter = new String[]{
                ZoneDeviceType.HOME_DISASTER.getJsonString(),
                ZoneDeviceType.FLOOD_SENSOR.getJsonString(),
                ZoneDeviceType.TEMPERATURE.getJsonString(),
        };
    }
}
