/*
 * Holds the schema migration steps for the app's SQLite content database, one static method per
 * version step, each running DDL through execSQL on the SQLiteDatabase it is given. Every step
 * except upgradeFrom27to28 rebuilds a table whole: it drops the table and creates it again with
 * its full column list, so the rows it held are gone. upgradeFrom27to28 instead adds one column
 * and keeps existing rows. The methods share no state and open no transaction of their own, so a
 * failing statement throws SQLException after earlier statements in the same method have already
 * run. The tables are tied by foreign keys: cameras, helix_zones and helixes name
 * devices(device_id), and video_clips names cameras(device_id_fkey).
 */
package com.telvilix.content;

import android.database.sqlite.SQLiteDatabase;

/**
 * Groups the migration steps as package-private static methods with no fields, so the class holds
 * no state and callers in the package reach each step through the class name.
 */
class DatabaseUpgrades2To3And23To28And29To31 {
	/**
	 * Rebuilds cameras with one row per device. device_id_fkey is both NOT NULL and UNIQUE, each
	 * with ON CONFLICT IGNORE, so an insert that lacks a device id, or repeats one already stored,
	 * is skipped without an error and the first stored row stays. An INSERT OR REPLACE, or an
	 * insertWithOnConflict call that passes its own conflict algorithm, overrides these clauses.
	 */
	static void upgradeFrom23to24(SQLiteDatabase db)
	{
		// Dropping first is what makes the CREATE below take effect, because CREATE IF NOT EXISTS
		// alone would leave an older cameras table with its old columns in place. IF EXISTS keeps
		// the drop from throwing on a database that never had the table. All stored camera rows
		// are lost here.
		db.execSQL("DROP TABLE IF EXISTS cameras");
		// AUTOINCREMENT keeps _id values from ever being reused after a delete, and SQLite tracks
		// the counter in sqlite_sequence. COLLATE NOCASE columns compare and sort ignoring ASCII
		// case, so Front and front match in a WHERE on name. ON DELETE CASCADE removes a camera
		// row when its devices row is deleted, but only while foreign key enforcement is on for
		// the connection, which SQLite leaves off unless it is enabled. Most integer columns
		// default to 0. talk_capability defaults to -1, and detect_area, detect_area_night, tags
		// and video_capability default to the text [].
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
	 * Repeats the drop and rebuild of upgradeFrom23to24 with the same column list, so a database
	 * passing through both steps ends with an empty cameras table of that shape. Any camera rows
	 * written between the two steps are discarded again.
	 */
	static void upgradeFrom24to25(SQLiteDatabase db)
	{
		// The same drop-before-create order as the previous step applies here: without the drop,
		// the CREATE IF NOT EXISTS below would do nothing on an existing table.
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
	 * Rebuilds both video_clips and cameras, dropping each table just before creating it, so both
	 * tables come back empty.
	 */
	static void upgradeFrom25to26(SQLiteDatabase db)
	{
		// video_clips names cameras in its foreign key, but SQLite checks a foreign key's parent
		// only when rows are written or deleted, not at CREATE time. So creating this table while
		// cameras is about to be rebuilt does not fail. Because the new video_clips is empty, the
		// drop of cameras below has no clip rows to cascade into.
		db.execSQL("DROP TABLE IF EXISTS video_clips");
		// _id here is plain TEXT with no key or uniqueness, so SQLite supplies its own hidden
		// rowid and the same _id may appear twice. Duplicates are caught instead by UNIQUE
		// (device_id_fkey, start_time) ON CONFLICT IGNORE: if device d1 gets two clips starting at
		// 1000, the first row is kept and the later insert is skipped. Rows with a NULL
		// device_id_fkey or url are skipped the same way. With enforcement on, the cascade removes
		// a camera's clips when its cameras row is deleted.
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
		// Recreated with the same column list and constraints as in upgradeFrom23to24, including
		// the single row per device.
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
	 * Performs the same two rebuilds as upgradeFrom25to26, in the same order and with identical
	 * column lists, so any clips and cameras stored after that step are discarded again.
	 */
	static void upgradeFrom26to27(SQLiteDatabase db)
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
	 * Extends devices in place with ALTER TABLE ADD COLUMN, so all rows already stored survive and
	 * each of them reads program_id as 0 from the DEFAULT.
	 */
	static void upgradeFrom27to28(SQLiteDatabase db)
	{
		// SQLite rejects a duplicate column name with an error that surfaces as SQLException, so
		// running this step on a devices table that already has program_id fails instead of being
		// skipped.
		db.execSQL("ALTER TABLE devices ADD COLUMN program_id INTEGER DEFAULT 0");
	}

	/**
	 * Rebuilds only video_clips and leaves cameras and its rows untouched. Every stored clip is
	 * discarded, and the table returns with the same schema it was given in upgradeFrom25to26.
	 */
	static void upgradeFrom29to30(SQLiteDatabase db)
	{
		// Without this drop, the CREATE IF NOT EXISTS below would keep an existing video_clips
		// table as it was.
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
	 * Rebuilds helix_zones, whose rows belong to a device through device_id_fkey and are told
	 * apart within that device by zone_index rather than by _id.
	 */
	static void upgradeFrom2to3(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS helix_zones");
		// _id is a NOT NULL integer but neither a key nor unique, so repeated _id values are
		// allowed and an insert with a NULL _id is skipped. UNIQUE (zone_index, device_id_fkey) ON
		// CONFLICT IGNORE keeps the first row for each device and zone index. zone_index may be
		// NULL, and SQLite treats NULLs as distinct in a UNIQUE constraint, so rows without a
		// zone_index are never deduplicated. bypass_allowed, low_battery_detect_enabled and
		// tamper_detection_enabled default to 1 and desired_bypassed to -1. Every other integer
		// column except zone_index defaults to 0, device_data to the text {} and tags to [].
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
	 * Leaves the database with no igms table at all, since nothing here creates it again, and with
	 * an empty helixes table that holds at most one row per device.
	 */
	static void upgradeFrom30to31(SQLiteDatabase db)
	{
		// Drop the igms and helixes tables, then recreate helixes.
		db.execSQL("DROP TABLE IF EXISTS igms");

		// Without this drop, the CREATE IF NOT EXISTS below would keep any older helixes table and
		// its columns unchanged.
		db.execSQL("DROP TABLE IF EXISTS helixes");

		// device_id_fkey is NOT NULL and UNIQUE with ON CONFLICT IGNORE, so a repeat insert for a
		// device keeps the stored row and an insert without a device id is skipped. latitude and
		// longitude are REAL and default to 0, and arming_level defaults to 1. arming_level_names,
		// arming_level_options and s2_dsk default to the text [], while every other integer column
		// defaults to 0. Under foreign key enforcement, the cascade removes a helixes row when its
		// devices row is deleted.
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
}
