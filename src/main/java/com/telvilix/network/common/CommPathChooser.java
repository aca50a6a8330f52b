package com.telvilix.network.common;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.MACDevicesTable;
import com.telvilix.network.local.lan.SharedLanSocket;
import com.telvilix.network.remote.SharedWebSocket;

/**
 * Picks the path a command for a panel should take.
 */
public class CommPathChooser {

    /**
     * The panel's direct LAN link when the phone is on a LAN and that link is up, otherwise the
     * cloud web socket (and, on a LAN, the link is started).
     */
    public static CommPath<?> getBestPath(String deviceId) {
        if (App.isOnLAN() && (deviceId != null)) {
            SharedLanSocket lan = SharedLanSocket.getInstance(deviceId);
            if (lan.isConnected()) {
                return lan;
            }
            // The link comes up in the background once the scan has found the panel; until then
            // the cloud carries the command.
            lan.connect(findPanelAddress(deviceId));
        }

        return SharedWebSocket.getInstance();
    }

    /**
     * The panel's address on this LAN: the scanned host whose MAC address is the panel's, or null
     * when the scan has not found it.
     */
    private static String findPanelAddress(String deviceId) {
        ContentResolver resolver = App.getInstance().getContentResolver();
        String mac = null;
        Cursor cursor = resolver.query(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), new String[]{"mac"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mac = cursor.getString(0);
            }
            cursor.close();
        }
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        String ipAddress = null;
        cursor = resolver.query(Uri.withAppendedPath(MACDevicesTable.CONTENT_URI, mac), null, "B.reachable = 1", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ipAddress = cursor.getString(cursor.getColumnIndexOrThrow("ipAddress"));
            }
            cursor.close();
        }
        return ipAddress;
    }

    private CommPathChooser() {
    }
}
