// Stand-in for the Hikvision Wi-Fi configuration library (com.hikvision.wifi.configuration), which
// Maven Central does not serve: finds cameras that announce themselves on the LAN (Bonjour) within
// the given subnet. No camera announces itself here, so the listener hears nothing.
package com.hikvision.wifi.configuration;

import android.content.Context;

public class OneStepWifiConfigurationManager {
    private DeviceDiscoveryListener mListener;

    public OneStepWifiConfigurationManager(Context context, String maskIpAddress) {
    }

    public synchronized boolean startBonjour(DeviceDiscoveryListener listener) {
        if (mListener != null) {
            return false;
        }
        mListener = listener;
        return true;
    }

    public synchronized void stopBonjour() {
        mListener = null;
    }
}
