/*
 * Declares the schema of a table of network devices keyed by MAC address, with descriptive text, a
 * last-seen number and a services list.
 */
package com.telvilix.content;

import android.net.Uri;

public interface MACDevicesTable {

	public static final Uri CONTENT_URI = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/mac_devices");

	public static final String TABLE_NAME = "mac_devices";

	public static final String ROW_ID = "_id";
	public static final String MAC_ADDRESS = "macAddress";
	public static final String NAME = "name";

	public static final String DESCRIPTION = "description";
	public static final String LAST_SEEN = "lastSeen";
	public static final String LOCATION = "location";
	public static final String MANUFACTURER = "manufacturer";
	public static final String SERVICES = "services";

	/**
	 * MAC_ADDRESS uses NOCASE and is unique with IGNORE, so "AA:BB" and "aa:bb" count as one
	 * device and the second insert is dropped. IPDevicesTable's foreign key points at this column,
	 * and SQLite requires a parent key to be unique. SERVICES defaults to '[]'.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ ROW_ID + " INTEGER PRIMARY KEY, "
			+ MAC_ADDRESS + " TEXT COLLATE NOCASE NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
			+ NAME + " TEXT COLLATE NOCASE, "
			+ DESCRIPTION + " TEXT COLLATE NOCASE, "
			+ LAST_SEEN + " INTEGER DEFAULT 0, "
			+ LOCATION + " TEXT COLLATE NOCASE, "
			+ MANUFACTURER + " TEXT COLLATE NOCASE, "
			+ SERVICES + " TEXT DEFAULT '[]')";

}
