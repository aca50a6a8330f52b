/*
 * Holds one LAN search hit as raw device-id bytes, an IP string and a model name. The getters
 * return "" in place of null or empty values, so callers can use the results without null checks.
 */
package com.p2p.pppp_api;

import android.text.TextUtils;

public class SearchLAN_Result {

    byte[] mDeviceId;

    String mIpAddress;

    String mModelName;

    public SearchLAN_Result() {

    }

    public SearchLAN_Result(byte[] id) {
        mDeviceId = id;

    }

    public SearchLAN_Result(byte[] id, String ip) {
        mDeviceId = id;
        mIpAddress = ip;
    }

    public SearchLAN_Result(byte[] id, String modelName, String ip) {
        mDeviceId = id;
        mModelName = modelName;
        mIpAddress = ip;
    }

    public String getDeviceId() {
        if (mDeviceId == null || mDeviceId.length == 0) {
            return "";
        }
        // Decodes with the platform default charset; trim drops trailing NUL padding and spaces,
        // since both are at or below U+0020.
        return new String(mDeviceId).trim();

    }

    public String getIPAddress() {
        if (TextUtils.isEmpty(mIpAddress)) {
            return "";
        }
        return mIpAddress;

    }

    public String getModelName() {
        if (TextUtils.isEmpty(mModelName)) {
            return "";
        }
        return mModelName;

    }

}
