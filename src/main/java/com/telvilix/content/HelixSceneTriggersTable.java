/*
 * Describes the SQLite table of scene triggers kept per device, with its content URI, column names
 * and the CREATE_TABLE statement built from them.
 */
package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface HelixSceneTriggersTable
{
    String TABLE_NAME         = "helix_scene_triggers";
    Uri    CONTENT_URI        = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/" + TABLE_NAME);

    String TRIGGER_ID         = BaseColumns._ID;
    String DEVICE_ID_FKEY     = "device_id_fkey";
    String TRIGGER_TYPE       = "trigger_type";
    /**
     * Stored as an INTEGER defaulting to 0, as are CONDITIONAL and IGNORE_CONDITIONS.
     */
    String NOT_TRIGGER        = "not_trigger";
    String CONDITIONAL        = "conditional";
    String IGNORE_CONDITIONS  = "ignore_conditions";
    String TRIGGER_DATA       = "trigger_data";

    /**
     * Uniqueness covers _id together with the device, so ids only need to differ within one
     * device; a duplicate is skipped and the stored row stays. trigger_data starts as the text
     * '{}'.
     */
    String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                TRIGGER_ID        + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
                DEVICE_ID_FKEY    + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                TRIGGER_TYPE      + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                NOT_TRIGGER       + " INTEGER DEFAULT 0, " +
                CONDITIONAL       + " INTEGER DEFAULT 0, " +
                IGNORE_CONDITIONS + " INTEGER DEFAULT 0, " +
                TRIGGER_DATA      + " TEXT DEFAULT '{}', " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (" + TRIGGER_ID + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE" +
            ")";
}
