package com.telvilix.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.telvilix.R;
import com.telvilix.fragments.panels.helix.security.EventsPagerFragment;

/**
 * Hosts the troubles and event log pages of one system (EXTRA_DEVICE_ID). The pager fragment puts
 * its tabs into this activity's TabLayout.
 */
public class SystemEventsActivity extends BaseActivity {

    private TabLayout mTabs;

    public TabLayout getTabs() {
        return mTabs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_tabbed_title);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.system_events);

        // Hidden until the pager fragment has attached its pages.
        mTabs = findViewById(R.id.item_tabs);
        mTabs.setVisibility(View.GONE);

        FragmentManager manager = getSupportFragmentManager();
        // After recreation the restored fragment is kept.
        if (manager.findFragmentById(R.id.content_detail) == null) {
            EventsPagerFragment fragment = new EventsPagerFragment();
            fragment.setDeviceId(getIntent().getStringExtra("EXTRA_DEVICE_ID"));
            manager.beginTransaction().replace(R.id.content_detail, fragment, "events").commitAllowingStateLoss();
        }
    }
}
