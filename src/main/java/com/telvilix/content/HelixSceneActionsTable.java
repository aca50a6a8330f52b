/*
 * Describes the SQLite table of scene actions kept per device, with its content URI, column names
 * and CREATE_TABLE statement.
 */
package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface HelixSceneActionsTable
{
    String TABLE_NAME     = "helix_scene_actions";
    Uri    CONTENT_URI    = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/" + TABLE_NAME);

    String ACTION_ID      = BaseColumns._ID;
    String DEVICE_ID_FKEY = "device_id_fkey";
    String ACTION_TYPE    = "action_type";
    String ACTION_DATA    = "action_data";

    /**
     * action_data starts as the text '{}'. A row lacking id, device or type is skipped. A second
     * row with the same _id for the same device is ignored, but the same _id may repeat across
     * devices.
     */
    String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                ACTION_ID      + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
                DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                ACTION_TYPE    + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                ACTION_DATA    + " TEXT DEFAULT '{}', " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (" + ACTION_ID + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE" +
            ")";

}
