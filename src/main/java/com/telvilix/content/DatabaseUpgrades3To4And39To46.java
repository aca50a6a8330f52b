/*
 * Brings an Android SQLite database forward one schema version per call, covering version 3 to 4
 * and versions 39 to 46. Most steps drop one table and recreate it from a fixed column list, so
 * their real effect is to empty helixes, helix_mobile_devices, notifications or cameras.
 * upgradeFrom41to42 only creates notifications when it is absent. upgradeFrom3to4 is the step that
 * keeps data: self-joins on users, locations and device_names find names that differ only by case,
 * deletes them, then lower-cases what remains, with foreign keys disabled for the duration. No
 * method keeps state between calls, so which steps run, and in what order, is decided entirely by
 * whoever calls them.
 */
package com.telvilix.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Each upgradeFrom step moves the schema forward by one version. Steps that drop a table lose its
 * rows, so they must run in version order and must not be skipped.
 */
class DatabaseUpgrades3To4And39To46 {

	/**
	 * Moves the schema from 39 to 40 by replacing helixes alone, leaving every other table as it
	 * was. Each helixes row points at a devices row through device_id_fkey, so deleting a device
	 * also deletes its helixes row whenever foreign keys are enforced.
	 */
	static void upgradeFrom39to40(SQLiteDatabase db) {
		// The drop comes first because CREATE TABLE IF NOT EXISTS would otherwise keep an older
		// helixes table and ignore the new columns. All existing helixes rows are discarded.
		db.execSQL("DROP TABLE IF EXISTS helixes");
		// device_id_fkey is NOT NULL and UNIQUE, both with ON CONFLICT IGNORE, so each device has
		// at most one row. If two inserts for device "D1" arrive, the first is stored and the
		// second returns without an error and changes nothing. An insert with a null device id is
		// skipped the same way. Unset columns read as their defaults, for example arming_level 1
		// and '[]' for the list-valued text columns.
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
	 * Normalises stored user names to lower case.
	 *
	 * This algorithm:
	 * 1. removes user names that clash with another entry differing only by case
	 * 2. changes the remaining values to all lower case
	 *
	 * Foreign keys are switched off while this runs and switched back on at the end.
	 */
	static void upgradeFrom3to4(SQLiteDatabase db) {
		// All three clash passes below share these locals. Each pass reassigns cursor, user and
		// ndx, and args is rebuilt for every row, so no value carries over from one table to the
		// next.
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
		// The users query selects A when some other row B matches it under LIKE, differs from it
		// exactly, and A is not LOWER(B). With "Bob" and "bob", only "Bob" is selected, because
		// for A = "bob" and B = "Bob" the test LOWER(B) != A fails, so "bob" survives. With "Bob"
		// and "BOB" and no all-lower row, both are selected and both are deleted. A name with no
		// variant matches only itself, and the != test removes that pair.
		if (cursor != null) {
			// An empty result means there are no clashes in this table, so nothing is deleted and
			// the cursor is simply closed.
			if (cursor.moveToFirst()) {
				// A do-while is used because moveToFirst has already placed the cursor on the
				// first row. A plain while (moveToNext) would skip that row.
				do {
					// The column name "user" comes from the AS alias in the query's projection. If
					// the alias is renamed, getColumnIndexOrThrow throws IllegalArgumentException.
					ndx = cursor.getColumnIndexOrThrow("user");
					// user cannot be null here, because a null A.user makes the != comparison NULL
					// and the WHERE clause drops that row.
					user = cursor.getString(ndx);

					// The name is passed as a bound argument, so a quote inside a stored name does
					// not change the DELETE statement.
					args = new String[]{user};

					// This deletes every row with exactly this name. A name that clashes with
					// several variants is listed once because of DISTINCT.
					db.delete("users", "user = ?", args);

				} while (cursor.moveToNext());
			}
			// The cursor is closed before the next pass reassigns the variable. Without this, the
			// users cursor would stay open for the rest of the upgrade.
			cursor.close();
		}

		//locations
		cursor = db.query("locations AS A LEFT JOIN locations AS B ON A.user_fkey LIKE B.user_fkey", new String[]{"DISTINCT A.user_fkey AS user_fkey"}, "A.user_fkey != B.user_fkey AND LOWER (B.user_fkey) != A.user_fkey", null, null, null, null);
		// Clashes are detected within locations itself, not against users. If locations holds only
		// "Bob", it has no clash there and is kept. The UPDATE later lower-cases it to "bob",
		// which matches the user that the users pass kept.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ndx = cursor.getColumnIndexOrThrow("user_fkey");
					// Only mixed- or upper-case variants reach this point. For example, with "Ann"
					// and "ann" both present, this is "Ann", and every locations row keyed by it
					// is removed, not just its key.
					user = cursor.getString(ndx);

					args = new String[]{user};

					// With foreign keys off, this DELETE does no foreign-key check and no cascade.
					// It removes only locations rows.
					db.delete("locations", "user_fkey = ?", args);

				} while (cursor.moveToNext());
			}
			// Closed for the same reason as the users cursor, before the device_names pass reuses
			// the variable.
			cursor.close();
		}

		//device_names
		cursor = db.query("device_names AS A LEFT JOIN device_names AS B ON A.user_fkey LIKE B.user_fkey", new String[]{"DISTINCT A.user_fkey AS user_fkey"}, "A.user_fkey != B.user_fkey AND LOWER (B.user_fkey) != A.user_fkey", null, null, null, null);
		// The same rule applied to device_names.user_fkey decides which rows are removed. An
		// all-lower variant is kept, and a group with no all-lower member is removed entirely.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					ndx = cursor.getColumnIndexOrThrow("user_fkey");
					// As in the other passes, the alias "user_fkey" in the projection is what this
					// lookup depends on.
					user = cursor.getString(ndx);

					args = new String[]{user};

					// This removes every device_names row that carries the clashing value, however
					// many rows share it.
					db.delete("device_names", "user_fkey = ?", args);

				} while (cursor.moveToNext());
			}
			// This is the last cursor opened by this method. After it closes, only the UPDATE
			// statements remain.
			cursor.close();
		}

		// Lower-casing only happens after the clash deletes. Otherwise two variants would collapse
		// into duplicate values.
		try {
			//convert all values to lower case
			db.execSQL("UPDATE device_names SET user_fkey = LOWER(user_fkey)");
			// After the deletes, each remaining user_fkey is either already lower-case or has no
			// case variant left in locations. LOWER therefore never turns two distinct stored
			// values into one; for example, a lone "Ann" simply becomes "ann".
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
	 * Recreates helix_mobile_devices for version 41. No INTEGER PRIMARY KEY is declared, and _id
	 * is a required text column. Uniqueness comes from (mob_dev_index, device_id_fkey) with ON
	 * CONFLICT IGNORE. Index 2 on device "D1" can therefore be stored once, and a second insert of
	 * (2, "D1") is silently dropped, keeping the first row's values. A row with a null index,
	 * device id, _id or mob_dev_type is skipped rather than rejected.
	 */
	static void upgradeFrom40to41(SQLiteDatabase db) {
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

	/**
	 * Unlike the drop-and-create steps, this one has no DROP. A notifications table that already
	 * exists at version 41 keeps its rows and layout. In the new table, a repeat of
	 * (device_id_fkey, event_type, event, device_type_id) is ignored. For example, two inserts of
	 * the same event type for one device, both with the default event '{}', keep only the first.
	 */
	static void upgradeFrom41to42(SQLiteDatabase db) {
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

	/**
	 * A database that never had notifications and one that already had rows end this step in the
	 * same state: the table exists and is empty.
	 */
	static void upgradeFrom42to43(SQLiteDatabase db) {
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

	/**
	 * upgradeFrom42to43 already emptied this table, so the only rows lost here are those written
	 * while the database stood at version 43.
	 */
	static void upgradeFrom43to44(SQLiteDatabase db) {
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

	/**
	 * This creates the version 45 camera layout, in which every camera row belongs to a devices
	 * row. When foreign keys are enforced, deleting that device deletes the camera row through ON
	 * DELETE CASCADE.
	 */
	static void upgradeFrom44to45(SQLiteDatabase db) {
		// The drop forces the new camera schema and discards existing rows. Afterwards there is at
		// most one camera row per device_id_fkey, and later inserts for that device are ignored.
		db.execSQL("DROP TABLE IF EXISTS cameras");
		// Most flags default to 0, but encrypted, auto_update and video_level default to 1,
		// chime_duration to 5, pir_range to 3 and talk_capability to -1. A reader of a camera row
		// that never had these columns written gets those values, not zero.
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

	/**
	 * Any helixes rows written between versions 40 and 45 are lost in this step, including the
	 * per-device highest_index_* counters and config_data_version.
	 */
	static void upgradeFrom45to46(SQLiteDatabase db) {
		// This recreates helixes with the same columns as upgradeFrom39to40. Its only effect is to
		// empty the table.
		db.execSQL("DROP TABLE IF EXISTS helixes");
		// After recreation, a new row for a device starts with all highest_index_* columns and
		// status_version at 0 and arming_level at 1, until new values are written.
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
