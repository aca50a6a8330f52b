/*
 * Drives AppContentProvider through a ContentResolver, as app code would. A device row is inserted
 * on the no-notice URI and read back both by its device id and by the returned row URI. A camera
 * row is then attached to that device by id. Later steps check that an unknown path yields a null
 * insert and that deleting the device also empties the cameras table, so the steps depend on
 * running in this order within the one method.
 */
package com.telvilix.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppContentProviderTest {

    @Test
    public void insertAndQueryThroughTheProviderUris() {
        // Registering the provider under its authority is what lets the resolver below route these
        // content URIs to it inside the test process.
        Robolectric.setupContentProvider(AppContentProvider.class, AppContentProvider.AUTHORITY);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        ContentValues device = new ContentValues();
        device.put(DevicesTable.DEVICE_ID, "panel-1");
        device.put(DevicesTable.NAME, "Home");
        Uri row = resolver.insert(DevicesTable.CONTENT_URI_NO_NOTICE, device);
        assertNotNull(row);

        // a single-row URI takes the device id as well as the row id
        try (Cursor c = resolver.query(Uri.withAppendedPath(DevicesTable.CONTENT_URI, "panel-1"),
                null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("Home", c.getString(c.getColumnIndexOrThrow(DevicesTable.NAME)));
            // The insert supplied no TAGS value, yet the stored column reads back as the text of
            // an empty JSON array.
            assertEquals("[]", c.getString(c.getColumnIndexOrThrow(DevicesTable.TAGS)));
        }
        // The URI that insert returned addresses the same row, so it also finds exactly one match.
        try (Cursor c = resolver.query(row, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }

        // a row of a child table refers to its device; an unknown path is refused
        ContentValues camera = new ContentValues();
        camera.put("device_id_fkey", "panel-1");
        camera.put("serial_number", "CAM1");
        assertNotNull(resolver.insert(CamerasTable.CONTENT_URI, camera));
        // A path the provider does not match gives null instead of a row URI.
        assertNull(resolver.insert(Uri.parse("content://" + AppContentProvider.AUTHORITY + "/nothing"),
                camera));

        // deleting the device cascades to its camera
        assertEquals(1, resolver.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, "panel-1"),
                null, null));
        // Nothing deleted the camera directly, so zero rows here show it went with its device.
        try (Cursor c = resolver.query(CamerasTable.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
