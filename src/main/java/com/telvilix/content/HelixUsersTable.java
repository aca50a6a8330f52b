/*
 * Describes the SQLite table of users kept per device, with its content URI, column names and
 * CREATE_TABLE statement. Each row references a devices row and a users row, and holds a user
 * number, a fob link, permission flags and credential columns. Deleting either referenced row
 * removes the user when foreign-key enforcement is on.
 */
package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface HelixUsersTable
{
    String TABLE_NAME           = "helix_users";
    Uri    CONTENT_URI          = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/" + TABLE_NAME);

    /**
     * _id as TEXT PRIMARY KEY, so it is not the rowid alias. The ON CONFLICT IGNORE in its
     * definition belongs to the NOT NULL constraint, so a null id is skipped. A duplicate id falls
     * under the default abort unless the caller chooses another conflict algorithm.
     */
    String HELIX_USER_ID        = BaseColumns._ID;
    /**
     * Must match an existing users.api_id when foreign keys are enforced, and deleting that users
     * row deletes this one.
     */
    String API_USER_ID          = "api_user_id";
    String USERNAME             = "username";
    String API_FIRST_NAME      = "first_name";
    String API_LAST_NAME       = "last_name";
    /**
     * Defaults to -1. Because user_number and device form a UNIQUE pair with IGNORE, a second row
     * for the same device that also omits user_number collides on -1 and is skipped.
     */
    String USER_NUMBER          = "user_number";
    String DEVICE_ID_FKEY       = "device_id_fkey";
    /**
     * INTEGER defaulting to -1; the schema places no constraint on it.
     */
    String FOB_ID_FKEY          = "fob_id_fkey";

    /**
     * Eight separate permission columns, one for each level from 1 to 8, each an INTEGER
     * defaulting to 0.
     */
    String CAN_ARM_LEVEL_1      = "can_arm_level_1";
    String CAN_ARM_LEVEL_2      = "can_arm_level_2";
    String CAN_ARM_LEVEL_3      = "can_arm_level_3";
    String CAN_ARM_LEVEL_4      = "can_arm_level_4";
    String CAN_ARM_LEVEL_5      = "can_arm_level_5";
    String CAN_ARM_LEVEL_6      = "can_arm_level_6";
    String CAN_ARM_LEVEL_7      = "can_arm_level_7";
    String CAN_ARM_LEVEL_8      = "can_arm_level_8";

    /**
     * These role and permission columns are INTEGER flags defaulting to 0.
     */
    String CAN_BYPASS_ZONES     = "can_bypass_zones";
    String CAN_EDIT_USER_CREDS  = "can_edit_user_creds";
    String IS_DEALER            = "is_dealer";
    String IS_INSTALLER         = "is_installer";
    String IS_MASTER            = "is_master";
    String IS_SYSTEM            = "is_system";
    /**
     * PASSWORD and PIN are nullable TEXT columns with no default.
     */
    String PASSWORD             = "password";
    String PIN                  = "pin";

    /**
     * username and both name columns compare with NOCASE, so sorting and equality ignore the case
     * of ASCII letters. The api user id and device must be present, or the insert is skipped
     * without an error.
     */
    String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                HELIX_USER_ID       + " TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, " +
                API_USER_ID         + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                USERNAME            + " TEXT COLLATE NOCASE, " +
                API_FIRST_NAME      + " TEXT COLLATE NOCASE, " +
                API_LAST_NAME       + " TEXT COLLATE NOCASE, " +
                DEVICE_ID_FKEY      + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                USER_NUMBER         + " INTEGER DEFAULT -1, " +
                FOB_ID_FKEY         + " INTEGER DEFAULT -1, " +
                CAN_ARM_LEVEL_1     + " INTEGER DEFAULT 0, " +
                CAN_ARM_LEVEL_2     + " INTEGER DEFAULT 0, " +
                CAN_ARM_LEVEL_3     + " INTEGER DEFAULT 0, " +
                CAN_ARM_LEVEL_4     + " INTEGER DEFAULT 0, " +
                CAN_ARM_LEVEL_5     + " INTEGER DEFAULT 0, " +
                CAN_ARM_LEVEL_6     + " INTEGER DEFAULT 0, " +
                CAN_ARM_LEVEL_7     + " INTEGER DEFAULT 0, " +
                CAN_ARM_LEVEL_8     + " INTEGER DEFAULT 0, " +
                CAN_BYPASS_ZONES    + " INTEGER DEFAULT 0, " +
                CAN_EDIT_USER_CREDS + " INTEGER DEFAULT 0, " +
                IS_DEALER           + " INTEGER DEFAULT 0, " +
                IS_INSTALLER        + " INTEGER DEFAULT 0, " +
                IS_MASTER           + " INTEGER DEFAULT 0, " +
                IS_SYSTEM           + " INTEGER DEFAULT 0, " +
                PASSWORD            + " TEXT, " +
                PIN                 + " TEXT, " +
                "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "FOREIGN KEY (" + API_USER_ID    + ") REFERENCES users (api_id) ON DELETE CASCADE, " +
                "UNIQUE (" + USER_NUMBER + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE" +
            ")";
}
