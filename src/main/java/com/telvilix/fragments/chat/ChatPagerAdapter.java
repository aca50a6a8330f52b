/*
 * Supplies the two pages of the chat pager: the event chats list and the general chat. Each page
 * gets the device id in a "deviceId" argument. setDeviceId affects only fragments created after
 * the call.
 */
package com.telvilix.fragments.chat;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.HashMap;

public class ChatPagerAdapter extends FragmentStateAdapter {
    /**
     * Holds the latest fragment created for each position; nothing in this class reads it.
     */
    private final HashMap<Integer, Fragment> mFragments = new HashMap<>();

    private String mDeviceId;

    public ChatPagerAdapter(Fragment fragment, String deviceId) {
        super(fragment);
        mDeviceId = deviceId;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Each call builds a new fragment; the map keeps the latest instance for the position.
        Fragment fragment = null;
        if (fragment == null) {
            Bundle b = new Bundle();
            b.putString("deviceId", mDeviceId);

            // Position 0 becomes the event chats list; any other position becomes the general
            // chat.
            fragment = (position == 0) ? new EventChatsFragment() : new GeneralChatFragment();
            fragment.setArguments(b);

            mFragments.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public int getItemCount() {
        // Fixed at two pages, matching the two branches in createFragment.
        return 2;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }
}
