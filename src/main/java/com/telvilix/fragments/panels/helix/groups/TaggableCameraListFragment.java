package com.telvilix.fragments.panels.helix.groups;

import com.telvilix.R;
import com.telvilix.content.CamerasTable;

/**
 * Group editor tab of the account's cameras (on devices that are not suspended).
 */
public class TaggableCameraListFragment extends TaggableListFragment {

    @Override
    protected void setItemOptions() {
        mUri = CamerasTable.CONTENT_URI;
        mProjection = new String[]{"_id", "tags", "name AS item_name"};
        mSelection = "device_id_fkey IN (SELECT device_id FROM devices WHERE suspended = 0 AND program_id = 4096)";
        mSelectionArgs = null;
        mSortOrder = "name";
        mEmptyTextResId = R.string.no_cameras;
    }
}
