/*
 * Declares a table of video clips for each device, with URLs, start and end times, length, size
 * and image links. DEVICE_ID_FKEY references cameras(device_id_fkey), so with foreign keys
 * enabled, deleting a cameras row deletes its clips. Uniqueness comes only from the (device,
 * START_TIME) pair, not from the clip id.
 */
package com.telvilix.content;

import android.net.Uri;

public interface VideoClipsTable {

	/**
	 * CONTENT_URI_CAMERA_CLIPS appends the literal segment text "deviceId" to this URI.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/video_clips");
	/** URI of the form "content://.../video_clips/deviceId" */
	public static final Uri CONTENT_URI_CAMERA_CLIPS = Uri.withAppendedPath(CONTENT_URI, "deviceId");
	
	/* Table and column names */
	public static final String TABLE_NAME = "video_clips";
	/**
	 * CLIP_ID is named "_id" and is NOT NULL TEXT, but it is neither a primary key nor unique, so
	 * two rows may share it.
	 */
	public static final String CLIP_ID = "_id";
	
	// foreign key
	public static final String DEVICE_ID_FKEY = "device_id_fkey";
	
	public static final String DOWNLOAD_URL = "download_url";
	/**
	 * START_TIME defaults to 0, so two clips for one device that both omit it get the same
	 * (device, 0) pair, and the second is dropped.
	 */
	public static final String START_TIME = "start_time";
	public static final String END_TIME = "end_time";
	public static final String EVENT_TYPE = "event_type";
	public static final String LENGTH = "length";
	public static final String MEDIUM_URL = "mediumUrl";
	public static final String RESOLUTION = "resolution";
	public static final String SIZE = "size";
	/**
	 * URL is NOT NULL ON CONFLICT IGNORE, so a clip without it is not inserted, while
	 * DOWNLOAD_URL, MEDIUM_URL, GIF and THUMB may stay null.
	 */
	public static final String URL = "url";
	public static final String GIF = "gif";
	public static final String THUMB = "thumb";

	/* Table create statement */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ CLIP_ID + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ DEVICE_ID_FKEY + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ DOWNLOAD_URL + " TEXT, "
			+ START_TIME + " INTEGER DEFAULT 0, "
			+ END_TIME + " INTEGER DEFAULT 0, "
			+ EVENT_TYPE + " TEXT, "
			+ LENGTH + " INTEGER DEFAULT 0, "
			+ MEDIUM_URL + " TEXT, "
			+ RESOLUTION + " TEXT, "
			+ SIZE + " INTEGER DEFAULT 0, "
			+ URL + " TEXT NOT NULL ON CONFLICT IGNORE, "
			+ GIF + " TEXT, "
			+ THUMB + " TEXT, "
			+ "FOREIGN KEY (" + DEVICE_ID_FKEY + ") REFERENCES cameras"
				+ " (device_id_fkey) ON DELETE CASCADE, "
			+ "UNIQUE (" + DEVICE_ID_FKEY + ", " + START_TIME + ") ON CONFLICT IGNORE)";
	
}
