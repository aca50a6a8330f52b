/*
 * Base for legacy panel screens: it hosts a bottom navigation bar and swaps child fragments into
 * R.id.system_frame as tabs are picked. onViewCreated builds the bar and selects the status tab.
 * Picking the events or settings tab first sets the static sNavAnimationDirection, then replaces
 * the frame, and the new child reads that value in onCreateAnimation to choose its slide
 * direction. Back returns to the status tab before it lets the host handle the press.
 */
package com.telvilix.fragments.panels;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.fragments.panels.helix.security.ZonesListFragment;

public abstract class LegacyPanelFragment extends PanelFragment
        implements NavigationBarView.OnItemSelectedListener,
        NavigationBarView.OnItemReselectedListener {
    private static final String TAG = LegacyPanelFragment.class.getSimpleName();

    // Direction of the move animation used by the panel's child fragments
    public static int sNavAnimationDirection = 3;

    protected BottomNavigationView mBottomNav;

    /**
     * Menu inflated into the bar in onViewCreated.
     */
    protected final int mBottomMenuResId = R.menu.system_panel_bottom_menu;

    public LegacyPanelFragment() {}

    /**
     * Returning true uses up the press. Example: on the events tab, back selects status and
     * returns true; on the status tab it returns false, so the host handles it.
     */
    @Override
    public boolean onBackPressed() {
        if (mBottomNav == null) {
            // Before the view has built the bar, the press is used up and nothing changes.
            return true;
        }

        int itemId = mBottomNav.getSelectedItemId();
        if (itemId == R.id.view_status) {
            return false;
        }

        mBottomNav.setSelectedItemId(R.id.view_status);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_legacy_panel, container, false);
        return view;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // The fragment still in the frame decides which way the new one slides.
        Fragment fragment = mFragMan.findFragmentById(R.id.system_frame);

        if (itemId == R.id.view_events) {
            if (fragment instanceof StatusFragment || fragment instanceof ZonesListFragment) {
                // Coming from the status screen or the zones list the events list uses direction
                // 3; from any other screen it uses 4.
                sNavAnimationDirection = 3;
            }
            else {
                sNavAnimationDirection = 4;
            }

            fragment = new EventLogListFragment();
            ((EventLogListFragment) fragment).setDeviceId(mDeviceId);
            // commitAllowingStateLoss does not throw if the host's state was already saved, so a
            // tab tap late in the lifecycle still swaps the frame.
            mFragMan.beginTransaction().replace(R.id.system_frame, fragment, "events").commitAllowingStateLoss();
            return true;
        }
        else if (itemId == R.id.view_settings) {
            // Settings is the rightmost tab, so it always slides in from the right.
            sNavAnimationDirection = 3;
            LegacySettingsFragment settings = new LegacySettingsFragment();
            settings.setDeviceId(mDeviceId);
            mFragMan.beginTransaction().replace(R.id.system_frame, settings, "settings").commitAllowingStateLoss();
            return true;
        }

        // Any other item returns false, which the navigation bar takes as not showing it as
        // selected.
        return false;
    }

    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {
        // Reselecting a tab does nothing
    }

    @Override
    public void onResume() {
        super.onResume();

        // Branding is applied again on each resume.
        Branding.getInstance().applyBranding(mBottomNav);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mBottomNav = view.findViewById(R.id.bottom_navigation);
        mBottomNav.inflateMenu(mBottomMenuResId);
        mBottomNav.setOnItemSelectedListener(this);
        // Setting the id after the listener runs onNavigationItemSelected for the status item.
        mBottomNav.setSelectedItemId(R.id.view_status); // Default
        mBottomNav.setOnItemReselectedListener(this);
    }
}
