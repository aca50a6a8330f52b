/*
 * Describes the SQLite table of pin pads kept per device: name, content URI, column names, and the
 * CREATE_TABLE statement built from those names. It carries the same flag columns as the key-fob
 * and siren tables. It differs from the key-fob table in its sequence-sync column name and in
 * having a single uniqueness rule.
 */
package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface HelixPinpadsTable
{
    String TABLE_NAME      = "helix_pin_pads";
    Uri    CONTENT_URI     = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/" + TABLE_NAME);

    // build table
    String PIN_PAD_INDEX   = "pin_pad_index";
    /**
     * _id stored as TEXT. Unlike in the key-fob table, no uniqueness is placed on it.
     */
    String PIN_PAD_ID      = BaseColumns._ID;
    String DEVICE_ID_FKEY  = "device_id_fkey";
    String PIN_PAD_TYPE    = "pin_pad_type";

    String AC_FAIL         = "ac_fail";

    String LOW_BATT        = "low_batt";
    String PANEL_SEQ_SYNC  = "panel_seq_sync";
    String POWER_UP        = "power_up";
    String REC_SUP_FAIL    = "receiver_sup_fail";
    String SIGNAL_LEVEL    = "signal_level";
    /**
     * The column name is specific to this table, while PANEL_SEQ_SYNC uses the name shared with
     * the other device tables.
     */
    String SEQ_SYNC  = "pin_pad_seq_sync";
    String SUPERV_FAIL     = "superv_fail";
    String TAMPER          = "tamper";

    /**
     * Rows missing the index, device, id or type are skipped on insert without error. A repeated
     * index for the same device is ignored and the stored row stays. signal_level has no default
     * and is null until written.
     */
    String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                PIN_PAD_INDEX     + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
                DEVICE_ID_FKEY    + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                PIN_PAD_ID        + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                PIN_PAD_TYPE      + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                AC_FAIL           + " INTEGER DEFAULT 0, " +
                LOW_BATT          + " INTEGER DEFAULT 0, " +
                PANEL_SEQ_SYNC    + " INTEGER DEFAULT 0, " +
                POWER_UP          + " INTEGER DEFAULT 0, " +
                REC_SUP_FAIL      + " INTEGER DEFAULT 0, " +
                SIGNAL_LEVEL      + " NUMBER, " +
                SEQ_SYNC          + " INTEGER DEFAULT 0, " +
                SUPERV_FAIL       + " INTEGER DEFAULT 0, " +
                TAMPER            + " INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (" + PIN_PAD_INDEX + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE" +
            ")";
}
