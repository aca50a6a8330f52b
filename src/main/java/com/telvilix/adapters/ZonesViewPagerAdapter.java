/*
 * Supplies one zones-list page per title resource id, in the order of the given list.
 * createFragment picks the fragment subclass that matches the title, gives it the device id and
 * records it in a map keyed by title. The page count is the size of the title list, which is kept
 * as passed and not copied.
 */
package com.telvilix.adapters;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telvilix.R;
import com.telvilix.fragments.panels.helix.security.AllZonesListFragment;
import com.telvilix.fragments.panels.helix.security.AttentionListFragment;
import com.telvilix.fragments.panels.helix.security.DwsListFragment;
import com.telvilix.fragments.panels.helix.security.EnvironmentListFragment;
import com.telvilix.fragments.panels.helix.security.MotionListFragment;
import com.telvilix.fragments.panels.helix.security.OtherListFragment;
import com.telvilix.fragments.panels.helix.security.SmokeListFragment;
import com.telvilix.fragments.panels.helix.security.ZonesListFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class ZonesViewPagerAdapter extends FragmentStateAdapter {

    /**
     * Keyed by title resource id; holds the latest instance made for each title.
     */
    private final HashMap<Integer, ZonesListFragment> mFragments = new HashMap<>();
    private final ArrayList<Integer> mTitleResIds;
    private final String mDeviceId;

    public ZonesViewPagerAdapter(Fragment fragment, String deviceId, ArrayList<Integer> titleResIds) {
        super(fragment);
        mDeviceId = deviceId;
        mTitleResIds = titleResIds;
    }

    @Override
    public Fragment createFragment(int position) {
        // Each of the seven handled title strings maps to its own fragment subclass; any other id
        // in the list throws a RuntimeException when that page is created.
        int resId = mTitleResIds.get(position);
        ZonesListFragment fragment = null;
        if (fragment == null) {
            if (resId == R.string.all_zones) {
                fragment = new AllZonesListFragment();
            } else if (resId == R.string.attention_zones) {
                fragment = new AttentionListFragment();
            } else if (resId == R.string.door_window) {
                fragment = new DwsListFragment();
            } else if (resId == R.string.fire_smoke_co) {
                fragment = new SmokeListFragment();
            } else if (resId == R.string.motion) {
                fragment = new MotionListFragment();
            } else if (resId == R.string.environment) {
                fragment = new EnvironmentListFragment();
            } else if (resId == R.string.other) {
                fragment = new OtherListFragment();
            }

            if (fragment == null) {
                throw new RuntimeException("There is a tab title defined but no matching ZonesListFragment implementation for it.");
            }

            // The device id is set before the fragment is returned, and the map entry for this
            // title is replaced on every call, so it holds the newest instance.
            fragment.setDeviceId(mDeviceId);
            mFragments.put(resId, fragment);
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        return mTitleResIds.size();
    }
}
