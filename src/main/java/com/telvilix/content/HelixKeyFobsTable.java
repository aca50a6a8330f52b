/*
 * Describes the SQLite table of key fobs kept per device: its name, a content URI built from that
 * name, the column-name constants, and a CREATE_TABLE statement assembled from the same constants.
 * Because the statement uses IF NOT EXISTS, running it again on an existing database changes
 * nothing.
 */
package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface HelixKeyFobsTable
{
    String TABLE_NAME      = "helix_key_fobs";
    Uri    CONTENT_URI     = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/" + TABLE_NAME);

    // build table
    String FOB_INDEX       = "fob_index";
    /**
     * Reuses Android's _id column name, but CREATE_TABLE declares it TEXT and not PRIMARY KEY, so
     * it is not an alias of SQLite's rowid.
     */
    String FOB_ID          = BaseColumns._ID;
    String DEVICE_ID_FKEY  = "device_id_fkey";
    String FOB_TYPE        = "fob_type";

    String AC_FAIL         = "ac_fail";

    String LOW_BATT        = "low_batt";
    String PANEL_SEQ_SYNC  = "panel_seq_sync";
    String POWER_UP        = "power_up";
    String REC_SUP_FAIL    = "receiver_sup_fail";
    String SIGNAL_LEVEL    = "signal_level";
    String SEQ_SYNC  = "fob_seq_sync";
    String SUPERV_FAIL     = "superv_fail";
    String TAMPER          = "tamper";

    /**
     * An insert that leaves the index, device, id or type null is skipped without an error. A row
     * that repeats either the fob id or the fob index of a row already stored for the same device
     * is also skipped, and the stored row is kept. Flags default to 0, while signal_level,
     * declared NUMBER and so given numeric affinity, stays null until written.
     */
    String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                FOB_INDEX         + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
                DEVICE_ID_FKEY    + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                FOB_ID            + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                FOB_TYPE          + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                AC_FAIL           + " INTEGER DEFAULT 0, " +
                LOW_BATT          + " INTEGER DEFAULT 0, " +
                PANEL_SEQ_SYNC    + " INTEGER DEFAULT 0, " +
                POWER_UP          + " INTEGER DEFAULT 0, " +
                REC_SUP_FAIL      + " INTEGER DEFAULT 0, " +
                SIGNAL_LEVEL      + " NUMBER, " +
                SEQ_SYNC    + " INTEGER DEFAULT 0, " +
                SUPERV_FAIL       + " INTEGER DEFAULT 0, " +
                TAMPER            + " INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (" + FOB_ID + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE, " +
                "UNIQUE (" + FOB_INDEX + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE" +
            ")";
}
