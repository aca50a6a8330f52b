/*
 * Describes the SQLite table of mobile devices kept per device, with its content URI, column-name
 * constants and the CREATE_TABLE statement built from them. Callers use the constants as
 * projection and ContentValues keys, so each constant's value is the column name stored on disk.
 */
package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

public interface HelixMobileDevicesTable
{
    String TABLE_NAME           = "helix_mobile_devices";
    Uri    CONTENT_URI          = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/" + TABLE_NAME);

    String MOB_DEV_INDEX        = "mob_dev_index";
    /**
     * Separate from MOB_DEV_HW_ID, which takes the _id name; this column is an INTEGER that must
     * not be null.
     */
    String MOB_DEV_ID           = "mob_device_id";
    String DEVICE_ID_FKEY       = "device_id_fkey";
    /**
     * Holds the _id column as TEXT. The schema places no uniqueness on it, so the same hardware id
     * can be stored under two indexes of one device.
     */
    String MOB_DEV_HW_ID        = BaseColumns._ID;
    String MOB_DEV_TYPE         = "mob_dev_type";
    /**
     * Nullable and compared with NOCASE, so "Phone" and "phone" match in WHERE clauses and sort
     * together.
     */
    String MOB_DEV_NAME         = "mob_dev_name";
    String MOB_DEV_FW_VER       = "mob_dev_fw_version";
    String MOB_DEV_HW_VER       = "mob_dev_hw_version";
    String MOB_DEV_VAR          = "mob_dev_variant";
    String AC_FAIL              = "ac_fail";
    String KEY_TAMPER           = "key_tamper";
    String LOW_BATT             = "low_batt";
    String OFFSITE              = "offsite_up";
    String POWER_UP             = "power_up";
    /**
     * Declared NUMBER, which gives numeric affinity: text that looks like a number is stored as a
     * number. The value is null when not supplied.
     */
    String RAW_DATA             = "raw_data";
    String REED_SW_OPEN         = "read_sw_open";
    String SEQ_SYNC             = "seq_sync";
    String SIGNAL_LEVEL         = "signal_level";
    String SUPERV_FAIL          = "superv_fail";
    String TAMPER               = "tamper";

    /**
     * An insert is dropped without an error when index, id, device, hardware id or type is null.
     * Only the pair of index and device is unique, so a second row with the same index for the
     * same device is ignored and the first remains. Versions and flags default to 0.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                MOB_DEV_INDEX         + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
                MOB_DEV_ID            + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
                DEVICE_ID_FKEY        + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                MOB_DEV_HW_ID         + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                MOB_DEV_TYPE          + " TEXT NOT NULL ON CONFLICT IGNORE, " +
                MOB_DEV_NAME          + " TEXT COLLATE NOCASE, " +
                MOB_DEV_FW_VER        + " INTEGER DEFAULT 0, " +
                MOB_DEV_HW_VER        + " INTEGER DEFAULT 0, " +
                MOB_DEV_VAR           + " INTEGER DEFAULT 0, " +
                AC_FAIL               + " INTEGER DEFAULT 0, " +
                KEY_TAMPER            + " INTEGER DEFAULT 0, " +
                LOW_BATT              + " INTEGER DEFAULT 0, " +
                OFFSITE               + " INTEGER DEFAULT 0, " +
                POWER_UP              + " INTEGER DEFAULT 0, " +
                RAW_DATA              + " NUMBER, " +
                REED_SW_OPEN          + " INTEGER DEFAULT 0, " +
                SEQ_SYNC              + " INTEGER DEFAULT 0, " +
                SIGNAL_LEVEL          + " NUMBER, " +
                SUPERV_FAIL           + " INTEGER DEFAULT 0, " +
                TAMPER                + " INTEGER DEFAULT 0, " +
                "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
                "UNIQUE (" + MOB_DEV_INDEX + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE" +
            ")";
}
