/*
 * Column names, content URI and CREATE TABLE SQL for per-dealer branding rows. The SQL keeps at
 * most one row per dealer id, and the text columns hold names, contact data, colors and image
 * locations.
 */
package com.telvilix.content;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public interface BrandingTable {

    String TABLE_NAME = "branding";
    /**
     * The URI joins the content scheme, the app's system-content authority and the table name, so
     * the provider must route the path "branding" to this table.
     */
    Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://com.safehomesecurityinc.android.SYSTEM_CONTENT/" + TABLE_NAME);

    String ROW_ID = BaseColumns._ID;
    String DEALER_ID = "dealer_id";
    String SHORT_NAME = "short_name";
    String LONG_NAME = "long_name";
    String PHONE = "phone";
    String PRIMARY_COLOR = "primary_color";
    String SECONDARY_COLOR = "secondary_color";
    String CONTACT_NAME = "contact_name";
    String CONTACT_EMAIL = "contact_email";
    String SUPPORT_URL = "support_url";
    /**
     * This flag and the other INTEGER flags default to 0, so a row inserted without them reads as
     * off.
     */
    String ENABLED = "enabled";
    String SPLASH_ENABLED = "splash_enabled";
    String SPLASH_BG = "splash_bg";
    String IMAGE_SPLASH = "image_splash";
    String IMAGE_URL = "image_url";
    String LOGO_BORDER = "logo_border";
    String LOGO_URL = "logo_url";
    String KEYPAD_LOGO_ENABLED = "keypad_logo_enabled";

    /**
     * DEALER_ID is NOT NULL and UNIQUE, both with ON CONFLICT IGNORE, so an insert with a null or
     * repeated dealer id is silently dropped and leaves the existing row as it was; COLLATE NOCASE
     * makes comparisons on the name columns ignore letter case.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DEALER_ID + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
            + SHORT_NAME + " TEXT COLLATE NOCASE, "
            + LONG_NAME + " TEXT COLLATE NOCASE, "
            + PHONE + " TEXT, "
            + PRIMARY_COLOR + " TEXT, "
            + SECONDARY_COLOR + " TEXT, "
            + CONTACT_NAME + " TEXT COLLATE NOCASE, "
            + CONTACT_EMAIL + " TEXT, "
            + SUPPORT_URL + " TEXT, "
            + ENABLED + " INTEGER DEFAULT 0, "
            + SPLASH_ENABLED + " INTEGER DEFAULT 0, "
            + SPLASH_BG + " TEXT, "
            + IMAGE_SPLASH + " INTEGER DEFAULT 0, "
            + IMAGE_URL + " TEXT, "
            + LOGO_BORDER + " TEXT, "
            + LOGO_URL + " TEXT, "
            + KEYPAD_LOGO_ENABLED + " INTEGER DEFAULT 0"
            + ")";
}
