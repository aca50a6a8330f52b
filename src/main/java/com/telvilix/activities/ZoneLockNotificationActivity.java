/*
 * Shows notification lists for one device. Based on feature flags and whether the device has zones
 * or locks, it shows zone notifications, lock notifications, or a tabbed pager with both. The
 * device id and title come from the launching intent. While the screen is resumed, pending
 * notification retrieval work is cancelled, and it is queued again when the activity is destroyed.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.work.WorkManager;

import com.google.android.material.tabs.TabLayout;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.fragments.panels.helix.ZoneLockPagerFragment;
import com.telvilix.fragments.panels.helix.devices.LockNotificationsListFragment;
import com.telvilix.fragments.panels.helix.security.ZoneNotificationsListFragment;
import com.telvilix.util.Features;
import com.telvilix.util.PanelUtils;
import com.telvilix.workers.NotificationRetrievalWorker;

public class ZoneLockNotificationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_tabbed_title);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        TabLayout tabs = findViewById(R.id.item_tabs);
        Branding.getInstance().applyBranding(tabs);
        // Tabs start hidden and are shown only in the branch that uses the pager.
        tabs.setVisibility(View.GONE);

        Intent intent = getIntent();

        String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
        String deviceName = intent.getStringExtra("deviceName");

        actionBar.setTitle(deviceName);

        FragmentManager manager = getSupportFragmentManager();
        Fragment fragment;

        // Zone notifications need the security feature, its notifications feature and zones on the
        // device; locks need home automation and locks on the device.
        boolean showZones = Features.getInstance().showSecurity(deviceId) &&
                Features.getInstance().showSecurityNotifications(deviceId) &&
                PanelUtils.doesHelixHaveZones(deviceId);
        boolean showLocks = Features.getInstance().showHomeAutomation(deviceId) &&
                PanelUtils.doesHelixHaveLocks(deviceId);

        if (showZones && showLocks) {
            actionBar.setSubtitle(R.string.zone_lock_notifications);

            fragment = new ZoneLockPagerFragment();
            ((ZoneLockPagerFragment)fragment).setDeviceId(deviceId);
            ((ZoneLockPagerFragment)fragment).setTabs(tabs);
            // The pager is given the tab layout, which becomes visible only in this case.
            tabs.setVisibility(View.VISIBLE);
        } else if (showZones) {
            actionBar.setSubtitle(R.string.zone_notifications);

            fragment = new ZoneNotificationsListFragment();
            ((ZoneNotificationsListFragment)fragment).setDeviceId(deviceId);
        } else if (showLocks) {
            actionBar.setSubtitle(R.string.lock_notifications);

            fragment = new LockNotificationsListFragment();
            ((LockNotificationsListFragment)fragment).setDeviceId(deviceId);
        } else {
            // With nothing to show, the activity closes without adding a fragment.
            finish();

            return;
        }

        // commitAllowingStateLoss lets the replace go through even after state has been saved,
        // though the change may then be lost if state is restored.
        manager.beginTransaction().replace(R.id.content_detail, fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Queues background notification retrieval again once the screen is gone.
        NotificationRetrievalWorker.enqueueWork();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cancels retrieval work on every resume; it stays off until onDestroy queues it again.
        WorkManager.getInstance(this).cancelAllWorkByTag(NotificationRetrievalWorker.TAG);
    }
}
