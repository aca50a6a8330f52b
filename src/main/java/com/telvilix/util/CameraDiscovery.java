package com.telvilix.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.hikvision.wifi.configuration.BaseUtil;
import com.hikvision.wifi.configuration.DeviceDiscoveryListener;
import com.hikvision.wifi.configuration.DeviceInfo;
import com.hikvision.wifi.configuration.OneStepWifiConfigurationManager;
import com.telvilix.App;
import com.telvilix.content.CamerasTable;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Looks for cameras on the local network with Bonjour for a limited time. A camera found there is
 * reachable, so its row (addressed by serial number) is marked online.
 */
public final class CameraDiscovery implements DeviceDiscoveryListener {
    private static CameraDiscovery sInstance;

    private final Context mContext;
    private OneStepWifiConfigurationManager mOneStepMan;
    private Future<?> mStopFuture;

    private CameraDiscovery(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized CameraDiscovery getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CameraDiscovery(context);
        }
        return sInstance;
    }

    /**
     * Starts a discovery window of durationMs, ending any window still open.
     */
    public synchronized void startDiscovery(long durationMs) {
        stopDiscovery();
        mOneStepMan = new OneStepWifiConfigurationManager(mContext, BaseUtil.getMaskIpAddress(mContext));
        mOneStepMan.startBonjour(this);
        mStopFuture = App.sScheduledExecutor.schedule(this::stopDiscovery, durationMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stopDiscovery() {
        if (mStopFuture != null) {
            mStopFuture.cancel(false);
            mStopFuture = null;
        }
        if (mOneStepMan != null) {
            mOneStepMan.stopBonjour();
            mOneStepMan = null;
        }
    }

    @Override
    public void onDeviceFound(DeviceInfo deviceInfo) {
        final String serialNumber = deviceInfo.getSerialNo();
        if (TextUtils.isEmpty(serialNumber)) {
            return;
        }
        final ContentValues values = new ContentValues();
        values.put("online", true);
        mContext.getContentResolver().update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, serialNumber), values, null, null);
    }

    @Override
    public void onDeviceLost(DeviceInfo deviceInfo) {
        // A camera leaving the LAN may still be online through the cloud.
    }

    @Override
    public void onError(String message, int code) {
        // Discovery is best effort.
    }
}
