/*
 * Supplies ViewPager2 with one device-list fragment per tab, choosing the fragment class from the
 * tab's title string resource id. The tab list passed in sets both the page count and the page
 * order. Each fragment made is given the device id before it is returned.
 */
package com.telvilix.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telvilix.R;
import com.telvilix.fragments.panels.helix.devices.AllDevicesListFragment;
import com.telvilix.fragments.panels.helix.devices.DevicesListFragment;
import com.telvilix.fragments.panels.helix.devices.LightsListFragment;
import com.telvilix.fragments.panels.helix.devices.LocksListFragment;
import com.telvilix.fragments.panels.helix.devices.OtherListFragment;
import com.telvilix.fragments.panels.helix.devices.ThermostatsListFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class DevicesViewPagerAdapter extends FragmentStateAdapter {

    private final HashMap<Integer, DevicesListFragment> mFragments = new HashMap<>();
    private final String mDeviceId;
    private final ArrayList<Integer> mTitleResIds;

    public DevicesViewPagerAdapter(@NonNull Fragment fragment, String deviceId,
                                   ArrayList<Integer> tabs) {
        super(fragment);
        mDeviceId = deviceId;
        // Held by reference, so pager position N is the tab whose title id sits at index N of this
        // list.
        mTitleResIds = tabs;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // A new fragment is made on every call; the newest one is kept by title id, not by
        // position.
        int titleId = mTitleResIds.get(position);
        DevicesListFragment fragment = null;
        if (fragment == null) {
            // For example, a tab list of all_devices then locks gives AllDevicesListFragment at
            // position 0 and LocksListFragment at position 1.
            if (titleId == R.string.all_devices) {
                fragment = new AllDevicesListFragment();
            } else if (titleId == R.string.lights) {
                fragment = new LightsListFragment();
            } else if (titleId == R.string.locks) {
                fragment = new LocksListFragment();
            } else if (titleId == R.string.thermostats) {
                fragment = new ThermostatsListFragment();
            } else if (titleId == R.string.other) {
                fragment = new OtherListFragment();
            }
            // A title id with no matching fragment class stops the app with a RuntimeException
            // instead of showing an empty page.
            if (fragment == null) {
                throw new RuntimeException("There is a tab title defined but no matching " +
                        "DeviceListFragment implementation for it.");
            }
            // The device id is set once, when the fragment is created and cached.
            fragment.setDeviceId(mDeviceId);
            mFragments.put(titleId, fragment);
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        // The page count follows the tab list's size, read on each call.
        return mTitleResIds.size();
    }

}
