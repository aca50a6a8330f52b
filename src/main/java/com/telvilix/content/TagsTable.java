/*
 * Declares a table of named tags, each optionally bound to a device, with a tags list and a sort
 * value.
 */
package com.telvilix.content;

import android.net.Uri;

public interface TagsTable extends Taggable {

	public static final Uri CONTENT_URI = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/tags");

	public static final String TABLE_NAME = "tags";
	public static final String ROW_ID = "_id";
	public static final String TAG_NAME = "tag_name";
	// foreign key
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String SORT_ORDER = "sort";

	/**
	 * ROW_ID is a TEXT primary key, so the inserter supplies the ids. TAG_NAME uses NOCASE, so
	 * "Front" and "front" on the same device collide under the UNIQUE pair and the second is
	 * ignored. Rows with a null device are not deduplicated by that pair.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ ROW_ID + " TEXT PRIMARY KEY NOT NULL ON CONFLICT IGNORE, "
			+ TAG_NAME + " TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE, "
			+ DEVICE_ID_FKEY + " TEXT, "
			+ "tags TEXT DEFAULT '[]', "
			+ SORT_ORDER + " INTEGER DEFAULT 1, "
			+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices"
				+ " (device_id) ON DELETE CASCADE, "
			+ "UNIQUE (" + ROW_ID + ") ON CONFLICT IGNORE, "
			+ "UNIQUE (" + DEVICE_ID_FKEY + ", " + TAG_NAME + ") ON CONFLICT IGNORE)";

}
