/*
 * Decides which app features to show by combining resource flags, plan limits and queries against
 * the local devices and cameras tables, and refreshes that data from the server. A single lazily
 * created instance reads the three resource booleans once and seeds the camera and clip limits
 * from Persistence. getCameraPlanInfo later overwrites and saves those limits. Most checks return
 * early in demo mode with either true or the matching resource flag; otherwise they run a provider
 * query and reduce the cursor to a row count or one column value. update runs the whole sync on
 * the calling thread, and updateAsync moves it onto the shared executor.
 */
package com.telvilix.util;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.workers.CameraDetailsWorker;
import com.telvilix.workers.CameraStatusWorker;

import org.json.JSONArray;
import org.json.JSONObject;

public class Features {

    /**
     * Callback for updateAsync, run on the main thread after update returns; it is skipped when
     * the listener passed in is null.
     */
    public interface OnSyncCompleteListener {
        void onSyncComplete();
    }

    private static Features sInstance;

    /**
     * Locking on the class means only one instance is created even if several threads make the
     * first call at once; the constructor reads App.getInstance(), so App must exist before the
     * first call.
     */
    public static Features getInstance() {
        synchronized (Features.class) {
            if (sInstance == null) {
                sInstance = new Features();
            }

            return sInstance;
        }
    }

    /**
     * Read once in the constructor and fixed for the life of the instance; demo-mode branches
     * return these instead of querying.
     */
    private final boolean mShowCameras;
    private final boolean mShowHomeAutomation;
    private final boolean mShowSecurity;
    private final ContentResolver mResolver;

    /**
     * Seeded from Persistence and replaced only by getCameraPlanInfo, which also saves the new
     * values back.
     */
    private int mPlanCameraLimit;
    private int mPlanClipLimit;

    private Features() {
        Resources res = App.getInstance().getResources();
        mShowCameras = res.getBoolean(R.bool.show_cameras);
        mShowHomeAutomation = res.getBoolean(R.bool.show_ha);
        mShowSecurity = res.getBoolean(R.bool.show_security);

        mResolver = App.getInstance().getContentResolver();

        mPlanCameraLimit = Persistence.getPlanCameraLimit();
        mPlanClipLimit = Persistence.getPlanClipLimit();
    }

    /**
     * Runs a devices query on every call. With a limit of 4, three active camera rows give true
     * and four give false; a limit of 0 always gives false.
     */
    public boolean canAddCameras() {
        int cameraCount = getCameraCount();
        return cameraCount < mPlanCameraLimit;
    }

    /**
     * The sort string carries LIMIT 1, so when the provider puts it into the SQL ORDER BY clause
     * at most one row comes back and the count is 0 or 1. A null cursor counts as no match.
     */
    public boolean doAnySystemsUseChat() {
        if (App.sDemoMode) {
            return true;
        }

        boolean result = false;
        Cursor cursor = mResolver.query(DevicesTable.CONTENT_URI,
                new String[]{"device_id"},
                "chat_messages = 1 AND interactive = 1 AND program_id != 4096 AND suspended = 0",
                null, "device_id LIMIT 1");

        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }

    /**
     * Same existence test as doAnySystemsUseChat, but over the home_automation flag and program
     * ids 32, 33 and 34; demo mode follows the resource flag instead of returning true.
     */
    @SuppressWarnings("unused")
    public boolean doAnySystemsUseHomeAutomation() {
        if (App.sDemoMode) {
            return mShowHomeAutomation;
        }

        boolean result = false;
        Cursor cursor = mResolver.query(DevicesTable.CONTENT_URI,
                new String[]{"device_id"},
                "home_automation = 1 AND program_id IN (32, 33, 34) AND suspended = 0", null,
                "device_id LIMIT 1");

        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }

    /**
     * camMan is bound as a selection argument against manuf, and the subquery keeps only cameras
     * whose device is program 4096 and not suspended. Every matching row is fetched with no limit,
     * but only whether the count is above zero is used.
     */
    private boolean doesAccountHaveCameras(String camMan) {
        if (App.sDemoMode) {
            return true;
        }

        boolean result = false;

        // Only count cameras attached to active camera devices
        Cursor cursor = mResolver.query(CamerasTable.CONTENT_URI,
                new String[]{"device_id_fkey"},
                "manuf = ? AND device_id_fkey IN (SELECT device_id FROM devices"
                        + " WHERE program_id = 4096 AND suspended = 0)",
                new String[] {camMan}, null);
        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }

