// Stand-in for the Hikvision device network SDK (com.hikvision.netsdk), which Maven Central does
// not serve: a camera's Wi-Fi settings (network name, security and WPA key).
package com.hikvision.netsdk;

public class NET_DVR_WIFI_CFG {
    public int dwMode;
    public byte[] sEssid = new byte[32];
    /** 0 = open; 4 = WPA pre-shared key. */
    public int dwSecurity;
    public final WpaPsk wpa_psk = new WpaPsk();

    public static class WpaPsk {
        public byte[] sKeyInfo = new byte[64];
        public int dwKeyLength;
    }
}
