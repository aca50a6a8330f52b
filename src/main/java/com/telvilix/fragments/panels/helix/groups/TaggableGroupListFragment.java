package com.telvilix.fragments.panels.helix.groups;

import android.os.Bundle;
import android.view.View;

import com.telvilix.R;
import com.telvilix.content.TagsTable;

/**
 * Group editor tab of the system's other groups (a group cannot hold itself). New groups are made
 * here, so they can be put into the edited group at once.
 */
public class TaggableGroupListFragment extends TaggableListFragment {

    private GroupClickHandler mGroupClickHandler;

    @Override
    protected void setItemOptions() {
        mUri = TagsTable.CONTENT_URI;
        mProjection = new String[]{"_id", "tags", "tag_name AS item_name"};
        mSelection = "device_id_fkey = ? AND _id != ?";
        mSelectionArgs = new String[]{mDeviceId, mTagId};
        mSortOrder = "tag_name";
        mEmptyTextResId = R.string.no_groups;
    }

    @Override
    public void onDestroyView() {
        mGroupClickHandler.destroy();
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mGroupClickHandler = new GroupClickHandler(getActivity(), getChildFragmentManager(), mDeviceId);
        setSupportsAdding(true);
        setAddButtonText(R.string.dialog_add_group_title);
        setAddButtonClickListener(v -> mGroupClickHandler.showAddDialog());
    }
}
