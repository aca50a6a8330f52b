// Stand-in for the Hikvision Wi-Fi configuration library (com.hikvision.wifi.configuration), which
// Maven Central does not serve: network helpers of the library.
package com.hikvision.wifi.configuration;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

public class BaseUtil {

    /**
     * The subnet mask of the current Wi-Fi network in dotted form, or "" when unknown.
     */
    public static String getMaskIpAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo info = wifiManager == null ? null : wifiManager.getDhcpInfo();
        if (info == null || info.netmask == 0) {
            return "";
        }
        // DhcpInfo holds the address with its first byte lowest.
        int mask = info.netmask;
        return (mask & 0xff) + "." + ((mask >> 8) & 0xff) + "." + ((mask >> 16) & 0xff) + "."
                + ((mask >>> 24) & 0xff);
    }
}
