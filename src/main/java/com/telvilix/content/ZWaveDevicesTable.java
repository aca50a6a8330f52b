package com.telvilix.content;

import android.net.Uri;

/**
 * The <code>ZWaveDevicesTable</code> are all of the Z-Wave devices that are associated with a parent
 * account and/or devices.
 */
public interface ZWaveDevicesTable extends Taggable {

	/**
	 * The name of this <code>Table</code>.
	 */
	String TABLE_NAME = "zwave_devices";

	/**
	 * The {@link Uri} that points to the root of the <code>Table</code>.
	 */
	Uri CONTENT_URI = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/" + TABLE_NAME);

    /**
     * The {@link Uri} for the Z-Wave devices that are not lights, locks or thermostats.
     */
    Uri CONTENT_URI_OTHER = Uri.withAppendedPath(CONTENT_URI, "other");

    /**
     * The {@link Uri} for the Z-Wave lights.
     */
    Uri CONTENT_URI_LIGHTS = Uri.withAppendedPath(CONTENT_URI, "lights");

    /**
     * The {@link Uri} for the Z-Wave locks.
     */
    Uri CONTENT_URI_LOCKS = Uri.withAppendedPath(CONTENT_URI, "locks");

    /**
     * The {@link Uri} for the Z-Wave thermostats.
     */
    Uri CONTENT_URI_THERMOSTATS = Uri.withAppendedPath(CONTENT_URI, "thermostats");

    /**
     * The node id of this Z-Wave device, unique together with {@link #DEVICE_ID_FKEY}.
     */
    String NODE_ID = "_id";

	/**
	 * The reference to primary key of the associated device in the device id
	 * column of {@link DevicesTable}.
	 */
    String DEVICE_ID_FKEY = "device_id_fkey";

	/**
	 * The friendly name assigned to this device by the user. This value can be <code>null</code>.
	 */
	String FRIENDLY_NAME = "friendly_name";

    /**
     * Rows are keyed by NODE_ID together with DEVICE_ID_FKEY. The UNIQUE clause in CREATE_TABLE
     * uses ON CONFLICT IGNORE, so inserting a pair that already exists keeps the stored row and
     * drops the new one instead of failing.
     */
    String BASIC_TYPE = "basic_type";

    String GENERIC_TYPE = "generic_type";

    String SPECIFIC_TYPE = "specific_type";

	/**
	 * The state, command and error columns are plain TEXT with no default, so the schema does not
	 * check what they hold.
	 */
	String STATE_DATA = "state_data";

    String DESIRED_STATE_DATA = "desired_state_data";

    String STATIC_STATE_DATA = "static_state_data";

    String COMMAND_DATA = "command_data";

    /**
     * Rows lacking a node or device id are skipped without error because of NOT NULL ON CONFLICT
     * IGNORE. Deleting the parent devices row cascades to its Z-Wave rows, and new rows start with
     * '[]' in tags.
     */
    String ERROR_DATA = "error_data";

	/**
	 * The SQL command to create this <code>Table</code>.
	 */
	String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + NODE_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, " + DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, " +
            FRIENDLY_NAME + " TEXT COLLATE NOCASE, " + BASIC_TYPE + " TEXT, " + GENERIC_TYPE + " TEXT, " + SPECIFIC_TYPE + " TEXT, " + STATE_DATA + " TEXT, " +
            DESIRED_STATE_DATA + " TEXT, " + STATIC_STATE_DATA + " TEXT, " + COMMAND_DATA + " TEXT, " + ERROR_DATA + " TEXT, " + "tags" + " " + "TEXT DEFAULT '[]'" + ", " +
            "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES " + "devices" + " (" + "device_id" + ") ON DELETE CASCADE, " + "UNIQUE (" + NODE_ID + ", " + DEVICE_ID_FKEY +
            ") ON CONFLICT IGNORE)";
}
