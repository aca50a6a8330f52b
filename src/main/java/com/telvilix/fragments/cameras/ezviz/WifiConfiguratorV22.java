/*
 * Joins the camera's access point through saved WifiManager network configurations. start
 * remembers the phone's current network, disconnects, saves a network whose SSID comes from brand
 * and serial and whose key comes from brand and verify code, then waits for either the
 * NetworkCallback or the connectivity broadcast to see the camera network. handleCameraConnection
 * runs at most once per start and posts mConfigRunner, which binds the process to the camera
 * network, logs in and configures the camera, then stops and begins platform polling after 30
 * seconds. A failed login retries every 10 seconds until stopped.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.util.HandledRunnable;
import com.videogo.openapi.EZOpenSDKListener;

class WifiConfiguratorV22 extends WifiConfigurator {
    private static final String TAG = "WifiConfiguratorV22";

    private final WifiManager mWifiManager;
    /**
     * -1 means no original network was recorded, and reconnectToOriginal then re-enables nothing.
     */
    private int mOriginalNetId = -1;
    private String mCameraSSID;
    private BroadcastReceiver mReceiver;
    /**
     * Captured when the camera network is reached; non-null marks configuration as begun, guards
     * handleCameraConnection and gives stop the network id to remove.
     */
    private WifiInfo mWifiInfo;

    WifiConfiguratorV22(final Context context,
                        final EZOpenSDKListener.EZStartConfigWifiCallback listener) {
        super(context, listener);
        mWifiManager =
            (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 判断当前WiFi是否为ezviz热点
     **/
    private boolean alreadyLinkedSSID() {
        if (!mWifiManager.isWifiEnabled()) {
            return false;
        }

        final String currentSSID = getCurrentSSID();
        // mCameraSSID holds the quoted form, so quotes are stripped before comparing; before
        // configureWifiInfo runs this is false.
        return !TextUtils.isEmpty(mCameraSSID) &&
            currentSSID.equals(mCameraSSID.replaceAll("\"", ""));
    }

    private int configureWifiInfo() {
        // With brand X, serial 123 and code abc this gives SSID "X_123" and key "X_abc", both
        // wrapped in quotes as WifiConfiguration expects.
        mCameraSSID = "\"" + mBrand + "_" + mSerial + "\"";
        final String preSharedKey = "\"" + mBrand + "_" + mVerifyCode + "\"";

        final WifiConfiguration wifiConfiguration = new WifiConfiguration();
        wifiConfiguration.SSID = mCameraSSID;
        wifiConfiguration.preSharedKey = preSharedKey;
        wifiConfiguration.hiddenSSID = false;
        wifiConfiguration.status = WifiConfiguration.Status.ENABLED;

        int id = mWifiManager.updateNetwork(wifiConfiguration);

        // When already on the camera network the id from updateNetwork is returned without saving.
        if (alreadyLinkedSSID()) { // Already connected to the camera
            return id;
        } else {
            // Add the network only if updating it failed
            if (id == -1) {
                id = mWifiManager.addNetwork(wifiConfiguration);
            }
        }

        mWifiManager.saveConfiguration();

        return id;
    }

    public String getCurrentSSID() {
        // Returns the SSID with quotes removed, or an empty string when none is reported.
        final String ssid = mWifiManager.getConnectionInfo().getSSID();
        if (TextUtils.isEmpty(ssid)) {
            return "";
        }
        return ssid.replaceAll("\"", "");
    }

    /**
     * Broadcast path that catches the camera connection when the NetworkCallback does not fire.
     */
    private class CameraConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }
            final String currentSSID = getCurrentSSID();
            // Ignores the placeholder values Android reports when the real SSID is not available.
            if (TextUtils.isEmpty(currentSSID) ||
                currentSSID.equals("<unknown ssid>") ||
                currentSSID.equals("02:00:00:00:00:00")) {
                return;
            }
            if (currentSSID.equals(mCameraSSID.replaceAll("\"", ""))) {
                // Looked up from the Wi-Fi networks so the config runner can bind to this network.
                if (mNetwork == null) {
                    // Takes the first network with Wi-Fi transport, which while joined to the
                    // camera is the camera's.
                    for (Network network : mConnMan.getAllNetworks()) {
                        final NetworkCapabilities caps = mConnMan.getNetworkCapabilities(network);
                        if (caps != null &&
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                            mNetwork = network;
                            break;
                        }
                    }
                }
                handleCameraConnection();
            }
        }
    }

    @Override
    void startAPConfigWifiWithSsid(
        final String brand, final String ssid, final String password,
        final String serial, final String verifyCode) {
        // Clears receivers, callbacks and any queued runner from an earlier attempt.
        stopAPConfigWifiWithSsid();

        mStopped = false;

        mBrand = brand.toUpperCase();
        // Any brand containing the first value becomes it; every other brand becomes the second.
        mBrand = mBrand.contains("ALULA") ? "ALULA" : "EZVIZ";

        mSSID = ssid;
        mPassword = password;
        mSerial = serial;
        mVerifyCode = verifyCode;

        mLoginId = -1;

        final NetworkInfo net = mConnMan.getActiveNetworkInfo();
        if (net != null && net.getType() == ConnectivityManager.TYPE_WIFI) {
            final WifiInfo info = mWifiManager.getConnectionInfo();
            // exclude the camera wifi
            String ssid1 = info.getSSID();
            // A current network whose SSID contains the brand or serial is the camera itself, so
            // it is not remembered as the one to return to.
            if (!ssid1.contains(mBrand) && !ssid1.contains(mSerial)) {
                mOriginalNetId = info.getNetworkId();
            }
            mWifiManager.disconnect();
        }

        if (mCameraNetworkCallback != null) {
            mConnMan.unregisterNetworkCallback(mCameraNetworkCallback);
        }
        mCameraNetworkCallback = new CameraNetworkCallback();

        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
        }
        mReceiver = new CameraConnectionReceiver();
       // No internet capability is required, since the camera's access point provides none.
       NetworkRequest networkRequest =
           new NetworkRequest.Builder()
               .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
               .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
               .build();

        final int id = configureWifiInfo();
        // Both listeners are registered before enableNetwork so the connection event cannot be
        // missed.
        mContext.registerReceiver(mReceiver,
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        mConnMan.requestNetwork(networkRequest, mCameraNetworkCallback);
        mWifiManager.enableNetwork(id, true);
    }

    @Override
    synchronized void stopAPConfigWifiWithSsid() {
        // Set first so a running mConfigRunner neither rebinds nor retries.
        mStopped = true;

        if (mWifiInfo != null) {
            mWifiManager.disconnect();
            mWifiManager.removeNetwork(mWifiInfo.getNetworkId());
            mWifiInfo = null;
        }
        // Removes only a queued run; one already running continues to its end.
        App.sMainExecutor.remove(mConfigRunner);

        if (mCameraNetworkCallback != null) {
            mConnMan.unregisterNetworkCallback(mCameraNetworkCallback);
            mCameraNetworkCallback = null;
        }
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        // Undoes the process binding made by mConfigRunner.
        if (mNetwork != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mConnMan.bindProcessToNetwork(null);
        }
        mNetwork = null;
    }

    private final Runnable mConfigRunner = new Runnable() {
        @Override
        public void run() {
            // A run queued before stop cleared mWifiInfo exits here.
            if (mWifiInfo == null) {
                return;
            }

            // Holding the lock shared with stop prevents binding after stop has already unbound.
            synchronized (WifiConfiguratorV22.this) {
                if (!mStopped && mNetwork != null &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mConnMan.bindProcessToNetwork(mNetwork);
                }
            }

             if (loginToCamera()) {
                // On success, stop runs through HandledRunnable and platform polling begins after
                // 30 seconds.
                if (configureCamera(mSSID.getBytes(), mPassword)) {
                    new HandledRunnable() {
                        @Override
                        public void run() {
                            stopAPConfigWifiWithSsid();
                        }
                    }.execute();

                    startQueryDeviceStatusFromPlatform(30_000L);
                }
                logoutOfCamera(); // Logout here!

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mConnMan.bindProcessToNetwork(null);
                }
            } else if (!mStopped) {
                // Sleeps on the executor thread, then re-posts itself for another login attempt.
                SystemClock.sleep(10_000L);
                App.sMainExecutor.execute(this);
            }
        }
    };

    @Override
    void reconnectToOriginal() {
        if (mOriginalNetId > -1) {
            // Re-enables the saved original network before the base class requests an internet
            // network.
            mWifiManager.enableNetwork(mOriginalNetId, true);
        }

        super.reconnectToOriginal();
    }

    @Override
    synchronized void handleCameraConnection() {
        // Both the broadcast and the callback can report the connection; only the first one
        // proceeds.
        if (mWifiInfo != null) {
            return;
        }
        if (mCameraNetworkCallback != null) {
            mConnMan.unregisterNetworkCallback(mCameraNetworkCallback);
            mCameraNetworkCallback = null;
        }
        if (mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }

        mWifiInfo = mWifiManager.getConnectionInfo();
        App.sMainExecutor.execute(mConfigRunner);
    }
}
