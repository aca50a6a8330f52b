package com.telvilix.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.HybridUserFragment;

/**
 * Hosts HybridUserFragment to add a remote or keypad-only user. The optional extra
 * EXTRA_DEVICE_ID names the system the new user gets access to.
 */
public class AddUserActivity extends BaseActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (isFinishing())
            return;

        setContentView(R.layout.activity_device_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the existing fragment. Only a newly built
        // fragment is given the device id.
        if (fm.findFragmentById(R.id.content_detail) == null) {
            HybridUserFragment fragment = new HybridUserFragment();
            String deviceId = getIntent().getStringExtra("EXTRA_DEVICE_ID");
            if (deviceId != null)
                fragment.setDeviceId(deviceId);
            fm.beginTransaction().replace(R.id.content_detail, fragment,
                    "add_user").commitAllowingStateLoss();
        }
    }
}
