/*
 * Turns JSON messages from a security panel into rows in the app's content-provider tables, keyed
 * by the panel's device id. processEvent is the entry point: it reads "cmdrsp" and, for "sendMfd",
 * hands each named payload item to a private process method that updates or inserts rows,
 * broadcasts local intents, or sends follow-up HelixRequest calls. Static maps hold per-device
 * state across messages: the last configuration version, whether the panel was last seen in alarm,
 * and the pending scene cleanup task. When the highest-used indices change, rows past the new
 * counts are deleted and entries are re-requested in batches, sleeping between requests on the
 * calling thread. Scene loading marks rows stale, re-marks each one that arrives, and deletes the
 * rest two seconds after the last scene batch.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixSirensTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.enums.helix.BussType;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.network.common.ZWaveResponseUtil;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.HelixRequest;
import com.telvilix.util.EncryptionManager;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelixResponse {

    private static final String TAG = "HelixResponse";
    /**
     * Milliseconds slept after each request that processPanelIndices sends. A batch loop that
     * sends two requests per batch sleeps twice per batch, so 14 fobs in batches of 6 cost three
     * batches and 6 × 125 = 750 ms of blocking.
     */
    private static final long COMMAND_SPACING_INTERVAL = 125L;
    /**
     * Holds the most recently scheduled scene cleanup runnable; the runnable sets it back to null
     * when it runs.
     */
    private static Runnable sSceneRunner;
    /**
     * Per device, true when the last panel status showed an alarm or an entry delay. A device with
     * no entry has had no status yet, and processPanelStatus sends no alarm broadcast for it.
     */
    private static final ConcurrentHashMap<String, Boolean> sAlarmMap = new ConcurrentHashMap<>();
    /**
     * Last configurationDataVersion seen per device. It is kept only in memory, so the first
     * status after the process starts is compared with a fixed sentinel rather than a stored
     * version.
     */
    private static final ConcurrentHashMap<String, Integer> sConfigMap = new ConcurrentHashMap<>();
    /**
     * This holds the pending scene cleanup task per deviceId. A scene batch cancels only the
     * cleanup pending for its own device.
     */
    private static final ConcurrentHashMap<String, Future<?>> sSceneFutures =
            new ConcurrentHashMap<>();

    /**
     * Every member is static, so no instance is needed; the constructor is package-private.
     */
    HelixResponse() {}

    /**
     * Removes the zone notifications for one device and device type. It first asks the server to
     * delete each one by its _id, then deletes all matching local rows with a single call.
     */
    private static void deleteZoneNotifications(String deviceId, long deviceTypeId) {

        ContentResolver resolver = App.getInstance().getContentResolver();
        // The three selection arguments must match the three placeholders in order: event type,
        // device id, then device type id turned into a string.
        Cursor cursor = resolver.query(
                NotificationsTable.CONTENT_URI,
                new String[]{"_id"},
                "event_type = ? AND device_id_fkey = ? AND device_type_id = ?",
                new String[]{"events-notifications-zones", deviceId,
                        String.valueOf(deviceTypeId)},
                null
        );
        if (cursor != null) {
            // The local delete runs only inside this branch, so an empty result sends no server
            // request and deletes nothing locally.
            if (cursor.moveToFirst()) {
                do {
                    AlulaRequest.deleteNotification(
                            cursor.getString(cursor.getColumnIndexOrThrow("_id")),
                            PushNoticeType.ZONES);
                    // Waits 250 ms between server deletions on the calling thread, so four
                    // notifications block it for about one second.
                    SystemClock.sleep(250L);
                } while (cursor.moveToNext());
                resolver.delete(NotificationsTable.CONTENT_URI,
                        "event_type = ? AND device_id_fkey = ? AND device_type_id = ?",
                        new String[]{"events-notifications-zones", deviceId,
                                String.valueOf(deviceTypeId)});
            }
            // The cursor is closed whether or not it had rows.
            cursor.close();
        }
    }

    /**
     * Rebuilds the arming_level_names column as a JSON array of {level, name}, where level is the
     * panel index plus one. The column is replaced as a whole, so a level missing from this
     * message loses any name it had before.
     */
    private static void processArmingLevelNames(String deviceId, JSONArray items) {

        JSONArray namesJson = new JSONArray();
        JSONObject item, nameJson;
        String nameOriginal;
        for (int i = 0; i < items.length(); i++) {
            item = items.optJSONObject(i);
            // Entries without an index fall back to -1 and are skipped.
            int idx = item.optInt("index", -1);
            if (idx != -1) {
                nameOriginal = item.optString("value");
                // A value that is empty or is the literal text "null" counts as no name, so that
                // level gets no entry.
                if (!TextUtils.isEmpty(nameOriginal) && !nameOriginal.equals("null")) {
                    // Multi-word names are joined in camel case: the first word stays as it is and
                    // each later word has its first character upper-cased. For example, "night
                    // mode" becomes "nightMode".
                    String[] nameSplits = nameOriginal.split("\\s+");
                    if (nameSplits.length > 1) {
                        for (int j = 1; j < nameSplits.length; j++) {
                            nameSplits[j] = nameSplits[j].substring(0, 1).toUpperCase()
                                    + nameSplits[j].substring(1);
                        }
                        // The parts are joined with no separator; a single-word name skips this
                        // block and is kept unchanged.
                        nameOriginal = TextUtils.join("", nameSplits);
                    }
                    // names equal to the panel's placeholder are not stored
                    String customArmingName = "level" + (idx + 1);
                    if (!customArmingName.equals(nameOriginal)) {
                        nameJson = new JSONObject();
                        try {
                            nameJson.put("level", idx + 1);
                            nameJson.put("name", nameOriginal);
                            namesJson.put(nameJson);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        ContentValues values = new ContentValues();
        // The array is stored as JSON text, and an empty input list writes "[]".
        values.put("arming_level_names", namesJson.toString());
        Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);
        // Updates the panel's row addressed by device id. No row is inserted, so this has no
        // effect until the panel row exists.
        App.getInstance().getContentResolver().update(uri, values, null, null);
    }

    /**
     * Stores each level's supported-options object as {level, options}, with level being the index
     * plus one. For example, {index:0, value:{...}} becomes {level:1, options:{...}}. Items that
     * lack an index or whose value is not an object are left out.
     */
    private static void processArmingLevelOptions(String deviceId, JSONArray items) {

        JSONArray wrapperJson = new JSONArray();
        JSONObject item, optionsJson, wrapperJson2;
        for (int i = 0; i < items.length(); i++) {
            // A new wrapper is made for every item so that entries never share one object.
            wrapperJson2 = new JSONObject();
            item = items.optJSONObject(i);
            optionsJson = item.optJSONObject("value");
            int idx = item.optInt("index", -1);
            if (idx != -1 && optionsJson != null) {
                try {
                    wrapperJson2.put("level", idx + 1);
                    wrapperJson2.put("options", optionsJson);
                    wrapperJson.put(wrapperJson2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        ContentValues values = new ContentValues();
        // Replaces the whole column; an empty items array, which processEvent allows for this
        // name, clears it to "[]".
        values.put("arming_level_options", wrapperJson.toString());
        Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);
        App.getInstance().getContentResolver().update(uri, values, null, null);
    }

    /**
     * Marks whether expansion slot 3 holds a Z-Wave module: the flag is true when deviceType
     * contains "zwave" in any letter case, so "ZWave500" gives true.
     */
    private static void processExpModule3Info(String deviceId, JSONObject item) {

        String deviceType = item.optString("deviceType");
        boolean value = false;
        if (!TextUtils.isEmpty(deviceType)) {
            // A missing or empty deviceType leaves the flag false, which also triggers the delete
            // below.
            value = deviceType.toLowerCase().contains("zwave");
        }

        ContentResolver resolver = App.getInstance().getContentResolver();

        ContentValues values = new ContentValues();
        values.put("zwave_installed", value);
        Uri uri1 = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);
        resolver.update(uri1, values, null, null);

        // With no Z-Wave module reported, every Z-Wave device row for this panel is removed.
        if (!value) {
            resolver.delete(
                    ZWaveDevicesTable.CONTENT_URI,
                    "device_id_fkey = ?",
                    new String[]{deviceId});
        }
    }

    private static void processGatewayVersions(String deviceId, JSONObject item) {

        String firmwareVersion = item.optString("major", "0") + "." +
                item.optString("mid", "0") + "." +
                item.optString("minor", "0") + "." +
                item.optString("build", "0");

        ContentValues values = new ContentValues();
        values.put("firmware_version", firmwareVersion);
        Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);
        App.getInstance().getContentResolver().update(uri, values, null, null);
    }

    /**
     * Upserts one key fob slot, matched by device id and fob_index, with its id written as
     * upper-case hex and its type.
     */
    private static void processKeyFobIds(String deviceId, long index, JSONObject data) {

        ContentValues values = new ContentValues();
        // optInt returns 0 for a missing or non-numeric id, so such slots are skipped just like an
        // explicit id of 0, and nothing is written for them.
        int fobId = data.optInt("id");
        if (fobId == 0) {
            return;
        }
        String fobIdHex = Integer.toHexString(fobId).toUpperCase();
        // Pads the hex to an even number of digits: 2748 gives "ABC", which becomes "0ABC", while
        // 255 gives "FF" and stays as it is.
        String paddedFobId = (fobIdHex.length() % 2 == 1) ? "0" + fobIdHex : fobIdHex;
        values.put("_id", paddedFobId);
        String typeColumn = "fob_type";
        String fobType = data.optString("deviceType");
        values.put(typeColumn, fobType);
        ContentResolver resolver = App.getInstance().getContentResolver();
        // The update also writes _id, so an existing slot takes on the new fob id instead of a
        // second row being added.
        int rowsUpdated = resolver.update(
                HelixKeyFobsTable.CONTENT_URI, values,
                "device_id_fkey = ? AND fob_index = ?",
                new String[]{deviceId, String.valueOf(index)});
        // The slot and device columns are added only for the insert, because the update found them
        // through its selection.
        if (rowsUpdated == 0) {
            values.put("fob_index", index);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixKeyFobsTable.CONTENT_URI, values);
        }
    }

    /**
     * Upserts one scene action keyed by device id and _id, where _id is the slot index the panel
     * reported.
     */
    private static void processLocalSceneActions(String deviceId, int index, JSONObject item) {

        ContentResolver resolver = App.getInstance().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("action_type",
                item.optString("sceneActionType"));
        JSONObject data = item.optJSONObject("data");
        if (data == null) {
            // A missing or non-object data field is stored as "{}", so readers always find
            // parseable JSON text.
            values.put("action_data", "{}");
        } else {
            values.put("action_data", data.toString());
        }
        int rowsUpdated = resolver.update(
                HelixSceneActionsTable.CONTENT_URI, values,
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(index)});
        // When the update touched no row, _id and device id are added and the row is inserted.
        if (rowsUpdated == 0) {
            values.put("_id", index);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);
        }
    }

    /**
     * Upserts one scene trigger keyed by device id and slot index. The three boolean flags fall
     * back to false when absent, and a missing data field is stored as "{}".
     */
    private static void processLocalSceneTriggers(String deviceId, int index, JSONObject item) {

        ContentResolver resolver = App.getInstance().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("trigger_type",
                item.optString("sceneTriggerType"));
        values.put("not_trigger",
                item.optBoolean("notTrigger"));
        values.put("conditional",
                item.optBoolean("conditional"));
        values.put("ignore_conditions",
                item.optBoolean("ignoreConditions"));
        JSONObject data = item.optJSONObject("data");
        if (data == null) {
            values.put("trigger_data", "{}");
        } else {
            values.put("trigger_data", data.toString());
        }
        // The update runs first so that an existing trigger slot is overwritten in place; the
        // insert runs only when no row matched.
        int rowsUpdated = resolver.update(
                HelixSceneTriggersTable.CONTENT_URI, values,
                "device_id_fkey = ? AND _id = ?",
                new String[]{deviceId, String.valueOf(index)});
        if (rowsUpdated == 0) {
            values.put("_id", index);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixSceneTriggersTable.CONTENT_URI, values);
        }
    }

    /**
     * Upserts one scene. The panel's "id" is matched against alt_id, while the slot index is
     * written to _id. Scenes without an id of 0 or more write nothing.
     */
    private static void processLocalScenes(String deviceId, int index, JSONObject item) {

        ContentResolver resolver = App.getInstance().getContentResolver();

        String actionIds, triggerIds;
        JSONArray arr1 = item.optJSONArray("actionIndexes");
        JSONArray arr2 = item.optJSONArray("triggerIndexes");
        // A missing or empty index list is stored as "[]" rather than null.
        if (arr1 == null || arr1.length() <= 0) {
            actionIds = "[]";
        } else {
            actionIds = arr1.toString();
        }
        if (arr2 == null || arr2.length() <= 0) {
            triggerIds = "[]";
        } else {
            triggerIds = arr2.toString();
        }

        ContentValues values = new ContentValues();
        values.put("scene_name", item.optString("name"));
        values.put("active", item.optBoolean("active"));
        // desired_active is reset to -1 each time the panel reports the scene.
        values.put("desired_active", -1);
        values.put("action_ids", actionIds);
        values.put("_id", index);
        values.put("trigger_ids", triggerIds);
        // Marks the scene as seen in this load. processPanelIndices resets the flag to 0, and the
        // delayed cleanup in processEvent deletes rows still at 0.
        values.put("updated", 1);
        int idx = item.optInt("id", -1);
        if (idx > -1) {
            // The update also writes _id, so a scene with a known alt_id moves to the slot
            // reported now.
            int rowsUpdated = resolver.update(
                    HelixScenesTable.CONTENT_URI, values,
                    "device_id_fkey = ? AND alt_id = ?",
                    new String[]{deviceId, String.valueOf(idx)});
            if (rowsUpdated == 0) {
                // alt_id and device id are added only for the insert, because the update matched
                // on them.
                values.put("alt_id", idx);
                values.put("device_id_fkey", deviceId);
                resolver.insert(HelixScenesTable.CONTENT_URI, values);
            }
        }
    }

    /**
     * Stores the panel's coordinates cut to six decimal places, writing only when they differ from
     * the stored ones after the same cut.
     */
    private static void processLocationInfo(String deviceId, JSONObject item) {

        ContentResolver resolver = App.getInstance().getContentResolver();

        // Missing coordinates count as 0.0.
        double newLatitude = item.optDouble("latitude", 0.0);
        double newLongitude = item.optDouble("longitude", 0.0);
        // floor cuts toward negative infinity: 37.1234567 gives 37.123456, while -122.1234567
        // gives -122.123457.
        newLatitude = Math.floor(newLatitude * 1000000) / 1000000d;
        newLongitude = Math.floor(newLongitude * 1000000) / 1000000d;

        double oldLatitude = 0, oldLongitude = 0;
        // Reads the current coordinates. If there is no row, both stay 0, so reported 0,0 values
        // cause no write.
        Cursor cursor = resolver.query(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId),
                new String[]{"latitude", "longitude"},
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                oldLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude"));
                oldLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude"));
            }
            cursor.close();
        }

        // The stored values are cut the same way so that the comparison is between like values.
        oldLatitude = Math.floor(oldLatitude * 1000000) / 1000000d;
        oldLongitude = Math.floor(oldLongitude * 1000000) / 1000000d;

        if (oldLatitude != newLatitude || oldLongitude != newLongitude) {
            ContentValues values = new ContentValues();
            values.put("latitude", newLatitude);
            values.put("longitude", newLongitude);
            // Updates only; no row is inserted for an unknown device.
            resolver.update(
                    Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId),
                    values, null, null);
        }
    }

    /**
     * Applies status flags to mobile device rows that already exist, matched by mob_dev_index.
     * Items without an index or a value object are skipped. No row is inserted, so statuses for
     * slots not yet configured are lost.
     */
    private static void processMobDeviceStatus(String deviceId, JSONArray items) {

        JSONObject item;
        JSONObject statusJson;
        for (int i = 0; i < items.length(); i++) {
            item = items.optJSONObject(i);
            if (item == null) continue;
            int idx = item.optInt("index", -1);
            if (idx == -1) continue;
            statusJson = item.optJSONObject("value");
            if (statusJson == null) continue;

            ContentValues values = new ContentValues();

            values.put("ac_fail", statusJson.optBoolean("acFail"));
            values.put("key_tamper",
                    statusJson.optBoolean("keystrokeTamper"));
            values.put("low_batt",
                    statusJson.optBoolean("lowBattery"));
            values.put("offsite_up",
                    statusJson.optBoolean("offsite"));
            values.put("power_up",
                    statusJson.optBoolean("powerUp"));
            values.put("raw_data",
                    statusJson.optDouble("rawData"));
            values.put("read_sw_open",
                    statusJson.optBoolean("reedSwitchOpen"));
            values.put("signal_level",
                    statusJson.optDouble("rssi"));
            values.put("seq_sync",
                    statusJson.optBoolean("seqOutOfSync"));
            values.put("superv_fail",
                    statusJson.optBoolean("supFail"));
            values.put("tamper",
                    statusJson.optBoolean("tamper"));

            // Update only; the row comes from processMobileDeviceConfigs.
            App.getInstance().getContentResolver().update(
                    HelixMobileDevicesTable.CONTENT_URI, values,
                    "device_id_fkey = ? AND mob_dev_index = ?",
                    new String[]{deviceId, String.valueOf(idx)});
        }
    }

    /**
     * Writes firmware, hardware and variant numbers onto existing mobile device rows. Missing
     * numbers become 0, and slots without a row are not inserted.
     */
    private static void processMobDeviceVersions(String deviceId, JSONArray items) {

        JSONObject item;
        JSONObject statusJson;
        for (int i = 0; i < items.length(); i++) {
            item = items.optJSONObject(i);
            if (item == null) continue;
            int idx = item.optInt("index", -1);
            if (idx == -1) continue;
            statusJson = item.optJSONObject("value");
            if (statusJson == null) continue;

            ContentValues values = new ContentValues();
            values.put("mob_dev_fw_version",
                    statusJson.optInt("firmwareVersion"));
            values.put("mob_dev_hw_version",
                    statusJson.optInt("hardwareVersion"));
            values.put("mob_dev_variant",
                    statusJson.optInt("variant"));

            App.getInstance().getContentResolver().update(
                    HelixMobileDevicesTable.CONTENT_URI, values,
                    "device_id_fkey = ? AND mob_dev_index = ?",
                    new String[]{deviceId, String.valueOf(idx)});
        }
    }

    /**
     * Builds the device's hardware id as hex from a byte array, then upserts the mobile device
     * slot matched by device id and mob_dev_index.
     */
    private static void processMobileDeviceConfigs(String deviceId, long index, JSONObject item) {

        JSONArray hardwareIds = item.optJSONArray("hardwareId");
        String deviceType = item.optString("deviceType");
        StringBuilder hardwareIdString = new StringBuilder();
        for (int i = 0; i < hardwareIds.length(); i++) {
            // Each value is cut to a byte before formatting, and %02X prints a negative byte as
            // unsigned: 255 gives "FF" and 300 gives "2C".
            String hex = String.format("%02X", (byte) hardwareIds.optInt(i));
            if (deviceType.equalsIgnoreCase("helipad")) {
                // helipad ids arrive in reverse byte order
                hardwareIdString.insert(0, hex);
            } else {
                hardwareIdString.append(hex);
            }
        }

        String ret = hardwareIdString.toString().trim();
        // Removes leading zero bytes two digits at a time: "00001A2B" becomes "1A2B".
        while (ret.startsWith("00")) {
            ret = ret.substring(2);
        }

        // An id that was all zero bytes ends up empty, and the slot is not written.
        if (TextUtils.isEmpty(ret)) return;

        ContentValues values = new ContentValues();
        // The hex id becomes _id; the update below therefore also changes the id of an existing
        // slot.
        values.put("_id", ret);
        values.put("mob_dev_type", deviceType);
        values.put("mob_device_id", item.optInt("deviceId"));

        ContentResolver resolver = App.getInstance().getContentResolver();
        int rowsUpdated = resolver.update(
                HelixMobileDevicesTable.CONTENT_URI,
                values,
                "device_id_fkey = ? AND mob_dev_index = ?",
                new String[]{deviceId, String.valueOf(index)});
        if (rowsUpdated == 0) {
            // The slot and device columns are set only on insert, after the update matched no row.
            values.put("mob_dev_index", index);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixMobileDevicesTable.CONTENT_URI, values);
        }
    }

    /**
     * Turns each NAK reason into a local broadcast carrying EXTRA_DEVICE_ID. Reasons it does not
     * know are ignored, and repeated reasons broadcast once per entry.
     */
    private static void processNak(String deviceId, JSONObject payload) {

        JSONArray nakStatuses = payload.optJSONArray("nakReasons");
        // A missing or empty reasons list broadcasts nothing.
        if (nakStatuses == null || nakStatuses.length() == 0) {
            return;
        }
        String reason;
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(App.getInstance());
        Intent intent;
        JSONObject nakData;
        for (int i = 0; i < nakStatuses.length(); i++) {
            nakData = nakStatuses.optJSONObject(i);
            if (nakData == null) continue;
            reason = nakData.optString("reason");
            if (TextUtils.isEmpty(reason)) continue;
            if (reason.equals("Multi-field")) {
                // A "Multi-field" entry carries its real reason one level down in data.reason, and
                // that text then goes through the same matching.
                reason = nakData.optJSONObject("data").optString("reason");
                if (TextUtils.isEmpty(reason)) continue;
            }
            // "Invalid Access Code" must match exactly; the other reasons are compared without
            // regard to letter case.
            if (reason.equals("Invalid Access Code")) {
                intent = new Intent("ACTION_INVALID_ACCESS_CODE");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                lbm.sendBroadcast(intent);
            } else if (reason.equalsIgnoreCase("Insufficient Resources")) {
                intent = new Intent("ACTION_INSUFFICIENT_RESOURCES");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                lbm.sendBroadcast(intent);
            } else if (reason.equalsIgnoreCase("Invalid User Number")) {
                intent = new Intent("ACTION_INVALID_USER_NUMBER");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                lbm.sendBroadcast(intent);
            } else if (reason.equalsIgnoreCase("Bypass Not Allowed")) {
                intent = new Intent("ACTION_BYPASS_NOT_ALLOWED");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                lbm.sendBroadcast(intent);
            } else if (reason.equalsIgnoreCase("Protest Open Zones")) {
                intent = new Intent("ACTION_PROTEST_OPEN_ZONES");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                lbm.sendBroadcast(intent);
            } else if (reason.equalsIgnoreCase("Zone Bypass Failed")) {
                intent = new Intent("ACTION_ZONE_BYPASS_FAILED");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                lbm.sendBroadcast(intent);
            }
        }
    }

    /**
     * Stores the panel's limits and type, and a bus type derived from three capability flags.
     * Missing numbers become 0 and missing flags false.
     */
    private static void processPanelDefinition(String deviceId, JSONObject panel) {

        int maxAccessCodeLength = panel.optInt("maxAccessCodeLength");
        int maxUsers = panel.optInt("maxUsers");
        int maxZones = panel.optInt("maxZones");

        String panelType = panel.optString("panelId");

        boolean fullControl = panel.optBoolean("panelBusFullControl");
        boolean virtualKeypad = panel.optBoolean("panelBusVirtualKeypad");
        boolean keySwitchArming = panel.optBoolean("keyswitchArming");
        // The bus type comes from the three flags and is stored as the enum's JSON string.
        BussType bussType = BussType.getFromBooleans(fullControl, virtualKeypad, keySwitchArming);

        ContentValues values = new ContentValues();
        values.put("sub_panel_type", panelType);
        values.put("max_code_length", maxAccessCodeLength);
        values.put("max_users", maxUsers);
        values.put("max_zones", maxZones);
        values.put("buss_type", bussType.getJsonString());

        // The socket's messages are handled on several threads: the definition may come before the
        // first status has made the panel's row, or while it does.
        ContentResolver resolver = App.getInstance().getContentResolver();
        Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);
        // Tries an update first; only when no row matched is device_id_fkey added and an insert
        // attempted.
        if (resolver.update(uri, values, null, null) == 0) {
            values.put("device_id_fkey", deviceId);
            // When insert yields null, the same values, now including device_id_fkey, are applied
            // with a second update.
            if (resolver.insert(HelixesTable.CONTENT_URI, values) == null) resolver.update(uri, values, null, null);
        }
    }

    /**
     * Reconciles the locally stored rows with the panel's highest-used index for each entry type.
     * It reads the stored counts, writes the new ones, deletes rows at or past each new count and
     * re-requests the entries whose count changed, in fixed-size batches with a sleep after each
     * request. Users are re-requested on every call. If the panel row is missing, every change
     * flag stays false, so only users are requested and zero counts clear actions and triggers.
     */
    private static void processPanelIndices(String deviceId, JSONObject panel) {

        int fobIndex = panel.optInt("fobIndex");
        int mobileDeviceIndex = panel.optInt("mobileDeviceIndex");
        int localSceneIndex = panel.optInt("localSceneIndex");
        int localSceneActionIndex = panel.optInt("localSceneActionIndex");
        int localSceneTriggerIndex = panel.optInt("localSceneTriggerIndex");
        int userIndex = panel.optInt("userIndex");
        int zoneIndex = panel.optInt("zoneIndex");
        int pinpadIndex = panel.optInt("pinpadIndex");
        int pingerIndex = panel.optInt("pingerIndex");
        int sirenIndex = panel.optInt("wirelessSirenIndex");

        ContentResolver resolver = App.getInstance().getContentResolver();

        boolean zoneIndexChange = false;
        boolean fobIndexChange = false;
        boolean sirenIndexChange = false;
        boolean mobDevIndexChange = false;
        boolean pinpadIndexChange = false;
        boolean sceneIndexChange = false;
        boolean sceneActionIndexChange = false;
        boolean sceneTriggerIndexChange = false;
        // Removes zones whose index is at or past the new count; a count of 10 keeps indices 0 to
        // 9.
        resolver.delete(
                HelixZonesTable.CONTENT_URI,
                "device_id_fkey = ? AND zone_index >= ?",
                new String[]{deviceId, String.valueOf(zoneIndex)}
        );
        Cursor cursor = resolver.query(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId),
                null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Each flag compares the stored count with the reported one; a flag is set only
                // when the stored row exists.
                int temp = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_fob"));
                fobIndexChange = temp != fobIndex;
                temp = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_mob_dev"));
                mobDevIndexChange = temp != mobileDeviceIndex;
                temp = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_scene_action"));
                sceneActionIndexChange = temp != localSceneActionIndex;
                temp = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_scene_trigger"));
                sceneTriggerIndexChange = temp != localSceneTriggerIndex;
                cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_user"));
                temp = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_zone"));
                zoneIndexChange = temp != zoneIndex;
                temp = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_pinpad"));
                pinpadIndexChange = temp != pinpadIndex;
                cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_pinger"));
                temp = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_siren"));
                sirenIndexChange = temp != sirenIndex;
                temp = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_scene"));
                // Scenes are reloaded when the scene count changes or when the action or trigger
                // count changed. For example, stored 3/5/2 against reported 3/6/2 for
                // scenes/actions/triggers still reloads scenes.
                sceneIndexChange = !(temp == localSceneIndex
                        && !sceneTriggerIndexChange
                        && !sceneActionIndexChange);
            }
            cursor.close();
        }

        // The new counts are written before any request goes out, so the next message compares
        // against these.
        ContentValues values = new ContentValues();
        values.put("highest_index_fob", fobIndex);
        values.put("highest_index_mob_dev", mobileDeviceIndex);
        values.put("highest_index_pinger", pingerIndex);
        values.put("highest_index_pinpad", pinpadIndex);
        values.put("highest_index_scene", localSceneIndex);
        values.put("highest_index_scene_action", localSceneActionIndex);
        values.put("highest_index_scene_trigger", localSceneTriggerIndex);
        values.put("highest_index_user", userIndex);
        values.put("highest_index_zone", zoneIndex);
        values.put("highest_index_siren", sirenIndex);
        values.put("highest_index_zwave_name", panel.optInt("zwaveNameIndex"));

        // Update only; a missing panel row is not created here.
        resolver.update(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), values, null, null);

        resolver.delete(
                HelixKeyFobsTable.CONTENT_URI,
                "device_id_fkey = ? AND fob_index >= ?",
                new String[]{deviceId, String.valueOf(fobIndex)}
        );
        if (fobIndexChange) {
            int start = 0;
            int end;
            // For fobIndex 14 the batches are 0–5, 6–11 and 12–13. end is inclusive and is capped
            // at fobIndex - 1.
            while (start < fobIndex) {
                end = Math.min(start + 6 - 1, fobIndex - 1);
                HelixRequest.requestKeyfobIds(deviceId, start, end);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                HelixRequest.requestKeyfobStatuses(deviceId, start, end);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                start = 6 + start;
            }
        }

        resolver.delete(
                HelixMobileDevicesTable.CONTENT_URI,
                "device_id_fkey = ? AND mob_dev_index >= ?",
                new String[]{deviceId, String.valueOf(mobileDeviceIndex)}
        );
        // Each batch of six mobile devices sends four requests. For seven devices the batches are
        // 0–5 and 6–6, which means eight sleeps, about one second.
        if (mobDevIndexChange) {
            int start = 0;
            int end;
            while (start < mobileDeviceIndex) {
                end = Math.min(start + 6 - 1,
                        mobileDeviceIndex - 1);
                HelixRequest.requestMobDeviceConfigs(deviceId, start, end);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                HelixRequest.requestMobDeviceStatuses(deviceId, start, end);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                HelixRequest.requestMobDeviceVersions(deviceId, start, end);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                HelixRequest.requestMobDeviceNames(deviceId, start, end);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                start = 6 + start;
            }
        }

        resolver.delete(
                HelixPinpadsTable.CONTENT_URI,
                "device_id_fkey = ? AND pin_pad_index >= ?",
                new String[]{deviceId, String.valueOf(pinpadIndex)}
        );
        if (pinpadIndexChange) {
            int start = 0;
            int end;
            while (start < pinpadIndex) {
                // Pinpads and sirens are requested eight slots per batch, with ids and statuses
                // for each.
                end = Math.min(start + 8 - 1, pinpadIndex - 1);
                HelixRequest.requestPinpadIds(deviceId, start, end);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                HelixRequest.requestPinpadStatuses(deviceId, start, end);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                start = 8 + start;
            }
        }

        resolver.delete(
                HelixSirensTable.CONTENT_URI,
                "device_id_fkey = ? AND siren_index >= ?",
                new String[]{deviceId, String.valueOf(sirenIndex)}
        );
        if (sirenIndexChange) {
            int start = 0;
            int end;
            while (start < sirenIndex) {
                // For sirenIndex 10 the batches are 0–7 and 8–9.
                end = Math.min(start + 8 - 1, sirenIndex - 1);
                HelixRequest.requestSirenIds(deviceId, start, end);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                HelixRequest.requestSirenStatuses(deviceId, start, end);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                start = 8 + start;
            }
        }

        // Zones past the new count are removed again just before zone requests are sent.
        resolver.delete(
                HelixZonesTable.CONTENT_URI,
                "device_id_fkey = ? AND zone_index >= ?",
                new String[]{deviceId, String.valueOf(zoneIndex)}
        );
        if (zoneIndexChange) {
            int start = 0;
            int end;
            while (start < zoneIndex) {
                // Zones go two per batch: for zoneIndex 5 the batches are 0–1, 2–3 and 4–4, with
                // configuration and status requested for each.
                end = Math.min(start + 2 - 1, zoneIndex - 1);
                HelixRequest.requestZoneConfigurations(deviceId, start, end);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                HelixRequest.requestZoneStatuses(deviceId, start, end);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                start = 2 + start;
            }
        }

        // A zero action count deletes every action row for the panel through the plain URI, and no
        // request is sent.
        if (localSceneActionIndex == 0) {
            resolver.delete(
                    HelixSceneActionsTable.CONTENT_URI,
                    "device_id_fkey = ?",
                    new String[]{deviceId}
            );
        } else if (sceneActionIndexChange) {
            // On a change, all action rows are cleared through the "no_notice" path before being
            // re-requested six per batch.
            resolver.delete(
                    Uri.withAppendedPath(HelixSceneActionsTable.CONTENT_URI, "no_notice"),
                    "device_id_fkey = ?",
                    new String[]{deviceId});
            int start = 0;
            int end;
            while (start < localSceneActionIndex) {
                end = Math.min(start + 6 - 1,
                        localSceneActionIndex - 1);
                HelixRequest.requestLocalSceneActions(deviceId, start, end);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                start = 6 + start;
            }
        }

        // Triggers follow the same rule as actions, but are requested four per batch.
        if (localSceneTriggerIndex == 0) {
            resolver.delete(
                    HelixSceneTriggersTable.CONTENT_URI,
                    "device_id_fkey = ?",
                    new String[]{deviceId}
            );
        } else if (sceneTriggerIndexChange) {
            resolver.delete(
                    Uri.withAppendedPath(HelixSceneTriggersTable.CONTENT_URI, "no_notice"),
                    "device_id_fkey = ?",
                    new String[]{deviceId});
            int start = 0;
            int end;
            while (start < localSceneTriggerIndex) {
                end = Math.min(start + 4 - 1,
                        localSceneTriggerIndex - 1);
                HelixRequest.requestLocalSceneTriggers(deviceId, start, end);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                start = 4 + start;
            }
        }

        resolver.delete(
                HelixUsersTable.CONTENT_URI,
                "device_id_fkey = ? AND user_number >= ?",
                new String[]{deviceId, String.valueOf(userIndex)}
        );
        // Users are requested on every call, three per batch: userIndex 8 gives 0–2, 3–5 and 6–7,
        // while 0 sends nothing.
        int start = 0;
        int end;
        while (start < userIndex) {
            end = Math.min(start + 3 - 1, userIndex - 1);
            HelixRequest.requestUsers(deviceId, start, end);
            SystemClock.sleep(COMMAND_SPACING_INTERVAL);
            start = 3 + start;
        }

        // Scenes whose _id is at or past the new count are removed whether or not the counts
        // changed.
        resolver.delete(
                HelixScenesTable.CONTENT_URI,
                "device_id_fkey = ? AND _id >= ?",
                new String[]{deviceId, String.valueOf(localSceneIndex)});
        if (sceneIndexChange) {
            // Marks every remaining scene as not yet seen. Each scene that processLocalScenes
            // receives is set back to 1, and the cleanup scheduled in processEvent deletes the
            // rest.
            values.clear();
            values.put("updated", 0);
            resolver.update(
                    Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, "no_notice"),
                    values, "device_id_fkey = ?",
                    new String[]{deviceId});
            start = 0;
            // Scenes are requested four per batch.
            while (start < localSceneIndex) {
                end = Math.min(start + 4 - 1, localSceneIndex - 1);
                HelixRequest.requestLocalScenes(deviceId, start, end);
                SystemClock.sleep(COMMAND_SPACING_INTERVAL);
                start = 4 + start;
            }
            // With no scenes there is nothing to request, so no scene reply would schedule the
            // cleanup that broadcasts completion; completion is broadcast here instead.
            if (localSceneIndex <= 0) {
                Intent intent = new Intent("ACTION_SCENE_LOADING_COMPLETE");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Writes a full status snapshot onto the panel row, asks for fresh indices when the
     * configuration version changes, and broadcasts an alarm when the panel moves from no alarm
     * into alarm.
     */
    private static void processPanelStatus(String deviceId, JSONObject status) {

        int configVersion = status.optInt("configurationDataVersion");
        // A device with no cached version is compared with a fixed sentinel. A first status with
        // version 3 therefore requests indices and caches 3; a later 3 sends nothing, and a 4
        // requests again.
        Integer tempConfig = sConfigMap.get(deviceId);
        if (configVersion != (tempConfig != null ? tempConfig : 16777215)) {
            HelixRequest.requestHighestUsedIndices(deviceId);
            // The new version is cached right after the request is sent, so a second status with
            // the same version does not repeat the request.
            sConfigMap.put(deviceId, configVersion);
        }

        ContentValues values = new ContentValues();

        values.put("ac_failure",
                status.optBoolean("acFailure"));
        values.put("alarm_panel_cover_tamper",
                status.optBoolean("alarmPanelCoverTamper"));
        values.put("alarm_panel_wall_tamper",
                status.optBoolean("alarmPanelWallTamper"));
        values.put("alarm_report_aborted",
                status.optBoolean("alarmReportAborted"));
        values.put("alarm_report_canceled",
                status.optBoolean("alarmReportCancel"));

        // The alarm type is kept in a variable because the alarm tracking below reads it after the
        // row is written.
        String alarmType = status.optString("alarmType");
        values.put("alarm_type", alarmType);
        values.put("alarm_type_memory",
                status.optString("alarmTypeMemory"));
        values.put("arming_level",
                status.optInt("armingLevel"));
        values.put("arming_no_delay",
                status.optBoolean("armingWithNoDelay"));
        values.put("arming_protest",
                status.optBoolean("armingProtest"));
        values.put("arming_silent",
                status.optBoolean("armingSilent"));
        values.put("battery_missing",
                status.optBoolean("missingBattery"));
        values.put("ble_enroll_enabled",
                status.optBoolean("btleEnrollModeEnabled"));
        values.put("bypassed_zones",
                status.optBoolean("bypassedZones"));
        values.put("chime_mode_enabled",
                status.optBoolean("chimeModeEnabled"));
        values.put("config_data_version",
                configVersion);
        values.put("cs_comm_fail",
                status.optBoolean("csCommFail"));
        values.put("delay_timer",
                status.optInt("entryExitDelayTimer"));
        values.put("enroll_mode_active",
                status.optBoolean("enrollModeActive"));
        values.put("expansion_slot_1_trouble",
                status.optBoolean("expansionSlot1Trouble"));
        values.put("expansion_slot_2_trouble",
                status.optBoolean("expansionSlot2Trouble"));
        values.put("expansion_slot_3_trouble",
                status.optBoolean("expansionSlot3Trouble"));
        values.put("firmware_updating",
                status.optBoolean("firmwareUpdateInProgress"));
        values.put("fire_trouble",
                status.optBoolean("fireTrouble"));
        values.put("helipad_trouble",
                status.optBoolean("helipadTrouble"));
        values.put("keyfob_trouble",
                status.optBoolean("keyfobTrouble"));
        values.put("keypad_lockout",
                status.optBoolean("keypadsLockedOut"));
        values.put("keypad_tamper",
                status.optBoolean("keystrokeTamper"));
        values.put("in_comm_delay",
                status.optBoolean("inCommunicatorDelay"));

        // Entry delay is kept because it counts as an alarm state in the tracking below.
        boolean inEntryDelay = status.optBoolean("inEntryDelay");
        values.put("in_entry_delay",
                inEntryDelay);
        values.put("in_exit_delay",
                status.optBoolean("inExitDelay"));
        values.put("local_security_app_device_trouble",
                status.optBoolean("localSecurityAppDeviceTrouble"));
        values.put("low_battery",
                status.optBoolean("lowBattery"));
        values.put("low_battery_zones",
                status.optBoolean("lowBatteryZones"));
        values.put("onboard_ethernet_trouble",
                status.optBoolean("onboardEthernetTrouble"));
        values.put("open_zones",
                status.optBoolean("openZones"));
        values.put("pinpad_trouble",
                status.optBoolean("pinPadTrouble"));
        values.put("receiver_jam",
                status.optBoolean("receiverJam"));
        values.put("server_comm_fail",
                status.optBoolean("serverCommFail"));
        values.put("siren_trouble",
                status.optBoolean("sirenTroubleCondition"));
        values.put("status_version",
                status.optInt("statusVersion"));
        values.put("supervisory_zones",
                status.optBoolean("supervisoryZones"));
        values.put("tamper_zones",
                status.optBoolean("tamperZones"));
        values.put("trouble_beeps_active",
                status.optBoolean("troubleBeepsActive"));
        values.put("trouble_zones",
                status.optBoolean("troubleZones"));
        values.put("zone_alarm",
                status.optBoolean("zoneAlarm"));

        ContentResolver resolver = App.getInstance().getContentResolver();
        Uri uri = Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId);
        // Same sequence as processPanelDefinition: update, then insert, then update again when the
        // insert yields null.
        int rowsUpdated = resolver.update(uri, values, null, null);
        if (rowsUpdated == 0) {
            values.put("device_id_fkey", deviceId);
            // a row the definition made meanwhile is updated instead
            if (resolver.insert(HelixesTable.CONTENT_URI, values) == null) resolver.update(uri, values, null, null);
        }

        // broadcast only on the transition from no alarm to alarm
        AlarmType alarmTypeValue = AlarmType.getFromValue(alarmType);
        // Only a reported no-alarm outside entry delay records false. Every other status records
        // true.
        if (alarmTypeValue == AlarmType.NO_ALARM && !inEntryDelay) {
            sAlarmMap.put(deviceId, false);
        } else {
            // Broadcasts only when the recorded state is false. For the sequence no-alarm, alarm,
            // alarm, one broadcast is sent; when the first status after start is already an alarm,
            // the state is absent and nothing is sent.
            Boolean tempAlarm = sAlarmMap.get(deviceId);
            if (tempAlarm != null && !tempAlarm) {
                Intent intent = new Intent("ACTION_ALARM_RECEIVED");
                intent.putExtra("deviceId", deviceId);
                intent.putExtra("category", "security");
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
            }
            sAlarmMap.put(deviceId, true);
        }
    }

    /**
     * Upserts one pinpad slot by device id and pin_pad_index, storing its id as even-length
     * upper-case hex and its type. An id that is 0 or missing writes nothing.
     */
    private static void processPinpadIds(String deviceId, long pinpadIndex, JSONObject item) {

        ContentValues values = new ContentValues();
        int pinpadId = item.optInt("id");
        if (pinpadId == 0) {
            return;
        }
        String pinpadIdHex = Integer.toHexString(pinpadId).toUpperCase();
        // For example, 4095 gives "FFF", which is padded to "0FFF".
        String paddedPinpadId = (pinpadIdHex.length() % 2 == 1) ? "0" + pinpadIdHex : pinpadIdHex;
        values.put("_id", paddedPinpadId);
        String typeColumn = "pin_pad_type";
        String pinpadType = item.optString("deviceType");
        values.put(typeColumn, pinpadType);
        ContentResolver resolver = App.getInstance().getContentResolver();
        // The update also rewrites _id, so a slot that gets a new pinpad keeps one row.
        int rowsUpdated = resolver.update(
                HelixPinpadsTable.CONTENT_URI, values,
                "device_id_fkey = ? AND pin_pad_index = ?",
                new String[]{deviceId, String.valueOf(pinpadIndex)});
        if (rowsUpdated == 0) {
            values.put("pin_pad_index", pinpadIndex);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixPinpadsTable.CONTENT_URI, values);
        }
    }

    /**
     * Same upsert as pinpads, keyed by device id and siren_index, storing the hex id and siren
     * type; an id of 0 skips the slot.
     */
    private static void processSirenIds(String deviceId, long sirenIndex, JSONObject item) {

        ContentValues values = new ContentValues();
        int sirenId = item.optInt("id");
        if (sirenId == 0) {
            return;
        }
        String sirenIdHex = Integer.toHexString(sirenId).toUpperCase();
        String paddedSirenId = (sirenIdHex.length() % 2 == 1) ? "0" + sirenIdHex : sirenIdHex;
        values.put("_id", paddedSirenId);
        String typeColumn = "siren_type";
        String sirenType = item.optString("deviceType");
        values.put(typeColumn, sirenType);
        ContentResolver resolver = App.getInstance().getContentResolver();
        int rowsUpdated = resolver.update(
                HelixSirensTable.CONTENT_URI, values,
                "device_id_fkey = ? AND siren_index = ?",
                new String[]{deviceId, String.valueOf(sirenIndex)});
        // When the update matched no row, the index and device id are added and the row is
        // inserted.
        if (rowsUpdated == 0) {
            values.put("siren_index", sirenIndex);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixSirensTable.CONTENT_URI, values);
        }
    }

    /**
     * Writes one user's settings onto an existing row matched by device id and user_number. No row
     * is inserted, so this relies on the users table already holding that number.
     */
    private static void processUserConfiguration(String deviceId, long userNumber, JSONObject item) {

        ContentValues values = new ContentValues();
        String username = item.optString("userName");
        // An empty user name is stored as SQL null rather than as empty text.
        if (TextUtils.isEmpty(username)) {
            values.putNull("username");
        } else {
            values.put("username", username);
        }
        String displayName = item.optString("displayName");
        if (!TextUtils.isEmpty(displayName)) {
            // Splits the display name on single spaces: "Alpha Beta Gamma" gives first name
            // "Alpha" and last name "Gamma", and middle words are dropped. A one-word name sets
            // only first_name and leaves last_name as it was.
            String[] nameSplit = displayName.split(" ");
            if (nameSplit.length >= 1) {
                values.put("first_name", nameSplit[0]);
            }
            if (nameSplit.length >= 2) {
                values.put("last_name", nameSplit[nameSplit.length - 1]);
            }
        }
        values.put("fob_id_fkey",
                item.optInt("userFobNumber") - 1);
        // The panel's arming flags map to levels in order: disarm to 1, stay to 2, night to 3,
        // away to 4, allOff to 5, and level6 to level8 to 6 to 8.
        values.put("can_arm_level_1",
                item.optBoolean("disarm"));
        values.put("can_arm_level_2",
                item.optBoolean("stay"));
        values.put("can_arm_level_3",
                item.optBoolean("night"));
        values.put("can_arm_level_4",
                item.optBoolean("away"));
        values.put("can_arm_level_5",
                item.optBoolean("allOff"));
        values.put("can_arm_level_6",
                item.optBoolean("level6"));
        values.put("can_arm_level_7",
                item.optBoolean("level7"));
        values.put("can_arm_level_8",
                item.optBoolean("level8"));
        values.put("can_bypass_zones",
                item.optBoolean("bypassZones"));
        values.put("can_edit_user_creds",
                item.optBoolean("editUserCredentials"));
        values.put("is_dealer",
                item.optBoolean("dealer"));
        values.put("is_installer",
                item.optBoolean("installer"));
        values.put("is_master",
                item.optBoolean("master"));
        values.put("is_system",
                item.optBoolean("systemTest"));

        String password = item.optString("userPassword");
        // The password is passed through EncryptionManager.encrypt before it is stored; an empty
        // one is stored as null.
        if (TextUtils.isEmpty(password)) {
            values.putNull("password");
        } else {
            values.put("password", EncryptionManager.encrypt(password));
        }
        JSONArray pinJsonArray = item.optJSONArray("userPin");
        if (pinJsonArray == null || pinJsonArray.length() == 0) {
            values.putNull("pin");
        } else {
            try {
                // join("") quotes string elements and prints null elements as "null", so both are
                // removed. [1, 2, null, 4] gives "124", and ["1", "2"] gives "12".
                String pinRaw = pinJsonArray.join("").replace("null", "").replace("\"", "");
                values.put("pin", EncryptionManager.encrypt(pinRaw));
            } catch (Exception e) {
                e.printStackTrace();
                values.putNull("pin");
            }
        }

        App.getInstance().getContentResolver().update(HelixUsersTable.CONTENT_URI, values,
                "device_id_fkey = ? AND user_number = ?",
                new String[]{deviceId, String.valueOf(userNumber)});
    }

    /**
     * Copies virtual keypad LED states and the two display lines onto the row in the devices
     * table, not the panel table.
     */
    private static void processVirtualKeypadOutput(String deviceId, JSONObject item) {

        ContentValues values = new ContentValues();

        values.put("led_ready",
                item.optBoolean("ready"));
        values.put("led_armed",
                item.optBoolean("armed"));
        values.put("led_power",
                item.optBoolean("power"));
        values.put("led_fire",
                item.optBoolean("fire"));
        values.put("led_bypass",
                item.optBoolean("bypass"));
        values.put("led_cancel",
                item.optBoolean("cancel"));
        values.put("led_chime",
                item.optBoolean("chime"));
        values.put("led_exit",
                item.optBoolean("exit"));
        values.put("led_stay",
                item.optBoolean("stay"));
        // The trouble LED is read from the "status" key.
        values.put("led_trouble",
                item.optBoolean("status"));
        String display = item.optString("display");
        if (!TextUtils.isEmpty(display)) {
            // The display is trimmed before splitting, so a blank display clears both lines.
            display = display.trim();
        }
        if (TextUtils.isEmpty(display)) {
            values.putNull("lcd_bottom");
            values.putNull("lcd_top");
        } else {
            // Splits on CRLF and uses only the first two lines, each trimmed. "READY  \r\n  Zone 1
            // open" gives top "READY" and bottom "Zone 1 open"; a single line clears the bottom.
            String[] fromString = display.split("\r\n");
            if (fromString.length > 0) {
                values.put("lcd_top", fromString[0].trim());
                if (fromString.length > 1) {
                    values.put("lcd_bottom", fromString[1].trim());
                } else {
                    values.putNull("lcd_bottom");
                }
            } else {
                values.putNull("lcd_bottom");
                values.putNull("lcd_top");
            }
        }

        App.getInstance().getContentResolver().update(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), values, null, null);
    }

    /**
     * Applies supervision and trouble flags to existing key fob rows matched by fob_index; items
     * without an index or value object are skipped. fob_seq_sync is read from the
     * sirenSeqOutOfSync key, and a missing signal level is stored as NaN.
     */
    private static void processWirelessKeyfobStatus(String deviceId, JSONArray items) {

        JSONObject item;
        JSONObject statusJson;
        for (int i = 0; i < items.length(); i++) {
            item = items.optJSONObject(i);
            if (item == null) continue;
            int idx = item.optInt("index", -1);
            if (idx == -1) continue;
            statusJson = item.optJSONObject("value");
            if (statusJson == null) continue;

            ContentValues values = new ContentValues();

            values.put("ac_fail",
                    statusJson.optBoolean("acFail"));
            values.put("low_batt",
                    statusJson.optBoolean("lowBattery"));
            values.put("panel_seq_sync",
                    statusJson.optBoolean("panelSeqOutOfSync"));
            values.put("power_up",
                    statusJson.optBoolean("powerUp"));
            values.put("receiver_sup_fail",
                    statusJson.optBoolean("sirenReceiverSupFail"));
            values.put("signal_level",
                    statusJson.optDouble("signalLevel"));
            values.put("fob_seq_sync",
                    statusJson.optBoolean("sirenSeqOutOfSync"));
            values.put("superv_fail",
                    statusJson.optBoolean("supFail"));
            values.put("tamper",
                    statusJson.optBoolean("tamper"));

            // Update only; fob rows are created by processKeyFobIds.
            App.getInstance().getContentResolver().update(
                    HelixKeyFobsTable.CONTENT_URI, values,
                    "device_id_fkey = ? AND fob_index = ?",
                    new String[]{deviceId, String.valueOf(idx)});
        }
    }

    /**
     * Same mapping as fob status, applied to pinpad rows by pin_pad_index; the sequence flag is
     * again read from sirenSeqOutOfSync.
     */
    private static void processWirelessPinpadStatus(String deviceId, JSONArray items) {

        JSONObject item;
        JSONObject statusJson;
        for (int i = 0; i < items.length(); i++) {
            item = items.optJSONObject(i);
            if (item == null) continue;
            int idx = item.optInt("index", -1);
            if (idx == -1) continue;
            statusJson = item.optJSONObject("value");
            if (statusJson == null) continue;

            ContentValues values = new ContentValues();

            values.put("ac_fail",
                    statusJson.optBoolean("acFail"));
            values.put("low_batt",
                    statusJson.optBoolean("lowBattery"));
            values.put("panel_seq_sync",
                    statusJson.optBoolean("panelSeqOutOfSync"));
            values.put("power_up",
                    statusJson.optBoolean("powerUp"));
            values.put("receiver_sup_fail",
                    statusJson.optBoolean("sirenReceiverSupFail"));
            values.put("signal_level",
                    statusJson.optDouble("signalLevel"));
            values.put("pin_pad_seq_sync",
                    statusJson.optBoolean("sirenSeqOutOfSync"));
            values.put("superv_fail",
                    statusJson.optBoolean("supFail"));
            values.put("tamper",
                    statusJson.optBoolean("tamper"));

            App.getInstance().getContentResolver().update(
                    HelixPinpadsTable.CONTENT_URI, values,
                    "device_id_fkey = ? AND pin_pad_index = ?",
                    new String[]{deviceId, String.valueOf(idx)});
        }
    }

    /**
     * Same mapping again, applied to siren rows by siren_index.
     */
    private static void processWirelessSirenStatus(String deviceId, JSONArray items) {

        JSONObject item;
        JSONObject statusJson;
        for (int i = 0; i < items.length(); i++) {
            item = items.optJSONObject(i);
            if (item == null) continue;
            int idx = item.optInt("index", -1);
            if (idx == -1) continue;
            statusJson = item.optJSONObject("value");
            if (statusJson == null) continue;

            ContentValues values = new ContentValues();

            values.put("ac_fail",
                    statusJson.optBoolean("acFail"));
            values.put("low_batt",
                    statusJson.optBoolean("lowBattery"));
            values.put("panel_seq_sync",
                    statusJson.optBoolean("panelSeqOutOfSync"));
            values.put("power_up",
                    statusJson.optBoolean("powerUp"));
            values.put("receiver_sup_fail",
                    statusJson.optBoolean("sirenReceiverSupFail"));
            values.put("signal_level",
                    statusJson.optDouble("signalLevel"));
            values.put("siren_seq_sync",
                    statusJson.optBoolean("sirenSeqOutOfSync"));
            values.put("superv_fail",
                    statusJson.optBoolean("supFail"));
            values.put("tamper",
                    statusJson.optBoolean("tamper"));

            App.getInstance().getContentResolver().update(
                    HelixSirensTable.CONTENT_URI, values,
                    "device_id_fkey = ? AND siren_index = ?",
                    new String[]{deviceId, String.valueOf(idx)});
        }
    }

    private static void processZoneOptions(String deviceId, long zoneIndex, JSONObject item) {

        // Negative indices are ignored.
        if (zoneIndex < 0) {
            return;
        }

        ContentResolver resolver = App.getInstance().getContentResolver();

        ContentValues values = new ContentValues();

        values.put("alarm_report_delay_enabled",
                item.optBoolean("alarmReportDelayEnabled"));
        values.put("alarm_type",
                item.optString("alarmType"));
        values.put("bypass_allowed",
                item.optBoolean("bypassAllowed"));
        values.put("chime_close",
                item.optBoolean("chimeClose"));
        values.put("chime_open",
                item.optBoolean("chimeOpen"));
        values.put("restoral_report_needed",
                item.optBoolean("restoralReportNeeded"));
        values.put("siren_type",
                item.optString("sirenType"));
        values.put("supervision_type",
                item.optString("supervisionType"));

        // The row is addressed by the path <device-zones>/<deviceId>/zoneIndex/<index>. This is
        // update only, so options land only on zones already written by processZoneConfigurations.
        Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId);
        uri = Uri.withAppendedPath(uri, "zoneIndex");
        resolver.update(
                Uri.withAppendedPath(uri, String.valueOf(zoneIndex)), values, null, null);
    }

    /**
     * Writes one zone's live status onto an existing zone row, addressed by device id and zone
     * index. No row is inserted.
     */
    private static void processZoneStatus(String deviceId, long zoneIndex, JSONObject item) {

        ContentValues values = new ContentValues();

        values.put("ac_fail",
                item.optBoolean("acFail"));
        values.put("alarm",
                item.optBoolean("alarm"));
        values.put("alarm_memory",
                item.optBoolean("alarmMemory"));
        values.put("bypassed",
                item.optBoolean("bypassed"));
        values.put("device_type_data",
                item.optInt("deviceTypeData"));
        // optString turns a nested data object into its JSON text; "{}" is stored only when the
        // field is absent or null.
        values.put("device_data",
                item.optString("data", "{}"));
        values.put("entry_delay",
                item.optBoolean("entryDelay"));
        values.put("general_trouble",
                item.optBoolean("generalTrouble"));
        values.put("high_temp",
                item.optBoolean("highTemperature"));
        values.put("low_battery_trouble",
                item.optBoolean("lowBatteryTrouble"));
        values.put("low_temp",
                item.optBoolean("lowTemperature"));
        values.put("momentary_open",
                item.optBoolean("momentaryOpen"));
        values.put("nano_low_temp",
                item.optBoolean("nanoLowTemp"));
        values.put("open",
                item.optBoolean("open"));
        values.put("protesting",
                item.optBoolean("protesting"));
        values.put("report_code",
                item.optBoolean("reportCode"));
        values.put("sensor_eol_trouble",
                item.optBoolean("sensorEolTrouble"));
        values.put("sensor_malfunction_trouble",
                item.optBoolean("sensorMalfunctionTrouble"));
        values.put("seq_num_out_of_sync",
                item.optBoolean("seqNumOutOfSync"));
        values.put("signal_level",
                item.optInt("signalLevel"));
        values.put("supervisory_received",
                item.optBoolean("supervisoryRecevied"));
        values.put("supervisory_trouble",
                item.optBoolean("supervisoryTrouble"));
        values.put("tamper",
                item.optBoolean("tamper"));
        values.put("test_button",
                item.optBoolean("testButton"));

        // Uses the same device/zoneIndex/index path as the option and configuration writes.
        Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId);
        uri = Uri.withAppendedPath(uri, "zoneIndex");
        uri = Uri.withAppendedPath(uri, String.valueOf(zoneIndex));
        App.getInstance().getContentResolver().update(uri, values, null, null);
    }

    /**
     * Entry point for one panel message. It needs a deviceId and a data object, then branches on
     * data.cmdrsp: "nak", "sendMfd", "virtualKeypadOutput" or "sendLocalZwave". Any other value is
     * ignored. Everything runs on the calling thread, including the sleeps in processPanelIndices.
     */
    public static void processEvent(JSONObject event) {

        String deviceId = event.optString("deviceId");
        JSONObject data = event.optJSONObject("data");
        // A message without a device id or data object is dropped.
        if (TextUtils.isEmpty(deviceId) || data == null) return;

        String cmdResponse = data.optString("cmdrsp");
        if (TextUtils.isEmpty(cmdResponse)) {
            return;
        }
        if (cmdResponse.equals("nak")) {
            JSONObject payload = data.optJSONObject("payload");
            if (payload == null) {
                return;
            }
            processNak(deviceId, payload);
        } else if (cmdResponse.equals("sendMfd")) {
            JSONArray items = data.optJSONArray("payload");
            if (items == null) {
                return;
            }
            String name;
            JSONArray items2;
            JSONObject value;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item == null) continue;
                name = item.optString("name");
                if (TextUtils.isEmpty(name)) continue;
                if (name.equals("panelStatus")) {
                    value = item.optJSONObject("value");
                    if (value == null) continue;
                    processPanelStatus(deviceId, value);
                } else if (name.equals("armingLevelName")) {
                    items2 = item.optJSONArray("items");
                    // An empty names list is skipped, which leaves stored names unchanged.
                    if (items2 == null || items2.length() == 0) continue;
                    processArmingLevelNames(deviceId, items2);
                } else if (name.equals("armingOptionsSupportedByArmingLevel")) {
                    items2 = item.optJSONArray("items");
                    // Unlike names, an empty options list is still processed and clears the stored
                    // options to "[]".
                    if (items2 == null) continue;
                    processArmingLevelOptions(deviceId, items2);
                } else if (name.equals("panelDefinition")) {
                    value = item.optJSONObject("value");
                    if (value == null) continue;
                    processPanelDefinition(deviceId, value);
                } else if (name.equals("protestReasons")) {
                    value = item.optJSONObject("value");
                    if (value == null) continue;
                    items2 = value.optJSONArray("reasons");
                    if (items2 == null || items2.length() == 0) continue;
                    processProtestReasons(deviceId, items2);
                } else if (name.equals("gatewayVersions")) {
                    value = item.optJSONObject("value");
                    if (value == null) continue;
                    processGatewayVersions(deviceId, value);
                } else if (name.equals("highestUsedIndexes")) {
                    value = item.optJSONObject("value");
                    if (value == null) continue;
                    processPanelIndices(deviceId, value);
                } else if (name.equals("keyfobStatus")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null || item.length() == 0) continue;
                    processWirelessKeyfobStatus(deviceId, items2);
                } else if (name.equals("mobileDeviceStatus")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null || item.length() == 0) continue;
                    processMobDeviceStatus(deviceId, items2);
                } else if (name.equals("mobileDeviceVersions")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null || item.length() == 0) continue;
                    processMobDeviceVersions(deviceId, items2);
                } else if (name.equals("wifiCreds1")) {
                    value = item.optJSONObject("value");
                    if (value == null) continue;
                    // The boolean tells the handler whether this is the first or the second set of
                    // credentials.
                    processWifiCreds(deviceId, value, true);
                } else if (name.equals("wifiCreds2")) {
                    value = item.optJSONObject("value");
                    if (value == null) continue;
                    processWifiCreds(deviceId, value, false);
                } else if (name.equals("wirelessPinpadStatus")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null || item.length() == 0) continue;
                    processWirelessPinpadStatus(deviceId, items2);
                } else if (name.equals("wirelessSirenStatus")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null || item.length() == 0) continue;
                    processWirelessSirenStatus(deviceId, items2);
                } else if (name.equals("expansionSlot3ModuleInfo")) {
                    value = item.optJSONObject("value");
                    if (value == null) continue;
                    processExpModule3Info(deviceId, value);
                } else if (name.equals("timeOptions")) {
                    value = item.optJSONObject("value");
                    if (value == null) continue;
                    int offset = value.optInt("timeZoneOffsetFromGmt");
                    // DST counts as enabled only when the value is exactly 1; 0, 2 or a missing
                    // value give false.
                    boolean dstEnabled = value.optInt("daylightSavingEna") == 1;

                    ContentValues values = new ContentValues();
                    values.put("timezone_offset", offset);
                    values.put("dst_enabled", dstEnabled);

                    App.getInstance().getContentResolver()
                            .update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId),
                                    values, null, null);
                } else if (name.equals("duressPin")) {
                    value = item.optJSONObject("value");
                    if (value == null) {
                        continue;
                    }
                    // An empty key code list skips the item and leaves the stored duress pin as it
                    // is.
                    items2 = value.optJSONArray("keypadKeyCodes");
                    if (items2 == null || items2.length() == 0) continue;

                    ContentValues values = new ContentValues();
                    try {
                        // Joined like a user pin: ["1", "2", null] gives "12". If nothing is left,
                        // the duress pin is cleared.
                        String pinRaw = items2.join("").replace("\"", "").replace("null", "");
                        if (TextUtils.isEmpty(pinRaw)) {
                            values.putNull("duress_pin");
                        } else {
                            values.put("duress_pin",
                                    EncryptionManager.encrypt(pinRaw));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        values.putNull("duress_pin");
                    }

                    App.getInstance().getContentResolver()
                            .update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId),
                                    values, null, null);
                } else if (name.equals("locationCoordinates")) {
                    value = item.optJSONObject("value");
                    if (value == null) continue;
                    processLocationInfo(deviceId, value);
                } else if (name.equals("localScenes")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null) continue;
                    // A list of scene indices is coming, so any pending cleanup for this panel is
                    // cancelled. Otherwise it could delete scenes before their details arrive.
                    Future<?> pendingCleanup = sSceneFutures.remove(deviceId);
                    if (pendingCleanup != null) {
                        pendingCleanup.cancel(true);
                        // Cancelling with interrupt, then purge, clears the cancelled task from
                        // the executor's queue.
                        App.sScheduledExecutor.purge();
                    }
                    for (int j = 0; j < items2.length(); j++) {
                        JSONObject oneItem = items2.optJSONObject(j);
                        if (oneItem != null) {
                            int idx = oneItem.optInt("index");
                            // Each scene is requested on its own (start equals end); an entry
                            // without an index asks for slot 0.
                            HelixRequest.requestLocalScenes(deviceId, idx, idx);
                        }
                    }
                } else if (name.equals("localScenesId")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null) continue;
                    // Cancels a cleanup pending from an earlier batch before this batch marks its
                    // scenes as seen.
                    Future<?> pendingBefore = sSceneFutures.remove(deviceId);
                    if (pendingBefore != null) {
                        pendingBefore.cancel(true);
                        App.sScheduledExecutor.purge();
                    }
                    for (int j = 0; j < items2.length(); j++) {
                        JSONObject oneItem = items2.optJSONObject(j);
                        if (oneItem != null) {
                            int idx = oneItem.optInt("index");
                            JSONObject values = oneItem.optJSONObject("value");
                            if (values == null) continue;
                            processLocalScenes(deviceId, idx, values);
                        }
                    }
                    // Checks again after writing, because another thread may have scheduled a
                    // cleanup while this batch was being stored.
                    Future<?> pendingAfter = sSceneFutures.remove(deviceId);
                    if (pendingAfter != null) {
                        pendingAfter.cancel(true);
                        App.sScheduledExecutor.purge();
                    }
                    // once no more scenes arrive, drop the ones the panel no longer reported
                    Runnable sceneRunner = () -> {
                        // Deletes the scenes still marked 0, which were not reported since
                        // processPanelIndices reset the flags, then broadcasts that loading is
                        // complete.
                        App.getInstance().getContentResolver().delete(
                                Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, "no_notice"),
                                "device_id_fkey = ? AND updated = 0",
                                new String[]{deviceId});
                        Intent intent = new Intent("ACTION_SCENE_LOADING_COMPLETE");
                        intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
                        sSceneRunner = null;
                    };
                    sSceneRunner = sceneRunner;
                    // Each batch pushes the cleanup back to two seconds after itself. Batches at
                    // 0, 0.5 and 1.0 s lead to one cleanup at about 3.0 s.
                    Future<?> previousCleanup = sSceneFutures.put(deviceId,
                            App.sScheduledExecutor.schedule(
                                    sceneRunner, 2000L, TimeUnit.MILLISECONDS));
                    // put returns a task another thread stored in between, and that task is
                    // cancelled so only the newest one runs.
                    if (previousCleanup != null) {
                        previousCleanup.cancel(true);
                        App.sScheduledExecutor.purge();
                    }
                } else if (name.equals("localSceneActions")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null) continue;
                    for (int j = 0; j < items2.length(); j++) {
                        JSONObject oneItem = items2.optJSONObject(j);
                        if (oneItem != null) {
                            // A missing index gives slot 0.
                            int idx = oneItem.optInt("index");
                            JSONObject values = oneItem.optJSONObject("value");
                            if (values == null) continue;
                            processLocalSceneActions(deviceId, idx, values);
                        }
                    }
                } else if (name.equals("localSceneTriggers")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null) continue;
                    for (int j = 0; j < items2.length(); j++) {
                        JSONObject oneItem = items2.optJSONObject(j);
                        if (oneItem != null) {
                            int idx = oneItem.optInt("index");
                            JSONObject values = oneItem.optJSONObject("value");
                            if (values == null) continue;
                            processLocalSceneTriggers(deviceId, idx, values);
                        }
                    }
                } else if (name.equals("userConfigurationAll")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null) continue;
                    for (int j = 0; j < items2.length(); j++) {
                        JSONObject oneItem = items2.optJSONObject(j);
                        if (oneItem != null) {
                            // The user index is read as a long and becomes the user_number matched
                            // by processUserConfiguration.
                            long idx = oneItem.optLong("index");
                            value = oneItem.optJSONObject("value");
                            if (value == null) continue;
                            processUserConfiguration(deviceId, idx, value);
                        }
                    }
                } else if (name.equals("zoneConfiguration")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null) continue;
                    for (int j = 0; j < items2.length(); j++) {
                        JSONObject oneItem = items2.optJSONObject(j);
                        if (oneItem != null) {
                            long idx = oneItem.optLong("index");
                            value = oneItem.optJSONObject("value");
                            if (value == null) continue;
                            // Goes through the public zone configuration writer, which can also
                            // delete a slot whose id is 0.
                            processZoneConfigurations(deviceId, idx, value);
                        }
                    }
                } else if (name.equals("zoneOptions")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null) continue;
                    for (int j = 0; j < items2.length(); j++) {
                        JSONObject oneItem = items2.optJSONObject(j);
                        if (oneItem != null) {
                            long idx = oneItem.optLong("index");
                            value = oneItem.optJSONObject("value");
                            if (value == null) continue;
                            processZoneOptions(deviceId, idx, value);
                        }
                    }
                } else if (name.equals("fobId")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null) continue;
                    for (int j = 0; j < items2.length(); j++) {
                        JSONObject oneItem = items2.optJSONObject(j);
                        if (oneItem != null) {
                            long idx = oneItem.optLong("index");
                            value = oneItem.optJSONObject("value");
                            if (value == null) continue;
                            processKeyFobIds(deviceId, idx, value);
                        }
                    }
                } else if (name.equals("wirelessPinpadConfig")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null) continue;
                    for (int j = 0; j < items2.length(); j++) {
                        JSONObject oneItem = items2.optJSONObject(j);
                        if (oneItem != null) {
                            long idx = oneItem.optLong("index");
                            value = oneItem.optJSONObject("value");
                            if (value == null) continue;
                            processPinpadIds(deviceId, idx, value);
                        }
                    }
                } else if (name.equals("wirelessSirenConfig")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null) continue;
                    for (int j = 0; j < items2.length(); j++) {
                        JSONObject oneItem = items2.optJSONObject(j);
                        if (oneItem != null) {
                            long idx = oneItem.optLong("index");
                            value = oneItem.optJSONObject("value");
                            if (value == null) continue;
                            processSirenIds(deviceId, idx, value);
                        }
                    }
                } else if (name.equals("mobileDeviceConfig")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null) continue;
                    for (int j = 0; j < items2.length(); j++) {
                        JSONObject oneItem = items2.optJSONObject(j);
                        if (oneItem != null) {
                            long idx = oneItem.optLong("index");
                            value = oneItem.optJSONObject("value");
                            if (value == null) continue;
                            processMobileDeviceConfigs(deviceId, idx, value);
                        }
                    }
                } else if (name.equals("mobileDeviceName")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null) continue;
                    for (int j = 0; j < items2.length(); j++) {
                        JSONObject oneItem = items2.optJSONObject(j);
                        if (oneItem != null) {
                            long idx = oneItem.optLong("index");
                            String tempNameStr = oneItem.optString("value");
                            if (TextUtils.isEmpty(tempNameStr)) continue;

                            ContentValues values = new ContentValues();
                            values.put("mob_dev_name", tempNameStr);

                            int rowsUpdated = App.getInstance().getContentResolver()
                                    .update(HelixMobileDevicesTable.CONTENT_URI, values,
                                            "device_id_fkey = ? AND mob_dev_index = ?",
                                            new String[]{deviceId, String.valueOf(idx)});
                            if (rowsUpdated == 0) {
                                // The long index is narrowed to int to fit the request signature.
                                HelixRequest.requestMobDeviceConfigs(deviceId,
                                        (int) idx, (int) idx);
                            }
                        }
                    }
                } else if (name.equals("zoneStatus")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null) continue;
                    for (int j = 0; j < items2.length(); j++) {
                        JSONObject oneItem = items2.optJSONObject(j);
                        if (oneItem != null) {
                            long idx = oneItem.optLong("index");
                            value = oneItem.optJSONObject("value");
                            if (value == null) continue;
                            processZoneStatus(deviceId, idx, value);
                        }
                    }
                } else if (name.equals("zwaveDeviceNames")) {
                    items2 = item.optJSONArray("items");
                    if (items2 == null) continue;

                    ContentResolver resolver = App.getInstance().getContentResolver();

                    for (int j = 0; j < items2.length(); j++) {
                        JSONObject oneItem = items2.optJSONObject(j);
                        if (oneItem != null) {
                            int idx = oneItem.optInt("index");

                            String nodeName = oneItem.optString("value");
                            // An empty name skips the node and leaves its stored name unchanged.
                            if (TextUtils.isEmpty(nodeName)) continue;

                            String nodeName2 = nodeName.trim();
                            // A name made only of whitespace is not stored; instead the panel is
                            // asked to rename the node to a default label.
                            if (TextUtils.isEmpty(nodeName2)) {
                                setDefaultZwaveNodeName(deviceId, idx);
                                continue;
                            }

                            ContentValues values = new ContentValues();
                            values.put("friendly_name", nodeName2);

                            resolver.update(
                                    Uri.withAppendedPath(
                                            ZWaveDevicesTable.CONTENT_URI, "no_notice"),
                                    values,
                                    "device_id_fkey = ? AND _id = ?",
                                    new String[]{deviceId, String.valueOf(idx)});
                        }
                    }
                    // One notification covers all the rows updated in the loop above.
                    resolver.notifyChange(ZWaveDevicesTable.CONTENT_URI, null);
                }
            }
        } else if (cmdResponse.equals("virtualKeypadOutput")) {
            JSONObject payload = data.optJSONObject("payload");
            if (payload == null) {
                return;
            }
            processVirtualKeypadOutput(deviceId, payload);
        } else if (cmdResponse.equals("sendLocalZwave")) {
            JSONArray items = data.optJSONArray("payload");
            if (items == null) {
                return;
            }
            for (int i = 0; i < items.length(); i++) {
                // Each element goes to the Z-Wave handler as returned by optJSONObject, which
                // gives null for entries that are not objects.
                ZWaveResponse.processZwaveMessage(deviceId, items.optJSONObject(i));
            }
        }
    }

    private static void processProtestReasons(String deviceId, JSONArray items) {

    }

    private static void processWifiCreds(String deviceId, JSONObject item, boolean first) {

    }

    /**
     * Public writer for one zone's configuration, addressed by device id and zone index. Negative
     * indices are ignored. An id of 0 or a missing id deletes that slot. Otherwise the zone's
     * fields are upserted, and the panel's zone id is written only when a new row is inserted.
     */
    public static void processZoneConfigurations(String deviceId, long zoneIndex, JSONObject item) {

        if (zoneIndex < 0) {
            return;
        }

        ContentResolver resolver = App.getInstance().getContentResolver();

        Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, deviceId);

        int zoneId = item.optInt("id", 0);
        // optInt falls back to 0, so a zone entry without an id also removes the stored zone at
        // that index.
        if (zoneId == 0) {
            resolver.delete(
                    Uri.withAppendedPath(Uri.withAppendedPath(uri, "zoneIndex"),
                            String.valueOf(zoneIndex)), null, null);
            return;
        }

        ContentValues values = new ContentValues();

        values.put("active_level_0",
                item.optBoolean("activeLevel0"));
        values.put("active_level_1",
                item.optBoolean("activeLevel1"));
        values.put("active_level_2",
                item.optBoolean("activeLevel2"));
        values.put("active_level_3",
                item.optBoolean("activeLevel3"));
        values.put("active_level_4",
                item.optBoolean("activeLevel4"));
        values.put("active_level_5",
                item.optBoolean("activeLevel5"));
        values.put("active_level_6",
                item.optBoolean("activeLevel6"));
        values.put("active_level_7",
                item.optBoolean("activeLevel7"));
        values.put("alarm_report_delay_enabled",
                item.optBoolean("alarmReportDelayEnabled"));
        values.put("alarm_type",
                item.optString("alarmType"));
        values.put("auto_bypass_enabled",
                item.optBoolean("autoBypassEnabled"));
        values.put("bypass_allowed",
                item.optBoolean("bypassAllowed"));
        values.put("chime_close",
                item.optBoolean("chimeClose"));
        values.put("chime_open",
                item.optBoolean("chimeOpen"));
        values.put("cross_zoning_enabled",
                item.optBoolean("crossZoningEnabled"));
        values.put("device_type",
                item.optString("deviceType"));
        values.put("entry_delay_type",
                item.optString("entryDelayType"));
        values.put("fire_alarm_verify",
                item.optBoolean("fireAlarmVerify"));
        values.put("follower_zone",
                item.optBoolean("followerZone"));
        values.put("input_index",
                item.optInt("inputIndex"));
        values.put("low_battery_detect_enabled",
                item.optBoolean("lowBatteryDetectionEnabled"));
        values.put("report_code",
                item.optInt("reportCode"));
        values.put("restoral_report_needed",
                item.optBoolean("restoralReportNeeded"));
        values.put("siren_type",
                item.optString("sirenType"));
        values.put("supervision_type",
                item.optString("supervisionType"));
        values.put("swinger_bypass_threshold",
                item.optInt("swingerBypassThreshold"));
        values.put("tamper_alarm",
                item.optBoolean("tamperAlarm"));
        values.put("tamper_detection_enabled",
                item.optBoolean("tamperDetectionEnabled"));
        values.put("zone_inactive",
                item.optBoolean("zoneInactive"));

        // The name is trimmed before the empty check, so a blank name like "   " also falls back
        // to the default.
        String inputName = item.optString("zoneName").trim();
        if (TextUtils.isEmpty(inputName)) {
            // The default comes from the zone_name_default resource, formatted with the zone
            // index.
            inputName = App.getInstance().getString(R.string.zone_name_default, zoneIndex);
        }
        values.put("name", inputName);
        values.put("zone_source",
                item.optInt("zoneSource"));

        Uri indexUri = Uri.withAppendedPath(
                uri, "zoneIndex");

        // The update targets the device/zoneIndex/index path; when it matches nothing, the insert
        // through the base URI supplies _id from the zone id, the index and the device id.
        int rowsUpdated = resolver.update(
                Uri.withAppendedPath(indexUri, String.valueOf(zoneIndex)), values, null, null);
        if (rowsUpdated == 0) {
            values.put("_id", zoneId);
            values.put("zone_index", zoneIndex);
            values.put("device_id_fkey", deviceId);
            resolver.insert(HelixZonesTable.CONTENT_URI, values);
        }
    }

    /**
     * Picks a type label for a Z-Wave node from the URI that ZWaveResponseUtil returns: light,
     * lock or thermostat, otherwise the unknown-device string. It appends a space and the index,
     * so lock node 7 gets the lock label followed by " 7", and asks the panel to rename the node.
     * No row is written here.
     */
    private static void setDefaultZwaveNodeName(String deviceId, int index) {

        Context context = App.getInstance();
        String defaultName = context.getString(R.string.unknown_device);
        Uri nodeUri = ZWaveResponseUtil.getZwaveNodeUri(context.getContentResolver(), deviceId, index);
        if (nodeUri.equals(ZWaveDevicesTable.CONTENT_URI_LIGHTS)) {
            defaultName = context.getString(R.string.light);
        } else if (nodeUri.equals(ZWaveDevicesTable.CONTENT_URI_LOCKS)) {
            defaultName = context.getString(R.string.lock);
        } else if (nodeUri.equals(ZWaveDevicesTable.CONTENT_URI_THERMOSTATS)) {
            defaultName = context.getString(R.string.thermostat);
        }
        defaultName += " " + index;
        HelixRequest.requestZwaveRenameDevice(deviceId, index, defaultName);
    }

}
