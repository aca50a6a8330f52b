/*
 * Supplies ViewPager2 with two event pages for one device, troubles at position 0 and the event
 * log at position 1, each given the device id before it is returned.
 */
package com.telvilix.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.telvilix.fragments.panels.EventLogListFragment;
import com.telvilix.fragments.panels.helix.security.TroublesListFragment;

import java.util.HashMap;

public class EventsViewPagerAdapter extends FragmentStateAdapter {

    private final HashMap<Integer, Fragment> mFragments = new HashMap<>();
    private final String mDeviceId;

    public EventsViewPagerAdapter(@NonNull Fragment fragment, String deviceId) {
        super(fragment);
        mDeviceId = deviceId;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Each call builds a new fragment; the map keeps the latest instance for the position.
        Fragment fragment = null;
        if (fragment == null) {
            switch (position) {
                case 0:
                    // Each fragment is cast back to its own class to set the device id, since the
                    // local variable is typed as Fragment.
                    fragment = new TroublesListFragment();
                    ((TroublesListFragment) fragment).setDeviceId(mDeviceId);
                    break;
                case 1:
                    fragment = new EventLogListFragment();
                    ((EventLogListFragment) fragment).setDeviceId(mDeviceId);
                    break;
                // Positions beyond 1 get a blank Fragment, though getItemCount caps the pager at
                // two pages.
                default:
                    fragment = new Fragment();
            }
            mFragments.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        return 2;
    }

}
