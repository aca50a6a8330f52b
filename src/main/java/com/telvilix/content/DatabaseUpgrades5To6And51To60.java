/*
 * Runs schema migration steps as plain SQL on an Android SQLiteDatabase that the caller passes in.
 * There is no shared state, and each method issues its execSQL calls one after another. Most steps
 * drop a table and create it again with a full column list, which throws away every row it held.
 * Other steps add tables with CREATE TABLE IF NOT EXISTS, or add columns to devices with ALTER
 * TABLE. Many tables link to devices(device_id) through device_id_fkey with ON DELETE CASCADE.
 * They also use ON CONFLICT IGNORE constraints, so a rejected insert is skipped instead of raising
 * an error.
 */
package com.telvilix.content;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds only static methods, and none of them calls another. The caller decides the order, and an
 * ALTER step needs the table it changes to exist already, in the shape it expects.
 */
class DatabaseUpgrades5To6And51To60 {
    /**
     * Replaces cameras outright: afterwards the table has the columns below and no rows, whatever
     * it held before.
     */
    static void upgradeFrom51to52(final SQLiteDatabase sqLiteDatabase) {
        // The drop is what makes the CREATE below take effect. With IF NOT EXISTS alone, an
        // existing cameras table with older columns would be kept as it is.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS cameras");
        // device_id_fkey is NOT NULL and UNIQUE, both with ON CONFLICT IGNORE, so a device has at
        // most one camera row. An insert with a null device id, or a second insert for the same
        // device, is skipped silently and the existing row stays. An insert that gives its own
        // conflict clause, such as INSERT OR REPLACE, overrides these. Defaults apply only when
        // the insert leaves a column out; an explicit NULL stays NULL.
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

    /**
     * Replaces helixes the same way: its rows are discarded, and the table comes back empty with
     * one row allowed per device_id_fkey.
     */
    static void upgradeFrom52to53(final SQLiteDatabase sqLiteDatabase) {
        // Without this drop, the CREATE below would do nothing and an older helixes table would
        // stay in place.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS helixes");
        // Flags are INTEGER columns that start at 0, since SQLite has no boolean type.
        // arming_level starts at 1, and latitude and longitude are REAL values starting at 0.
        // List-like fields such as arming_level_names start as the text '[]'. Deleting the devices
        // row removes the matching helixes row, but only while foreign key enforcement is on for
        // the connection.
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

    /**
     * Rebuilds cameras with the same statement text as upgradeFrom51to52. On a table that already
     * has this shape, the only effect is that all camera rows are deleted.
     */
    static void upgradeFrom53to54(final SQLiteDatabase sqLiteDatabase) {
        // Without this drop, the CREATE below would leave any existing cameras table unchanged.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS cameras");
        // _id uses AUTOINCREMENT, so ids of deleted rows are not handed out again while the table
        // exists. Unlike most flags, talk_capability defaults to -1, chime_duration to 5,
        // pir_range to 3, and encrypted and auto_update to 1.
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

    /**
     * Recreates helix_scene_triggers empty, with the same definition that upgradeFrom5to6 uses.
     * Existing trigger rows are not copied over.
     */
    static void upgradeFrom54to55(final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS helix_scene_triggers");
        // _id is not a primary key: uniqueness is on the pair (_id, device_id_fkey), so the same
        // _id may appear once per device. A second row for the same pair is dropped silently, and
        // so is a row missing _id, device_id_fkey or trigger_type. Each row still gets SQLite's
        // hidden rowid, and trigger_data defaults to the text '{}'.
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

    /**
     * Adds ip_devices and mac_devices without dropping anything. If either table already exists,
     * it is kept untouched, columns and rows included.
     */
    static void upgradeFrom55to56(final SQLiteDatabase sqLiteDatabase) {
        // ip_devices is created before the mac_devices table it references. SQLite accepts this
        // because foreign keys are resolved when rows change, not when a table is created.
        // ipAddress is unique with IGNORE, so there is one row per address. macAddress_fkey may be
        // NULL, and a NULL child key is never checked against the parent. _id is INTEGER PRIMARY
        // KEY without AUTOINCREMENT, so it aliases the rowid and a freed highest id can be reused.
        sqLiteDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS ip_devices (_id INTEGER PRIMARY " +
                "KEY, ipAddress TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON" +
                " CONFLICT IGNORE, macAddress_fkey TEXT COLLATE NOCASE, " +
                "reachable INTEGER DEFAULT 0, FOREIGN KEY (" +
                "macAddress_fkey) REFERENCES mac_devices (macAddress) ON " +
                "DELETE CASCADE)"
        );
        // macAddress is unique under NOCASE collation, so inserting 'AA:BB' after 'aa:bb' counts
        // as a duplicate and is ignored. That unique index also lets macAddress act as the parent
        // key for ip_devices, and the parent column's collation is used when matching child keys.
        // Deleting a mac_devices row removes its ip_devices rows while foreign keys are enforced.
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
     * Recreates helix_zones empty with the column list below. The drop comes first because the
     * CREATE uses IF NOT EXISTS and would otherwise keep an older table.
     */
    static void upgradeFrom56to57(final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS helix_zones");
        // Uniqueness is on (zone_index, device_id_fkey), so each device has one row per zone index
        // and a repeat is ignored. zone_index may be NULL, and SQLite treats NULLs as distinct in
        // a UNIQUE constraint, so rows without a zone_index never collide. _id is only NOT NULL
        // here, so two zones may share an _id. bypass_allowed, low_battery_detect_enabled and
        // tamper_detection_enabled start at 1, desired_bypassed at -1, and the other flags at 0.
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

    /**
     * Adds a timezone column to devices. Existing device rows read NULL for it, because no default
     * is given.
     */
    static void upgradeFrom57to58(final SQLiteDatabase sqLiteDatabase) {
        // ALTER TABLE ADD COLUMN throws an SQLException if devices already has a timezone column.
        // This step must therefore run only once, on a devices table that lacks the column.
        sqLiteDatabase.execSQL("ALTER TABLE devices ADD COLUMN " +
            "timezone TEXT");
    }

    /**
     * Adds two columns to devices and then rebuilds cameras. The ALTER statements keep the devices
     * rows, while the rebuild discards every camera row.
     */
    static void upgradeFrom58to59(final SQLiteDatabase sqLiteDatabase) {
        // With DEFAULT 1, every existing devices row reads 1 for home_automation right after the
        // ALTER, and later inserts that leave the column out also get 1.
        sqLiteDatabase.execSQL(
            "ALTER TABLE devices ADD COLUMN home_automation INTEGER " +
                "DEFAULT 1"
        );
        // Same pattern as home_automation. Running it a second time fails on the duplicate column,
        // just like the timezone step.
        sqLiteDatabase.execSQL(
            "ALTER TABLE devices ADD COLUMN interactive INTEGER DEFAULT 1"
        );
        // Dropping cameras leaves the devices rows alone, because the foreign key points from
        // cameras to devices, not the other way.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS cameras");
        // Uses the same cameras text as upgradeFrom51to52 and upgradeFrom53to54. There is again
        // one row per device_id_fkey, and ON DELETE CASCADE removes a camera when its devices row
        // is deleted while foreign keys are enforced.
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

    /**
     * Discards all stored notifications and recreates the table empty.
     */
    static void upgradeFrom59to60(final SQLiteDatabase sqLiteDatabase) {
        // The drop comes before the create so that the definition below, not an older
        // notifications table, is the one in place.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS notifications");
        // A row must have device_id_fkey, event_type and device_type_id; if one is missing, SQLite
        // skips the row without an error. The UNIQUE clause covers device_id_fkey, event_type,
        // event and device_type_id. For example, two inserts with the same device, event_type and
        // device_type_id that both leave event out both store '{}', so the second is ignored. An
        // explicit NULL event never collides, because NULLs count as distinct.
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
        // execSQL runs a single statement and returns no rows. A syntax or constraint error
        // reaches the caller as an SQLException.
        sqLiteDatabase.execSQL(createStatement);
    }

    /**
     * Drops and rebuilds the three scene tables and zwave_devices, discarding all their rows.
     */
    static void upgradeFrom5to6(final SQLiteDatabase sqLiteDatabase) {
        // All three drops run before any create, so none of the IF NOT EXISTS creates below can
        // find an old table and skip itself.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS helix_scenes");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS helix_scene_actions");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS helix_scene_triggers");
        // helix_scenes has two separate UNIQUE constraints, (device_id_fkey, _id) and
        // (device_id_fkey, alt_id), and a row that clashes on either is ignored. For example, if
        // device D holds _id 3 with alt_id 7, inserting _id 4 with alt_id 7 is skipped. scene_name
        // is required and compares without regard to case for ASCII letters. desired_active starts
        // at -1 while active starts at 0.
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
        // Actions are unique per (_id, device_id_fkey) and need an action_type, and action_data
        // defaults to '{}'. Rows go with their devices row when it is deleted, while foreign keys
        // are enforced.
        sqLiteDatabase.execSQL(
            "CREATE TABLE IF NOT EXISTS helix_scene_actions (_id " +
                "INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT " +
                "NOT NULL ON CONFLICT IGNORE, action_type TEXT NOT NULL " +
                "ON CONFLICT IGNORE, action_data TEXT DEFAULT '{}', " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices " +
                "(device_id) ON DELETE CASCADE, UNIQUE (_id, " +
                "device_id_fkey) ON CONFLICT IGNORE)"
        );
        // Uses the same text as upgradeFrom54to55, so a database that runs both steps ends up with
        // the same trigger table shape.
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
        // zwave_devices is dropped after the scene tables are rebuilt. None of these tables
        // references another, so this order makes no difference to SQLite.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS zwave_devices");
        // Uniqueness on (_id, device_id_fkey) lets two devices each hold a row with the same _id.
        // The state, command and error columns are plain TEXT with no default, so they read NULL
        // until written, while tags defaults to '[]'.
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
}
