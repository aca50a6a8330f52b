package com.telvilix.fragments.panels.helix.groups;

import com.telvilix.R;
import com.telvilix.content.TagsTable;

/**
 * Group editor tab of the system's other groups (a group cannot hold itself).
 */
public class TaggableGroupListFragment extends TaggableListFragment {

    @Override
    protected void setItemOptions() {
        mUri = TagsTable.CONTENT_URI;
        mProjection = new String[]{"_id", "tags", "tag_name AS item_name"};
        mSelection = "device_id_fkey = ? AND _id != ?";
        mSelectionArgs = new String[]{mDeviceId, mTagId};
        mSortOrder = "tag_name";
        mEmptyTextResId = R.string.no_groups;
    }
}
