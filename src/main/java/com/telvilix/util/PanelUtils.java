package com.telvilix.util;

import android.content.ContentResolver;
import android.database.Cursor;

import com.telvilix.App;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.ZWaveDevicesTable;

/**
 * Utilities that help retrieve information from panels.
 */
public class PanelUtils {
    /**
     * Checks whether the specified panel {@code panelId} has any zones.
     *
     * @param panelId The panel identifier.
     * @return Returns {@code true} if the specified panel has zones.
     *      Returns {@code false} if the specified panel does not have zones.
     */
    public static boolean doesHelixHaveZones(String panelId)
    {
        ContentResolver contentResolver = App.getInstance().getContentResolver();

        // Only the row count is needed, so the projection asks for _id alone.
        Cursor cursor = contentResolver.query(HelixZonesTable.CONTENT_URI, new String[] {
                "_id"
        }, "device_id_fkey = ?", new String[] { panelId }, null);

        // A null cursor from the resolver is reported as no zones.
        if (cursor != null) {
            boolean doesHaveZones = cursor.getCount() > 0;

            cursor.close();

            return doesHaveZones;
        }

        return false;
    }

    /**
     * Checks whether the specified panel {@code panelId} has any locks.
     *
     * @param panelId The panel identifier.
     * @return Returns {@code true} if the specified panel has locks.
     *      Returns {@code false} if the specified panel does not have locks.
     */
    public static boolean doesHelixHaveLocks(String panelId)
    {
        ContentResolver contentResolver = App.getInstance().getContentResolver();

        // A Z-Wave device counts as a lock when either type column contains "lock" anywhere in its
        // text.
        Cursor cursor = contentResolver.query(ZWaveDevicesTable.CONTENT_URI, new String[] {
                "_id"
        }, "device_id_fkey = ? AND (generic_type LIKE '%lock%' OR specific_type LIKE '%lock%')",
                new String[] { panelId }, null);

        // As with zones, a null cursor is reported as false.
        if (cursor != null) {
            boolean doesHaveLocks = cursor.getCount() > 0;

            cursor.close();

            return doesHaveLocks;
        }

        return false;
    }

    private PanelUtils()
    {
        // Private constructor to prevent instantiation.
    }
}
