/*
 * Turns a push data map into a security notification for one panel. handleEventNotification first
 * requires a known, non-suspended device, an enabled channel for it and a bodyKey, then builds the
 * message text from the key. Zone keys resolve a zone index and name and classify the sensor as a
 * ZoneDeviceType to choose the text. Lock keys resolve a node ID and lock name instead. Names come
 * from bodyArgs first, then a content provider row, then a numbered or unknown default.
 * sendNotification posts the text tagged with the device ID, so a newer event for the same panel
 * replaces the shown one.
 */
package com.telvilix.services;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.util.Features;
import com.telvilix.util.NotificationUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles JSON event notifications.
 *
 * Body key dispatch:
 *   OPEN_ACTIVE / OPEN_INACTIVE  → zone status (open/closed, temperature, leak, smoke, CO)
 *   MOMENTARY_OPEN_ACTIVE        → zone motion/panic/glass-break
 *   LOCK_LOCKED / LOCK_UNLOCKED / LOCK_JAMMED → lock state changes
 * Events carrying a zoneIndex are gated by showSecurityNotifications.
 *
 * Extras:
 *   deviceId            — panel device ID
 *   bodyKey             — event type (above)
 *   bodyArgs            — JSON array with device/zone name, e.g. ["Front Door"]
 *   json                — raw JSON string
 *   zoneIndex           — zone index (for zone events)
 *   nodeId              — Z-Wave node ID (for lock events)
 *   deviceType          — zone device type
 *   inputIndex          — zone input index
 */
class EventNotificationHandler {

    /**
     * Holds only static methods, so the private constructor keeps it from being instantiated.
     */
    private EventNotificationHandler() {
    }

    // ------------------------------------------------------------------ //
    //  Lock name resolution: bodyArgs[0] → ZWave friendly_name → Lock N / Unknown device
    // ------------------------------------------------------------------ //

    private static String getLockName(Map<String, String> extras, String deviceId, int nodeId) throws Exception {
        Context context = App.getInstance();

        // getString(0) throws on an array with no first element; the exception reaches
        // handleEventNotification's catch, and the event is dropped.
        JSONArray bodyArgs = new JSONArray(extras.get("bodyArgs"));
        String lockName = bodyArgs.getString(0);

        // A node ID of -1 means getNodeId found none, so the database lookup is skipped and the
        // fallback below decides the name.
        if (TextUtils.isEmpty(lockName) && nodeId > -1) {
            ContentResolver cr = context.getContentResolver();
            // Matches the panel and the node ID against _id; when several rows match, the first
            // one's friendly_name is used.
            try (Cursor c = cr.query(ZWaveDevicesTable.CONTENT_URI,
                    new String[]{"friendly_name"},
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{deviceId, String.valueOf(nodeId)}, null)) {
                if (c != null) {
                    if (c.moveToFirst()) {
                        lockName = c.getString(c.getColumnIndexOrThrow("friendly_name"));
                    }
                }
            }
        }

        // For example, nodeId 5 gives the lock string followed by " 5", while nodeId -1 gives the
        // unknown-device string.
        if (TextUtils.isEmpty(lockName)) {
            if (nodeId > -1) {
                lockName = context.getString(R.string.lock) + " " + nodeId;
            } else {
                lockName = context.getString(R.string.unknown_device);
            }
        }
        return lockName;
    }

    /**
     * Takes the nodeId extra if present, else the integer nodeId field of the raw json extra. A
     * missing key, bad JSON or unparsable text yields -1; for example "12" gives 12, a missing
     * extra with json {"nodeId":7} gives 7, and "abc" gives -1.
     */
    private static int getNodeId(Map<String, String> extras) {
        String nodeIdString = extras.get("nodeId");
        if (TextUtils.isEmpty(nodeIdString)) {
            String message = extras.get("json");
            if (!TextUtils.isEmpty(message)) {
                try {
                    JSONObject json = new JSONObject(message);
                    nodeIdString = json.getInt("nodeId") + "";
                } catch (Exception ignored) {
                }
            }
        }
        int nodeId = -1;
        try {
            if (!TextUtils.isEmpty(nodeIdString)) {
                nodeId = Integer.parseInt(nodeIdString);
            }
        } catch (Exception ignored) {
        }
        return nodeId;
    }

