/*
 * Implements the IP2PCamera callbacks with empty bodies, so a subclass such as the JSW listener
 * overrides only the events it handles and ignores the rest.
 */
package com.telvilix.listeners;

import android.graphics.Bitmap;

import com.norromex.provider.IP2PCamera;

public class SimpleCameraResponseListener implements IP2PCamera {
    @Override public void onAVStatus(int status) {}

    @Override public void onP2PDeviceDownload(String deviceID) {}

    @Override
    public void onP2PDeviceIOCommand(String deviceID, int command, String msg, Object obj) {}

    @Override public void onP2PDeviceLiveView(String deviceID, Bitmap bitmap) {}

    @Override public void onP2PDevicePlayback(String deviceName) {}

    @Override public void onP2PDeviceStatus(String deviceID, int status) {}
}
