/*
 * Joins a camera's own Wi-Fi access point, logs into the camera with HCNetSDK, writes the phone
 * user's Wi-Fi settings into it, then polls the EZ platform until the camera is registered there.
 * Subclasses implement start, stop and handleCameraConnection, and CameraNetworkCallback feeds
 * network events into them while storing mNetwork for binding. mLoginId is set by loginToCamera
 * and read by configureCamera and logoutOfCamera, so login must come first. mFuture, guarded by
 * the instance lock, tracks the polling chain, and reconnectToOriginal asks for an
 * internet-capable network again.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.text.TextUtils;

import com.hikvision.netsdk.HCNetSDK;
import com.hikvision.netsdk.NET_DVR_DEVICEINFO_V30;
import com.hikvision.netsdk.NET_DVR_WIFI_CFG;
import com.telvilix.App;
import com.telvilix.util.HandledRunnable;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.EZOpenSDKListener;
import com.videogo.openapi.bean.EZProbeDeviceInfoResult;

import java.util.Arrays;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

abstract class WifiConfigurator {
    private static final String TAG = "WifiConfigurator";

    final Context mContext;
    final EZOpenSDKListener.EZStartConfigWifiCallback mConfigListener;
    final ConnectivityManager mConnMan;

    String mBrand;
    String mSSID;
    String mPassword;
    String mSerial;
    String mVerifyCode;
    int mLoginId;
    /**
     * Written by stop and read from executor threads in subclasses, hence volatile.
     */
    volatile boolean mStopped;

    /**
     * Camera network reported by CameraNetworkCallback, cleared when that network is lost.
     */
    Network mNetwork;
    CameraNetworkCallback mCameraNetworkCallback;
    private OriginalNetworkCallback mOriginalNetworkCallback;
    /**
     * Pending platform poll; null means polling is stopped, and mQueryRunner only reschedules
     * while it is non-null.
     */
    private Future<?> mFuture;

    WifiConfigurator(final Context context,
                     final EZOpenSDKListener.EZStartConfigWifiCallback listener) {
        mContext = context;
        mConfigListener = listener;
        mConnMan =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    abstract void startAPConfigWifiWithSsid(final String brand, final String ssid,
                                            final String password, final String serial,
                                            final String verifyCode);

    /**
     * Requests any internet-capable network; the callback is kept in a field so
     * OriginalNetworkCallback can unregister this request as soon as one becomes available.
     */
    void reconnectToOriginal() {
        final NetworkRequest request = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build();
        final OriginalNetworkCallback callback =
            mOriginalNetworkCallback = new OriginalNetworkCallback();
        mConnMan.requestNetwork(request, callback);
    }

    abstract void handleCameraConnection();

    abstract void stopAPConfigWifiWithSsid();

    /**
     * Reads the camera's current Wi-Fi settings, replaces mode, SSID and security, and writes the
     * same structure back under mLoginId; if the read fails nothing is written and false is
     * returned.
     */
    boolean configureCamera(final byte[] ssid,
                            final String password) {
        final NET_DVR_WIFI_CFG wifiCfg = new NET_DVR_WIFI_CFG();
        boolean ok = HCNetSDK.getInstance().NET_DVR_GetDVRConfig(mLoginId, 307,
            -1, wifiCfg);
        if (!ok) {
            return false;
        }

        wifiCfg.dwMode = 0;

        // ESSID
        Arrays.fill(wifiCfg.sEssid, (byte) 0);
        // The buffer is zeroed first so a shorter SSID leaves no trailing bytes of the old one; an
        // SSID longer than the buffer of N bytes keeps only its first N.
        System.arraycopy(ssid, 0, wifiCfg.sEssid, 0, Math.min(ssid.length,
            wifiCfg.sEssid.length));

        // A null or empty password selects open security; otherwise the key bytes use the platform
        // default charset and their count becomes the key length.
        if (TextUtils.isEmpty(password)) {
            wifiCfg.dwSecurity = 0; // none
        } else {
            wifiCfg.dwSecurity = 4;
            final byte[] passwordBytes = password.getBytes();
            Arrays.fill(wifiCfg.wpa_psk.sKeyInfo, (byte) 0);
            System.arraycopy(passwordBytes, 0, wifiCfg.wpa_psk.sKeyInfo, 0,
                passwordBytes.length);
            wifiCfg.wpa_psk.dwKeyLength = passwordBytes.length;
        }

        return HCNetSDK.getInstance().NET_DVR_SetDVRConfig(mLoginId, 306, -1, wifiCfg);
    }

    /**
     * Logs into the camera at its fixed access-point address, using the verify code as the
     * password; a negative id means failure and is still stored in mLoginId.
     */
    boolean loginToCamera() {
        final NET_DVR_DEVICEINFO_V30 deviceInfo = new NET_DVR_DEVICEINFO_V30();
        mLoginId = HCNetSDK.getInstance().NET_DVR_Login_V30("192.168.8.1", 8000, "admin",
            mVerifyCode, deviceInfo);
        return mLoginId >= 0;
    }

    void logoutOfCamera() {
        // Resetting to -1 puts the id back to the same value a failed login leaves.
        HCNetSDK.getInstance().NET_DVR_Logout_V30(mLoginId);
        mLoginId = -1;
    }

    /**
     * Probes the platform for mSerial; no exception, or error code 120020, counts as registered
     * and reports DEVICE_PLATFORM_REGISTED once, ending the chain; any other error retries after 5
     * seconds.
     */
    private final Runnable mQueryRunner = new Runnable() {
        @Override
        public void run() {
            final EZProbeDeviceInfoResult result =
                EZGlobalSDK.getInstance().probeDeviceInfo(mSerial, null);

            final boolean deviceRegistered = result.getBaseException() == null ||
                result.getBaseException().getErrorCode() == 120020;

            if (deviceRegistered) { // Stop polling
                new HandledRunnable() {
                    @Override
                    public void run() {
                        mConfigListener.
                            onStartConfigWifiCallback(mSerial,
                                EZConstants.EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED);
                    }
                }.execute();
            } else { // Schedule next update
                // Checking mFuture under the lock shared with start and stop means a stop made
                // during the probe is not undone by a reschedule.
                synchronized (WifiConfigurator.this) {
                    if (mFuture != null) {
                        mFuture = App.sScheduledExecutor.schedule(this,
                            5000L, TimeUnit.MILLISECONDS);
                    }
                }
            }
        }
    };

    synchronized void startQueryDeviceStatusFromPlatform(final long delayMs) {
        // Cancelling first keeps a single polling chain alive when start is called again.
        stopQueryDeviceStatusFromPlatform();
        mFuture = App.sScheduledExecutor.schedule(mQueryRunner, delayMs,
            TimeUnit.MILLISECONDS);
    }

    synchronized void stopQueryDeviceStatusFromPlatform() {
        if (mFuture != null) {
            mFuture.cancel(true);
            mFuture = null;
        }
    }

    /**
     * Available records the network and hands off to the subclass; lost clears it and stops the
     * whole configuration.
     */
    class CameraNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(final Network network) {
            mNetwork = network;
            handleCameraConnection();
        }

        @Override
        public void onLost(final Network network) {
            mNetwork = null;
            stopAPConfigWifiWithSsid();
        }
    }

    class OriginalNetworkCallback extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(final Network network) {
            // Dropping the request on first availability keeps it from holding a network once the
            // phone is back online.
            mConnMan.unregisterNetworkCallback(mOriginalNetworkCallback);
            mOriginalNetworkCallback = null;
        }
    }
}