    // ------------------------------------------------------------------ //
    //  Zone name resolution: bodyArgs[0] → HelixZones name → Zone N / Unknown zone
    // ------------------------------------------------------------------ //

    private static String getZoneName(Map<String, String> extras, String deviceId, int zoneIndex) throws Exception {
        Context context = App.getInstance();

        // As for locks, a missing first element throws and drops the event, and an empty name
        // triggers the database lookup keyed by panel and zone index.
        JSONArray bodyArgs = new JSONArray(extras.get("bodyArgs"));
        String zoneName = bodyArgs.getString(0);

        if (TextUtils.isEmpty(zoneName) && zoneIndex > -1) {
            ContentResolver cr = context.getContentResolver();
            try (Cursor c = cr.query(HelixZonesTable.CONTENT_URI,
                    new String[]{"name"},
                    "device_id_fkey = ? AND zone_index = ?",
                    new String[]{deviceId, String.valueOf(zoneIndex)}, null)) {
                if (c != null) {
                    if (c.moveToFirst()) {
                        zoneName = c.getString(c.getColumnIndexOrThrow("name"));
                    }
                }
            }
        }

        // A found name is passed through ZoneTextToken.getZoneName only when the panel's
        // DeviceType is SIMON_CONNECT; other panels show it unchanged.
        if (!TextUtils.isEmpty(zoneName)) {
            DeviceType deviceType = DeviceType.determineDeviceType(deviceId);
            if (deviceType == DeviceType.SIMON_CONNECT) {
                zoneName = ZoneTextToken.getZoneName(context, zoneName);
            }
        } else {
            if (zoneIndex > -1) {
                // Zone indexes are zero-based, so the default label is one higher; index 0 is
                // formatted as zone 1.
                zoneName = context.getString(R.string.zone_name_default, zoneIndex + 1);
            } else {
                zoneName = context.getString(R.string.unknown_zone);
            }
        }
        return zoneName;
    }

    /**
     * Same steps as getNodeId, but the json fallback reads indexFirst instead of nodeId; any
     * failure returns -1.
     */
    private static int getZoneIndex(Map<String, String> extras) {
        String zoneIndexString = extras.get("zoneIndex");
        if (TextUtils.isEmpty(zoneIndexString)) {
            String message = extras.get("json");
            if (!TextUtils.isEmpty(message)) {
                try {
                    JSONObject json = new JSONObject(message);
                    zoneIndexString = json.getInt("indexFirst") + "";
                } catch (Exception ignored) {
                }
            }
        }
        int zoneIndex = -1;
        try {
            if (!TextUtils.isEmpty(zoneIndexString)) {
                zoneIndex = Integer.parseInt(zoneIndexString);
            }
        } catch (Exception ignored) {
        }
        return zoneIndex;
    }

    // ------------------------------------------------------------------ //
    //  Main dispatch
    // ------------------------------------------------------------------ //

