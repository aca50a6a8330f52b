/*
 * Applies further schema steps to the same SQLite database, each a static method that runs DDL on
 * the SQLiteDatabase it is given. Most build a column list in a local string that already ends
 * with the closing parenthesis, then prefix "CREATE TABLE IF NOT EXISTS name (" when executing.
 * Three methods rebuild helixes with one shared column list, and one of those also creates scene,
 * action and trigger tables. The others rebuild helix_users or cameras or add a column to devices.
 * A dropped table loses all its rows, and no method relies on state left by another.
 */
package com.telvilix.content;

import android.database.sqlite.SQLiteDatabase;

class DatabaseUpgrades4To5And46To51 {

    /**
     * Rebuilds helixes, then creates helix_scenes, helix_scene_actions and helix_scene_triggers
     * only if they are absent. The scene tables are not dropped first, so on a database that
     * already has them, their old schema and rows stay as they are and those CREATE statements do
     * nothing.
     */
    static void upgradeFrom4to5(SQLiteDatabase database) {
        // The column text grows by reassigning helixColumns. Each piece ends with ", " so that the
        // next piece can follow, and the last piece closes with ")" to match the "(" added in the
        // execSQL call. Dropping the trailing comma from any middle piece would merge two column
        // definitions into one invalid definition.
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
        // sys_master_code is the last column, and the FOREIGN KEY clause must stay after all
        // column definitions, because SQLite requires table constraints to come last.
        helixColumns = helixColumns + "sub_panel_type TEXT, duress_pin TEXT, sys_master_code INTEGER DEFAULT 0, FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)";
        // The drop has to come before the create. Without it, IF NOT EXISTS would keep an older
        // helixes table as it is, and the columns listed here would be missing.
        database.execSQL("DROP TABLE IF EXISTS helixes");
        // helixColumns supplies the closing parenthesis, so this concatenation yields one complete
        // CREATE TABLE statement.
        database.execSQL("CREATE TABLE IF NOT EXISTS helixes (" + helixColumns);
        // helix_scenes has no primary key. Each row is keyed per device both by _id and by alt_id,
        // and ON CONFLICT IGNORE drops an insert that repeats either pair. For example, a second
        // scene with (device 'A', _id 2) is ignored even if its alt_id is new. A null scene_name
        // also makes the insert skip silently. desired_active defaults to -1, while active and
        // updated default to 0.
        database.execSQL("CREATE TABLE IF NOT EXISTS helix_scenes (" + ("_id INTEGER NOT NULL ON CONFLICT IGNORE, alt_id INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, scene_name TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, active INTEGER DEFAULT 0, desired_active INTEGER DEFAULT -1, action_ids TEXT DEFAULT '[]', trigger_ids TEXT DEFAULT '[]', tags TEXT DEFAULT '[]', updated INTEGER DEFAULT 0, ") + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (device_id_fkey, _id) ON CONFLICT IGNORE UNIQUE (device_id_fkey, alt_id) ON CONFLICT IGNORE)");
        // Actions are unique per (_id, device_id_fkey), so the same _id under two devices gives
        // two rows. An action with a null action_type is skipped rather than stored, and
        // action_data defaults to the text '{}'.
        database.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_actions (" + ("_id INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, action_type TEXT NOT NULL ON CONFLICT IGNORE, action_data TEXT DEFAULT '{}', ") + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE)");
        // Triggers are keyed like actions, and a null trigger_type is skipped in the same way.
        // not_trigger, conditional and ignore_conditions are INTEGER flags defaulting to 0, and
        // trigger_data defaults to '{}'.
        database.execSQL("CREATE TABLE IF NOT EXISTS helix_scene_triggers (" + ("_id INTEGER NOT NULL ON CONFLICT IGNORE, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, trigger_type TEXT NOT NULL ON CONFLICT IGNORE, not_trigger INTEGER DEFAULT 0, conditional INTEGER DEFAULT 0, ignore_conditions INTEGER DEFAULT 0, trigger_data TEXT DEFAULT '{}', ") + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, UNIQUE (_id, device_id_fkey) ON CONFLICT IGNORE)");
    }

    /**
     * Rebuilds helixes with the same column list as upgradeFrom4to5 but creates no scene tables.
     * On an existing database the only effect is an empty helixes table with that layout.
     */
    static void upgradeFrom46to47(SQLiteDatabase database) {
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
        // Swapping these two calls would leave any existing helixes table in place, since the
        // create would then find it and do nothing.
        database.execSQL("DROP TABLE IF EXISTS helixes");
        database.execSQL("CREATE TABLE IF NOT EXISTS helixes (" + helixColumns);
    }

