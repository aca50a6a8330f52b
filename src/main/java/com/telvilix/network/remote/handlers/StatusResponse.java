/*
 * Applies an online/offline status message to both the device row and the camera row with the same
 * id, and records when each device was reported offline. When a Helix-family device comes back
 * after more than 20 seconds offline, its current data is requested over the shared web socket.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.telvilix.App;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.network.remote.SharedWebSocket;

import java.util.HashMap;

import org.json.JSONObject;

public class StatusResponse
{

    /**
     * Maps a device id to the time in milliseconds of its latest offline report; the entry is
     * removed on the next online report.
     */
    private static final HashMap<String, Long> sOfflineMap = new HashMap<String, Long>();

    private StatusResponse()
    {
    }

    public static void processEvent(final JSONObject json)
    {
        final String deviceId = json.optString("deviceId");
        final JSONObject status = json.optJSONObject("status");

        if (TextUtils.isEmpty(deviceId) || status == null)
        {
            return;
        }

        final ContentResolver resolver = App.getInstance().getContentResolver();
        // A missing "online" flag counts as offline and starts the offline timer below.
        final boolean online = status.optBoolean("online", false);
        final ContentValues values = new ContentValues();

        values.put("online", online);
        // Both tables get the same flag for this id, and values is cleared and refilled before the
        // second update.
        resolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId), values, null, null);

        values.clear();
        values.put("online", online);
        resolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, deviceId), values, null, null);

        if (online)
        {
            final Long offlineTime = sOfflineMap.get(deviceId);

            // An online report with no recorded offline time ends here with no further action.
            if (offlineTime == null)
            {
                return;
            }

            final long now = System.currentTimeMillis();
            final DeviceType type = DeviceType.determineDeviceType(deviceId);

            // For example, offline at 1000 and online at 25000 gives 24000, which is over 20000,
            // so data is requested. Online at 15000 gives only 14000, so nothing is requested,
            // though the entry is still removed.
            if ((now - offlineTime) > 20000L && DeviceType.isHelixFamily(type))
            {
                SharedWebSocket.getInstance().getCurrentHelixData(deviceId);
            }

            sOfflineMap.remove(deviceId);
        }
        else
        {
            // A repeated offline report overwrites the stored time, so the gap is measured from
            // the latest offline report.
            sOfflineMap.put(deviceId, System.currentTimeMillis());
        }

    }//processEvent

}//class StatusResponse
