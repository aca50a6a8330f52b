package com.p2p.extend;

import java.util.Arrays;

/**
 * Request to join an access point (type 29, also written over BLE), 100 bytes: SSID at 0 (32
 * bytes), password at 32 (64 bytes), both NUL padded, then mode at 96 and encryption type at 97
 * (Ex_SWifiAp values) and 2 reserved bytes. Longer SSIDs and passwords are cut.
 */
public class Ex_IOCTRLSetWifiReq {
    public static final int LEN_SSID = 32;
    public static final int LEN_PASSWORD = 64;
    public static final int LEN_HEAD = LEN_SSID + LEN_PASSWORD + 4;

    public static byte[] toBytes(byte[] ssid, byte mode, byte enctype, byte[] password) {
        byte[] bRet = new byte[LEN_HEAD];
        Arrays.fill(bRet, (byte) 0);
        if (ssid != null) {
            System.arraycopy(ssid, 0, bRet, 0, Math.min(ssid.length, LEN_SSID));
        }
        if (password != null) {
            System.arraycopy(password, 0, bRet, LEN_SSID, Math.min(password.length, LEN_PASSWORD));
        }
        bRet[LEN_SSID + LEN_PASSWORD] = mode;
        bRet[LEN_SSID + LEN_PASSWORD + 1] = enctype;
        return bRet;
    }
}
