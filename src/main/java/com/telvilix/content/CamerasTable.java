/*
 * Column names, content URI and CREATE TABLE SQL for camera rows, each linked to a device row
 * through DEVICE_ID_FKEY. The TAGS column comes from Taggable and is placed in CREATE_TABLE among
 * this table's own columns. Most integer settings default to 0, while a few defaults differ and
 * are noted below, so inserts may leave any column out.
 */
package com.telvilix.content;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Extending Taggable supplies the TAGS name used in CREATE_TABLE; this table declares no TAGS
 * constant of its own.
 */
public interface CamerasTable extends Taggable {

    String TABLE_NAME = "cameras";
    /**
     * Built the same way as the other tables' URIs, so the provider must map the path "cameras" to
     * this table.
     */
    Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://com.safehomesecurityinc.android.SYSTEM_CONTENT/" + TABLE_NAME);

    String ROW_ID = BaseColumns._ID;
    /**
     * In CREATE_TABLE this column is NOT NULL and UNIQUE with ON CONFLICT IGNORE, so each device
     * has at most one camera row, and a second insert for the same device is dropped.
     */
    String DEVICE_ID_FKEY = "device_id_fkey";
    /**
     * Unlike the snake_case columns around it, this column's name is camelCase, so the constant
     * should be used instead of retyping it.
     */
    String ACCOUNT_ID = "accountId";
    String BRAND = "brand";
    String CHANNEL_NUMBER = "channel_number";
    String ENCRYPTED = "encrypted";
    String FIRMWARE_VERSION = "firmware_version";
    String HARDWARE_ID = "hardware_id";
    String KEY_CODE = "key_code";
    String MANUF = "manuf";
    String MICROPHONE = "microphone";
    String MODEL = "model";
    String NAME = "name";
    String ONLINE = "online";
    String AUTO_UPDATE = "auto_update";
    String ALARM_SOUND_MODE = "alarm_sound_mode";
    /**
     * Defaults to 5 rather than 0.
     */
    String CHIME_DURATION = "chime_duration";
    String CHIME_MODE = "chime_mode";
    String CLIP_STITCHING = "clip_stitching";
    String DETECT_ENABLED = "detect_enabled";
    String DETECT_SENSITIVITY = "detect_sensitivity";
    String DETECT_SENSITIVITY_NIGHT = "detect_sensitivity_night";
    /**
     * This column and DETECT_AREA_NIGHT, TAGS and VIDEO_CAPABILITY are TEXT that default to '[]',
     * so rows inserted without them hold that text and never NULL.
     */
    String DETECT_AREA = "detect_area";
    String DETECT_AREA_NIGHT = "detect_area_night";
    String SERIAL_NUMBER = "serial_number";
    String IR_LIGHT = "ir_light";
    String IP_ADDRESS = "ip_address";
    String PERSON_DETECT = "person_detect";
    String PERSON_FRAME = "person_frame";
    String PERSON_SENSITIVITY = "person_sensitivity";
    String PET_DETECT = "pet_detect";
    String PET_FRAME = "pet_frame";
    String PET_SENSITIVITY = "pet_sensitivity";
    String VEHICLE_DETECT = "vehicle_detect";
    String VEHICLE_FRAME = "vehicle_frame";
    String VEHICLE_SENSITIVITY = "vehicle_sensitivity";
    /**
     * Defaults to 3.
     */
    String PIR_RANGE = "pir_range";
    String RECORD_MODE = "record_mode";
    String SERVER_CREDS = "server_creds";
    String SLEEP_MODE = "sleep_mode";
    String SDCARD_STATUS = "sdcard_status";
    String STATUS_LIGHT = "status_light";
    String SUPPORTS_LISTEN = "supports_listen";
    String SUPPORTS_MIRROR = "supports_mirror";
    String SUPPORTS_PTZ = "supports_ptz";
    String SUPPORTS_UPGRADE = "supports_upgrade";
    String SUPPORTS_ZOOM = "supports_zoom";
    /**
     * Defaults to -1, the only negative default in this table.
     */
    String TALK_CAPABILITY = "talk_capability";
    String TIMEZONE_ID = "timezone_id";
    String TIME_FORMAT = "time_format";
    String UPDATE_AVAILABLE = "update_available";
    String VIDEO_CAPABILITY = "video_capability";
    /**
     * Defaults to 1, as do ENCRYPTED and AUTO_UPDATE.
     */
    String VIDEO_LEVEL = "video_level";

