package com.telvilix.activities;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.LegacyStatusFragment;

/**
 * Shows the keypad (LCD, LEDs and pin pad) of the panel behind a system (EXTRA_DEVICE_ID), chosen
 * by its sub-panel type. The screen closes when that type has no keypad screen.
 */
public class VirtualKeypadActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_device_detail);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.virtual_keypad);

        FragmentManager manager = getSupportFragmentManager();
        // After recreation the restored fragment is kept.
        if (manager.findFragmentById(R.id.content_detail) == null) {
            LegacyStatusFragment fragment = LegacyStatusFragment.getInstance(this,
                    getIntent().getStringExtra("EXTRA_DEVICE_ID"));
            if (fragment == null) {
                finish();
                return;
            }
            manager.beginTransaction().replace(R.id.content_detail, fragment, "keypad").commitAllowingStateLoss();
        }
    }
}
