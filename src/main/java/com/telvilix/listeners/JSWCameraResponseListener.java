package com.telvilix.listeners;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.norromex.module.JswP2PCamera;
import com.telvilix.App;
import com.telvilix.adapters.viewholders.CameraViewHolder;
import com.telvilix.content.CamerasTable;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.CameraUtils;

import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that buffers values from P2P callbacks per camera serial and writes them to the
 * cameras provider in batches.
 */
public class JSWCameraResponseListener extends SimpleCameraResponseListener implements CamerasTable {

    private static final String TAG = JSWCameraResponseListener.class.getSimpleName();
    private static JSWCameraResponseListener sInstance;

    public static JSWCameraResponseListener getInstance() {
        synchronized (JSWCameraResponseListener.class) {
            if (sInstance == null) {
                sInstance = new JSWCameraResponseListener();
            }
            return sInstance;
        }
    }

    /**
     * Serials whose timezone has already been pushed to the camera. A serial is added only after a
     * non-empty timezone is applied, so a camera without one is retried on the next 5009 status.
     */
    public static final HashSet<String> sSerialList;

    static {
        sSerialList = new HashSet<>();
    }

    private final ContentResolver mResolver;
    private final ConcurrentHashMap<String, ContentValues> mValuesMap;
    private final Runnable mUpdateRunner;

    private JSWCameraResponseListener() {
        super();
        // Flushes the pending values of every camera every 5 seconds
        mUpdateRunner = new Runnable() {
            @Override
            public void run() {
                ContentValues values;
                for (String serialNumber : mValuesMap.keySet()) {
                    values = getContentValues(serialNumber);
                    // Skips the provider write for cameras with nothing pending.
                    if (values.size() == 0) {
                        continue;
                    }

                    mResolver.update(Uri.withAppendedPath(CONTENT_URI, serialNumber),
                            values, null, null);
                    // Clearing the reused instance after the write keeps the next pass from
                    // writing the same values again.
                    values.clear();
                }
                // Reschedules itself, so the 5 seconds count from the end of each pass.
                App.sScheduledExecutor.schedule(this, 5, TimeUnit.SECONDS);
            }
        };
        mResolver = App.getInstance().getContentResolver();
        mValuesMap = new ConcurrentHashMap<>();

        // The first flush runs right away. Later ones come from the reschedule above.
        App.sScheduledExecutor.execute(mUpdateRunner);
    }