    /**
     * The foreign key's ON DELETE CASCADE removes a camera row when its device row in DevicesTable
     * is deleted; SQLite enforces this only on connections that have foreign keys turned on.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
            + ACCOUNT_ID + " TEXT COLLATE NOCASE, "
            + BRAND + " TEXT COLLATE NOCASE, "
            + CHANNEL_NUMBER + " INTEGER DEFAULT 0, "
            + ENCRYPTED + " INTEGER DEFAULT 1, "
            + FIRMWARE_VERSION + " TEXT, "
            + HARDWARE_ID + " TEXT, "
            + KEY_CODE + " TEXT, "
            + MANUF + " TEXT COLLATE NOCASE, "
            + MICROPHONE + " INTEGER DEFAULT 0, "
            + MODEL + " TEXT COLLATE NOCASE, "
            + NAME + " TEXT COLLATE NOCASE, "
            + ONLINE + " INTEGER DEFAULT 0, "
            + AUTO_UPDATE + " INTEGER DEFAULT 1, "
            + ALARM_SOUND_MODE + " INTEGER DEFAULT 0, "
            + CHIME_DURATION + " INTEGER DEFAULT 5, "
            + CHIME_MODE + " INTEGER DEFAULT 0, "
            + CLIP_STITCHING + " INTEGER DEFAULT 0, "
            + DETECT_ENABLED + " INTEGER DEFAULT 0, "
            + DETECT_SENSITIVITY + " INTEGER DEFAULT 0, "
            + DETECT_SENSITIVITY_NIGHT + " INTEGER DEFAULT 0, "
            + DETECT_AREA + " TEXT DEFAULT '[]', "
            + DETECT_AREA_NIGHT + " TEXT DEFAULT '[]', "
            + SERIAL_NUMBER + " TEXT COLLATE NOCASE, "
            + IR_LIGHT + " INTEGER DEFAULT 0, "
            + IP_ADDRESS + " TEXT, "
            + PERSON_DETECT + " INTEGER DEFAULT 0, "
            + PERSON_FRAME + " INTEGER DEFAULT 0, "
            + PERSON_SENSITIVITY + " INTEGER DEFAULT 0, "
            + PET_DETECT + " INTEGER DEFAULT 0, "
            + PET_FRAME + " INTEGER DEFAULT 0, "
            + PET_SENSITIVITY + " INTEGER DEFAULT 0, "
            + VEHICLE_DETECT + " INTEGER DEFAULT 0, "
            + VEHICLE_FRAME + " INTEGER DEFAULT 0, "
            + VEHICLE_SENSITIVITY + " INTEGER DEFAULT 0, "
            + PIR_RANGE + " INTEGER DEFAULT 3, "
            + RECORD_MODE + " TEXT, "
            + SERVER_CREDS + " TEXT, "
            + SLEEP_MODE + " INTEGER DEFAULT 0, "
            + SDCARD_STATUS + " INTEGER DEFAULT 0, "
            + STATUS_LIGHT + " INTEGER DEFAULT 0, "
            + SUPPORTS_LISTEN + " INTEGER DEFAULT 0, "
            + SUPPORTS_MIRROR + " INTEGER DEFAULT 0, "
            + SUPPORTS_PTZ + " INTEGER DEFAULT 0, "
            + SUPPORTS_UPGRADE + " INTEGER DEFAULT 0, "
            + SUPPORTS_ZOOM + " INTEGER DEFAULT 0, "
            + TAGS + " TEXT DEFAULT '[]', "
            + TALK_CAPABILITY + " INTEGER DEFAULT -1, "
            + TIMEZONE_ID + " TEXT, "
            + TIME_FORMAT + " INTEGER DEFAULT 0, "
            + UPDATE_AVAILABLE + " INTEGER DEFAULT 0, "
            + VIDEO_CAPABILITY + " TEXT DEFAULT '[]', "
            + VIDEO_LEVEL + " INTEGER DEFAULT 1, "
            + "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ") ON DELETE CASCADE"
            + ")";
}
