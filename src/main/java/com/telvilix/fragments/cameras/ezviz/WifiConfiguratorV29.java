package com.telvilix.fragments.cameras.ezviz;

import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.RequiresApi;

import com.telvilix.App;
import com.telvilix.util.HandledRunnable;
import com.videogo.openapi.EZOpenSDKListener;

/**
 * Joins the camera access point through a network request with a WifiNetworkSpecifier (Android
 * 10 and later, where apps can no longer add Wi-Fi configurations). The system asks the user to
 * confirm the camera network; releasing the request returns the phone to its usual network.
 */
@RequiresApi(api = Build.VERSION_CODES.Q)
class WifiConfiguratorV29 extends WifiConfigurator {
    private static final String TAG = "WifiConfiguratorV29";

    WifiConfiguratorV29(final Context context,
                        final EZOpenSDKListener.EZStartConfigWifiCallback listener) {
        super(context, listener);
    }

    /**
     * The camera SSID and key are brand_serial and brand_verifyCode, as in WifiConfiguratorV22.
     */
    @Override
    void startAPConfigWifiWithSsid(
        final String brand, final String ssid, final String password,
        final String serial, final String verifyCode) {
        // Tears down any earlier attempt, which sets mStopped; it is cleared right after.
        stopAPConfigWifiWithSsid();

        mStopped = false;

        mBrand = brand.toUpperCase().contains("ALULA") ? "ALULA" : "EZVIZ";
        mSSID = ssid;
        mPassword = password;
        mSerial = serial;
        mVerifyCode = verifyCode;

        mLoginId = -1;

        final WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
            .setSsid(mBrand + "_" + mSerial)
            .setWpa2Passphrase(mBrand + "_" + mVerifyCode)
            .build();
        // The camera access point has no internet, so that capability is removed or the request
        // would not match it.
        final NetworkRequest networkRequest = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build();

        mCameraNetworkCallback = new CameraNetworkCallback();
        mConnMan.requestNetwork(networkRequest, mCameraNetworkCallback);
    }

    @Override
    synchronized void stopAPConfigWifiWithSsid() {
        mStopped = true;

        // Drops any queued retry of the config runner.
        App.sMainExecutor.remove(mConfigRunner);

        // Unregistering releases the request, and with it the camera network.
        if (mCameraNetworkCallback != null) {
            mConnMan.unregisterNetworkCallback(mCameraNetworkCallback);
            mCameraNetworkCallback = null;
        }

        if (mNetwork != null) {
            mConnMan.bindProcessToNetwork(null);
        }
        mNetwork = null;
    }

    private final Runnable mConfigRunner = new Runnable() {
        @Override
        public void run() {
            // Skips a run queued before a stop, or after the camera network was lost.
            // Binds the process sockets to the camera network so the login goes through the
            // access point that has no internet.
            synchronized (WifiConfiguratorV29.this) {
                if (mStopped || mNetwork == null) {
                    return;
                }
                mConnMan.bindProcessToNetwork(mNetwork);
            }

            if (loginToCamera()) {
                if (configureCamera(mSSID.getBytes(), mPassword)) {
                    new HandledRunnable() {
                        @Override
                        public void run() {
                            stopAPConfigWifiWithSsid();
                        }
                    }.execute();

                    // Platform polling starts 30 s after the camera accepts the settings.
                    startQueryDeviceStatusFromPlatform(30_000L);
                }
                logoutOfCamera();

                mConnMan.bindProcessToNetwork(null);
            } else if (!mStopped) {
                mConnMan.bindProcessToNetwork(null);
                SystemClock.sleep(10_000L);
                App.sMainExecutor.execute(this);
            }
        }
    };

    @Override
    void handleCameraConnection() {
        App.sMainExecutor.execute(mConfigRunner);
    }
}
