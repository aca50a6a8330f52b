/*
 * Hosts a two-tab pager of event chat and general chat for one device. The device id comes from
 * the arguments, is saved in instance state and restored in onViewCreated. It is then handed to a
 * new ChatPagerAdapter. setDeviceId swaps in another adapter, so both pages are rebuilt for the
 * new device.
 */
package com.telvilix.fragments.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.fragments.panels.StatusFragment;

public class ChatsPagerFragment extends Fragment {

    private String mDeviceId;
    private ViewPager2 mPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDeviceId = getArguments().getString("deviceId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chats, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("deviceId", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // After recreation, the saved value replaces the one read from the arguments in onCreate.
        if (savedInstanceState != null && savedInstanceState.containsKey("deviceId")) {
            mDeviceId = savedInstanceState.getString("deviceId");
        }

        TabLayout pagerTabs = view.findViewById(R.id.pager_tabs);
        mPager = view.findViewById(R.id.view_pager);
        Branding.getInstance().applyBranding(mPager);

        pagerTabs.setTabGravity(TabLayout.GRAVITY_FILL);
        pagerTabs.setTabMode(TabLayout.MODE_FIXED);
        pagerTabs.setTabIconTint(pagerTabs.getTabTextColors());

        mPager.setAdapter(new ChatPagerAdapter(this, mDeviceId));
        // Keeps one page on each side alive, so with only two pages both stay created.
        mPager.setOffscreenPageLimit(1);

        // Tab labels follow adapter positions: 0 is event chat, and any other position is general
        // chat.
        new TabLayoutMediator(pagerTabs, mPager, (tab, position) -> {
            switch (position) {
                case 0:
                    tab.setText("Event Chat");
                    break;
                default:
                    tab.setText("General Chat");
                    break;
            }
        }).attach();

        // While an alarm is active, the pager is set to the event chat tab.
        if (StatusFragment.sInAlarm) {
            mPager.setCurrentItem(0);
        }
    }

    /**
     * mPager is assigned in onViewCreated, so this must only be called after the view exists.
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
        mPager.setAdapter(new ChatPagerAdapter(this, mDeviceId));
    }
}
