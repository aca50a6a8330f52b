/*
 * Migrates a local SQLite schema one version at a time, with each static method applying one step
 * to the open database it receives. The methods keep no state of their own and share only that
 * database. upgradeFrom7to8 and upgradeFrom8to9 each drop and rebuild the helixes table, which
 * holds one wide row of status flags and counters per device. upgradeFrom8to9 also rebuilds users
 * so that only each row's user name is kept, and adds the Helix child tables that hang off devices
 * and users. upgradeFrom9to10 rebuilds users again without copying any rows, and upgradeFrom28to29
 * changes nothing.
 */
package com.telvilix.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.HashSet;

/**
 * Package-private holder of static migration steps; it has no fields, so calls on the same
 * database share nothing beyond the schema and rows they leave behind.
 */
class DatabaseUpgrades7To10And28To29 {

    /**
     * Discards any existing helixes rows instead of migrating them, so helix status exists only
     * after it is written again.
     */
    static void upgradeFrom7to8(SQLiteDatabase db) {
        // Dropping first makes the following CREATE IF NOT EXISTS build the full column list,
        // because CREATE IF NOT EXISTS alone would keep an older, narrower table untouched.
        db.execSQL("DROP TABLE IF EXISTS helixes");
        // The device_id_fkey clauses make inserts quietly skip a row with a null device id, or a
        // second row for the same device. For example, two inserts for device "A" leave only the
        // first row. The cascade removes the helix row when its devices row is deleted, but only
        // while foreign key enforcement is on.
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
     * Rebuilds helixes with an empty table, reduces users to a deduplicated list of names, and
     * adds the Helix child tables. The users table must already exist with a user column, because
     * the query and getColumnIndexOrThrow depend on it.
     */
    static void upgradeFrom8to9(SQLiteDatabase db) {
        // Delete old version of helix table
        db.execSQL("DROP TABLE IF EXISTS helixes");
        // Uses the same column list and constraints as upgradeFrom7to8, so running both steps ends
        // with an empty helixes table of the same shape.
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

        // Keep the existing user names so they survive the users table rebuild
        HashSet<String> userNames = new HashSet<>();
        // Reads every users row with no selection, because all names must be saved before the
        // table is dropped a few statements later.
        Cursor cursor = db.query(
                "users",
                new String[] { "_id", "user" },
                null,
                null,
                null,
                null,
                null);
        // A null cursor skips collection entirely, and users is then rebuilt with no rows.
        if (cursor != null) {
            // moveToFirst returns false on an empty table, so the do-while body never reads from a
            // cursor that has no current row.
            if (cursor.moveToFirst()) {
                // A do-while is used because moveToFirst has already placed the cursor on the
                // first row, and a plain while on moveToNext would skip that row.
                do {
                    // getColumnIndexOrThrow throws if the query result has no user column, which
                    // stops the upgrade before anything is dropped.
                    String userName = cursor.getString(cursor.getColumnIndexOrThrow("user"));
                    // TextUtils.isEmpty treats both null and "" as empty, so rows with a missing
                    // name are not carried over.
                    if (!TextUtils.isEmpty(userName)) {
                        // Trimming and lowercasing before adding to the set merges names that
                        // differ only in case or surrounding spaces. For example, "Bob " and "bob"
                        // both become "bob" and give one new row.
                        userNames.add(userName.trim().toLowerCase());
                    }
                } while (cursor.moveToNext());
            }
            // The cursor is closed before the drop so no open read stays on the table being
            // removed.
            cursor.close();
        }

        // With enforcement off, dropping users runs no foreign key checks or cascading deletes
        // against tables that point at users(api_id).
        db.execSQL("PRAGMA foreign_keys = 'OFF'");
        // Every column except the user name is lost here, including api_id, contact details and
        // the current flag.
        db.execSQL("DROP TABLE IF EXISTS users");
        // The user column combines COLLATE NOCASE with UNIQUE ON CONFLICT IGNORE, so a later
        // insert of "BOB" next to "bob" is silently dropped. api_id is UNIQUE, but SQLite treats
        // NULLs as distinct, so many rows may have no api_id.
        db.execSQL("CREATE TABLE IF NOT EXISTS users ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE UNIQUE ON CONFLICT IGNORE, "
                + "api_id TEXT UNIQUE ON CONFLICT IGNORE, "
                + "first_name TEXT COLLATE NOCASE, "
                + "last_name TEXT COLLATE NOCASE, "
                + "dealer_id TEXT, "
                + "email TEXT, "
                + "last_login TEXT, "
                + "current INTEGER DEFAULT 0, "
                + "user_type INTEGER DEFAULT 0, "
                + "user_type_alt TEXT COLLATE NOCASE, "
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

        // A single ContentValues is reused for every insert, holding just the one user key at a
        // time.
        ContentValues userValues = new ContentValues();
        // HashSet iteration order is unspecified, so the new AUTOINCREMENT _id values do not
        // follow the old row order.
        for (String userName : userNames) {
            // Only user is set, so each new row gets null api_id, current 0, user_type 0 and
            // updated 1 from the column defaults.
            userValues.put("user", userName);
            // The names are already unique after trimming and lowercasing, so the table's ignore
            // clauses should not drop any of these inserts.
            db.insert("users", null, userValues);
            // Clearing after each insert keeps the values from carrying anything but the current
            // name into the next insert.
            userValues.clear();
        }
        // Enforcement is turned back on only after the users rows are in place, so the child
        // tables created below are built with foreign keys active.
        db.execSQL("PRAGMA foreign_keys = 'ON'");

        // Has no declared primary key, so rows are keyed by SQLite's rowid. Uniqueness comes from
        // the (mob_dev_index, device_id_fkey) pair, which ignores a second row with the same index
        // on the same device. NUMBER gives raw_data and signal_level NUMERIC affinity.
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
        // Each pin pad is unique by its index within one device; a repeated index for that device
        // is ignored, not replaced.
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
        // Has two separate unique pairs: an insert that clashes on either (_id, device) or
        // (fob_index, device) is ignored. For example, a new fob_index with an _id already used on
        // that device is still dropped.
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
        // user_number defaults to -1, so with UNIQUE (user_number, device_id_fkey) a device can
        // hold only one row without an explicit number. For example, a second such row for device
        // "A" is ignored. _id has no conflict clause on its PRIMARY KEY, so a duplicate id falls
        // to SQLite's default abort rather than being ignored. api_user_id references
        // users(api_id), which is a valid parent key because api_id is UNIQUE.
        db.execSQL("CREATE TABLE IF NOT EXISTS helix_users ("
                + "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
                + "api_user_id TEXT NOT NULL ON CONFLICT IGNORE, "
                + "username TEXT COLLATE NOCASE, "
                + "first_name TEXT COLLATE NOCASE, "
                + "last_name TEXT COLLATE NOCASE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "user_number INTEGER DEFAULT -1, "
                + "fob_id_fkey INTEGER DEFAULT -1, "
                + "can_arm_level_1 INTEGER DEFAULT 0, "
                + "can_arm_level_2 INTEGER DEFAULT 0, "
                + "can_arm_level_3 INTEGER DEFAULT 0, "
                + "can_arm_level_4 INTEGER DEFAULT 0, "
                + "can_arm_level_5 INTEGER DEFAULT 0, "
                + "can_arm_level_6 INTEGER DEFAULT 0, "
                + "can_arm_level_7 INTEGER DEFAULT 0, "
                + "can_arm_level_8 INTEGER DEFAULT 0, "
                + "can_bypass_zones INTEGER DEFAULT 0, "
                + "can_edit_user_creds INTEGER DEFAULT 0, "
                + "is_dealer INTEGER DEFAULT 0, "
                + "is_installer INTEGER DEFAULT 0, "
                + "is_master INTEGER DEFAULT 0, "
                + "is_system INTEGER DEFAULT 0, "
                + "password TEXT, "
                + "pin TEXT, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (api_user_id) REFERENCES users (api_id) ON DELETE CASCADE, "
                + "UNIQUE (user_number, device_id_fkey) ON CONFLICT IGNORE)");
        // Links devices to users through users(api_id). Unlike the other tables, a repeated
        // (device, user) pair uses ON CONFLICT REPLACE, which deletes the old link row and inserts
        // the new one. The _id primary key still uses the default abort on a clash.
        db.execSQL("CREATE TABLE IF NOT EXISTS device_users ("
                + "_id TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
                + "device_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "user_id_fkey TEXT NOT NULL ON CONFLICT IGNORE, "
                + "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, "
                + "FOREIGN KEY (user_id_fkey) REFERENCES users (api_id) ON DELETE CASCADE, "
                + "UNIQUE (device_id_fkey, user_id_fkey) ON CONFLICT REPLACE)");
    }

    /**
     * Recreates users with the same columns as upgradeFrom8to9, but copies no rows, so the table
     * is empty afterward.
     */
    static void upgradeFrom9to10(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS users");
        // The schema matches the one built in upgradeFrom8to9, including the ignore-on-conflict
        // rules for user and api_id.
        db.execSQL("CREATE TABLE IF NOT EXISTS users ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE UNIQUE ON CONFLICT IGNORE, "
                + "api_id TEXT UNIQUE ON CONFLICT IGNORE, "
                + "first_name TEXT COLLATE NOCASE, "
                + "last_name TEXT COLLATE NOCASE, "
                + "dealer_id TEXT, "
                + "email TEXT, "
                + "last_login TEXT, "
                + "current INTEGER DEFAULT 0, "
                + "user_type INTEGER DEFAULT 0, "
                + "user_type_alt TEXT COLLATE NOCASE, "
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
    }

    /**
     * Runs no statements, so moving from version 28 to 29 leaves both schema and data unchanged.
     */
    static void upgradeFrom28to29(SQLiteDatabase db) {

    }
}
