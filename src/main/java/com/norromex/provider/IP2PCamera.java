/*
 * Callbacks reporting per-device status, live-view bitmaps, playback, downloads and IO commands
 * with message and payload, plus AV status.
 */
package com.norromex.provider;

import android.graphics.Bitmap;

public interface IP2PCamera {
    void onP2PDeviceStatus(String deviceID, int status);

    void onP2PDeviceLiveView(String deviceID, Bitmap bitmap);

    void onP2PDevicePlayback(String deviceName);

    void onP2PDeviceDownload(String deviceID);

    void onP2PDeviceIOCommand(String deviceID, int command, String msg, Object obj);

    void onAVStatus(int status);
}
