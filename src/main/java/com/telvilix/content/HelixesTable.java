/*
 * Declares the column names, content URIs and CREATE TABLE statement for a SQLite table that holds
 * one row of status per device. Each row carries trouble and alarm flags, zone counts,
 * highest-index counters, limits, location settings and the ZWAVE_* settings. CREATE_TABLE is
 * concatenated from the same constants, so editing a column string also changes the schema it
 * creates. Because the statement uses IF NOT EXISTS, it does nothing when the table already
 * exists, so schema edits here reach only newly created databases.
 */
package com.telvilix.content;

import android.net.Uri;

/**
 * Interface fields are implicitly public static final, so the bare String declarations below are
 * constants just like the ones marked public static final.
 */
public interface HelixesTable
{
	/**
	 * The last path segment, helixes, is the same text as TABLE_NAME.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/helixes");
	/**
	 * Uri.withAppendedPath adds one segment, giving the form .../helixes/no_notice, which is a
	 * separate URI from CONTENT_URI under the same authority.
	 */
	public static final Uri CONTENT_URI_NO_NOTICE = Uri.withAppendedPath(CONTENT_URI, "no_notice");

	public static final String TABLE_NAME = "helixes";

	/**
	 * Named "_id", the column name Android's CursorAdapter requires; the schema makes it
	 * AUTOINCREMENT, so ids of deleted rows are not handed out again.
	 */
	String ROW_ID = "_id";

	// foreign key
	String DEVICE_ID_FKEY = "device_id_fkey";

	/**
	 * Most columns from here on are INTEGER DEFAULT 0, so a row inserted with only DEVICE_ID_FKEY
	 * reads 0 in each of them rather than NULL.
	 */
	String AC_FAILURE = "ac_failure";
	String LOW_BATTERY = "low_battery";
	String IN_COMM_DELAY = "in_comm_delay";
	String SERVER_COMM_FAIL = "server_comm_fail";
	String CS_COMM_FAIL = "cs_comm_fail";
	String ONBOARD_ETHERNET_TROUBLE = "onboard_ethernet_trouble";
	String EXPANSION_SLOT_1_TROUBLE = "expansion_slot_1_trouble";
	String EXPANSION_SLOT_2_TROUBLE = "expansion_slot_2_trouble";
	String EXPANSION_SLOT_3_TROUBLE = "expansion_slot_3_trouble";
	String LOCAL_SECURITY_APP_DEVICE_TROUBLE = "local_security_app_device_trouble";
	String IN_ENTRY_DELAY = "in_entry_delay";
	String IN_EXIT_DELAY = "in_exit_delay";
	/**
	 * ALARM_TYPE and ALARM_TYPE_MEMORY are TEXT with no default, so until set they are NULL and
	 * Cursor.getString returns null for them.
	 */
	String ALARM_TYPE = "alarm_type";
	String ALARM_TYPE_MEMORY = "alarm_type_memory";
	String FIRE_TROUBLE = "fire_trouble";
	/**
	 * FIRMWARE_VERSION is TEXT with no default, so it also reads null until written.
	 */
	String FIRMWARE_VERSION = "firmware_version";
	String FIRMWARE_UPDATING = "firmware_updating";
	String ALARM_PANEL_COVER_TAMPER = "alarm_panel_cover_tamper";
	String ALARM_PANEL_WALL_TAMPER = "alarm_panel_wall_tamper";
	/**
	 * The zone columns OPEN_ZONES through TAMPER_ZONES, plus TROUBLE_ZONES further down, are
	 * INTEGER DEFAULT 0.
	 */
	String OPEN_ZONES = "open_zones";
	String BYPASSED_ZONES = "bypassed_zones";
	String LOW_BATT_ZONES = "low_battery_zones";
	String SUPERVISORY_ZONES = "supervisory_zones";
	String TAMPER_ZONES = "tamper_zones";
	String ARMING_PROTEST = "arming_protest";
	String ENROLL_MODE_ACTIVE = "enroll_mode_active";
	String DELAY_TIMER = "delay_timer";
	/**
	 * ARMING_LEVEL is the only column whose default is 1, so a new row reads arming level 1, not
	 * 0.
	 */
	String ARMING_LEVEL = "arming_level";
	/**
	 * ARMING_LEVEL_NAMES and ARMING_LEVEL_OPTIONS default to the text '[]' rather than NULL, so a
	 * fresh row always holds a string here.
	 */
	String ARMING_LEVEL_NAMES = "arming_level_names";
	String ARMING_LEVEL_OPTIONS = "arming_level_options";
	String SIREN_TROUBLE = "siren_trouble";
	String TROUBLE_BEEPS_ACTIVE = "trouble_beeps_active";

