/*
 * Changes an Android SQLite schema through static methods that each take an open SQLiteDatabase
 * and run DDL with execSQL, so each statement either succeeds or throws an SQLException to the
 * caller. Four methods drop the cameras table and recreate it with one identical column list, one
 * rebuilds helix_zones, one rebuilds helixes, and two add a column to devices with ALTER TABLE.
 * The methods share no state and none calls another, so the caller decides which run and in what
 * order. A drop-and-create step discards every row of the rebuilt table, while an ALTER step keeps
 * existing rows.
 */
package com.telvilix.content;

import android.database.sqlite.SQLiteDatabase;

/**
 * Helper class for creating and upgrading the device database.
 *
 * @see android.database.sqlite.SQLiteOpenHelper
 */
class DatabaseUpgrades31To39 {

    /**
     * Drops cameras and recreates it empty, then drops device_names and locations without
     * recreating them, so once it returns those two tables are gone until something creates them
     * again.
     */
    static void upgradeFrom31to32(SQLiteDatabase db) {
        String query;
        // IF EXISTS lets this run on a database that never had a cameras table; where the table
        // does exist, its rows, indexes and triggers go with it, so no camera data survives this
        // step.
        db.execSQL("DROP TABLE IF EXISTS cameras");

        // On device_id_fkey, NOT NULL ON CONFLICT IGNORE makes an insert with a null value skip
        // the row silently instead of raising. UNIQUE ON CONFLICT IGNORE keeps at most one camera
        // row per device: a second insert with the same device_id_fkey is dropped and the first
        // row stays. An INSERT that names its own conflict mode, such as OR REPLACE, overrides
        // these clauses. COLLATE NOCASE columns compare ASCII letters without case, so name =
        // 'porch' matches a stored 'Porch'.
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

        // The drop has already run, so IF NOT EXISTS always finds no table and the new table has
        // exactly the columns above. If this statement fails, cameras stays missing unless the
        // caller wraps both calls in a transaction. ON DELETE CASCADE removes a device's camera
        // row when its devices row is deleted, but SQLite applies it only on connections that have
        // foreign key enforcement turned on.
        db.execSQL(query);

        // Unlike cameras, device_names and locations get no CREATE, so their schema and rows are
        // removed outright. IF EXISTS keeps either drop from throwing when the table is already
        // absent.
        db.execSQL("DROP TABLE IF EXISTS device_names");
        db.execSQL("DROP TABLE IF EXISTS locations");
    }

    /**
     * Repeats the drop-and-create of cameras from upgradeFrom31to32 with the same column list, so
     * on an existing table the only visible effect is that all camera rows are discarded.
     * device_names and locations are not touched here.
     */
    static void upgradeFrom32to33(SQLiteDatabase db) {
        String query;
        db.execSQL("DROP TABLE IF EXISTS cameras");

        // Some defaults are not zero: talk_capability is -1, pir_range is 3, chime_duration is 5,
        // and encrypted, auto_update and video_level are 1. An insert that leaves these columns
        // out stores those numbers, while TEXT columns with no DEFAULT, such as record_mode or
        // server_creds, read back as NULL.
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
     * Another rebuild of cameras with the same column list. Running upgradeFrom31to32,
     * upgradeFrom32to33 and this method back to back leaves the same empty table as running only
     * this one, because each drop erases what the previous create built.
     */
    static void upgradeFrom33to34(SQLiteDatabase db) {
        String query;

        db.execSQL("DROP TABLE IF EXISTS cameras");

        // detect_area, detect_area_night, tags and video_capability default to the two-character
        // text '[]'. A row inserted without them therefore reads back a non-null empty-list
        // literal, so reading code gets text rather than NULL for these four columns.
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
     * Adds ip_address to devices in place, so existing device rows keep their data and read NULL
     * in the new column, since no DEFAULT is given. SQLite rejects ADD COLUMN for a name that
     * already exists, so a second call on the same database throws an SQLException for a duplicate
     * column.
     */
    static void upgradeFrom34to35(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE devices ADD COLUMN ip_address TEXT");
    }

    /**
     * Drops and recreates helix_zones, which discards every zone row. The new table declares no
     * primary key, so rows are told apart by SQLite's implicit rowid and are de-duplicated only by
     * the composite UNIQUE clause at the end of the statement.
     */
    static void upgradeFrom35to36(SQLiteDatabase db) {
        String query;

        db.execSQL("DROP TABLE IF EXISTS helix_zones");

        // Example of the constraints: inserting (zone_index 4, device 'A') twice keeps only the
        // first row, because UNIQUE (zone_index, device_id_fkey) ON CONFLICT IGNORE drops the
        // second, while (4, 'B') is stored as a separate row. _id is NOT NULL but not unique, so
        // equal _id values may repeat. zone_index allows NULL, and rows whose zone_index is null
        // never collide under SQLite's UNIQUE rules.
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

        // A new zone row starts with desired_bypassed -1 but bypassed 0, and with bypass_allowed,
        // low_battery_detect_enabled and tamper_detection_enabled at 1. device_data defaults to
        // '{}' and tags to '[]'. Any insert that omits these columns gets exactly these values.
        db.execSQL(query);
    }

    /**
     * Adds bt_address to devices as a nullable TEXT column, so existing device rows read NULL
     * there. Like upgradeFrom34to35, it throws if the column is already present, so it succeeds
     * only once per database.
     */
    static void upgradeFrom36to37(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE devices ADD COLUMN bt_address TEXT");
    }

    /**
     * Drops and recreates helixes with device_id_fkey UNIQUE ON CONFLICT IGNORE. The table
     * therefore holds at most one row per device, and a repeated plain INSERT for the same device
     * is skipped, leaving the older row unchanged. Changing that row needs an UPDATE or an INSERT
     * that names another conflict mode.
     */
    static void upgradeFrom37to38(SQLiteDatabase db) {
        String query;

        db.execSQL("DROP TABLE IF EXISTS helixes");

        // latitude and longitude are the only REAL columns and default to 0. arming_level defaults
        // to 1, and arming_level_names, arming_level_options and s2_dsk default to '[]'. Every
        // other INTEGER column defaults to 0, and TEXT columns without a default start as NULL.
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

        // The // other and // Misc markers sit between string literals as Java comments, so they
        // add nothing to the SQL. The string holding the last column ends in ", " and the FOREIGN
        // KEY clause follows it, which keeps the table constraint after every column definition,
        // as SQLite requires.
        db.execSQL(query);
    }

    /**
     * Another drop-and-create of cameras with the same column list as the three earlier ones.
     * helixes, helix_zones and devices are left as they are, and only camera rows are lost.
     */
    static void upgradeFrom38to39(SQLiteDatabase db) {
        String query;
        // Dropping removes the old table's columns, indexes and triggers as well as its rows, so
        // nothing from an older cameras layout carries over into the recreated table.
        db.execSQL("DROP TABLE IF EXISTS cameras");

        // The table is built from scratch, so every camera column that reading or writing code
        // expects must appear in this list; nothing added by an earlier step survives the drop
        // above.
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
}
