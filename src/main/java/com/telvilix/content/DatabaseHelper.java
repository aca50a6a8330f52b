package com.telvilix.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.HashSet;

/**
 * SQLite helper for the content database: connection configuration, schema creation and the
 * step-by-step schema upgrades.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * onCreate runs only when this file does not exist yet, so changes to the schema below reach
     * fresh installs only.
     */
    private static final String DATABASE_NAME = "content.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on every existing install the next time
     * it opens. Lowering it makes the helper call onDowngrade instead.
     */
    private static final int DATABASE_VERSION = 70;

    /**
     * Passing a null factory gives the default cursors. The database file is only created or
     * opened on the first getReadableDatabase or getWritableDatabase call, not here.
     */
    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys = 'ON'");
        // LIKE then matches ASCII letters case-insensitively, so a pattern "front%" also finds
        // "Front Door". This lines up with the NOCASE collations used on most name columns.
        db.execSQL("PRAGMA case_sensitive_like = 'OFF'");

    }

    /**
     * Runs once, inside the helper's transaction, when the file is new. If one statement throws,
     * the whole schema is rolled back. IF NOT EXISTS makes each statement a no-op for a table
     * already present.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // "ON CONFLICT IGNORE" on NOT NULL and UNIQUE means a bad row is skipped silently instead
        // of throwing, and insert() returns -1. user is unique under NOCASE, so "Bob" and "bob"
        // count as the same user. api_id must stay UNIQUE because device_users and helix_users use
        // it as a foreign key parent. SQLite rejects child writes with a foreign key mismatch if
        // the parent column lacks a unique index. Several rows may still hold a NULL api_id.
        db.execSQL("CREATE TABLE IF NOT EXISTS users (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "user TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE " +
                    "UNIQUE ON CONFLICT IGNORE, " +
                "api_id TEXT UNIQUE ON CONFLICT IGNORE, " +
                "first_name TEXT COLLATE NOCASE, " +
                "last_name TEXT COLLATE NOCASE, " +
                "dealer_id TEXT, " +
                "email TEXT, " +
                "last_login TEXT, " +
                "current INTEGER DEFAULT 0, " +
                "user_type INTEGER DEFAULT 0, " +
                "user_type_alt TEXT COLLATE NOCASE, " +
                "parent_id TEXT, " +
                "cell_phone TEXT, " +
                "prime_phone TEXT, " +
                "second_phone TEXT, " +
                "street_number TEXT COLLATE NOCASE, " +
                "addr_line_1 TEXT COLLATE NOCASE, " +
                "addr_line_2 TEXT COLLATE NOCASE, " +
                "city TEXT COLLATE NOCASE, " +
                "state TEXT COLLATE NOCASE, " +
                "zip_code TEXT COLLATE NOCASE, " +
                "updated INTEGER DEFAULT 1" +
                ")");

        // Create the Core Tables
        db.execSQL("CREATE TABLE IF NOT EXISTS devices (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_id TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
                "auto_cfg INTEGER DEFAULT 0, " +
                "program_id INTEGER DEFAULT 0, " +
                "versionId INTEGER DEFAULT 0, " +
                "online INTEGER DEFAULT 0, " +
                "suspended INTEGER DEFAULT 0, " +
                "timezone TEXT, " +
                "mac TEXT, " +
                "bt_address TEXT, " +
                "cancel_confirm INTEGER DEFAULT 0, " +
                "chat_messages INTEGER DEFAULT 0, " +
                "home_automation INTEGER DEFAULT 1, " +
                "interactive INTEGER DEFAULT 1, " +
                "notifications INTEGER DEFAULT 1, " +
                "ip_address TEXT, " +
                "name TEXT COLLATE NOCASE, " +
                "lcd_top TEXT, " +
                "lcd_bottom TEXT, " +
                "led_armed INTEGER DEFAULT 0, " +
                "led_bypass INTEGER DEFAULT 0, " +
                "led_chime INTEGER DEFAULT 0, " +
                "led_cancel INTEGER DEFAULT 0, " +
                "led_exit INTEGER DEFAULT 0, " +
                "led_fire INTEGER DEFAULT 0, " +
                "led_power INTEGER DEFAULT 0, " +
                "led_ready INTEGER DEFAULT 0, " +
                "led_stay INTEGER DEFAULT 0, " +
                "led_trouble INTEGER DEFAULT 0, " +
                "accessed INTEGER DEFAULT 0, " +
                "tags TEXT DEFAULT '[]'" +
                ")");

        // Link table between devices and users. Deleting either parent removes the link rows.
        // Unlike most tables here, a repeated (device, user) pair REPLACEs the old row, so its _id
        // changes. The primary key has no conflict clause, so a repeated _id with a different pair
        // falls back to ABORT.
        db.execSQL("CREATE TABLE IF NOT EXISTS device_users (" +
                "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "user_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (user_id_fkey) REFERENCES users (api_id) ON DELETE CASCADE, " +
                "UNIQUE (device_id_fkey, user_id_fkey) ON CONFLICT REPLACE" +
                ")");

        // There is no primary key, so _id may repeat and rows are identified by rowid. Identity is
        // (device_id_fkey, start_time): a second clip with the same camera and start is dropped. A
        // clip without url is dropped too. The parent is cameras.device_id_fkey, which is UNIQUE
        // there and so is a valid parent key. Deleting a device cascades to cameras and from there
        // to these clips.
        db.execSQL("CREATE TABLE IF NOT EXISTS video_clips (" +
                "_id TEXT NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "download_url TEXT, " +
                "start_time INTEGER DEFAULT 0, " +
                "end_time INTEGER DEFAULT 0, " +
                "event_type TEXT, " +
                "length INTEGER DEFAULT 0, " +
                "mediumUrl TEXT, " +
                "resolution TEXT, " +
                "size INTEGER DEFAULT 0, " +
                "url TEXT NOT NULL ON CONFLICT IGNORE, " +
                "gif TEXT, " +
                "thumb TEXT, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES cameras (device_id_fkey) ON DELETE CASCADE, " +
                "UNIQUE (device_id_fkey, start_time) ON CONFLICT IGNORE" +
                ")");

        // Create the Content Tables
        db.execSQL("CREATE TABLE IF NOT EXISTS helixes (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
                "ac_failure INTEGER DEFAULT 0, " +
                "low_battery INTEGER DEFAULT 0, " +
                "in_comm_delay INTEGER DEFAULT 0, " +
                "server_comm_fail INTEGER DEFAULT 0, " +
                "cs_comm_fail INTEGER DEFAULT 0, " +
                "onboard_ethernet_trouble INTEGER DEFAULT 0, " +
                "expansion_slot_1_trouble INTEGER DEFAULT 0, " +
                "expansion_slot_2_trouble INTEGER DEFAULT 0, " +
                "expansion_slot_3_trouble INTEGER DEFAULT 0, " +
                "local_security_app_device_trouble INTEGER DEFAULT 0, " +
                "in_entry_delay INTEGER DEFAULT 0, " +
                "in_exit_delay INTEGER DEFAULT 0, " +
                "alarm_type TEXT, " +
                "alarm_type_memory TEXT, " +
                "fire_trouble INTEGER DEFAULT 0, " +
                "firmware_version TEXT, " +
                "firmware_updating INTEGER DEFAULT 0, " +
                "alarm_panel_cover_tamper INTEGER DEFAULT 0, " +
                "alarm_panel_wall_tamper INTEGER DEFAULT 0, " +
                "open_zones INTEGER DEFAULT 0, " +
                "bypassed_zones INTEGER DEFAULT 0, " +
                "low_battery_zones INTEGER DEFAULT 0, " +
                "supervisory_zones INTEGER DEFAULT 0, " +
                "tamper_zones INTEGER DEFAULT 0, " +
                "arming_protest INTEGER DEFAULT 0, " +
                "enroll_mode_active INTEGER DEFAULT 0, " +
                "delay_timer INTEGER DEFAULT 0, " +
                "arming_level INTEGER DEFAULT 1, " +
                "arming_level_names TEXT DEFAULT '[]', " +
                "arming_level_options TEXT DEFAULT '[]', " +
                "siren_trouble INTEGER DEFAULT 0, " +
                "trouble_beeps_active INTEGER DEFAULT 0, " +
                "chime_mode_enabled INTEGER DEFAULT 0, " +
                "arming_silent INTEGER DEFAULT 0, " +
                "arming_no_delay INTEGER DEFAULT 0, " +
                "ble_enroll_enabled INTEGER DEFAULT 0, " +
                "keyfob_trouble INTEGER DEFAULT 0, " +
                "pinpad_trouble INTEGER DEFAULT 0, " +
                "keypad_tamper INTEGER DEFAULT 0, " +
                "keypad_lockout INTEGER DEFAULT 0, " +
                "helipad_trouble INTEGER DEFAULT 0, " +
                "trouble_zones  INTEGER DEFAULT 0, " +

                "alarm_report_aborted INTEGER DEFAULT 0, " +
                "alarm_report_canceled INTEGER DEFAULT 0, " +
                "receiver_jam INTEGER DEFAULT 0, " +

                "battery_missing INTEGER DEFAULT 0, " +
                "buss_type TEXT, " +
                "config_data_version INTEGER DEFAULT 0, " +
                "status_version INTEGER DEFAULT 0, " +
                "highest_index_fob INTEGER DEFAULT 0, " +
                "highest_index_scene INTEGER DEFAULT 0, " +
                "highest_index_scene_action INTEGER DEFAULT 0, " +
                "highest_index_scene_trigger INTEGER DEFAULT 0, " +
                "highest_index_mob_dev INTEGER DEFAULT 0, " +
                "highest_index_pinger INTEGER DEFAULT 0, " +
                "highest_index_pinpad INTEGER DEFAULT 0, " +
                "highest_index_user INTEGER DEFAULT 0, " +
                "highest_index_zone INTEGER DEFAULT 0, " +
                "highest_index_zwave_name INTEGER DEFAULT 0, " +
                "highest_index_siren INTEGER DEFAULT 0, " +
                "max_code_length INTEGER DEFAULT 0, " +
                "max_users INTEGER DEFAULT 0, " +
                "max_zones INTEGER DEFAULT 0, " +
                "zone_alarm INTEGER DEFAULT 0, " +
                "zwave_installed INTEGER DEFAULT 0, " +
                "latitude REAL DEFAULT 0, " +
                "longitude REAL DEFAULT 0, " +
                "timezone_offset INTEGER DEFAULT 0, " +
                "dst_enabled INTEGER DEFAULT 0, " +
                "zwave_node_id INTEGER DEFAULT 0, " +
                "zwave_no_nodes INTEGER DEFAULT 0, " +
                "zwave_other_work INTEGER DEFAULT 0, " +
                "zwave_primary INTEGER DEFAULT 0, " +
                "s2_dsk TEXT DEFAULT '[]', " +
                "zwave_seondary INTEGER DEFAULT 0, " +
                "zwave_suc INTEGER DEFAULT 0, " +
                "zwave_suc_id INTEGER DEFAULT 0, " +
                "zwave_suc_present INTEGER DEFAULT 0, " +

                "alarm INTEGER DEFAULT 0, " +
                "arm_fail_reason TEXT, " +
                "menu_mode INTEGER DEFAULT 0, " +
                "program_mode INTEGER DEFAULT 0, " +
                "prov_alarm INTEGER DEFAULT 0, " +
                "ready_to_arm INTEGER DEFAULT 0, " +
                "status_pending INTEGER DEFAULT 0, " +
                "sub_panel_type TEXT, " +

                "duress_pin TEXT, " +
                "sys_master_code INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE" +
                ")");

        // One row per device, because device_id_fkey is UNIQUE. That uniqueness is also what lets
        // video_clips reference this column.
        db.execSQL("CREATE TABLE IF NOT EXISTS cameras (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
                "accountId TEXT COLLATE NOCASE, " +
                "brand TEXT COLLATE NOCASE, " +
                "channel_number INTEGER DEFAULT 0, " +
                "encrypted INTEGER DEFAULT 1, " +
                "firmware_version TEXT, " +
                "hardware_id TEXT, " +
                "key_code TEXT, " +
                "manuf TEXT COLLATE NOCASE, " +
                "microphone INTEGER DEFAULT 0, " +
                "model TEXT COLLATE NOCASE, " +
                "name TEXT COLLATE NOCASE, " +
                "online INTEGER DEFAULT 0, " +
                "auto_update INTEGER DEFAULT 1, " +
                "alarm_sound_mode INTEGER DEFAULT 0, " +
                "chime_duration INTEGER DEFAULT 5, " +
                "chime_mode INTEGER DEFAULT 0, " +
                "clip_stitching INTEGER DEFAULT 0, " +
                "detect_enabled INTEGER DEFAULT 0, " +
                "detect_sensitivity INTEGER DEFAULT 0, " +
                "detect_sensitivity_night INTEGER DEFAULT 0, " +
                "detect_area TEXT DEFAULT '[]', " +
                "detect_area_night TEXT DEFAULT '[]', " +
                "serial_number TEXT COLLATE NOCASE, " +
                "ir_light INTEGER DEFAULT 0, " +
                "ip_address TEXT, " +
                "person_detect INTEGER DEFAULT 0, " +
                "person_frame INTEGER DEFAULT 0, " +
                "person_sensitivity INTEGER DEFAULT 0, " +
                "pet_detect INTEGER DEFAULT 0, " +
                "pet_frame INTEGER DEFAULT 0, " +
                "pet_sensitivity INTEGER DEFAULT 0, " +
                "vehicle_detect INTEGER DEFAULT 0, " +
                "vehicle_frame INTEGER DEFAULT 0, " +
                "vehicle_sensitivity INTEGER DEFAULT 0, " +
                "pir_range INTEGER DEFAULT 3, " +
                "record_mode TEXT, " +
                "server_creds TEXT, " +
                "sleep_mode INTEGER DEFAULT 0, " +
                "sdcard_status INTEGER DEFAULT 0, " +
                "status_light INTEGER DEFAULT 0, " +
                "supports_listen INTEGER DEFAULT 0, " +
                "supports_mirror INTEGER DEFAULT 0, " +
                "supports_ptz INTEGER DEFAULT 0, " +
                "supports_upgrade INTEGER DEFAULT 0, " +
                "supports_zoom INTEGER DEFAULT 0, " +
                "tags TEXT DEFAULT '[]', " +
                "talk_capability INTEGER DEFAULT -1, " +
                "timezone_id TEXT, " +
                "time_format INTEGER DEFAULT 0, " +
                "update_available INTEGER DEFAULT 0, " +
                "video_capability TEXT DEFAULT '[]', " +
                "video_level INTEGER DEFAULT 1, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE" +
                ")");

        // Rows are identified per device by mob_dev_index; _id is not unique. NUMBER gives NUMERIC
        // affinity, so a value sent as the text "-70" is stored as the integer -70.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_mobile_devices (" +
                "mob_dev_index INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "mob_device_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "_id TEXT NOT NULL ON CONFLICT IGNORE, " +
                "mob_dev_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "mob_dev_name TEXT COLLATE NOCASE, " +
                "mob_dev_fw_version INTEGER DEFAULT 0, " +
                "mob_dev_hw_version INTEGER DEFAULT 0, " +
                "mob_dev_variant INTEGER DEFAULT 0, " +
                "ac_fail INTEGER DEFAULT 0, " +
                "key_tamper INTEGER DEFAULT 0, " +
                "low_batt INTEGER DEFAULT 0, " +
                "offsite_up INTEGER DEFAULT 0, " +
                "power_up INTEGER DEFAULT 0, " +
                "raw_data NUMBER, " +
                "read_sw_open INTEGER DEFAULT 0, " +
                "seq_sync INTEGER DEFAULT 0, " +
                "signal_level NUMBER, " +
                "superv_fail INTEGER DEFAULT 0, " +
                "tamper INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (mob_dev_index, device_id_fkey) ON CONFLICT IGNORE" +
                ")");

        // Two uniqueness rules apply per device: a fob row that repeats either _id or fob_index is
        // dropped.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_key_fobs (" +
                "fob_index INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "_id TEXT NOT NULL ON CONFLICT IGNORE, " +
                "fob_type TEXT NOT NULL ON CONFLICT IGNORE, " +

                "ac_fail INTEGER DEFAULT 0, " +
                "low_batt INTEGER DEFAULT 0, " +
                "panel_seq_sync INTEGER DEFAULT 0, " +
                "power_up INTEGER DEFAULT 0, " +
                "receiver_sup_fail INTEGER DEFAULT 0, " +
                "signal_level NUMBER, " +
                "fob_seq_sync INTEGER DEFAULT 0, " +
                "superv_fail INTEGER DEFAULT 0, " +
                "tamper INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE, " +
                "UNIQUE (fob_index, device_id_fkey) ON CONFLICT IGNORE" +
                ")");

        // Only pin_pad_index is unique per device; _id may repeat within a device.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_pin_pads (" +
                "pin_pad_index INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "_id TEXT NOT NULL ON CONFLICT IGNORE, " +
                "pin_pad_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "ac_fail INTEGER DEFAULT 0, " +
                "low_batt INTEGER DEFAULT 0, " +
                "panel_seq_sync INTEGER DEFAULT 0, " +
                "power_up INTEGER DEFAULT 0, " +
                "receiver_sup_fail INTEGER DEFAULT 0, " +
                "signal_level NUMBER, " +
                "pin_pad_seq_sync INTEGER DEFAULT 0, " +
                "superv_fail INTEGER DEFAULT 0, " +
                "tamper INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (pin_pad_index, device_id_fkey) ON CONFLICT IGNORE" +
                ")");

        // Same shape as helix_pin_pads: siren_index is the per-device key, and _id may repeat.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_sirens (" +
                "siren_index INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "_id TEXT NOT NULL ON CONFLICT IGNORE, " +
                "siren_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "ac_fail INTEGER DEFAULT 0, " +
                "low_batt INTEGER DEFAULT 0, " +
                "panel_seq_sync INTEGER DEFAULT 0, " +
                "power_up INTEGER DEFAULT 0, " +
                "receiver_sup_fail INTEGER DEFAULT 0, " +
                "signal_level NUMBER, " +
                "siren_seq_sync INTEGER DEFAULT 0, " +
                "superv_fail INTEGER DEFAULT 0, " +
                "tamper INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (siren_index, device_id_fkey) ON CONFLICT IGNORE" +
                ")");

        // With foreign keys on, an insert needs both a devices row and a users row with matching
        // api_id to exist first, or it fails. Deleting either parent removes the row. user_number
        // defaults to -1 and is unique per device, so only the first row per device left at -1 is
        // kept. fob_id_fkey carries no constraint tying it to helix_key_fobs.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_users (" +
                "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, " +
                "api_user_id TEXT NOT NULL ON CONFLICT IGNORE, " +
                "username TEXT COLLATE NOCASE, " +
                "first_name TEXT COLLATE NOCASE, " +
                "last_name TEXT COLLATE NOCASE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "user_number INTEGER DEFAULT -1, " +
                "fob_id_fkey INTEGER DEFAULT -1, " +
                "can_arm_level_1 INTEGER DEFAULT 0, " +
                "can_arm_level_2 INTEGER DEFAULT 0, " +
                "can_arm_level_3 INTEGER DEFAULT 0, " +
                "can_arm_level_4 INTEGER DEFAULT 0, " +
                "can_arm_level_5 INTEGER DEFAULT 0, " +
                "can_arm_level_6 INTEGER DEFAULT 0, " +
                "can_arm_level_7 INTEGER DEFAULT 0, " +
                "can_arm_level_8 INTEGER DEFAULT 0, " +
                "can_bypass_zones INTEGER DEFAULT 0, " +
                "can_edit_user_creds INTEGER DEFAULT 0, " +
                "is_dealer INTEGER DEFAULT 0, " +
                "is_installer INTEGER DEFAULT 0, " +
                "is_master INTEGER DEFAULT 0, " +
                "is_system INTEGER DEFAULT 0, " +
                "password TEXT, " +
                "pin TEXT, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (api_user_id) REFERENCES users (api_id) ON DELETE CASCADE, " +
                "UNIQUE (user_number, device_id_fkey) ON CONFLICT IGNORE" +
                ")");

        // _id is not a key. Identity is (zone_index, device_id_fkey), and zone_index has no
        // default. A NULL never equals another NULL in a UNIQUE check, so rows without zone_index
        // are never deduplicated.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_zones (" +
                "_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "active_level_0 INTEGER DEFAULT 0, " +
                "active_level_1 INTEGER DEFAULT 0, " +
                "active_level_2 INTEGER DEFAULT 0, " +
                "active_level_3 INTEGER DEFAULT 0, " +
                "active_level_4 INTEGER DEFAULT 0, " +
                "active_level_5 INTEGER DEFAULT 0, " +
                "active_level_6 INTEGER DEFAULT 0, " +
                "active_level_7 INTEGER DEFAULT 0, " +
                "ac_fail INTEGER DEFAULT 0, " +
                "alarm INTEGER DEFAULT 0, " +
                "alarm_memory INTEGER DEFAULT 0, " +
                "alarm_report_delay_enabled INTEGER DEFAULT 0, " +
                "alarm_type TEXT, " +
                "auto_bypass_enabled INTEGER DEFAULT 0, " +
                "bypass_allowed INTEGER DEFAULT 1, " +
                "bypassed INTEGER DEFAULT 0, " +
                "chime_close INTEGER DEFAULT 0, " +
                "chime_open INTEGER DEFAULT 0, " +
                "cross_zoning_enabled INTEGER DEFAULT 0, " +
                "desired_bypassed INTEGER DEFAULT -1, " +
                "device_type TEXT, " +
                "device_type_data INTEGER DEFAULT 0, " +
                "device_data TEXT DEFAULT '{}', " +
                "entry_delay INTEGER DEFAULT 0, " +
                "entry_delay_type TEXT, " +
                "fire_alarm_verify INTEGER DEFAULT 0, " +
                "follower_zone INTEGER DEFAULT 0, " +
                "general_trouble INTEGER DEFAULT 0, " +
                "high_temp INTEGER DEFAULT 0, " +
                "input_index INTEGER DEFAULT 0, " +
                "low_battery_detect_enabled INTEGER DEFAULT 1, " +
                "low_battery_trouble INTEGER DEFAULT 0, " +
                "low_temp INTEGER DEFAULT 0, " +
                "momentary_open INTEGER DEFAULT 0, " +
                "name TEXT COLLATE NOCASE, " +
                "nano_low_temp INTEGER DEFAULT 0, " +
                "normally_open INTEGER DEFAULT 0, " +
                "open INTEGER DEFAULT 0, " +
                "protesting INTEGER DEFAULT 0, " +
                "report_code INTEGER DEFAULT 0, " +
                "restoral_report_needed INTEGER DEFAULT 0, " +
                "sensor_eol_trouble INTEGER DEFAULT 0, " +
                "sensor_malfunction_trouble INTEGER DEFAULT 0, " +
                "supervisory_trouble INTEGER DEFAULT 0, " +
                "seq_num_out_of_sync INTEGER DEFAULT 0, " +
                "siren_type TEXT, " +
                "supervision_type TEXT, " +
                "signal_level INTEGER DEFAULT 0, " +
                "supervisory_received INTEGER DEFAULT 0, " +
                "swinger_bypass_threshold INTEGER DEFAULT 0, " +
                "tags TEXT DEFAULT '[]', " +
                "tamper INTEGER DEFAULT 0, " +
                "tamper_alarm INTEGER DEFAULT 0, " +
                "tamper_detection_enabled INTEGER DEFAULT 1, " +
                "test_button INTEGER DEFAULT 0, " +
                "zone_inactive INTEGER DEFAULT 0, " +
                "zone_source INTEGER DEFAULT 0, " +
                "zone_index INTEGER, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (zone_index, device_id_fkey) ON CONFLICT IGNORE" +
                ")");

        // One row per dealer_id; later inserts for the same dealer are ignored. users.dealer_id is
        // not declared as a foreign key to this table.
        db.execSQL("CREATE TABLE IF NOT EXISTS branding (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "dealer_id TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
                "short_name TEXT COLLATE NOCASE, " +
                "long_name TEXT COLLATE NOCASE, " +
                "phone TEXT, " +
                "primary_color TEXT, " +
                "secondary_color TEXT, " +
                "contact_name TEXT COLLATE NOCASE, " +
                "contact_email TEXT, " +
                "support_url TEXT, " +
                "enabled INTEGER DEFAULT 0, " +
                "splash_enabled INTEGER DEFAULT 0, " +
                "splash_bg TEXT, " +
                "image_splash INTEGER DEFAULT 0, " +
                "image_url TEXT, " +
                "logo_border TEXT, " +
                "logo_url TEXT, " +
                "keypad_logo_enabled INTEGER DEFAULT 0" +
                ")");

        // Create the ZWave Tables
        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_devices (" +
                "_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "friendly_name TEXT COLLATE NOCASE, " +
                "basic_type TEXT, " +
                "generic_type TEXT, " +
                "specific_type TEXT, " +
                "state_data TEXT, " +
                "desired_state_data TEXT, " +
                "static_state_data TEXT, " +
                "command_data TEXT, " +
                "error_data TEXT, " +
                "tags TEXT DEFAULT '[]', " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE" +
                ")");

        // The composite foreign key targets zwave_devices (_id, device_id_fkey), which has a
        // matching UNIQUE constraint as SQLite requires of a parent key. Deleting the device
        // removes codes both directly and through zwave_devices. Each node keeps one row per
        // user_id.
        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_device_user_codes (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "zwave_node_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "user_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "user_code TEXT, " +
                "user_status TEXT NOT NULL ON CONFLICT IGNORE, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (zwave_node_id_fkey, device_id_fkey) " +
                    "REFERENCES zwave_devices (_id, device_id_fkey) ON DELETE CASCADE, " +
                "UNIQUE (zwave_node_id_fkey, device_id_fkey, user_id) ON CONFLICT IGNORE" +
                ")");

        // _id defaults to 1 and is part of the unique key. A second row for the same node and
        // device that omits _id therefore collides with the first and is dropped.
        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_multichannel_info (" +
                "node_id_fkey INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "_id INTEGER NOT NULL DEFAULT 1, " +
                "friendly_name TEXT COLLATE NOCASE, " +
                "generic_type TEXT, " +
                "specific_type TEXT, " +
                "state_data TEXT, " +
                "desired_state_data TEXT, " +
                "static_state_data TEXT, " +
                "command_data TEXT, " +
                "error_data TEXT, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (node_id_fkey, device_id_fkey) " +
                    "REFERENCES zwave_devices (_id, device_id_fkey) ON DELETE CASCADE, " +
                "UNIQUE (node_id_fkey, device_id_fkey, _id) ON CONFLICT IGNORE" +
                ")");

        // Keyed by node, device, timestamp text and record_number. The same record number under a
        // different timestamp string is stored as a new row.
        db.execSQL("CREATE TABLE IF NOT EXISTS lock_event_logs (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "record_number INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "zwave_node_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "timestamp TEXT NOT NULL ON CONFLICT IGNORE, " +
                "event_desc TEXT NOT NULL ON CONFLICT IGNORE, " +
                "timestamp_sort INTEGER DEFAULT 0, " +
                "user_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (zwave_node_id_fkey, device_id_fkey) " +
                    "REFERENCES zwave_devices (_id, device_id_fkey) ON DELETE CASCADE, " +
                "UNIQUE (zwave_node_id_fkey, device_id_fkey, timestamp, record_number) ON CONFLICT IGNORE" +
                ")");

        // Create the Scene Tables
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scenes (" +
                "_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "alt_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "scene_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, " +
                "active INTEGER DEFAULT 0, " +
                "desired_active INTEGER DEFAULT -1, " +
                "action_ids TEXT DEFAULT '[]', " +
                "trigger_ids TEXT DEFAULT '[]', " +
                "tags TEXT DEFAULT '[]', " +
                "updated INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (device_id_fkey, _id) ON CONFLICT IGNORE " +
                    "UNIQUE (device_id_fkey, alt_id) ON CONFLICT IGNORE" +
                ")");

        // No foreign key links actions to helix_scenes. The scene's action_ids list is plain text,
        // so deleting a scene leaves its action rows until the device row is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_actions (" +
                "_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "action_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "action_data TEXT DEFAULT '{}', " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE" +
                ")");

        // As with helix_scene_actions, triggers are tied only to the device. trigger_ids in
        // helix_scenes is unconstrained text.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_triggers (" +
                "_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "trigger_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "not_trigger INTEGER DEFAULT 0, " +
                "conditional INTEGER DEFAULT 0, " +
                "ignore_conditions INTEGER DEFAULT 0, " +
                "trigger_data TEXT DEFAULT '{}', " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE" +
                ")");

        // device_id_fkey may be NULL, giving tags with no device. These rows are never cascaded,
        // and they never collide with each other on (device_id_fkey, tag_name). For a given
        // device, tag_name is unique under NOCASE, so "Home" and "home" collide.
        db.execSQL("CREATE TABLE IF NOT EXISTS tags (" +
                "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, " +
                "tag_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, " +
                "device_id_fkey TEXT, " +
                "tags TEXT DEFAULT '[]', " +
                "sort INTEGER DEFAULT 1, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (_id) ON CONFLICT IGNORE, " +
                "UNIQUE (device_id_fkey, tag_name) ON CONFLICT IGNORE" +
                ")");

        // Identity is (device, event_type, event, device_type_id). event is compared as plain
        // text, so the same JSON object written with its keys in a different order counts as a new
        // row.
        db.execSQL("CREATE TABLE IF NOT EXISTS notifications (" +
                "_id TEXT PRIMARY_KEY, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "push_enabled INTEGER DEFAULT 0, " +
                "desired_push TEXT, " +
                "event TEXT DEFAULT '{}', " +
                "desired_event TEXT, " +
                "event_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "device_type_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "action TEXT DEFAULT '{}', " +
                "is_new INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE " +
                "UNIQUE (device_id_fkey, event_type, event, device_type_id) ON CONFLICT IGNORE" +
                ")");


        // The parent table mac_devices is created after this one. SQLite resolves foreign key
        // parents only when rows change, so this order is accepted. macAddress_fkey may be NULL,
        // and a NULL is not checked against the parent. Because ipAddress is unique with IGNORE,
        // moving an address to another MAC needs an UPDATE; a second INSERT is silently dropped.
        // Deleting a mac_devices row removes its ip_devices rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS ip_devices (" +
                "_id INTEGER PRIMARY KEY, " +
                "ipAddress TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
                "macAddress_fkey TEXT COLLATE NOCASE, " +
                "reachable INTEGER DEFAULT 0, " +
                "FOREIGN KEY (macAddress_fkey) REFERENCES mac_devices (macAddress) ON DELETE CASCADE" +
                ")");

        // macAddress is unique under NOCASE, so "AA" and "aa" spellings of one address share a
        // row. The later insert is ignored.
        db.execSQL("CREATE TABLE IF NOT EXISTS mac_devices (" +
                "_id INTEGER PRIMARY KEY, " +
                "macAddress TEXT COLLATE NOCASE NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
                "name TEXT COLLATE NOCASE, " +
                "description TEXT COLLATE NOCASE, " +
                "lastSeen INTEGER DEFAULT 0, " +
                "location TEXT COLLATE NOCASE, " +
                "manufacturer TEXT COLLATE NOCASE, " +
                "services TEXT DEFAULT '[]'" +
                ")");
    }

    /**
     * Holds one method per schema step; each takes a database at version N and leaves it at N+1. The
     * steps are not idempotent: upgradeFrom14to15 fails if run a second time on the same database, so
     * each must run once, in ascending order.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (int version = oldVersion; version < newVersion; version++) {
            switch (version) {
                case 1: upgradeFrom1to2(db); break;
                case 2: upgradeFrom2to3(db); break;
                case 3: upgradeFrom3to4(db); break;
                case 4: upgradeFrom4to5(db); break;
                case 5: upgradeFrom5to6(db); break;
                case 6: upgradeFrom6to7(db); break;
                case 7: upgradeFrom7to8(db); break;
                case 8: upgradeFrom8to9(db); break;
                case 9: upgradeFrom9to10(db); break;
                case 10: upgradeFrom10to11(db); break;
                case 11: upgradeFrom11to12(db); break;
                case 12: upgradeFrom12to13(db); break;
                case 13: upgradeFrom13to14(db); break;
                case 14: upgradeFrom14to15(db); break;
                case 15: upgradeFrom15to16(db); break;
                case 16: upgradeFrom16to17(db); break;
                case 17: upgradeFrom17to18(db); break;
                case 18: upgradeFrom18to19(db); break;
                case 19: upgradeFrom19to20(db); break;
                case 20: upgradeFrom20to21(db); break;
                case 21: upgradeFrom21to22(db); break;
                case 22: upgradeFrom22to23(db); break;
                case 23: upgradeFrom23to24(db); break;
                case 24: upgradeFrom24to25(db); break;
                case 25: upgradeFrom25to26(db); break;
                case 26: upgradeFrom26to27(db); break;
                case 27: upgradeFrom27to28(db); break;
                case 28: upgradeFrom28to29(db); break;
                case 29: upgradeFrom29to30(db); break;
                case 30: upgradeFrom30to31(db); break;
                case 31: upgradeFrom31to32(db); break;
                case 32: upgradeFrom32to33(db); break;
                case 33: upgradeFrom33to34(db); break;
                case 34: upgradeFrom34to35(db); break;
                case 35: upgradeFrom35to36(db); break;
                case 36: upgradeFrom36to37(db); break;
                case 37: upgradeFrom37to38(db); break;
                case 38: upgradeFrom38to39(db); break;
                case 39: upgradeFrom39to40(db); break;
                case 40: upgradeFrom40to41(db); break;
                case 41: upgradeFrom41to42(db); break;
                case 42: upgradeFrom42to43(db); break;
                case 43: upgradeFrom43to44(db); break;
                case 44: upgradeFrom44to45(db); break;
                case 45: upgradeFrom45to46(db); break;
                case 46: upgradeFrom46to47(db); break;
                case 47: upgradeFrom47to48(db); break;
                case 48: upgradeFrom48to49(db); break;
                case 49: upgradeFrom49to50(db); break;
                case 50: upgradeFrom50to51(db); break;
                case 51: upgradeFrom51to52(db); break;
                case 52: upgradeFrom52to53(db); break;
                case 53: upgradeFrom53to54(db); break;
                case 54: upgradeFrom54to55(db); break;
                case 55: upgradeFrom55to56(db); break;
                case 56: upgradeFrom56to57(db); break;
                case 57: upgradeFrom57to58(db); break;
                case 58: upgradeFrom58to59(db); break;
                case 59: upgradeFrom59to60(db); break;
                case 60: upgradeFrom60to61(db); break;
                case 61: upgradeFrom61to62(db); break;
                case 62: upgradeFrom62to63(db); break;
                case 63: upgradeFrom63to64(db); break;
                case 64: upgradeFrom64to65(db); break;
                case 65: upgradeFrom65to66(db); break;
                case 66: upgradeFrom66to67(db); break;
                case 67: upgradeFrom67to68(db); break;
                case 68: upgradeFrom68to69(db); break;
                case 69: upgradeFrom69to70(db); break;
            }
        }
    }

    /**
     * Rebuilds zwave_devices.
     */
    private void upgradeFrom1to2(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS zwave_devices");

        // _id alone may repeat across panels, since only the (_id, device_id_fkey) pair is unique,
        // so a lookup by _id also needs the device. The state, command and error columns are plain
        // TEXT with no default and read as NULL until written, while tags starts as '[]'.
        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_devices ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "friendly_name TEXT COLLATE NOCASE, "
                + "basic_type TEXT, "
                + "generic_type TEXT, "
                + "specific_type TEXT, "
                + "state_data TEXT, "
                + "desired_state_data TEXT, "
                + "static_state_data TEXT, "
                + "command_data TEXT, "
                + "error_data TEXT, "
                + "tags TEXT DEFAULT '[]', "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE)");

    }

	/**
	 * Rebuilds helix_zones. A zone is unique per (zone_index, device_id_fkey). _id is NOT NULL but
	 * not a key, so two zones can share the same _id.
	 */
	private void upgradeFrom2to3(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS helix_zones");
		// zone_index may be null, and SQLite treats nulls as distinct in a UNIQUE constraint. Rows
		// without a zone_index are therefore never collapsed as duplicates. When an insert leaves
		// out tags or device_data, they hold '[]' or '{}' rather than null. desired_bypassed
		// starts at -1 while bypassed starts at 0, so the two differ until one is written.
		db.execSQL("CREATE TABLE IF NOT EXISTS helix_zones (" +
				"_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
				"active_level_0 INTEGER DEFAULT 0, " +
				"active_level_1 INTEGER DEFAULT 0, " +
				"active_level_2 INTEGER DEFAULT 0, " +
				"active_level_3 INTEGER DEFAULT 0, " +
				"active_level_4 INTEGER DEFAULT 0, " +
				"active_level_5 INTEGER DEFAULT 0, " +
				"active_level_6 INTEGER DEFAULT 0, " +
				"active_level_7 INTEGER DEFAULT 0, " +
				"ac_fail INTEGER DEFAULT 0, " +
				"alarm INTEGER DEFAULT 0, " +
				"alarm_memory INTEGER DEFAULT 0, " +
				"alarm_report_delay_enabled INTEGER DEFAULT 0, " +
				"alarm_type TEXT, " +
				"auto_bypass_enabled INTEGER DEFAULT 0, " +
				"bypass_allowed INTEGER DEFAULT 1, " +
				"bypassed INTEGER DEFAULT 0, " +
				"chime_close INTEGER DEFAULT 0, " +
				"chime_open INTEGER DEFAULT 0, " +
				"cross_zoning_enabled INTEGER DEFAULT 0, " +
				"desired_bypassed INTEGER DEFAULT -1, " +
				"device_type TEXT, " +
				"device_type_data INTEGER DEFAULT 0, " +
				"device_data TEXT DEFAULT '{}', " +
				"entry_delay INTEGER DEFAULT 0, " +
				"entry_delay_type TEXT, " +
				"fire_alarm_verify INTEGER DEFAULT 0, " +
				"follower_zone INTEGER DEFAULT 0, " +
				"general_trouble INTEGER DEFAULT 0, " +
				"high_temp INTEGER DEFAULT 0, " +
				"input_index INTEGER DEFAULT 0, " +
				"low_battery_detect_enabled INTEGER DEFAULT 1, " +
				"low_battery_trouble INTEGER DEFAULT 0, " +
				"low_temp INTEGER DEFAULT 0, " +
				"momentary_open INTEGER DEFAULT 0, " +
				"name TEXT COLLATE NOCASE, " +
				"nano_low_temp INTEGER DEFAULT 0, " +
				"normally_open INTEGER DEFAULT 0, " +
				"open INTEGER DEFAULT 0, " +
				"protesting INTEGER DEFAULT 0, " +
				"report_code INTEGER DEFAULT 0, " +
				"restoral_report_needed INTEGER DEFAULT 0, " +
				"sensor_eol_trouble INTEGER DEFAULT 0, " +
				"sensor_malfunction_trouble INTEGER DEFAULT 0, " +
				"supervisory_trouble INTEGER DEFAULT 0, " +
				"seq_num_out_of_sync INTEGER DEFAULT 0, " +
				"siren_type TEXT, " +
				"supervision_type TEXT, " +
				"signal_level INTEGER DEFAULT 0, " +
				"supervisory_received INTEGER DEFAULT 0, " +
				"swinger_bypass_threshold INTEGER DEFAULT 0, " +
				"tags TEXT DEFAULT '[]', " +
				"tamper INTEGER DEFAULT 0, " +
				"tamper_alarm INTEGER DEFAULT 0, " +
				"tamper_detection_enabled INTEGER DEFAULT 1, " +
				"test_button INTEGER DEFAULT 0, " +
				"zone_inactive INTEGER DEFAULT 0, " +
				"zone_source INTEGER DEFAULT 0, " +
				"zone_index INTEGER, " +
				"FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
				"UNIQUE (zone_index, device_id_fkey) " +
				"ON CONFLICT IGNORE)");
	}

	/**
	 * Normalises stored user names to lower case.
	 *
	 * This algorithm:
	 * 1. removes user names that clash with another entry differing only by case
	 * 2. changes the remaining values to all lower case
	 *
	 * Foreign keys are switched off while this runs and switched back on at the end.
	 */
	private void upgradeFrom3to4(SQLiteDatabase db) {
		String[] args;
		String user;
		Cursor cursor;
		int ndx;

		// Foreign keys are off so that deleting and rewriting user values does not fire
		// foreign-key checks or cascades while the tables still hold mixed case.
		db.execSQL("PRAGMA foreign_keys = 'OFF'");

		//delete entries whose names clash by case with another entry

		//users
		cursor = db.query("users AS A LEFT JOIN users AS B ON A.user LIKE B.user", new String[]{"DISTINCT A.user AS user"}, "A.user != B.user AND LOWER (B.user) != A.user", null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ndx = cursor.getColumnIndexOrThrow("user");
					user = cursor.getString(ndx);

					args = new String[]{user};

					// This deletes every row with exactly this name. A name that clashes with
					// several variants is listed once because of DISTINCT.
					db.delete("users", "user = ?", args);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		//locations
		cursor = db.query("locations AS A LEFT JOIN locations AS B ON A.user_fkey LIKE B.user_fkey", new String[]{"DISTINCT A.user_fkey AS user_fkey"}, "A.user_fkey != B.user_fkey AND LOWER (B.user_fkey) != A.user_fkey", null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ndx = cursor.getColumnIndexOrThrow("user_fkey");
					user = cursor.getString(ndx);

					args = new String[]{user};

					db.delete("locations", "user_fkey = ?", args);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		//device_names
		cursor = db.query("device_names AS A LEFT JOIN device_names AS B ON A.user_fkey LIKE B.user_fkey", new String[]{"DISTINCT A.user_fkey AS user_fkey"}, "A.user_fkey != B.user_fkey AND LOWER (B.user_fkey) != A.user_fkey", null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ndx = cursor.getColumnIndexOrThrow("user_fkey");
					user = cursor.getString(ndx);

					args = new String[]{user};

					db.delete("device_names", "user_fkey = ?", args);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		// Lower-casing only happens after the clash deletes. Otherwise two variants would collapse
		// into duplicate values.
		try {
			//convert all values to lower case
			db.execSQL("UPDATE device_names SET user_fkey = LOWER(user_fkey)");
			db.execSQL("UPDATE locations SET user_fkey = LOWER(user_fkey)");
			// users is rewritten after the two tables holding user_fkey. Foreign keys are still
			// off, so the order does not trigger cascades.
			db.execSQL("UPDATE users SET user = LOWER(user)");
		} catch (Exception e) {
		} finally {
			// Foreign keys are switched back on in finally, so they are restored even if one of
			// the UPDATE statements throws.
			db.execSQL("PRAGMA foreign_keys = 'ON'");
		}
	}

    /**
     * Rebuilds helixes with the full column set and adds the three scene tables. Only helixes is
     * dropped. If a scene table already exists, the IF NOT EXISTS creates leave it, and its rows
     * and its old column layout, untouched.
     */
    private void upgradeFrom4to5(SQLiteDatabase database) {
        // NOT NULL ON CONFLICT IGNORE makes an insert with a null device id a silent no-op rather
        // than an error. UNIQUE ON CONFLICT IGNORE keeps at most one row per device, and a later
        // insert for the same device leaves the existing row unchanged.
        String helixColumns = "_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, ";
        helixColumns = helixColumns + "ac_failure INTEGER DEFAULT 0, low_battery INTEGER DEFAULT 0, in_comm_delay INTEGER DEFAULT 0, server_comm_fail INTEGER DEFAULT 0, cs_comm_fail INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "onboard_ethernet_trouble INTEGER DEFAULT 0, expansion_slot_1_trouble INTEGER DEFAULT 0, expansion_slot_2_trouble INTEGER DEFAULT 0, expansion_slot_3_trouble INTEGER DEFAULT 0, local_security_app_device_trouble INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "in_entry_delay INTEGER DEFAULT 0, in_exit_delay INTEGER DEFAULT 0, alarm_type TEXT, alarm_type_memory TEXT, fire_trouble INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "firmware_version TEXT, firmware_updating INTEGER DEFAULT 0, alarm_panel_cover_tamper INTEGER DEFAULT 0, alarm_panel_wall_tamper INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "open_zones INTEGER DEFAULT 0, bypassed_zones INTEGER DEFAULT 0, low_battery_zones INTEGER DEFAULT 0, supervisory_zones INTEGER DEFAULT 0, tamper_zones INTEGER DEFAULT 0, ";
        // arming_level starts at 1, not 0. The list-valued columns start as an empty array
        // literal, never as null.
        helixColumns = helixColumns + "arming_protest INTEGER DEFAULT 0, enroll_mode_active INTEGER DEFAULT 0, delay_timer INTEGER DEFAULT 0, arming_level INTEGER DEFAULT 1, arming_level_names TEXT DEFAULT '[]', arming_level_options TEXT DEFAULT '[]', ";
        helixColumns = helixColumns + "siren_trouble INTEGER DEFAULT 0, trouble_beeps_active INTEGER DEFAULT 0, chime_mode_enabled INTEGER DEFAULT 0, arming_silent INTEGER DEFAULT 0, arming_no_delay INTEGER DEFAULT 0, ble_enroll_enabled INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "keyfob_trouble INTEGER DEFAULT 0, pinpad_trouble INTEGER DEFAULT 0, keypad_tamper INTEGER DEFAULT 0, keypad_lockout INTEGER DEFAULT 0, helipad_trouble INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "trouble_zones  INTEGER DEFAULT 0, alarm_report_aborted INTEGER DEFAULT 0, alarm_report_canceled INTEGER DEFAULT 0, receiver_jam INTEGER DEFAULT 0, battery_missing INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "buss_type TEXT, config_data_version INTEGER DEFAULT 0, status_version INTEGER DEFAULT 0, highest_index_fob INTEGER DEFAULT 0, highest_index_scene INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "highest_index_scene_action INTEGER DEFAULT 0, highest_index_scene_trigger INTEGER DEFAULT 0, highest_index_mob_dev INTEGER DEFAULT 0, highest_index_pinger INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "highest_index_pinpad INTEGER DEFAULT 0, highest_index_user INTEGER DEFAULT 0, highest_index_zone INTEGER DEFAULT 0, highest_index_zwave_name INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "highest_index_siren INTEGER DEFAULT 0, max_code_length INTEGER DEFAULT 0, max_users INTEGER DEFAULT 0, max_zones INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "zone_alarm INTEGER DEFAULT 0, zwave_installed INTEGER DEFAULT 0, latitude REAL DEFAULT 0, longitude REAL DEFAULT 0, ";
        helixColumns = helixColumns + "timezone_offset INTEGER DEFAULT 0, dst_enabled INTEGER DEFAULT 0, zwave_node_id INTEGER DEFAULT 0, zwave_no_nodes INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "zwave_other_work INTEGER DEFAULT 0, zwave_primary INTEGER DEFAULT 0, s2_dsk TEXT DEFAULT '[]', zwave_seondary INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "zwave_suc INTEGER DEFAULT 0, zwave_suc_id INTEGER DEFAULT 0, zwave_suc_present INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "alarm INTEGER DEFAULT 0, arm_fail_reason TEXT, menu_mode INTEGER DEFAULT 0, program_mode INTEGER DEFAULT 0, prov_alarm INTEGER DEFAULT 0, ready_to_arm INTEGER DEFAULT 0, status_pending INTEGER DEFAULT 0, ";
        // The column list carries the closing parenthesis of the CREATE TABLE statement, because
        // the execSQL call below only supplies the opening one. The list must keep ending in ")".
        helixColumns = helixColumns + "sub_panel_type TEXT, duress_pin TEXT, sys_master_code INTEGER DEFAULT 0, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)";
        // Dropping first discards every stored helixes row, so after this step the table holds no
        // panel state until new rows are inserted. The drop also means the create below always
        // builds the new column set, even though it says IF NOT EXISTS.
        database.execSQL("DROP TABLE IF EXISTS helixes");
        database.execSQL("CREATE TABLE IF NOT EXISTS helixes (" + helixColumns);
        // Here _id is not a primary key. Scene ids are unique only within one device. For example,
        // devices "A" and "B" may each hold a scene with _id 1, but a second (A, 1) insert is
        // silently skipped and the first row is kept. The same holds for (device_id_fkey, alt_id).
        database.execSQL("CREATE TABLE IF NOT EXISTS helix_scenes (" + ("_id INTEGER NOT NULL ON CONFLICT IGNORE, alt_id INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, scene_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, active INTEGER DEFAULT 0, desired_active INTEGER DEFAULT -1, action_ids TEXT DEFAULT '[]', trigger_ids TEXT DEFAULT '[]', tags TEXT DEFAULT '[]', updated INTEGER DEFAULT 0, ") + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (device_id_fkey, _id) ON CONFLICT IGNORE UNIQUE (device_id_fkey, alt_id) ON CONFLICT IGNORE)");
        // A repeated (_id, device) insert is dropped and the stored action_data is kept, so
        // changing an existing action needs an UPDATE, not an insert.
        database.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_actions (" + ("_id INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, action_type TEXT NOT NULL ON CONFLICT IGNORE, action_data TEXT DEFAULT '{}', ") + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE)");
        // A repeated (_id, device) insert is dropped here as well, so an existing trigger keeps
        // its stored trigger_data.
        database.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_triggers (" + ("_id INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, trigger_type TEXT NOT NULL ON CONFLICT IGNORE, not_trigger INTEGER DEFAULT 0, conditional INTEGER DEFAULT 0, ignore_conditions INTEGER DEFAULT 0, trigger_data TEXT DEFAULT '{}', ") + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE)");
    }

    private void upgradeFrom5to6(final SQLiteDatabase sqLiteDatabase) {
        // The three scene tables are dropped together and recreated below, so their rows are all
        // lost in this step.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS helix_scenes");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS helix_scene_actions");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS helix_scene_triggers");
        // A scene must be unique per device by both _id and alt_id. An insert that clashes on
        // either pair is silently ignored, even if the other pair is new.
        sqLiteDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS helix_scenes (_id INTEGER NOT " +
                "NULL ON CONFLICT IGNORE, alt_id INTEGER NOT NULL ON " +
                "CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT" +
                " IGNORE, scene_name TEXT NOT NULL ON CONFLICT IGNORE " +
                "COLLATE NOCASE, active INTEGER DEFAULT 0, desired_active " +
                "INTEGER DEFAULT -1, action_ids TEXT DEFAULT '[]', " +
                "trigger_ids TEXT DEFAULT '[]', tags TEXT DEFAULT '[]', " +
                "updated INTEGER DEFAULT 0, FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE " +
                "(device_id_fkey, _id) ON CONFLICT IGNORE UNIQUE " +
                "(device_id_fkey, alt_id) ON CONFLICT IGNORE)"
        );
        // As with triggers, an action _id is unique only within one device_id_fkey.
        sqLiteDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS helix_scene_actions (_id " +
                "INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT " +
                "NOT NULL ON CONFLICT IGNORE, action_type TEXT NOT NULL " +
                "ON CONFLICT IGNORE, action_data TEXT DEFAULT '{}', " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices " +
                "(device_id) ON DELETE CASCADE, UNIQUE (_id, " +
                "device_id_fkey) ON CONFLICT IGNORE)"
        );
        sqLiteDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS helix_scene_triggers (_id " +
                "INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT " +
                "NOT NULL ON CONFLICT IGNORE, trigger_type TEXT NOT NULL " +
                "ON CONFLICT IGNORE, not_trigger INTEGER DEFAULT 0, " +
                "conditional INTEGER DEFAULT 0, ignore_conditions INTEGER " +
                "DEFAULT 0, trigger_data TEXT DEFAULT '{}', FOREIGN KEY (" +
                "device_id_fkey) REFERENCES devices (device_id) ON DELETE " +
                "CASCADE, UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE)"
        );
        // Dropping first makes the new schema take effect; the zwave rows are discarded.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS zwave_devices");
        // A zwave node _id is unique only per device_id_fkey, and a clashing insert is ignored.
        sqLiteDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS zwave_devices (_id INTEGER NOT " +
                "NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON " +
                "CONFLICT IGNORE, friendly_name TEXT COLLATE NOCASE, " +
                "basic_type TEXT, generic_type TEXT, specific_type TEXT, " +
                "state_data TEXT, desired_state_data TEXT, " +
                "static_state_data TEXT, command_data TEXT, error_data " +
                "TEXT, tags TEXT DEFAULT '[]', FOREIGN KEY " +
                "(device_id_fkey) REFERENCES devices (device_id) ON " +
                "DELETE CASCADE, UNIQUE (_id, device_id_fkey) ON CONFLICT " +
                "IGNORE)"
        );
    }

	private void upgradeFrom6to7(SQLiteDatabase db) {
		// Dropping helixes discards all stored rows before the table is recreated.
		db.execSQL("DROP TABLE IF EXISTS helixes");
		// As with cameras, device_id_fkey is UNIQUE ON CONFLICT IGNORE, so there is one row per
		// device and a repeat insert is dropped. AUTOINCREMENT keeps _id values from being reused
		// after a delete.
		String sql = "CREATE TABLE IF NOT EXISTS helixes (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
			+ "ac_failure INTEGER DEFAULT 0, low_battery INTEGER DEFAULT 0, "
			+ "in_comm_delay INTEGER DEFAULT 0, server_comm_fail INTEGER DEFAULT 0, "
			+ "cs_comm_fail INTEGER DEFAULT 0, onboard_ethernet_trouble INTEGER DEFAULT 0, "
			+ "expansion_slot_1_trouble INTEGER DEFAULT 0, expansion_slot_2_trouble INTEGER DEFAULT 0, "
			+ "expansion_slot_3_trouble INTEGER DEFAULT 0, local_security_app_device_trouble INTEGER DEFAULT 0, "
			+ "in_entry_delay INTEGER DEFAULT 0, in_exit_delay INTEGER DEFAULT 0, "
			+ "alarm_type TEXT, alarm_type_memory TEXT, fire_trouble INTEGER DEFAULT 0, "
			+ "firmware_version TEXT, firmware_updating INTEGER DEFAULT 0, "
			+ "alarm_panel_cover_tamper INTEGER DEFAULT 0, alarm_panel_wall_tamper INTEGER DEFAULT 0, "
			+ "open_zones INTEGER DEFAULT 0, bypassed_zones INTEGER DEFAULT 0, "
			+ "low_battery_zones INTEGER DEFAULT 0, supervisory_zones INTEGER DEFAULT 0, "
			+ "tamper_zones INTEGER DEFAULT 0, arming_protest INTEGER DEFAULT 0, "
			+ "enroll_mode_active INTEGER DEFAULT 0, delay_timer INTEGER DEFAULT 0, "
			+ "arming_level INTEGER DEFAULT 1, arming_level_names TEXT DEFAULT '[]', "
			+ "arming_level_options TEXT DEFAULT '[]', siren_trouble INTEGER DEFAULT 0, "
			+ "trouble_beeps_active INTEGER DEFAULT 0, chime_mode_enabled INTEGER DEFAULT 0, "
			+ "arming_silent INTEGER DEFAULT 0, arming_no_delay INTEGER DEFAULT 0, "
			+ "ble_enroll_enabled INTEGER DEFAULT 0, keyfob_trouble INTEGER DEFAULT 0, "
			+ "pinpad_trouble INTEGER DEFAULT 0, keypad_tamper INTEGER DEFAULT 0, "
			+ "keypad_lockout INTEGER DEFAULT 0, helipad_trouble INTEGER DEFAULT 0, "
			+ "trouble_zones  INTEGER DEFAULT 0, alarm_report_aborted INTEGER DEFAULT 0, "
			+ "alarm_report_canceled INTEGER DEFAULT 0, receiver_jam INTEGER DEFAULT 0, "
			+ "battery_missing INTEGER DEFAULT 0, buss_type TEXT, "
			+ "config_data_version INTEGER DEFAULT 0, status_version INTEGER DEFAULT 0, "
			+ "highest_index_fob INTEGER DEFAULT 0, highest_index_scene INTEGER DEFAULT 0, "
			+ "highest_index_scene_action INTEGER DEFAULT 0, highest_index_scene_trigger INTEGER DEFAULT 0, "
			+ "highest_index_mob_dev INTEGER DEFAULT 0, highest_index_pinger INTEGER DEFAULT 0, "
			+ "highest_index_pinpad INTEGER DEFAULT 0, highest_index_user INTEGER DEFAULT 0, "
			+ "highest_index_zone INTEGER DEFAULT 0, highest_index_zwave_name INTEGER DEFAULT 0, "
			+ "highest_index_siren INTEGER DEFAULT 0, max_code_length INTEGER DEFAULT 0, "
			+ "max_users INTEGER DEFAULT 0, max_zones INTEGER DEFAULT 0, "
			+ "zone_alarm INTEGER DEFAULT 0, zwave_installed INTEGER DEFAULT 0, "
			+ "latitude REAL DEFAULT 0, longitude REAL DEFAULT 0, "
			+ "timezone_offset INTEGER DEFAULT 0, dst_enabled INTEGER DEFAULT 0, "
			+ "zwave_node_id INTEGER DEFAULT 0, zwave_no_nodes INTEGER DEFAULT 0, "
			+ "zwave_other_work INTEGER DEFAULT 0, zwave_primary INTEGER DEFAULT 0, "
			+ "s2_dsk TEXT DEFAULT '[]', zwave_seondary INTEGER DEFAULT 0, "
			+ "zwave_suc INTEGER DEFAULT 0, zwave_suc_id INTEGER DEFAULT 0, "
			+ "zwave_suc_present INTEGER DEFAULT 0, alarm INTEGER DEFAULT 0, "
			+ "arm_fail_reason TEXT, menu_mode INTEGER DEFAULT 0, program_mode INTEGER DEFAULT 0, "
			+ "prov_alarm INTEGER DEFAULT 0, ready_to_arm INTEGER DEFAULT 0, "
			+ "status_pending INTEGER DEFAULT 0, sub_panel_type TEXT, duress_pin TEXT, "
			+ "sys_master_code INTEGER DEFAULT 0, "
			+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)";
		db.execSQL(sql);
	}

    /**
     * Recreates helixes from scratch, so every row stored under the old layout is discarded. A
     * device's panel state has to be written again before it can be read.
     */
    private void upgradeFrom7to8(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS helixes");
        // device_id_fkey is both NOT NULL and UNIQUE with ON CONFLICT IGNORE. An insert with a
        // null or repeated device id is silently dropped instead of raising an error, so there is
        // at most one row per device and changes must be made with an update. The foreign key
        // removes the row when its devices row is deleted, but only while foreign key enforcement
        // is on.
        db.execSQL("CREATE TABLE IF NOT EXISTS helixes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "ac_failure INTEGER DEFAULT 0, "
                + "low_battery INTEGER DEFAULT 0, "
                + "in_comm_delay INTEGER DEFAULT 0, "
                + "server_comm_fail INTEGER DEFAULT 0, "
                + "cs_comm_fail INTEGER DEFAULT 0, "
                + "onboard_ethernet_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_1_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_2_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_3_trouble INTEGER DEFAULT 0, "
                + "local_security_app_device_trouble INTEGER DEFAULT 0, "
                + "in_entry_delay INTEGER DEFAULT 0, "
                + "in_exit_delay INTEGER DEFAULT 0, "
                + "alarm_type TEXT, "
                + "alarm_type_memory TEXT, "
                + "fire_trouble INTEGER DEFAULT 0, "
                + "firmware_version TEXT, "
                + "firmware_updating INTEGER DEFAULT 0, "
                + "alarm_panel_cover_tamper INTEGER DEFAULT 0, "
                + "alarm_panel_wall_tamper INTEGER DEFAULT 0, "
                + "open_zones INTEGER DEFAULT 0, "
                + "bypassed_zones INTEGER DEFAULT 0, "
                + "low_battery_zones INTEGER DEFAULT 0, "
                + "supervisory_zones INTEGER DEFAULT 0, "
                + "tamper_zones INTEGER DEFAULT 0, "
                + "arming_protest INTEGER DEFAULT 0, "
                + "enroll_mode_active INTEGER DEFAULT 0, "
                + "delay_timer INTEGER DEFAULT 0, "
                + "arming_level INTEGER DEFAULT 1, "
                + "arming_level_names TEXT DEFAULT '[]', "
                + "arming_level_options TEXT DEFAULT '[]', "
                + "siren_trouble INTEGER DEFAULT 0, "
                + "trouble_beeps_active INTEGER DEFAULT 0, "
                + "chime_mode_enabled INTEGER DEFAULT 0, "
                + "arming_silent INTEGER DEFAULT 0, "
                + "arming_no_delay INTEGER DEFAULT 0, "
                + "ble_enroll_enabled INTEGER DEFAULT 0, "
                + "keyfob_trouble INTEGER DEFAULT 0, "
                + "pinpad_trouble INTEGER DEFAULT 0, "
                + "keypad_tamper INTEGER DEFAULT 0, "
                + "keypad_lockout INTEGER DEFAULT 0, "
                + "helipad_trouble INTEGER DEFAULT 0, "
                + "trouble_zones  INTEGER DEFAULT 0, "
                + "alarm_report_aborted INTEGER DEFAULT 0, "
                + "alarm_report_canceled INTEGER DEFAULT 0, "
                + "receiver_jam INTEGER DEFAULT 0, "
                + "battery_missing INTEGER DEFAULT 0, "
                + "buss_type TEXT, "
                + "config_data_version INTEGER DEFAULT 0, "
                + "status_version INTEGER DEFAULT 0, "
                + "highest_index_fob INTEGER DEFAULT 0, "
                + "highest_index_scene INTEGER DEFAULT 0, "
                + "highest_index_scene_action INTEGER DEFAULT 0, "
                + "highest_index_scene_trigger INTEGER DEFAULT 0, "
                + "highest_index_mob_dev INTEGER DEFAULT 0, "
                + "highest_index_pinger INTEGER DEFAULT 0, "
                + "highest_index_pinpad INTEGER DEFAULT 0, "
                + "highest_index_user INTEGER DEFAULT 0, "
                + "highest_index_zone INTEGER DEFAULT 0, "
                + "highest_index_zwave_name INTEGER DEFAULT 0, "
                + "highest_index_siren INTEGER DEFAULT 0, "
                + "max_code_length INTEGER DEFAULT 0, "
                + "max_users INTEGER DEFAULT 0, "
                + "max_zones INTEGER DEFAULT 0, "
                + "zone_alarm INTEGER DEFAULT 0, "
                + "zwave_installed INTEGER DEFAULT 0, "
                + "latitude REAL DEFAULT 0, "
                + "longitude REAL DEFAULT 0, "
                + "timezone_offset INTEGER DEFAULT 0, "
                + "dst_enabled INTEGER DEFAULT 0, "
                + "zwave_node_id INTEGER DEFAULT 0, "
                + "zwave_no_nodes INTEGER DEFAULT 0, "
                + "zwave_other_work INTEGER DEFAULT 0, "
                + "zwave_primary INTEGER DEFAULT 0, "
                + "s2_dsk TEXT DEFAULT '[]', "
                + "zwave_seondary INTEGER DEFAULT 0, "
                + "zwave_suc INTEGER DEFAULT 0, "
                + "zwave_suc_id INTEGER DEFAULT 0, "
                + "zwave_suc_present INTEGER DEFAULT 0, "
                + "alarm INTEGER DEFAULT 0, "
                + "arm_fail_reason TEXT, "
                + "menu_mode INTEGER DEFAULT 0, "
                + "program_mode INTEGER DEFAULT 0, "
                + "prov_alarm INTEGER DEFAULT 0, "
                + "ready_to_arm INTEGER DEFAULT 0, "
                + "status_pending INTEGER DEFAULT 0, "
                + "sub_panel_type TEXT, "
                + "duress_pin TEXT, "
                + "sys_master_code INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /**
     * Rebuilds helixes with the same layout as the previous step and discards its rows again. It
     * then rebuilds users, keeping only the login names, and creates the tables that hang off
     * helix panels.
     */
    private void upgradeFrom8to9(SQLiteDatabase db) {
        // Delete old version of helix table
        db.execSQL("DROP TABLE IF EXISTS helixes");
        db.execSQL("CREATE TABLE IF NOT EXISTS helixes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "ac_failure INTEGER DEFAULT 0, "
                + "low_battery INTEGER DEFAULT 0, "
                + "in_comm_delay INTEGER DEFAULT 0, "
                + "server_comm_fail INTEGER DEFAULT 0, "
                + "cs_comm_fail INTEGER DEFAULT 0, "
                + "onboard_ethernet_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_1_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_2_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_3_trouble INTEGER DEFAULT 0, "
                + "local_security_app_device_trouble INTEGER DEFAULT 0, "
                + "in_entry_delay INTEGER DEFAULT 0, "
                + "in_exit_delay INTEGER DEFAULT 0, "
                + "alarm_type TEXT, "
                + "alarm_type_memory TEXT, "
                + "fire_trouble INTEGER DEFAULT 0, "
                + "firmware_version TEXT, "
                + "firmware_updating INTEGER DEFAULT 0, "
                + "alarm_panel_cover_tamper INTEGER DEFAULT 0, "
                + "alarm_panel_wall_tamper INTEGER DEFAULT 0, "
                + "open_zones INTEGER DEFAULT 0, "
                + "bypassed_zones INTEGER DEFAULT 0, "
                + "low_battery_zones INTEGER DEFAULT 0, "
                + "supervisory_zones INTEGER DEFAULT 0, "
                + "tamper_zones INTEGER DEFAULT 0, "
                + "arming_protest INTEGER DEFAULT 0, "
                + "enroll_mode_active INTEGER DEFAULT 0, "
                + "delay_timer INTEGER DEFAULT 0, "
                + "arming_level INTEGER DEFAULT 1, "
                + "arming_level_names TEXT DEFAULT '[]', "
                + "arming_level_options TEXT DEFAULT '[]', "
                + "siren_trouble INTEGER DEFAULT 0, "
                + "trouble_beeps_active INTEGER DEFAULT 0, "
                + "chime_mode_enabled INTEGER DEFAULT 0, "
                + "arming_silent INTEGER DEFAULT 0, "
                + "arming_no_delay INTEGER DEFAULT 0, "
                + "ble_enroll_enabled INTEGER DEFAULT 0, "
                + "keyfob_trouble INTEGER DEFAULT 0, "
                + "pinpad_trouble INTEGER DEFAULT 0, "
                + "keypad_tamper INTEGER DEFAULT 0, "
                + "keypad_lockout INTEGER DEFAULT 0, "
                + "helipad_trouble INTEGER DEFAULT 0, "
                + "trouble_zones  INTEGER DEFAULT 0, "
                + "alarm_report_aborted INTEGER DEFAULT 0, "
                + "alarm_report_canceled INTEGER DEFAULT 0, "
                + "receiver_jam INTEGER DEFAULT 0, "
                + "battery_missing INTEGER DEFAULT 0, "
                + "buss_type TEXT, "
                + "config_data_version INTEGER DEFAULT 0, "
                + "status_version INTEGER DEFAULT 0, "
                + "highest_index_fob INTEGER DEFAULT 0, "
                + "highest_index_scene INTEGER DEFAULT 0, "
                + "highest_index_scene_action INTEGER DEFAULT 0, "
                + "highest_index_scene_trigger INTEGER DEFAULT 0, "
                + "highest_index_mob_dev INTEGER DEFAULT 0, "
                + "highest_index_pinger INTEGER DEFAULT 0, "
                + "highest_index_pinpad INTEGER DEFAULT 0, "
                + "highest_index_user INTEGER DEFAULT 0, "
                + "highest_index_zone INTEGER DEFAULT 0, "
                + "highest_index_zwave_name INTEGER DEFAULT 0, "
                + "highest_index_siren INTEGER DEFAULT 0, "
                + "max_code_length INTEGER DEFAULT 0, "
                + "max_users INTEGER DEFAULT 0, "
                + "max_zones INTEGER DEFAULT 0, "
                + "zone_alarm INTEGER DEFAULT 0, "
                + "zwave_installed INTEGER DEFAULT 0, "
                + "latitude REAL DEFAULT 0, "
                + "longitude REAL DEFAULT 0, "
                + "timezone_offset INTEGER DEFAULT 0, "
                + "dst_enabled INTEGER DEFAULT 0, "
                + "zwave_node_id INTEGER DEFAULT 0, "
                + "zwave_no_nodes INTEGER DEFAULT 0, "
                + "zwave_other_work INTEGER DEFAULT 0, "
                + "zwave_primary INTEGER DEFAULT 0, "
                + "s2_dsk TEXT DEFAULT '[]', "
                + "zwave_seondary INTEGER DEFAULT 0, "
                + "zwave_suc INTEGER DEFAULT 0, "
                + "zwave_suc_id INTEGER DEFAULT 0, "
                + "zwave_suc_present INTEGER DEFAULT 0, "
                + "alarm INTEGER DEFAULT 0, "
                + "arm_fail_reason TEXT, "
                + "menu_mode INTEGER DEFAULT 0, "
                + "program_mode INTEGER DEFAULT 0, "
                + "prov_alarm INTEGER DEFAULT 0, "
                + "ready_to_arm INTEGER DEFAULT 0, "
                + "status_pending INTEGER DEFAULT 0, "
                + "sub_panel_type TEXT, "
                + "duress_pin TEXT, "
                + "sys_master_code INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");

        // Keep the existing user names so they survive the users table rebuild
        HashSet<String> userNames = new HashSet<>();
        // This must run before users is dropped. Only the user column is read, so every other
        // column (api_id, names, contact details, current) is lost in the rebuild.
        Cursor cursor = db.query(
                "users",
                new String[] { "_id", "user" },
                null,
                null,
                null,
                null,
                null);
        // A null cursor or an empty table leaves userNames empty, and users is recreated with no
        // rows.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // The column is part of the projection above, so the lookup cannot miss here.
                    String userName = cursor.getString(cursor.getColumnIndexOrThrow("user"));
                    if (!TextUtils.isEmpty(userName)) {
                        // Null or empty names are skipped. Trimming and lowercasing before adding
                        // to the HashSet merge case and whitespace variants, so "Bob " and "bob"
                        // become one row.
                        userNames.add(userName.trim().toLowerCase());
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Dropping a table runs an implicit delete, which fires ON DELETE CASCADE in child tables
        // that reference users(api_id) while enforcement is on. Enforcement is turned off around
        // the drop and refill for that reason.
        db.execSQL("PRAGMA foreign_keys = 'OFF'");
        db.execSQL("DROP TABLE IF EXISTS users");
        // This layout must match the one in upgradeFrom9to10. api_id is UNIQUE, which SQLite
        // requires of a foreign key's parent column. More than one row may still hold a null
        // api_id.
        db.execSQL("CREATE TABLE IF NOT EXISTS users ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE UNIQUE ON CONFLICT IGNORE, "
                + "api_id TEXT UNIQUE ON CONFLICT IGNORE, "
                + "first_name TEXT COLLATE NOCASE, "
                + "last_name TEXT COLLATE NOCASE, "
                + "dealer_id TEXT, "
                + "email TEXT, "
                + "last_login TEXT, "
                + "current INTEGER DEFAULT 0, "
                + "user_type INTEGER DEFAULT 0, "
                + "user_type_alt TEXT COLLATE NOCASE, "
                + "parent_id TEXT, "
                + "cell_phone TEXT, "
                + "prime_phone TEXT, "
                + "second_phone TEXT, "
                + "street_number TEXT COLLATE NOCASE, "
                + "addr_line_1 TEXT COLLATE NOCASE, "
                + "addr_line_2 TEXT COLLATE NOCASE, "
                + "city TEXT COLLATE NOCASE, "
                + "state TEXT COLLATE NOCASE, "
                + "zip_code TEXT COLLATE NOCASE, "
                + "updated INTEGER DEFAULT 1)");

        // The restored rows get new _id values and a null api_id, so nothing can reference them by
        // api_id until it is set. current takes its default of 0 and updated its default of 1. The
        // values object is cleared after each insert so that only the user key is ever carried.
        ContentValues userValues = new ContentValues();
        for (String userName : userNames) {
            userValues.put("user", userName);
            db.insert("users", null, userValues);
            userValues.clear();
        }
        // Enforcement is switched back on only after the refill, so the inserts above are not
        // checked against any child table.
        db.execSQL("PRAGMA foreign_keys = 'ON'");

        // _id is TEXT here and is not the rowid. A second row with the same mob_dev_index for the
        // same device is ignored, not replaced, so existing entries have to be updated in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_mobile_devices ("
                + "mob_dev_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "mob_device_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "mob_dev_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "mob_dev_name TEXT COLLATE NOCASE, "
                + "mob_dev_fw_version INTEGER DEFAULT 0, "
                + "mob_dev_hw_version INTEGER DEFAULT 0, "
                + "mob_dev_variant INTEGER DEFAULT 0, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "key_tamper INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "offsite_up INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "raw_data NUMBER, "
                + "read_sw_open INTEGER DEFAULT 0, "
                + "seq_sync INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (mob_dev_index, device_id_fkey) ON CONFLICT IGNORE)");
        // Each pin pad index appears at most once per device. A later insert for a taken index is
        // dropped without an error.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_pin_pads ("
                + "pin_pad_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "pin_pad_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "panel_seq_sync INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "receiver_sup_fail INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "pin_pad_seq_sync INTEGER DEFAULT 0, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (pin_pad_index, device_id_fkey) ON CONFLICT IGNORE)");
        // Fob rows are unique both by _id and by fob_index within a device. A clash on either
        // constraint makes the insert a silent no-op.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_key_fobs ("
                + "fob_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "fob_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "panel_seq_sync INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "receiver_sup_fail INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "fob_seq_sync INTEGER DEFAULT 0, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE, "
                + "UNIQUE (fob_index, device_id_fkey) ON CONFLICT IGNORE)");
        // user_number defaults to -1, and UNIQUE (user_number, device_id_fkey) means only one row
        // per device can keep that default. Further rows inserted without a user_number are
        // ignored. Deleting the users row whose api_id matches api_user_id deletes these rows
        // while enforcement is on.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_users ("
                + "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
                + "api_user_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "username TEXT COLLATE NOCASE, "
                + "first_name TEXT COLLATE NOCASE, "
                + "last_name TEXT COLLATE NOCASE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "user_number INTEGER DEFAULT -1, "
                + "fob_id_fkey INTEGER DEFAULT -1, "
                + "can_arm_level_1 INTEGER DEFAULT 0, "
                + "can_arm_level_2 INTEGER DEFAULT 0, "
                + "can_arm_level_3 INTEGER DEFAULT 0, "
                + "can_arm_level_4 INTEGER DEFAULT 0, "
                + "can_arm_level_5 INTEGER DEFAULT 0, "
                + "can_arm_level_6 INTEGER DEFAULT 0, "
                + "can_arm_level_7 INTEGER DEFAULT 0, "
                + "can_arm_level_8 INTEGER DEFAULT 0, "
                + "can_bypass_zones INTEGER DEFAULT 0, "
                + "can_edit_user_creds INTEGER DEFAULT 0, "
                + "is_dealer INTEGER DEFAULT 0, "
                + "is_installer INTEGER DEFAULT 0, "
                + "is_master INTEGER DEFAULT 0, "
                + "is_system INTEGER DEFAULT 0, "
                + "password TEXT, "
                + "pin TEXT, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (api_user_id) REFERENCES users (api_id) ON DELETE CASCADE, "
                + "UNIQUE (user_number, device_id_fkey) ON CONFLICT IGNORE)");
        // Unlike the other tables, a repeated (device, user) pair uses ON CONFLICT REPLACE. The
        // old row is deleted and the new one is inserted, so the pair keeps the newer _id.
        db.execSQL("CREATE TABLE IF NOT EXISTS device_users ("
                + "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "user_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (user_id_fkey) REFERENCES users (api_id) ON DELETE CASCADE, "
                + "UNIQUE (device_id_fkey, user_id_fkey) ON CONFLICT REPLACE)");
    }

    /**
     * Drops users without copying anything, so the names restored by upgradeFrom8to9 are lost as
     * well. If foreign key enforcement is on here, the implicit delete cascades into helix_users
     * and device_users. The recreated layout is the same as in upgradeFrom8to9.
     */
    private void upgradeFrom9to10(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS users");
        db.execSQL("CREATE TABLE IF NOT EXISTS users ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE UNIQUE ON CONFLICT IGNORE, "
                + "api_id TEXT UNIQUE ON CONFLICT IGNORE, "
                + "first_name TEXT COLLATE NOCASE, "
                + "last_name TEXT COLLATE NOCASE, "
                + "dealer_id TEXT, "
                + "email TEXT, "
                + "last_login TEXT, "
                + "current INTEGER DEFAULT 0, "
                + "user_type INTEGER DEFAULT 0, "
                + "user_type_alt TEXT COLLATE NOCASE, "
                + "parent_id TEXT, "
                + "cell_phone TEXT, "
                + "prime_phone TEXT, "
                + "second_phone TEXT, "
                + "street_number TEXT COLLATE NOCASE, "
                + "addr_line_1 TEXT COLLATE NOCASE, "
                + "addr_line_2 TEXT COLLATE NOCASE, "
                + "city TEXT COLLATE NOCASE, "
                + "state TEXT COLLATE NOCASE, "
                + "zip_code TEXT COLLATE NOCASE, "
                + "updated INTEGER DEFAULT 1)");
    }

    /**
     * No step creates devices: it comes from the onCreate an install first ran. upgradeFrom14to15
     * adds name and accessed to it, and upgradeFrom11to12 needs it too: with foreign keys on,
     * dropping users cascades into device_users, which also refers to devices, and SQLite fails
     * with "no such table: main.devices" if that table is missing. IF NOT EXISTS keeps a devices
     * table that is already there, rows included. The columns that later steps add with ALTER
     * TABLE (name, accessed, program_id, ip_address, bt_address, versionId, timezone,
     * home_automation, interactive, notifications, cancel_confirm) are left out, and
     * upgradeFrom69to70 adds tags.
     */
    private void upgradeFrom10to11(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS devices ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "auto_cfg INTEGER DEFAULT 0, "
                + "online INTEGER DEFAULT 0, "
                + "suspended INTEGER DEFAULT 0, "
                + "mac TEXT, "
                + "chat_messages INTEGER DEFAULT 0, "
                + "lcd_top TEXT, "
                + "lcd_bottom TEXT, "
                + "led_armed INTEGER DEFAULT 0, "
                + "led_bypass INTEGER DEFAULT 0, "
                + "led_chime INTEGER DEFAULT 0, "
                + "led_cancel INTEGER DEFAULT 0, "
                + "led_exit INTEGER DEFAULT 0, "
                + "led_fire INTEGER DEFAULT 0, "
                + "led_power INTEGER DEFAULT 0, "
                + "led_ready INTEGER DEFAULT 0, "
                + "led_stay INTEGER DEFAULT 0, "
                + "led_trouble INTEGER DEFAULT 0)");
    }

    /**
     * Rebuilds users without dealer_id, current and user_type_alt. upgradeFrom8to9 and
     * upgradeFrom9to10 create users with those three columns already, but upgradeFrom60to61 and
     * upgradeFrom63to64 add them again, and SQLite rejects ADD COLUMN for a column that exists.
     * The rows are copied across, keeping their _id and api_id. Because onConfigure turns foreign
     * keys on, dropping the old table still deletes, through ON DELETE CASCADE, the helix_users
     * and device_users rows that point at a user.
     */
    private void upgradeFrom11to12(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE users_v12 ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE UNIQUE ON CONFLICT IGNORE, "
                + "api_id TEXT UNIQUE ON CONFLICT IGNORE, "
                + "first_name TEXT COLLATE NOCASE, "
                + "last_name TEXT COLLATE NOCASE, "
                + "email TEXT, "
                + "last_login TEXT, "
                + "user_type INTEGER DEFAULT 0, "
                + "parent_id TEXT, "
                + "cell_phone TEXT, "
                + "prime_phone TEXT, "
                + "second_phone TEXT, "
                + "street_number TEXT COLLATE NOCASE, "
                + "addr_line_1 TEXT COLLATE NOCASE, "
                + "addr_line_2 TEXT COLLATE NOCASE, "
                + "city TEXT COLLATE NOCASE, "
                + "state TEXT COLLATE NOCASE, "
                + "zip_code TEXT COLLATE NOCASE, "
                + "updated INTEGER DEFAULT 1)");
        String columns = "_id, user, api_id, first_name, last_name, email, last_login, user_type, "
                + "parent_id, cell_phone, prime_phone, second_phone, street_number, addr_line_1, "
                + "addr_line_2, city, state, zip_code, updated";
        db.execSQL("INSERT INTO users_v12 (" + columns + ") SELECT " + columns + " FROM users");
        db.execSQL("DROP TABLE users");
        db.execSQL("ALTER TABLE users_v12 RENAME TO users");
    }

    /**
     * No schema change: the tables that upgradeFrom14to15 works on are in place after
     * upgradeFrom10to11 and upgradeFrom11to12.
     */
    private void upgradeFrom12to13(SQLiteDatabase db) {
    }

    /**
     * No schema change, as for upgradeFrom12to13.
     */
    private void upgradeFrom13to14(SQLiteDatabase db) {
    }

	/**
	 * Upgrade the schema from version 14 to version 15
	 * @param db The Database to upgrade
	 */
	private void upgradeFrom14to15(SQLiteDatabase db) {
		  // Add name and accessed columns to the devices table
		  db.execSQL("ALTER TABLE devices ADD COLUMN name TEXT");
		  // SQLite fails ALTER TABLE ADD COLUMN with a duplicate column error if the column is
		  // already there, so this step cannot be re-run. Existing devices rows get NULL for name
		  // and 0 for accessed.
		  db.execSQL("ALTER TABLE devices ADD COLUMN accessed INTEGER DEFAULT 0");

		  // Recreate helixes table
		  db.execSQL("DROP TABLE IF EXISTS helixes");
		  // The DROP discards every stored helixes row, so the table starts empty. IF NOT EXISTS
		  // never matters right after the drop. Both ON CONFLICT IGNORE clauses on device_id_fkey
		  // make an insert with a NULL device id, or for a device that already has a row, skip
		  // silently instead of throwing. That keeps at most one row per device, and a changed
		  // status has to be written with UPDATE. ON DELETE CASCADE only removes rows on
		  // connections where SQLite foreign key enforcement is turned on. List-valued text
		  // columns default to '[]' rather than NULL, and arming_level defaults to 1 while the
		  // other flags default to 0.
		  db.execSQL("CREATE TABLE IF NOT EXISTS helixes (_id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE,"
			+ "ac_failure INTEGER DEFAULT 0,"
			+ "low_battery INTEGER DEFAULT 0,"
			+ "in_comm_delay INTEGER DEFAULT 0,"
			+ "server_comm_fail INTEGER DEFAULT 0,"
			+ "cs_comm_fail INTEGER DEFAULT 0,"
			+ "onboard_ethernet_trouble INTEGER DEFAULT 0,"
			+ "expansion_slot_1_trouble INTEGER DEFAULT 0,"
			+ "expansion_slot_2_trouble INTEGER DEFAULT 0,"
			+ "expansion_slot_3_trouble INTEGER DEFAULT 0,"
			+ "local_security_app_device_trouble INTEGER DEFAULT 0,"
			+ "in_entry_delay INTEGER DEFAULT 0,"
			+ "in_exit_delay INTEGER DEFAULT 0,"
			+ "alarm_type TEXT,"
			+ "alarm_type_memory TEXT,"
			+ "fire_trouble INTEGER DEFAULT 0,"
			+ "firmware_version TEXT,"
			+ "firmware_updating INTEGER DEFAULT 0,"
			+ "alarm_panel_cover_tamper INTEGER DEFAULT 0,"
			+ "alarm_panel_wall_tamper INTEGER DEFAULT 0,"
			+ "open_zones INTEGER DEFAULT 0,"
			+ "bypassed_zones INTEGER DEFAULT 0,"
			+ "low_battery_zones INTEGER DEFAULT 0,"
			+ "supervisory_zones INTEGER DEFAULT 0,"
			+ "tamper_zones INTEGER DEFAULT 0,"
			+ "arming_protest INTEGER DEFAULT 0,"
			+ "enroll_mode_active INTEGER DEFAULT 0,"
			+ "delay_timer INTEGER DEFAULT 0,"
			+ "arming_level INTEGER DEFAULT 1,"
			+ "arming_level_names TEXT DEFAULT '[]',"
			+ "arming_level_options TEXT DEFAULT '[]',"
			+ "siren_trouble INTEGER DEFAULT 0,"
			+ "trouble_beeps_active INTEGER DEFAULT 0,"
			+ "chime_mode_enabled INTEGER DEFAULT 0,"
			+ "arming_silent INTEGER DEFAULT 0,"
			+ "arming_no_delay INTEGER DEFAULT 0,"
			+ "ble_enroll_enabled INTEGER DEFAULT 0,"
			+ "keyfob_trouble INTEGER DEFAULT 0,"
			+ "pinpad_trouble INTEGER DEFAULT 0,"
			+ "keypad_tamper INTEGER DEFAULT 0,"
			+ "keypad_lockout INTEGER DEFAULT 0,"
			+ "helipad_trouble INTEGER DEFAULT 0,"
			+ "trouble_zones  INTEGER DEFAULT 0,"
			+ "alarm_report_aborted INTEGER DEFAULT 0,"
			+ "alarm_report_canceled INTEGER DEFAULT 0,"
			+ "receiver_jam INTEGER DEFAULT 0,"
			+ "battery_missing INTEGER DEFAULT 0,"
			+ "buss_type TEXT,"
			+ "config_data_version INTEGER DEFAULT 0,"
			+ "status_version INTEGER DEFAULT 0,"
			+ "highest_index_fob INTEGER DEFAULT 0,"
			+ "highest_index_scene INTEGER DEFAULT 0,"
			+ "highest_index_scene_action INTEGER DEFAULT 0,"
			+ "highest_index_scene_trigger INTEGER DEFAULT 0,"
			+ "highest_index_mob_dev INTEGER DEFAULT 0,"
			+ "highest_index_pinger INTEGER DEFAULT 0,"
			+ "highest_index_pinpad INTEGER DEFAULT 0,"
			+ "highest_index_user INTEGER DEFAULT 0,"
			+ "highest_index_zone INTEGER DEFAULT 0,"
			+ "highest_index_zwave_name INTEGER DEFAULT 0,"
			+ "highest_index_siren INTEGER DEFAULT 0,"
			+ "max_code_length INTEGER DEFAULT 0,"
			+ "max_users INTEGER DEFAULT 0,"
			+ "max_zones INTEGER DEFAULT 0,"
			+ "zone_alarm INTEGER DEFAULT 0,"
			+ "zwave_installed INTEGER DEFAULT 0,"
			+ "latitude REAL DEFAULT 0,"
			+ "longitude REAL DEFAULT 0,"
			+ "timezone_offset INTEGER DEFAULT 0,"
			+ "dst_enabled INTEGER DEFAULT 0,"
			+ "zwave_node_id INTEGER DEFAULT 0,"
			+ "zwave_no_nodes INTEGER DEFAULT 0,"
			+ "zwave_other_work INTEGER DEFAULT 0,"
			+ "zwave_primary INTEGER DEFAULT 0,"
			+ "s2_dsk TEXT DEFAULT '[]',"
			+ "zwave_seondary INTEGER DEFAULT 0,"
			+ "zwave_suc INTEGER DEFAULT 0,"
			+ "zwave_suc_id INTEGER DEFAULT 0,"
			+ "zwave_suc_present INTEGER DEFAULT 0,"
			+ "alarm INTEGER DEFAULT 0,"
			+ "arm_fail_reason TEXT,"
			+ "menu_mode INTEGER DEFAULT 0,"
			+ "program_mode INTEGER DEFAULT 0,"
			+ "prov_alarm INTEGER DEFAULT 0,"
			+ "ready_to_arm INTEGER DEFAULT 0,"
			+ "status_pending INTEGER DEFAULT 0,"
			+ "sub_panel_type TEXT,"
			+ "duress_pin TEXT,"
			+ "sys_master_code INTEGER DEFAULT 0,"
			+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");

		  // Recreate helix_zones table
		  db.execSQL("DROP TABLE IF EXISTS helix_zones");
		  // _id here is a plain NOT NULL column, not a primary key. Rows are told apart by
		  // (zone_index, device_id_fkey); a second insert of the same zone for the same device is
		  // dropped, and the first row stays. zone_index may be NULL, and SQLite treats NULLs as
		  // distinct in UNIQUE, so such rows are never deduplicated. desired_bypassed defaults to
		  // -1, not 0 like bypassed, so an unset value can be told apart from one set to 0. NOCASE
		  // on name folds only ASCII letters when comparing and sorting.
		  db.execSQL("CREATE TABLE IF NOT EXISTS helix_zones (_id"
			+ " INTEGER NOT NULL ON CONFLICT IGNORE,"
			+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE,"
			+ "active_level_0 INTEGER DEFAULT 0,"
			+ "active_level_1 INTEGER DEFAULT 0,"
			+ "active_level_2 INTEGER DEFAULT 0,"
			+ "active_level_3 INTEGER DEFAULT 0,"
			+ "active_level_4 INTEGER DEFAULT 0,"
			+ "active_level_5 INTEGER DEFAULT 0,"
			+ "active_level_6 INTEGER DEFAULT 0,"
			+ "active_level_7 INTEGER DEFAULT 0,"
			+ "ac_fail INTEGER DEFAULT 0,"
			+ "alarm INTEGER DEFAULT 0,"
			+ "alarm_memory INTEGER DEFAULT 0,"
			+ "alarm_report_delay_enabled INTEGER DEFAULT 0,"
			+ "alarm_type TEXT,"
			+ "auto_bypass_enabled INTEGER DEFAULT 0,"
			+ "bypass_allowed INTEGER DEFAULT 1,"
			+ "bypassed INTEGER DEFAULT 0,"
			+ "chime_close INTEGER DEFAULT 0,"
			+ "chime_open INTEGER DEFAULT 0,"
			+ "cross_zoning_enabled INTEGER DEFAULT 0,"
			+ "desired_bypassed INTEGER DEFAULT -1,"
			+ "device_type TEXT,"
			+ "device_type_data INTEGER DEFAULT 0,"
			+ "device_data TEXT DEFAULT '{}',"
			+ "entry_delay INTEGER DEFAULT 0,"
			+ "entry_delay_type TEXT,"
			+ "fire_alarm_verify INTEGER DEFAULT 0,"
			+ "follower_zone INTEGER DEFAULT 0,"
			+ "general_trouble INTEGER DEFAULT 0,"
			+ "high_temp INTEGER DEFAULT 0,"
			+ "input_index INTEGER DEFAULT 0,"
			+ "low_battery_detect_enabled INTEGER DEFAULT 1,"
			+ "low_battery_trouble INTEGER DEFAULT 0,"
			+ "low_temp INTEGER DEFAULT 0,"
			+ "momentary_open INTEGER DEFAULT 0,"
			+ "name TEXT COLLATE NOCASE,"
			+ "nano_low_temp INTEGER DEFAULT 0,"
			+ "normally_open INTEGER DEFAULT 0,"
			+ "open INTEGER DEFAULT 0,"
			+ "protesting INTEGER DEFAULT 0,"
			+ "report_code INTEGER DEFAULT 0,"
			+ "restoral_report_needed INTEGER DEFAULT 0,"
			+ "sensor_eol_trouble INTEGER DEFAULT 0,"
			+ "sensor_malfunction_trouble INTEGER DEFAULT 0,"
			+ "supervisory_trouble INTEGER DEFAULT 0,"
			+ "seq_num_out_of_sync INTEGER DEFAULT 0,"
			+ "siren_type TEXT,"
			+ "supervision_type TEXT,"
			+ "signal_level INTEGER DEFAULT 0,"
			+ "supervisory_received INTEGER DEFAULT 0,"
			+ "swinger_bypass_threshold INTEGER DEFAULT 0,"
			+ "tags TEXT DEFAULT '[]',"
			+ "tamper INTEGER DEFAULT 0,"
			+ "tamper_alarm INTEGER DEFAULT 0,"
			+ "tamper_detection_enabled INTEGER DEFAULT 1,"
			+ "test_button INTEGER DEFAULT 0,"
			+ "zone_inactive INTEGER DEFAULT 0,"
			+ "zone_source INTEGER DEFAULT 0,"
			+ "zone_index INTEGER,"
			+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE,"
			+ "UNIQUE (zone_index,device_id_fkey) ON CONFLICT IGNORE)");

		  // Recreate helix_scenes table
		  db.execSQL("DROP TABLE IF EXISTS helix_scenes");
		  // A scene is unique per device on both _id and alt_id. An insert that clashes on either
		  // one, or that has a NULL scene_name, alt_id, _id or device id, is skipped without
		  // error. desired_active defaults to -1, apart from the 0 default of active, for the same
		  // reason as desired_bypassed.
		  db.execSQL("CREATE TABLE IF NOT EXISTS helix_scenes ("
			+ "_id INTEGER NOT NULL ON CONFLICT IGNORE,"
			+ "alt_id INTEGER NOT NULL ON CONFLICT IGNORE,"
			+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE,"
			+ "scene_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE,"
			+ "active INTEGER DEFAULT 0,"
			+ "desired_active INTEGER DEFAULT -1,"
			+ "action_ids TEXT DEFAULT '[]',"
			+ "trigger_ids TEXT DEFAULT '[]',"
			+ "tags TEXT DEFAULT '[]',"
			+ "updated INTEGER DEFAULT 0,"
			+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE,"
			+ "UNIQUE (device_id_fkey,_id) ON CONFLICT IGNORE "
			+ "UNIQUE (device_id_fkey,alt_id) ON CONFLICT IGNORE)");

		  // Recreate zwave_devices table
		  db.execSQL("DROP TABLE IF EXISTS zwave_devices");
		  // _id is only unique together with device_id_fkey, so two devices may each hold a node
		  // with the same _id. A repeat insert for the same pair keeps the existing row and drops
		  // the new one.
		  db.execSQL("CREATE TABLE IF NOT EXISTS zwave_devices ("
			+ "_id INTEGER NOT NULL ON CONFLICT IGNORE,"
			+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE,"
			+ "friendly_name TEXT COLLATE NOCASE,"
			+ "basic_type TEXT,"
			+ "generic_type TEXT,"
			+ "specific_type TEXT,"
			+ "state_data TEXT,"
			+ "desired_state_data TEXT,"
			+ "static_state_data TEXT,"
			+ "command_data TEXT,"
			+ "error_data TEXT,"
			+ "tags TEXT DEFAULT '[]',"
			+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE,"
			+ "UNIQUE (_id,device_id_fkey) ON CONFLICT IGNORE)");

		  // Create helix_sirens table
		  db.execSQL("CREATE TABLE IF NOT EXISTS helix_sirens ("
			+ "siren_index INTEGER NOT NULL ON CONFLICT IGNORE,"
			+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE,"
			+ "_id TEXT NOT NULL ON CONFLICT IGNORE,"
			+ "siren_type TEXT NOT NULL ON CONFLICT IGNORE,"
			+ "ac_fail INTEGER DEFAULT 0,"
			+ "low_batt INTEGER DEFAULT 0,"
			+ "panel_seq_sync INTEGER DEFAULT 0,"
			+ "power_up INTEGER DEFAULT 0,"
			+ "receiver_sup_fail INTEGER DEFAULT 0,"
			+ "signal_level NUMBER,"
			+ "siren_seq_sync INTEGER DEFAULT 0,"
			+ "superv_fail INTEGER DEFAULT 0,"
			+ "tamper INTEGER DEFAULT 0,"
			+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE,"
			+ "UNIQUE (siren_index,device_id_fkey) ON CONFLICT IGNORE)");

		  // Create tags table
		  db.execSQL("CREATE TABLE IF NOT EXISTS tags ("
			+ "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE,"
			+ "tag_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE,"
			+ "device_id_fkey TEXT,"
			+ "tags TEXT DEFAULT '[]',"
			+ "sort INTEGER DEFAULT 1,"
			+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE,"
			+ "UNIQUE (_id) ON CONFLICT IGNORE,"
			+ "UNIQUE (device_id_fkey,tag_name) ON CONFLICT IGNORE)");

		  // Drop tables that are no longer used
		  db.execSQL("DROP TABLE IF EXISTS device_names");
		  // Dropping device_names and locations loses their rows, and nothing in this step copies
		  // them into the new devices.name column. Unlike the tables above, helix_sirens and tags
		  // are created without a preceding drop, so on a database that already has either one,
		  // its old definition and rows stay unchanged. In tags, device_id_fkey may be NULL, and
		  // because NULLs are distinct in UNIQUE, tags without a device are not deduplicated by
		  // name.
		  db.execSQL("DROP TABLE IF EXISTS locations");

	}

	/**
	 * Upgrade the schema from version 15 to version 16
	 * @param db The Database to upgrade
	 */
	private void upgradeFrom15to16(SQLiteDatabase db) {
		// Recreate helixes table
		db.execSQL("DROP TABLE IF EXISTS helixes");
		// This statement is identical to the helixes definition in upgradeFrom14to15, so the
		// step's effect is to empty helixes. Dropping an AUTOINCREMENT table also deletes its
		// sqlite_sequence entry, so _id numbering restarts at 1. A change to the helixes columns
		// must be repeated in every copy of this statement.
		db.execSQL("CREATE TABLE IF NOT EXISTS helixes (_id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE,"
			+ "ac_failure INTEGER DEFAULT 0,"
			+ "low_battery INTEGER DEFAULT 0,"
			+ "in_comm_delay INTEGER DEFAULT 0,"
			+ "server_comm_fail INTEGER DEFAULT 0,"
			+ "cs_comm_fail INTEGER DEFAULT 0,"
			+ "onboard_ethernet_trouble INTEGER DEFAULT 0,"
			+ "expansion_slot_1_trouble INTEGER DEFAULT 0,"
			+ "expansion_slot_2_trouble INTEGER DEFAULT 0,"
			+ "expansion_slot_3_trouble INTEGER DEFAULT 0,"
			+ "local_security_app_device_trouble INTEGER DEFAULT 0,"
			+ "in_entry_delay INTEGER DEFAULT 0,"
			+ "in_exit_delay INTEGER DEFAULT 0,"
			+ "alarm_type TEXT,"
			+ "alarm_type_memory TEXT,"
			+ "fire_trouble INTEGER DEFAULT 0,"
			+ "firmware_version TEXT,"
			+ "firmware_updating INTEGER DEFAULT 0,"
			+ "alarm_panel_cover_tamper INTEGER DEFAULT 0,"
			+ "alarm_panel_wall_tamper INTEGER DEFAULT 0,"
			+ "open_zones INTEGER DEFAULT 0,"
			+ "bypassed_zones INTEGER DEFAULT 0,"
			+ "low_battery_zones INTEGER DEFAULT 0,"
			+ "supervisory_zones INTEGER DEFAULT 0,"
			+ "tamper_zones INTEGER DEFAULT 0,"
			+ "arming_protest INTEGER DEFAULT 0,"
			+ "enroll_mode_active INTEGER DEFAULT 0,"
			+ "delay_timer INTEGER DEFAULT 0,"
			+ "arming_level INTEGER DEFAULT 1,"
			+ "arming_level_names TEXT DEFAULT '[]',"
			+ "arming_level_options TEXT DEFAULT '[]',"
			+ "siren_trouble INTEGER DEFAULT 0,"
			+ "trouble_beeps_active INTEGER DEFAULT 0,"
			+ "chime_mode_enabled INTEGER DEFAULT 0,"
			+ "arming_silent INTEGER DEFAULT 0,"
			+ "arming_no_delay INTEGER DEFAULT 0,"
			+ "ble_enroll_enabled INTEGER DEFAULT 0,"
			+ "keyfob_trouble INTEGER DEFAULT 0,"
			+ "pinpad_trouble INTEGER DEFAULT 0,"
			+ "keypad_tamper INTEGER DEFAULT 0,"
			+ "keypad_lockout INTEGER DEFAULT 0,"
			+ "helipad_trouble INTEGER DEFAULT 0,"
			+ "trouble_zones  INTEGER DEFAULT 0,"
			+ "alarm_report_aborted INTEGER DEFAULT 0,"
			+ "alarm_report_canceled INTEGER DEFAULT 0,"
			+ "receiver_jam INTEGER DEFAULT 0,"
			+ "battery_missing INTEGER DEFAULT 0,"
			+ "buss_type TEXT,"
			+ "config_data_version INTEGER DEFAULT 0,"
			+ "status_version INTEGER DEFAULT 0,"
			+ "highest_index_fob INTEGER DEFAULT 0,"
			+ "highest_index_scene INTEGER DEFAULT 0,"
			+ "highest_index_scene_action INTEGER DEFAULT 0,"
			+ "highest_index_scene_trigger INTEGER DEFAULT 0,"
			+ "highest_index_mob_dev INTEGER DEFAULT 0,"
			+ "highest_index_pinger INTEGER DEFAULT 0,"
			+ "highest_index_pinpad INTEGER DEFAULT 0,"
			+ "highest_index_user INTEGER DEFAULT 0,"
			+ "highest_index_zone INTEGER DEFAULT 0,"
			+ "highest_index_zwave_name INTEGER DEFAULT 0,"
			+ "highest_index_siren INTEGER DEFAULT 0,"
			+ "max_code_length INTEGER DEFAULT 0,"
			+ "max_users INTEGER DEFAULT 0,"
			+ "max_zones INTEGER DEFAULT 0,"
			+ "zone_alarm INTEGER DEFAULT 0,"
			+ "zwave_installed INTEGER DEFAULT 0,"
			+ "latitude REAL DEFAULT 0,"
			+ "longitude REAL DEFAULT 0,"
			+ "timezone_offset INTEGER DEFAULT 0,"
			+ "dst_enabled INTEGER DEFAULT 0,"
			+ "zwave_node_id INTEGER DEFAULT 0,"
			+ "zwave_no_nodes INTEGER DEFAULT 0,"
			+ "zwave_other_work INTEGER DEFAULT 0,"
			+ "zwave_primary INTEGER DEFAULT 0,"
			+ "s2_dsk TEXT DEFAULT '[]',"
			+ "zwave_seondary INTEGER DEFAULT 0,"
			+ "zwave_suc INTEGER DEFAULT 0,"
			+ "zwave_suc_id INTEGER DEFAULT 0,"
			+ "zwave_suc_present INTEGER DEFAULT 0,"
			+ "alarm INTEGER DEFAULT 0,"
			+ "arm_fail_reason TEXT,"
			+ "menu_mode INTEGER DEFAULT 0,"
			+ "program_mode INTEGER DEFAULT 0,"
			+ "prov_alarm INTEGER DEFAULT 0,"
			+ "ready_to_arm INTEGER DEFAULT 0,"
			+ "status_pending INTEGER DEFAULT 0,"
			+ "sub_panel_type TEXT,"
			+ "duress_pin TEXT,"
			+ "sys_master_code INTEGER DEFAULT 0,"
			+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
	}

	/**
	 * Upgrade the schema from version 16 to version 17
	 * @param db The Database to upgrade
	 */
	private void upgradeFrom16to17(SQLiteDatabase db) {
		// Recreate helixes table
		db.execSQL("DROP TABLE IF EXISTS helixes");
		// Same definition again. Like upgradeFrom15to16, this empties helixes and restarts _id at
		// 1, and it relies on the same one-row-per-device rule enforced by the ignored UNIQUE
		// conflict on device_id_fkey.
		db.execSQL("CREATE TABLE IF NOT EXISTS helixes (_id"
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE,"
			+ "ac_failure INTEGER DEFAULT 0,"
			+ "low_battery INTEGER DEFAULT 0,"
			+ "in_comm_delay INTEGER DEFAULT 0,"
			+ "server_comm_fail INTEGER DEFAULT 0,"
			+ "cs_comm_fail INTEGER DEFAULT 0,"
			+ "onboard_ethernet_trouble INTEGER DEFAULT 0,"
			+ "expansion_slot_1_trouble INTEGER DEFAULT 0,"
			+ "expansion_slot_2_trouble INTEGER DEFAULT 0,"
			+ "expansion_slot_3_trouble INTEGER DEFAULT 0,"
			+ "local_security_app_device_trouble INTEGER DEFAULT 0,"
			+ "in_entry_delay INTEGER DEFAULT 0,"
			+ "in_exit_delay INTEGER DEFAULT 0,"
			+ "alarm_type TEXT,"
			+ "alarm_type_memory TEXT,"
			+ "fire_trouble INTEGER DEFAULT 0,"
			+ "firmware_version TEXT,"
			+ "firmware_updating INTEGER DEFAULT 0,"
			+ "alarm_panel_cover_tamper INTEGER DEFAULT 0,"
			+ "alarm_panel_wall_tamper INTEGER DEFAULT 0,"
			+ "open_zones INTEGER DEFAULT 0,"
			+ "bypassed_zones INTEGER DEFAULT 0,"
			+ "low_battery_zones INTEGER DEFAULT 0,"
			+ "supervisory_zones INTEGER DEFAULT 0,"
			+ "tamper_zones INTEGER DEFAULT 0,"
			+ "arming_protest INTEGER DEFAULT 0,"
			+ "enroll_mode_active INTEGER DEFAULT 0,"
			+ "delay_timer INTEGER DEFAULT 0,"
			+ "arming_level INTEGER DEFAULT 1,"
			+ "arming_level_names TEXT DEFAULT '[]',"
			+ "arming_level_options TEXT DEFAULT '[]',"
			+ "siren_trouble INTEGER DEFAULT 0,"
			+ "trouble_beeps_active INTEGER DEFAULT 0,"
			+ "chime_mode_enabled INTEGER DEFAULT 0,"
			+ "arming_silent INTEGER DEFAULT 0,"
			+ "arming_no_delay INTEGER DEFAULT 0,"
			+ "ble_enroll_enabled INTEGER DEFAULT 0,"
			+ "keyfob_trouble INTEGER DEFAULT 0,"
			+ "pinpad_trouble INTEGER DEFAULT 0,"
			+ "keypad_tamper INTEGER DEFAULT 0,"
			+ "keypad_lockout INTEGER DEFAULT 0,"
			+ "helipad_trouble INTEGER DEFAULT 0,"
			+ "trouble_zones  INTEGER DEFAULT 0,"
			+ "alarm_report_aborted INTEGER DEFAULT 0,"
			+ "alarm_report_canceled INTEGER DEFAULT 0,"
			+ "receiver_jam INTEGER DEFAULT 0,"
			+ "battery_missing INTEGER DEFAULT 0,"
			+ "buss_type TEXT,"
			+ "config_data_version INTEGER DEFAULT 0,"
			+ "status_version INTEGER DEFAULT 0,"
			+ "highest_index_fob INTEGER DEFAULT 0,"
			+ "highest_index_scene INTEGER DEFAULT 0,"
			+ "highest_index_scene_action INTEGER DEFAULT 0,"
			+ "highest_index_scene_trigger INTEGER DEFAULT 0,"
			+ "highest_index_mob_dev INTEGER DEFAULT 0,"
			+ "highest_index_pinger INTEGER DEFAULT 0,"
			+ "highest_index_pinpad INTEGER DEFAULT 0,"
			+ "highest_index_user INTEGER DEFAULT 0,"
			+ "highest_index_zone INTEGER DEFAULT 0,"
			+ "highest_index_zwave_name INTEGER DEFAULT 0,"
			+ "highest_index_siren INTEGER DEFAULT 0,"
			+ "max_code_length INTEGER DEFAULT 0,"
			+ "max_users INTEGER DEFAULT 0,"
			+ "max_zones INTEGER DEFAULT 0,"
			+ "zone_alarm INTEGER DEFAULT 0,"
			+ "zwave_installed INTEGER DEFAULT 0,"
			+ "latitude REAL DEFAULT 0,"
			+ "longitude REAL DEFAULT 0,"
			+ "timezone_offset INTEGER DEFAULT 0,"
			+ "dst_enabled INTEGER DEFAULT 0,"
			+ "zwave_node_id INTEGER DEFAULT 0,"
			+ "zwave_no_nodes INTEGER DEFAULT 0,"
			+ "zwave_other_work INTEGER DEFAULT 0,"
			+ "zwave_primary INTEGER DEFAULT 0,"
			+ "s2_dsk TEXT DEFAULT '[]',"
			+ "zwave_seondary INTEGER DEFAULT 0,"
			+ "zwave_suc INTEGER DEFAULT 0,"
			+ "zwave_suc_id INTEGER DEFAULT 0,"
			+ "zwave_suc_present INTEGER DEFAULT 0,"
			+ "alarm INTEGER DEFAULT 0,"
			+ "arm_fail_reason TEXT,"
			+ "menu_mode INTEGER DEFAULT 0,"
			+ "program_mode INTEGER DEFAULT 0,"
			+ "prov_alarm INTEGER DEFAULT 0,"
			+ "ready_to_arm INTEGER DEFAULT 0,"
			+ "status_pending INTEGER DEFAULT 0,"
			+ "sub_panel_type TEXT,"
			+ "duress_pin TEXT,"
			+ "sys_master_code INTEGER DEFAULT 0,"
			+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
	}

    /**
     * Rebuilds helixes, which holds one row of panel status per parent device.
     */
    private void upgradeFrom17to18(final SQLiteDatabase db) {

        // Dropping first means the IF NOT EXISTS below never finds an older helixes, so the new
        // column list always applies.
        db.execSQL("DROP TABLE IF EXISTS helixes");
        // device_id_fkey is UNIQUE ON CONFLICT IGNORE, so a second INSERT for the same device is
        // skipped without error and the first row stays. Changes to an existing row must therefore
        // go through UPDATE. NOT NULL ON CONFLICT IGNORE likewise skips a row whose device_id_fkey
        // is null. ON DELETE CASCADE removes the row when its devices row is deleted, but only
        // while foreign key enforcement is on for the connection. AUTOINCREMENT keeps _id values
        // from being reused after deletes.
        db.execSQL("CREATE TABLE IF NOT EXISTS helixes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "ac_failure INTEGER DEFAULT 0, "
                + "low_battery INTEGER DEFAULT 0, "
                + "in_comm_delay INTEGER DEFAULT 0, "
                + "server_comm_fail INTEGER DEFAULT 0, "
                + "cs_comm_fail INTEGER DEFAULT 0, "
                + "onboard_ethernet_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_1_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_2_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_3_trouble INTEGER DEFAULT 0, "
                + "local_security_app_device_trouble INTEGER DEFAULT 0, "
                + "in_entry_delay INTEGER DEFAULT 0, "
                + "in_exit_delay INTEGER DEFAULT 0, "
                + "alarm_type TEXT, "
                + "alarm_type_memory TEXT, "
                + "fire_trouble INTEGER DEFAULT 0, "
                + "firmware_version TEXT, "
                + "firmware_updating INTEGER DEFAULT 0, "
                + "alarm_panel_cover_tamper INTEGER DEFAULT 0, "
                + "alarm_panel_wall_tamper INTEGER DEFAULT 0, "
                + "open_zones INTEGER DEFAULT 0, "
                + "bypassed_zones INTEGER DEFAULT 0, "
                + "low_battery_zones INTEGER DEFAULT 0, "
                + "supervisory_zones INTEGER DEFAULT 0, "
                + "tamper_zones INTEGER DEFAULT 0, "
                + "arming_protest INTEGER DEFAULT 0, "
                + "enroll_mode_active INTEGER DEFAULT 0, "
                + "delay_timer INTEGER DEFAULT 0, "
                + "arming_level INTEGER DEFAULT 1, "
                + "arming_level_names TEXT DEFAULT '[]', "
                + "arming_level_options TEXT DEFAULT '[]', "
                + "siren_trouble INTEGER DEFAULT 0, "
                + "trouble_beeps_active INTEGER DEFAULT 0, "
                + "chime_mode_enabled INTEGER DEFAULT 0, "
                + "arming_silent INTEGER DEFAULT 0, "
                + "arming_no_delay INTEGER DEFAULT 0, "
                + "ble_enroll_enabled INTEGER DEFAULT 0, "
                + "keyfob_trouble INTEGER DEFAULT 0, "
                + "pinpad_trouble INTEGER DEFAULT 0, "
                + "keypad_tamper INTEGER DEFAULT 0, "
                + "keypad_lockout INTEGER DEFAULT 0, "
                + "helipad_trouble INTEGER DEFAULT 0, "
                + "trouble_zones  INTEGER DEFAULT 0, "
                + "alarm_report_aborted INTEGER DEFAULT 0, "
                + "alarm_report_canceled INTEGER DEFAULT 0, "
                + "receiver_jam INTEGER DEFAULT 0, "
                + "battery_missing INTEGER DEFAULT 0, "
                + "buss_type TEXT, "
                + "config_data_version INTEGER DEFAULT 0, "
                + "status_version INTEGER DEFAULT 0, "
                + "highest_index_fob INTEGER DEFAULT 0, "
                + "highest_index_scene INTEGER DEFAULT 0, "
                + "highest_index_scene_action INTEGER DEFAULT 0, "
                + "highest_index_scene_trigger INTEGER DEFAULT 0, "
                + "highest_index_mob_dev INTEGER DEFAULT 0, "
                + "highest_index_pinger INTEGER DEFAULT 0, "
                + "highest_index_pinpad INTEGER DEFAULT 0, "
                + "highest_index_user INTEGER DEFAULT 0, "
                + "highest_index_zone INTEGER DEFAULT 0, "
                + "highest_index_zwave_name INTEGER DEFAULT 0, "
                + "highest_index_siren INTEGER DEFAULT 0, "
                + "max_code_length INTEGER DEFAULT 0, "
                + "max_users INTEGER DEFAULT 0, "
                + "max_zones INTEGER DEFAULT 0, "
                + "zone_alarm INTEGER DEFAULT 0, "
                + "zwave_installed INTEGER DEFAULT 0, "
                + "latitude REAL DEFAULT 0, "
                + "longitude REAL DEFAULT 0, "
                + "timezone_offset INTEGER DEFAULT 0, "
                + "dst_enabled INTEGER DEFAULT 0, "
                + "zwave_node_id INTEGER DEFAULT 0, "
                + "zwave_no_nodes INTEGER DEFAULT 0, "
                + "zwave_other_work INTEGER DEFAULT 0, "
                + "zwave_primary INTEGER DEFAULT 0, "
                + "s2_dsk TEXT DEFAULT '[]', "
                + "zwave_seondary INTEGER DEFAULT 0, "
                + "zwave_suc INTEGER DEFAULT 0, "
                + "zwave_suc_id INTEGER DEFAULT 0, "
                + "zwave_suc_present INTEGER DEFAULT 0, "
                + "alarm INTEGER DEFAULT 0, "
                + "arm_fail_reason TEXT, "
                + "menu_mode INTEGER DEFAULT 0, "
                + "program_mode INTEGER DEFAULT 0, "
                + "prov_alarm INTEGER DEFAULT 0, "
                + "ready_to_arm INTEGER DEFAULT 0, "
                + "status_pending INTEGER DEFAULT 0, "
                + "sub_panel_type TEXT, "
                + "duress_pin TEXT, "
                + "sys_master_code INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /**
     * Rebuilds helix_scenes. The same definition is rebuilt again by upgradeFrom21to22.
     */
    private void upgradeFrom18to19(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS helix_scenes");
        // _id is not a key on its own: both _id and alt_id are unique only per device, so two
        // panels may each hold a scene with the same _id. An INSERT that repeats either pair, or
        // has a null scene_name, is skipped silently. scene_name uses NOCASE, so "Home" and "home"
        // compare and sort as equal (ASCII letters only). desired_active defaults to -1 while
        // active defaults to 0, so a new row never starts with the two equal.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scenes ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "alt_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "scene_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, "
                + "active INTEGER DEFAULT 0, "
                + "desired_active INTEGER DEFAULT -1, "
                + "action_ids TEXT DEFAULT '[]', "
                + "trigger_ids TEXT DEFAULT '[]', "
                + "tags TEXT DEFAULT '[]', "
                + "updated INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (device_id_fkey, _id) ON CONFLICT IGNORE "
                + "UNIQUE (device_id_fkey, alt_id) ON CONFLICT IGNORE)");
    }

    /**
     * Rebuilds the four per-panel peripheral tables. Each row is tied to its panel by
     * device_id_fkey and cascades away with the devices row.
     */
    private void upgradeFrom19to20(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS helix_key_fobs");
        // A fob row is skipped if either its _id or its fob_index already exists for the same
        // device, because both pairs are UNIQUE ON CONFLICT IGNORE. signal_level is declared
        // NUMBER, which SQLite maps to NUMERIC affinity, so "42" given as text is stored as the
        // integer 42.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_key_fobs ("
                + "fob_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "fob_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "panel_seq_sync INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "receiver_sup_fail INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "fob_seq_sync INTEGER DEFAULT 0, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE, "
                + "UNIQUE (fob_index, device_id_fkey) ON CONFLICT IGNORE)");

        db.execSQL("DROP TABLE IF EXISTS helix_mobile_devices");
        // Unlike fobs, only mob_dev_index is unique per device, so two rows under one device may
        // share _id or mob_device_id. A null in mob_dev_index, mob_device_id, _id or mob_dev_type
        // makes the INSERT skip the row.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_mobile_devices ("
                + "mob_dev_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "mob_device_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "mob_dev_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "mob_dev_name TEXT COLLATE NOCASE, "
                + "mob_dev_fw_version INTEGER DEFAULT 0, "
                + "mob_dev_hw_version INTEGER DEFAULT 0, "
                + "mob_dev_variant INTEGER DEFAULT 0, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "key_tamper INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "offsite_up INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "raw_data NUMBER, "
                + "read_sw_open INTEGER DEFAULT 0, "
                + "seq_sync INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (mob_dev_index, device_id_fkey) ON CONFLICT IGNORE)");

        db.execSQL("DROP TABLE IF EXISTS helix_pin_pads");
        // Rows are unique by pin_pad_index per device only, the same rule as helix_sirens below.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_pin_pads ("
                + "pin_pad_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "pin_pad_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "panel_seq_sync INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "receiver_sup_fail INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "pin_pad_seq_sync INTEGER DEFAULT 0, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (pin_pad_index, device_id_fkey) ON CONFLICT IGNORE)");

        db.execSQL("DROP TABLE IF EXISTS helix_sirens");
        // Same layout as helix_pin_pads with siren_ names. One row is kept per (siren_index,
        // device) pair, and repeats are skipped.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_sirens ("
                + "siren_index INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "siren_type TEXT NOT NULL ON CONFLICT IGNORE, "
                + "ac_fail INTEGER DEFAULT 0, "
                + "low_batt INTEGER DEFAULT 0, "
                + "panel_seq_sync INTEGER DEFAULT 0, "
                + "power_up INTEGER DEFAULT 0, "
                + "receiver_sup_fail INTEGER DEFAULT 0, "
                + "signal_level NUMBER, "
                + "siren_seq_sync INTEGER DEFAULT 0, "
                + "superv_fail INTEGER DEFAULT 0, "
                + "tamper INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (siren_index, device_id_fkey) ON CONFLICT IGNORE)");
    }

    /**
     * Rebuilds helixes with the same column list as upgradeFrom17to18. A database that passes
     * through both steps ends with this definition, so this list decides the helixes schema for
     * any database upgraded from below 21.
     */
    private void upgradeFrom20to21(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS helixes");
        db.execSQL("CREATE TABLE IF NOT EXISTS helixes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "ac_failure INTEGER DEFAULT 0, "
                + "low_battery INTEGER DEFAULT 0, "
                + "in_comm_delay INTEGER DEFAULT 0, "
                + "server_comm_fail INTEGER DEFAULT 0, "
                + "cs_comm_fail INTEGER DEFAULT 0, "
                + "onboard_ethernet_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_1_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_2_trouble INTEGER DEFAULT 0, "
                + "expansion_slot_3_trouble INTEGER DEFAULT 0, "
                + "local_security_app_device_trouble INTEGER DEFAULT 0, "
                + "in_entry_delay INTEGER DEFAULT 0, "
                + "in_exit_delay INTEGER DEFAULT 0, "
                + "alarm_type TEXT, "
                + "alarm_type_memory TEXT, "
                + "fire_trouble INTEGER DEFAULT 0, "
                + "firmware_version TEXT, "
                + "firmware_updating INTEGER DEFAULT 0, "
                + "alarm_panel_cover_tamper INTEGER DEFAULT 0, "
                + "alarm_panel_wall_tamper INTEGER DEFAULT 0, "
                + "open_zones INTEGER DEFAULT 0, "
                + "bypassed_zones INTEGER DEFAULT 0, "
                + "low_battery_zones INTEGER DEFAULT 0, "
                + "supervisory_zones INTEGER DEFAULT 0, "
                + "tamper_zones INTEGER DEFAULT 0, "
                + "arming_protest INTEGER DEFAULT 0, "
                + "enroll_mode_active INTEGER DEFAULT 0, "
                + "delay_timer INTEGER DEFAULT 0, "
                + "arming_level INTEGER DEFAULT 1, "
                + "arming_level_names TEXT DEFAULT '[]', "
                + "arming_level_options TEXT DEFAULT '[]', "
                + "siren_trouble INTEGER DEFAULT 0, "
                + "trouble_beeps_active INTEGER DEFAULT 0, "
                + "chime_mode_enabled INTEGER DEFAULT 0, "
                + "arming_silent INTEGER DEFAULT 0, "
                + "arming_no_delay INTEGER DEFAULT 0, "
                + "ble_enroll_enabled INTEGER DEFAULT 0, "
                + "keyfob_trouble INTEGER DEFAULT 0, "
                + "pinpad_trouble INTEGER DEFAULT 0, "
                + "keypad_tamper INTEGER DEFAULT 0, "
                + "keypad_lockout INTEGER DEFAULT 0, "
                + "helipad_trouble INTEGER DEFAULT 0, "
                + "trouble_zones  INTEGER DEFAULT 0, "
                + "alarm_report_aborted INTEGER DEFAULT 0, "
                + "alarm_report_canceled INTEGER DEFAULT 0, "
                + "receiver_jam INTEGER DEFAULT 0, "
                + "battery_missing INTEGER DEFAULT 0, "
                + "buss_type TEXT, "
                + "config_data_version INTEGER DEFAULT 0, "
                + "status_version INTEGER DEFAULT 0, "
                + "highest_index_fob INTEGER DEFAULT 0, "
                + "highest_index_scene INTEGER DEFAULT 0, "
                + "highest_index_scene_action INTEGER DEFAULT 0, "
                + "highest_index_scene_trigger INTEGER DEFAULT 0, "
                + "highest_index_mob_dev INTEGER DEFAULT 0, "
                + "highest_index_pinger INTEGER DEFAULT 0, "
                + "highest_index_pinpad INTEGER DEFAULT 0, "
                + "highest_index_user INTEGER DEFAULT 0, "
                + "highest_index_zone INTEGER DEFAULT 0, "
                + "highest_index_zwave_name INTEGER DEFAULT 0, "
                + "highest_index_siren INTEGER DEFAULT 0, "
                + "max_code_length INTEGER DEFAULT 0, "
                + "max_users INTEGER DEFAULT 0, "
                + "max_zones INTEGER DEFAULT 0, "
                + "zone_alarm INTEGER DEFAULT 0, "
                + "zwave_installed INTEGER DEFAULT 0, "
                + "latitude REAL DEFAULT 0, "
                + "longitude REAL DEFAULT 0, "
                + "timezone_offset INTEGER DEFAULT 0, "
                + "dst_enabled INTEGER DEFAULT 0, "
                + "zwave_node_id INTEGER DEFAULT 0, "
                + "zwave_no_nodes INTEGER DEFAULT 0, "
                + "zwave_other_work INTEGER DEFAULT 0, "
                + "zwave_primary INTEGER DEFAULT 0, "
                + "s2_dsk TEXT DEFAULT '[]', "
                + "zwave_seondary INTEGER DEFAULT 0, "
                + "zwave_suc INTEGER DEFAULT 0, "
                + "zwave_suc_id INTEGER DEFAULT 0, "
                + "zwave_suc_present INTEGER DEFAULT 0, "
                + "alarm INTEGER DEFAULT 0, "
                + "arm_fail_reason TEXT, "
                + "menu_mode INTEGER DEFAULT 0, "
                + "program_mode INTEGER DEFAULT 0, "
                + "prov_alarm INTEGER DEFAULT 0, "
                + "ready_to_arm INTEGER DEFAULT 0, "
                + "status_pending INTEGER DEFAULT 0, "
                + "sub_panel_type TEXT, "
                + "duress_pin TEXT, "
                + "sys_master_code INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

    /**
     * Repeats upgradeFrom18to19, so any rows written to helix_scenes since that step are dropped
     * again here.
     */
    private void upgradeFrom21to22(final SQLiteDatabase db) {

        db.execSQL("DROP TABLE IF EXISTS helix_scenes");
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scenes ("
                + "_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "alt_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "scene_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, "
                + "active INTEGER DEFAULT 0, "
                + "desired_active INTEGER DEFAULT -1, "
                + "action_ids TEXT DEFAULT '[]', "
                + "trigger_ids TEXT DEFAULT '[]', "
                + "tags TEXT DEFAULT '[]', "
                + "updated INTEGER DEFAULT 0, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "UNIQUE (device_id_fkey, _id) ON CONFLICT IGNORE "
                + "UNIQUE (device_id_fkey, alt_id) ON CONFLICT IGNORE)");
    }

    /**
     * Rebuilds video_clips and cameras together. video_clips goes first, so it is empty when
     * cameras is dropped. With foreign keys enforced, the drop's implicit delete then has no child
     * rows to cascade into.
     */
    private void upgradeFrom22to23(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS video_clips");
        // SQLite accepts the reference to cameras even though cameras is recreated only
        // afterwards, because the parent is checked only when rows change. Clips are unique per
        // camera by start_time, so a second clip with the same start_time for that device is
        // skipped, as is a clip with a null url. Times and sizes default to 0 rather than NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS video_clips ("
                + "_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "download_url TEXT, "
                + "start_time INTEGER DEFAULT 0, "
                + "end_time INTEGER DEFAULT 0, "
                + "event_type TEXT, "
                + "length INTEGER DEFAULT 0, "
                + "mediumUrl TEXT, "
                + "resolution TEXT, "
                + "size INTEGER DEFAULT 0, "
                + "url TEXT NOT NULL ON CONFLICT IGNORE, "
                + "gif TEXT, "
                + "thumb TEXT, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES cameras (device_id_fkey) ON DELETE CASCADE, "
                + "UNIQUE (device_id_fkey, start_time) ON CONFLICT IGNORE)");

        db.execSQL("DROP TABLE IF EXISTS cameras");
        // device_id_fkey must stay UNIQUE because it is the parent key for video_clips. SQLite
        // reports a foreign key mismatch on writes to video_clips if that parent column is neither
        // a primary key nor unique. With enforcement on, deleting a devices row cascades to
        // cameras and from there to its clips. Several settings default to nonzero values, so a
        // new camera row does not read as all zeros.
        db.execSQL("CREATE TABLE IF NOT EXISTS cameras ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
                + "accountId TEXT COLLATE NOCASE, "
                + "brand TEXT COLLATE NOCASE, "
                + "channel_number INTEGER DEFAULT 0, "
                + "encrypted INTEGER DEFAULT 1, "
                + "firmware_version TEXT, "
                + "hardware_id TEXT, "
                + "key_code TEXT, "
                + "manuf TEXT COLLATE NOCASE, "
                + "microphone INTEGER DEFAULT 0, "
                + "model TEXT COLLATE NOCASE, "
                + "name TEXT COLLATE NOCASE, "
                + "online INTEGER DEFAULT 0, "
                + "auto_update INTEGER DEFAULT 1, "
                + "alarm_sound_mode INTEGER DEFAULT 0, "
                + "chime_duration INTEGER DEFAULT 5, "
                + "chime_mode INTEGER DEFAULT 0, "
                + "clip_stitching INTEGER DEFAULT 0, "
                + "detect_enabled INTEGER DEFAULT 0, "
                + "detect_sensitivity INTEGER DEFAULT 0, "
                + "detect_sensitivity_night INTEGER DEFAULT 0, "
                + "detect_area TEXT DEFAULT '[]', "
                + "detect_area_night TEXT DEFAULT '[]', "
                + "serial_number TEXT COLLATE NOCASE, "
                + "ir_light INTEGER DEFAULT 0, "
                + "ip_address TEXT, "
                + "person_detect INTEGER DEFAULT 0, "
                + "person_frame INTEGER DEFAULT 0, "
                + "person_sensitivity INTEGER DEFAULT 0, "
                + "pet_detect INTEGER DEFAULT 0, "
                + "pet_frame INTEGER DEFAULT 0, "
                + "pet_sensitivity INTEGER DEFAULT 0, "
                + "vehicle_detect INTEGER DEFAULT 0, "
                + "vehicle_frame INTEGER DEFAULT 0, "
                + "vehicle_sensitivity INTEGER DEFAULT 0, "
                + "pir_range INTEGER DEFAULT 3, "
                + "record_mode TEXT, "
                + "server_creds TEXT, "
                + "sleep_mode INTEGER DEFAULT 0, "
                + "sdcard_status INTEGER DEFAULT 0, "
                + "status_light INTEGER DEFAULT 0, "
                + "supports_listen INTEGER DEFAULT 0, "
                + "supports_mirror INTEGER DEFAULT 0, "
                + "supports_ptz INTEGER DEFAULT 0, "
                + "supports_upgrade INTEGER DEFAULT 0, "
                + "supports_zoom INTEGER DEFAULT 0, "
                + "tags TEXT DEFAULT '[]', "
                + "talk_capability INTEGER DEFAULT -1, "
                + "timezone_id TEXT, "
                + "time_format INTEGER DEFAULT 0, "
                + "update_available INTEGER DEFAULT 0, "
                + "video_capability TEXT DEFAULT '[]', "
                + "video_level INTEGER DEFAULT 1, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
    }

	/**
	 * Rebuilds cameras with the version 24 schema. The same DDL is repeated in later steps, so a
	 * change to the cameras schema has to be made in every copy that should carry it. When steps
	 * run in sequence, the last one that rebuilds cameras decides its final shape.
	 */
	private void upgradeFrom23to24(SQLiteDatabase db)
	{
		// IF EXISTS lets this run on a database where cameras was never created. Dropping the
		// table also removes its sqlite_sequence row, so AUTOINCREMENT ids restart and the first
		// camera stored afterwards gets _id 1.
		db.execSQL("DROP TABLE IF EXISTS cameras");
		// With ON CONFLICT IGNORE, a plain INSERT that lacks device_id_fkey, or repeats one
		// already stored, is skipped without an error. Changes to an existing camera must
		// therefore go through UPDATE. The UNIQUE on device_id_fkey is also what lets video_clips
		// use this column as a foreign key parent. COLLATE NOCASE columns compare and sort without
		// regard to ASCII case, so 'Front' equals 'front', while letters outside ASCII stay
		// case-sensitive. The ON DELETE CASCADE from devices only runs while foreign keys are
		// enforced on the connection.
		db.execSQL("CREATE TABLE IF NOT EXISTS cameras (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
				"accountId TEXT COLLATE NOCASE, " +
				"brand TEXT COLLATE NOCASE, " +
				"channel_number INTEGER DEFAULT 0, " +
				"encrypted INTEGER DEFAULT 1, " +
				"firmware_version TEXT, " +
				"hardware_id TEXT, " +
				"key_code TEXT, " +
				"manuf TEXT COLLATE NOCASE, " +
				"microphone INTEGER DEFAULT 0, " +
				"model TEXT COLLATE NOCASE, " +
				"name TEXT COLLATE NOCASE, " +
				"online INTEGER DEFAULT 0, " +
				"auto_update INTEGER DEFAULT 1, " +
				"alarm_sound_mode INTEGER DEFAULT 0, " +
				"chime_duration INTEGER DEFAULT 5, " +
				"chime_mode INTEGER DEFAULT 0, " +
				"clip_stitching INTEGER DEFAULT 0, " +
				"detect_enabled INTEGER DEFAULT 0, " +
				"detect_sensitivity INTEGER DEFAULT 0, " +
				"detect_sensitivity_night INTEGER DEFAULT 0, " +
				"detect_area TEXT DEFAULT '[]', " +
				"detect_area_night TEXT DEFAULT '[]', " +
				"serial_number TEXT COLLATE NOCASE, " +
				"ir_light INTEGER DEFAULT 0, " +
				"ip_address TEXT, " +
				"person_detect INTEGER DEFAULT 0, " +
				"person_frame INTEGER DEFAULT 0, " +
				"person_sensitivity INTEGER DEFAULT 0, " +
				"pet_detect INTEGER DEFAULT 0, " +
				"pet_frame INTEGER DEFAULT 0, " +
				"pet_sensitivity INTEGER DEFAULT 0, " +
				"vehicle_detect INTEGER DEFAULT 0, " +
				"vehicle_frame INTEGER DEFAULT 0, " +
				"vehicle_sensitivity INTEGER DEFAULT 0, " +
				"pir_range INTEGER DEFAULT 3, " +
				"record_mode TEXT, " +
				"server_creds TEXT, " +
				"sleep_mode INTEGER DEFAULT 0, " +
				"sdcard_status INTEGER DEFAULT 0, " +
				"status_light INTEGER DEFAULT 0, " +
				"supports_listen INTEGER DEFAULT 0, " +
				"supports_mirror INTEGER DEFAULT 0, " +
				"supports_ptz INTEGER DEFAULT 0, " +
				"supports_upgrade INTEGER DEFAULT 0, " +
				"supports_zoom INTEGER DEFAULT 0, " +
				"tags TEXT DEFAULT '[]', " +
				"talk_capability INTEGER DEFAULT -1, " +
				"timezone_id TEXT, " +
				"time_format INTEGER DEFAULT 0, " +
				"update_available INTEGER DEFAULT 0, " +
				"video_capability TEXT DEFAULT '[]', " +
				"video_level INTEGER DEFAULT 1, " +
				"FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
	}

	/**
	 * Rebuilds cameras with the same columns as the version 24 step, so any camera rows stored
	 * under version 24 are discarded.
	 */
	private void upgradeFrom24to25(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS cameras");
		db.execSQL("CREATE TABLE IF NOT EXISTS cameras (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
				"accountId TEXT COLLATE NOCASE, " +
				"brand TEXT COLLATE NOCASE, " +
				"channel_number INTEGER DEFAULT 0, " +
				"encrypted INTEGER DEFAULT 1, " +
				"firmware_version TEXT, " +
				"hardware_id TEXT, " +
				"key_code TEXT, " +
				"manuf TEXT COLLATE NOCASE, " +
				"microphone INTEGER DEFAULT 0, " +
				"model TEXT COLLATE NOCASE, " +
				"name TEXT COLLATE NOCASE, " +
				"online INTEGER DEFAULT 0, " +
				"auto_update INTEGER DEFAULT 1, " +
				"alarm_sound_mode INTEGER DEFAULT 0, " +
				"chime_duration INTEGER DEFAULT 5, " +
				"chime_mode INTEGER DEFAULT 0, " +
				"clip_stitching INTEGER DEFAULT 0, " +
				"detect_enabled INTEGER DEFAULT 0, " +
				"detect_sensitivity INTEGER DEFAULT 0, " +
				"detect_sensitivity_night INTEGER DEFAULT 0, " +
				"detect_area TEXT DEFAULT '[]', " +
				"detect_area_night TEXT DEFAULT '[]', " +
				"serial_number TEXT COLLATE NOCASE, " +
				"ir_light INTEGER DEFAULT 0, " +
				"ip_address TEXT, " +
				"person_detect INTEGER DEFAULT 0, " +
				"person_frame INTEGER DEFAULT 0, " +
				"person_sensitivity INTEGER DEFAULT 0, " +
				"pet_detect INTEGER DEFAULT 0, " +
				"pet_frame INTEGER DEFAULT 0, " +
				"pet_sensitivity INTEGER DEFAULT 0, " +
				"vehicle_detect INTEGER DEFAULT 0, " +
				"vehicle_frame INTEGER DEFAULT 0, " +
				"vehicle_sensitivity INTEGER DEFAULT 0, " +
				"pir_range INTEGER DEFAULT 3, " +
				"record_mode TEXT, " +
				"server_creds TEXT, " +
				"sleep_mode INTEGER DEFAULT 0, " +
				"sdcard_status INTEGER DEFAULT 0, " +
				"status_light INTEGER DEFAULT 0, " +
				"supports_listen INTEGER DEFAULT 0, " +
				"supports_mirror INTEGER DEFAULT 0, " +
				"supports_ptz INTEGER DEFAULT 0, " +
				"supports_upgrade INTEGER DEFAULT 0, " +
				"supports_zoom INTEGER DEFAULT 0, " +
				"tags TEXT DEFAULT '[]', " +
				"talk_capability INTEGER DEFAULT -1, " +
				"timezone_id TEXT, " +
				"time_format INTEGER DEFAULT 0, " +
				"update_available INTEGER DEFAULT 0, " +
				"video_capability TEXT DEFAULT '[]', " +
				"video_level INTEGER DEFAULT 1, " +
				"FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
	}

	/**
	 * Rebuilds both video_clips and cameras. video_clips is created before cameras is dropped and
	 * recreated. This works because SQLite resolves a foreign key's parent table by name when rows
	 * are written, not at CREATE TABLE time.
	 */
	private void upgradeFrom25to26(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS video_clips");
		// video_clips has no primary key, and _id is not unique. Duplicates are judged only by
		// (device_id_fkey, start_time), so a second clip for the same camera and start_time is
		// skipped even if its _id differs. A clip with a null url or a null device_id_fkey is
		// skipped as well.
		db.execSQL("CREATE TABLE IF NOT EXISTS video_clips (" +
				"_id TEXT NOT NULL ON CONFLICT IGNORE, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
				"download_url TEXT, " +
				"start_time INTEGER DEFAULT 0, " +
				"end_time INTEGER DEFAULT 0, " +
				"event_type TEXT, " +
				"length INTEGER DEFAULT 0, " +
				"mediumUrl TEXT, " +
				"resolution TEXT, " +
				"size INTEGER DEFAULT 0, " +
				"url TEXT NOT NULL ON CONFLICT IGNORE, " +
				"gif TEXT, " +
				"thumb TEXT, " +
				"FOREIGN KEY (device_id_fkey) REFERENCES cameras (device_id_fkey) ON DELETE CASCADE, " +
				"UNIQUE (device_id_fkey, start_time) ON CONFLICT IGNORE)");

		// While foreign keys are enforced, DROP TABLE first deletes every cameras row, and the
		// cascade then empties video_clips. video_clips was only just created empty here, so
		// nothing more is lost.
		db.execSQL("DROP TABLE IF EXISTS cameras");
		// The parent column device_id_fkey must stay UNIQUE. Without it, writes to video_clips
		// fail with a foreign key mismatch while enforcement is on.
		db.execSQL("CREATE TABLE IF NOT EXISTS cameras (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
				"accountId TEXT COLLATE NOCASE, " +
				"brand TEXT COLLATE NOCASE, " +
				"channel_number INTEGER DEFAULT 0, " +
				"encrypted INTEGER DEFAULT 1, " +
				"firmware_version TEXT, " +
				"hardware_id TEXT, " +
				"key_code TEXT, " +
				"manuf TEXT COLLATE NOCASE, " +
				"microphone INTEGER DEFAULT 0, " +
				"model TEXT COLLATE NOCASE, " +
				"name TEXT COLLATE NOCASE, " +
				"online INTEGER DEFAULT 0, " +
				"auto_update INTEGER DEFAULT 1, " +
				"alarm_sound_mode INTEGER DEFAULT 0, " +
				"chime_duration INTEGER DEFAULT 5, " +
				"chime_mode INTEGER DEFAULT 0, " +
				"clip_stitching INTEGER DEFAULT 0, " +
				"detect_enabled INTEGER DEFAULT 0, " +
				"detect_sensitivity INTEGER DEFAULT 0, " +
				"detect_sensitivity_night INTEGER DEFAULT 0, " +
				"detect_area TEXT DEFAULT '[]', " +
				"detect_area_night TEXT DEFAULT '[]', " +
				"serial_number TEXT COLLATE NOCASE, " +
				"ir_light INTEGER DEFAULT 0, " +
				"ip_address TEXT, " +
				"person_detect INTEGER DEFAULT 0, " +
				"person_frame INTEGER DEFAULT 0, " +
				"person_sensitivity INTEGER DEFAULT 0, " +
				"pet_detect INTEGER DEFAULT 0, " +
				"pet_frame INTEGER DEFAULT 0, " +
				"pet_sensitivity INTEGER DEFAULT 0, " +
				"vehicle_detect INTEGER DEFAULT 0, " +
				"vehicle_frame INTEGER DEFAULT 0, " +
				"vehicle_sensitivity INTEGER DEFAULT 0, " +
				"pir_range INTEGER DEFAULT 3, " +
				"record_mode TEXT, " +
				"server_creds TEXT, " +
				"sleep_mode INTEGER DEFAULT 0, " +
				"sdcard_status INTEGER DEFAULT 0, " +
				"status_light INTEGER DEFAULT 0, " +
				"supports_listen INTEGER DEFAULT 0, " +
				"supports_mirror INTEGER DEFAULT 0, " +
				"supports_ptz INTEGER DEFAULT 0, " +
				"supports_upgrade INTEGER DEFAULT 0, " +
				"supports_zoom INTEGER DEFAULT 0, " +
				"tags TEXT DEFAULT '[]', " +
				"talk_capability INTEGER DEFAULT -1, " +
				"timezone_id TEXT, " +
				"time_format INTEGER DEFAULT 0, " +
				"update_available INTEGER DEFAULT 0, " +
				"video_capability TEXT DEFAULT '[]', " +
				"video_level INTEGER DEFAULT 1, " +
				"FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
	}

	/**
	 * Repeats the two rebuilds of upgradeFrom25to26 in the same order, so stored clips and cameras
	 * are discarded again.
	 */
	private void upgradeFrom26to27(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS video_clips");
		db.execSQL("CREATE TABLE IF NOT EXISTS video_clips (" +
				"_id TEXT NOT NULL ON CONFLICT IGNORE, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
				"download_url TEXT, " +
				"start_time INTEGER DEFAULT 0, " +
				"end_time INTEGER DEFAULT 0, " +
				"event_type TEXT, " +
				"length INTEGER DEFAULT 0, " +
				"mediumUrl TEXT, " +
				"resolution TEXT, " +
				"size INTEGER DEFAULT 0, " +
				"url TEXT NOT NULL ON CONFLICT IGNORE, " +
				"gif TEXT, " +
				"thumb TEXT, " +
				"FOREIGN KEY (device_id_fkey) REFERENCES cameras (device_id_fkey) ON DELETE CASCADE, " +
				"UNIQUE (device_id_fkey, start_time) ON CONFLICT IGNORE)");

		db.execSQL("DROP TABLE IF EXISTS cameras");
		db.execSQL("CREATE TABLE IF NOT EXISTS cameras (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
				"accountId TEXT COLLATE NOCASE, " +
				"brand TEXT COLLATE NOCASE, " +
				"channel_number INTEGER DEFAULT 0, " +
				"encrypted INTEGER DEFAULT 1, " +
				"firmware_version TEXT, " +
				"hardware_id TEXT, " +
				"key_code TEXT, " +
				"manuf TEXT COLLATE NOCASE, " +
				"microphone INTEGER DEFAULT 0, " +
				"model TEXT COLLATE NOCASE, " +
				"name TEXT COLLATE NOCASE, " +
				"online INTEGER DEFAULT 0, " +
				"auto_update INTEGER DEFAULT 1, " +
				"alarm_sound_mode INTEGER DEFAULT 0, " +
				"chime_duration INTEGER DEFAULT 5, " +
				"chime_mode INTEGER DEFAULT 0, " +
				"clip_stitching INTEGER DEFAULT 0, " +
				"detect_enabled INTEGER DEFAULT 0, " +
				"detect_sensitivity INTEGER DEFAULT 0, " +
				"detect_sensitivity_night INTEGER DEFAULT 0, " +
				"detect_area TEXT DEFAULT '[]', " +
				"detect_area_night TEXT DEFAULT '[]', " +
				"serial_number TEXT COLLATE NOCASE, " +
				"ir_light INTEGER DEFAULT 0, " +
				"ip_address TEXT, " +
				"person_detect INTEGER DEFAULT 0, " +
				"person_frame INTEGER DEFAULT 0, " +
				"person_sensitivity INTEGER DEFAULT 0, " +
				"pet_detect INTEGER DEFAULT 0, " +
				"pet_frame INTEGER DEFAULT 0, " +
				"pet_sensitivity INTEGER DEFAULT 0, " +
				"vehicle_detect INTEGER DEFAULT 0, " +
				"vehicle_frame INTEGER DEFAULT 0, " +
				"vehicle_sensitivity INTEGER DEFAULT 0, " +
				"pir_range INTEGER DEFAULT 3, " +
				"record_mode TEXT, " +
				"server_creds TEXT, " +
				"sleep_mode INTEGER DEFAULT 0, " +
				"sdcard_status INTEGER DEFAULT 0, " +
				"status_light INTEGER DEFAULT 0, " +
				"supports_listen INTEGER DEFAULT 0, " +
				"supports_mirror INTEGER DEFAULT 0, " +
				"supports_ptz INTEGER DEFAULT 0, " +
				"supports_upgrade INTEGER DEFAULT 0, " +
				"supports_zoom INTEGER DEFAULT 0, " +
				"tags TEXT DEFAULT '[]', " +
				"talk_capability INTEGER DEFAULT -1, " +
				"timezone_id TEXT, " +
				"time_format INTEGER DEFAULT 0, " +
				"update_available INTEGER DEFAULT 0, " +
				"video_capability TEXT DEFAULT '[]', " +
				"video_level INTEGER DEFAULT 1, " +
				"FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
	}

	/**
	 * Adds program_id in place, and existing device rows read it as 0.
	 */
	private void upgradeFrom27to28(SQLiteDatabase db)
	{
		// Not repeatable: running this on a table that already has program_id fails with a
		// duplicate column error.
		db.execSQL("ALTER TABLE devices ADD COLUMN program_id INTEGER DEFAULT 0");
	}

    private void upgradeFrom28to29(SQLiteDatabase db) {

    }

	/**
	 * Rebuilds only video_clips. cameras and its rows are left as they are.
	 */
	private void upgradeFrom29to30(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS video_clips");
		db.execSQL("CREATE TABLE IF NOT EXISTS video_clips (" +
				"_id TEXT NOT NULL ON CONFLICT IGNORE, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
				"download_url TEXT, " +
				"start_time INTEGER DEFAULT 0, " +
				"end_time INTEGER DEFAULT 0, " +
				"event_type TEXT, " +
				"length INTEGER DEFAULT 0, " +
				"mediumUrl TEXT, " +
				"resolution TEXT, " +
				"size INTEGER DEFAULT 0, " +
				"url TEXT NOT NULL ON CONFLICT IGNORE, " +
				"gif TEXT, " +
				"thumb TEXT, " +
				"FOREIGN KEY (device_id_fkey) REFERENCES cameras (device_id_fkey) ON DELETE CASCADE, " +
				"UNIQUE (device_id_fkey, start_time) ON CONFLICT IGNORE)");
	}

	/**
	 * igms is dropped and not recreated, so the table no longer exists after this step.
	 */
	private void upgradeFrom30to31(SQLiteDatabase db)
	{
		// Drop the igms and helixes tables, then recreate helixes.
		db.execSQL("DROP TABLE IF EXISTS igms");

		// Discards all helixes rows, and _id numbering restarts at 1.
		db.execSQL("DROP TABLE IF EXISTS helixes");

		// As with cameras, there is one row per device_id_fkey: a repeated plain INSERT is
		// skipped, and deleting the devices row removes this row while foreign keys are enforced.
		// arming_level starts at 1, not 0.
		db.execSQL("CREATE TABLE IF NOT EXISTS helixes (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
				"ac_failure INTEGER DEFAULT 0, " +
				"low_battery INTEGER DEFAULT 0, " +
				"in_comm_delay INTEGER DEFAULT 0, " +
				"server_comm_fail INTEGER DEFAULT 0, " +
				"cs_comm_fail INTEGER DEFAULT 0, " +
				"onboard_ethernet_trouble INTEGER DEFAULT 0, " +
				"expansion_slot_1_trouble INTEGER DEFAULT 0, " +
				"expansion_slot_2_trouble INTEGER DEFAULT 0, " +
				"expansion_slot_3_trouble INTEGER DEFAULT 0, " +
				"local_security_app_device_trouble INTEGER DEFAULT 0, " +
				"in_entry_delay INTEGER DEFAULT 0, " +
				"in_exit_delay INTEGER DEFAULT 0, " +
				"alarm_type TEXT, " +
				"alarm_type_memory TEXT, " +
				"fire_trouble INTEGER DEFAULT 0, " +
				"firmware_version TEXT, " +
				"firmware_updating INTEGER DEFAULT 0, " +
				"alarm_panel_cover_tamper INTEGER DEFAULT 0, " +
				"alarm_panel_wall_tamper INTEGER DEFAULT 0, " +
				"open_zones INTEGER DEFAULT 0, " +
				"bypassed_zones INTEGER DEFAULT 0, " +
				"low_battery_zones INTEGER DEFAULT 0, " +
				"supervisory_zones INTEGER DEFAULT 0, " +
				"tamper_zones INTEGER DEFAULT 0, " +
				"arming_protest INTEGER DEFAULT 0, " +
				"enroll_mode_active INTEGER DEFAULT 0, " +
				"delay_timer INTEGER DEFAULT 0, " +
				"arming_level INTEGER DEFAULT 1, " +
				"arming_level_names TEXT DEFAULT '[]', " +
				"arming_level_options TEXT DEFAULT '[]', " +
				"siren_trouble INTEGER DEFAULT 0, " +
				"trouble_beeps_active INTEGER DEFAULT 0, " +
				"chime_mode_enabled INTEGER DEFAULT 0, " +
				"arming_silent INTEGER DEFAULT 0, " +
				"arming_no_delay INTEGER DEFAULT 0, " +
				"ble_enroll_enabled INTEGER DEFAULT 0, " +
				"keyfob_trouble INTEGER DEFAULT 0, " +
				"pinpad_trouble INTEGER DEFAULT 0, " +
				"keypad_tamper INTEGER DEFAULT 0, " +
				"keypad_lockout INTEGER DEFAULT 0, " +
				"helipad_trouble INTEGER DEFAULT 0, " +
				"trouble_zones  INTEGER DEFAULT 0, " +
				"alarm_report_aborted INTEGER DEFAULT 0, " +
				"alarm_report_canceled INTEGER DEFAULT 0, " +
				"receiver_jam INTEGER DEFAULT 0, " +
				"battery_missing INTEGER DEFAULT 0, " +
				"buss_type TEXT, " +
				"config_data_version INTEGER DEFAULT 0, " +
				"status_version INTEGER DEFAULT 0, " +
				"highest_index_fob INTEGER DEFAULT 0, " +
				"highest_index_scene INTEGER DEFAULT 0, " +
				"highest_index_scene_action INTEGER DEFAULT 0, " +
				"highest_index_scene_trigger INTEGER DEFAULT 0, " +
				"highest_index_mob_dev INTEGER DEFAULT 0, " +
				"highest_index_pinger INTEGER DEFAULT 0, " +
				"highest_index_pinpad INTEGER DEFAULT 0, " +
				"highest_index_user INTEGER DEFAULT 0, " +
				"highest_index_zone INTEGER DEFAULT 0, " +
				"highest_index_zwave_name INTEGER DEFAULT 0, " +
				"highest_index_siren INTEGER DEFAULT 0, " +
				"max_code_length INTEGER DEFAULT 0, " +
				"max_users INTEGER DEFAULT 0, " +
				"max_zones INTEGER DEFAULT 0, " +
				"zone_alarm INTEGER DEFAULT 0, " +
				"zwave_installed INTEGER DEFAULT 0, " +
				"latitude REAL DEFAULT 0, " +
				"longitude REAL DEFAULT 0, " +
				"timezone_offset INTEGER DEFAULT 0, " +
				"dst_enabled INTEGER DEFAULT 0, " +
				"zwave_node_id INTEGER DEFAULT 0, " +
				"zwave_no_nodes INTEGER DEFAULT 0, " +
				"zwave_other_work INTEGER DEFAULT 0, " +
				"zwave_primary INTEGER DEFAULT 0, " +
				"s2_dsk TEXT DEFAULT '[]', " +
				"zwave_seondary INTEGER DEFAULT 0, " +
				"zwave_suc INTEGER DEFAULT 0, " +
				"zwave_suc_id INTEGER DEFAULT 0, " +
				"zwave_suc_present INTEGER DEFAULT 0, " +
				"alarm INTEGER DEFAULT 0, " +
				"arm_fail_reason TEXT, " +
				"menu_mode INTEGER DEFAULT 0, " +
				"program_mode INTEGER DEFAULT 0, " +
				"prov_alarm INTEGER DEFAULT 0, " +
				"ready_to_arm INTEGER DEFAULT 0, " +
				"status_pending INTEGER DEFAULT 0, " +
				"sub_panel_type TEXT, " +
				"duress_pin TEXT, " +
				"sys_master_code INTEGER DEFAULT 0, " +
				"FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
	}

    /**
     * Rebuilds the cameras table with its full column set, then removes two tables outright.
     * execSQL throws SQLException on a failed statement, so a failure leaves the remaining
     * statements unrun.
     */
    private void upgradeFrom31to32(SQLiteDatabase db) {
        String query;
        // The drop must come first, because CREATE TABLE IF NOT EXISTS on its own would keep an
        // existing cameras table with its old columns. Every stored camera row is lost by this
        // step and the table comes back empty.
        db.execSQL("DROP TABLE IF EXISTS cameras");

        // device_id_fkey allows one camera row per device. A NULL or repeated device id turns the
        // insert into a silent no-op instead of an error, so a skipped write shows up only as a
        // missing or unchanged row, not as an exception. Text columns marked COLLATE NOCASE
        // compare and sort without regard to ASCII case. ON DELETE CASCADE removes a camera row
        // when its device row is deleted, but only when foreign key enforcement is on for the
        // connection, which SQLite leaves off by default.
        query = "CREATE TABLE IF NOT EXISTS cameras (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
                "accountId TEXT COLLATE NOCASE, " +
                "brand TEXT COLLATE NOCASE, " +
                "channel_number INTEGER DEFAULT 0, " +
                "encrypted INTEGER DEFAULT 1, " +
                "firmware_version TEXT, " +
                "hardware_id TEXT, " +
                "key_code TEXT, " +
                "manuf TEXT COLLATE NOCASE, " +
                "microphone INTEGER DEFAULT 0, " +
                "model TEXT COLLATE NOCASE, " +
                "name TEXT COLLATE NOCASE, " +
                "online INTEGER DEFAULT 0, " +
                "auto_update INTEGER DEFAULT 1, " +
                "alarm_sound_mode INTEGER DEFAULT 0, " +
                "chime_duration INTEGER DEFAULT 5, " +
                "chime_mode INTEGER DEFAULT 0, " +
                "clip_stitching INTEGER DEFAULT 0, " +
                "detect_enabled INTEGER DEFAULT 0, " +
                "detect_sensitivity INTEGER DEFAULT 0, " +
                "detect_sensitivity_night INTEGER DEFAULT 0, " +
                "detect_area TEXT DEFAULT '[]', " +
                "detect_area_night TEXT DEFAULT '[]', " +
                "serial_number TEXT COLLATE NOCASE, " +
                "ir_light INTEGER DEFAULT 0, " +
                "ip_address TEXT, " +
                "person_detect INTEGER DEFAULT 0, " +
                "person_frame INTEGER DEFAULT 0, " +
                "person_sensitivity INTEGER DEFAULT 0, " +
                "pet_detect INTEGER DEFAULT 0, " +
                "pet_frame INTEGER DEFAULT 0, " +
                "pet_sensitivity INTEGER DEFAULT 0, " +
                "vehicle_detect INTEGER DEFAULT 0, " +
                "vehicle_frame INTEGER DEFAULT 0, " +
                "vehicle_sensitivity INTEGER DEFAULT 0, " +
                "pir_range INTEGER DEFAULT 3, " +
                "record_mode TEXT, " +
                "server_creds TEXT, " +
                "sleep_mode INTEGER DEFAULT 0, " +
                "sdcard_status INTEGER DEFAULT 0, " +
                "status_light INTEGER DEFAULT 0, " +
                "supports_listen INTEGER DEFAULT 0, " +
                "supports_mirror INTEGER DEFAULT 0, " +
                "supports_ptz INTEGER DEFAULT 0, " +
                "supports_upgrade INTEGER DEFAULT 0, " +
                "supports_zoom INTEGER DEFAULT 0, " +
                "tags TEXT DEFAULT '[]', " +
                "talk_capability INTEGER DEFAULT -1, " +
                "timezone_id TEXT, " +
                "time_format INTEGER DEFAULT 0, " +
                "update_available INTEGER DEFAULT 0, " +
                "video_capability TEXT DEFAULT '[]', " +
                "video_level INTEGER DEFAULT 1, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES " +
                "devices (device_id) ON DELETE CASCADE)";

        db.execSQL(query);

        // Nothing is recreated in place of device_names and locations, so their data is gone after
        // this upgrade.
        db.execSQL("DROP TABLE IF EXISTS device_names");
        db.execSQL("DROP TABLE IF EXISTS locations");
    }

    /**
     * Rebuilds the cameras table again; unlike upgradeFrom31to32 it leaves other tables alone.
     */
    private void upgradeFrom32to33(SQLiteDatabase db) {
        String query;
        // Same drop-and-rebuild as the step before: all camera rows are discarded again.
        db.execSQL("DROP TABLE IF EXISTS cameras");

        // The column set and constraints below follow the same rules as the cameras table built in
        // upgradeFrom31to32: one row per device, NULL or duplicate device ids ignored, cascade
        // only with foreign keys enabled.
        query = "CREATE TABLE IF NOT EXISTS cameras (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
                "accountId TEXT COLLATE NOCASE, " +
                "brand TEXT COLLATE NOCASE, " +
                "channel_number INTEGER DEFAULT 0, " +
                "encrypted INTEGER DEFAULT 1, " +
                "firmware_version TEXT, " +
                "hardware_id TEXT, " +
                "key_code TEXT, " +
                "manuf TEXT COLLATE NOCASE, " +
                "microphone INTEGER DEFAULT 0, " +
                "model TEXT COLLATE NOCASE, " +
                "name TEXT COLLATE NOCASE, " +
                "online INTEGER DEFAULT 0, " +
                "auto_update INTEGER DEFAULT 1, " +
                "alarm_sound_mode INTEGER DEFAULT 0, " +
                "chime_duration INTEGER DEFAULT 5, " +
                "chime_mode INTEGER DEFAULT 0, " +
                "clip_stitching INTEGER DEFAULT 0, " +
                "detect_enabled INTEGER DEFAULT 0, " +
                "detect_sensitivity INTEGER DEFAULT 0, " +
                "detect_sensitivity_night INTEGER DEFAULT 0, " +
                "detect_area TEXT DEFAULT '[]', " +
                "detect_area_night TEXT DEFAULT '[]', " +
                "serial_number TEXT COLLATE NOCASE, " +
                "ir_light INTEGER DEFAULT 0, " +
                "ip_address TEXT, " +
                "person_detect INTEGER DEFAULT 0, " +
                "person_frame INTEGER DEFAULT 0, " +
                "person_sensitivity INTEGER DEFAULT 0, " +
                "pet_detect INTEGER DEFAULT 0, " +
                "pet_frame INTEGER DEFAULT 0, " +
                "pet_sensitivity INTEGER DEFAULT 0, " +
                "vehicle_detect INTEGER DEFAULT 0, " +
                "vehicle_frame INTEGER DEFAULT 0, " +
                "vehicle_sensitivity INTEGER DEFAULT 0, " +
                "pir_range INTEGER DEFAULT 3, " +
                "record_mode TEXT, " +
                "server_creds TEXT, " +
                "sleep_mode INTEGER DEFAULT 0, " +
                "sdcard_status INTEGER DEFAULT 0, " +
                "status_light INTEGER DEFAULT 0, " +
                "supports_listen INTEGER DEFAULT 0, " +
                "supports_mirror INTEGER DEFAULT 0, " +
                "supports_ptz INTEGER DEFAULT 0, " +
                "supports_upgrade INTEGER DEFAULT 0, " +
                "supports_zoom INTEGER DEFAULT 0, " +
                "tags TEXT DEFAULT '[]', " +
                "talk_capability INTEGER DEFAULT -1, " +
                "timezone_id TEXT, " +
                "time_format INTEGER DEFAULT 0, " +
                "update_available INTEGER DEFAULT 0, " +
                "video_capability TEXT DEFAULT '[]', " +
                "video_level INTEGER DEFAULT 1, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES " +
                "devices (device_id) ON DELETE CASCADE)";

        db.execSQL(query);
    }

    /**
     * Rebuilds the cameras table again with the same rules as the earlier rebuilds.
     */
    private void upgradeFrom33to34(SQLiteDatabase db) {
        String query;

        // Existing camera rows are discarded here as well; the table is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS cameras");

        // List-valued text columns such as tags, detect_area and video_capability default to '[]'
        // rather than NULL. talk_capability is the one integer that defaults to -1; every other
        // flag defaults to 0 or 1.
        query = "CREATE TABLE IF NOT EXISTS cameras (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
                "accountId TEXT COLLATE NOCASE, " +
                "brand TEXT COLLATE NOCASE, " +
                "channel_number INTEGER DEFAULT 0, " +
                "encrypted INTEGER DEFAULT 1, " +
                "firmware_version TEXT, " +
                "hardware_id TEXT, " +
                "key_code TEXT, " +
                "manuf TEXT COLLATE NOCASE, " +
                "microphone INTEGER DEFAULT 0, " +
                "model TEXT COLLATE NOCASE, " +
                "name TEXT COLLATE NOCASE, " +
                "online INTEGER DEFAULT 0, " +
                "auto_update INTEGER DEFAULT 1, " +
                "alarm_sound_mode INTEGER DEFAULT 0, " +
                "chime_duration INTEGER DEFAULT 5, " +
                "chime_mode INTEGER DEFAULT 0, " +
                "clip_stitching INTEGER DEFAULT 0, " +
                "detect_enabled INTEGER DEFAULT 0, " +
                "detect_sensitivity INTEGER DEFAULT 0, " +
                "detect_sensitivity_night INTEGER DEFAULT 0, " +
                "detect_area TEXT DEFAULT '[]', " +
                "detect_area_night TEXT DEFAULT '[]', " +
                "serial_number TEXT COLLATE NOCASE, " +
                "ir_light INTEGER DEFAULT 0, " +
                "ip_address TEXT, " +
                "person_detect INTEGER DEFAULT 0, " +
                "person_frame INTEGER DEFAULT 0, " +
                "person_sensitivity INTEGER DEFAULT 0, " +
                "pet_detect INTEGER DEFAULT 0, " +
                "pet_frame INTEGER DEFAULT 0, " +
                "pet_sensitivity INTEGER DEFAULT 0, " +
                "vehicle_detect INTEGER DEFAULT 0, " +
                "vehicle_frame INTEGER DEFAULT 0, " +
                "vehicle_sensitivity INTEGER DEFAULT 0, " +
                "pir_range INTEGER DEFAULT 3, " +
                "record_mode TEXT, " +
                "server_creds TEXT, " +
                "sleep_mode INTEGER DEFAULT 0, " +
                "sdcard_status INTEGER DEFAULT 0, " +
                "status_light INTEGER DEFAULT 0, " +
                "supports_listen INTEGER DEFAULT 0, " +
                "supports_mirror INTEGER DEFAULT 0, " +
                "supports_ptz INTEGER DEFAULT 0, " +
                "supports_upgrade INTEGER DEFAULT 0, " +
                "supports_zoom INTEGER DEFAULT 0, " +
                "tags TEXT DEFAULT '[]', " +
                "talk_capability INTEGER DEFAULT -1, " +
                "timezone_id TEXT, " +
                "time_format INTEGER DEFAULT 0, " +
                "update_available INTEGER DEFAULT 0, " +
                "video_capability TEXT DEFAULT '[]', " +
                "video_level INTEGER DEFAULT 1, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES " +
                "devices (device_id) ON DELETE CASCADE)";

        db.execSQL(query);
    }

    /**
     * Adds ip_address to devices in place, keeping existing device rows.
     */
    private void upgradeFrom34to35(SQLiteDatabase db) {
        // Unlike the drop-and-create steps, ADD COLUMN cannot be repeated: SQLite rejects a second
        // add of ip_address with a duplicate column error, so this step must run exactly once per
        // database. No default is given, so every existing device row holds NULL here until it is
        // written.
        db.execSQL("ALTER TABLE devices ADD COLUMN ip_address TEXT");
    }

    /**
     * Rebuilds helix_zones from scratch with a composite uniqueness rule instead of a primary key.
     */
    private void upgradeFrom35to36(SQLiteDatabase db) {
        String query;

        // Dropping first lets the IF NOT EXISTS below always build this layout; all stored zone
        // rows are lost.
        db.execSQL("DROP TABLE IF EXISTS helix_zones");

        // _id is a plain NOT NULL column, not INTEGER PRIMARY KEY, so SQLite never fills it in,
        // and an insert without _id is skipped rather than failing. Rows are unique per
        // (zone_index, device_id_fkey), and a repeat of that pair is silently ignored. zone_index
        // may be NULL, and SQLite treats NULLs as distinct in a UNIQUE constraint, so rows with no
        // zone_index are never deduplicated. desired_bypassed starts at -1 while bypassed starts
        // at 0, so an unset desired value stays distinct from a stored 0.
        query = "CREATE TABLE IF NOT EXISTS helix_zones (" +
                "_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "active_level_0 INTEGER DEFAULT 0, " +
                "active_level_1 INTEGER DEFAULT 0, " +
                "active_level_2 INTEGER DEFAULT 0, " +
                "active_level_3 INTEGER DEFAULT 0, " +
                "active_level_4 INTEGER DEFAULT 0, " +
                "active_level_5 INTEGER DEFAULT 0, " +
                "active_level_6 INTEGER DEFAULT 0, " +
                "active_level_7 INTEGER DEFAULT 0, " +
                "ac_fail INTEGER DEFAULT 0, " +
                "alarm INTEGER DEFAULT 0, " +
                "alarm_memory INTEGER DEFAULT 0, " +
                "alarm_report_delay_enabled INTEGER DEFAULT 0, " +
                "alarm_type TEXT, " +
                "auto_bypass_enabled INTEGER DEFAULT 0, " +
                "bypass_allowed INTEGER DEFAULT 1, " +
                "bypassed INTEGER DEFAULT 0, " +
                "chime_close INTEGER DEFAULT 0, " +
                "chime_open INTEGER DEFAULT 0, " +
                "cross_zoning_enabled INTEGER DEFAULT 0, " +
                "desired_bypassed INTEGER DEFAULT -1, " +
                "device_type TEXT, " +
                "device_type_data INTEGER DEFAULT 0, " +
                "device_data TEXT DEFAULT '{}', " +
                "entry_delay INTEGER DEFAULT 0, " +
                "entry_delay_type TEXT, " +
                "fire_alarm_verify INTEGER DEFAULT 0, " +
                "follower_zone INTEGER DEFAULT 0, " +
                "general_trouble INTEGER DEFAULT 0, " +
                "high_temp INTEGER DEFAULT 0, " +
                "input_index INTEGER DEFAULT 0, " +
                "low_battery_detect_enabled INTEGER DEFAULT 1, " +
                "low_battery_trouble INTEGER DEFAULT 0, " +
                "low_temp INTEGER DEFAULT 0, " +
                "momentary_open INTEGER DEFAULT 0, " +
                "name TEXT COLLATE NOCASE, " +
                "nano_low_temp INTEGER DEFAULT 0, " +
                "normally_open INTEGER DEFAULT 0, " +
                "open INTEGER DEFAULT 0, " +
                "protesting INTEGER DEFAULT 0, " +
                "report_code INTEGER DEFAULT 0, " +
                "restoral_report_needed INTEGER DEFAULT 0, " +
                "sensor_eol_trouble INTEGER DEFAULT 0, " +
                "sensor_malfunction_trouble INTEGER DEFAULT 0, " +
                "supervisory_trouble INTEGER DEFAULT 0, " +
                "seq_num_out_of_sync INTEGER DEFAULT 0, " +
                "siren_type TEXT, " +
                "supervision_type TEXT, " +
                "signal_level INTEGER DEFAULT 0, " +
                "supervisory_received INTEGER DEFAULT 0, " +
                "swinger_bypass_threshold INTEGER DEFAULT 0, " +
                "tags TEXT DEFAULT '[]', " +
                "tamper INTEGER DEFAULT 0, " +
                "tamper_alarm INTEGER DEFAULT 0, " +
                "tamper_detection_enabled INTEGER DEFAULT 1, " +
                "test_button INTEGER DEFAULT 0, " +
                "zone_inactive INTEGER DEFAULT 0, " +
                "zone_source INTEGER DEFAULT 0, " +
                "zone_index INTEGER, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES " +
                "devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (zone_index, device_id_fkey) ON CONFLICT IGNORE)";

        db.execSQL(query);
    }

    /**
     * Adds bt_address to devices in place, keeping existing device rows.
     */
    private void upgradeFrom36to37(SQLiteDatabase db) {
        // As with ip_address, a second run fails with a duplicate column error, and existing
        // device rows hold NULL for bt_address until written.
        db.execSQL("ALTER TABLE devices ADD COLUMN bt_address TEXT");
    }

    /**
     * Rebuilds helixes from scratch with one row of panel state per device.
     */
    private void upgradeFrom37to38(SQLiteDatabase db) {
        String query;

        // All stored helixes rows are discarded; the table is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS helixes");

        // device_id_fkey holds one helixes row per device, and a NULL or duplicate id is ignored
        // without error. The "other" and "Misc" markers are Java comments between the string
        // pieces and add nothing to the SQL. arming_level starts at 1 while the other counters and
        // flags start at 0, and latitude and longitude are REAL columns that default to 0, not
        // NULL.
        query = "CREATE TABLE IF NOT EXISTS helixes (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
                "ac_failure INTEGER DEFAULT 0, " +
                "low_battery INTEGER DEFAULT 0, " +
                "in_comm_delay INTEGER DEFAULT 0, " +
                "server_comm_fail INTEGER DEFAULT 0, " +
                "cs_comm_fail INTEGER DEFAULT 0, " +
                "onboard_ethernet_trouble INTEGER DEFAULT 0, " +
                "expansion_slot_1_trouble INTEGER DEFAULT 0, " +
                "expansion_slot_2_trouble INTEGER DEFAULT 0, " +
                "expansion_slot_3_trouble INTEGER DEFAULT 0, " +
                "local_security_app_device_trouble INTEGER DEFAULT 0, " +
                "in_entry_delay INTEGER DEFAULT 0, " +
                "in_exit_delay INTEGER DEFAULT 0, " +
                "alarm_type TEXT, " +
                "alarm_type_memory TEXT, " +
                "fire_trouble INTEGER DEFAULT 0, " +
                "firmware_version TEXT, " +
                "firmware_updating INTEGER DEFAULT 0, " +
                "alarm_panel_cover_tamper INTEGER DEFAULT 0, " +
                "alarm_panel_wall_tamper INTEGER DEFAULT 0, " +
                "open_zones INTEGER DEFAULT 0, " +
                "bypassed_zones INTEGER DEFAULT 0, " +
                "low_battery_zones INTEGER DEFAULT 0, " +
                "supervisory_zones INTEGER DEFAULT 0, " +
                "tamper_zones INTEGER DEFAULT 0, " +
                "arming_protest INTEGER DEFAULT 0, " +
                "enroll_mode_active INTEGER DEFAULT 0, " +
                "delay_timer INTEGER DEFAULT 0, " +
                "arming_level INTEGER DEFAULT 1, " +
                "arming_level_names TEXT DEFAULT '[]', " +
                "arming_level_options TEXT DEFAULT '[]', " +
                "siren_trouble INTEGER DEFAULT 0, " +
                "trouble_beeps_active INTEGER DEFAULT 0, " +
                "chime_mode_enabled INTEGER DEFAULT 0, " +
                "arming_silent INTEGER DEFAULT 0, " +
                "arming_no_delay INTEGER DEFAULT 0, " +
                "ble_enroll_enabled INTEGER DEFAULT 0, " +
                "keyfob_trouble INTEGER DEFAULT 0, " +
                "pinpad_trouble INTEGER DEFAULT 0, " +
                "keypad_tamper INTEGER DEFAULT 0, " +
                "keypad_lockout INTEGER DEFAULT 0, " +
                "helipad_trouble INTEGER DEFAULT 0, " +
                "trouble_zones  INTEGER DEFAULT 0, " +
                "alarm_report_aborted INTEGER DEFAULT 0, " +
                "alarm_report_canceled INTEGER DEFAULT 0, " +
                "receiver_jam INTEGER DEFAULT 0, " +
                "battery_missing INTEGER DEFAULT 0, " +
                // other
                "buss_type TEXT, " +
                "config_data_version INTEGER DEFAULT 0, " +
                "status_version INTEGER DEFAULT 0, " +
                "highest_index_fob INTEGER DEFAULT 0, " +
                "highest_index_scene INTEGER DEFAULT 0, " +
                "highest_index_scene_action INTEGER DEFAULT 0, " +
                "highest_index_scene_trigger INTEGER DEFAULT 0, " +
                "highest_index_mob_dev INTEGER DEFAULT 0, " +
                "highest_index_pinger INTEGER DEFAULT 0, " +
                "highest_index_pinpad INTEGER DEFAULT 0, " +
                "highest_index_user INTEGER DEFAULT 0, " +
                "highest_index_zone INTEGER DEFAULT 0, " +
                "highest_index_zwave_name INTEGER DEFAULT 0, " +
                "highest_index_siren INTEGER DEFAULT 0, " +
                "max_code_length INTEGER DEFAULT 0, " +
                "max_users INTEGER DEFAULT 0, " +
                "max_zones INTEGER DEFAULT 0, " +
                "zone_alarm INTEGER DEFAULT 0, " +
                "zwave_installed INTEGER DEFAULT 0, " +
                "latitude REAL DEFAULT 0, " +
                "longitude REAL DEFAULT 0, " +
                "timezone_offset INTEGER DEFAULT 0, " +
                "dst_enabled INTEGER DEFAULT 0, " +
                "zwave_node_id INTEGER DEFAULT 0, " +
                "zwave_no_nodes INTEGER DEFAULT 0, " +
                "zwave_other_work INTEGER DEFAULT 0, " +
                "zwave_primary INTEGER DEFAULT 0, " +
                "s2_dsk TEXT DEFAULT '[]', " +
                "zwave_seondary INTEGER DEFAULT 0, " +
                "zwave_suc INTEGER DEFAULT 0, " +
                "zwave_suc_id INTEGER DEFAULT 0, " +
                "zwave_suc_present INTEGER DEFAULT 0, " +
                "alarm INTEGER DEFAULT 0, " +
                "arm_fail_reason TEXT, " +
                "menu_mode INTEGER DEFAULT 0, " +
                "program_mode INTEGER DEFAULT 0, " +
                "prov_alarm INTEGER DEFAULT 0, " +
                "ready_to_arm INTEGER DEFAULT 0, " +
                "status_pending INTEGER DEFAULT 0, " +
                "sub_panel_type TEXT, " +
                // Misc
                "duress_pin TEXT, " +
                "sys_master_code INTEGER DEFAULT 0, " +

                "FOREIGN KEY (device_id_fkey) REFERENCES " +
                "devices (device_id) ON DELETE CASCADE)";

        db.execSQL(query);
    }

    /**
     * Final cameras rebuild among these steps; it touches no other table.
     */
    private void upgradeFrom38to39(SQLiteDatabase db) {
        String query;
        // Another full rebuild of cameras: whatever the earlier steps stored, the table is empty
        // after this one.
        db.execSQL("DROP TABLE IF EXISTS cameras");

        query = "CREATE TABLE IF NOT EXISTS cameras (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
                "accountId TEXT COLLATE NOCASE, " +
                "brand TEXT COLLATE NOCASE, " +
                "channel_number INTEGER DEFAULT 0, " +
                "encrypted INTEGER DEFAULT 1, " +
                "firmware_version TEXT, " +
                "hardware_id TEXT, " +
                "key_code TEXT, " +
                "manuf TEXT COLLATE NOCASE, " +
                "microphone INTEGER DEFAULT 0, " +
                "model TEXT COLLATE NOCASE, " +
                "name TEXT COLLATE NOCASE, " +
                "online INTEGER DEFAULT 0, " +
                "auto_update INTEGER DEFAULT 1, " +
                "alarm_sound_mode INTEGER DEFAULT 0, " +
                "chime_duration INTEGER DEFAULT 5, " +
                "chime_mode INTEGER DEFAULT 0, " +
                "clip_stitching INTEGER DEFAULT 0, " +
                "detect_enabled INTEGER DEFAULT 0, " +
                "detect_sensitivity INTEGER DEFAULT 0, " +
                "detect_sensitivity_night INTEGER DEFAULT 0, " +
                "detect_area TEXT DEFAULT '[]', " +
                "detect_area_night TEXT DEFAULT '[]', " +
                "serial_number TEXT COLLATE NOCASE, " +
                "ir_light INTEGER DEFAULT 0, " +
                "ip_address TEXT, " +
                "person_detect INTEGER DEFAULT 0, " +
                "person_frame INTEGER DEFAULT 0, " +
                "person_sensitivity INTEGER DEFAULT 0, " +
                "pet_detect INTEGER DEFAULT 0, " +
                "pet_frame INTEGER DEFAULT 0, " +
                "pet_sensitivity INTEGER DEFAULT 0, " +
                "vehicle_detect INTEGER DEFAULT 0, " +
                "vehicle_frame INTEGER DEFAULT 0, " +
                "vehicle_sensitivity INTEGER DEFAULT 0, " +
                "pir_range INTEGER DEFAULT 3, " +
                "record_mode TEXT, " +
                "server_creds TEXT, " +
                "sleep_mode INTEGER DEFAULT 0, " +
                "sdcard_status INTEGER DEFAULT 0, " +
                "status_light INTEGER DEFAULT 0, " +
                "supports_listen INTEGER DEFAULT 0, " +
                "supports_mirror INTEGER DEFAULT 0, " +
                "supports_ptz INTEGER DEFAULT 0, " +
                "supports_upgrade INTEGER DEFAULT 0, " +
                "supports_zoom INTEGER DEFAULT 0, " +
                "tags TEXT DEFAULT '[]', " +
                "talk_capability INTEGER DEFAULT -1, " +
                "timezone_id TEXT, " +
                "time_format INTEGER DEFAULT 0, " +
                "update_available INTEGER DEFAULT 0, " +
                "video_capability TEXT DEFAULT '[]', " +
                "video_level INTEGER DEFAULT 1, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES " +
                "devices (device_id) ON DELETE CASCADE)";

        db.execSQL(query);
    }

	private void upgradeFrom39to40(SQLiteDatabase db) {
		// The drop comes first because CREATE TABLE IF NOT EXISTS would otherwise keep an older
		// helixes table and ignore the new columns. All existing helixes rows are discarded.
		db.execSQL("DROP TABLE IF EXISTS helixes");
		db.execSQL("CREATE TABLE IF NOT EXISTS helixes (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
				"ac_failure INTEGER DEFAULT 0, " +
				"low_battery INTEGER DEFAULT 0, " +
				"in_comm_delay INTEGER DEFAULT 0, " +
				"server_comm_fail INTEGER DEFAULT 0, " +
				"cs_comm_fail INTEGER DEFAULT 0, " +
				"onboard_ethernet_trouble INTEGER DEFAULT 0, " +
				"expansion_slot_1_trouble INTEGER DEFAULT 0, " +
				"expansion_slot_2_trouble INTEGER DEFAULT 0, " +
				"expansion_slot_3_trouble INTEGER DEFAULT 0, " +
				"local_security_app_device_trouble INTEGER DEFAULT 0, " +
				"in_entry_delay INTEGER DEFAULT 0, " +
				"in_exit_delay INTEGER DEFAULT 0, " +
				"alarm_type TEXT, " +
				"alarm_type_memory TEXT, " +
				"fire_trouble INTEGER DEFAULT 0, " +
				"firmware_version TEXT, " +
				"firmware_updating INTEGER DEFAULT 0, " +
				"alarm_panel_cover_tamper INTEGER DEFAULT 0, " +
				"alarm_panel_wall_tamper INTEGER DEFAULT 0, " +
				"open_zones INTEGER DEFAULT 0, " +
				"bypassed_zones INTEGER DEFAULT 0, " +
				"low_battery_zones INTEGER DEFAULT 0, " +
				"supervisory_zones INTEGER DEFAULT 0, " +
				"tamper_zones INTEGER DEFAULT 0, " +
				"arming_protest INTEGER DEFAULT 0, " +
				"enroll_mode_active INTEGER DEFAULT 0, " +
				"delay_timer INTEGER DEFAULT 0, " +
				"arming_level INTEGER DEFAULT 1, " +
				"arming_level_names TEXT DEFAULT '[]', " +
				"arming_level_options TEXT DEFAULT '[]', " +
				"siren_trouble INTEGER DEFAULT 0, " +
				"trouble_beeps_active INTEGER DEFAULT 0, " +
				"chime_mode_enabled INTEGER DEFAULT 0, " +
				"arming_silent INTEGER DEFAULT 0, " +
				"arming_no_delay INTEGER DEFAULT 0, " +
				"ble_enroll_enabled INTEGER DEFAULT 0, " +
				"keyfob_trouble INTEGER DEFAULT 0, " +
				"pinpad_trouble INTEGER DEFAULT 0, " +
				"keypad_tamper INTEGER DEFAULT 0, " +
				"keypad_lockout INTEGER DEFAULT 0, " +
				"helipad_trouble INTEGER DEFAULT 0, " +
				"trouble_zones  INTEGER DEFAULT 0, " +
				"alarm_report_aborted INTEGER DEFAULT 0, " +
				"alarm_report_canceled INTEGER DEFAULT 0, " +
				"receiver_jam INTEGER DEFAULT 0, " +
				"battery_missing INTEGER DEFAULT 0, " +
				"buss_type TEXT, " +
				"config_data_version INTEGER DEFAULT 0, " +
				"status_version INTEGER DEFAULT 0, " +
				"highest_index_fob INTEGER DEFAULT 0, " +
				"highest_index_scene INTEGER DEFAULT 0, " +
				"highest_index_scene_action INTEGER DEFAULT 0, " +
				"highest_index_scene_trigger INTEGER DEFAULT 0, " +
				"highest_index_mob_dev INTEGER DEFAULT 0, " +
				"highest_index_pinger INTEGER DEFAULT 0, " +
				"highest_index_pinpad INTEGER DEFAULT 0, " +
				"highest_index_user INTEGER DEFAULT 0, " +
				"highest_index_zone INTEGER DEFAULT 0, " +
				"highest_index_zwave_name INTEGER DEFAULT 0, " +
				"highest_index_siren INTEGER DEFAULT 0, " +
				"max_code_length INTEGER DEFAULT 0, " +
				"max_users INTEGER DEFAULT 0, " +
				"max_zones INTEGER DEFAULT 0, " +
				"zone_alarm INTEGER DEFAULT 0, " +
				"zwave_installed INTEGER DEFAULT 0, " +
				"latitude REAL DEFAULT 0, " +
				"longitude REAL DEFAULT 0, " +
				"timezone_offset INTEGER DEFAULT 0, " +
				"dst_enabled INTEGER DEFAULT 0, " +
				"zwave_node_id INTEGER DEFAULT 0, " +
				"zwave_no_nodes INTEGER DEFAULT 0, " +
				"zwave_other_work INTEGER DEFAULT 0, " +
				"zwave_primary INTEGER DEFAULT 0, " +
				"s2_dsk TEXT DEFAULT '[]', " +
				"zwave_seondary INTEGER DEFAULT 0, " +
				"zwave_suc INTEGER DEFAULT 0, " +
				"zwave_suc_id INTEGER DEFAULT 0, " +
				"zwave_suc_present INTEGER DEFAULT 0, " +
				"alarm INTEGER DEFAULT 0, " +
				"arm_fail_reason TEXT, " +
				"menu_mode INTEGER DEFAULT 0, " +
				"program_mode INTEGER DEFAULT 0, " +
				"prov_alarm INTEGER DEFAULT 0, " +
				"ready_to_arm INTEGER DEFAULT 0, " +
				"status_pending INTEGER DEFAULT 0, " +
				"sub_panel_type TEXT, " +
				"duress_pin TEXT, " +
				"sys_master_code INTEGER DEFAULT 0, " +
				"FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
	}

	private void upgradeFrom40to41(SQLiteDatabase db) {
		// The table is dropped and recreated, so all stored mobile-device rows are lost on this
		// step.
		db.execSQL("DROP TABLE IF EXISTS helix_mobile_devices");
		//Create the helix_mobile_devices table
		db.execSQL("CREATE TABLE IF NOT EXISTS helix_mobile_devices (" +
				"mob_dev_index INTEGER NOT NULL ON CONFLICT IGNORE, " +
				"mob_device_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
				"_id TEXT NOT NULL ON CONFLICT IGNORE, " +
				"mob_dev_type TEXT NOT NULL ON CONFLICT IGNORE, " +
				"mob_dev_name TEXT COLLATE NOCASE, " +
				"mob_dev_fw_version INTEGER DEFAULT 0, " +
				"mob_dev_hw_version INTEGER DEFAULT 0, " +
				"mob_dev_variant INTEGER DEFAULT 0, " +
				"ac_fail INTEGER DEFAULT 0, " +
				"key_tamper INTEGER DEFAULT 0, " +
				"low_batt INTEGER DEFAULT 0, " +
				"offsite_up INTEGER DEFAULT 0, " +
				"power_up INTEGER DEFAULT 0, " +
				"raw_data NUMBER, " +
				"read_sw_open INTEGER DEFAULT 0, " +
				"seq_sync INTEGER DEFAULT 0, " +
				"signal_level NUMBER, " +
				"superv_fail INTEGER DEFAULT 0, " +
				"tamper INTEGER DEFAULT 0, " +
				"FOREIGN KEY (device_id_fkey) " +
				"REFERENCES devices (device_id) " +
				"ON DELETE CASCADE, " +
				"UNIQUE (mob_dev_index, device_id_fkey) ON CONFLICT IGNORE)");
	}

	private void upgradeFrom41to42(SQLiteDatabase db) {
		//Create the notifications table
		db.execSQL("CREATE TABLE IF NOT EXISTS notifications (" +
				"_id TEXT PRIMARY_KEY, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
				"push_enabled INTEGER DEFAULT 0, " +
				"desired_push TEXT, " +
				"event TEXT DEFAULT '{}', " +
				"desired_event TEXT, " +
				"event_type TEXT NOT NULL ON CONFLICT IGNORE, " +
				"device_type_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
				"action TEXT DEFAULT '{}', " +
				"is_new INTEGER DEFAULT 0, " +
				"FOREIGN KEY (device_id_fkey) " +
				"REFERENCES devices (device_id) " +
				"ON DELETE CASCADE " +
				"UNIQUE (device_id_fkey, event_type, event, device_type_id) ON CONFLICT IGNORE" +
				")");
	}

	private void upgradeFrom42to43(SQLiteDatabase db) {
		// This uses the same schema as upgradeFrom41to42. The effect of the step is to clear all
		// stored notifications.
		db.execSQL("DROP TABLE IF EXISTS notifications");
		//Create the notifications table
		db.execSQL("CREATE TABLE IF NOT EXISTS notifications (" +
				"_id TEXT PRIMARY_KEY, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
				"push_enabled INTEGER DEFAULT 0, " +
				"desired_push TEXT, " +
				"event TEXT DEFAULT '{}', " +
				"desired_event TEXT, " +
				"event_type TEXT NOT NULL ON CONFLICT IGNORE, " +
				"device_type_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
				"action TEXT DEFAULT '{}', " +
				"is_new INTEGER DEFAULT 0, " +
				"FOREIGN KEY (device_id_fkey) " +
				"REFERENCES devices (device_id) " +
				"ON DELETE CASCADE " +
				"UNIQUE (device_id_fkey, event_type, event, device_type_id) ON CONFLICT IGNORE" +
				")");
	}

	private void upgradeFrom43to44(SQLiteDatabase db) {
		// Same schema again, so this step also discards all notification rows.
		db.execSQL("DROP TABLE IF EXISTS notifications");
		//Create the notifications table
		db.execSQL("CREATE TABLE IF NOT EXISTS notifications (" +
				"_id TEXT PRIMARY_KEY, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
				"push_enabled INTEGER DEFAULT 0, " +
				"desired_push TEXT, " +
				"event TEXT DEFAULT '{}', " +
				"desired_event TEXT, " +
				"event_type TEXT NOT NULL ON CONFLICT IGNORE, " +
				"device_type_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
				"action TEXT DEFAULT '{}', " +
				"is_new INTEGER DEFAULT 0, " +
				"FOREIGN KEY (device_id_fkey) " +
				"REFERENCES devices (device_id) " +
				"ON DELETE CASCADE " +
				"UNIQUE (device_id_fkey, event_type, event, device_type_id) ON CONFLICT IGNORE" +
				")");
	}

	private void upgradeFrom44to45(SQLiteDatabase db) {
		// The drop forces the new camera schema and discards existing rows. Afterwards there is at
		// most one camera row per device_id_fkey, and later inserts for that device are ignored.
		db.execSQL("DROP TABLE IF EXISTS cameras");
		db.execSQL("CREATE TABLE IF NOT EXISTS cameras (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
				"accountId TEXT COLLATE NOCASE, " +
				"brand TEXT COLLATE NOCASE, " +
				"channel_number INTEGER DEFAULT 0, " +
				"encrypted INTEGER DEFAULT 1, " +
				"firmware_version TEXT, " +
				"hardware_id TEXT, " +
				"key_code TEXT, " +
				"manuf TEXT COLLATE NOCASE, " +
				"microphone INTEGER DEFAULT 0, " +
				"model TEXT COLLATE NOCASE, " +
				"name TEXT COLLATE NOCASE, " +
				"online INTEGER DEFAULT 0, " +
				"auto_update INTEGER DEFAULT 1, " +
				"alarm_sound_mode INTEGER DEFAULT 0, " +
				"chime_duration INTEGER DEFAULT 5, " +
				"chime_mode INTEGER DEFAULT 0, " +
				"clip_stitching INTEGER DEFAULT 0, " +
				"detect_enabled INTEGER DEFAULT 0, " +
				"detect_sensitivity INTEGER DEFAULT 0, " +
				"detect_sensitivity_night INTEGER DEFAULT 0, " +
				"detect_area TEXT DEFAULT '[]', " +
				"detect_area_night TEXT DEFAULT '[]', " +
				"serial_number TEXT COLLATE NOCASE, " +
				"ir_light INTEGER DEFAULT 0, " +
				"ip_address TEXT, " +
				"person_detect INTEGER DEFAULT 0, " +
				"person_frame INTEGER DEFAULT 0, " +
				"person_sensitivity INTEGER DEFAULT 0, " +
				"pet_detect INTEGER DEFAULT 0, " +
				"pet_frame INTEGER DEFAULT 0, " +
				"pet_sensitivity INTEGER DEFAULT 0, " +
				"vehicle_detect INTEGER DEFAULT 0, " +
				"vehicle_frame INTEGER DEFAULT 0, " +
				"vehicle_sensitivity INTEGER DEFAULT 0, " +
				"pir_range INTEGER DEFAULT 3, " +
				"record_mode TEXT, " +
				"server_creds TEXT, " +
				"sleep_mode INTEGER DEFAULT 0, " +
				"sdcard_status INTEGER DEFAULT 0, " +
				"status_light INTEGER DEFAULT 0, " +
				"supports_listen INTEGER DEFAULT 0, " +
				"supports_mirror INTEGER DEFAULT 0, " +
				"supports_ptz INTEGER DEFAULT 0, " +
				"supports_upgrade INTEGER DEFAULT 0, " +
				"supports_zoom INTEGER DEFAULT 0, " +
				"tags TEXT DEFAULT '[]', " +
				"talk_capability INTEGER DEFAULT -1, " +
				"timezone_id TEXT, " +
				"time_format INTEGER DEFAULT 0, " +
				"update_available INTEGER DEFAULT 0, " +
				"video_capability TEXT DEFAULT '[]', " +
				"video_level INTEGER DEFAULT 1, " +
				"FOREIGN KEY (device_id_fkey) " +
				"REFERENCES devices (device_id) " +
				"ON DELETE CASCADE)");
	}

	private void upgradeFrom45to46(SQLiteDatabase db) {
		// This recreates helixes with the same columns as upgradeFrom39to40. Its only effect is to
		// empty the table.
		db.execSQL("DROP TABLE IF EXISTS helixes");
		db.execSQL("CREATE TABLE IF NOT EXISTS helixes (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
				"ac_failure INTEGER DEFAULT 0, " +
				"low_battery INTEGER DEFAULT 0, " +
				"in_comm_delay INTEGER DEFAULT 0, " +
				"server_comm_fail INTEGER DEFAULT 0, " +
				"cs_comm_fail INTEGER DEFAULT 0, " +
				"onboard_ethernet_trouble INTEGER DEFAULT 0, " +
				"expansion_slot_1_trouble INTEGER DEFAULT 0, " +
				"expansion_slot_2_trouble INTEGER DEFAULT 0, " +
				"expansion_slot_3_trouble INTEGER DEFAULT 0, " +
				"local_security_app_device_trouble INTEGER DEFAULT 0, " +
				"in_entry_delay INTEGER DEFAULT 0, " +
				"in_exit_delay INTEGER DEFAULT 0, " +
				"alarm_type TEXT, " +
				"alarm_type_memory TEXT, " +
				"fire_trouble INTEGER DEFAULT 0, " +
				"firmware_version TEXT, " +
				"firmware_updating INTEGER DEFAULT 0, " +
				"alarm_panel_cover_tamper INTEGER DEFAULT 0, " +
				"alarm_panel_wall_tamper INTEGER DEFAULT 0, " +
				"open_zones INTEGER DEFAULT 0, " +
				"bypassed_zones INTEGER DEFAULT 0, " +
				"low_battery_zones INTEGER DEFAULT 0, " +
				"supervisory_zones INTEGER DEFAULT 0, " +
				"tamper_zones INTEGER DEFAULT 0, " +
				"arming_protest INTEGER DEFAULT 0, " +
				"enroll_mode_active INTEGER DEFAULT 0, " +
				"delay_timer INTEGER DEFAULT 0, " +
				"arming_level INTEGER DEFAULT 1, " +
				"arming_level_names TEXT DEFAULT '[]', " +
				"arming_level_options TEXT DEFAULT '[]', " +
				"siren_trouble INTEGER DEFAULT 0, " +
				"trouble_beeps_active INTEGER DEFAULT 0, " +
				"chime_mode_enabled INTEGER DEFAULT 0, " +
				"arming_silent INTEGER DEFAULT 0, " +
				"arming_no_delay INTEGER DEFAULT 0, " +
				"ble_enroll_enabled INTEGER DEFAULT 0, " +
				"keyfob_trouble INTEGER DEFAULT 0, " +
				"pinpad_trouble INTEGER DEFAULT 0, " +
				"keypad_tamper INTEGER DEFAULT 0, " +
				"keypad_lockout INTEGER DEFAULT 0, " +
				"helipad_trouble INTEGER DEFAULT 0, " +
				"trouble_zones  INTEGER DEFAULT 0, " +
				"alarm_report_aborted INTEGER DEFAULT 0, " +
				"alarm_report_canceled INTEGER DEFAULT 0, " +
				"receiver_jam INTEGER DEFAULT 0, " +
				"battery_missing INTEGER DEFAULT 0, " +
				"buss_type TEXT, " +
				"config_data_version INTEGER DEFAULT 0, " +
				"status_version INTEGER DEFAULT 0, " +
				"highest_index_fob INTEGER DEFAULT 0, " +
				"highest_index_scene INTEGER DEFAULT 0, " +
				"highest_index_scene_action INTEGER DEFAULT 0, " +
				"highest_index_scene_trigger INTEGER DEFAULT 0, " +
				"highest_index_mob_dev INTEGER DEFAULT 0, " +
				"highest_index_pinger INTEGER DEFAULT 0, " +
				"highest_index_pinpad INTEGER DEFAULT 0, " +
				"highest_index_user INTEGER DEFAULT 0, " +
				"highest_index_zone INTEGER DEFAULT 0, " +
				"highest_index_zwave_name INTEGER DEFAULT 0, " +
				"highest_index_siren INTEGER DEFAULT 0, " +
				"max_code_length INTEGER DEFAULT 0, " +
				"max_users INTEGER DEFAULT 0, " +
				"max_zones INTEGER DEFAULT 0, " +
				"zone_alarm INTEGER DEFAULT 0, " +
				"zwave_installed INTEGER DEFAULT 0, " +
				"latitude REAL DEFAULT 0, " +
				"longitude REAL DEFAULT 0, " +
				"timezone_offset INTEGER DEFAULT 0, " +
				"dst_enabled INTEGER DEFAULT 0, " +
				"zwave_node_id INTEGER DEFAULT 0, " +
				"zwave_no_nodes INTEGER DEFAULT 0, " +
				"zwave_other_work INTEGER DEFAULT 0, " +
				"zwave_primary INTEGER DEFAULT 0, " +
				"s2_dsk TEXT DEFAULT '[]', " +
				"zwave_seondary INTEGER DEFAULT 0, " +
				"zwave_suc INTEGER DEFAULT 0, " +
				"zwave_suc_id INTEGER DEFAULT 0, " +
				"zwave_suc_present INTEGER DEFAULT 0, " +
				"alarm INTEGER DEFAULT 0, " +
				"arm_fail_reason TEXT, " +
				"menu_mode INTEGER DEFAULT 0, " +
				"program_mode INTEGER DEFAULT 0, " +
				"prov_alarm INTEGER DEFAULT 0, " +
				"ready_to_arm INTEGER DEFAULT 0, " +
				"status_pending INTEGER DEFAULT 0, " +
				"sub_panel_type TEXT, " +
				"duress_pin TEXT, " +
				"sys_master_code INTEGER DEFAULT 0, " +
				"FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)");
	}

    /**
     * Rebuilds helixes with the same column set as upgradeFrom4to5. Any helix rows stored before
     * this step are discarded.
     */
    private void upgradeFrom46to47(SQLiteDatabase database) {
        String helixColumns = "_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, ";
        helixColumns = helixColumns + "ac_failure INTEGER DEFAULT 0, low_battery INTEGER DEFAULT 0, in_comm_delay INTEGER DEFAULT 0, server_comm_fail INTEGER DEFAULT 0, cs_comm_fail INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "onboard_ethernet_trouble INTEGER DEFAULT 0, expansion_slot_1_trouble INTEGER DEFAULT 0, expansion_slot_2_trouble INTEGER DEFAULT 0, expansion_slot_3_trouble INTEGER DEFAULT 0, local_security_app_device_trouble INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "in_entry_delay INTEGER DEFAULT 0, in_exit_delay INTEGER DEFAULT 0, alarm_type TEXT, alarm_type_memory TEXT, fire_trouble INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "firmware_version TEXT, firmware_updating INTEGER DEFAULT 0, alarm_panel_cover_tamper INTEGER DEFAULT 0, alarm_panel_wall_tamper INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "open_zones INTEGER DEFAULT 0, bypassed_zones INTEGER DEFAULT 0, low_battery_zones INTEGER DEFAULT 0, supervisory_zones INTEGER DEFAULT 0, tamper_zones INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "arming_protest INTEGER DEFAULT 0, enroll_mode_active INTEGER DEFAULT 0, delay_timer INTEGER DEFAULT 0, arming_level INTEGER DEFAULT 1, arming_level_names TEXT DEFAULT '[]', arming_level_options TEXT DEFAULT '[]', ";
        helixColumns = helixColumns + "siren_trouble INTEGER DEFAULT 0, trouble_beeps_active INTEGER DEFAULT 0, chime_mode_enabled INTEGER DEFAULT 0, arming_silent INTEGER DEFAULT 0, arming_no_delay INTEGER DEFAULT 0, ble_enroll_enabled INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "keyfob_trouble INTEGER DEFAULT 0, pinpad_trouble INTEGER DEFAULT 0, keypad_tamper INTEGER DEFAULT 0, keypad_lockout INTEGER DEFAULT 0, helipad_trouble INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "trouble_zones  INTEGER DEFAULT 0, alarm_report_aborted INTEGER DEFAULT 0, alarm_report_canceled INTEGER DEFAULT 0, receiver_jam INTEGER DEFAULT 0, battery_missing INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "buss_type TEXT, config_data_version INTEGER DEFAULT 0, status_version INTEGER DEFAULT 0, highest_index_fob INTEGER DEFAULT 0, highest_index_scene INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "highest_index_scene_action INTEGER DEFAULT 0, highest_index_scene_trigger INTEGER DEFAULT 0, highest_index_mob_dev INTEGER DEFAULT 0, highest_index_pinger INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "highest_index_pinpad INTEGER DEFAULT 0, highest_index_user INTEGER DEFAULT 0, highest_index_zone INTEGER DEFAULT 0, highest_index_zwave_name INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "highest_index_siren INTEGER DEFAULT 0, max_code_length INTEGER DEFAULT 0, max_users INTEGER DEFAULT 0, max_zones INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "zone_alarm INTEGER DEFAULT 0, zwave_installed INTEGER DEFAULT 0, latitude REAL DEFAULT 0, longitude REAL DEFAULT 0, ";
        helixColumns = helixColumns + "timezone_offset INTEGER DEFAULT 0, dst_enabled INTEGER DEFAULT 0, zwave_node_id INTEGER DEFAULT 0, zwave_no_nodes INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "zwave_other_work INTEGER DEFAULT 0, zwave_primary INTEGER DEFAULT 0, s2_dsk TEXT DEFAULT '[]', zwave_seondary INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "zwave_suc INTEGER DEFAULT 0, zwave_suc_id INTEGER DEFAULT 0, zwave_suc_present INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "alarm INTEGER DEFAULT 0, arm_fail_reason TEXT, menu_mode INTEGER DEFAULT 0, program_mode INTEGER DEFAULT 0, prov_alarm INTEGER DEFAULT 0, ready_to_arm INTEGER DEFAULT 0, status_pending INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "sub_panel_type TEXT, duress_pin TEXT, sys_master_code INTEGER DEFAULT 0, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)";
        database.execSQL("DROP TABLE IF EXISTS helixes");
        database.execSQL("CREATE TABLE IF NOT EXISTS helixes (" + helixColumns);
    }

    /**
     * Recreates helix_users from scratch, so every stored user row is lost.
     */
    private void upgradeFrom47to48(SQLiteDatabase database) {
        // Here _id is text and is the primary key. A row with a null _id or a null api_user_id is
        // skipped rather than rejected.
        String userColumns = "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, api_user_id TEXT NOT NULL ON CONFLICT IGNORE, ";
        userColumns = userColumns + "username TEXT COLLATE NOCASE, first_name TEXT COLLATE NOCASE, last_name TEXT COLLATE NOCASE, ";
        userColumns = userColumns + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, user_number INTEGER DEFAULT -1, fob_id_fkey INTEGER DEFAULT -1, ";
        userColumns = userColumns + "can_arm_level_1 INTEGER DEFAULT 0, can_arm_level_2 INTEGER DEFAULT 0, can_arm_level_3 INTEGER DEFAULT 0, can_arm_level_4 INTEGER DEFAULT 0, ";
        userColumns = userColumns + "can_arm_level_5 INTEGER DEFAULT 0, can_arm_level_6 INTEGER DEFAULT 0, can_arm_level_7 INTEGER DEFAULT 0, can_arm_level_8 INTEGER DEFAULT 0, ";
        userColumns = userColumns + "can_bypass_zones INTEGER DEFAULT 0, can_edit_user_creds INTEGER DEFAULT 0, is_dealer INTEGER DEFAULT 0, is_installer INTEGER DEFAULT 0, ";
        userColumns = userColumns + "is_master INTEGER DEFAULT 0, is_system INTEGER DEFAULT 0, password TEXT, pin TEXT, ";
        // A user row is tied both to a device and to an account in users. Deleting either one
        // cascades to it, provided foreign keys are enforced.
        userColumns = userColumns + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, FOREIGN KEY (api_user_id) REFERENCES users (api_id) ON DELETE CASCADE, ";
        // user_number defaults to -1, so this rule also covers rows inserted without a number. For
        // example, two such users on device "X" both become (-1, "X"), and the second insert is
        // ignored.
        userColumns = userColumns + "UNIQUE (user_number, device_id_fkey) ON CONFLICT IGNORE)";
        database.execSQL("DROP TABLE IF EXISTS helix_users");
        database.execSQL("CREATE TABLE IF NOT EXISTS helix_users (" + userColumns);
    }

    /**
     * Drops and rebuilds helixes a third time with the identical column list. The result matches
     * the table from the earlier steps, but it starts empty.
     */
    private void upgradeFrom48to49(SQLiteDatabase database) {
        String helixColumns = "_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, ";
        helixColumns = helixColumns + "ac_failure INTEGER DEFAULT 0, low_battery INTEGER DEFAULT 0, in_comm_delay INTEGER DEFAULT 0, server_comm_fail INTEGER DEFAULT 0, cs_comm_fail INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "onboard_ethernet_trouble INTEGER DEFAULT 0, expansion_slot_1_trouble INTEGER DEFAULT 0, expansion_slot_2_trouble INTEGER DEFAULT 0, expansion_slot_3_trouble INTEGER DEFAULT 0, local_security_app_device_trouble INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "in_entry_delay INTEGER DEFAULT 0, in_exit_delay INTEGER DEFAULT 0, alarm_type TEXT, alarm_type_memory TEXT, fire_trouble INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "firmware_version TEXT, firmware_updating INTEGER DEFAULT 0, alarm_panel_cover_tamper INTEGER DEFAULT 0, alarm_panel_wall_tamper INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "open_zones INTEGER DEFAULT 0, bypassed_zones INTEGER DEFAULT 0, low_battery_zones INTEGER DEFAULT 0, supervisory_zones INTEGER DEFAULT 0, tamper_zones INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "arming_protest INTEGER DEFAULT 0, enroll_mode_active INTEGER DEFAULT 0, delay_timer INTEGER DEFAULT 0, arming_level INTEGER DEFAULT 1, arming_level_names TEXT DEFAULT '[]', arming_level_options TEXT DEFAULT '[]', ";
        helixColumns = helixColumns + "siren_trouble INTEGER DEFAULT 0, trouble_beeps_active INTEGER DEFAULT 0, chime_mode_enabled INTEGER DEFAULT 0, arming_silent INTEGER DEFAULT 0, arming_no_delay INTEGER DEFAULT 0, ble_enroll_enabled INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "keyfob_trouble INTEGER DEFAULT 0, pinpad_trouble INTEGER DEFAULT 0, keypad_tamper INTEGER DEFAULT 0, keypad_lockout INTEGER DEFAULT 0, helipad_trouble INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "trouble_zones  INTEGER DEFAULT 0, alarm_report_aborted INTEGER DEFAULT 0, alarm_report_canceled INTEGER DEFAULT 0, receiver_jam INTEGER DEFAULT 0, battery_missing INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "buss_type TEXT, config_data_version INTEGER DEFAULT 0, status_version INTEGER DEFAULT 0, highest_index_fob INTEGER DEFAULT 0, highest_index_scene INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "highest_index_scene_action INTEGER DEFAULT 0, highest_index_scene_trigger INTEGER DEFAULT 0, highest_index_mob_dev INTEGER DEFAULT 0, highest_index_pinger INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "highest_index_pinpad INTEGER DEFAULT 0, highest_index_user INTEGER DEFAULT 0, highest_index_zone INTEGER DEFAULT 0, highest_index_zwave_name INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "highest_index_siren INTEGER DEFAULT 0, max_code_length INTEGER DEFAULT 0, max_users INTEGER DEFAULT 0, max_zones INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "zone_alarm INTEGER DEFAULT 0, zwave_installed INTEGER DEFAULT 0, latitude REAL DEFAULT 0, longitude REAL DEFAULT 0, ";
        helixColumns = helixColumns + "timezone_offset INTEGER DEFAULT 0, dst_enabled INTEGER DEFAULT 0, zwave_node_id INTEGER DEFAULT 0, zwave_no_nodes INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "zwave_other_work INTEGER DEFAULT 0, zwave_primary INTEGER DEFAULT 0, s2_dsk TEXT DEFAULT '[]', zwave_seondary INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "zwave_suc INTEGER DEFAULT 0, zwave_suc_id INTEGER DEFAULT 0, zwave_suc_present INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "alarm INTEGER DEFAULT 0, arm_fail_reason TEXT, menu_mode INTEGER DEFAULT 0, program_mode INTEGER DEFAULT 0, prov_alarm INTEGER DEFAULT 0, ready_to_arm INTEGER DEFAULT 0, status_pending INTEGER DEFAULT 0, ";
        helixColumns = helixColumns + "sub_panel_type TEXT, duress_pin TEXT, sys_master_code INTEGER DEFAULT 0, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)";
        database.execSQL("DROP TABLE IF EXISTS helixes");
        database.execSQL("CREATE TABLE IF NOT EXISTS helixes (" + helixColumns);
    }

    private void upgradeFrom49to50(SQLiteDatabase database) {
        // Existing devices rows take the default 0. This step must run at most once per database,
        // because adding a column that already exists makes SQLite reject the statement and
        // execSQL throws.
        database.execSQL("ALTER TABLE devices ADD COLUMN versionId INTEGER DEFAULT 0");
    }

    /**
     * Replaces cameras with a table holding one row per device. Any existing camera rows are
     * discarded.
     */
    private void upgradeFrom50to51(SQLiteDatabase database) {
        String cameraColumns = "_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, ";
        // encrypted starts at 1, so a new camera row counts as encrypted unless a value is written
        // for it.
        cameraColumns = cameraColumns + "accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, ";
        cameraColumns = cameraColumns + "firmware_version TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 1, ";
        // chime_duration starts at 5, pir_range at 3 and talk_capability at -1. Code that reads
        // these columns sees those values for any field never set.
        cameraColumns = cameraColumns + "alarm_sound_mode INTEGER DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "clip_stitching INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, detect_sensitivity INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "detect_sensitivity_night INTEGER DEFAULT 0, detect_area TEXT DEFAULT '[]', detect_area_night TEXT DEFAULT '[]', ";
        // The NOCASE columns compare and sort ASCII letters without regard to case. A lookup for
        // "abc" matches a stored "ABC".
        cameraColumns = cameraColumns + "serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address TEXT, person_detect INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "person_frame INTEGER DEFAULT 0, person_sensitivity INTEGER DEFAULT 0, pet_detect INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "pet_frame INTEGER DEFAULT 0, pet_sensitivity INTEGER DEFAULT 0, vehicle_detect INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "vehicle_frame INTEGER DEFAULT 0, vehicle_sensitivity INTEGER DEFAULT 0, pir_range INTEGER DEFAULT 3, ";
        cameraColumns = cameraColumns + "record_mode TEXT, server_creds TEXT, sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "tags TEXT DEFAULT '[]', talk_capability INTEGER DEFAULT -1, timezone_id TEXT, time_format INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "update_available INTEGER DEFAULT 0, video_capability TEXT DEFAULT '[]', video_level INTEGER DEFAULT 1, ";
        cameraColumns = cameraColumns + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)";
        database.execSQL("DROP TABLE IF EXISTS cameras");
        database.execSQL("CREATE TABLE IF NOT EXISTS cameras (" + cameraColumns);
    }

    private void upgradeFrom51to52(final SQLiteDatabase sqLiteDatabase) {
        // The drop is needed because CREATE TABLE IF NOT EXISTS on its own would leave the old
        // schema in place. Every stored camera row is lost and none is copied over. Dropping also
        // removes the table's AUTOINCREMENT counter, so new _id values start again at 1.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS cameras");
        // device_id_fkey is UNIQUE ON CONFLICT IGNORE, so a second insert for the same device is
        // silently dropped and the first row is kept. Changes to an existing camera must use
        // UPDATE. An insert with a NULL device_id_fkey is also skipped instead of raising an
        // error. The cascade delete only happens on connections with foreign key enforcement
        // turned on.
        sqLiteDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT " +
                "IGNORE UNIQUE ON CONFLICT IGNORE, accountId TEXT COLLATE " +
                "NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER " +
                "DEFAULT 0, encrypted INTEGER DEFAULT 1, firmware_version " +
                "TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE " +
                "NOCASE, microphone INTEGER DEFAULT 0, model TEXT COLLATE " +
                "NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0," +
                " auto_update INTEGER DEFAULT 1, alarm_sound_mode INTEGER " +
                "DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode " +
                "INTEGER DEFAULT 0, clip_stitching INTEGER DEFAULT 0, " +
                "detect_enabled INTEGER DEFAULT 0, detect_sensitivity " +
                "INTEGER DEFAULT 0, detect_sensitivity_night INTEGER " +
                "DEFAULT 0, detect_area TEXT DEFAULT '[]', " +
                "detect_area_night TEXT DEFAULT '[]', serial_number TEXT " +
                "COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address " +
                "TEXT, person_detect INTEGER DEFAULT 0, person_frame " +
                "INTEGER DEFAULT 0, person_sensitivity INTEGER DEFAULT 0, " +
                "pet_detect INTEGER DEFAULT 0, pet_frame INTEGER DEFAULT 0," +
                " pet_sensitivity INTEGER DEFAULT 0, vehicle_detect INTEGER " +
                "DEFAULT 0, vehicle_frame INTEGER DEFAULT 0, " +
                "vehicle_sensitivity INTEGER DEFAULT 0, pir_range INTEGER " +
                "DEFAULT 3, record_mode TEXT, server_creds TEXT, " +
                "sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER " +
                "DEFAULT 0, status_light INTEGER DEFAULT 0, supports_listen" +
                " INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, " +
                "supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER " +
                "DEFAULT 0, supports_zoom INTEGER DEFAULT 0, tags TEXT " +
                "DEFAULT '[]', talk_capability INTEGER DEFAULT -1, " +
                "timezone_id TEXT, time_format INTEGER DEFAULT 0, " +
                "update_available INTEGER DEFAULT 0, video_capability TEXT " +
                "DEFAULT '[]', video_level INTEGER DEFAULT 1, FOREIGN KEY (" +
                "device_id_fkey) REFERENCES devices (device_id) ON DELETE " +
                "CASCADE)"
        );
    }

    private void upgradeFrom52to53(final SQLiteDatabase sqLiteDatabase) {
        // helixes rows are discarded. After the rebuild each device holds at most one row, and
        // duplicate or NULL device ids are silently ignored on insert.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS helixes");
        // Text columns holding lists default to '[]' rather than NULL, so a fresh row always reads
        // as an empty list.
        sqLiteDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS helixes (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT " +
                "IGNORE UNIQUE ON CONFLICT IGNORE, ac_failure INTEGER " +
                "DEFAULT 0, low_battery INTEGER DEFAULT 0, in_comm_delay " +
                "INTEGER DEFAULT 0, server_comm_fail INTEGER DEFAULT 0, " +
                "cs_comm_fail INTEGER DEFAULT 0, onboard_ethernet_trouble " +
                "INTEGER DEFAULT 0, expansion_slot_1_trouble INTEGER " +
                "DEFAULT 0, expansion_slot_2_trouble INTEGER DEFAULT 0, " +
                "expansion_slot_3_trouble INTEGER DEFAULT 0, " +
                "local_security_app_device_trouble INTEGER DEFAULT 0, " +
                "in_entry_delay INTEGER DEFAULT 0, in_exit_delay INTEGER " +
                "DEFAULT 0, alarm_type TEXT, alarm_type_memory TEXT, " +
                "fire_trouble INTEGER DEFAULT 0, firmware_version TEXT, " +
                "firmware_updating INTEGER DEFAULT 0, " +
                "alarm_panel_cover_tamper INTEGER DEFAULT 0, " +
                "alarm_panel_wall_tamper INTEGER DEFAULT 0, open_zones " +
                "INTEGER DEFAULT 0, bypassed_zones INTEGER DEFAULT 0, " +
                "low_battery_zones INTEGER DEFAULT 0, supervisory_zones " +
                "INTEGER DEFAULT 0, tamper_zones INTEGER DEFAULT 0, " +
                "arming_protest INTEGER DEFAULT 0, enroll_mode_active " +
                "INTEGER DEFAULT 0, delay_timer INTEGER DEFAULT 0, " +
                "arming_level INTEGER DEFAULT 1, arming_level_names TEXT " +
                "DEFAULT '[]', arming_level_options TEXT DEFAULT '[]', " +
                "siren_trouble INTEGER DEFAULT 0, trouble_beeps_active " +
                "INTEGER DEFAULT 0, chime_mode_enabled INTEGER DEFAULT 0, " +
                "arming_silent INTEGER DEFAULT 0, arming_no_delay INTEGER " +
                "DEFAULT 0, ble_enroll_enabled INTEGER DEFAULT 0, " +
                "keyfob_trouble INTEGER DEFAULT 0, pinpad_trouble INTEGER " +
                "DEFAULT 0, keypad_tamper INTEGER DEFAULT 0, keypad_lockout" +
                " INTEGER DEFAULT 0, helipad_trouble INTEGER DEFAULT 0, " +
                "trouble_zones  INTEGER DEFAULT 0, alarm_report_aborted " +
                "INTEGER DEFAULT 0, alarm_report_canceled INTEGER DEFAULT 0," +
                " receiver_jam INTEGER DEFAULT 0, battery_missing INTEGER " +
                "DEFAULT 0, buss_type TEXT, config_data_version INTEGER " +
                "DEFAULT 0, status_version INTEGER DEFAULT 0, " +
                "highest_index_fob INTEGER DEFAULT 0, highest_index_scene" +
                " INTEGER DEFAULT 0, highest_index_scene_action INTEGER " +
                "DEFAULT 0, highest_index_scene_trigger INTEGER DEFAULT 0," +
                " highest_index_mob_dev INTEGER DEFAULT 0, " +
                "highest_index_pinger INTEGER DEFAULT 0, " +
                "highest_index_pinpad INTEGER DEFAULT 0, highest_index_user" +
                " INTEGER DEFAULT 0, highest_index_zone INTEGER DEFAULT 0, " +
                "highest_index_zwave_name INTEGER DEFAULT 0, " +
                "highest_index_siren INTEGER DEFAULT 0, max_code_length " +
                "INTEGER DEFAULT 0, max_users INTEGER DEFAULT 0, max_zones " +
                "INTEGER DEFAULT 0, zone_alarm INTEGER DEFAULT 0, " +
                "zwave_installed INTEGER DEFAULT 0, latitude REAL DEFAULT " +
                "0, longitude REAL DEFAULT 0, timezone_offset INTEGER " +
                "DEFAULT 0, dst_enabled INTEGER DEFAULT 0, zwave_node_id " +
                "INTEGER DEFAULT 0, zwave_no_nodes INTEGER DEFAULT 0, " +
                "zwave_other_work INTEGER DEFAULT 0, zwave_primary INTEGER " +
                "DEFAULT 0, s2_dsk TEXT DEFAULT '[]', zwave_seondary " +
                "INTEGER DEFAULT 0, zwave_suc INTEGER DEFAULT 0, " +
                "zwave_suc_id INTEGER DEFAULT 0, zwave_suc_present INTEGER " +
                "DEFAULT 0, alarm INTEGER DEFAULT 0, arm_fail_reason TEXT, " +
                "menu_mode INTEGER DEFAULT 0, program_mode INTEGER DEFAULT " +
                "0, prov_alarm INTEGER DEFAULT 0, ready_to_arm INTEGER " +
                "DEFAULT 0, status_pending INTEGER DEFAULT 0, " +
                "sub_panel_type TEXT, duress_pin TEXT, sys_master_code " +
                "INTEGER DEFAULT 0, FOREIGN KEY (device_id_fkey) REFERENCES" +
                " devices (device_id) ON DELETE CASCADE)"
        );
    }

    private void upgradeFrom53to54(final SQLiteDatabase sqLiteDatabase) {
        // cameras is rebuilt with the same schema as in the 51 to 52 step. Stored camera rows are
        // lost again.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS cameras");
        sqLiteDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT " +
                "IGNORE UNIQUE ON CONFLICT IGNORE, accountId TEXT COLLATE " +
                "NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER " +
                "DEFAULT 0, encrypted INTEGER DEFAULT 1, firmware_version " +
                "TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE " +
                "NOCASE, microphone INTEGER DEFAULT 0, model TEXT COLLATE " +
                "NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0," +
                " auto_update INTEGER DEFAULT 1, alarm_sound_mode INTEGER " +
                "DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode " +
                "INTEGER DEFAULT 0, clip_stitching INTEGER DEFAULT 0, " +
                "detect_enabled INTEGER DEFAULT 0, detect_sensitivity " +
                "INTEGER DEFAULT 0, detect_sensitivity_night INTEGER " +
                "DEFAULT 0, detect_area TEXT DEFAULT '[]', " +
                "detect_area_night TEXT DEFAULT '[]', serial_number TEXT " +
                "COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address " +
                "TEXT, person_detect INTEGER DEFAULT 0, person_frame " +
                "INTEGER DEFAULT 0, person_sensitivity INTEGER DEFAULT 0, " +
                "pet_detect INTEGER DEFAULT 0, pet_frame INTEGER DEFAULT 0," +
                " pet_sensitivity INTEGER DEFAULT 0, vehicle_detect INTEGER " +
                "DEFAULT 0, vehicle_frame INTEGER DEFAULT 0, " +
                "vehicle_sensitivity INTEGER DEFAULT 0, pir_range INTEGER " +
                "DEFAULT 3, record_mode TEXT, server_creds TEXT, " +
                "sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER " +
                "DEFAULT 0, status_light INTEGER DEFAULT 0, supports_listen" +
                " INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, " +
                "supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER " +
                "DEFAULT 0, supports_zoom INTEGER DEFAULT 0, tags TEXT " +
                "DEFAULT '[]', talk_capability INTEGER DEFAULT -1, " +
                "timezone_id TEXT, time_format INTEGER DEFAULT 0, " +
                "update_available INTEGER DEFAULT 0, video_capability TEXT " +
                "DEFAULT '[]', video_level INTEGER DEFAULT 1, FOREIGN KEY (" +
                "device_id_fkey) REFERENCES devices (device_id) ON DELETE " +
                "CASCADE)"
        );
    }

    private void upgradeFrom54to55(final SQLiteDatabase sqLiteDatabase) {
        // All stored scene trigger rows are lost on this step.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS helix_scene_triggers");
        // _id is not the primary key here. It is unique only together with device_id_fkey, so
        // different devices can reuse the same trigger _id. An insert that clashes on that pair is
        // ignored, and the stored row stays as it was.
        sqLiteDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS helix_scene_triggers (_id " +
                "INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT " +
                "NOT NULL ON CONFLICT IGNORE, trigger_type TEXT NOT NULL " +
                "ON CONFLICT IGNORE, not_trigger INTEGER DEFAULT 0, " +
                "conditional INTEGER DEFAULT 0, ignore_conditions INTEGER " +
                "DEFAULT 0, trigger_data TEXT DEFAULT '{}', FOREIGN KEY (" +
                "device_id_fkey) REFERENCES devices (device_id) ON DELETE " +
                "CASCADE, UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE)"
        );
    }

    private void upgradeFrom55to56(final SQLiteDatabase sqLiteDatabase) {
        // ip_devices is created before mac_devices even though it references it. SQLite checks a
        // foreign key's parent table only when rows change, so this order is accepted. Neither
        // table is dropped first, so a table that already exists keeps its old schema.
        sqLiteDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS ip_devices (_id INTEGER PRIMARY " +
                "KEY, ipAddress TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON" +
                " CONFLICT IGNORE, macAddress_fkey TEXT COLLATE NOCASE, " +
                "reachable INTEGER DEFAULT 0, FOREIGN KEY (" +
                "macAddress_fkey) REFERENCES mac_devices (macAddress) ON " +
                "DELETE CASCADE)"
        );
        // macAddress uses NOCASE, so addresses that differ only in letter case count as duplicates
        // and the later insert is ignored. ip_devices.macAddress_fkey also compares without case,
        // so a child row matches its parent whatever the letter case.
        sqLiteDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS mac_devices (_id INTEGER PRIMARY " +
                "KEY, macAddress TEXT COLLATE NOCASE NOT NULL ON CONFLICT " +
                "IGNORE UNIQUE ON CONFLICT IGNORE, name TEXT COLLATE " +
                "NOCASE, description TEXT COLLATE NOCASE, lastSeen INTEGER" +
                " DEFAULT 0, location TEXT COLLATE NOCASE, manufacturer " +
                "TEXT COLLATE NOCASE, services TEXT DEFAULT '[]')"
        );
    }

    /**
     * zone flags default to 0 except bypass_allowed, low_battery_detect_enabled and
     * tamper_detection_enabled, which default to 1. desired_bypassed defaults to -1, so a new row
     * is told apart from explicit 0 and 1 values.
     */
    private void upgradeFrom56to57(final SQLiteDatabase sqLiteDatabase) {
        // Existing zone rows are discarded before the rebuild.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS helix_zones");
        // Uniqueness is on (zone_index, device_id_fkey), not on _id, so two zones may share an
        // _id. zone_index may be NULL, and SQLite treats NULLs as distinct under UNIQUE. Rows with
        // no zone_index are therefore never deduplicated.
        sqLiteDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS helix_zones (_id INTEGER NOT NULL" +
                " ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON " +
                "CONFLICT IGNORE, active_level_0 INTEGER DEFAULT 0, " +
                "active_level_1 INTEGER DEFAULT 0, active_level_2 INTEGER " +
                "DEFAULT 0, active_level_3 INTEGER DEFAULT 0, " +
                "active_level_4 INTEGER DEFAULT 0, active_level_5 INTEGER " +
                "DEFAULT 0, active_level_6 INTEGER DEFAULT 0, " +
                "active_level_7 INTEGER DEFAULT 0, ac_fail INTEGER DEFAULT " +
                "0, alarm INTEGER DEFAULT 0, alarm_memory INTEGER DEFAULT " +
                "0, alarm_report_delay_enabled INTEGER DEFAULT 0, " +
                "alarm_type TEXT, auto_bypass_enabled INTEGER DEFAULT 0, " +
                "bypass_allowed INTEGER DEFAULT 1, bypassed INTEGER DEFAULT " +
                "0, chime_close INTEGER DEFAULT 0, chime_open INTEGER " +
                "DEFAULT 0, cross_zoning_enabled INTEGER DEFAULT 0, " +
                "desired_bypassed INTEGER DEFAULT -1, device_type TEXT, " +
                "device_type_data INTEGER DEFAULT 0, device_data TEXT " +
                "DEFAULT '{}', entry_delay INTEGER DEFAULT 0, " +
                "entry_delay_type TEXT, fire_alarm_verify INTEGER DEFAULT " +
                "0, follower_zone INTEGER DEFAULT 0, general_trouble " +
                "INTEGER DEFAULT 0, high_temp INTEGER DEFAULT 0, " +
                "input_index INTEGER DEFAULT 0, low_battery_detect_enabled " +
                "INTEGER DEFAULT 1, low_battery_trouble INTEGER DEFAULT 0, " +
                "low_temp INTEGER DEFAULT 0, momentary_open INTEGER DEFAULT" +
                " 0, name TEXT COLLATE NOCASE, nano_low_temp INTEGER " +
                "DEFAULT 0, normally_open INTEGER DEFAULT 0, open INTEGER " +
                "DEFAULT 0, protesting INTEGER DEFAULT 0, report_code " +
                "INTEGER DEFAULT 0, restoral_report_needed INTEGER DEFAULT " +
                "0, sensor_eol_trouble INTEGER DEFAULT 0, " +
                "sensor_malfunction_trouble INTEGER DEFAULT 0, " +
                "supervisory_trouble INTEGER DEFAULT 0, " +
                "seq_num_out_of_sync INTEGER DEFAULT 0, siren_type TEXT, " +
                "supervision_type TEXT, signal_level INTEGER DEFAULT 0, " +
                "supervisory_received INTEGER DEFAULT 0, " +
                "swinger_bypass_threshold INTEGER DEFAULT 0, tags TEXT " +
                "DEFAULT '[]', tamper INTEGER DEFAULT 0, tamper_alarm " +
                "INTEGER DEFAULT 0, tamper_detection_enabled INTEGER " +
                "DEFAULT 1, test_button INTEGER DEFAULT 0, zone_inactive " +
                "INTEGER DEFAULT 0, zone_source INTEGER DEFAULT 0, " +
                "zone_index INTEGER, FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE" +
                " (zone_index, device_id_fkey) ON CONFLICT IGNORE)"
        );
    }

    private void upgradeFrom57to58(final SQLiteDatabase sqLiteDatabase) {
        // ADD COLUMN leaves existing device rows with a NULL timezone. SQLite refuses to add a
        // column that already exists, so this step can run only once per database.
        sqLiteDatabase.execSQL("ALTER TABLE devices ADD COLUMN " +
            "timezone TEXT");
    }

    private void upgradeFrom58to59(final SQLiteDatabase sqLiteDatabase) {
        // Existing device rows read the DEFAULT of 1 in both new columns, not NULL. Running this
        // on a database that already has either column throws.
        sqLiteDatabase.execSQL(
            "ALTER TABLE devices ADD COLUMN home_automation INTEGER " +
                "DEFAULT 1"
        );
        sqLiteDatabase.execSQL(
            "ALTER TABLE devices ADD COLUMN interactive INTEGER DEFAULT 1"
        );
        // The two devices columns are added before cameras is rebuilt. Both steps run in this one
        // upgrade, so neither can be skipped alone.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS cameras");
        // This is the same cameras schema as in the earlier rebuilds. A database coming up from 57
        // loses its camera rows here a third time.
        sqLiteDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY " +
                "AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT " +
                "IGNORE UNIQUE ON CONFLICT IGNORE, accountId TEXT COLLATE " +
                "NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER " +
                "DEFAULT 0, encrypted INTEGER DEFAULT 1, firmware_version " +
                "TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE " +
                "NOCASE, microphone INTEGER DEFAULT 0, model TEXT COLLATE " +
                "NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0," +
                " auto_update INTEGER DEFAULT 1, alarm_sound_mode INTEGER " +
                "DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode " +
                "INTEGER DEFAULT 0, clip_stitching INTEGER DEFAULT 0, " +
                "detect_enabled INTEGER DEFAULT 0, detect_sensitivity " +
                "INTEGER DEFAULT 0, detect_sensitivity_night INTEGER " +
                "DEFAULT 0, detect_area TEXT DEFAULT '[]', " +
                "detect_area_night TEXT DEFAULT '[]', serial_number TEXT " +
                "COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address " +
                "TEXT, person_detect INTEGER DEFAULT 0, person_frame " +
                "INTEGER DEFAULT 0, person_sensitivity INTEGER DEFAULT 0, " +
                "pet_detect INTEGER DEFAULT 0, pet_frame INTEGER DEFAULT 0," +
                " pet_sensitivity INTEGER DEFAULT 0, vehicle_detect INTEGER " +
                "DEFAULT 0, vehicle_frame INTEGER DEFAULT 0, " +
                "vehicle_sensitivity INTEGER DEFAULT 0, pir_range INTEGER " +
                "DEFAULT 3, record_mode TEXT, server_creds TEXT, " +
                "sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER " +
                "DEFAULT 0, status_light INTEGER DEFAULT 0, supports_listen" +
                " INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, " +
                "supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER " +
                "DEFAULT 0, supports_zoom INTEGER DEFAULT 0, tags TEXT " +
                "DEFAULT '[]', talk_capability INTEGER DEFAULT -1, " +
                "timezone_id TEXT, time_format INTEGER DEFAULT 0, " +
                "update_available INTEGER DEFAULT 0, video_capability TEXT " +
                "DEFAULT '[]', video_level INTEGER DEFAULT 1, FOREIGN KEY (" +
                "device_id_fkey) REFERENCES devices (device_id) ON DELETE " +
                "CASCADE)"
        );
    }

    private void upgradeFrom59to60(final SQLiteDatabase sqLiteDatabase) {
        // Every stored notification is discarded before the table is recreated.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS notifications");
        // device_id_fkey, event_type and device_type_id are NOT NULL ON CONFLICT IGNORE. An insert
        // missing any of them is skipped without an error.
        String createStatement =
            "CREATE TABLE IF NOT EXISTS notifications (_id TEXT " +
                "PRIMARY_KEY, device_id_fkey TEXT NOT NULL ON CONFLICT " +
                "IGNORE, push_enabled INTEGER DEFAULT 0, desired_push TEXT," +
                " event TEXT DEFAULT '{}', desired_event TEXT, event_type " +
                "TEXT NOT NULL ON CONFLICT IGNORE, device_type_id INTEGER " +
                "NOT NULL ON CONFLICT IGNORE, action TEXT DEFAULT '{}', " +
                "is_new INTEGER DEFAULT 0, FOREIGN KEY (device_id_fkey) " +
                "REFERENCES devices (device_id) ON DELETE CASCADE UNIQUE " +
                "(device_id_fkey, event_type, event, device_type_id) ON " +
                "CONFLICT IGNORE)";
        sqLiteDatabase.execSQL(createStatement);
    }

	private void upgradeFrom60to61(SQLiteDatabase db) {
		// This column has no default, so users that already exist read user_type_alt as NULL until
		// it is written.
		db.execSQL("ALTER TABLE users ADD COLUMN user_type_alt TEXT COLLATE NOCASE");
	}

	private void upgradeFrom61to62(SQLiteDatabase db) {
		String sql;
		// The table is dropped before it is created, so IF NOT EXISTS never finds an old table and
		// all existing notifications are lost.
		db.execSQL("DROP TABLE IF EXISTS notifications");
		// NOT NULL ON CONFLICT IGNORE makes SQLite skip a row that lacks device_id_fkey,
		// event_type or device_type_id. It does this silently and raises no error, so callers must
		// not count on an exception.
		sql = "CREATE TABLE IF NOT EXISTS notifications (_id TEXT PRIMARY_KEY, "
			+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, push_enabled INTEGER DEFAULT 0, "
			+ "desired_push TEXT, event TEXT DEFAULT '{}', "
			+ "desired_event TEXT, event_type TEXT NOT NULL ON CONFLICT IGNORE, "
			+ "device_type_id INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ "action TEXT DEFAULT '{}', "
			+ "is_new INTEGER DEFAULT 0, "
			+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE "
			+ "UNIQUE (device_id_fkey, event_type, event, device_type_id) ON CONFLICT IGNORE)";
		db.execSQL(sql);
	}

	private void upgradeFrom62to63(SQLiteDatabase db) {
		// Existing devices, and new rows that leave the column out, read notifications as 1.
		db.execSQL("ALTER TABLE devices ADD COLUMN notifications INTEGER DEFAULT 1");
		// Dropping the table discards every stored camera. With foreign key enforcement on, it
		// also empties video_clips through its cascade, so camera data has to be fetched again.
		db.execSQL("DROP TABLE IF EXISTS cameras");
		// UNIQUE ON CONFLICT IGNORE keeps one camera row per device. A second insert for the same
		// device_id_fkey is dropped rather than replacing the first, so refreshed values have to
		// be written with UPDATE.
		String sql = "CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
		+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
		+ "accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, "
		+ "channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, "
		+ "firmware_version TEXT, hardware_id TEXT, key_code TEXT, "
		+ "manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, "
		+ "model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, "
		+ "auto_update INTEGER DEFAULT 1, alarm_sound_mode INTEGER DEFAULT 0, "
		+ "chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, "
		+ "clip_stitching INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, "
		+ "detect_sensitivity INTEGER DEFAULT 0, detect_sensitivity_night INTEGER DEFAULT 0, "
		+ "detect_area TEXT DEFAULT '[]', detect_area_night TEXT DEFAULT '[]', "
		+ "serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, "
		+ "ip_address TEXT, person_detect INTEGER DEFAULT 0, person_frame INTEGER DEFAULT 0, person_sensitivity INTEGER DEFAULT 0, "
		+ "pet_detect INTEGER DEFAULT 0, pet_frame INTEGER DEFAULT 0, pet_sensitivity INTEGER DEFAULT 0, "
		+ "vehicle_detect INTEGER DEFAULT 0, vehicle_frame INTEGER DEFAULT 0, vehicle_sensitivity INTEGER DEFAULT 0, "
		+ "pir_range INTEGER DEFAULT 3, record_mode TEXT, server_creds TEXT, "
		+ "sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, "
		+ "status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, "
		+ "supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, "
		+ "supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, "
		+ "tags TEXT DEFAULT '[]', talk_capability INTEGER DEFAULT -1, timezone_id TEXT, "
		+ "time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, "
		+ "video_capability TEXT DEFAULT '[]', video_level INTEGER DEFAULT 1, "
		+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)";
		db.execSQL(sql);
	}

	private void upgradeFrom63to64(SQLiteDatabase db) {
		// Users that already exist get a NULL dealer_id.
		db.execSQL("ALTER TABLE users ADD COLUMN dealer_id TEXT");
		// Every existing user gets current = 0, so no row is marked current until code sets one.
		db.execSQL("ALTER TABLE users ADD COLUMN current INTEGER DEFAULT 0");
	}

	private void upgradeFrom64to65(SQLiteDatabase db) {
		// This drops and rebuilds cameras with the full column list, so the result does not hang
		// on what the earlier steps left behind. Existing camera rows are lost.
		db.execSQL("DROP TABLE IF EXISTS cameras");
		String sql = "CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
			+ "accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, "
			+ "channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, "
			+ "firmware_version TEXT, hardware_id TEXT, key_code TEXT, "
			+ "manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, "
			+ "model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, "
			+ "auto_update INTEGER DEFAULT 1, alarm_sound_mode INTEGER DEFAULT 0, "
			+ "chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, "
			+ "clip_stitching INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, "
			+ "detect_sensitivity INTEGER DEFAULT 0, detect_sensitivity_night INTEGER DEFAULT 0, "
			+ "detect_area TEXT DEFAULT '[]', detect_area_night TEXT DEFAULT '[]', "
			+ "serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, "
			+ "ip_address TEXT, person_detect INTEGER DEFAULT 0, person_frame INTEGER DEFAULT 0, person_sensitivity INTEGER DEFAULT 0, "
			+ "pet_detect INTEGER DEFAULT 0, pet_frame INTEGER DEFAULT 0, pet_sensitivity INTEGER DEFAULT 0, "
			+ "vehicle_detect INTEGER DEFAULT 0, vehicle_frame INTEGER DEFAULT 0, vehicle_sensitivity INTEGER DEFAULT 0, "
			+ "pir_range INTEGER DEFAULT 3, record_mode TEXT, server_creds TEXT, "
			+ "sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, "
			+ "status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, "
			+ "supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, "
			+ "supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, "
			+ "tags TEXT DEFAULT '[]', talk_capability INTEGER DEFAULT -1, timezone_id TEXT, "
			+ "time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, "
			+ "video_capability TEXT DEFAULT '[]', video_level INTEGER DEFAULT 1, "
			+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)";
		db.execSQL(sql);
		// video_clips is rebuilt after cameras, so both tables start empty and no clip is left
		// pointing at a camera that is gone.
		db.execSQL("DROP TABLE IF EXISTS video_clips");
		// video_clips points at cameras(device_id_fkey), which only works as a parent key because
		// that column is UNIQUE in cameras. If that UNIQUE is dropped, SQLite reports a foreign
		// key mismatch on video_clips writes while enforcement is on.
		sql = "CREATE TABLE IF NOT EXISTS video_clips (_id TEXT NOT NULL ON CONFLICT IGNORE, "
				+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
				+ "download_url TEXT, start_time INTEGER DEFAULT 0, "
				+ "end_time INTEGER DEFAULT 0, "
				+ "event_type TEXT, length INTEGER DEFAULT 0, " 
				+ "mediumUrl TEXT, "
				+ "resolution TEXT, "
				+ "size INTEGER DEFAULT 0, url TEXT NOT NULL ON CONFLICT IGNORE, "
			+ "gif TEXT, thumb TEXT, "
			+ "FOREIGN KEY (device_id_fkey) REFERENCES cameras (device_id_fkey) ON DELETE CASCADE, "
			+ "UNIQUE (device_id_fkey, start_time) ON CONFLICT IGNORE)";
		db.execSQL(sql);
	}

	private void upgradeFrom65to66(SQLiteDatabase db) {
		// Any branding rows already stored are lost here.
		db.execSQL("DROP TABLE IF EXISTS branding");
		// There is one branding row per dealer_id, and duplicates are ignored rather than merged.
		// dealer_id has no NOCASE collation, so values that differ only in case count as different
		// dealers.
		String sql = "CREATE TABLE IF NOT EXISTS branding (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "dealer_id TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
			+ "short_name TEXT COLLATE NOCASE, long_name TEXT COLLATE NOCASE, phone TEXT, "
			+ "primary_color TEXT, secondary_color TEXT, "
			+ "contact_name TEXT COLLATE NOCASE, contact_email TEXT, support_url TEXT, "
			+ "enabled INTEGER DEFAULT 0, "
			+ "splash_enabled INTEGER DEFAULT 0, splash_bg TEXT, image_splash INTEGER DEFAULT 0, "
			+ "image_url TEXT, logo_border TEXT, logo_url TEXT, "
			+ "keypad_logo_enabled INTEGER DEFAULT 0)";
		db.execSQL(sql);
		// Rebuilding video_clips here discards every stored clip.
		db.execSQL("DROP TABLE IF EXISTS video_clips");
		sql = "CREATE TABLE IF NOT EXISTS video_clips (_id TEXT NOT NULL ON CONFLICT IGNORE, "
			+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
			+ "download_url TEXT, start_time INTEGER DEFAULT 0, "
			+ "end_time INTEGER DEFAULT 0, " 
			+ "event_type TEXT, length INTEGER DEFAULT 0, " 
			+ "mediumUrl TEXT, "
			+ "resolution TEXT, "
			+ "size INTEGER DEFAULT 0, url TEXT NOT NULL ON CONFLICT IGNORE, "
			+ "gif TEXT, thumb TEXT, "
			+ "FOREIGN KEY (device_id_fkey) REFERENCES cameras (device_id_fkey) ON DELETE CASCADE, "
			+ "UNIQUE (device_id_fkey, start_time) ON CONFLICT IGNORE)";
		db.execSQL(sql);
	}

	private void upgradeFrom66to67(SQLiteDatabase db) {
		// Existing devices read cancel_confirm as 1.
		db.execSQL("ALTER TABLE devices ADD COLUMN cancel_confirm INTEGER DEFAULT 1");
	}

	private void upgradeFrom67to68(SQLiteDatabase db) {
		// Rebuilds cameras from scratch, so any camera rows stored before this step are gone.
		db.execSQL("DROP TABLE IF EXISTS cameras");
		String sql = "CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
			+ "accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, "
			+ "channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, "
			+ "firmware_version TEXT, hardware_id TEXT, key_code TEXT, "
			+ "manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, "
			+ "model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, "
			+ "auto_update INTEGER DEFAULT 1, alarm_sound_mode INTEGER DEFAULT 0, "
			+ "chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, "
			+ "clip_stitching INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, "
			+ "detect_sensitivity INTEGER DEFAULT 0, detect_sensitivity_night INTEGER DEFAULT 0, "
			+ "detect_area TEXT DEFAULT '[]', detect_area_night TEXT DEFAULT '[]', "
			+ "serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, "
			+ "ip_address TEXT, person_detect INTEGER DEFAULT 0, person_frame INTEGER DEFAULT 0, person_sensitivity INTEGER DEFAULT 0, "
			+ "pet_detect INTEGER DEFAULT 0, pet_frame INTEGER DEFAULT 0, pet_sensitivity INTEGER DEFAULT 0, "
			+ "vehicle_detect INTEGER DEFAULT 0, vehicle_frame INTEGER DEFAULT 0, vehicle_sensitivity INTEGER DEFAULT 0, "
			+ "pir_range INTEGER DEFAULT 3, record_mode TEXT, server_creds TEXT, "
			+ "sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, "
			+ "status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, "
			+ "supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, "
			+ "supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, "
			+ "tags TEXT DEFAULT '[]', talk_capability INTEGER DEFAULT -1, timezone_id TEXT, "
			+ "time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, "
			+ "video_capability TEXT DEFAULT '[]', video_level INTEGER DEFAULT 1, "
			+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)";
		db.execSQL(sql);
	}

	private void upgradeFrom68to69(SQLiteDatabase db) {
		// Drops cameras again and creates it from the full column list, losing every stored camera
		// row.
		db.execSQL("DROP TABLE IF EXISTS cameras");
		String sql = "CREATE TABLE IF NOT EXISTS cameras (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
			+ "accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, "
			+ "channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, "
			+ "firmware_version TEXT, hardware_id TEXT, key_code TEXT, "
			+ "manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, "
			+ "model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, "
			+ "auto_update INTEGER DEFAULT 1, alarm_sound_mode INTEGER DEFAULT 0, "
			+ "chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, "
			+ "clip_stitching INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, "
			+ "detect_sensitivity INTEGER DEFAULT 0, detect_sensitivity_night INTEGER DEFAULT 0, "
			+ "detect_area TEXT DEFAULT '[]', detect_area_night TEXT DEFAULT '[]', "
			+ "serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, "
			+ "ip_address TEXT, person_detect INTEGER DEFAULT 0, person_frame INTEGER DEFAULT 0, person_sensitivity INTEGER DEFAULT 0, "
			+ "pet_detect INTEGER DEFAULT 0, pet_frame INTEGER DEFAULT 0, pet_sensitivity INTEGER DEFAULT 0, "
			+ "vehicle_detect INTEGER DEFAULT 0, vehicle_frame INTEGER DEFAULT 0, vehicle_sensitivity INTEGER DEFAULT 0, "
			+ "pir_range INTEGER DEFAULT 3, record_mode TEXT, server_creds TEXT, "
			+ "sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, "
			+ "status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, "
			+ "supports_mirror INTEGER DEFAULT 0, supports_ptz INTEGER DEFAULT 0, "
			+ "supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, "
			+ "tags TEXT DEFAULT '[]', talk_capability INTEGER DEFAULT -1, timezone_id TEXT, "
			+ "time_format INTEGER DEFAULT 0, update_available INTEGER DEFAULT 0, "
			+ "video_capability TEXT DEFAULT '[]', video_level INTEGER DEFAULT 1, "
			+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)";
		db.execSQL(sql);
	}

    /**
     * Adds what no earlier step creates but onCreate does. The devices columns below are the ones
     * no step adds, so whether an install has them depends on the onCreate it first ran; each is
     * added only if it is missing. The three tables use IF NOT EXISTS and the same definitions as
     * onCreate.
     */
    private void upgradeFrom69to70(SQLiteDatabase db) {
        HashSet<String> deviceColumns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(devices)", null);
        try {
            while (cursor.moveToNext()) {
                deviceColumns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        } finally {
            cursor.close();
        }
        String[][] columns = {
                {"auto_cfg", "INTEGER DEFAULT 0"},
                {"online", "INTEGER DEFAULT 0"},
                {"suspended", "INTEGER DEFAULT 0"},
                {"mac", "TEXT"},
                {"chat_messages", "INTEGER DEFAULT 0"},
                {"lcd_top", "TEXT"},
                {"lcd_bottom", "TEXT"},
                {"led_armed", "INTEGER DEFAULT 0"},
                {"led_bypass", "INTEGER DEFAULT 0"},
                {"led_chime", "INTEGER DEFAULT 0"},
                {"led_cancel", "INTEGER DEFAULT 0"},
                {"led_exit", "INTEGER DEFAULT 0"},
                {"led_fire", "INTEGER DEFAULT 0"},
                {"led_power", "INTEGER DEFAULT 0"},
                {"led_ready", "INTEGER DEFAULT 0"},
                {"led_stay", "INTEGER DEFAULT 0"},
                {"led_trouble", "INTEGER DEFAULT 0"},
                {"tags", "TEXT DEFAULT '[]'"}};
        for (String[] column : columns) {
            if (!deviceColumns.contains(column[0])) {
                db.execSQL("ALTER TABLE devices ADD COLUMN " + column[0] + " " + column[1]);
            }
        }

        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_device_user_codes ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "zwave_node_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "user_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "user_code TEXT, "
                + "user_status TEXT NOT NULL ON CONFLICT IGNORE, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (zwave_node_id_fkey, device_id_fkey) "
                + "REFERENCES zwave_devices (_id, device_id_fkey) ON DELETE CASCADE, "
                + "UNIQUE (zwave_node_id_fkey, device_id_fkey, user_id) ON CONFLICT IGNORE)");

        db.execSQL("CREATE TABLE IF NOT EXISTS zwave_multichannel_info ("
                + "node_id_fkey INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "_id INTEGER NOT NULL DEFAULT 1, "
                + "friendly_name TEXT COLLATE NOCASE, "
                + "generic_type TEXT, "
                + "specific_type TEXT, "
                + "state_data TEXT, "
                + "desired_state_data TEXT, "
                + "static_state_data TEXT, "
                + "command_data TEXT, "
                + "error_data TEXT, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (node_id_fkey, device_id_fkey) "
                + "REFERENCES zwave_devices (_id, device_id_fkey) ON DELETE CASCADE, "
                + "UNIQUE (node_id_fkey, device_id_fkey, _id) ON CONFLICT IGNORE)");

        db.execSQL("CREATE TABLE IF NOT EXISTS lock_event_logs ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "record_number INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "zwave_node_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "timestamp TEXT NOT NULL ON CONFLICT IGNORE, "
                + "event_desc TEXT NOT NULL ON CONFLICT IGNORE, "
                + "timestamp_sort INTEGER DEFAULT 0, "
                + "user_id INTEGER NOT NULL ON CONFLICT IGNORE, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (zwave_node_id_fkey, device_id_fkey) "
                + "REFERENCES zwave_devices (_id, device_id_fkey) ON DELETE CASCADE, "
                + "UNIQUE (zwave_node_id_fkey, device_id_fkey, timestamp, record_number) ON CONFLICT IGNORE)");
    }

}
