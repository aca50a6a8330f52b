/*
 * Column names, content URI and CREATE TABLE SQL for a join table that pairs device ids with user
 * ids. Deleting either side removes its pairs through cascading foreign keys.
 */
package com.telvilix.content;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table used to keep track of which users have access to which devices.
 */
public interface DeviceUsersTable {

    String TABLE_NAME = "device_users";
    Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://com.safehomesecurityinc.android.SYSTEM_CONTENT/" + TABLE_NAME);

    /**
     * Here _id is a TEXT primary key supplied by the caller, unlike the autoincrement integer ids
     * used by the other tables.
     */
    String API_ID = BaseColumns._ID;
    String DEVICE_ID_FKEY = "device_id_fkey";
    String USER_ID_FKEY = "user_id_fkey";

    /**
     * A null in any of the three columns causes the insert to be ignored, while a row that repeats
     * an existing device and user pair replaces the old row because of the UNIQUE ... ON CONFLICT
     * REPLACE clause.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + BaseColumns._ID + " TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
            + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
            + USER_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
            + "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES " + DevicesTable.TABLE_NAME + " (" + DevicesTable.DEVICE_ID + ") ON DELETE CASCADE, "
            + "FOREIGN KEY (" + USER_ID_FKEY + ") REFERENCES users (api_id) ON DELETE CASCADE, "
            + "UNIQUE (" + DEVICE_ID_FKEY + ", " + USER_ID_FKEY + ") ON CONFLICT REPLACE"
            + ")";
}
