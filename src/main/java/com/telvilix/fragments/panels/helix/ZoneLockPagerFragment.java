/*
 * Hosts a ViewPager2 of notification lists for one device, with one tab per entry in a string
 * array. The host supplies the tab layout through setTabs and the device id through setDeviceId.
 * Both must be set before the view exists: onViewCreated passes mTabs to the mediator, and the
 * adapter reads mDeviceId as it builds pages. Page 0 lists zone notifications and every later page
 * lists lock notifications.
 */
package com.telvilix.fragments.panels.helix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.fragments.BaseNotificationListFragment;
import com.telvilix.fragments.panels.helix.devices.LockNotificationsListFragment;
import com.telvilix.fragments.panels.helix.security.ZoneNotificationsListFragment;

import java.util.HashMap;

public class ZoneLockPagerFragment extends Fragment {

    private String mDeviceId;
    private String[] mTabTitles;
    private TabLayout mTabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_viewpager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The title array sets both the page count and the tab labels, so adding a title adds a
        // page.
        mTabTitles = getResources().getStringArray(R.array.zone_lock_tab_titles);
        // Passing the activity makes FragmentStateAdapter use the activity's fragment manager and
        // lifecycle.
        PagerAdapter pagerAdapter = new PagerAdapter(getActivity());
        ViewPager2 viewPager = view.findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);

        Branding.getInstance().applyBranding(viewPager);

        // attach the view pager to the tab layout
        TabLayoutMediator mediator = new TabLayoutMediator(mTabs, viewPager, (tab, position) -> tab.setText(mTabTitles[position]));
        // mTabs must already hold the host's TabLayout. The mediator labels each tab with the
        // title at the same position.
        mediator.attach();
    }

    /**
     * This is read when pages are created, so set it before the pager builds its fragments.
     */
    public void setDeviceId(String id) {
        mDeviceId = id;
    }

    /**
     * The TabLayout belongs to the host and is not inflated by this fragment.
     */
    public void setTabs(TabLayout tabs) {
        mTabs = tabs;
    }

    private class PagerAdapter extends FragmentStateAdapter {

        /**
         * Maps a page position to the fragment most recently created for it. Each createFragment
         * call replaces the entry for its position.
         */
        private final HashMap<Integer, BaseNotificationListFragment> mFragments = new HashMap<>();

        public PagerAdapter(FragmentActivity activity) {
            super(activity);
        }

        // the first tab shows zone notifications, the others lock notifications
        @Override
        public Fragment createFragment(int position) {
            BaseNotificationListFragment fragment = null;
            if (fragment == null) {
                if (position == 0) {
                    fragment = new ZoneNotificationsListFragment();
                } else {
                    fragment = new LockNotificationsListFragment();
                }
                // Each page gets the device id held at the moment it is created.
                fragment.setDeviceId(mDeviceId);
                mFragments.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public int getItemCount() {
            // A three-title array gives three pages: one zone list and two lock lists.
            return mTabTitles.length;
        }
    }
}
