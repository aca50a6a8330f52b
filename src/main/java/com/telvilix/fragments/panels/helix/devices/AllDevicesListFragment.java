/*
 * Extends the device list so that it redraws when the temperature unit setting changes. It listens
 * for preference changes from the moment its view exists and stops listening when the fragment is
 * destroyed.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.telvilix.util.Persistence;

public class AllDevicesListFragment extends DevicesListFragment {
    @Override
    public void onDestroy() {
        Persistence.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
        super.onSharedPreferenceChanged(pref, key);

        // Only the "use_celsius" key forces the adapter to rebind every row; the parent's handling
        // covers all other keys.
        if (key.equals("use_celsius")) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        Persistence.registerListener(this);
        super.onViewCreated(v, savedInstanceState);
    }
}
