/*
 * Declares a table that stores one sound URI per device, category and event.
 */
package com.telvilix.content;

import android.net.Uri;

public interface NotificationSoundsTable {

	public static final Uri CONTENT_URI = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/notification_sounds");
	public final static String TABLE_NAME = "notification_sounds";
	public final static String DEVICE_ID_FKEY = "device_id_fkey";
	public final static String CATEGORY = "category";
	public final static String EVENT = "event";
	public final static String SOUND_URI = "sound_uri";

	/**
	 * CATEGORY and SOUND_URI must be non-null, or the insert is dropped. The UNIQUE clause ignores
	 * a repeated (device, category, event), but SQLite treats NULLs as distinct, so rows whose
	 * device or event is null are not deduplicated by it.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
		+ DEVICE_ID_FKEY + " TEXT, "
		+ CATEGORY + " TEXT NOT NULL ON CONFLICT IGNORE, "
		+ EVENT + " TEXT, "
		+ SOUND_URI + " TEXT NOT NULL ON CONFLICT IGNORE, "
		+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices"
			+ " (device_id) ON DELETE CASCADE "
		+ "UNIQUE (" + DEVICE_ID_FKEY + ", " + CATEGORY + ", " + EVENT + ") ON CONFLICT IGNORE)";

}
