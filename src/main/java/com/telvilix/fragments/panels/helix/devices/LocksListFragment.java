package com.telvilix.fragments.panels.helix.devices;

import com.telvilix.content.ZWaveDevicesTable;

/**
 * A fragment to show lists of connected locks.
 */
public class LocksListFragment extends DevicesListFragment {

    /**
     * Sets the device filter and table's uri.
     */
    @Override
    protected void setDeviceListOptions() {
        // SQL LIKE pattern. The % wildcards match any type containing "lock".
        mDeviceFilter = "%lock%";
        mUri = ZWaveDevicesTable.CONTENT_URI_LOCKS;
    }
}
