package com.telvilix.listeners;

import android.graphics.Bitmap;

import com.norromex.provider.IP2PCamera;

/**
 * Empty implementation of every IP2PCamera callback, so subclasses override only the ones they
 * need.
 */
public class SimpleCameraResponseListener implements IP2PCamera {
    @Override public void onAVStatus(int i) {}

    @Override public void onP2PDeviceDownload(String s) {}

    @Override
    public void onP2PDeviceIOCommand(String s, int i, String s1, Object o) {}

    @Override public void onP2PDeviceLiveView(String s, Bitmap bitmap) {}

    @Override public void onP2PDevicePlayback(String s) {}

    @Override public void onP2PDeviceStatus(String s, int i) {}
}
