// Stand-in for the Hikvision Wi-Fi configuration library (com.hikvision.wifi.configuration), which
// Maven Central does not serve: a camera found on the LAN.
package com.hikvision.wifi.configuration;

public class DeviceInfo {
    private final String mSerialNo;

    public DeviceInfo(String serialNo) {
        mSerialNo = serialNo;
    }

    public String getSerialNo() {
        return mSerialNo;
    }
}
