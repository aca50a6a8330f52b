/*
 * Shows the clip list for one camera and day, passing the date, device id, serial number and
 * timezone from the launching intent into a ClipListFragment.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.cameras.ClipListFragment;

import java.util.TimeZone;

public class ClipListActivity extends BaseActivity {
    public static final String EXTRA_DATE = "date";
    public static final String EXTRA_SERIAL_NUMBER = "serial_number";
    public static final String EXTRA_TIMEZONE = "timezone";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_device_detail);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final Intent intent = getIntent();
        // Without a date extra, the current time is used.
        final long date = intent.getLongExtra(EXTRA_DATE, System.currentTimeMillis());
        final String deviceId = "" + intent.getStringExtra("EXTRA_DEVICE_ID");
        final String serialNumber = intent.getStringExtra(EXTRA_SERIAL_NUMBER);
        // TimeZone.getTimeZone gives GMT for an id it does not recognise.
        final TimeZone tz = TimeZone.getTimeZone(intent.getStringExtra(EXTRA_TIMEZONE));

        final FragmentManager fragMgr = getSupportFragmentManager();
        // Reuses a fragment restored after recreation, but still sets its values from the intent
        // and replaces it, so every creation reflects the current intent.
        ClipListFragment fragment = (ClipListFragment) fragMgr.findFragmentById(R.id.content_detail);

        if (fragment == null) {
            fragment = new ClipListFragment();
        }

        fragment.setDate(date);
        fragment.setDeviceId(deviceId);
        fragment.setSerialNumber(serialNumber);
        fragment.setTimeZone(tz);

        fragMgr.beginTransaction()
                .replace(R.id.content_detail, fragment, "clips_list")
                .commitAllowingStateLoss();
    }
}
