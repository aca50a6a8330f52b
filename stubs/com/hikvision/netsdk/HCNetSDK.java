// Stand-in for the Hikvision device network SDK (com.hikvision.netsdk, a native library), which
// Maven Central does not serve: logs in to a camera on the LAN and reads or writes its settings.
// The camera it reaches is the boxed EZVIZ camera whose own access point the phone has joined: a
// camera of the cloud stand-in (standin.cloud.EzvizCloud) that is still in its box, found by its
// verification code, which is the admin user's password (no socket goes to the address named).
// The Wi-Fi settings it is given join it to that network through the platform, as the EZVIZ SDK's
// smart config does.
package com.hikvision.netsdk;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import standin.cloud.EzvizCloud;

public class HCNetSDK {
    /** The Wi-Fi settings: written with 306, read with 307. */
    private static final int SET_WIFI_CFG = 306;
    private static final int GET_WIFI_CFG = 307;

    private static HCNetSDK sInstance;

    private boolean mInitialized;
    /** The serial of the camera of each session, by login id. */
    private final Map<Integer, String> mSessions = new HashMap<>();
    private int mNextLoginId;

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
     * Returns the login id, or -1 when the login fails: a user other than admin, or a password
     * that is no boxed camera's verification code.
     */
    public int NET_DVR_Login_V30(String address, int port, String user, String password,
                                 NET_DVR_DEVICEINFO_V30 deviceInfo) {
        String serial = "admin".equals(user) ? EzvizCloud.boxedCamera(password) : null;
        if (serial == null) {
            return -1;
        }
        synchronized (this) {
            mSessions.put(mNextLoginId, serial);
            return mNextLoginId++;
        }
    }

    public synchronized boolean NET_DVR_Logout_V30(int loginId) {
        return mSessions.remove(loginId) != null;
    }

    /**
     * Reads the settings of one command (307 = Wi-Fi) into config; false with no session. The
     * camera keeps its network's name and whether it is secured, not its key.
     */
    public boolean NET_DVR_GetDVRConfig(int loginId, int command, int channel, NET_DVR_WIFI_CFG config) {
        String serial = session(loginId);
        if (serial == null || command != GET_WIFI_CFG) {
            return false;
        }
        JSONObject network = EzvizCloud.network(serial);
        String ssid = network == null ? "" : network.optString("ssid");
        byte[] name = ssid.getBytes(Charset.defaultCharset());
        Arrays.fill(config.sEssid, (byte) 0);
        System.arraycopy(name, 0, config.sEssid, 0, Math.min(name.length, config.sEssid.length));
        config.dwSecurity = network != null && network.optBoolean("secured") ? 4 : 0;
        return true;
    }

    /**
     * Writes the settings of one command (306 = Wi-Fi); false with no session. The camera joins
     * the network written (its name, and its WPA key unless the security is open).
     */
    public boolean NET_DVR_SetDVRConfig(int loginId, int command, int channel, NET_DVR_WIFI_CFG config) {
        String serial = session(loginId);
        if (serial == null || command != SET_WIFI_CFG) {
            return false;
        }
        int length = 0;
        while (length < config.sEssid.length && config.sEssid[length] != 0) {
            length++;
        }
        String ssid = new String(config.sEssid, 0, length, Charset.defaultCharset());
        String key = config.dwSecurity == 0 ? null : new String(config.wpa_psk.sKeyInfo, 0,
                config.wpa_psk.dwKeyLength, Charset.defaultCharset());
        return EzvizCloud.joinNetwork(serial, ssid, key);
    }

    private synchronized String session(int loginId) {
        return mSessions.get(loginId);
    }
}