    /**
     * Drops and recreates helix_users. _id is a TEXT primary key, so it is not an alias for the
     * rowid. Its NOT NULL ON CONFLICT IGNORE skips rows with a null _id, but a duplicate _id gets
     * SQLite's default abort and the insert fails, unless the statement asks for another conflict
     * mode.
     */
    static void upgradeFrom47to48(SQLiteDatabase database) {
        String userColumns = "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, api_user_id TEXT NOT NULL ON CONFLICT IGNORE, ";
        userColumns = userColumns + "username TEXT COLLATE NOCASE, first_name TEXT COLLATE NOCASE, last_name TEXT COLLATE NOCASE, ";
        // user_number and fob_id_fkey default to -1. Under the UNIQUE (user_number,
        // device_id_fkey) ON CONFLICT IGNORE below, two inserts for one device that both omit
        // user_number collide on (-1, device), and only the first is kept.
        userColumns = userColumns + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, user_number INTEGER DEFAULT -1, fob_id_fkey INTEGER DEFAULT -1, ";
        userColumns = userColumns + "can_arm_level_1 INTEGER DEFAULT 0, can_arm_level_2 INTEGER DEFAULT 0, can_arm_level_3 INTEGER DEFAULT 0, can_arm_level_4 INTEGER DEFAULT 0, ";
        userColumns = userColumns + "can_arm_level_5 INTEGER DEFAULT 0, can_arm_level_6 INTEGER DEFAULT 0, can_arm_level_7 INTEGER DEFAULT 0, can_arm_level_8 INTEGER DEFAULT 0, ";
        userColumns = userColumns + "can_bypass_zones INTEGER DEFAULT 0, can_edit_user_creds INTEGER DEFAULT 0, is_dealer INTEGER DEFAULT 0, is_installer INTEGER DEFAULT 0, ";
        userColumns = userColumns + "is_master INTEGER DEFAULT 0, is_system INTEGER DEFAULT 0, password TEXT, pin TEXT, ";
        // Two cascades apply: deleting a devices row or a users row removes the matching
        // helix_users rows, provided foreign key enforcement is on for the connection. The CREATE
        // itself does not check that the users table exists.
        userColumns = userColumns + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, FOREIGN KEY (api_user_id) REFERENCES users (api_id) ON DELETE CASCADE, ";
        userColumns = userColumns + "UNIQUE (user_number, device_id_fkey) ON CONFLICT IGNORE)";
        database.execSQL("DROP TABLE IF EXISTS helix_users");
        database.execSQL("CREATE TABLE IF NOT EXISTS helix_users (" + userColumns);
    }

    /**
     * Repeats the helixes column list from upgradeFrom4to5 and upgradeFrom46to47. Each drop erases
     * what an earlier step built, so whichever of these three runs last decides the final helixes
     * layout.
     */
    static void upgradeFrom48to49(SQLiteDatabase database) {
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
     * Adds versionId to devices with DEFAULT 0, so every existing device row reads 0 here rather
     * than NULL. The statement throws if versionId already exists.
     */
    static void upgradeFrom49to50(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE devices ADD COLUMN versionId INTEGER DEFAULT 0");
    }

    /**
     * Rebuilds cameras with the same columns, defaults and constraints as the cameras statements
     * in DatabaseUpgrades31To39, written as appended pieces. Existing camera rows are discarded.
     */
    static void upgradeFrom50to51(SQLiteDatabase database) {
        String cameraColumns = "_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, ";
        cameraColumns = cameraColumns + "accountId TEXT COLLATE NOCASE, brand TEXT COLLATE NOCASE, channel_number INTEGER DEFAULT 0, encrypted INTEGER DEFAULT 1, ";
        cameraColumns = cameraColumns + "firmware_version TEXT, hardware_id TEXT, key_code TEXT, manuf TEXT COLLATE NOCASE, microphone INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "model TEXT COLLATE NOCASE, name TEXT COLLATE NOCASE, online INTEGER DEFAULT 0, auto_update INTEGER DEFAULT 1, ";
        cameraColumns = cameraColumns + "alarm_sound_mode INTEGER DEFAULT 0, chime_duration INTEGER DEFAULT 5, chime_mode INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "clip_stitching INTEGER DEFAULT 0, detect_enabled INTEGER DEFAULT 0, detect_sensitivity INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "detect_sensitivity_night INTEGER DEFAULT 0, detect_area TEXT DEFAULT '[]', detect_area_night TEXT DEFAULT '[]', ";
        cameraColumns = cameraColumns + "serial_number TEXT COLLATE NOCASE, ir_light INTEGER DEFAULT 0, ip_address TEXT, person_detect INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "person_frame INTEGER DEFAULT 0, person_sensitivity INTEGER DEFAULT 0, pet_detect INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "pet_frame INTEGER DEFAULT 0, pet_sensitivity INTEGER DEFAULT 0, vehicle_detect INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "vehicle_frame INTEGER DEFAULT 0, vehicle_sensitivity INTEGER DEFAULT 0, pir_range INTEGER DEFAULT 3, ";
        cameraColumns = cameraColumns + "record_mode TEXT, server_creds TEXT, sleep_mode INTEGER DEFAULT 0, sdcard_status INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "status_light INTEGER DEFAULT 0, supports_listen INTEGER DEFAULT 0, supports_mirror INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "supports_ptz INTEGER DEFAULT 0, supports_upgrade INTEGER DEFAULT 0, supports_zoom INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "tags TEXT DEFAULT '[]', talk_capability INTEGER DEFAULT -1, timezone_id TEXT, time_format INTEGER DEFAULT 0, ";
        cameraColumns = cameraColumns + "update_available INTEGER DEFAULT 0, video_capability TEXT DEFAULT '[]', video_level INTEGER DEFAULT 1, ";
        // The closing ")" here matches the "(" added in the CREATE call below. The foreign key to
        // devices(device_id) is checked only when rows are written, so the CREATE does not require
        // devices to exist.
        cameraColumns = cameraColumns + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE)";
        // The drop also removes any indexes and triggers defined on cameras, so anything built on
        // the old table has to be created again separately.
        database.execSQL("DROP TABLE IF EXISTS cameras");
        database.execSQL("CREATE TABLE IF NOT EXISTS cameras (" + cameraColumns);
    }
}
