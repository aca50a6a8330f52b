/*
 * Describes the SQLite table of sirens kept per device: name, content URI, column names and the
 * CREATE_TABLE statement built from them. Its columns match the key-fob and pin-pad tables apart
 * from the siren-specific type and sequence-sync names.
 */
package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface HelixSirensTable
{
    String TABLE_NAME      = "helix_sirens";
    Uri    CONTENT_URI     = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/" + TABLE_NAME);

    // build table
    String SIREN_INDEX     = "siren_index";
    String SIREN_ID        = BaseColumns._ID;
    String DEVICE_ID_FKEY  = "device_id_fkey";
    String SIREN_TYPE      = "siren_type";

    String AC_FAIL         = "ac_fail";

    String LOW_BATT        = "low_batt";
    String PANEL_SEQ_SYNC  = "panel_seq_sync";
    String POWER_UP        = "power_up";
    /**
     * Despite the constant's name, it addresses the receiver_sup_fail column, the same name the
     * key-fob and pin-pad tables reach through REC_SUP_FAIL.
     */
    String PANEL_SUP_FAIL = "receiver_sup_fail";
    String SIGNAL_LEVEL    = "signal_level";
    /**
     * Siren-specific sequence-sync column; PANEL_SEQ_SYNC is the name shared across tables.
     */
    String SEQ_SYNC  = "siren_seq_sync";
    String SUPERV_FAIL     = "superv_fail";
    String TAMPER          = "tamper";

    /**
     * A row missing the index, device, id or type is skipped on insert without error. Only the
     * index is unique within a device, so a repeated index is ignored and the first row kept.
     * signal_level is NUMBER with no default.
     */
    String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                SIREN_INDEX       + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
                DEVICE_ID_FKEY    + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                SIREN_ID          + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                SIREN_TYPE        + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                AC_FAIL           + " INTEGER DEFAULT 0, " +
                LOW_BATT          + " INTEGER DEFAULT 0, " +
                PANEL_SEQ_SYNC    + " INTEGER DEFAULT 0, " +
                POWER_UP          + " INTEGER DEFAULT 0, " +
                PANEL_SUP_FAIL    + " INTEGER DEFAULT 0, " +
                SIGNAL_LEVEL      + " NUMBER, " +
                SEQ_SYNC    + " INTEGER DEFAULT 0, " +
                SUPERV_FAIL       + " INTEGER DEFAULT 0, " +
                TAMPER            + " INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (" + SIREN_INDEX + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE" +
            ")";
}
