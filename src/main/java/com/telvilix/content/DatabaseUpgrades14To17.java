/*
 * Steps an SQLite schema from version 14 up to 17, one static method per version step, each
 * running plain DDL on the given database. Rebuilt tables are dropped and created again, so their
 * rows are lost and they start empty; devices keeps its rows and gains two columns. The child
 * tables link to devices through device_id_fkey with ON DELETE CASCADE. Most of them use ON
 * CONFLICT IGNORE, so duplicate or incomplete inserts are skipped rather than failing.
 * helix_sirens and tags are created only when absent, so an existing table of that name keeps its
 * old definition.
 */
package com.telvilix.content;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holds only static methods and is package-private, so the steps are reached from within
 * com.telvilix.content. Each method expects the database to be at the version its name starts
 * from, and they chain in order 14 to 15, 15 to 16, 16 to 17.
 */
class DatabaseUpgrades14To17 {
	/**
	 * Upgrade the schema from version 14 to version 15
	 * @param db The Database to upgrade
	 */
	static void upgradeFrom14to15(SQLiteDatabase db) {
		  // Add name and accessed columns to the devices table
		  db.execSQL("ALTER TABLE devices ADD COLUMN name TEXT");
		  // ADD COLUMN keeps every devices row: existing rows read name as NULL and accessed as 0
		  // from the default. SQLite rejects adding a column that already exists, so this step
		  // fails on a database that already has either column and can run only once, on version
		  // 14.
		  db.execSQL("ALTER TABLE devices ADD COLUMN accessed INTEGER DEFAULT 0");

		  // Recreate helixes table
		  db.execSQL("DROP TABLE IF EXISTS helixes");
		  // Dropping first is what makes this create take effect; with IF NOT EXISTS alone, an
		  // older helixes table would stay with its old columns. device_id_fkey is NOT NULL and
		  // UNIQUE, both with ON CONFLICT IGNORE, so there is at most one row per device, and an
		  // insert with a null or already present device id is skipped without an error.
		  // AUTOINCREMENT keeps _id from reusing the ids of deleted rows. Most flags default to 0,
		  // arming_level to 1 and the list columns to the text '[]'. The cascade removes a
		  // device's row when its devices row is deleted, if foreign keys are enabled on the
		  // connection.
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
		  // _id is not a key here; duplicates are found only through UNIQUE (zone_index,
		  // device_id_fkey). Inserting zone_index 3 twice for one device keeps the first row and
		  // skips the second, while zone_index 3 for another device is a new row. SQLite counts
		  // NULLs as distinct in a unique constraint, so rows with a null zone_index are never
		  // skipped as duplicates. name uses NOCASE, so equality and ordering on it ignore the
		  // case of ASCII letters. desired_bypassed starts at -1, outside the 0/1 values of the
		  // other flags.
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
		  // A scene row must have _id, alt_id, device_id_fkey and scene_name; a null in any of
		  // them makes SQLite skip the insert silently. _id and alt_id are each unique per device
		  // on their own. A second row that matches an existing one on (device_id_fkey, _id) or on
		  // (device_id_fkey, alt_id) is ignored, even if its other id differs. action_ids,
		  // trigger_ids and tags default to the text '[]', and desired_active defaults to -1,
		  // outside the 0/1 range of active. scene_name compares without regard to ASCII case.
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
		  // Each row is keyed by the pair (_id, device_id_fkey), so the same _id can appear once
		  // for each device, and a repeat for the same device is ignored. friendly_name sorts and
		  // compares without regard to ASCII case. The state, desired state, static state, command
		  // and error columns are plain TEXT with no default, so they read as NULL until written;
		  // only tags defaults to '[]'. Deleting a devices row clears that device's rows here as
		  // well, when foreign keys are enforced.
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
		  // IF EXISTS lets both drops pass on a database that never had these tables. Where the
		  // tables exist, their rows are deleted with them, and nothing in this step copies those
		  // rows elsewhere.
		  db.execSQL("DROP TABLE IF EXISTS locations");

	}

	/**
	 * Upgrade the schema from version 15 to version 16
	 * @param db The Database to upgrade
	 */
	static void upgradeFrom15to16(SQLiteDatabase db) {
		// Recreate helixes table
		db.execSQL("DROP TABLE IF EXISTS helixes");
		// Drops helixes and creates it again with the same columns and constraints as the version
		// 15 step, so the net effect is an empty helixes table. For example, a database holding
		// rows for three devices ends this step with none. No other table is touched, and dropping
		// this child table leaves the devices rows unchanged.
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
	static void upgradeFrom16to17(SQLiteDatabase db) {
		// Recreate helixes table
		db.execSQL("DROP TABLE IF EXISTS helixes");
		// As in the 15 to 16 step, the drop comes first so the CREATE is not skipped by IF NOT
		// EXISTS. The result is the same definition with every helixes row removed. After the
		// three steps run in order from 14, helixes has been rebuilt three times and stays empty
		// until rows are inserted again, while the other tables keep what the 14 to 15 step left
		// in them.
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
}
