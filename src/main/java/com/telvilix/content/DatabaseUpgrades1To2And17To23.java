/*
 * Holds SQLite schema steps that move a local database from version 1 to 2 and from 17 through 23,
 * each a static method that takes an open SQLiteDatabase and runs DDL through execSQL. Every
 * method drops each table it touches and recreates it from a full column list, so rows stored in
 * those tables before the step are gone afterwards; nothing is carried over. The steps for 17 to
 * 18 and 20 to 21 both rebuild helixes, and those for 18 to 19 and 21 to 22 both rebuild
 * helix_scenes, so running the later step replaces what the earlier one built. Every table ties
 * its rows to a parent through device_id_fkey with ON DELETE CASCADE, and the NOT NULL and UNIQUE
 * constraints declared here all use ON CONFLICT IGNORE, so bad or duplicate inserts are skipped
 * rather than raising errors.
 */
package com.telvilix.content;

import android.database.sqlite.SQLiteDatabase;

/**
 * Package-private with only static methods and no fields, so callers in com.telvilix.content call
 * each step directly with an already opened database, and the statements inside a method run in
 * the order written, each taking effect before the next.
 */
class DatabaseUpgrades1To2And17To23 {
    /**
     * Replaces helixes with a one-row-per-device table: device_id_fkey carries both NOT NULL and
     * UNIQUE with ON CONFLICT IGNORE, so an insert with a null device id, or a second insert for a
     * device already present, is silently skipped and reports no error. Changing an existing
     * device's values therefore needs an UPDATE or a delete first. Example: insert for device d1,
     * then insert again for d1 with alarm 1, and the table still holds the first row with alarm 0.
     */
    static void upgradeFrom17to18(final SQLiteDatabase db) {

        // Dropping first makes the CREATE ... IF NOT EXISTS below always build this definition;
        // without the drop, an older helixes table would be kept as it is and the new columns
        // would never appear. The drop also discards all stored rows, and because _id uses
        // AUTOINCREMENT, SQLite removes the table's sqlite_sequence entry, so new ids start again
        // from 1.
        db.execSQL("DROP TABLE IF EXISTS helixes");
        // Columns left out of an insert take their DEFAULT: flags and counters start at 0,
        // arming_level at 1, the list-like text columns at the text '[]', and columns with no
        // DEFAULT, such as alarm_type or firmware_version, at NULL. latitude and longitude are
        // REAL and the other numeric columns INTEGER. The closing constraint makes deleting a
        // devices row remove its helixes row too, which SQLite enforces only while foreign key
        // support is switched on for the connection.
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
     * Rebuilds helix_scenes. _id is not a primary key here, so rows get SQLite's hidden rowid and
     * _id is unique only together with device_id_fkey; the second UNIQUE pair does the same for
     * alt_id. Example: (d1, _id 3) and (d2, _id 3) are both stored, a later (d1, _id 3) is
     * dropped, and so is a d1 row with alt_id 7 when another d1 scene already has alt_id 7, even
     * if its _id differs.
     */
    static void upgradeFrom18to19(final SQLiteDatabase db) {
        // Any scenes stored before this step are discarded along with the table.
        db.execSQL("DROP TABLE IF EXISTS helix_scenes");
        // scene_name uses NOCASE, so equality and ORDER BY on it ignore ASCII letter case, and a
        // row missing scene_name, _id, alt_id or device_id_fkey is skipped instead of failing. A
        // new row gets active 0 but desired_active -1, so the two columns start out different
        // unless the insert sets desired_active. action_ids, trigger_ids and tags start as the
        // text '[]'.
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
     * Rebuilds four per-device peripheral tables in one step. They share a pattern: an integer
     * index column and a text _id, both scoped by device_id_fkey, integer status columns
     * defaulting to 0, and a signal_level declared NUMBER, which SQLite gives NUMERIC affinity and
     * leaves NULL when not supplied.
     */
    static void upgradeFrom19to20(final SQLiteDatabase db) {
        // Each table is dropped right before it is recreated, so if a later statement fails, the
        // earlier tables are already rebuilt and the later ones untouched unless the caller runs
        // the step inside a transaction.
        db.execSQL("DROP TABLE IF EXISTS helix_key_fobs");
        // helix_key_fobs has two independent uniqueness rules per device, one on the text _id and
        // one on fob_index. An insert that repeats either pair for the same device is ignored, so
        // a fob whose index now matches a slot still held by an older row is not stored until that
        // row is removed.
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

        // helix_mobile_devices is rebuilt next, and its existing rows are lost.
        db.execSQL("DROP TABLE IF EXISTS helix_mobile_devices");
        // Only mob_dev_index is unique per device here; _id and mob_device_id may repeat, and a
        // second row with the same index for a device is ignored. mob_dev_name compares without
        // ASCII case, and raw_data, like signal_level, has type NUMBER with no default, so both
        // are NULL unless provided. Rows lacking either id, the index, the type or the device are
        // skipped.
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

        // helix_pin_pads follows; dropping it discards the stored pin pads.
        db.execSQL("DROP TABLE IF EXISTS helix_pin_pads");
        // Laid out like helix_key_fobs with pin_pad_ names, except that only pin_pad_index is
        // unique per device, so two rows may share the text _id as long as their indexes differ.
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

        // helix_sirens is the last table rebuilt in this step.
        db.execSQL("DROP TABLE IF EXISTS helix_sirens");
        // Uniqueness is again on the index alone: (siren_index 2, d1) can be stored once, and a
        // later row for index 2 on d1 is ignored even if its _id or siren_type differs.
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
     * Rebuilds zwave_devices, whose integer _id identifies a node only within one device: (_id,
     * device_id_fkey) is unique and duplicates are ignored, while rows missing _id or
     * device_id_fkey are skipped.
     */
    static void upgradeFrom1to2(final SQLiteDatabase db) {
        // The drop removes stored rows before the new definition is created.
        db.execSQL("DROP TABLE IF EXISTS zwave_devices");

        // Most columns are plain TEXT with no default, so they stay NULL until written; only tags
        // starts as '[]'. friendly_name uses NOCASE, so equality and sorting on it ignore ASCII
        // letter case.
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
     * Repeats the helixes rebuild of upgradeFrom17to18 with the same column list, so a database
     * passing through both steps ends up with an empty helixes table of that shape, and rows
     * written between the two steps are lost here.
     */
    static void upgradeFrom20to21(final SQLiteDatabase db) {
        // Without this drop, the IF NOT EXISTS below would keep whatever helixes table already
        // exists.
        db.execSQL("DROP TABLE IF EXISTS helixes");
        // device_id_fkey is still NOT NULL and UNIQUE with IGNORE, keeping one row per device.
        // latitude and longitude default to 0, so a row inserted without a location reads back as
        // 0, 0 rather than NULL.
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
     * Repeats the helix_scenes rebuild of upgradeFrom18to19 with the same definition, clearing
     * every stored scene.
     */
    static void upgradeFrom21to22(final SQLiteDatabase db) {

        // The drop is what lets the repeated definition take effect on a table that already
        // exists.
        db.execSQL("DROP TABLE IF EXISTS helix_scenes");
        // Same rules as before: _id and alt_id are each unique per device, NOT NULL violations and
        // duplicates are skipped silently, and a desired_active left out of an insert reads back
        // as -1.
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
     * Rebuilds the camera tables, video_clips first and cameras second. video_clips names
     * cameras(device_id_fkey) as its parent, which is declared UNIQUE there; SQLite accepts the
     * reference even while cameras does not exist yet, so this order of the CREATE statements does
     * not fail. Because video_clips is already empty when cameras is dropped, any cascade from
     * that drop has no clips to remove.
     */
    static void upgradeFrom22to23(final SQLiteDatabase db) {
        // Existing clips are discarded.
        db.execSQL("DROP TABLE IF EXISTS video_clips");
        // A clip is keyed by camera and start_time: a second clip with the same device_id_fkey and
        // start_time is ignored even if its url or event_type differs, e.g. two clips for c1 both
        // starting at 1000 keep only the first. Rows without _id, device_id_fkey or url are
        // skipped. start_time, end_time, length and size default to 0, so clips inserted without a
        // start_time all share 0 and only the first per camera is kept.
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

        // Stored cameras are discarded, and the new table starts with no rows and a fresh
        // AUTOINCREMENT counter.
        db.execSQL("DROP TABLE IF EXISTS cameras");
        // One row per camera device: device_id_fkey is NOT NULL and UNIQUE with IGNORE, as in
        // helixes. Several defaults are non-zero, so a bare insert reads back encrypted 1,
        // auto_update 1, chime_duration 5, pir_range 3, video_level 1 and talk_capability -1,
        // while the detection flags, sensitivities and frames start at 0. name, brand, model,
        // manuf, accountId and serial_number compare without ASCII case; detect_area,
        // detect_area_night, video_capability and tags start as '[]'.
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
}