    /**
     * Fixes the manufacturer string; like doesAccountHaveJSWCameras, it returns true in demo mode
     * through doesAccountHaveCameras.
     */
    @SuppressWarnings("unused")
    public boolean doesAccountHaveHikvisionCameras() {
        return doesAccountHaveCameras("hikvision");
    }

    @SuppressWarnings("unused")
    public boolean doesAccountHaveJSWCameras() {
        return doesAccountHaveCameras("jsw");
    }

    public boolean doesAppSupportCameras() {
        return mShowCameras;
    }

    public boolean doesAppSupportHA() {
        return mShowHomeAutomation;
    }

    public boolean doesAppSupportSecurity() {
        return mShowSecurity;
    }

    /**
     * Unlike the existence checks, this fetches every matching row and returns the full count, or
     * 0 when the query gives a null cursor. canAddCameras and showCameras depend on it.
     */
    public int getCameraCount() {
        int count = 0;
        Cursor cursor = mResolver.query(DevicesTable.CONTENT_URI,
                new String[]{"device_id"},
                "program_id = 4096 AND suspended = 0",
                null, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Makes the request on the calling thread and expects the limits at data[0].attributes. optInt
     * gives 0 for a missing or non-numeric key, so a response without clipPlanCount sets the clip
     * limit to 0 and makes isLiveViewOnly true. An empty result, or a missing data array, element
     * or attributes object, leaves both limits as they were. Parse errors are printed and
     * swallowed.
     */
    public void getCameraPlanInfo() {
        String result = AlulaRequest.getCameraPlanInfo();

        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                JSONArray data = json.optJSONArray("data");
                if (data != null) {
                    JSONObject obj = data.optJSONObject(0);
                    if (obj != null) {
                        JSONObject attributes = obj.optJSONObject("attributes");
                        if (attributes != null) {
                            mPlanCameraLimit = attributes.optInt("cameraPlanCount");
                            mPlanClipLimit = attributes.optInt("clipPlanCount");
                            Persistence.saveCameraPlanLimits(mPlanCameraLimit, mPlanClipLimit);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getPlanCameraLimit() {
        return mPlanCameraLimit;
    }

    public int getPlanClipLimit() {
        return mPlanClipLimit;
    }

    /**
     * In demo mode this follows the security flag. Otherwise it is true when at least one
     * non-suspended, interactive device outside program 4096 exists, using the same LIMIT 1
     * existence test.
     */
    public boolean isAnySystemInteractive() {
        if (App.sDemoMode) {
            return mShowSecurity;
        }

        boolean interactive = false;
        Cursor cursor = mResolver.query(DevicesTable.CONTENT_URI,
                new String[]{"device_id"},
                "interactive = 1 AND suspended = 0 AND program_id != 4096", null,
                "device_id LIMIT 1");

        if (cursor != null) {
            interactive = cursor.getCount() > 0;
            cursor.close();
        }

        return interactive;
    }

    /**
     * A clip limit of 0 means live view only, whether it was loaded from Persistence or came from
     * a plan response without clipPlanCount.
     */
    public boolean isLiveViewOnly() {
        return mPlanClipLimit == 0;
    }

    /**
     * Cameras are shown when the plan allows any, or when camera devices already exist under a
     * zero limit. Short-circuiting means getCameraCount is queried only when the limit is 0 or
     * less.
     */
    public boolean showCameras() {
        if (App.sDemoMode) {
            return mShowCameras;
        }

        return mPlanCameraLimit > 0 || getCameraCount() > 0;
    }

    /**
     * Appending deviceId to the content URI targets one row, and the selection also requires
     * interactive, non-camera and not suspended. A row that fails these yields no row and false.
     * getColumnIndexOrThrow throws if chat_messages is missing from the cursor.
     */
    public boolean showChatMessaging(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }

        if (App.sDemoMode) {
            return true;
        }

        boolean result = false;
        Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId);
        Cursor cursor = mResolver.query(uri, new String[]{"chat_messages"},
                "interactive = 1 AND program_id != 4096 AND suspended = 0", null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndexOrThrow("chat_messages")) == 1;
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Only devices with program ids 32, 33 or 34 that are not suspended can return true, and only
     * when their home_automation value is 1.
     */
    public boolean showHomeAutomation(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }

        if (App.sDemoMode) {
            return mShowHomeAutomation;
        }

        boolean result = false;
        Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId);
        Cursor cursor = mResolver.query(uri, new String[]{"home_automation"},
                "suspended = 0 AND program_id IN (32, 33, 34)", null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndexOrThrow("home_automation")) == 1;
            }
            cursor.close();
        }

        return result;
    }

    /**
     * True only when the row exists, is not suspended and has interactive set to 1; program 4096
     * is not excluded here.
     */
    public boolean showSecurity(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }

        if (App.sDemoMode) {
            return mShowSecurity;
        }

        boolean result = false;
        Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId);
        Cursor cursor = mResolver.query(uri, new String[]{"interactive"},
                "suspended = 0", null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndexOrThrow("interactive")) == 1;
            }
            cursor.close();
        }

        return result;
    }

    /**
     * The selection requires interactive = 0, so this is true only for non-interactive devices
     * whose notifications flag is 1. Interactive devices always get false.
     */
    public boolean showSecurityNotifications(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return false;
        }

        if (App.sDemoMode) {
            return true;
        }

        boolean result = false;
        Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId);
        Cursor cursor = mResolver.query(uri, new String[]{"notifications"},
                "interactive = 0 AND suspended = 0", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndexOrThrow("notifications")) == 1;
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Unlike the other per-device checks, demo mode returns false here. localDeviceId is bound as
     * a selection argument against device_id, and a single matching row makes the result true.
     */
    @SuppressWarnings("unused")
    public boolean supportsCancelConfirm(String localDeviceId) {
        if (TextUtils.isEmpty(localDeviceId)) {
            return false;
        }

        if (App.sDemoMode) {
            return false;
        }

        boolean result = false;
        Cursor cursor = mResolver.query(DevicesTable.CONTENT_URI,
                new String[]{"device_id"},
                "device_id = ? AND interactive = 1 AND cancel_confirm = 1 AND suspended = 0"
                        + " AND program_id != 4096", new String[]{localDeviceId}, "device_id");

        if (cursor != null) {
            result = cursor.getCount() > 0;
            cursor.close();
        }

        return result;
    }

    /**
     * Blocks the calling thread for several network requests and then a fixed 1.5 second sleep,
     * which is why updateAsync runs it on the executor. Demo mode skips the whole sync.
     */
    public void update() {
        if (App.sDemoMode) {
            return;
        }

        // Account users are stored and AccountUser is reloaded first. Then every notification
        // channel is deleted, and only the summary channel is created again here.
        AlulaResponse.handleAccountUsers(AlulaRequest.getAccountUsers());

        AccountUser.forceReload();
        NotificationUtils.deleteChannels();
        NotificationUtils.createChannel(null,
                App.getInstance().getString(R.string.notif_channel_id_summary),
                App.getInstance().getString(R.string.notif_channel_name_summary), NotificationManager.IMPORTANCE_DEFAULT);

        // fetchAndActivate returns a Task that is not awaited, so fetched values may not be active
        // yet when update returns.
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.fetchAndActivate();

        AlulaResponse.handleDevices(AlulaRequest.getSecurityDevices());

        // Plan limits are refreshed before the camera devices are stored, so both are current by
        // the time the socket subscribes and the workers start.
        getCameraPlanInfo();
        AlulaResponse.handleDevices(AlulaRequest.getCameraDevices());
        // Systems stored after the socket's ready message are subscribed now.
        SharedWebSocket.getInstance().subscribeToChannels();

        // Enqueued only after camera devices have been stored by handleDevices.
        CameraStatusWorker.enqueueWork();
        CameraDetailsWorker.enqueueWork();

        // The sync time is saved before the sleep, so it records when the data was stored rather
        // than when update returns.
        Persistence.saveLastSyncTime(System.currentTimeMillis());
        SystemClock.sleep(1500);
    }

    /**
     * The listener is posted through a Handler on the main looper, so onSyncComplete runs on the
     * UI thread. If update throws, the task ends before the listener is reached.
     */
    public void updateAsync(OnSyncCompleteListener listener) {
        App.sMainExecutor.execute(() -> {
            update();

            if (listener == null) {
                return;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(listener::onSyncComplete);
        });
    }
}
