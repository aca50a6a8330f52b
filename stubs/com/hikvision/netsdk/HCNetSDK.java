// Stand-in for the Hikvision device network SDK (com.hikvision.netsdk, a native library), which
// Maven Central does not serve: logs in to a camera on the LAN and reads or writes its settings.
// No camera answers here, so a login fails and no session exists to configure.
package com.hikvision.netsdk;

public class HCNetSDK {
    private static HCNetSDK sInstance;

    private boolean mInitialized;

    public static synchronized HCNetSDK getInstance() {
        if (sInstance == null) {
            sInstance = new HCNetSDK();
        }
        return sInstance;
    }

    public synchronized boolean NET_DVR_Init() {
        mInitialized = true;
        return true;
    }

    public synchronized boolean NET_DVR_Cleanup() {
        boolean wasInitialized = mInitialized;
        mInitialized = false;
        return wasInitialized;
    }

    /**
     * Returns the login id, or -1 when the login fails.
     */
    public int NET_DVR_Login_V30(String address, int port, String user, String password,
                                 NET_DVR_DEVICEINFO_V30 deviceInfo) {
        return -1;
    }

    public boolean NET_DVR_Logout_V30(int loginId) {
        return false;
    }

    /**
     * Reads the settings of one command (307 = Wi-Fi) into config; false with no session.
     */
    public boolean NET_DVR_GetDVRConfig(int loginId, int command, int channel, NET_DVR_WIFI_CFG config) {
        return false;
    }

    /**
     * Writes the settings of one command (306 = Wi-Fi); false with no session.
     */
    public boolean NET_DVR_SetDVRConfig(int loginId, int command, int channel, NET_DVR_WIFI_CFG config) {
        return false;
    }
}
