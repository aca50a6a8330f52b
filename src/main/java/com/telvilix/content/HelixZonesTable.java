/*
 * Describes the SQLite table of zones kept per device: the table name, three content URIs, the
 * column-name constants, and the CREATE_TABLE statement that creates every declared column. Most
 * state and configuration columns are INTEGER flags defaulting to 0; three default to 1, one to
 * -1, and several TEXT columns have no default and are null until written. A row belongs to its
 * device through device_id_fkey, and zone_index keeps it unique within that device.
 */
package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * CREATE_TABLE adds a tags column by literal name, defaulting to '[]'.
 */
public interface HelixZonesTable
    extends Taggable
{
    String TABLE_NAME                   = "helix_zones";
    Uri    CONTENT_URI                  = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/" + TABLE_NAME);
    /**
     * Appends the path segment "deviceId" to CONTENT_URI, giving a distinct URI that a provider's
     * URI matcher can route separately from the plain table URI.
     */
    Uri    CONTENT_URI_DEVICE_ZONES     = Uri.withAppendedPath(CONTENT_URI, "deviceId");
    /**
     * Appends the path segment "no_notice" to CONTENT_URI, giving another separately routable URI
     * for the same table.
     */
    Uri    CONTENT_URI_NO_NOTICE        = Uri.withAppendedPath(CONTENT_URI, "no_notice");

    /**
     * _id here is INTEGER NOT NULL but neither primary key nor unique, so it does not alias rowid
     * and two rows may share it. Per-device identity comes from zone_index.
     */
    String ROW_ID                       = BaseColumns._ID;
    /**
     * TEXT that must match devices.device_id when foreign keys are enforced; deleting the device
     * cascades to its zones. A null value makes the insert be skipped.
     */
    String DEVICE_ID_FKEY               = "device_id_fkey";
    /**
     * Nullable INTEGER with no default. SQLite treats nulls as distinct under UNIQUE, so rows
     * without a zone index are never merged by the (zone_index, device) rule. A second row with,
     * say, index 3 for the same device is skipped.
     */
    String ZONE_INDEX                   = "zone_index";

    String INPUT_INDEX                  = "input_index";
    String SUPERVISORY_RECEIVED         = "supervisory_received";
    String ALARM                        = "alarm";
    String OPEN                         = "open";
    String TAMPER                       = "tamper";
    String TAMPER_ALARM                 = "tamper_alarm";
    String LOW_BATTERY_TROUBLE          = "low_battery_trouble";
    String AC_FAIL                      = "ac_fail";
    String TEST_BUTTON                  = "test_button";
    /**
     * DEVICE_TYPE is TEXT with no default, DEVICE_TYPE_DATA is an INTEGER defaulting to 0, and
     * DEVICE_DATA is TEXT starting as '{}'.
     */
    String DEVICE_TYPE                  = "device_type";
    String DEVICE_TYPE_DATA             = "device_type_data";
    String DEVICE_DATA                  = "device_data";
    String ZONE_SOURCE                  = "zone_source";
    /**
     * One of three columns defaulting to 1, along with LOW_BATTERY_DETECT_ENABLED and
     * TAMPER_DETECTION_ENABLED. A row inserted without them stores 1 in each.
     */
    String BYPASS_ALLOWED               = "bypass_allowed";
    String BYPASSED                     = "bypassed";
    /**
     * Defaults to -1 while BYPASSED defaults to 0, so a desired state that was never written reads
     * differently from one set to 0.
     */
    String DESIRED_BYPASSED             = "desired_bypassed";
    String ALARM_MEMORY                 = "alarm_memory";
    String RESTORAL_REPORT_NEEDED       = "restoral_report_needed";
    /**
     * The column is named "name" and compares with NOCASE, so lookups and sorting ignore the case
     * of ASCII letters.
     */
    String ZONE_NAME                    = "name";
    /**
     * SUPERVISION_TYPE, ALARM_TYPE, ENTRY_DELAY_TYPE and SIREN_TYPE are TEXT columns with no
     * default, so each reads as null until written. ENTRY_DELAY itself is an INTEGER defaulting to
     * 0.
     */
    String SUPERVISION_TYPE             = "supervision_type";
    String ALARM_TYPE                   = "alarm_type";
    String LOW_BATTERY_DETECT_ENABLED   = "low_battery_detect_enabled";
    String TAMPER_DETECTION_ENABLED     = "tamper_detection_enabled";
    String ALARM_REPORT_DELAY_ENABLED   = "alarm_report_delay_enabled";
    String ENTRY_DELAY                  = "entry_delay";
    String ENTRY_DELAY_TYPE             = "entry_delay_type";
    String ZONE_INACTIVE                = "zone_inactive";
    String SIREN_TYPE                   = "siren_type";
    /**
     * REPORT_CODE and SWINGER_BYPASS_THRESHOLD are INTEGER values, not flags, yet they also
     * default to 0.
     */
    String REPORT_CODE                  = "report_code";
    String SUPERVISORY_TROUBLE          = "supervisory_trouble";
    String NORMALLY_OPEN                = "normally_open";
    String MOMENTARY_OPEN               = "momentary_open";
    String FIRE_ALARM_VERIFY            = "fire_alarm_verify";
    /**
     * INTEGER defaulting to 0 here, whereas the fob, pin-pad, siren and mobile-device tables
     * declare signal_level as NUMBER with no default.
     */
    String SIGNAL_LEVEL                 = "signal_level";
    String SWINGER_BYPASS_THRESHOLD     = "swinger_bypass_threshold";
    String PROTESTING                   = "protesting";
    String CROSS_ZONING_ENABLED         = "cross_zoning_enabled";
    String SENSOR_MALFUNCTION_TROUBLE   = "sensor_malfunction_trouble";
    String SENSOR_EOL_TROUBLE           = "sensor_eol_trouble";
    String AUTO_BYPASS_ENABLED          = "auto_bypass_enabled";
    String CHIME_OPEN                   = "chime_open";
    String CHIME_CLOSE                  = "chime_close";
    String GENERAL_TROUBLE              = "general_trouble";
    /**
     * Eight level flags numbered 0 to 7, each an INTEGER defaulting to 0.
     */
    String ACTIVE_LEVEL_0               = "active_level_0";
    String ACTIVE_LEVEL_1               = "active_level_1";
    String ACTIVE_LEVEL_2               = "active_level_2";
    String ACTIVE_LEVEL_3               = "active_level_3";
    String ACTIVE_LEVEL_4               = "active_level_4";
    String ACTIVE_LEVEL_5               = "active_level_5";
    String ACTIVE_LEVEL_6               = "active_level_6";
    String ACTIVE_LEVEL_7               = "active_level_7";

    /**
     * Declared apart from the other columns but created in the same statement, each as an INTEGER
     * defaulting to 0.
     */
    String SEQ_NUM_OUT_OF_SYNC        = "seq_num_out_of_sync";
    String FOLLOWER_ZONE              = "follower_zone";
    String LOW_TEMP                   = "low_temp";
    String HIGH_TEMP                  = "high_temp";
    String NANO_LOW_TEMP              = "nano_low_temp";

    /**
     * Because of IF NOT EXISTS, a column added to this statement does not appear in a table
     * created earlier on the same database. _id and device_id_fkey must be non-null, or the insert
     * is skipped without an error.
     */
    String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
            ROW_ID                      + " INTEGER NOT NULL ON CONFLICT IGNORE, " +
            DEVICE_ID_FKEY              + " TEXT NOT NULL ON CONFLICT IGNORE, " +

            ACTIVE_LEVEL_0              + " INTEGER DEFAULT 0, " +
            ACTIVE_LEVEL_1              + " INTEGER DEFAULT 0, " +
            ACTIVE_LEVEL_2              + " INTEGER DEFAULT 0, " +
            ACTIVE_LEVEL_3              + " INTEGER DEFAULT 0, " +
            ACTIVE_LEVEL_4              + " INTEGER DEFAULT 0, " +
            ACTIVE_LEVEL_5              + " INTEGER DEFAULT 0, " +
            ACTIVE_LEVEL_6              + " INTEGER DEFAULT 0, " +
            ACTIVE_LEVEL_7              + " INTEGER DEFAULT 0, " +
            AC_FAIL                     + " INTEGER DEFAULT 0, " +
            ALARM                       + " INTEGER DEFAULT 0, " +
            ALARM_MEMORY                + " INTEGER DEFAULT 0, " +
            ALARM_REPORT_DELAY_ENABLED  + " INTEGER DEFAULT 0, " +
            ALARM_TYPE                  + " TEXT, " +
            AUTO_BYPASS_ENABLED         + " INTEGER DEFAULT 0, " +
            BYPASS_ALLOWED              + " INTEGER DEFAULT 1, " +
            BYPASSED                    + " INTEGER DEFAULT 0, " +
            CHIME_CLOSE                 + " INTEGER DEFAULT 0, " +
            CHIME_OPEN                  + " INTEGER DEFAULT 0, " +
            CROSS_ZONING_ENABLED        + " INTEGER DEFAULT 0, " +
            DESIRED_BYPASSED            + " INTEGER DEFAULT -1, " +
            DEVICE_TYPE                 + " TEXT, " +
            DEVICE_TYPE_DATA            + " INTEGER DEFAULT 0, " +
            DEVICE_DATA                 + " TEXT DEFAULT '{}', " +
            ENTRY_DELAY                 + " INTEGER DEFAULT 0, " +
            ENTRY_DELAY_TYPE            + " TEXT, " +
            FIRE_ALARM_VERIFY           + " INTEGER DEFAULT 0, " +
            FOLLOWER_ZONE               + " INTEGER DEFAULT 0, " +
            GENERAL_TROUBLE             + " INTEGER DEFAULT 0, " +
            HIGH_TEMP                   + " INTEGER DEFAULT 0, " +
            INPUT_INDEX                 + " INTEGER DEFAULT 0, " +
            LOW_BATTERY_DETECT_ENABLED  + " INTEGER DEFAULT 1, " +
            LOW_BATTERY_TROUBLE         + " INTEGER DEFAULT 0, " +
            LOW_TEMP                    + " INTEGER DEFAULT 0, " +
            MOMENTARY_OPEN              + " INTEGER DEFAULT 0, " +
            ZONE_NAME                   + " TEXT COLLATE NOCASE, " +
            NANO_LOW_TEMP               + " INTEGER DEFAULT 0, " +
            NORMALLY_OPEN               + " INTEGER DEFAULT 0, " +
            OPEN                        + " INTEGER DEFAULT 0, " +
            PROTESTING                  + " INTEGER DEFAULT 0, " +
            REPORT_CODE                 + " INTEGER DEFAULT 0, " +
            RESTORAL_REPORT_NEEDED      + " INTEGER DEFAULT 0, " +
            SENSOR_EOL_TROUBLE          + " INTEGER DEFAULT 0, " +
            SENSOR_MALFUNCTION_TROUBLE  + " INTEGER DEFAULT 0, " +
            SUPERVISORY_TROUBLE         + " INTEGER DEFAULT 0, " +
            SEQ_NUM_OUT_OF_SYNC         + " INTEGER DEFAULT 0, " +
            SIREN_TYPE                  + " TEXT, " +
            SUPERVISION_TYPE            + " TEXT, " +
            SIGNAL_LEVEL                + " INTEGER DEFAULT 0, " +
            SUPERVISORY_RECEIVED        + " INTEGER DEFAULT 0, " +
            SWINGER_BYPASS_THRESHOLD    + " INTEGER DEFAULT 0, " +
            "tags"                      + " TEXT DEFAULT '[]', " +
            TAMPER                      + " INTEGER DEFAULT 0, " +
            TAMPER_ALARM                + " INTEGER DEFAULT 0, " +
            TAMPER_DETECTION_ENABLED    + " INTEGER DEFAULT 1, " +
            TEST_BUTTON                 + " INTEGER DEFAULT 0, " +
            ZONE_INACTIVE               + " INTEGER DEFAULT 0, " +
            ZONE_SOURCE                 + " INTEGER DEFAULT 0, " +
            ZONE_INDEX                  + " INTEGER, " +
            "FOREIGN KEY (device_id_fkey) REFERENCES devices (device_id) ON DELETE CASCADE, " +
            "UNIQUE (" + ZONE_INDEX + ", " + DEVICE_ID_FKEY + ") ON CONFLICT IGNORE" +
            ")";
}
