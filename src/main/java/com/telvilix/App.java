package com.telvilix;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.hikvision.netsdk.HCNetSDK;
import com.norromex.JSWSmartCameraSDK;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.Features;
import com.telvilix.util.Persistence;
import com.telvilix.workers.TerminationWorker;
import com.videogo.openapi.EZGlobalSDK;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * The application: the process-wide executors and caches, the network state helpers, the camera
 * SDK set-up and the instance that code without a Context uses.
 */
public class App extends Application {

    /** A background pool for work off the UI thread. */
    public static final ThreadPoolExecutor sMainExecutor = new ThreadPoolExecutor(4, 4, 30,
            TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /** Delayed and periodic background work. */
    public static final ScheduledThreadPoolExecutor sScheduledExecutor = new ScheduledThreadPoolExecutor(2);

    /** True while any activity of the process is started. */
    public static final AtomicBoolean sIsInForeground = new AtomicBoolean();

    /** Set by LoginActivity: the local demo data stands in for the cloud. */
    public static boolean sDemoMode;

    /** Dealer logo, camera captures and clip thumbnails. */
    public static BitmapLruCache sBitmapLruCache;

    public static String sUserAgent;

    private static App sInstance;

    private static boolean sHikEzvizInitialized;
    private static boolean sJswInitialized;

    static {
        sMainExecutor.allowCoreThreadTimeOut(true);
    }

    public static App getInstance() {
        return sInstance;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        final ConnectivityManager cm = sInstance.getSystemService(ConnectivityManager.class);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnMeteredConnection() {
        final ConnectivityManager cm = sInstance.getSystemService(ConnectivityManager.class);
        return cm != null && cm.isActiveNetworkMetered();
    }

    /**
     * True on Wi-Fi or Ethernet, where a camera may be reached on the local network.
     */
    public static boolean isOnLAN() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI
                    || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Starts the SDKs of the camera brands the account has.
     */
    public static void initCameraSDKs() {
        final Features features = Features.getInstance();
        initCameraSDKs(features.doesAccountHaveHikvisionCameras(), features.doesAccountHaveJSWCameras());
    }

    /**
     * Starts the EZVIZ/Hikvision SDKs and/or the JSW P2P SDK. Each is started once until
     * shutdownCameraSDKs.
     */
    public static synchronized void initCameraSDKs(boolean hikEzviz, boolean jsw) {
        if (hikEzviz && !sHikEzvizInitialized) {
            HCNetSDK.getInstance().NET_DVR_Init();
            // A failed start (for example without an app key) is tried again on the next call.
            sHikEzvizInitialized = EZGlobalSDK.initLib(sInstance, sInstance.getString(R.string.ezviz_app_key));
        }

        // The token is set again on every call, so one saved since the last call is used.
        final EZGlobalSDK ezSdk = EZGlobalSDK.getInstance();
        if (ezSdk != null && !Persistence.isEzVizTokenExpired()) {
            final String token = Persistence.getEzVizAccessToken();
            if (!TextUtils.isEmpty(token)) {
                ezSdk.setAccessToken(token);
            }
        }

        if (jsw && !sJswInitialized) {
            sJswInitialized = JSWSmartCameraSDK.getInstance().init() == 0;
        }
    }

    public static synchronized void shutdownCameraSDKs() {
        if (sHikEzvizInitialized) {
            EZGlobalSDK.finiLib();
            HCNetSDK.getInstance().NET_DVR_Cleanup();
            sHikEzvizInitialized = false;
        }

        if (sJswInitialized) {
            JSWSmartCameraSDK.getInstance().destroy();
            sJswInitialized = false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        // Persistence and Token decrypt what they read, so the key comes first.
        EncryptionManager.init();

        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        sUserAgent = (getString(R.string.app_name) + "/" + (version == null ? "" : version) + " "
                + System.getProperty("http.agent", "")).trim();

        sBitmapLruCache = new BitmapLruCache.Builder(this)
                .setMemoryCacheEnabled(true)
                .setMemoryCacheMaxSizeUsingHeapSize()
                .setDiskCacheEnabled(true)
                .setDiskCacheLocation(getCacheDir())
                .build();

        // FirebaseInitProvider normally has done this already; then the existing app is returned.
        if (FirebaseApp.initializeApp(this) != null) {
            final HashMap<String, Object> defaults = new HashMap<>();
            defaults.put("url_eula", getString(R.string.default_url_eula));
            defaults.put("url_privacy", getString(R.string.default_url_privacy));
            defaults.put("dynamic_branding", false);
            defaults.put("show_theme_color_picker", false);
            defaults.put("camera_events", false);
            defaults.put("migrate_cameras", false);
            defaults.put("show_cancel_confirm", false);
            FirebaseRemoteConfig.getInstance().setDefaultsAsync(defaults);
        }

        // Without its startup provider (as under Robolectric) the process owner sends no events,
        // and sIsInForeground stays false.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onStart(@NonNull LifecycleOwner owner) {
                sIsInForeground.set(true);
                WorkManager.getInstance(App.this).cancelUniqueWork(TerminationWorker.TAG);
                // the teardown may have closed the socket: the token's check connects it again
                if (!sDemoMode) {
                    sMainExecutor.execute(() -> SharedHttpClient.getInstance().maybeRefreshToken());
                }
            }

            @Override
            public void onStop(@NonNull LifecycleOwner owner) {
                sIsInForeground.set(false);
                Persistence.saveBackgroundTime();
                TerminationWorker.enqueueWork();
            }
        });
    }
}
