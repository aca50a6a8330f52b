/*
 * Declares a table of notification settings for each device. It holds current and desired push and
 * event values, an event type, a device type id and an is-new flag.
 */
package com.telvilix.content;

import android.net.Uri;

public interface NotificationsTable {

	public static final Uri CONTENT_URI = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/notifications");
	public static final String TABLE_NAME = "notifications";
	/**
	 * NOTIF_ID is the "_id" column, declared TEXT rather than an integer.
	 */
	public static final String NOTIF_ID = "_id";
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	public static final String PUSH_ENABLED = "push_enabled";
	public static final String DESIRED_PUSH = "desired_push";
	public static final String EVENT = "event";
	public static final String DESIRED_EVENT = "desired_event";
	public static final String EVENT_TYPE = "event_type";
	public static final String DEVICE_TYPE_ID = "device_type_id";
	public static final String ACTION = "action";
	public static final String IS_NEW = "is_new";

	/**
	 * DEVICE_ID_FKEY, EVENT_TYPE and DEVICE_TYPE_ID must be non-null, or the insert is dropped.
	 * EVENT and ACTION default to '{}' rather than NULL, so two rows that omit EVENT but share
	 * device, event type and device type collide under the UNIQUE clause, and the second is
	 * ignored. DESIRED_PUSH and DESIRED_EVENT stay null until set.
	 */
	public final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ NOTIF_ID + " TEXT PRIMARY_KEY, "
			+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ PUSH_ENABLED + " INTEGER DEFAULT 0, "
			+ DESIRED_PUSH + " TEXT, "
			+ EVENT + " TEXT DEFAULT '{}', "
			+ DESIRED_EVENT + " TEXT, "
			+ EVENT_TYPE + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ DEVICE_TYPE_ID + " INTEGER NOT NULL ON CONFLICT IGNORE, "
			+ ACTION + " TEXT DEFAULT '{}', "
			+ IS_NEW + " INTEGER DEFAULT 0, "
			+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES devices"
				+ " (device_id) ON DELETE CASCADE "
			+ "UNIQUE (" + DEVICE_ID_FKEY + ", " + EVENT_TYPE + ", " + EVENT + ", " + DEVICE_TYPE_ID + ") ON CONFLICT IGNORE)";

}
