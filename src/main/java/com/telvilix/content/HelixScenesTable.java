/*
 * Describes the SQLite table of scenes kept per device, with its content URI, column names and
 * CREATE_TABLE statement. It extends Taggable, and the tags column appears in the statement by a
 * literal name rather than by a constant declared here.
 */
package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface HelixScenesTable
    extends Taggable
{
    String TABLE_NAME      = "helix_scenes";
    Uri    CONTENT_URI     = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/" + TABLE_NAME);

    String SCENE_ID        = BaseColumns._ID;
    /**
     * A second id per scene, unique per device just as SCENE_ID is, so a row can be located by
     * either id within its device.
     */
    String SCENE_ALT_ID    = "alt_id";
    String DEVICE_ID_FKEY  = "device_id_fkey";

    String SCENE_NAME      = "scene_name";
    /**
     * Defaults to -1, outside the 0 that ACTIVE defaults to, so a row where it was never written
     * can be told apart from one set to 0.
     */
    String DESIRED_ACTIVE  = "desired_active";
    String ACTIVE          = "active";
    /**
     * ACTION_IDS and TRIGGER_IDS are TEXT columns that start as '[]'.
     */
    String ACTION_IDS      = "action_ids";
    String TRIGGER_IDS     = "trigger_ids";

    String UPDATED         = "updated";

    /**
     * Two uniqueness rules apply per device, one on _id and one on alt_id; an insert that repeats
     * either is skipped. SQLite accepts table constraints without a separating comma, so both
     * rules take effect. scene_name must be present and compares with NOCASE.
     */
    String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                SCENE_ID       + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
                SCENE_ALT_ID   + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
                DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                SCENE_NAME     + " TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, " +
                ACTIVE         + " INTEGER DEFAULT 0, " +
                DESIRED_ACTIVE + " INTEGER DEFAULT -1, " +
                ACTION_IDS     + " TEXT DEFAULT '[]', " +
                TRIGGER_IDS    + " TEXT DEFAULT '[]', " +
                "tags"         + " TEXT DEFAULT '[]', " +
                UPDATED        + " INTEGER DEFAULT 0, " +
                "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (" + DEVICE_ID_FKEY + ", " + SCENE_ID      + ") ON CONFLICT IGNORE " +
                "UNIQUE (" + DEVICE_ID_FKEY + ", " + SCENE_ALT_ID  + ") ON CONFLICT IGNORE" +
           ")";
}
