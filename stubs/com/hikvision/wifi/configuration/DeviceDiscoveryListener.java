// Stand-in for the Hikvision Wi-Fi configuration library (com.hikvision.wifi.configuration), which
// Maven Central does not serve: reports cameras found on or gone from the LAN.
package com.hikvision.wifi.configuration;

public interface DeviceDiscoveryListener {
    void onDeviceFound(DeviceInfo deviceInfo);

    void onDeviceLost(DeviceInfo deviceInfo);

    void onError(String message, int code);
}
