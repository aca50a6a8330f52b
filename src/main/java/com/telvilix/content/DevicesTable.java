/*
 * Column names, content URIs and CREATE TABLE SQL for device rows keyed by the unique DEVICE_ID
 * text. CamerasTable and DeviceUsersTable both reference DEVICE_ID with ON DELETE CASCADE, so
 * deleting a device here can remove their rows too. Most status flags and LED columns are integers
 * that default to 0.
 */
package com.telvilix.content;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Metadata about the device.
 */
public interface DevicesTable extends Taggable {

    String TABLE_NAME = "devices";
    Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://com.safehomesecurityinc.android.SYSTEM_CONTENT/" + TABLE_NAME);
    /**
     * The main URI with the path segment "no_notice" appended, so the provider must match it as a
     * separate path from CONTENT_URI.
     */
    Uri CONTENT_URI_NO_NOTICE = Uri.withAppendedPath(CONTENT_URI, "no_notice");

    String ROW_ID = BaseColumns._ID;
    String DEVICE_ID = "device_id";
    String AUTO_CFG = "auto_cfg";
    String PROGRAM_ID = "program_id";
    /**
     * Unlike the snake_case columns, this column's name is camelCase, so it should be referred to
     * through the constant.
     */
    String VERSION_ID = "versionId";
    String ONLINE = "online";
    String SUSPENDED = "suspended";
    String TIMEZONE = "timezone";
    String MAC = "mac";
    String BT_ADDRESS = "bt_address";
    String CANCEL_CONFIRM = "cancel_confirm";
    String CHAT_MESSAGES = "chat_messages";
    String HOME_AUTOMATION = "home_automation";
    String INTERACTIVE = "interactive";
    String NOTIFICATIONS = "notifications";
    String IP_ADDRESS = "ip_address";
    String NAME = "name";
    /**
     * LCD_TOP and LCD_BOTTOM are plain TEXT with no default, so they are NULL until set.
     */
    String LCD_TOP = "lcd_top";
    String LCD_BOTTOM = "lcd_bottom";
    String LED_ARMED = "led_armed";
    String LED_BYPASS = "led_bypass";
    String LED_CHIME = "led_chime";
    String LED_CANCEL = "led_cancel";
    String LED_EXIT = "led_exit";
    String LED_FIRE = "led_fire";
    String LED_POWER = "led_power";
    String LED_READY = "led_ready";
    String LED_STAY = "led_stay";
    String LED_TROUBLE = "led_trouble";
    String ACCESSED = "accessed";

    /**
     * DEVICE_ID is NOT NULL and UNIQUE with ON CONFLICT IGNORE, so an insert that repeats an
     * existing device id is dropped and leaves the stored row unchanged; HOME_AUTOMATION,
     * INTERACTIVE and NOTIFICATIONS default to 1, the other integer columns to 0, and TAGS to
     * '[]'.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + DEVICE_ID + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE, "
            + AUTO_CFG + " INTEGER DEFAULT 0, "
            + PROGRAM_ID + " INTEGER DEFAULT 0, "
            + VERSION_ID + " INTEGER DEFAULT 0, "
            + ONLINE + " INTEGER DEFAULT 0, "
            + SUSPENDED + " INTEGER DEFAULT 0, "
            + TIMEZONE + " TEXT, "
            + MAC + " TEXT, "
            + BT_ADDRESS + " TEXT, "
            + CANCEL_CONFIRM + " INTEGER DEFAULT 0, "
            + CHAT_MESSAGES + " INTEGER DEFAULT 0, "
            + HOME_AUTOMATION + " INTEGER DEFAULT 1, "
            + INTERACTIVE + " INTEGER DEFAULT 1, "
            + NOTIFICATIONS + " INTEGER DEFAULT 1, "
            + IP_ADDRESS + " TEXT, "
            + NAME + " TEXT COLLATE NOCASE, "
            + LCD_TOP + " TEXT, "
            + LCD_BOTTOM + " TEXT, "
            + LED_ARMED + " INTEGER DEFAULT 0, "
            + LED_BYPASS + " INTEGER DEFAULT 0, "
            + LED_CHIME + " INTEGER DEFAULT 0, "
            + LED_CANCEL + " INTEGER DEFAULT 0, "
            + LED_EXIT + " INTEGER DEFAULT 0, "
            + LED_FIRE + " INTEGER DEFAULT 0, "
            + LED_POWER + " INTEGER DEFAULT 0, "
            + LED_READY + " INTEGER DEFAULT 0, "
            + LED_STAY + " INTEGER DEFAULT 0, "
            + LED_TROUBLE + " INTEGER DEFAULT 0, "
            + ACCESSED + " INTEGER DEFAULT 0, "
            + TAGS + " TEXT DEFAULT '[]'"
            + ")";
}
