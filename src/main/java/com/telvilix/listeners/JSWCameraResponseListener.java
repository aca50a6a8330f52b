/*
 * Receives responses and connection status from P2P cameras, keyed by serial, and turns them into
 * per-camera pending column values in a ConcurrentHashMap. A self-rescheduling runner writes each
 * camera's pending values to its camera content row every 5 seconds and then clears them, so
 * updates are batched rather than written per response. Authorization triggers a full state fetch
 * and a one-time timezone push. Cloud-service responses either store fresh server credentials or
 * fall back to credentials cached in the table, asking the server for new ones when none are
 * cached. It is a process-wide singleton, and its first creation starts the flush loop.
 */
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

import com.norromex.globol.Constant;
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

public class JSWCameraResponseListener extends SimpleCameraResponseListener implements CamerasTable {

    private static final String TAG = JSWCameraResponseListener.class.getSimpleName();
    private static JSWCameraResponseListener sInstance;

    /**
     * Lazily creates the single instance under the class lock, so the flush loop is started
     * exactly once.
     */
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
     * non-empty timezone is applied, so a camera without one is retried on the next authorization.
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
                    // Cameras with nothing pending are skipped, so no empty update reaches the
                    // resolver.
                    if (values.size() == 0) {
                        continue;
                    }

                    mResolver.update(Uri.withAppendedPath(CONTENT_URI, serialNumber),
                            values, null, null);
                    // Clears the same object held in mValuesMap, so the next pass writes only
                    // values that arrived after this flush.
                    values.clear();
                }
                // Reschedules itself after each pass, so the loop keeps running until halt removes
                // the runner.
                App.sScheduledExecutor.schedule(this, 5, TimeUnit.SECONDS);
            }
        };
        mResolver = App.getInstance().getContentResolver();
        mValuesMap = new ConcurrentHashMap<>();

        // Started last, because the runner reads mResolver and mValuesMap, which must already be
        // assigned.
        App.sScheduledExecutor.execute(mUpdateRunner);
    }

    /**
     * Pushes the timezone stored in the camera row to the camera at most once per serial. If there
     * is no row or the stored ID is empty, nothing is sent and the serial is not recorded. An
     * unrecognised ID gives GMT through TimeZone.getTimeZone.
     */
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
     * Returns the pending values for a serial, creating and registering an empty set on first use
     * so the flush loop will pick it up.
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

    /**
     * Parses message as JSON and copies the fields for the given response type into the camera's
     * pending values. Some types also act on the camera directly or on raw bytes in data. Response
     * types not listed record nothing.
     */
    private void handleIOResponse(@NonNull String serial,
                                  int ioType,
                                  String message,
                                  Object data) {
        // Every response type needs a non-empty JSON object in message, including those that use
        // only the raw data payload; otherwise nothing is recorded.
        if (TextUtils.isEmpty(message)) return;

        JSONObject json = null;
        try {
            json = new JSONObject(message);
        } catch (Exception e) {
            // ignore
        }
        if (json == null || !json.keys().hasNext()) {
            return;
        }

        ContentValues values = getContentValues(serial);
        switch (ioType) {
            case Constant.RESP_VideoParam:
                values.put(
                        "video_level", JswP2PCamera.VideoQuality.getQualityFromValue(
                                json.optString("video_quality")).getIntValue());
                break;

            case Constant.RESP_MotionMode:
                if (data != null) {
                    // The enabled flag is byte index 4 of the raw payload, not a JSON field.
                    values.put("detect_enabled", ((byte[]) data)[4]);
                }
                break;

            case Constant.RESP_MotionSensitivity:
                values.put("detect_sensitivity", json.optInt("motionSensitivityDay"));
                values.put("detect_sensitivity_night", json.optInt("motionSensitivityNight"));
                break;

            // SD status maps NOCARD to 4, ERROR to 1 and BUSY to 3. NORMAL and any unknown string
            // map to 0, and an absent status maps to -1.
            case Constant.RESP_DeviceVerInfo:
                String status = json.optString("sd_status");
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
                    values.put("sdcard_status", -1);
                }
                String model = json.optString("model_name");
                values.put("model", model);
                values.put("firmware_version", json.optString("fw_version"));
                // PTZ support is true only when the model name equals this one string, ignoring
                // case.
                values.put("supports_ptz", "DC-X2L".equalsIgnoreCase(model));
                values.put("hardware_id", CameraUtils.getJSWHardwareId(model));
                break;

            case Constant.RESP_ListEventSnapshot:
                if (data != null) {
                    byte[] array = (byte[]) data;
                    Bitmap bm = BitmapFactory.decodeByteArray(
                            array, 0, array.length);
                    App.sBitmapLruCache.put(serial, bm);
                    RoundedBitmapDrawable roundedBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(
                                    App.getInstance().getResources(), bm);
                    // The corner radius is a sixteenth of the shorter side, so a 640x360 snapshot
                    // gets 22.5.
                    float cornerRadius = Math.min(
                            bm.getWidth(), bm.getHeight()) / 16.0f;
                    roundedBitmapDrawable.setCornerRadius(cornerRadius);
                    CameraViewHolder.sLiveImages.put(serial, roundedBitmapDrawable);
                    CameraViewHolder.sLiveCaptureTimes.put(
                            serial, System.currentTimeMillis());
                }
                break;

            case Constant.RESP_FormatSDCard:
                status = json.optString("tf_format_status");
                // Format results not listed below leave sdcard_status untouched.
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

            case Constant.RESP_PrivacyMask:
                values.put("sleep_mode", json.optBoolean("privacy_mode"));
                break;

            case Constant.RESP_PrivacyMode:
                values.put("sleep_mode", json.optBoolean("privacyMode"));
                break;

            case Constant.RESP_AudioSetting:
                values.put("microphone", json.optBoolean("microphone_enable"));
                break;

            case Constant.RESP_MotionMask:
                // Each mask holds five 5-bit rows, stored bit-reversed
                try {
                    // Example with motionMaskDay = 1. Reversing moves bit 0 to bit 31, and
                    // shifting by 7 leaves it at bit 24. The loop fills index 4 from the lowest
                    // five bits and index 0 from bits 20 to 24. The result is [16,0,0,0,0], where
                    // the original bit 0 is the leftmost bit of row 0.
                    int area_mask = Integer.reverse(json.optInt("motionMaskDay")) >>> 7;
                    JSONArray jsonArray = new JSONArray();
                    for(int i = 5; i > 0; i--){
                        jsonArray.put(i-1, (area_mask & 0x1f));
                        area_mask >>>= 5;
                    }
                    values.put("detect_area", jsonArray.toString());
                    area_mask = Integer.reverse(json.optInt("motionMaskNight")) >>> 7;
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

            case Constant.RESP_TimeStampFormat:
                values.put("time_format", json.optInt("osdFormatIndex"));
                break;

            case Constant.RESP_GetCloudService:
                // With no URL in the response, the camera is set up from credentials already
                // stored for it rather than from this message.
                if (TextUtils.isEmpty(json.optString("url"))) {
                    maybeUpdateFromCache(serial);
                    return;
                }
                JswP2PCamera jswCamera =
                        JswP2PCamera.getJswCamera(serial);
                jswCamera.setHeartbeat(true, 60);
                // The credentials are written to the table straight away rather than through the
                // pending values, so they are not held until the next flush.
                saveCreds(json);
                break;

            case Constant.RESP_IR_Light:
                values.put("ir_light", json.optBoolean("ir_light"));
                break;

            case Constant.RESP_Doorbell_Chime:
                values.put("chime_mode", json.optInt("chimeType"));
                // Duration is written only when present, so a response without it keeps the stored
                // duration.
                if (json.has("duration")) {
                    values.put("chime_duration", json.optInt("duration"));
                }
                break;

            case Constant.RESP_ObjectDetectMode:
                values.put("person_detect", json.optBoolean("personEnabled"));
                values.put("person_frame", json.optBoolean("personFrame"));
                values.put("person_sensitivity", json.optInt("personSensitivity"));
                values.put("pet_detect", json.optBoolean("petEnabled"));
                values.put("pet_frame", json.optBoolean("petFrame"));
                values.put("pet_sensitivity", json.optInt("petSensitivity"));
                values.put("vehicle_detect", json.optBoolean("vehicleEnabled"));
                values.put("vehicle_frame", json.optBoolean("vehicleFrame"));
                values.put("vehicle_sensitivity", json.optInt("vehicleSensitivity"));
                JswP2PCamera.getJswCamera(serial)
                        .setObjectDetectionData((byte[]) data);
                break;
        }
    }

    /**
     * Loads the cached URL and credentials for this serial's row and hands them to the camera with
     * heartbeat turned off. If all three are empty but a device ID is known, it asks the server
     * for new credentials on the main executor. It stores them under that device ID and then runs
     * again.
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
        // Concatenation is non-empty when any one of the three fields is set, so partial
        // credentials are still sent.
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
                // Only a reply that carries a URL is stored and retried. Otherwise the camera is
                // left without cloud settings.
                if (resetObj.has("url")) {
                    ContentValues values = new ContentValues();
                    values.put("server_creds", resetObj.toString());
                    mResolver.update(
                            Uri.withAppendedPath(CONTENT_URI, effectiveDeviceId),
                            values, null, null);
                    maybeUpdateFromCache(serial);
                }
            });
        }
    }

    @Override
    public void onP2PDeviceIOCommand(String serial, int ioType, String message, Object data) {
        // Any IO response counts as proof the camera is online, even one that handleIOResponse
        // then discards.
        getContentValues(serial).put("online", true);
        handleIOResponse(serial, ioType, message, data);
    }

    @Override
    public void onP2PDeviceStatus(String serial, int statusCode) {
        ContentValues values = getContentValues(serial);
        // Authorization also fetches full state and timezone, then shares the online flags with
        // connecting and connected. Not online marks the camera offline. Every other code
        // disconnects without changing stored values.
        switch (statusCode) {
            case Constant.CONN_INFO_NOT_INITIALIZED:
                App.initCameraSDKs(false, true);
                JswP2PCamera.getJswCamera(serial).disconnect();
                return;

            case Constant.CONN_INFO_NOT_ONLINE:
                values.put("online", false);
                JswP2PCamera.getJswCamera(serial).disconnect();
                return;

            case Constant.CONN_INFO_AUTHORIZE_SUCCESSFUL:
                JswP2PCamera.getJswCamera(serial).getEverything();
                ensureTimezone(serial);
                // fall through

            case Constant.CONN_INFO_CONNECTING:
            case Constant.CONN_INFO_CONNECTED:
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
     * Stores the URL and credentials in the same nested shape that maybeUpdateFromCache reads. The
     * row is addressed by the response's deviceId. If deviceId, password or username is missing,
     * getString throws and nothing is saved.
     */
    private void saveCreds(@NonNull JSONObject json) {
        String url = json.optString("url");
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("url", url);

            String deviceId = json.getString("deviceId");
            String password = json.getString("password");
            String username = json.getString("username");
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
