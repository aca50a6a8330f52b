package com.telvilix.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.helix.HelixSettingsFragment;

/**
 * Hosts the settings of one system (EXTRA_DEVICE_ID). The fragment sits in main_frame, where it
 * replaces itself when the colours are reloaded.
 */
public class HelixSettingsActivity extends BaseHelixActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_helix_settings);
        mAppBar = findViewById(R.id.appBar);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDeviceId = getIntent().getStringExtra("EXTRA_DEVICE_ID");

        FragmentManager manager = getSupportFragmentManager();
        // After recreation the restored fragment is kept.
        if (manager.findFragmentById(R.id.main_frame) == null) {
            HelixSettingsFragment fragment = new HelixSettingsFragment();
            fragment.setDeviceId(mDeviceId);
            manager.beginTransaction().replace(R.id.main_frame, fragment, "settings").commitAllowingStateLoss();
        }
    }
}
