package com.p2pcamera;

import com.p2p.extend.Ex_SWifiAp;
import com.p2p.extend.Packet;

import java.util.ArrayList;

/**
 * Wi-Fi list reply (types 28 and 30): the number of access points (int LE) at 0, then one 36-byte
 * Ex_SWifiAp per access point. The access point the camera uses is the one with a non-zero status
 * (1 = connected).
 */
public class WiFiListParam {
    private final ArrayList<Ex_SWifiAp> mWifiList = new ArrayList<>();
    private Ex_SWifiAp mCurrentAp;

    public WiFiListParam(byte[] data) {
        if (data == null || data.length < 4) {
            return;
        }
        int count = Packet.byteArrayToInt_Little(data, 0);
        int size = Ex_SWifiAp.getTotalSize();
        // The count is clamped to the records present.
        count = Math.max(0, Math.min(count, (data.length - 4) / size));
        for (int i = 0; i < count; i++) {
            byte[] record = new byte[size];
            System.arraycopy(data, 4 + i * size, record, 0, size);
            Ex_SWifiAp ap = new Ex_SWifiAp(record);
            mWifiList.add(ap);
            if (mCurrentAp == null && ap.status != 0) {
                mCurrentAp = ap;
            }
        }
    }

    public ArrayList<Ex_SWifiAp> getWiFiList() {
        return mWifiList;
    }

    public int getStatus() {
        return mCurrentAp == null ? 0 : mCurrentAp.status;
    }

    public boolean isWifiConnected() {
        return getStatus() == 1;
    }

    public String getSSID() {
        return mCurrentAp == null ? "" : mCurrentAp.getSSIDString();
    }
}
