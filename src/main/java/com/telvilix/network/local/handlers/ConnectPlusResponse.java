/*
 * Decodes binary panel replies and writes the results into content-provider rows keyed by the
 * device id. Each static method moves the given buffer past a two-byte prefix, slices it so
 * payload offsets start at zero, reads fixed offsets and updates the panel's row.
 * processPanelStatuses keeps the last config data version per device in a static map, and when
 * that version changes it calls requestHighestUsedIndices on the connection. processPanelIndices
 * stores the highest used index for each item kind, deletes a kind's rows when its index is zero,
 * and otherwise re-requests that kind in fixed-size batches when the index differs from the stored
 * one.
 */
package com.telvilix.network.local.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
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
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.network.local.Connection;
import com.telvilix.network.local.commands.HelixRequest;
import com.telvilix.network.local.protocols.HelixProtocol;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Has no instance state; the only state shared between calls, devices and connections is
 * sConfigMap.
 */
public class ConnectPlusResponse extends HelixResponse {

    /**
     * Last config data version seen for each device id, kept for the life of the process; a device
     * with no entry is compared against the sentinel 0xffffff instead.
     */
    private static final ConcurrentHashMap<String, Integer> sConfigMap = new ConcurrentHashMap<>();

    /**
     * Payload byte 0 of 'A' or 'C' stores zwave_installed as true and any other value as false; it
     * only updates an existing panel row and never inserts one.
     */
    public static void processExpansionSlot3Info(String deviceId, ByteBuffer buffer) {
        ((Buffer) buffer).position(2);
        buffer = buffer.slice();
        ContentValues contentValues = new ContentValues();
        byte expansionSlotType = buffer.get(0);
        contentValues.put("zwave_installed", expansionSlotType == 'A' || expansionSlotType == 'C');
        App.getInstance().getContentResolver().update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), contentValues, null, null);
    }

    /**
     * Reads payload bytes 0 to 10 as indices through ensurePositiveByte and compares them with the
     * stored highest_index columns before overwriting them, so the comparison must run before the
     * update below.
     */
    public static void processPanelIndices(String deviceId, ByteBuffer buffer, Connection connection) {
        ((Buffer) buffer).position(2);
        buffer = buffer.slice();
        short zoneIndex = HelixProtocol.ensurePositiveByte(buffer.get(0));
        short userIndex = HelixProtocol.ensurePositiveByte(buffer.get(1));
        short keyFobIndex = HelixProtocol.ensurePositiveByte(buffer.get(2));
        short mobDeviceIndex = HelixProtocol.ensurePositiveByte(buffer.get(3));
        short sceneTriggerIndex = HelixProtocol.ensurePositiveByte(buffer.get(4));
        short sceneActionIndex = HelixProtocol.ensurePositiveByte(buffer.get(5));
        short sceneIndex = HelixProtocol.ensurePositiveByte(buffer.get(6));
        short pingerIndex = HelixProtocol.ensurePositiveByte(buffer.get(7));
        // byte 8 is skipped
        short sirenIndex = HelixProtocol.ensurePositiveByte(buffer.get(9));
        short pinpadIndex = HelixProtocol.ensurePositiveByte(buffer.get(10));
        ContentResolver contentResolver = App.getInstance().getContentResolver();
        ContentValues contentValues = new ContentValues();
        // The flags stay false when the panel row is missing, so no batch requests are sent in
        // that case; only a zero index still deletes rows.
        boolean fobCountChanged = false;
        boolean mobDeviceCountChanged = false;
        boolean pinpadCountChanged = false;
        boolean sceneActionCountChanged = false;
        boolean sceneCountChanged = false;
        boolean sceneTriggerCountChanged = false;
        boolean sirenCountChanged = false;
        boolean userCountChanged = false;
        boolean zoneCountChanged = false;
        Cursor cursor = contentResolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                fobCountChanged = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_fob")) != keyFobIndex;
                mobDeviceCountChanged = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_mob_dev")) != mobDeviceIndex;
                sceneActionCountChanged = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_scene_action")) != sceneActionIndex;
                sceneTriggerCountChanged = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_scene_trigger")) != sceneTriggerIndex;
                userCountChanged = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_user")) != userIndex;
                zoneCountChanged = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_zone")) != zoneIndex;
                pinpadCountChanged = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_pinpad")) != pinpadIndex;
                cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_pinger"));
                sirenCountChanged = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_siren")) != sirenIndex;
                // Scenes also count as changed when their triggers or actions changed, so all
                // three are reloaded together.
                sceneCountChanged = cursor.getInt(cursor.getColumnIndexOrThrow("highest_index_scene")) != sceneIndex || sceneTriggerCountChanged || sceneActionCountChanged;
            }
            cursor.close();
        }
        // Every index is written, pinger included, whether or not it changed.
        contentValues.put("highest_index_fob", keyFobIndex);
        contentValues.put("highest_index_mob_dev", mobDeviceIndex);
        contentValues.put("highest_index_pinger", pingerIndex);
        contentValues.put("highest_index_pinpad", pinpadIndex);
        contentValues.put("highest_index_scene", sceneIndex);
        contentValues.put("highest_index_scene_action", sceneActionIndex);
        contentValues.put("highest_index_scene_trigger", sceneTriggerIndex);
        contentValues.put("highest_index_user", userIndex);
        contentValues.put("highest_index_zone", zoneIndex);
        contentValues.put("highest_index_siren", sirenIndex);

        // Update only; if no panel row exists for deviceId nothing is stored here.
        contentResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), contentValues, null, null);
        // A zero index means none are in use, so all key fob rows for the device are deleted.
        // Otherwise ranges are inclusive and six wide: keyFobIndex 14 gives (0,5), (6,11),
        // (12,13).
        if (keyFobIndex == 0) {
            contentResolver.delete(HelixKeyFobsTable.CONTENT_URI, "device_id_fkey = ?", new String[]{deviceId});
        } else if (fobCountChanged) {
            for (int i = 0; i < keyFobIndex; i += 6) {
                HelixRequest.requestKeyfobIds(connection, i, Math.min(i + 5, keyFobIndex - 1));
                HelixRequest.requestKeyfobStatuses(connection, i, Math.min(i + 5, keyFobIndex - 1));
            }
        }
        // Same pattern for mobile devices: three requests per six-wide inclusive range.
        if (mobDeviceIndex == 0) {
            contentResolver.delete(HelixMobileDevicesTable.CONTENT_URI, "device_id_fkey = ?", new String[]{deviceId});
        } else if (mobDeviceCountChanged) {
            for (int i = 0; i < mobDeviceIndex; i += 6) {
                HelixRequest.requestMobDeviceConfigs(connection, i, Math.min(i + 5, mobDeviceIndex - 1));
                HelixRequest.requestMobDeviceStatuses(connection, i, Math.min(i + 5, mobDeviceIndex - 1));
                HelixRequest.requestMobDeviceNames(connection, i, Math.min(i + 5, mobDeviceIndex - 1));
            }
        }
        if (pinpadIndex == 0) {
            contentResolver.delete(HelixPinpadsTable.CONTENT_URI, "device_id_fkey = ?", new String[]{deviceId});
        } else if (pinpadCountChanged) {
            // Pinpads use eight-wide ranges: pinpadIndex 10 gives (0,7) and (8,9).
            for (int i = 0; i < pinpadIndex; i += 8) {
                HelixRequest.requestPinpadIds(connection, i, Math.min(i + 7, pinpadIndex - 1));
                HelixRequest.requestPinpadStatuses(connection, i, Math.min(i + 7, pinpadIndex - 1));
            }
        }
        if (sirenIndex == 0) {
            contentResolver.delete(HelixSirensTable.CONTENT_URI, "device_id_fkey = ?", new String[]{deviceId});
        } else if (sirenCountChanged) {
            // Sirens also use eight-wide ranges, each with an id request and a status request.
            for (int i = 0; i < sirenIndex; i += 8) {
                HelixRequest.requestSirenIds(connection, i, Math.min(i + 7, sirenIndex - 1));
                HelixRequest.requestSirenStatuses(connection, i, Math.min(i + 7, sirenIndex - 1));
            }
        }
        if (zoneIndex == 0) {
            contentResolver.delete(HelixZonesTable.CONTENT_URI, "device_id_fkey = ?", new String[]{deviceId});
        } else if (zoneCountChanged) {
            // Zones use three-wide ranges: zoneIndex 7 gives (0,2), (3,5) and (6,6).
            for (int i = 0; i < zoneIndex; i += 3) {
                HelixRequest.requestZoneConfigurations(connection, i, Math.min(i + 2, zoneIndex - 1));
                HelixRequest.requestZoneStatuses(connection, i, Math.min(i + 2, zoneIndex - 1));
            }
        }
        if (sceneActionIndex == 0) {
            contentResolver.delete(HelixSceneActionsTable.CONTENT_URI, "device_id_fkey = ?", new String[]{deviceId});
        } else if (sceneActionCountChanged) {
            // Stored scene actions for the device are deleted through the no_notice path before
            // they are requested again in six-wide ranges.
            contentResolver.delete(Uri.withAppendedPath(HelixSceneActionsTable.CONTENT_URI, "no_notice"), "device_id_fkey = ?", new String[]{deviceId});
            for (int i = 0; i < sceneActionIndex; i += 6) {
                HelixRequest.requestLocalSceneActions(connection, i, Math.min(i + 5, sceneActionIndex - 1));
            }
        }
        if (sceneTriggerIndex == 0) {
            contentResolver.delete(HelixSceneTriggersTable.CONTENT_URI, "device_id_fkey = ?", new String[]{deviceId});
        } else if (sceneTriggerCountChanged) {
            // Stored scene triggers are cleared the same way before the six-wide requests.
            contentResolver.delete(Uri.withAppendedPath(HelixSceneTriggersTable.CONTENT_URI, "no_notice"), "device_id_fkey = ?", new String[]{deviceId});
            for (int i = 0; i < sceneTriggerIndex; i += 6) {
                HelixRequest.requestLocalSceneTriggers(connection, i, Math.min(i + 5, sceneTriggerIndex - 1));
            }
        }
        if (userIndex == 0) {
            contentResolver.delete(HelixUsersTable.CONTENT_URI, "device_id_fkey = ?", new String[]{deviceId});
        } else if (userCountChanged) {
            // Users are requested three at a time, the last range ending at userIndex - 1.
            for (int i = 0; i < userIndex; i += 3) {
                HelixRequest.requestUsers(connection, i, Math.min(i + 2, userIndex - 1));
            }
        }
        if (sceneIndex == 0) {
            contentResolver.delete(HelixScenesTable.CONTENT_URI, "device_id_fkey = ?", new String[]{deviceId});
        } else if (sceneCountChanged) {
            // The same ContentValues still holds every highest_index column, so it must be cleared
            // before it is reused for the scenes table.
            contentValues.clear();
            // Scene rows are not deleted here; each one for the device is marked updated = 0
            // before the six-wide scene requests go out.
            contentValues.put("updated", 0);
            contentResolver.update(Uri.withAppendedPath(HelixScenesTable.CONTENT_URI, "no_notice"), contentValues, "device_id_fkey = ?", new String[]{deviceId});
            for (int i = 0; i < sceneIndex; i += 6) {
                HelixRequest.requestLocalScenes(connection, i, Math.min(i + 5, sceneIndex - 1));
            }
            if (sceneIndex <= 0) {
                Intent intent = new Intent("ACTION_SCENE_LOADING_COMPLETE");
                intent.putExtra("EXTRA_DEVICE_ID", deviceId);
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Each payload byte 0 to 8 packs boolean flags or small fields; bit n is tested as (temp & (1
     * << n)) == (1 << n), so a set sign bit on bit 7 still tests true.
     */
    public static void processPanelStatuses(String deviceId, ByteBuffer b, Connection c) {
        ((Buffer) b).position(2);
        b = b.slice();
        ContentValues cv = new ContentValues();
        byte temp = b.get(0);
        cv.put("ac_failure", (temp & (1)) == 1);
        cv.put("low_battery", (temp & (1 << 1)) == (1 << 1));
        cv.put("in_comm_delay", (temp & (1 << 2)) == (1 << 2));
        cv.put("server_comm_fail", (temp & (1 << 3)) == (1 << 3));
        cv.put("cs_comm_fail", (temp & (1 << 4)) == (1 << 4));
        cv.put("onboard_ethernet_trouble", (temp & (1 << 5)) == (1 << 5));
        cv.put("expansion_slot_1_trouble", (temp & (1 << 6)) == (1 << 6));
        cv.put("expansion_slot_2_trouble", (temp & (1 << 7)) == (1 << 7));
        temp = b.get(1);
        cv.put("local_security_app_device_trouble", (temp & (1)) == 1);
        cv.put("in_entry_delay", (temp & (1 << 1)) == (1 << 1));
        cv.put("in_exit_delay", (temp & (1 << 2)) == (1 << 2));
        // Masking with 0xFF before the unsigned shift keeps the byte's sign extension out of the
        // top five bits: 0xA8 gives 168 >>> 3 = 21, while an unmasked -88 would give 0xF5 after
        // the cast.
        cv.put("alarm_type", AlarmType.getFromValue((byte) ((temp & 0xFF) >>> 3)).getJsonString());
        temp = b.get(2);
        // The low five bits of byte 2 hold the remembered alarm type, bits 5 and 6 the tamper
        // flags.
        cv.put("alarm_type_memory", AlarmType.getFromValue((byte) (temp & (0x1F))).getJsonString());
        cv.put("alarm_panel_cover_tamper", (temp & (1 << 5)) == (1 << 5));
        cv.put("alarm_panel_wall_tamper", (temp & (1 << 6)) == (1 << 6));
        temp = b.get(3);
        cv.put("open_zones", (temp & (1)) == 1);
        cv.put("bypassed_zones", (temp & (1 << 1)) == (1 << 1));
        cv.put("low_battery_zones", (temp & (1 << 2)) == (1 << 2));
        cv.put("supervisory_zones", (temp & (1 << 3)) == (1 << 3));
        cv.put("tamper_zones", (temp & (1 << 4)) == (1 << 4));
        cv.put("zone_alarm", (temp & (1 << 5)) == (1 << 5));
        // bit 6 of byte 3 is merged into the arming protest flag below
        boolean zoneArmingProtest = (temp & (1 << 6)) == (1 << 6);
        cv.put("enroll_mode_active", (temp & (1 << 7)) == (1 << 7));
        // The whole of byte 4 is the delay timer value.
        cv.put("delay_timer", HelixProtocol.ensurePositiveByte(b.get(4)));
        temp = b.get(5);
        // The low nibble gives an arming level from 0 to 15; the high nibble carries four separate
        // flags.
        cv.put("arming_level", (byte) (temp & (0xF)));
        cv.put("siren_trouble", (temp & (1 << 4)) == (1 << 4));
        cv.put("trouble_beeps_active", (temp & (1 << 5)) == (1 << 5));
        cv.put("chime_mode_enabled", (temp & (1 << 6)) == (1 << 6));
        cv.put("arming_silent", (temp & (1 << 7)) == (1 << 7));
        temp = b.get(6);
        cv.put("arming_no_delay", (temp & (1)) == 1);
        cv.put("expansion_slot_3_trouble", (temp & (1 << 1)) == (1 << 1));
        cv.put("ble_enroll_enabled", (temp & (1 << 2)) == (1 << 2));
        cv.put("pinpad_trouble", (temp & (1 << 3)) == (1 << 3));
        cv.put("helipad_trouble", (temp & (1 << 4)) == (1 << 4));
        cv.put("trouble_zones", (temp & (1 << 5)) == (1 << 5));
        cv.put("alarm_report_aborted", (temp & (1 << 6)) == (1 << 6));
        cv.put("alarm_report_canceled", (temp & (1 << 7)) == (1 << 7));
        temp = b.get(7);
        cv.put("receiver_jam", (temp & (1)) == 1);
        cv.put("battery_missing", (temp & (1 << 1)) == (1 << 1));
        cv.put("arming_protest", (temp & (1 << 2)) == (1 << 2) | zoneArmingProtest);
        cv.put("firmware_updating", (temp & (1 << 5)) == (1 << 5));
        cv.put("keyfob_trouble", (temp & (1 << 7)) == (1 << 7));
        temp = b.get(8);
        cv.put("keypad_lockout", (temp & (1)) == 1);
        cv.put("keypad_tamper", (temp & (1 << 1)) == (1 << 1));
        ((Buffer) b).position(10);
        int configVersion = HelixProtocol.ensurePositiveShort(b.getShort());
        Integer integer = sConfigMap.get(deviceId);
        // a changed config version triggers a reload of the highest used indices
        if (configVersion != (integer == null ? 0xffffff : integer)) {
            HelixRequest.requestHighestUsedIndices(c);
            sConfigMap.put(deviceId, configVersion);
        }
        cv.put("config_data_version", configVersion);
        cv.put("status_version", HelixProtocol.ensurePositiveShort(b.getShort()));
        ContentResolver contentResolver = App.getInstance().getContentResolver();
        // When no panel row exists yet, the same values plus device_id_fkey are inserted, so the
        // status reply is the path that creates the panel row.
        if (contentResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, deviceId), cv, null, null) == 0) {
            cv.put("device_id_fkey", deviceId);
            contentResolver.insert(HelixesTable.CONTENT_URI, cv);
        }
    }

    /**
     * Package-private and empty; all behaviour is in the static methods.
     */
    ConnectPlusResponse() {
    }
}
