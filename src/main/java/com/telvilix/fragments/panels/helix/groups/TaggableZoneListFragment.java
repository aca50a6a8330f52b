package com.telvilix.fragments.panels.helix.groups;

import android.net.Uri;

import com.telvilix.R;
import com.telvilix.content.HelixZonesTable;

/**
 * Group editor tab of the system's zones. A zone's tags are stored by its zone_index.
 */
public class TaggableZoneListFragment extends TaggableListFragment {

    @Override
    protected void setItemOptions() {
        mUri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
        mProjection = new String[]{"zone_index AS _id", "tags", "name AS item_name"};
        mSelection = null;
        mSelectionArgs = null;
        mSortOrder = "name";
        mEmptyTextResId = R.string.no_security_zones;
    }
}
