/*
 * Declares a table of user code slots for each node in zwave_devices, keyed by device, node and
 * user id, with the code and its status.
 */
package com.telvilix.content;

import android.net.Uri;

public interface ZWaveDeviceUserCodesTable {
	public static final Uri CONTENT_URI = Uri.parse(
			"content://com.safehomesecurityinc.android.SYSTEM_CONTENT/zwave_device_user_codes");

	public static final String TABLE_NAME = "zwave_device_user_codes";
	public static final String ROW_ID = "_id";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String ZWAVE_NODE_ID_FKEY = "zwave_node_id_fkey";
	// ZWaveDevicesTable._ID
	public static final String USER_ID = "user_id";
	/**
	 * USER_CODE is nullable TEXT, so a slot row can exist with a status but no code.
	 */
	public static final String USER_CODE = "user_code";
	/**
	 * USER_STATUS is required; an insert without it is dropped.
	 */
	public static final String USER_STATUS = "user_status";

	/**
	 * The composite foreign key (node, device) points at zwave_devices(_id, device_id_fkey), so
	 * when foreign keys are enabled, deleting that node or its device deletes its codes. The
	 * UNIQUE clause keeps one row per user id on each node; inserting user 3 again is ignored, so
	 * a changed code must be written with an update.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ ZWAVE_NODE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ USER_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ USER_CODE + " TEXT, "
			+ USER_STATUS + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices"
				+ " (device_id) ON DELETE CASCADE, "
			+ "FOREIGN KEY (" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ") REFERENCES zwave_devices"
			+ " (_id, device_id_fkey) ON DELETE CASCADE, "
			+ "UNIQUE " + "(" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ", " + USER_ID + ") ON CONFLICT IGNORE)";
}
