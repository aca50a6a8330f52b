/*
 * Lists the Z-Wave devices of the panel mDeviceId as one group editor tab, each row named by its
 * friendly_name.
 */
package com.telvilix.fragments.panels.helix.groups;

import com.telvilix.R;
import com.telvilix.content.ZWaveDevicesTable;

/**
 * Group editor tab of the system's Z-Wave devices.
 */
public class TaggableDeviceListFragment extends TaggableListFragment {

    @Override
    protected void setItemOptions() {
        mUri = ZWaveDevicesTable.CONTENT_URI;
        // Aliasing friendly_name to item_name gives the shared checkbox adapter the column every
        // tab provides.
        mProjection = new String[]{"_id", "tags", "friendly_name AS item_name"};
        mSelection = "device_id_fkey = ?";
        mSelectionArgs = new String[]{mDeviceId};
        mSortOrder = "friendly_name";
        mEmptyTextResId = R.string.no_devices;
    }
}
