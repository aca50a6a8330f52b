/*
 * Brings an on-device SQLite schema forward one version per method, each taking the open database
 * and issuing fixed SQL through execSQL. Two kinds of step appear. ALTER TABLE ADD COLUMN keeps
 * existing rows and fills the new column with its default. DROP TABLE followed by CREATE TABLE
 * discards every row of that table and rebuilds it with the new definition. The methods share no
 * state and none of them checks the current version, so the caller decides which run and in what
 * order, and each must run at most once because re-adding an existing column makes execSQL throw.
 */
package com.telvilix.content;

import android.database.sqlite.SQLiteDatabase;

/**
 * Private schema upgrade steps that run one version at a time, each creating
 * or altering tables on the given SQLiteDatabase.
 */
class DatabaseUpgrades6To7And60To69 {

	/**
	 * Adds a case-insensitive text column to users. No default is given, so rows already present
	 * read NULL in it. Like every ADD COLUMN step here, SQLite rejects a duplicate column, so a
	 * second run throws an SQLException.
	 */
	static void upgradeFrom60to61(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE users ADD COLUMN user_type_alt TEXT COLLATE NOCASE");
	}

	static void upgradeFrom61to62(SQLiteDatabase db) {
		String sql;
		// Dropping first means the IF NOT EXISTS below never skips, so notification rows stored
		// under the old layout are discarded, not migrated.
		db.execSQL("DROP TABLE IF EXISTS notifications");
		// ON CONFLICT IGNORE on the NOT NULL columns makes an insert with a null device_id_fkey,
		// event_type or device_type_id be skipped silently instead of failing. The UNIQUE clause
		// keeps the first row for each combination of its four columns. For example, two inserts
		// for device d1 with event_type "x", device_type_id 2 and no event both take event '{}',
		// so the second is dropped rather than replacing the first.
		sql = "CREATE TABLE IF NOT EXISTS notifications (_id TEXT PRIMARY_KEY, "
			+ "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, push_enabled INTEGER DEFAULT 0, "
			+ "desired_push TEXT, event TEXT DEFAULT '{}', "
			+ "desired_event TEXT, event_type TEXT NOT NULL ON CONFLICT IGNORE, "
			+ "device_type_id INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ "action TEXT DEFAULT '{}', "
			+ "is_new INTEGER DEFAULT 0, "
			+ "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE "
			+ "UNIQUE (device_id_fkey, event_type, event, device_type_id) ON CONFLICT IGNORE)";
		// Notification rows are removed by ON DELETE CASCADE when their device row is deleted only
		// while SQLite foreign key enforcement is on for the connection.
		db.execSQL(sql);
	}

	static void upgradeFrom62to63(SQLiteDatabase db) {
		// SQLite writes an added column's default into rows already present, so every existing
		// device reads 1 here.
		db.execSQL("ALTER TABLE devices ADD COLUMN notifications INTEGER DEFAULT 1");
		// cameras is rebuilt from scratch, losing its rows. Later steps drop and recreate it again
		// with this same column list.
		db.execSQL("DROP TABLE IF EXISTS cameras");
		// device_id_fkey is NOT NULL and UNIQUE, both with ON CONFLICT IGNORE, so each device has
		// at most one camera row. A second insert for the same device is silently dropped, not
		// merged, so changing a stored camera needs an UPDATE. COLLATE NOCASE columns compare and
		// sort ignoring ASCII case, so name 'Porch' equals 'porch' in a WHERE clause.
		// talk_capability defaults to -1, while the other integer columns default to 0, 1, 3 or 5.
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

	static void upgradeFrom63to64(SQLiteDatabase db) {
		// Existing users rows get NULL for dealer_id, since it has no default, and 0 for current
		// from the next statement.
		db.execSQL("ALTER TABLE users ADD COLUMN dealer_id TEXT");
		db.execSQL("ALTER TABLE users ADD COLUMN current INTEGER DEFAULT 0");
	}

	static void upgradeFrom64to65(SQLiteDatabase db) {
		// cameras is rebuilt before video_clips, so the table that video_clips names as its
		// foreign key parent exists with its UNIQUE device_id_fkey when video_clips is created. If
		// foreign key enforcement is on, dropping cameras first deletes its rows, and that delete
		// cascades to video_clips rows pointing at them.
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
		// The old video_clips rows are discarded along with the table.
		db.execSQL("DROP TABLE IF EXISTS video_clips");
		// _id is only NOT NULL, not a primary key, so row uniqueness comes from the UNIQUE pair of
		// device and start_time. Two clips for device d1 both starting at 1000 keep only the
		// first. A clip with a null _id, device_id_fkey or url is skipped silently. SQLite
		// requires the parent column of a foreign key to be unique, which cameras.device_id_fkey
		// is.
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

	static void upgradeFrom65to66(SQLiteDatabase db) {
		// branding is dropped and recreated, so any stored branding rows are lost.
		db.execSQL("DROP TABLE IF EXISTS branding");
		// branding holds one row per dealer_id. A null or repeated dealer_id is ignored on insert,
		// so a row already stored is changed only through UPDATE. The flag columns start at 0 and
		// the text columns at NULL.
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
		// video_clips is rebuilt again with the same definition as in upgradeFrom64to65, which
		// empties it even though its columns do not change.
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

	static void upgradeFrom66to67(SQLiteDatabase db) {
		// Every existing devices row gets 1 in the new column, matching the default new rows
		// receive.
		db.execSQL("ALTER TABLE devices ADD COLUMN cancel_confirm INTEGER DEFAULT 1");
	}

	static void upgradeFrom67to68(SQLiteDatabase db) {
		// Rebuilds cameras with the same definition used by the earlier steps, discarding its
		// rows. With foreign keys enforced, the drop also cascades into video_clips.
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

	static void upgradeFrom68to69(SQLiteDatabase db) {
		// Another full rebuild of cameras with the unchanged definition. Running this right after
		// upgradeFrom67to68 leaves cameras empty a second time.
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

	static void upgradeFrom6to7(SQLiteDatabase db) {
		// Same drop-then-create pattern for helixes, so any rows it held are lost.
		db.execSQL("DROP TABLE IF EXISTS helixes");
		// device_id_fkey again allows one row per device, and a null or repeated value is ignored
		// on insert. Most columns are INTEGER DEFAULT 0, so a row inserted with only
		// device_id_fkey reads zero almost everywhere. The exceptions are arming_level, which
		// starts at 1, and the text '[]' in arming_level_names, arming_level_options and s2_dsk.
		// The remaining text columns, such as alarm_type, firmware_version and duress_pin, start
		// as NULL. latitude and longitude are REAL with default 0.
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
		// helixes rows are removed along with their parent device row only while SQLite foreign
		// key enforcement is on for the connection.
		db.execSQL(sql);
	}
}
