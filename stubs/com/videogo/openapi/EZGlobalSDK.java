// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: the SDK's
// entry point to the EZVIZ cloud. Nothing here reaches that cloud, and the account it would show
// holds no device, so every device call ends in a BaseException (unknown device, or no access
// token yet), and the app's own fallbacks run.
package com.videogo.openapi;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceVersion;
import com.videogo.openapi.bean.EZProbeDeviceInfoResult;
import com.videogo.openapi.bean.EZStorageStatus;

import java.util.List;

public class EZGlobalSDK {
    // This stand-in's own error codes.
    private static final int ERROR_NO_ACCESS_TOKEN = 401;
    private static final int ERROR_DEVICE_NOT_FOUND = 404;

    private static EZGlobalSDK sInstance;

    private volatile String mAccessToken;

    private EZGlobalSDK() {
    }

    /**
     * Creates the instance that getInstance returns. Returns false without an app key.
     */
    public static synchronized boolean initLib(Application application, String appKey) {
        if (application == null || TextUtils.isEmpty(appKey)) {
            return false;
        }
        if (sInstance == null) {
            sInstance = new EZGlobalSDK();
        }
        return true;
    }

    public static synchronized void finiLib() {
        sInstance = null;
    }

    /**
     * Null before initLib and after finiLib.
     */
    public static synchronized EZGlobalSDK getInstance() {
        return sInstance;
    }

    /**
     * Allows players to stream straight from a camera on the LAN. No stream plays here either way.
     */
    public static void enableP2P(boolean enable) {
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public EZDeviceInfo getDeviceInfo(String serial) throws BaseException {
        throw lookUpError(serial);
    }

    public EZDeviceVersion getDeviceVersion(String serial) throws BaseException {
        throw lookUpError(serial);
    }

    public List<EZStorageStatus> getStorageStatus(String serial) throws BaseException {
        throw lookUpError(serial);
    }

    public boolean formatStorage(String serial, int partitionIndex) throws BaseException {
        throw lookUpError(serial);
    }

    public boolean setDeviceName(String serial, String name) throws BaseException {
        throw lookUpError(serial);
    }

    /**
     * Asks the camera for a snapshot and returns its URL.
     */
    public String captureCamera(String serial, int channel) throws BaseException {
        throw lookUpError(serial);
    }

    public boolean controlPTZ(String serial, int channel, EZConstants.EZPTZCommand command,
                              EZConstants.EZPTZAction action, int speed) throws BaseException {
        throw lookUpError(serial);
    }

    public boolean setVideoLevel(String serial, int channel, int videoLevel) throws BaseException {
        throw lookUpError(serial);
    }

    /**
     * Asks whether the platform knows the device; the error is returned in the result.
     */
    public EZProbeDeviceInfoResult probeDeviceInfo(String serial, String deviceType) {
        return new EZProbeDeviceInfoResult(lookUpError(serial));
    }

    /**
     * Sends the Wi-Fi credentials out for a camera waiting to be configured. The callback reports
     * when that camera registers with the platform; no camera listens here, so it is not called.
     */
    public boolean startConfigWifi(Context context, String serial, String ssid, String password,
                                   EZOpenSDKListener.EZStartConfigWifiCallback callback) {
        return !TextUtils.isEmpty(serial) && !TextUtils.isEmpty(ssid);
    }

    public boolean stopConfigWiFi() {
        return true;
    }

    public EZPlayer createPlayer(String serial, int channel) {
        return new EZPlayer();
    }

    private BaseException lookUpError(String serial) {
        if (TextUtils.isEmpty(mAccessToken)) {
            return new BaseException("no access token", ERROR_NO_ACCESS_TOKEN);
        }
        return new BaseException("device " + serial + " not found", ERROR_DEVICE_NOT_FOUND);
    }
}
