/*
 * Shows the event log of one lock. The system id and node id from the intent are handed to a
 * single fragment, which is added only on the first creation.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.helix.devices.LockEventLogListFragment;

/**
 * Hosts the event log of one lock: extras device_id (the system) and node_id (the lock).
 */
public class LockEventLogListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_device_detail);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.lock_event_log);

        FragmentManager manager = getSupportFragmentManager();
        // After recreation the restored fragment is kept.
        if (manager.findFragmentById(R.id.content_detail) == null) {
            Intent intent = getIntent();
            LockEventLogListFragment fragment = new LockEventLogListFragment();
            // A missing device_id extra passes null to the fragment.
            fragment.setDeviceId(intent.getStringExtra("device_id"));
            // A missing node_id extra gives node 0.
            fragment.setNodeId(intent.getIntExtra("node_id", 0));
            manager.beginTransaction().replace(R.id.content_detail, fragment, "lock_events").commitAllowingStateLoss();
        }
    }
}
