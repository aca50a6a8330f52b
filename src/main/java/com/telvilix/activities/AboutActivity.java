/*
 * Builds a toolbar with an up arrow, then a ViewPager2 fed by AboutViewPagerAdapter whose tabs
 * take their labels from a string array; Branding colours the pager and, inverted, the tab strip.
 */
package com.telvilix.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.R;
import com.telvilix.adapters.AboutViewPagerAdapter;
import com.telvilix.branding.Branding;

/**
 * The About screen, opened from MainActivity's navigation: the open source libraries, the EULA and
 * the privacy policy, one tab each (AboutViewPagerAdapter).
 */
public class AboutActivity extends BaseActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // BaseActivity finishes this screen when no session exists; returning here skips building
        // the layout.
        if (isFinishing())
            return;

        setContentView(R.layout.activity_tabbed_pager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.main_nav_about);

        final String[] titles = getResources().getStringArray(R.array.about_tab_titles);

        ViewPager2 viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new AboutViewPagerAdapter(this));
        Branding.getInstance().applyBranding(viewPager);

        TabLayout tabLayout = findViewById(R.id.pager_tabs);
        Branding.getInstance().applyBrandingInverted(tabLayout);
        // Attaching links tabs to pages; titles must hold at least as many entries as the adapter
        // has pages, or the lookup throws.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(titles[position])).attach();
    }
}
