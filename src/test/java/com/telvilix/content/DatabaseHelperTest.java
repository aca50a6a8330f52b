/*
 * Checks that upgrading a database built from the version-1 tables ends with the same tables and
 * columns as a new install. freshSchema lets DatabaseHelper create content.db from nothing,
 * records its shape and deletes the file. The test then writes the VERSION_1 statements into a new
 * content.db by hand, stamps it version 1 and reopens it through the helper, which runs the
 * upgrade. Sets of column names are compared, so column order and column types do not affect the
 * result.
 */
package com.telvilix.content;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /** The tables an install of version 1 had, as the first steps expect them. */
    private static final String[] VERSION_1 = {
            "CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT, user TEXT NOT NULL, api_id TEXT)",
            "CREATE TABLE locations (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_fkey TEXT, name TEXT)",
            "CREATE TABLE device_names (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_fkey TEXT,"
                    + " device_id TEXT, name TEXT)",
            "CREATE TABLE devices (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id TEXT NOT NULL"
                    + " ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE)",
            "INSERT INTO devices (device_id) VALUES ('d1')",
            "INSERT INTO users (user, api_id) VALUES ('owner', 'u1')",
            "INSERT INTO locations (user_fkey, name) VALUES ('owner', 'Home')",
    };

    private final Context mContext = RuntimeEnvironment.getApplication();

    private static Map<String, Set<String>> schema(SQLiteDatabase db) {
        Map<String, Set<String>> tables = new TreeMap<>();
        // sqlite_sequence is made by SQLite for AUTOINCREMENT and android_metadata by Android, not
        // by the helper's statements, so both are left out of the comparison.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT IN ('sqlite_sequence', 'android_metadata')", null)) {
            while (c.moveToNext()) {
                tables.put(c.getString(0), new TreeSet<>());
            }
        }
        for (Map.Entry<String, Set<String>> table : tables.entrySet()) {
            try (Cursor c = db.rawQuery("PRAGMA table_info(" + table.getKey() + ")", null)) {
                while (c.moveToNext()) {
                    table.getValue().add(c.getString(1));
                }
            }
        }
        return tables;
    }

    private Map<String, Set<String>> freshSchema() {
        DatabaseHelper helper = new DatabaseHelper(mContext);
        Map<String, Set<String>> schema = schema(helper.getWritableDatabase());
        helper.close();
        // Deleting the file means the hand-built content.db below starts empty, so the helper
        // takes its upgrade path rather than onCreate.
        mContext.deleteDatabase("content.db");
        return schema;
    }

    @Test
    public void upgradeFromTheFirstVersionEndsWithTheSchemaOfOnCreate() {
        Map<String, Set<String>> expected = freshSchema();

        File file = mContext.getDatabasePath("content.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : VERSION_1) {
            old.execSQL(sql);
        }
        // With the stored version set to 1, the next open through the helper upgrades from 1.
        old.setVersion(1);
        old.close();

        DatabaseHelper helper = new DatabaseHelper(mContext);
        SQLiteDatabase upgraded = helper.getWritableDatabase();
        // After that single open, the file must report version 70, the version this test expects
        // the helper to reach.
        assertEquals(70, upgraded.getVersion());
        assertEquals(expected, schema(upgraded));
        helper.close();
    }
}
