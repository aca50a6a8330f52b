package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.helix.groups.GroupItemListFragment;

/**
 * Hosts the items of one group (tag) of a system: extras extra_device_id, extra_tag_id and
 * tag_name, the last one also the title.
 */
public class GroupItemListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_device_detail);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String groupName = intent.getStringExtra("tag_name");
        getSupportActionBar().setTitle(groupName);

        FragmentManager manager = getSupportFragmentManager();
        // After recreation the restored fragment is kept.
        if (manager.findFragmentById(R.id.content_detail) == null) {
            GroupItemListFragment fragment = new GroupItemListFragment();
            fragment.setDeviceId(intent.getStringExtra("extra_device_id"));
            fragment.setTagId(intent.getStringExtra("extra_tag_id"));
            fragment.setGroupName(groupName);
            manager.beginTransaction().replace(R.id.content_detail, fragment, "group_items").commitAllowingStateLoss();
        }
    }
}
