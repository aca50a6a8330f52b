/*
 * Opens the app's local SQLite content database, builds its full schema on a first install, and
 * moves older installs forward one version at a time. SQLiteOpenHelper decides which hooks run.
 * onConfigure runs on every open, then onCreate runs when no database exists, or onUpgrade runs
 * when the stored version is below DATABASE_VERSION. Most tables hang off devices.device_id or
 * users.api_id through ON DELETE CASCADE keys, so deleting one parent row also clears its rows in
 * the child tables. A fresh install never runs the upgrade steps, and an upgraded install never
 * runs onCreate, so each schema change must appear in onCreate and also in a new step.
 */
package com.telvilix.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;

/**
 * SQLite helper for the content database: connection configuration, schema creation and the
 * step-by-step schema upgrades.
 */
class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * File name passed to SQLiteOpenHelper. The database lives under the app's private databases
     * directory with this name, and changing it would open a new empty database instead of the
     * existing one.
     */
    private static final String DATABASE_NAME = "content.db";
    /**
     * Stored in the database's user_version. When an installed database reports a lower number,
     * onUpgrade runs. When it reports no version, onCreate runs instead. Raising this to 71 also
     * needs a case 70 in onUpgrade, because the switch has no default and would otherwise skip
     * that step silently.
     */
    private static final int DATABASE_VERSION = 70;

    /**
     * Passes a null cursor factory, so the standard cursor is used. Nothing is opened here: the
     * file is opened, created or upgraded on the first call to getReadableDatabase or
     * getWritableDatabase.
     */
    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // SQLite leaves foreign-key enforcement off per connection by default. With it on, every
        // ON DELETE CASCADE below takes effect, and an insert whose key has no matching parent row
        // is rejected.
        db.execSQL("PRAGMA foreign_keys = 'ON'");
        // Makes LIKE match ASCII letters without regard to case, so a search for 'door' also finds
        // 'Door'. The setting is per connection, which is why it is repeated on every configure.
        db.execSQL("PRAGMA case_sensitive_like = 'OFF'");

    }

    /**
     * Called only when the database file has no version yet, and it builds the current schema
     * directly. Each CREATE uses IF NOT EXISTS, so a table that is already present is left as it
     * is. Across these tables, a NOT NULL or UNIQUE column marked ON CONFLICT IGNORE makes SQLite
     * skip the offending insert without raising an error, unless the statement names its own
     * conflict algorithm.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The user column is unique without regard to ASCII case, so inserting 'Bob' after 'bob'
        // is skipped and the first row stays. api_id is also unique, and it is the key that
        // device_users and helix_users point at. AUTOINCREMENT keeps _id values from being reused
        // after a delete.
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

        // Join table linking devices to users, with both keys cascading, so removing either side
        // removes the link. A second row for the same device and user pair uses REPLACE: the old
        // row is deleted and the new one inserted, which lets a re-sync overwrite a link.
        db.execSQL("CREATE TABLE IF NOT EXISTS device_users (" +
                "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "user_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (user_id_fkey) REFERENCES users (api_id) ON DELETE CASCADE, " +
                "UNIQUE (device_id_fkey, user_id_fkey) ON CONFLICT REPLACE" +
                ")");

        // Clips have no primary key. Their parent is the cameras row with the same device_id_fkey,
        // which is allowed because that column is UNIQUE in cameras. Deleting a camera deletes its
        // clips. Only one clip per camera and start_time is kept, and a later duplicate insert is
        // dropped.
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

        // One cameras row per device, because a second insert for the same device_id_fkey is
        // ignored, so changes to an existing camera must go through UPDATE. Several integer
        // columns start from non-zero defaults: encrypted 1, auto_update 1, chime_duration 5,
        // pir_range 3, talk_capability -1 and video_level 1.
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

        // Mobile devices are keyed per panel by (mob_dev_index, device_id_fkey), and a repeat of
        // that pair is ignored. raw_data and signal_level are declared NUMBER, which gives them
        // NUMERIC affinity, so SQLite stores numeric-looking text as a number.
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

        // Key fobs carry two separate uniqueness rules per device, one on _id and one on
        // fob_index. An insert that clashes on either rule is skipped, so a fob that reappears
        // under a new index but the same _id is not added.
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

        // Same shape as helix_key_fobs, but deduplicated only by (pin_pad_index, device_id_fkey).
        // Deleting the device row removes its pin pads.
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

        // Same shape again for sirens, with one row kept per (siren_index, device_id_fkey).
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

        // Panel users link a device to an account through api_user_id, so deleting either the
        // devices row or the users row removes them. user_number defaults to -1, and (user_number,
        // device_id_fkey) is unique. Two rows for the same device that both leave user_number at
        // -1 therefore collide, and the second one is skipped.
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

        // Zones have no primary key and are identified by (zone_index, device_id_fkey). zone_index
        // may be NULL, and SQLite treats NULLs as distinct in a UNIQUE constraint, so rows with a
        // null index are not deduplicated. desired_bypassed defaults to -1, while bypass_allowed,
        // low_battery_detect_enabled and tamper_detection_enabled default to 1.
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

        // Branding rows are keyed by dealer_id, and a repeat of that value is ignored. The table
        // has no foreign key, so deleting devices or users never removes branding.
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

        // Each lock user slot is tied to a Z-Wave node through the composite key
        // (zwave_node_id_fkey, device_id_fkey), which matches the UNIQUE pair in zwave_devices.
        // Deleting either the node or the whole device cascades here. One row is kept per node,
        // device and user_id.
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

        // Per-endpoint data for a Z-Wave node. _id defaults to 1, so a row inserted without one
        // takes endpoint 1. The row is removed with its node or device, and a repeat of
        // (node_id_fkey, device_id_fkey, _id) is ignored.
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

        // Lock history rows cascade from their node and device. The text timestamp is kept for
        // display and uniqueness, next to timestamp_sort as an integer. Replaying a record with
        // the same node, device, timestamp and record_number is dropped without error.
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

        // Scene actions are keyed per panel by (_id, device_id_fkey), and their payload defaults
        // to the text '{}'.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_actions (" +
                "_id INTEGER NOT NULL ON CONFLICT IGNORE, " +
                "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, " +
                "action_type TEXT NOT NULL ON CONFLICT IGNORE, " +
                "action_data TEXT DEFAULT '{}', " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE" +
                ")");

        // Scene triggers use the same per-panel key as actions. not_trigger, conditional and
        // ignore_conditions default to 0.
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

        // device_id_fkey may be NULL, and a NULL key is not checked against devices, so such a tag
        // belongs to no device and survives any device delete. Because NULLs are distinct in
        // UNIQUE, the (device_id_fkey, tag_name) rule only deduplicates names within a real
        // device, ignoring ASCII case.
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

        // Notification settings are deduplicated on (device_id_fkey, event_type, event,
        // device_type_id). event defaults to '{}', so two inserts that leave event unset for the
        // same device and types collide, and the second one is skipped.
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

        // The address is stored once, and a repeat insert is ignored. The foreign key names
        // mac_devices, which is created after this table. SQLite only resolves the reference when
        // rows are written, so the creation order does not matter. Deleting a mac_devices row
        // deletes its IP rows.
        db.execSQL("CREATE TABLE IF NOT EXISTS ip_devices (" +
                "_id INTEGER PRIMARY KEY, " +
                "ipAddress TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
                "macAddress_fkey TEXT COLLATE NOCASE, " +
                "reachable INTEGER DEFAULT 0, " +
                "FOREIGN KEY (macAddress_fkey) REFERENCES mac_devices (macAddress) ON DELETE CASCADE" +
                ")");

        // macAddress is unique without regard to ASCII case, so upper- and lower-case forms of the
        // same address are one row. _id is a plain INTEGER PRIMARY KEY, so unlike the
        // AUTOINCREMENT tables the id of a deleted row can be handed out again.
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
     * SQLiteOpenHelper calls this inside one transaction and sets the new version only if it
     * returns normally. If any step throws, every step in this run is rolled back and the stored
     * version stays where it was. A lower target version goes to onDowngrade instead.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs one step per version. Example: oldVersion 68 and newVersion 70 give version 68,
        // which runs upgradeFrom68to69, then version 69, which runs upgradeFrom69to70, and the
        // loop stops at 70. The steps build on each other, so they must run strictly in this
        // order.
        for (int version = oldVersion; version < newVersion; version++) {
            // There is no default branch, so a version with no case is passed over without any
            // change or error.
            switch (version) {
                // Case N runs the step from version N to N+1. Versions 1 to 9 and 14 to 68 are
                // handled by the companion upgrade classes, and versions 10 to 13 and 69 by the
                // methods in this class.
                case 1: DatabaseUpgrades1To2And17To23.upgradeFrom1to2(db); break;
                case 2: DatabaseUpgrades2To3And23To28And29To31.upgradeFrom2to3(db); break;
                case 3: DatabaseUpgrades3To4And39To46.upgradeFrom3to4(db); break;
                case 4: DatabaseUpgrades4To5And46To51.upgradeFrom4to5(db); break;
                case 5: DatabaseUpgrades5To6And51To60.upgradeFrom5to6(db); break;
                case 6: DatabaseUpgrades6To7And60To69.upgradeFrom6to7(db); break;
                case 7: DatabaseUpgrades7To10And28To29.upgradeFrom7to8(db); break;
                case 8: DatabaseUpgrades7To10And28To29.upgradeFrom8to9(db); break;
                case 9: DatabaseUpgrades7To10And28To29.upgradeFrom9to10(db); break;
                // These steps run before case 14 so that devices exists and users has been rebuilt
                // by the time the later steps alter them, including the ones that add columns to
                // users again.
                case 10: upgradeFrom10to11(db); break;
                case 11: upgradeFrom11to12(db); break;
                case 12: upgradeFrom12to13(db); break;
                case 13: upgradeFrom13to14(db); break;
                case 14: DatabaseUpgrades14To17.upgradeFrom14to15(db); break;
                case 15: DatabaseUpgrades14To17.upgradeFrom15to16(db); break;
                case 16: DatabaseUpgrades14To17.upgradeFrom16to17(db); break;
                case 17: DatabaseUpgrades1To2And17To23.upgradeFrom17to18(db); break;
                case 18: DatabaseUpgrades1To2And17To23.upgradeFrom18to19(db); break;
                case 19: DatabaseUpgrades1To2And17To23.upgradeFrom19to20(db); break;
                case 20: DatabaseUpgrades1To2And17To23.upgradeFrom20to21(db); break;
                case 21: DatabaseUpgrades1To2And17To23.upgradeFrom21to22(db); break;
                case 22: DatabaseUpgrades1To2And17To23.upgradeFrom22to23(db); break;
                case 23: DatabaseUpgrades2To3And23To28And29To31.upgradeFrom23to24(db); break;
                case 24: DatabaseUpgrades2To3And23To28And29To31.upgradeFrom24to25(db); break;
                case 25: DatabaseUpgrades2To3And23To28And29To31.upgradeFrom25to26(db); break;
                case 26: DatabaseUpgrades2To3And23To28And29To31.upgradeFrom26to27(db); break;
                case 27: DatabaseUpgrades2To3And23To28And29To31.upgradeFrom27to28(db); break;
                case 28: DatabaseUpgrades7To10And28To29.upgradeFrom28to29(db); break;
                case 29: DatabaseUpgrades2To3And23To28And29To31.upgradeFrom29to30(db); break;
                case 30: DatabaseUpgrades2To3And23To28And29To31.upgradeFrom30to31(db); break;
                case 31: DatabaseUpgrades31To39.upgradeFrom31to32(db); break;
                case 32: DatabaseUpgrades31To39.upgradeFrom32to33(db); break;
                case 33: DatabaseUpgrades31To39.upgradeFrom33to34(db); break;
                case 34: DatabaseUpgrades31To39.upgradeFrom34to35(db); break;
                case 35: DatabaseUpgrades31To39.upgradeFrom35to36(db); break;
                case 36: DatabaseUpgrades31To39.upgradeFrom36to37(db); break;
                case 37: DatabaseUpgrades31To39.upgradeFrom37to38(db); break;
                case 38: DatabaseUpgrades31To39.upgradeFrom38to39(db); break;
                case 39: DatabaseUpgrades3To4And39To46.upgradeFrom39to40(db); break;
                case 40: DatabaseUpgrades3To4And39To46.upgradeFrom40to41(db); break;
                case 41: DatabaseUpgrades3To4And39To46.upgradeFrom41to42(db); break;
                case 42: DatabaseUpgrades3To4And39To46.upgradeFrom42to43(db); break;
                case 43: DatabaseUpgrades3To4And39To46.upgradeFrom43to44(db); break;
                case 44: DatabaseUpgrades3To4And39To46.upgradeFrom44to45(db); break;
                case 45: DatabaseUpgrades3To4And39To46.upgradeFrom45to46(db); break;
                case 46: DatabaseUpgrades4To5And46To51.upgradeFrom46to47(db); break;
                case 47: DatabaseUpgrades4To5And46To51.upgradeFrom47to48(db); break;
                case 48: DatabaseUpgrades4To5And46To51.upgradeFrom48to49(db); break;
                case 49: DatabaseUpgrades4To5And46To51.upgradeFrom49to50(db); break;
                case 50: DatabaseUpgrades4To5And46To51.upgradeFrom50to51(db); break;
                case 51: DatabaseUpgrades5To6And51To60.upgradeFrom51to52(db); break;
                case 52: DatabaseUpgrades5To6And51To60.upgradeFrom52to53(db); break;
                case 53: DatabaseUpgrades5To6And51To60.upgradeFrom53to54(db); break;
                case 54: DatabaseUpgrades5To6And51To60.upgradeFrom54to55(db); break;
                case 55: DatabaseUpgrades5To6And51To60.upgradeFrom55to56(db); break;
                case 56: DatabaseUpgrades5To6And51To60.upgradeFrom56to57(db); break;
                case 57: DatabaseUpgrades5To6And51To60.upgradeFrom57to58(db); break;
                case 58: DatabaseUpgrades5To6And51To60.upgradeFrom58to59(db); break;
                case 59: DatabaseUpgrades5To6And51To60.upgradeFrom59to60(db); break;
                case 60: DatabaseUpgrades6To7And60To69.upgradeFrom60to61(db); break;
                case 61: DatabaseUpgrades6To7And60To69.upgradeFrom61to62(db); break;
                case 62: DatabaseUpgrades6To7And60To69.upgradeFrom62to63(db); break;
                case 63: DatabaseUpgrades6To7And60To69.upgradeFrom63to64(db); break;
                case 64: DatabaseUpgrades6To7And60To69.upgradeFrom64to65(db); break;
                case 65: DatabaseUpgrades6To7And60To69.upgradeFrom65to66(db); break;
                case 66: DatabaseUpgrades6To7And60To69.upgradeFrom66to67(db); break;
                case 67: DatabaseUpgrades6To7And60To69.upgradeFrom67to68(db); break;
                case 68: DatabaseUpgrades6To7And60To69.upgradeFrom68to69(db); break;
                // The final step, because DATABASE_VERSION is 70. It fills in what the earlier
                // chain leaves out compared with onCreate.
                case 69: upgradeFrom69to70(db); break;
            }
        }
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
        // If devices already exists, this statement changes nothing, even when that table lacks
        // some of the columns listed. upgradeFrom69to70 later checks each listed column one by one
        // and adds any that is missing.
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
        // Created without IF NOT EXISTS. Inside the upgrade transaction, a failed earlier attempt
        // was rolled back, so no users_v12 table is left over to clash with.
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
        // The same list is used on both sides of the copy, and INSERT … SELECT matches columns by
        // position, so the order here lines up each value with its column. Values in the three
        // dropped columns are discarded. A row that clashes with an already copied row on user,
        // ignoring case, or on api_id is skipped rather than failing.
        String columns = "_id, user, api_id, first_name, last_name, email, last_login, user_type, "
                + "parent_id, cell_phone, prime_phone, second_phone, street_number, addr_line_1, "
                + "addr_line_2, city, state, zip_code, updated";
        // The copy must finish before the drop below, because the old table holds the only copy of
        // the rows.
        db.execSQL("INSERT INTO users_v12 (" + columns + ") SELECT " + columns + " FROM users");
        // The old name has to be free before the rename. The cascade out of users that happens
        // here is what removes the dependent rows.
        db.execSQL("DROP TABLE users");
        // Child tables refer to users by name, so after the rename their foreign keys resolve to
        // this rebuilt table.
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
     * Adds what no earlier step creates but onCreate does. The devices columns below are the ones
     * no step adds, so whether an install has them depends on the onCreate it first ran; each is
     * added only if it is missing. The three tables use IF NOT EXISTS and the same definitions as
     * onCreate.
     */
    private void upgradeFrom69to70(SQLiteDatabase db) {
        // Collects the column names that devices reports, so each ALTER below only runs for a
        // column that is absent. ADD COLUMN fails on a duplicate name, so the check keeps the step
        // from failing on installs that already have some of these columns.
        HashSet<String> deviceColumns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(devices)", null);
        // The finally block closes the cursor even when reading a row throws, so no cursor is left
        // open on the connection in the middle of the upgrade.
        try {
            while (cursor.moveToNext()) {
                deviceColumns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        } finally {
            // Closing the cursor before the ALTER statements releases its hold on the schema that
            // they are about to change.
            cursor.close();
        }
        // Each entry is a column name and the type and default to use when adding it, matching the
        // onCreate definition of devices. Example: a devices table that has every column here
        // except tags gets one ALTER that adds tags TEXT DEFAULT '[]'.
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
        // Columns are added in list order, one ALTER each. An install with the full column set
        // runs none of them.
        for (String[] column : columns) {
            // Only absent names reach the ALTER, so running this step on a table that already has
            // tags changes nothing.
            if (!deviceColumns.contains(column[0])) {
                // The constant defaults let SQLite fill existing rows with the default value
                // without rewriting them. For example, every existing device reads tags as '[]'
                // and led_armed as 0.
                db.execSQL("ALTER TABLE devices ADD COLUMN " + column[0] + " " + column[1]);
            }
        }

        // Same definition as in onCreate. IF NOT EXISTS leaves an existing table and its rows
        // untouched. The composite foreign key into zwave_devices is only checked when rows are
        // written, not when the table is created.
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

        // Same definition as in onCreate. It is skipped when the table already exists, and its _id
        // still defaults to 1.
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

        // Same definition as in onCreate, and it is skipped if present. This is the last statement
        // of the final step, after which SQLiteOpenHelper records version 70.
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