    private void ensureTimezone(@NonNull String serial) {
        if (sSerialList.contains(serial)) {
            return;
        } else {
            Cursor cursor = mResolver.query(Uri.withAppendedPath(CONTENT_URI, serial),
                    new String[] {
                            "timezone_id"
                    },
                    null,
                    null,
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String timezoneId = cursor.getString(cursor.getColumnIndexOrThrow("timezone_id"));
                    if (!TextUtils.isEmpty(timezoneId)) {
                        TimeZone timeZone = TimeZone.getTimeZone(timezoneId);
                        JswP2PCamera.getJswCamera(serial).setTimezone(timeZone);
                        sSerialList.add(serial);
                    }
                }
                cursor.close();
            }
        }
    }

    /**
     * Creates a serial's pending values on first use. The same instance is then reused across
     * flushes.
     */
    private ContentValues getContentValues(String serial) {
        ContentValues values = mValuesMap.get(serial);
        if (values == null) {
            values = new ContentValues();
            mValuesMap.put(serial, values);
        }
        return values;
    }

    public void halt() {
        App.sScheduledExecutor.remove(mUpdateRunner);
    }

    private void handleIOResponse(@NonNull String serial,
                                  int ioType,
                                  String budString,
                                  Object bugs) {
        // Every response type needs a non-empty JSON object in bud, including those that use only
        // the raw bugs payload; otherwise nothing is recorded.
        if (TextUtils.isEmpty(budString)) return;

        JSONObject bud = null;
        try {
            bud = new JSONObject(budString);
        } catch (Exception e) {
            // ignore
        }
        if (bud == null || !bud.keys().hasNext()) {
            return;
        }

        ContentValues values = getContentValues(serial);
        switch (ioType) {
            case 3:
                values.put(
                        "video_level", JswP2PCamera.VideoQuality.getQualityFromValue(
                                bud.optString("video_quality")).getIntValue());
                break;

            case 8:
                if (bugs != null) {
                    // Stores only byte index 4 of the raw payload, so the payload must hold at
                    // least five bytes.
                    values.put("detect_enabled", ((byte[]) bugs)[4]);
                }
                break;

            case 12:
                values.put("detect_sensitivity", bud.optInt("motionSensitivityDay"));
                values.put("detect_sensitivity_night", bud.optInt("motionSensitivityNight"));
                break;

            case 25:
                String status = bud.optString("sd_status");
                if (!TextUtils.isEmpty(status)) {
                    switch (status) {
                        case "SDCARD_STATUS_NOCARD":
                            values.put("sdcard_status", 4);
                            break;
                        case "SDCARD_STATUS_ERROR":
                            values.put("sdcard_status", 1);
                            break;
                        case "SDCARD_STATUS_BUSY":
                            values.put("sdcard_status", 3);
                            break;
                        case "SDCARD_STATUS_NORMAL":
                        default:
                            values.put("sdcard_status", 0);
                            break;
                    }
                } else {
                    // -1 marks a missing status. An unknown non-empty status is stored as 0, like
                    // normal.
                    values.put("sdcard_status", -1);
                }
                String model = bud.optString("model_name");
                values.put("model", model);
                values.put("firmware_version", bud.optString("fw_version"));
                // PTZ support is true only for this one model string, compared case-insensitively.
                values.put("supports_ptz", "DC-X2L".equalsIgnoreCase(model));
                values.put("hardware_id", CameraUtils.getJSWHardwareId(model));
                break;

            case 29:
                if (bugs != null) {
                    byte[] array = (byte[]) bugs;
                    Bitmap bm = BitmapFactory.decodeByteArray(
                            array, 0, array.length);
                    App.sBitmapLruCache.put(serial, bm);
                    RoundedBitmapDrawable roundedBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(
                                    App.getInstance().getResources(), bm);
                    // Example: a 640x360 frame gives 360 / 16 = 22.5 px.
                    float cornerRadius = Math.min(
                            bm.getWidth(), bm.getHeight()) / 16.0f;
                    roundedBitmapDrawable.setCornerRadius(cornerRadius);
                    CameraViewHolder.sLiveImages.put(serial, roundedBitmapDrawable);
                    CameraViewHolder.sLiveCaptureTimes.put(
                            serial, System.currentTimeMillis());
                }
                break;

            case 14:
                status = bud.optString("tf_format_status");
                // An unknown format status leaves sdcard_status unchanged.
                if (TextUtils.isEmpty(status)) return;
                switch (status) {
                    case "format_success":
                    case "format_not_support":
                        values.put("sdcard_status", 0);
                        break;
                    case "format_fail":
                    case "format_hardware_error":
                        values.put("sdcard_status", 1);
                        break;
                    case "format_no_sdcard":
                        values.put("sdcard_status", 4);
                        break;
                    case "format_sdcard_readonly":
                        values.put("sdcard_status", 5);
                        break;
                }
                break;

            case 35:
                values.put("sleep_mode", bud.optBoolean("privacy_mode"));
                break;

            // Writes the same column as the case above, from a differently named key.
            case 36:
                values.put("sleep_mode", bud.optBoolean("privacyMode"));
                break;

            case 40:
                values.put("microphone", bud.optBoolean("microphone_enable"));
                break;

            case 42:
                // Each mask holds five 5-bit rows, stored bit-reversed
                try {
                    // Example: motionMaskDay = 1 reverses to 0x80000000, then >>> 7 gives bit 24,
                    // so row 0 becomes 16. Input bits 25 to 31 are dropped.
                    int area_mask = Integer.reverse(bud.optInt("motionMaskDay")) >>> 7;
                    JSONArray jsonArray = new JSONArray();
                    for(int i = 5; i > 0; i--){
                        // The lowest five bits fill the last row first, so index 0 ends up with
                        // bits 20 to 24.
                        jsonArray.put(i-1, (area_mask & 0x1f));
                        area_mask >>>= 5;
                    }
                    values.put("detect_area", jsonArray.toString());
                    area_mask = Integer.reverse(bud.optInt("motionMaskNight")) >>> 7;
                    jsonArray = new JSONArray();
                    for(int i = 5; i > 0; i--){
                        jsonArray.put(i-1, (area_mask & 0x1f));
                        area_mask >>>= 5;
                    }
                    values.put("detect_area_night", jsonArray.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 37:
                values.put("time_format", bud.optInt("osdFormatIndex"));
                break;

            case 50:
                // No url in the response means no fresh credentials, so the stored ones are used
                // instead.
                if (TextUtils.isEmpty(bud.optString("url"))) {
                    maybeUpdateFromCache(serial);
                    return;
                }
                JswP2PCamera jswCamera =
                        JswP2PCamera.getJswCamera(serial);
                // Heartbeat is switched on here with fresh credentials and off on the cached path.
                jswCamera.setHeartbeat(true, 60);
                saveCreds(bud);
                break;

            case 53:
                values.put("ir_light", bud.optBoolean("ir_light"));
                break;

            case 54:
                values.put("chime_mode", bud.optInt("chimeType"));
                if (bud.has("duration")) {
                    values.put("chime_duration", bud.optInt("duration"));
                }
                break;

            case 7:
                values.put("person_detect", bud.optBoolean("personEnabled"));
                values.put("person_frame", bud.optBoolean("personFrame"));
                values.put("person_sensitivity", bud.optInt("personSensitivity"));
                values.put("pet_detect", bud.optBoolean("petEnabled"));
                values.put("pet_frame", bud.optBoolean("petFrame"));
                values.put("pet_sensitivity", bud.optInt("petSensitivity"));
                values.put("vehicle_detect", bud.optBoolean("vehicleEnabled"));
                values.put("vehicle_frame", bud.optBoolean("vehicleFrame"));
                values.put("vehicle_sensitivity", bud.optInt("vehicleSensitivity"));
                JswP2PCamera.getJswCamera(serial)
                        .setObjectDetectionData((byte[]) bugs);
                break;
        }
    }

    /**
     * Pushes stored credentials to the camera. If none are stored but the device id is known, it
     * asks the server for new ones, stores them and calls itself again. Parse failures leave the
     * fields empty.
     */
    private void maybeUpdateFromCache(@NonNull String serial) {
        String deviceId = "", url = "", username = "", password = "";
        Cursor cursor = mResolver.query(Uri.withAppendedPath(CONTENT_URI, serial),
                new String[] { "device_id_fkey", "server_creds" },
                "server_creds IS NOT NULL",
                null,
                null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));

                String content = cursor.getString(cursor.getColumnIndexOrThrow("server_creds"));
                if (!TextUtils.isEmpty(content)) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(content);
                        url = jsonObject.getString("url");
                        JSONObject credentials = jsonObject.getJSONObject("credentials");
                        username = credentials.getString("username");
                        password = credentials.getString("password");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            cursor.close();
        }

        JswP2PCamera jswCamera = JswP2PCamera.getJswCamera(serial);
        jswCamera.setHeartbeat(false, 60);
        // The concatenation is non-empty if any one of the three is set, so a partial set is still
        // sent.
        if (!TextUtils.isEmpty(password + username + url)) {
            jswCamera.setCloudServiceInfo(8,
                    4,
                    deviceId, password, username, url);
            jswCamera.getCloudServiceInfo();
        } else if (!TextUtils.isEmpty(deviceId)) {
            // No cached credentials: request new ones from the server, then retry
            String effectiveDeviceId = deviceId;
            App.sMainExecutor.execute(() -> {
                JSONObject resetObj = CameraRequest.resetJSWServerCreds(
                        effectiveDeviceId);
                if (resetObj.has("url")) {
                    ContentValues values = new ContentValues();
                    values.put("server_creds", resetObj.toString());
                    mResolver.update(
                            Uri.withAppendedPath(CONTENT_URI, effectiveDeviceId),
                            values, null, null);
                    // The retry happens only when the reset reply carries a url, so a failed reset
                    // does not loop.
                    maybeUpdateFromCache(serial);
                }
            });
        }
    }

    @Override
    public void onP2PDeviceIOCommand(String serial, int ioType, String bud, Object bugs) {
        // Any IO command counts as proof the camera is online. It is recorded before parsing, so
        // it is kept even when the payload is ignored.
        getContentValues(serial).put("online", true);
        handleIOResponse(serial, ioType, bud, bugs);
    }

    @Override
    public void onP2PDeviceStatus(String serial, int statusCode) {
        ContentValues values = getContentValues(serial);
        // 5009 also fetches full state and timezone, then shares the online flags with 5001 and
        // 5099. 5100 marks the camera offline. Every other code disconnects without changing
        // stored values.
        switch (statusCode) {
            case 5007:
                App.initCameraSDKs(false, true);
                JswP2PCamera.getJswCamera(serial).disconnect();
                return;

            case 5100:
                values.put("online", false);
                JswP2PCamera.getJswCamera(serial).disconnect();
                return;

            case 5009:
                JswP2PCamera.getJswCamera(serial).getEverything();
                ensureTimezone(serial);
                // fall through

            case 5001:
            case 5099:
                values.put("online", true);
                values.put("supports_listen", true);
                values.put("supports_mirror", true);
                values.put("supports_upgrade", true);
                values.put("clip_stitching", true);
                break;

            default:
                JswP2PCamera.getJswCamera(serial).disconnect();
                return;
        }
    }

    /**
     * The row is addressed by the response's deviceId, not the serial. If deviceId, password or
     * username is missing, getString throws and nothing is saved.
     */
    private void saveCreds(@NonNull JSONObject bud) {
        String url = bud.optString("url");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("url", url);

            String deviceId = bud.getString("deviceId");
            String password = bud.getString("password");
            String username = bud.getString("username");
            JSONObject credentials = new JSONObject();
            credentials.put("password", password);
            credentials.put("username", username);
            jsonObject.put("credentials", credentials);

            ContentValues values = new ContentValues();
            values.put("server_creds", jsonObject.toString());
            mResolver.update(Uri.withAppendedPath(CONTENT_URI, deviceId), values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
