// Stand-in for the EZVIZ Open SDK (com.videogo), which Maven Central does not serve: the SDK's
// entry point to the EZVIZ platform. The platform here is the cloud stand-in's (standin.cloud.
// EzvizCloud), which works on the cloud's camera state, so a setting changed here shows in the
// camera service and the other way round; its failures come back as BaseException with the
// platform's code.
package com.videogo.openapi;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import android.os.Handler;
import android.os.Looper;

import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZDeviceVersion;
import com.videogo.openapi.bean.EZProbeDeviceInfoResult;
import com.videogo.openapi.bean.EZStorageStatus;
import com.videogo.openapi.bean.EZVideoQualityInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.cloud.EzvizCloud;

public class EZGlobalSDK {
    /** How long a camera in configuration mode takes to join the network it is sent. */
    private static final long CONFIG_WIFI_DELAY_MS = 2000L;

    private static EZGlobalSDK sInstance;

    private volatile String mAccessToken;
    private Handler mConfigHandler;
    private Runnable mConfigWifi;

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
     * Allows players to stream straight from a camera on the LAN; here every stream comes through
     * the platform either way.
     */
    public static void enableP2P(boolean enable) {
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public EZDeviceInfo getDeviceInfo(String serial) throws BaseException {
        JSONObject info = call(() -> EzvizCloud.deviceInfo(serial));
        JSONArray levels = info.optJSONArray("qualities");
        ArrayList<EZVideoQualityInfo> qualities = new ArrayList<>();
        for (int i = 0; levels != null && i < levels.length(); i++) {
            qualities.add(new EZVideoQualityInfo(levels.optInt(i)));
        }
        EZConstants.EZVideoLevel current = EZConstants.EZVideoLevel.VIDEO_LEVEL_BALANCED;
        for (EZConstants.EZVideoLevel level : EZConstants.EZVideoLevel.values()) {
            if (level.getVideoLevel() == info.optInt("videoLevel")) {
                current = level;
            }
        }
        EZConstants.EZTalkbackCapability talk = EZConstants.EZTalkbackCapability.EZTalkbackNoSupport;
        for (EZConstants.EZTalkbackCapability capability : EZConstants.EZTalkbackCapability.values()) {
            if (capability.getCapability() == info.optInt("talk")) {
                talk = capability;
            }
        }
        List<EZCameraInfo> cameras = new ArrayList<>();
        cameras.add(new EZCameraInfo(current, qualities));
        return new EZDeviceInfo(info.optInt("status"), info.optString("version"), info.optString("category"),
                info.optBoolean("audio"), info.optBoolean("ptz"), info.optBoolean("mirror"), talk,
                info.optBoolean("upgrade"), info.optBoolean("zoom"), info.optInt("encrypt"), cameras);
    }

    public EZDeviceVersion getDeviceVersion(String serial) throws BaseException {
        JSONObject version = call(() -> EzvizCloud.deviceVersion(serial));
        return new EZDeviceVersion(version.optString("current"), version.optString("description"),
                version.optInt("needUpgrade"), version.optInt("upgrading"));
    }

    public List<EZStorageStatus> getStorageStatus(String serial) throws BaseException {
        JSONObject storage = call(() -> EzvizCloud.storage(serial));
        List<EZStorageStatus> list = new ArrayList<>();
        list.add(new EZStorageStatus(storage.optInt("status"), storage.optInt("formatRate")));
        return list;
    }

    public boolean formatStorage(String serial, int partitionIndex) throws BaseException {
        call(() -> {
            EzvizCloud.formatStorage(serial);
            return null;
        });
        return true;
    }

    public boolean setDeviceName(String serial, String name) throws BaseException {
        call(() -> {
            EzvizCloud.setDeviceName(serial, name);
            return null;
        });
        return true;
    }

    /**
     * Asks the camera for a snapshot and returns its URL.
     */
    public String captureCamera(String serial, int channel) throws BaseException {
        return call(() -> EzvizCloud.capture(serial));
    }

    public boolean controlPTZ(String serial, int channel, EZConstants.EZPTZCommand command,
                              EZConstants.EZPTZAction action, int speed) throws BaseException {
        String direction = command.name().substring("EZPTZCommand".length()).toLowerCase(java.util.Locale.ROOT);
        call(() -> EzvizCloud.ptz(serial, direction, action == EZConstants.EZPTZAction.EZPTZActionSTART));
        return true;
    }

    public boolean setVideoLevel(String serial, int channel, int videoLevel) throws BaseException {
        call(() -> {
            EzvizCloud.setVideoLevel(serial, videoLevel);
            return null;
        });
        return true;
    }

    /**
     * Asks whether the platform takes the device in; the error is returned in the result.
     */
    public EZProbeDeviceInfoResult probeDeviceInfo(String serial, String deviceType) {
        EzvizCloud.Failure failure = EzvizCloud.probe(serial);
        return new EZProbeDeviceInfoResult(failure == null ? null : new BaseException(failure.getMessage(), failure.mCode));
    }

    /**
     * Sends the Wi-Fi credentials out for a camera waiting to be configured near the phone. Once
     * the camera has joined the network and reached the platform, the callback is told on the
     * main thread (DEVICE_PLATFORM_REGISTED); a camera that does not hear it never reports.
     */
    public boolean startConfigWifi(Context context, String serial, String ssid, String password,
                                   EZOpenSDKListener.EZStartConfigWifiCallback callback) {
        if (TextUtils.isEmpty(serial) || TextUtils.isEmpty(ssid)) {
            return false;
        }
        Runnable config = new Runnable() {
            @Override
            public void run() {
                synchronized (EZGlobalSDK.this) {
                    if (mConfigWifi != this) {
                        return;
                    }
                    mConfigWifi = null;
                }
                if (EzvizCloud.joinNetwork(serial, ssid, password)) {
                    callback.onStartConfigWifiCallback(serial, EZConstants.EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED);
                }
            }
        };
        synchronized (this) {
            stopConfigWiFi();
            mConfigHandler = new Handler(Looper.getMainLooper());
            mConfigWifi = config;
            mConfigHandler.postDelayed(config, CONFIG_WIFI_DELAY_MS);
        }
        return true;
    }

    public synchronized boolean stopConfigWiFi() {
        if (mConfigWifi != null) {
            mConfigHandler.removeCallbacks(mConfigWifi);
            mConfigWifi = null;
        }
        return true;
    }

    public EZPlayer createPlayer(String serial, int channel) {
        return new EZPlayer(serial);
    }

    private interface PlatformCall<T> {
        T run() throws EzvizCloud.Failure, JSONException;
    }

    private static <T> T call(PlatformCall<T> call) throws BaseException {
        try {
            return call.run();
        } catch (EzvizCloud.Failure failure) {
            throw new BaseException(failure.getMessage(), failure.mCode);
        } catch (JSONException e) {
            throw new BaseException(e.getMessage(), EzvizCloud.ERROR_DEVICE_NOT_FOUND);
        }
    }
}
