package com.telvilix.fragments.panels.helix.groups;

import com.telvilix.R;
import com.telvilix.content.HelixScenesTable;

/**
 * Group editor tab of the system's scenes. A scene's tags are stored by its alt_id.
 */
public class TaggableSceneListFragment extends TaggableListFragment {

    @Override
    protected void setItemOptions() {
        mUri = HelixScenesTable.CONTENT_URI;
        mProjection = new String[]{"alt_id AS _id", "tags", "scene_name AS item_name"};
        mSelection = "device_id_fkey = ?";
        mSelectionArgs = new String[]{mDeviceId};
        mSortOrder = "scene_name";
        mEmptyTextResId = R.string.no_scenes;
    }
}
