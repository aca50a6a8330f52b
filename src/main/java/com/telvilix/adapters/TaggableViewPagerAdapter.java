/*
 * Builds a tab pager of taggable list fragments for one device and one tag. The constructor
 * settles once which tabs exist, using feature flags, the sub-panel type and resource booleans,
 * and stores their title string ids in order. That array drives both the tab count and which
 * fragment class each position creates. Every fragment created here gets the same device id and
 * tag id.
 */
package com.telvilix.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telvilix.R;
import com.telvilix.enums.SubPanelType;
import com.telvilix.fragments.panels.helix.groups.TaggableCameraListFragment;
import com.telvilix.fragments.panels.helix.groups.TaggableDeviceListFragment;
import com.telvilix.fragments.panels.helix.groups.TaggableGroupListFragment;
import com.telvilix.fragments.panels.helix.groups.TaggableListFragment;
import com.telvilix.fragments.panels.helix.groups.TaggableSceneListFragment;
import com.telvilix.fragments.panels.helix.groups.TaggableZoneListFragment;
import com.telvilix.util.Features;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaggableViewPagerAdapter extends FragmentStateAdapter {
    private final HashMap<Integer, TaggableListFragment> mFragments = new HashMap<>();
    private final String mDeviceId;
    private final String mTagId;
    /**
     * Title resource ids in tab order; the order of the checks below fixes each tab's position.
     */
    private final int[] mTitles;

    public TaggableViewPagerAdapter(Fragment fragment, String deviceId, String tagId) {
        super(fragment);
        Context context = fragment.getActivity();
        mDeviceId = deviceId;
        mTagId = tagId;
        SubPanelType subPanelType = SubPanelType.determineSubPanelType(mDeviceId);

        List<Integer> titleList = new ArrayList<>();
        if (Features.getInstance().showCameras()) {
            titleList.add(R.string.cameras);
        }
        boolean showSecurity = Features.getInstance().showSecurity(mDeviceId);
        // The zones tab is skipped for key-switch sub-panels even when security is shown.
        if (showSecurity && !SubPanelType.isKeySwitch(subPanelType)) {
            titleList.add(R.string.zones);
        }
        boolean showHomeAutomation = Features.getInstance().showHomeAutomation(deviceId);
        if (showHomeAutomation) {
            titleList.add(R.string.devices);
        }
        // Scenes and groups each need their resource flag plus at least one of security or home
        // automation. For example, with only cameras enabled, just the cameras tab appears.
        if (context.getResources().getBoolean(R.bool.show_scenes) && (showSecurity || showHomeAutomation)) {
            titleList.add(R.string.scenes);
        }
        if (context.getResources().getBoolean(R.bool.show_groups) && (showSecurity || showHomeAutomation)) {
            titleList.add(R.string.groups);
        }
        mTitles = new int[titleList.size()];
        for (int i = 0; i < mTitles.length; ++i) {
            mTitles[i] = titleList.get(i);
        }
    }

    @Override
    public TaggableListFragment createFragment(int position) {
        // The title id at this position picks the fragment class. For example, with cameras and
        // zones shown, position 1 gives zones.
        int title = mTitles[position];
        TaggableListFragment fragment = mFragments.get(title);
        if (fragment == null) {
            if (title == R.string.cameras) {
                fragment = new TaggableCameraListFragment();
            } else if (title == R.string.zones) {
                fragment = new TaggableZoneListFragment();
            } else if (title == R.string.devices) {
                fragment = new TaggableDeviceListFragment();
            } else if (title == R.string.scenes) {
                fragment = new TaggableSceneListFragment();
            } else if (title == R.string.groups) {
                fragment = new TaggableGroupListFragment();
            }
            // This is reached only when a title id added in the constructor has no branch above.
            if (fragment == null) {
                throw new RuntimeException("There is a tab title defined but no matching TaggableListFragment implementation for it.");
            } else {
                fragment.setDeviceId(mDeviceId);
                fragment.setTagId(mTagId);
                mFragments.put(position, fragment);
            }
        }

        return fragment;
    }

    @Override
    public int getItemCount() {
        return mTitles.length;
    }

    /**
     * Returns the adapter's own array, so callers share it rather than getting a copy.
     */
    public int[] getTitles() {
        return mTitles;
    }
}
