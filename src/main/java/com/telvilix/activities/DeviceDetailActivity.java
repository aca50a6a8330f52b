/*
 * Shows the detail screen for one connected device. It picks the garage door, light, lock or
 * thermostat fragment from the intent's detail code and passes it the device and node ids. It also
 * records in mIsAppBarFullyExpanded whether the app bar is fully expanded.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.telvilix.R;
import com.telvilix.fragments.panels.helix.devices.BaseDeviceDetailFragment;
import com.telvilix.fragments.panels.helix.devices.GarageDoorDetailFragment;
import com.telvilix.fragments.panels.helix.devices.LightDetailFragment;
import com.telvilix.fragments.panels.helix.devices.LockDetailFragment;
import com.telvilix.fragments.panels.helix.devices.ThermostatDetailFragment;

public class DeviceDetailActivity extends BaseHelixActivity {
    /**
     * Selects the fragment type; only codes 1, 2, 3 and 5 have a fragment here.
     */
    public static final String EXTRA_DETAIL = "extra_detail";
    public static final int EXTRA_DETAIL_GARAGE_DOOR = 1;
    public static final int EXTRA_DETAIL_LIGHT = 2;
    public static final int EXTRA_DETAIL_LOCK = 3;
    public static final int EXTRA_DETAIL_SENSOR = 4;
    public static final int EXTRA_DETAIL_THERMOSTAT = 5;
    public static final String EXTRA_DEVICE_ID = "extra_device_id";
    public static final String EXTRA_NODE_ID = "extra_node_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_device_detail);
        mAppBar = findViewById(R.id.appBar);
        // An offset of 0 means the bar is fully expanded, and scrolling makes it negative. The
        // cast picks the OnOffsetChangedListener overload for the lambda.
        mAppBar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) ->
                mIsAppBarFullyExpanded = (verticalOffset == 0));

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final FragmentManager fragMgr = getSupportFragmentManager();

        // The intent is read only when no fragment exists yet; after recreation the restored
        // fragment is kept as it is.
        if (fragMgr.findFragmentById(R.id.content_detail) == null) {
            final Intent intent = getIntent();
            // A missing detail extra gives 0, which matches no case and finishes the activity, as
            // does any other code without a case.
            final int detail = intent.getIntExtra(EXTRA_DETAIL, 0);
            mDeviceId = "" + intent.getStringExtra(EXTRA_DEVICE_ID);
            // The node id defaults to 0 when the extra is absent.
            final int nodeId = intent.getIntExtra(EXTRA_NODE_ID, 0);
            final BaseDeviceDetailFragment fragment;

            switch (detail) {
                case EXTRA_DETAIL_GARAGE_DOOR:
                    fragment = new GarageDoorDetailFragment();
                    ((GarageDoorDetailFragment) fragment).setDeviceId(mDeviceId);
                    ((GarageDoorDetailFragment) fragment).setNodeId(nodeId);
                    break;

                case EXTRA_DETAIL_LIGHT:
                    fragment = new LightDetailFragment();
                    ((LightDetailFragment) fragment).setDeviceId(mDeviceId);
                    ((LightDetailFragment) fragment).setNodeId(nodeId);
                    break;

                case EXTRA_DETAIL_LOCK:
                    fragment = new LockDetailFragment();
                    ((LockDetailFragment) fragment).setDeviceId(mDeviceId);
                    ((LockDetailFragment) fragment).setNodeId(nodeId);
                    break;

                case EXTRA_DETAIL_THERMOSTAT:
                    fragment = new ThermostatDetailFragment();
                    ((ThermostatDetailFragment) fragment).setDeviceId(mDeviceId);
                    ((ThermostatDetailFragment) fragment).setNodeId(nodeId);
                    break;

                default:
                    finish();
                    return;
            }

            // commitAllowingStateLoss does not throw if the state has already been saved.
            fragMgr.beginTransaction()
                    .replace(R.id.content_detail, fragment, "device_detail")
                    .commitAllowingStateLoss();
        }
    }
}
