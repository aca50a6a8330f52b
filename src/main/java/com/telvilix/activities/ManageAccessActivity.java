/*
 * Shows a tabbed screen whose tab count and labels come from a string array resource: the first
 * tab holds the system list and every later tab holds a users page. onCreate sets up the toolbar,
 * then the pager and its adapter, then links the tab strip to the pager. The adapter reads
 * mTabTitles for its page count, so the titles must be loaded before the adapter is attached.
 */
package com.telvilix.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.fragments.SystemListFragment;
import com.telvilix.fragments.UsersFragment;

import java.util.HashMap;

public class ManageAccessActivity extends BaseActivity
{
    /**
     * Tab labels in tab order; the array's length is also the number of pages the adapter reports.
     */
    private String[] mTabTitles;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // If the base class has already started finishing the activity, returning here skips
        // building the layout and pager.
        if (isFinishing())
            return;

        setContentView(R.layout.activity_tabbed_pager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Loaded before the adapter is created and attached, since getItemCount and the tab labels
        // both read this array.
        mTabTitles = getResources().getStringArray(R.array.manage_users_tab_titles);

        AddUserPagerAdapter pagerAdapter = new AddUserPagerAdapter(this);
        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps every page other than the visible one alive; for example, three titles give a
        // limit of 2, so all three pages stay created while swiping.
        viewPager.setOffscreenPageLimit(mTabTitles.length - 1);
        Branding.getInstance().applyBranding(viewPager);


        TabLayout tabLayout = findViewById(R.id.pager_tabs);
        Branding.getInstance().applyBrandingInverted(tabLayout);
        // The mediator labels each tab by its position in mTabTitles, and attach ties the tab
        // count to the adapter's item count.
        new TabLayoutMediator(tabLayout, viewPager,
                (tab, position) -> tab.setText(mTabTitles[position])).attach();
    }

    private class AddUserPagerAdapter extends FragmentStateAdapter
    {
        private final HashMap<Integer, DialogFragment> mFragments;

        public AddUserPagerAdapter(@NonNull FragmentActivity fragmentActivity)
        {
            super(fragmentActivity);
            mFragments = new HashMap<>();
        }

        @NonNull
        @Override
        public Fragment createFragment(int position)
        {
            // Each call builds a new page; the map keeps the latest instance for the position.
            // Position 0 is the system list, and every other position is a users page.
            DialogFragment f = null;
            if (f == null) {
                if (position == 0)
                    f = new SystemListFragment();
                else
                    f = new UsersFragment();
                mFragments.put(position, f);
            }
            return f;
        }

        @Override
        public int getItemCount()
        {
            return mTabTitles.length;
        }
    }
}
