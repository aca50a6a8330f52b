/*
 * Declares a table of user accounts holding identity fields from an API response, a current-user
 * flag, user types, phone numbers and a postal address.
 */
package com.telvilix.content;

import android.net.Uri;

public interface UsersTable
{
	public static final Uri CONTENT_URI = Uri.parse("content://com.safehomesecurityinc.android.SYSTEM_CONTENT/users");
	
	public static final String TABLE_NAME = "users";
	public static final String ROW_ID = "_id";	
	//api return elements
	public static final String USER = "user";
	public static final String API_PARENT_ID = "parent_id";
	public static final String API_FIRST_NAME = "first_name";
	public static final String API_LAST_NAME = "last_name";
	public static final String API_DEALER_ID = "dealer_id";
	public static final String API_EMAIL = "email";
	/**
	 * API_ID is unique with IGNORE but nullable, so any number of rows may lack it, since SQLite
	 * treats NULLs as distinct.
	 */
	public static final String API_ID = "api_id";
	
	public static final String LAST_LOGIN = "last_login";
	/**
	 * Stored as the column "current", INTEGER DEFAULT 0.
	 */
	public static final String CURRENT_USER = "current";
	public static final String USER_TYPE = "user_type";
	public static final String USER_TYPE_ALT = "user_type_alt";
	
	public static final String PRIME_PHONE = "prime_phone";
	public static final String CELL_PHONE = "cell_phone";
	public static final String SECOND_PHONE = "second_phone";
	
	public static final String STREET_NUMBER = "street_number";
	public static final String ADDR_LINE_1 = "addr_line_1";	
	public static final String ADDR_LINE_2 = "addr_line_2";	
	public static final String CITY = "city";
	public static final String STATE = "state";
	public static final String ZIP_CODE = "zip_code";
	
	/**
	 * UPDATED defaults to 1, unlike CURRENT_USER and USER_TYPE, which default to 0, so a freshly
	 * inserted row reads 1 here until code changes it.
	 */
	public static final String UPDATED = "updated";
	
	/**
	 * Without an explicit modifier, an interface field is still public static final. The name and
	 * address columns use NOCASE for comparison, while the phone columns use the default binary
	 * collation.
	 */
	final static String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
	    + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
	    + USER + " TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE UNIQUE ON CONFLICT IGNORE, "
		+ API_ID + " TEXT UNIQUE ON CONFLICT IGNORE, "
		+ API_FIRST_NAME + " TEXT COLLATE NOCASE, "
		+ API_LAST_NAME + " TEXT COLLATE NOCASE, "
		+ API_DEALER_ID + " TEXT, "
		+ API_EMAIL + " TEXT, "
		+ LAST_LOGIN + " TEXT, "
	    + CURRENT_USER + " INTEGER DEFAULT 0, "
	    + USER_TYPE + " INTEGER DEFAULT 0, "
	    + USER_TYPE_ALT + " TEXT COLLATE NOCASE, "
	    + API_PARENT_ID + " TEXT, "
	    + CELL_PHONE + " TEXT, "
	    + PRIME_PHONE + " TEXT, "
	    + SECOND_PHONE + " TEXT, "
	    + STREET_NUMBER + " TEXT COLLATE NOCASE, "
	    + ADDR_LINE_1 + " TEXT COLLATE NOCASE, "
	    + ADDR_LINE_2 + " TEXT COLLATE NOCASE, "
	    + CITY + " TEXT COLLATE NOCASE, "
	    + STATE + " TEXT COLLATE NOCASE, "
	    + ZIP_CODE + " TEXT COLLATE NOCASE, "
	    + UPDATED + " INTEGER DEFAULT 1)";
}
