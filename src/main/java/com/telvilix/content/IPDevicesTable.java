/*
 * Declares the schema of a table that maps IP addresses to rows of the MAC devices table, keeping
 * a reachable flag for each address.
 */
package com.telvilix.content;

import android.net.Uri;

public interface IPDevicesTable {

	public static final Uri CONTENT_URI = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/ip_devices");

	public static final String TABLE_NAME = "ip_devices";

	public static final String ROW_ID = "_id";
	public static final String IP_ADDRESS = "ipAddress";

	// Foreign key
	public static final String MAC_ADDRESS_FKEY = "macAddress_fkey";

	public final static String REACHABLE = "reachable";

	/**
	 * IP_ADDRESS is unique with IGNORE, so re-inserting a known address keeps the old row. ROW_ID
	 * has no AUTOINCREMENT, so ids of deleted rows can be reused. When foreign keys are enabled,
	 * deleting a MAC row also deletes its addresses.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ ROW_ID + " INTEGER PRIMARY KEY, "
			+ IP_ADDRESS + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
			+ MAC_ADDRESS_FKEY + " TEXT COLLATE NOCASE, "
			+ REACHABLE + " INTEGER DEFAULT 0, "
			+ "FOREIGN KEY (" + MAC_ADDRESS_FKEY + ") REFERENCES " + MACDevicesTable.TABLE_NAME
			+ " (" + MACDevicesTable.MAC_ADDRESS + ") ON DELETE CASCADE)";

}