	String CHIME_MODE_ENABLED = "chime_mode_enabled";
	String ARMING_SILENT = "arming_silent";
	String ARMING_NO_DELAY = "arming_no_delay";
	String BLE_ENROLL_ENABLED = "ble_enroll_enabled";
	String KEYFOB_TROUBLE = "keyfob_trouble";
	String PINPAD_TROUBLE = "pinpad_trouble";
	/**
	 * The constant is KEYSTROKE_TAMPER but the stored column is "keypad_tamper"; raw SQL must use
	 * the string.
	 */
	String KEYSTROKE_TAMPER = "keypad_tamper";
	String KEYPAD_LOCKOUT = "keypad_lockout";
	String HELIPAD_TROUBLE = "helipad_trouble";
	/**
	 * The column definition for this one has two spaces before INTEGER, which SQLite ignores.
	 */
	String TROUBLE_ZONES = "trouble_zones";
	String ALARM_REPORT_ABORTED = "alarm_report_aborted";
	String ALARM_REPORT_CANCELED = "alarm_report_canceled";
	String RECEIVER_JAM = "receiver_jam";
	String BATTERY_MISSING = "battery_missing";
	/**
	 * BUSS_TYPE is TEXT with no default and reads null until set.
	 */
	String BUSS_TYPE = "buss_type";
	String CONFIG_DATA_VERSION = "config_data_version";
	String STATUS_VERSION = "status_version";
	/**
	 * Every HIGHEST_INDEX_* column is INTEGER DEFAULT 0, so a row that never received a value
	 * reads 0.
	 */
	String HIGHEST_INDEX_FOB = "highest_index_fob";
	String HIGHEST_INDEX_SCENE = "highest_index_scene";
	String HIGHEST_INDEX_SCENE_ACTION = "highest_index_scene_action";
	String HIGHEST_INDEX_SCENE_TRIGGER = "highest_index_scene_trigger";
	String HIGHEST_INDEX_MOB_DEV = "highest_index_mob_dev";
	String HIGHEST_INDEX_PINGER = "highest_index_pinger";
	String HIGHEST_INDEX_PINPAD = "highest_index_pinpad";
	String HIGHEST_INDEX_USER = "highest_index_user";
	String HIGHEST_INDEX_ZONE = "highest_index_zone";
	String HIGHEST_INDEX_ZWAVE_NAME = "highest_index_zwave_name";
	String HIGHEST_INDEX_SIREN = "highest_index_siren";
	String MAX_CODE_LENGTH = "max_code_length";
	String MAX_USERS = "max_users";
	String MAX_ZONES = "max_zones";
	String ZONE_ALARM = "zone_alarm";
	String ZWAVE_INSTALLED = "zwave_installed";
	/**
	 * LATITUDE and LONGITUDE are REAL DEFAULT 0, so an unset location reads 0.0, 0.0 and cannot be
	 * told apart from a stored position at that point.
	 */
	String LATITUDE = "latitude";
	String LONGITUDE = "longitude";
	String TIMEZONE_OFFSET = "timezone_offset";
	String DST_ENABLED = "dst_enabled";
	String ZWAVE_NODE_ID = "zwave_node_id";
	String ZWAVE_NO_NODES = "zwave_no_nodes";
	/**
	 * The stored column for ZWAVE_OTHER_NETWORK is "zwave_other_work"; refer to it through the
	 * constant.
	 */
	String ZWAVE_OTHER_NETWORK = "zwave_other_work";
	String ZWAVE_PRIMARY = "zwave_primary";
	/**
	 * Unlike the other ZWAVE_* columns, this one is stored without a zwave_ prefix, as "s2_dsk".
	 * It is TEXT defaulting to '[]'.
	 */
	String ZWAVE_S2_DSK = "s2_dsk";
	/**
	 * The stored column for ZWAVE_SECONDARY is "zwave_seondary"; refer to it through the constant.
	 */
	String ZWAVE_SECONDARY = "zwave_seondary";
	String ZWAVE_SUC = "zwave_suc";
	String ZWAVE_SUC_ID = "zwave_suc_id";
	String ZWAVE_SUC_PRESENT = "zwave_suc_present";
	String ALARM = "alarm";
	String ARM_FAIL_REASON = "arm_fail_reason";
	String MENU_MODE = "menu_mode";
	String PROGRAM_MODE = "program_mode";
	/**
	 * The stored column for PROVISIONAL_ALARM is the shorter "prov_alarm".
	 */
	String PROVISIONAL_ALARM = "prov_alarm";
	String READY_TO_ARM = "ready_to_arm";
	String STATUS_PENDING = "status_pending";
	String SUB_PANEL_TYPE = "sub_panel_type";
	/**
	 * DURESS_PIN is TEXT with no default, so it is null until set.
	 */
	String DURESS_PIN = "duress_pin";
	/**
	 * The stored column is "sys_master_code", declared INTEGER DEFAULT 0.
	 */
	String SYSTEM_MASTER_CODE = "sys_master_code";

