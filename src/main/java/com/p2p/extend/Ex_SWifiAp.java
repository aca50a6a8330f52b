package com.p2p.extend;

/**
 * Wire layout is 36 bytes: a 32-byte SSID, then one byte each for mode, encryption type, signal
 * and status.
 */
public class Ex_SWifiAp {
    public byte[] ssid = new byte[32];  //The SSID of this AP
    public byte mode;           //The network mode of this AP
    public byte enctype;        //The encryption type of this AP
    public byte signal;         //Signal strength of this AP
    public byte status;         //Connect status of this AP
    public static final int IOCTRL_WIFIAPMODE_NULL = 0x00;    //AP model invalid type
    public static final int IOCTRL_WIFIAPMODE_MANAGED = 0x01;    //AP model infrastructure type
    public static final int IOCTRL_WIFIAPMODE_ADHOC = 0x02;    //AP model ad-hoc type

    public static final int IOCTRL_WIFIAPENC_INVALID = 0x00;  //AP encryption type is invalid
    public static final int IOCTRL_WIFIAPENC_NONE = 0x01;    //AP encryption type is none
    public static final int IOCTRL_WIFIAPENC_WEP = 0x02;    //AP encryption type is wep
    public static final int IOCTRL_WIFIAPENC_WPA_TKIP = 0x03;    //AP encryption type is wpa-tkip
    public static final int IOCTRL_WIFIAPENC_WPA_AES = 0x04;    //AP encryption type is wap-aes
    public static final int IOCTRL_WIFIAPENC_WPA2_TKIP = 0x05;    //AP encryption type is wpa2-tkip
    public static final int IOCTRL_WIFIAPENC_WPA2_AES = 0x06;    //AP encryption type is wpa2-aes

    public Ex_SWifiAp(byte[] param) {
        // A null or short buffer leaves the SSID all zero and the four bytes at 0.
        if (param != null) {
            if(param.length >= getTotalSize()) {
                System.arraycopy(param, 0, ssid, 0, ssid.length);
                mode = param[32];
                enctype = param[33];
                signal = param[34];
                status = param[35];
            }
        }
    }

    /**
     * param is copied whole into the 32-byte SSID, so it must be at most 32 bytes long.
     */
    public Ex_SWifiAp(byte[] param, byte mode, byte enctype, byte signal, byte status) {
        ssid = new byte[32];
        System.arraycopy(param, 0, ssid, 0, param.length);
        this.mode = mode;
        this.enctype = enctype;
        this.signal = signal;
        this.status = status;
    }

    public String getSSIDString() {
        // Uses the platform default charset. trim() also drops the trailing NUL padding, since NUL
        // is below U+0020.
        return new String(ssid).trim();
    }

    public static int getTotalSize() {
        return 4 + 32;
    }
}