    static void handleEventNotification(Map<String, String> extras) {
        Context context = App.getInstance();
        String deviceId = extras.get("deviceId");
        // Without a deviceId there is no device row or channel to check, so the event is ignored.
        if (TextUtils.isEmpty(deviceId)) return;

        // Only process events for known, non-suspended devices
        boolean hasDevice = false;
        // Only existence matters here; any matching row sets hasDevice.
        try (Cursor cursor = context.getContentResolver().query(
                DevicesTable.CONTENT_URI,
                new String[]{"device_id"},
                "device_id = ? AND suspended = 0",
                new String[]{deviceId},
                null
        )) {
            if (cursor != null) {
                hasDevice = cursor.getCount() > 0;
            }
        }
        if (!hasDevice) return;

        // The channel checked is the one named by the deviceId, which is also the channel
        // sendNotification posts on.
        if (!NotificationUtils.isChannelEnabled(deviceId)) return;

        String bodyKey = extras.get("bodyKey");
        if (TextUtils.isEmpty(bodyKey)) return;

        // Zone events are gated on showSecurityNotifications.
        if (extras.containsKey("zoneIndex") && !Features.getInstance().showSecurityNotifications(deviceId)) return;

        // Any exception, such as malformed bodyArgs, is printed and ends handling without a
        // notification.
        try {
            boolean openActive = bodyKey.equals("OPEN_ACTIVE");

            String message = null;
            // OPEN_ACTIVE and OPEN_INACTIVE share one path; openActive only chooses open versus
            // closed text for contact-type sensors.
            if (openActive || bodyKey.equals("OPEN_INACTIVE")) {
                int zoneIndex = getZoneIndex(extras);
                String zoneName = getZoneName(extras, deviceId, zoneIndex);
                String typeString = extras.get("deviceType");
                String inputString = extras.get("inputIndex");

                // Stays 16 unless both deviceType and inputIndex extras are present and parse.
                // When the type comes from the zone-index lookup, temperature and flood zones
                // therefore take the 16 branches below.
                int inputIndex = 16;
                ZoneDeviceType zoneDeviceType;
                // The type comes from the extras when both are given, otherwise from the stored
                // zone by index, otherwise it is UNKNOWN and handling stops.
                if (!TextUtils.isEmpty(typeString) && !TextUtils.isEmpty(inputString)) {
                    try {
                        inputIndex = Integer.parseInt(inputString);
                    } catch (Exception ignored) {
                    }
                    zoneDeviceType = ZoneDeviceType.getFromValue(typeString, inputIndex);
                } else if (zoneIndex > -1) {
                    zoneDeviceType = ZoneDeviceType.determineByZoneIndex(context, deviceId, zoneIndex);
                } else {
                    zoneDeviceType = ZoneDeviceType.UNKNOWN;
                }
                if (zoneDeviceType == ZoneDeviceType.UNKNOWN) return;

                // Types not listed leave message null, so the emptiness check after the dispatch
                // posts nothing.
                switch (zoneDeviceType) {
                    case DWS:
                    case LL_DWS:
                    case OUTDOOR_DWS:
                    case MICRO:
                    case EIGHT_ZONE:
                    case TILT:
                    case MEMS_TILT:
                        if (openActive) {
                            message = context.getString(R.string.zone_open_notification, zoneName);
                        } else {
                            message = context.getString(R.string.zone_closed_notification, zoneName);
                        }
                        break;
                    case CO:
                    case EI_CO:
                        message = context.getString(R.string.zone_co_notification, zoneName);
                        break;
                    case SMOKE:
                        message = context.getString(R.string.zone_smoke_notification, zoneName);
                        break;
                    case HEAT_SENSOR:
                        message = context.getString(R.string.zone_hi_temp_notification, zoneName);
                        break;
                    case TEMPERATURE:
                        // Input 16 gives high-temperature text; any other parsed input, such as
                        // 32, gives low-temperature text.
                        if (inputIndex == 16) {
                            message = context.getString(R.string.zone_hi_temp_notification, zoneName);
                        } else {
                            message = context.getString(R.string.zone_low_temp_notification, zoneName);
                        }
                        break;
                    case FLOOD_SENSOR:
                    case HOME_DISASTER:
                        // Input 16 gives high-temperature text and 128 gives low-temperature text;
                        // any other value, such as 1, gives leak text.
                        if (inputIndex == 16) {
                            message = context.getString(R.string.zone_hi_temp_notification, zoneName);
                        } else if (inputIndex == 128) {
                            message = context.getString(R.string.zone_low_temp_notification, zoneName);
                        } else {
                            message = context.getString(R.string.zone_leak_notification, zoneName);
                        }
                        break;
                }
            } else if (bodyKey.equals("MOMENTARY_OPEN_ACTIVE")) {
                // Type resolution matches the open path, but inputIndex is used only to build the
                // type here, since none of these messages depend on it.
                int zoneIndex = getZoneIndex(extras);
                String zoneName = getZoneName(extras, deviceId, zoneIndex);
                String typeString = extras.get("deviceType");
                String inputString = extras.get("inputIndex");

                ZoneDeviceType zoneDeviceType;
                if (!TextUtils.isEmpty(typeString) && !TextUtils.isEmpty(inputString)) {
                    int inputIndex = 16;
                    try {
                        inputIndex = Integer.parseInt(inputString);
                    } catch (Exception ignored) {
                    }
                    zoneDeviceType = ZoneDeviceType.getFromValue(typeString, inputIndex);
                } else if (zoneIndex > -1) {
                    zoneDeviceType = ZoneDeviceType.determineByZoneIndex(context, deviceId, zoneIndex);
                } else {
                    zoneDeviceType = ZoneDeviceType.UNKNOWN;
                }
                if (zoneDeviceType == ZoneDeviceType.UNKNOWN) return;

                // Only motion, panic and glass-break types produce text; any other type leaves
                // message null.
                switch (zoneDeviceType) {
                    case PIR:
                    case INDOOR_PIR:
                    case OUTDOOR_PIR:
                    case OPTEX_360_PIR:
                        message = context.getString(R.string.zone_motion_notification, zoneName);
                        break;
                    case PENDANT_PANIC:
                        message = context.getString(R.string.zone_panic_notification, zoneName);
                        break;
                    case GLASS_BREAK:
                        message = context.getString(R.string.zone_glass_break_notification, zoneName);
                        break;
                }
            } else if (bodyKey.startsWith("LOCK")) {
                int nodeId = getNodeId(extras);
                String lockName = getLockName(extras, deviceId, nodeId);
                if (bodyKey.equals("LOCK_LOCKED")) {
                    message = context.getString(R.string.lock_locked_notification, lockName);
                } else if (bodyKey.equals("LOCK_UNLOCKED")) {
                    message = context.getString(R.string.lock_unlocked_notification, lockName);
                } else if (bodyKey.equals("LOCK_JAMMED")) {
                    message = context.getString(R.string.lock_jammed_notification, lockName);
                }
            }

            if (!TextUtils.isEmpty(message)) {
                // Every event from this handler shares the same title; only the text differs.
                String title = context.getString(R.string.notif_security_event);
                sendNotification(deviceId, title, message);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Its only caller has already rejected an empty deviceId, so the summary-channel branch below
     * never runs from this class.
     */
    private static void sendNotification(String deviceId, String title, String message) {
        Context context = App.getInstance();

        Intent notifIntent = new Intent(context, MainActivity.class);

        String channelId = deviceId;
        String notificationId = deviceId;
        // The app name is the group for every event notification, so the system can bundle them
        // together.
        String groupName = context.getString(R.string.app_name);
        if (TextUtils.isEmpty(deviceId)) {
            channelId = context.getString(R.string.notif_channel_id_summary);
            notificationId = groupName;
        } else {
            notifIntent.putExtra("deviceId", deviceId);
        }

        // A request code per system keeps each system's PendingIntent apart, as the intents
        // differ only in extras. From API 31 (S) a mutability flag is required.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notificationId.hashCode(), notifIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT
        );

        // The sort key is the posting time in milliseconds, so within the group notifications
        // order by when they were posted.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setGroup(groupName)
                .setSortKey(String.valueOf(System.currentTimeMillis()))
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                ;

        // The tag is the device ID and the ID is a fixed resource constant, so each panel shows at
        // most one of these notifications at a time.
        NotificationManagerCompat.from(context).notify(
                notificationId,
                R.string.notif_channel_group_id_security,
                builder.build()
        );

        // Auto-dismiss is scheduled with the same tag and ID so it targets the notification just
        // posted.
        NotificationUtils.scheduleAutoDismiss(notificationId, R.string.notif_channel_group_id_security);
        NotificationUtils.maybeShowSummaryNotice(title);
    }
}
