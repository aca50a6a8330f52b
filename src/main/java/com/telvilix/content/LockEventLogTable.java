/*
 * Declares a table of lock event log entries. Each entry is tied to a row in devices and to a row
 * in zwave_devices through the composite key (node id, device id).
 */
package com.telvilix.content;

import android.net.Uri;

public interface LockEventLogTable {

	public static final Uri CONTENT_URI = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/lock_event_logs");

	public final static String TABLE_NAME = "lock_event_logs";

	public final static String ROW_ID = "_id";

	public final static String RECORD_NUMBER = "record_number";

	// Foreign keys
	public final static String DEVICE_ID_FKEY = "device_id_fkey";
	public final static String ZWAVE_NODE_ID_FKEY = "zwave_node_id_fkey";
	// ZWaveDevicesTable._ID

	public final static String TIMESTAMP = "timestamp";
	public final static String EVENT_DESCRIPTION = "event_desc";
	/**
	 * TIMESTAMP is TEXT and compares as a string, while TIMESTAMP_SORT is an INTEGER that reads 0
	 * when the inserter omits it.
	 */
	public final static String TIMESTAMP_SORT = "timestamp_sort";
	public final static String USER_ID = "user_id";

	/**
	 * Every column except ROW_ID and TIMESTAMP_SORT is NOT NULL ON CONFLICT IGNORE, so an insert
	 * missing any of them is silently dropped. The UNIQUE clause drops a repeat of the same node,
	 * device, timestamp and record number, so importing the same log twice adds only new entries.
	 * With foreign keys enabled, deleting the device or the node row deletes its entries.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ RECORD_NUMBER + " INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ ZWAVE_NODE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ TIMESTAMP + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ EVENT_DESCRIPTION + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ TIMESTAMP_SORT + " INTEGER DEFAULT 0, "
			+ USER_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices"
			+ " (device_id) ON DELETE CASCADE, "
			+ "FOREIGN KEY (" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ") REFERENCES zwave_devices"
			+ " (_id, device_id_fkey) ON DELETE CASCADE, "
			+ "UNIQUE " + "(" + ZWAVE_NODE_ID_FKEY + ", " + DEVICE_ID_FKEY + ", " + TIMESTAMP + ", " + RECORD_NUMBER + ") ON CONFLICT IGNORE)";

}
