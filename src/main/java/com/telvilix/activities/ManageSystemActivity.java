package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.UserAccessListFragment;

/**
 * Manages one system: the users with access to it. Extras EXTRA_DEVICE_ID and system_name (the
 * title).
 */
public class ManageSystemActivity extends BaseActivity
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
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        actionBar.setTitle(intent.getStringExtra("system_name"));
        actionBar.setSubtitle(R.string.nav_system_access);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the existing fragment. Only a newly built
        // fragment is given the device id.
        if (fm.findFragmentById(R.id.content_detail) == null) {
            UserAccessListFragment fragment = new UserAccessListFragment();
            fragment.setDeviceId(intent.getStringExtra("EXTRA_DEVICE_ID"));
            fm.beginTransaction().replace(R.id.content_detail, fragment,
                    "system_access").commitAllowingStateLoss();
        }
    }
}
