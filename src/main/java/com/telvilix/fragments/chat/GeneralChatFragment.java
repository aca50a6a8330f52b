/*
 * A ChatFragment opened without an event id, so its toolbar is hidden and messages are sent with
 * no event.
 */
package com.telvilix.fragments.chat;

import android.os.Bundle;

public class GeneralChatFragment extends ChatFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDeviceId = getArguments().getString("deviceId");
        }
    }
}
