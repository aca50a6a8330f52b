/*
 * Lists every zone of the panel through the shared zones list, and redraws its rows when the
 * temperature unit setting changes. The fragment registers itself as a preference listener when
 * its view is created and unregisters when it is destroyed, so unit changes reach the adapter only
 * while that registration stands.
 */
package com.telvilix.fragments.panels.helix.security;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.telvilix.util.Persistence;

/**
 * Fragment that shows zones
 */
public class AllZonesListFragment extends ZonesListFragment {

    @Override
    public void onDestroy() {
        Persistence.unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        super.onSharedPreferenceChanged(prefs, key);

        if (key.equals("use_celsius")) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Registers before the parent builds the view, so a unit change made while the view is
        // being set up is still delivered.
        Persistence.registerListener(this);
        super.onViewCreated(view, savedInstanceState);
    }
}