	/**
	 * DEVICE_ID_FKEY is NOT NULL and UNIQUE, both ON CONFLICT IGNORE, so an insert with a null
	 * device id, or with a device that already has a row, is dropped without an error. For
	 * example, inserting device A and then device A again with AC_FAILURE=1 leaves AC_FAILURE at
	 * 0, so changes must go through updates. With SQLite foreign keys enabled, deleting the device
	 * from devices deletes its row here.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
		ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
		DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, " +
		AC_FAILURE + " INTEGER DEFAULT 0, " +
		LOW_BATTERY + " INTEGER DEFAULT 0, " +
		IN_COMM_DELAY + " INTEGER DEFAULT 0, " +
		SERVER_COMM_FAIL + " INTEGER DEFAULT 0, " +
		CS_COMM_FAIL + " INTEGER DEFAULT 0, " +
		ONBOARD_ETHERNET_TROUBLE + " INTEGER DEFAULT 0, " +
		EXPANSION_SLOT_1_TROUBLE + " INTEGER DEFAULT 0, " +
		EXPANSION_SLOT_2_TROUBLE + " INTEGER DEFAULT 0, " +
		EXPANSION_SLOT_3_TROUBLE + " INTEGER DEFAULT 0, " +
		LOCAL_SECURITY_APP_DEVICE_TROUBLE + " INTEGER DEFAULT 0, " +
		IN_ENTRY_DELAY + " INTEGER DEFAULT 0, " +
		IN_EXIT_DELAY + " INTEGER DEFAULT 0, " +
		ALARM_TYPE + " TEXT, " +
		ALARM_TYPE_MEMORY + " TEXT, " +
		FIRE_TROUBLE + " INTEGER DEFAULT 0, " +
		FIRMWARE_VERSION + " TEXT, " +
		FIRMWARE_UPDATING + " INTEGER DEFAULT 0, " +
		ALARM_PANEL_COVER_TAMPER + " INTEGER DEFAULT 0, " +
		ALARM_PANEL_WALL_TAMPER + " INTEGER DEFAULT 0, " +
		OPEN_ZONES + " INTEGER DEFAULT 0, " +
		BYPASSED_ZONES + " INTEGER DEFAULT 0, " +
		LOW_BATT_ZONES + " INTEGER DEFAULT 0, " +
		SUPERVISORY_ZONES + " INTEGER DEFAULT 0, " +
		TAMPER_ZONES + " INTEGER DEFAULT 0, " +
		ARMING_PROTEST + " INTEGER DEFAULT 0, " +
		ENROLL_MODE_ACTIVE + " INTEGER DEFAULT 0, " +
		DELAY_TIMER + " INTEGER DEFAULT 0, " +
		ARMING_LEVEL + " INTEGER DEFAULT 1, " +
		ARMING_LEVEL_NAMES + " TEXT DEFAULT '[]', " +
		ARMING_LEVEL_OPTIONS + " TEXT DEFAULT '[]', " +
		SIREN_TROUBLE + " INTEGER DEFAULT 0, " +
		TROUBLE_BEEPS_ACTIVE + " INTEGER DEFAULT 0, " +
		CHIME_MODE_ENABLED + " INTEGER DEFAULT 0, " +
		ARMING_SILENT + " INTEGER DEFAULT 0, " +
		ARMING_NO_DELAY + " INTEGER DEFAULT 0, " +
		BLE_ENROLL_ENABLED + " INTEGER DEFAULT 0, " +
		KEYFOB_TROUBLE + " INTEGER DEFAULT 0, " +
		PINPAD_TROUBLE + " INTEGER DEFAULT 0, " +
		KEYSTROKE_TAMPER + " INTEGER DEFAULT 0, " +
		KEYPAD_LOCKOUT + " INTEGER DEFAULT 0, " +
		HELIPAD_TROUBLE + " INTEGER DEFAULT 0, " +
		TROUBLE_ZONES + "  INTEGER DEFAULT 0, " +
		ALARM_REPORT_ABORTED + " INTEGER DEFAULT 0, " +
		ALARM_REPORT_CANCELED + " INTEGER DEFAULT 0, " +
		RECEIVER_JAM + " INTEGER DEFAULT 0, " +
		BATTERY_MISSING + " INTEGER DEFAULT 0, " +
		BUSS_TYPE + " TEXT, " +
		CONFIG_DATA_VERSION + " INTEGER DEFAULT 0, " +
		STATUS_VERSION + " INTEGER DEFAULT 0, " +
		HIGHEST_INDEX_FOB + " INTEGER DEFAULT 0, " +
		HIGHEST_INDEX_SCENE + " INTEGER DEFAULT 0, " +
		HIGHEST_INDEX_SCENE_ACTION + " INTEGER DEFAULT 0, " +
		HIGHEST_INDEX_SCENE_TRIGGER + " INTEGER DEFAULT 0, " +
		HIGHEST_INDEX_MOB_DEV + " INTEGER DEFAULT 0, " +
		HIGHEST_INDEX_PINGER + " INTEGER DEFAULT 0, " +
		HIGHEST_INDEX_PINPAD + " INTEGER DEFAULT 0, " +
		HIGHEST_INDEX_USER + " INTEGER DEFAULT 0, " +
		HIGHEST_INDEX_ZONE + " INTEGER DEFAULT 0, " +
		HIGHEST_INDEX_ZWAVE_NAME + " INTEGER DEFAULT 0, " +
		HIGHEST_INDEX_SIREN + " INTEGER DEFAULT 0, " +
		MAX_CODE_LENGTH + " INTEGER DEFAULT 0, " +
		MAX_USERS + " INTEGER DEFAULT 0, " +
		MAX_ZONES + " INTEGER DEFAULT 0, " +
		ZONE_ALARM + " INTEGER DEFAULT 0, " +
		ZWAVE_INSTALLED + " INTEGER DEFAULT 0, " +
		LATITUDE + " REAL DEFAULT 0, " +
		LONGITUDE + " REAL DEFAULT 0, " +
		TIMEZONE_OFFSET + " INTEGER DEFAULT 0, " +
		DST_ENABLED + " INTEGER DEFAULT 0, " +
		ZWAVE_NODE_ID + " INTEGER DEFAULT 0, " +
		ZWAVE_NO_NODES + " INTEGER DEFAULT 0, " +
		ZWAVE_OTHER_NETWORK + " INTEGER DEFAULT 0, " +
		ZWAVE_PRIMARY + " INTEGER DEFAULT 0, " +
		ZWAVE_S2_DSK + " TEXT DEFAULT '[]', " +
		ZWAVE_SECONDARY + " INTEGER DEFAULT 0, " +
		ZWAVE_SUC + " INTEGER DEFAULT 0, " +
		ZWAVE_SUC_ID + " INTEGER DEFAULT 0, " +
		ZWAVE_SUC_PRESENT + " INTEGER DEFAULT 0, " +
		ALARM + " INTEGER DEFAULT 0, " +
		ARM_FAIL_REASON + " TEXT, " +
		MENU_MODE + " INTEGER DEFAULT 0, " +
		PROGRAM_MODE + " INTEGER DEFAULT 0, " +
		PROVISIONAL_ALARM + " INTEGER DEFAULT 0, " +
		READY_TO_ARM + " INTEGER DEFAULT 0, " +
		STATUS_PENDING + " INTEGER DEFAULT 0, " +
		SUB_PANEL_TYPE + " TEXT, " +
		DURESS_PIN + " TEXT, " +
		SYSTEM_MASTER_CODE + " INTEGER DEFAULT 0, " +
		"FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices"
		+ " (device_id) ON DELETE CASCADE)";

}
