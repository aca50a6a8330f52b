/*
 * Seeds and drives an offline demonstration of a security panel through the app's content
 * provider, so the regular screens read simulated rows as if they came from the network. initPanel
 * writes the demo users, device rows, panel record, zones, key fobs, Z-Wave lights, locks, garage
 * door, thermostat and scenes in a fixed order, and cleanup removes the device and user rows
 * again. start and destroy manage a runner that rewrites the panel row once a second so observers
 * keep reloading. The other public methods stand in for panel commands: each writes the expected
 * result, or feeds a synthetic report to ZWaveResponseUtil, after a short delay on
 * App.sScheduledExecutor. The arming, zone and thermostat paths share the panel row, the Z-Wave
 * rows and the static entry delay.
 */
package com.telvilix.util;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.BrandingTable;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.content.ZWaveDeviceUserCodesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.SubPanelType;
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.SceneAction;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.enums.helix.TemperatureScale;
import com.telvilix.enums.helix.ThermostatFanMode;
import com.telvilix.enums.helix.ThermostatFanState;
import com.telvilix.enums.helix.ThermostatMode;
import com.telvilix.enums.helix.ThermostatSetpointType;
import com.telvilix.enums.helix.ThermostatState;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.fragments.chat.Dialog;
import com.telvilix.fragments.chat.Message;
import com.telvilix.fragments.chat.User;
import com.telvilix.network.common.ZWaveResponseUtil;
import com.telvilix.users.AccountUser;
import com.telvilix.widgets.PanelEvent;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.IUser;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the constructor is private, so the class is never instantiated. Every
 * row it writes is keyed to DEMO_DEVICE_ID or to one of the three camera ids, and that is how
 * cleanup and the command methods find those rows again.
 */
public class Demo {
    /**
     * Demo master account. Its id is also stored as parent_id on every demo user row, the master's
     * own included, and that is the filter createDeviceUsers, createHelixUsers and cleanup use to
     * select the demo users. cleanup compares the username and password with a saved biometric
     * token.
     */
    public static final String DEMO_MASTER_USER_ID = "90befa28-ebb2-43d2-ac1e-a0b328efd857";
    public static final String DEMO_MASTER_USERNAME = "johndoe";
    public static final String DEMO_MASTER_PASSWORD = "demo1234";

    /**
     * Written both to the branding row by createDealerInfo and to each user row by
     * createDemoUsers, so the two link by the same dealer id.
     */
    private static final String DEMO_DEALER_ID = "a1d5c16c-37a9-4d6d-acd2-8f687efa960b";
    private static final String DEMO_SUB_USER_1_USERNAME = "janedoe";

    /**
     * Key of the demo panel. The devices row and the panel row in HelixesTable use it, and every
     * zone, fob, panel user, Z-Wave device, user code, scene, trigger and action row carries it as
     * device_id_fkey.
     */
    private static final String DEMO_DEVICE_ID = "9fbaad13-6497-495f-bfc9-a947390cc749";

    /**
     * Each camera has a device id and a serial number. The device id serves its devices row,
     * cameras row, device-user links and notification channel. The serial number is the key under
     * which createCameraImages caches its still image.
     */
    private static final String DEMO_CAMERA_1_ID = "b41f3dc8-3fdf-411c-8e8a-b2a8607f7199";
    private static final String DEMO_CAMERA_1_SN = "C12345678";

    private static final String DEMO_CAMERA_2_ID = "76db4c23-81cf-47de-9265-5c5f4c92f323";
    private static final String DEMO_CAMERA_2_SN = "C23456789";

    private static final String DEMO_CAMERA_3_ID = "94fc6609-edb5-4051-96d7-4560eb38c1ee";
    private static final String DEMO_CAMERA_3_SN = "C34567890";

    private static final String DEMO_SUB_USER_2_USERNAME = "jackdoe";
    private static final String DEMO_SUB_USER_3_USERNAME = "jilldoe";

    /**
     * The runner that is currently allowed to reschedule itself. destroy sets it to null, and
     * DemoRunner.run stops rescheduling once it no longer matches.
     */
    private static DemoRunner   sDemoRunner;
    /**
     * Future of the runner's latest scheduled run. Each run replaces it and destroy cancels it.
     */
    private static Future<?>    sFuture;
    /**
     * Entry delay in milliseconds for the next zone trip. setArmingLevel sets it to 60000 for
     * levels 2 and 4 and to 0 for levels 1 and 3. maybeStartEntryDelay turns it into delay_timer
     * seconds, so 60000 gives 60. toggleZone waits this long plus 1.5 s before checking for an
     * alarm.
     */
    private static int          sDelayTime = 60000;

    // Bumps the panel's config data version every second so observers keep refreshing
    private static class DemoRunner implements Runnable {
        /**
         * Only config_data_version is ever put here, so reusing one instance across runs writes
         * just that column on every update.
         */
        private final ContentResolver   mResolver;
        private final ContentValues     mValues = new ContentValues();
        /**
         * Starts at 0 and rises by one per run, so each update writes a value that differs from
         * the previous one.
         */
        private int                     mVersion = 0;

        DemoRunner(Context context) {
            // Keeps the application context's resolver, so the runner does not hold the passed-in
            // context for as long as it keeps rescheduling.
            mResolver = context.getApplicationContext().getContentResolver();
        }

        @Override
        public void run() {
            // The post-increment writes the current value first: the first run writes 0, the
            // second writes 1, and so on.
            mValues.put("config_data_version", mVersion++);
            mResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, DEMO_DEVICE_ID), mValues, null, null);
            // Each run schedules the next one 1 s later and keeps that future in sFuture, which
            // destroy cancels. Only the first run goes through App.sMainExecutor (see start). A
            // runner that destroy has dropped schedules nothing more.
            synchronized (Demo.class) {
                // This block takes the Demo.class lock, the same lock the static synchronized
                // destroy takes. So destroy cannot clear sDemoRunner between this check and the
                // storing of the new future.
                if (sDemoRunner == this) {
                    sFuture = App.sScheduledExecutor.schedule(this, 1000L, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * Simulates programming a PIN into slot userId of the lock at zwLockNodeId. If a different
     * slot on that lock already holds the PIN, doesUserCodeExist broadcasts the rejection and
     * nothing is written. Otherwise, 2 s later, the slot row gets the code and the status
     * occupied, and a doorlock notification with type 112 goes out. The values and the resolver
     * are built before scheduling, so the lambda only captures them and the arguments.
     */
    public static void addLockUser(Context context, int zwLockNodeId, int userId, String pin) {
        if (doesUserCodeExist(context, zwLockNodeId, userId, pin)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("user_code", pin);
        values.put("user_status", "occupied");

        ContentResolver resolver = context.getContentResolver();

        App.sScheduledExecutor.schedule(() -> {
            resolver.update(ZWaveDeviceUserCodesTable.CONTENT_URI,
                    values,
                    "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id = ?",
                    new String[] {
                            DEMO_DEVICE_ID,
                            String.valueOf(zwLockNodeId),
                            String.valueOf(userId)
                    });

            // The broadcast stays inside the app through LocalBroadcastManager and carries the
            // panel id and lock node, so listeners can tell which lock changed.
            Intent intent = new Intent("ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            intent.putExtra("EXTRA_DEVICE_ID", DEMO_DEVICE_ID);
            intent.putExtra("EXTRA_NODE_ID", zwLockNodeId);
            intent.putExtra("EXTRA_NOTIFICATION_TYPE", 112);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }, 2000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Counts the demo panel's zone rows that have alarm = 1. The projected column is never read;
     * only the row count matters. A null cursor counts as no alarm.
     */
    private static boolean areZonesInAlarm(ContentResolver resolver) {
        boolean alarm = false;

        Cursor cursor = resolver.query(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, DEMO_DEVICE_ID),
                new String[] { "zone_index" },
                "alarm = 1", null, null);
        if (cursor != null) {
            alarm = cursor.getCount() > 0;
            cursor.close();
        }

        return alarm;
    }

    /**
     * Removes the demo devices and every user whose parent_id is the master id. That includes the
     * master row itself, because createDemoUsers gives it its own id as parent. DeviceUsersTable
     * and HelixUsersTable are emptied with no filter, as initPanel also does. Notification
     * channels are deleted next, and last, a saved biometric login is forgotten only if it holds
     * the demo credentials.
     */
    public static void cleanup() {
        ContentResolver resolver = App.getInstance().getContentResolver();

        resolver.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, DEMO_DEVICE_ID), null, null);
        resolver.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, DEMO_CAMERA_1_ID), null, null);
        resolver.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, DEMO_CAMERA_2_ID), null, null);
        resolver.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, DEMO_CAMERA_3_ID), null, null);
        resolver.delete(DeviceUsersTable.CONTENT_URI, null, null);
        resolver.delete(HelixUsersTable.CONTENT_URI, null, null);
        resolver.delete(UsersTable.CONTENT_URI,
                "parent_id = ?",
                new String[] { DEMO_MASTER_USER_ID });

        NotificationUtils.deleteChannels();

        // The decrypted token is expected to be a username and a password joined by two pipe
        // characters. TextUtils.split takes a regular expression, hence the escaped pipes. An
        // empty token, or one that does not split into exactly two parts, is left untouched.
        String biometricToken = EncryptionManager.decrypt(Persistence.getBiometricToken());

        if (TextUtils.isEmpty(biometricToken)) {
            return;
        }

        String[] split = TextUtils.split(biometricToken, "\\|\\|");

        if (split.length != 2) {
            return;
        }

        String username = split[0];
        String password = split[1];

        // Only a token for the demo account is deleted, so a real user's saved biometric login
        // survives leaving demo mode.
        if (DEMO_MASTER_USERNAME.equals(username) && DEMO_MASTER_PASSWORD.equals(password)) {
            Persistence.deleteBiometricToken();
        }
    }

    /**
     * Resets the alarm flag on every zone of the demo panel. setArmingLevel calls this when
     * disarming, so a later areZonesInAlarm check finds nothing.
     */
    private static void clearZoneAlarms(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("alarm", false);

        resolver.update(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, DEMO_DEVICE_ID),
                values, null, null);
    }

    /**
     * Ends any entry or exit countdown on the panel row and clears the silent and no-delay arming
     * flags. arming_level is left as it is.
     */
    public static void completeArmingSequence(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("in_entry_delay", false);
        values.put("in_exit_delay", false);
        values.put("delay_timer", 0);
        values.put("arming_silent", false);
        values.put("arming_no_delay", false);

        resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, DEMO_DEVICE_ID),
                values, null, null);
    }

    /**
     * Writes four scene actions with _id 0 to 3, which createScenes references through action_ids.
     * The values are reused between inserts, so each row keeps the fields it does not overwrite.
     * Action 1 dims node 2 to level 20 and action 2 switches node 3 off. Action 3 keeps action 2's
     * switch-off type and changes only the node, to 2. Nodes 2 and 3 are the dimmer and the lamp
     * from createLights.
     */
    private static void createActions(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("_id", 0);
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("action_type", SceneAction.ZW_SWITCH_ON.getJsonString());
        values.put("action_data", "{\"nodeId\":3}");
        resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);

        values.put("_id", 1);
        values.put("action_type", SceneAction.ZW_SWITCH_LEVEL.getJsonString());
        values.put("action_data", "{\"nodeId\":2,\"level\":20}");
        resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);

        values.put("_id", 2);
        values.put("action_type", SceneAction.ZW_SWITCH_OFF.getJsonString());
        values.put("action_data", "{\"nodeId\":3}");
        resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);

        values.put("_id", 3);
        values.put("action_data", "{\"nodeId\":2}");
        resolver.insert(HelixSceneActionsTable.CONTENT_URI, values);
    }

    /**
     * Decodes the three camera stills on App.sMainExecutor rather than on the calling thread. It
     * stores them in App.sBitmapLruCache keyed by serial number, the same value each cameras row
     * carries. Only the front-door image goes through zoomAndCrop.
     */
    public static void createCameraImages(Context context) {
        App.sMainExecutor.execute(() -> {
            Bitmap bitmap = ImageUtils.getImageFromResources(
                    R.drawable.demo_front_door,
                    false,
                    true
            );

            bitmap = ImageUtils.zoomAndCrop(bitmap);
            App.sBitmapLruCache.put(DEMO_CAMERA_1_SN, bitmap);
            bitmap.recycle();

            bitmap = ImageUtils.getImageFromResources(
                    R.drawable.demo_cabin,
                    false,
                    false
            );

            App.sBitmapLruCache.put(DEMO_CAMERA_2_SN, bitmap);
            bitmap.recycle();

            bitmap = ImageUtils.getImageFromResources(
                    R.drawable.demo_garage,
                    false,
                    false
            );

            App.sBitmapLruCache.put(DEMO_CAMERA_3_SN, bitmap);
            bitmap.recycle();
        });
    }

    /**
     * Inserts one cameras row per demo camera, each linked to its devices row through
     * device_id_fkey. The same ContentValues is reused, so the second and third rows copy every
     * field of the previous row. They override only name, id, serial, firmware, hardware id,
     * detect area and model, and the third also inherits the second's video_capability.
     */
    private static void createCameras(ContentResolver resolver) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm");
        timeFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_CAMERA_1_ID);
        values.put("accountId", "alula");
        values.put("brand", "alula");
        values.put("channel_number", 1);
        values.put("encrypted", true);
        values.put("firmware_version", "V5.2.4 build 200417");
        values.put("hardware_id", "RE703");
        values.put("key_code", "PJLZLN");
        values.put("manuf", "hikvision");
        values.put("microphone", true);
        values.put("model", "RE703");
        values.put("name", "Front Door");
        values.put("online", true);
        values.put("alarm_sound_mode", 2);
        values.put("chime_duration", 5);
        values.put("chime_mode", 0);
        values.put("detect_enabled", true);
        values.put("detect_sensitivity", 3);
        values.put("detect_area", "[0,0,15]");
        values.put("serial_number", DEMO_CAMERA_1_SN);
        values.put("ir_light", true);
        values.put("sdcard_status", 0);
        values.put("status_light", 0);
        values.put("supports_listen", true);
        values.put("supports_mirror", true);
        values.put("supports_ptz", false);
        values.put("supports_upgrade", true);
        values.put("supports_zoom", false);
        values.put("talk_capability", 3);
        values.put("timezone_id", TimeZone.getDefault().getID());
        values.put("time_format", 1);
        values.put("update_available", 0);
        values.put("video_capability", "[0,1,2]");
        values.put("video_level", 0);
        values.put("sleep_mode", 0);
        resolver.insert(CamerasTable.CONTENT_URI, values);

        values.put("name", "Cabin");
        values.put("device_id_fkey", DEMO_CAMERA_2_ID);
        values.put("serial_number", DEMO_CAMERA_2_SN);
        values.put("firmware_version", "V5.2.6 build 190409");
        values.put("hardware_id", "RE700");
        values.put("detect_area", "[0,0,0,0,15,15,1023,1023,4194303,4194303,4194303,4194303," +
                "4194303,4194303,4194303,4194303,4194303,4194303]");
        values.put("model", "RE700");
        values.put("video_capability", "[1,2,3]");
        resolver.insert(CamerasTable.CONTENT_URI, values);

        values.put("name", "Garage");
        values.put("device_id_fkey", DEMO_CAMERA_3_ID);
        values.put("serial_number", DEMO_CAMERA_3_SN);
        values.put("firmware_version", "V5.2.6 build 200426");
        values.put("hardware_id", "RE702");
        values.put("detect_area", "[0,0,3,3,63,63,3145791,3145791,4194303,4194303,4194303," +
                "4194303,4194303,4194303,4194303,4194303,4194303,4194303]");
        values.put("model", "RE702");
        resolver.insert(CamerasTable.CONTENT_URI, values);
    }

    /**
     * Writes the branding row for DEMO_DEALER_ID, the same dealer id that createDemoUsers puts on
     * each user. initPanel does not call this method.
     */
    public static void createDealerInfo(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("dealer_id", DEMO_DEALER_ID);
        values.put("contact_email", "someone@yourdealer.com");
        values.put("contact_name", "A Dealer Representative");
        values.put("enabled", true);
        values.put("keypad_logo_enabled", true);
        values.put("logo_border", true);
        values.put("long_name", "Your Dealer's Company Name");
        values.put("phone", "800-000-000");
        values.put("short_name", "Your Dealer's Company Name");
        values.put("splash_enabled", true);
        resolver.insert(BrandingTable.CONTENT_URI, values);
    }

    /**
     * First clears current on every existing user row, so the demo master ends up as the only
     * current user. The four inserts share one ContentValues, so the sub-users inherit last_name,
     * updated, last_login, dealer_id and parent_id from the master. The second and third sub-users
     * also inherit user_type 64, current false and user_type_alt from the first. Each sub-user
     * gets a new random api_id on every run, while the master's id is fixed.
     */
    private static void createDemoUsers(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("current", false);
        resolver.update(UsersTable.CONTENT_URI, values, null, null);

        values.put("user", DEMO_MASTER_USERNAME);
        values.put("email", "john@demo-user-email.com");
        values.put("user_type", 32);
        values.put("user_type_alt", "user");
        values.put("updated", 1);
        values.put("current", true);
        values.put("first_name", "John");
        values.put("last_name", "Doe");
        values.put("last_login", Calendar.getInstance().getTime().toString());
        values.put("api_id", DEMO_MASTER_USER_ID);
        values.put("dealer_id", DEMO_DEALER_ID);
        values.put("parent_id", DEMO_MASTER_USER_ID);
        resolver.insert(UsersTable.CONTENT_URI, values);

        values.put("user", DEMO_SUB_USER_1_USERNAME);
        values.put("email", "jane@demo-user-email.com");
        values.put("user_type", 64);
        values.put("current", false);
        values.put("user_type_alt", "subUser");
        values.put("first_name", "Jane");
        values.put("api_id", UUID.randomUUID().toString());
        resolver.insert(UsersTable.CONTENT_URI, values);

        values.put("user", DEMO_SUB_USER_2_USERNAME);
        values.put("email", "jack@demo-user-email.com");
        values.put("first_name", "Jack");
        values.put("api_id", UUID.randomUUID().toString());
        resolver.insert(UsersTable.CONTENT_URI, values);

        values.put("user", DEMO_SUB_USER_3_USERNAME);
        values.put("email", "jill@demo-user-email.com");
        values.put("first_name", "Jill");
        values.put("api_id", UUID.randomUUID().toString());
        resolver.insert(UsersTable.CONTENT_URI, values);
    }

    /**
     * Links every user whose parent_id is the master's to the panel and to each camera, inserting
     * one DeviceUsersTable row per pair, each with a random _id. The cursor is rewound with
     * moveToFirst before each device's loop, so every device sees all users. With the four users
     * from createDemoUsers, the first cursor yields 16 rows, four per device.
     */
    private static void createDeviceUsers(ContentResolver resolver) {
        Cursor userCursor = resolver.query(
                UsersTable.CONTENT_URI,
                null,
                "parent_id = ?",
                new String[] { DEMO_MASTER_USER_ID },
                null
        );

        if (userCursor != null) {
            if (userCursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("device_id_fkey", DEMO_DEVICE_ID);
                do {
                    values.put("_id", UUID.randomUUID().toString());
                    values.put("user_id_fkey", userCursor.getString(userCursor.getColumnIndexOrThrow("api_id")));
                    resolver.insert(DeviceUsersTable.CONTENT_URI, values);
                } while (userCursor.moveToNext());
            }

            if (userCursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("device_id_fkey", DEMO_CAMERA_1_ID);
                do {
                    values.put("_id", UUID.randomUUID().toString());
                    values.put("user_id_fkey", userCursor.getString(userCursor.getColumnIndexOrThrow("api_id")));
                    resolver.insert(DeviceUsersTable.CONTENT_URI, values);
                } while (userCursor.moveToNext());
            }

            if (userCursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("device_id_fkey", DEMO_CAMERA_2_ID);
                do {
                    values.put("_id", UUID.randomUUID().toString());
                    values.put("user_id_fkey", userCursor.getString(userCursor.getColumnIndexOrThrow("api_id")));
                    resolver.insert(DeviceUsersTable.CONTENT_URI, values);
                } while (userCursor.moveToNext());
            }

            if (userCursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("device_id_fkey", DEMO_CAMERA_3_ID);
                do {
                    values.put("_id", UUID.randomUUID().toString());
                    values.put("user_id_fkey", userCursor.getString(userCursor.getColumnIndexOrThrow("api_id")));
                    resolver.insert(DeviceUsersTable.CONTENT_URI, values);
                } while (userCursor.moveToNext());
            }

            userCursor.close();
        }

        userCursor = resolver.query(
                UsersTable.CONTENT_URI,
                null,
                "parent_id = ?",
                new String[] { DEMO_MASTER_USER_ID },
                null
        );

        if (userCursor != null) {
            if (userCursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("device_id_fkey", DEMO_DEVICE_ID);
                do {
                    values.put("_id", UUID.randomUUID().toString());
                    values.put("user_id_fkey", userCursor.getString(userCursor.getColumnIndexOrThrow("api_id")));
                    resolver.insert(DeviceUsersTable.CONTENT_URI, values);
                } while (userCursor.moveToNext());
            }

            userCursor.close();
        }
    }

    /**
     * Inserts the panel's devices row and then the camera devices rows, and creates a notification
     * channel per device id so each device's alerts land in their own channel. The camera rows
     * reuse the panel's values: they keep suspended false, online, interactive and notifications,
     * while accessed becomes null and chat_messages is turned off.
     */
    private static void createDevices(Context context) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("suspended", false);
        values.put("accessed", System.currentTimeMillis());
        values.put("auto_cfg", 270);
        values.put("program_id", 32);
        values.put("online", true);
        values.put("interactive", true);
        values.put("chat_messages", true);
        values.put("notifications", true);
        values.put("mac", "54:21:6A:10:58:92");
        values.put("device_id", DEMO_DEVICE_ID);
        values.put("name", "Connect+ Demo Panel");
        resolver.insert(DevicesTable.CONTENT_URI, values);

        // The panel channel sits in the security group at maximum importance. The doorbell camera
        // also gets maximum importance, and the two video cameras get default importance.
        NotificationUtils.createChannel(
                context.getString(R.string.notif_channel_group_id_security),
                DEMO_DEVICE_ID,
                "Connect+ Demo Panel",
                NotificationManager.IMPORTANCE_MAX
        );

        values.putNull("accessed");
        values.put("auto_cfg", 127);
        values.put("program_id", 4096);
        values.put("chat_messages", false);
        values.put("mac", "54:21:6A:10:58:93");
        values.put("device_id", DEMO_CAMERA_1_ID);
        values.put("name", "Front Door");
        resolver.insert(DevicesTable.CONTENT_URI, values);

        // When Features reports cameras hidden, the method returns here. The front-door row has
        // already been inserted, but no camera channel is made and the other two camera rows are
        // never written.
        if (!Features.getInstance().showCameras()) {
            return;
        }

        NotificationUtils.createChannel(
                context.getString(R.string.notif_channel_group_id_doorbell),
                DEMO_CAMERA_1_ID,
                "Front Door",
                NotificationManager.IMPORTANCE_MAX
        );

        values.put("mac", "54:21:6A:10:58:94");
        values.put("device_id", DEMO_CAMERA_2_ID);
        values.put("name", "Cabin");
        resolver.insert(DevicesTable.CONTENT_URI, values);

        NotificationUtils.createChannel(
                context.getString(R.string.notif_channel_group_id_video),
                DEMO_CAMERA_2_ID,
                "Cabin",
                NotificationManager.IMPORTANCE_DEFAULT
        );

        values.put("mac", "54:21:6A:10:58:95");
        values.put("device_id", DEMO_CAMERA_3_ID);
        values.put("name", "Garage");
        resolver.insert(DevicesTable.CONTENT_URI, values);

        NotificationUtils.createChannel(
                context.getString(R.string.notif_channel_group_id_video),
                DEMO_CAMERA_3_ID,
                "Garage",
                NotificationManager.IMPORTANCE_DEFAULT
        );
    }

    /**
     * Builds three in-memory chat conversations and writes nothing to the provider. All three
     * share one list of three participants, and each dialog's last message sets its preview and
     * time. The intrusion message is stamped now and its dialog has an unread count of 1. The fire
     * message is 86400000 ms (one day) old and the water message 604800000 ms (seven days) old.
     * Dialog names come from the AlarmType string resources, and photos are drawable ids prefixed
     * with res:.
     */
    public static ArrayList<IDialog<IMessage>> createDialogList() {
        ArrayList<IDialog<IMessage>> dialogList = new ArrayList<>();

        User system = new User();
        system.setId(UUID.randomUUID().toString());
        system.setAvatar("name:System");
        system.setName("System");

        User jack = new User();
        jack.setId(UUID.randomUUID().toString());
        jack.setAvatar("name:Jack");
        jack.setName("Jack");

        User jill = new User();
        jill.setId(UUID.randomUUID().toString());
        jill.setAvatar("name:Jill");
        jill.setName("Jill");

        ArrayList<IUser> users = new ArrayList<>();
        users.add(system);
        users.add(jack);
        users.add(jill);

        Message intrusion = new Message();
        intrusion.setCreatedAt(new Date());
        intrusion.setId(UUID.randomUUID().toString());
        intrusion.setText("There was an Intrusion!");
        intrusion.setUser(system);
        Dialog dialog = new Dialog();
        dialog.setDialogName(App.getInstance().getString(AlarmType.INTRUSION.getStringResourceId()));
        dialog.setId(UUID.randomUUID().toString());
        dialog.addUsers(users);
        dialog.setUnreadCount(1);
        dialog.setDialogPhoto("res:" + R.drawable.ic_alarm_intruder);
        dialog.setLastMessage(intrusion);
        dialogList.add(dialog);

        Message fire = new Message();
        fire.setCreatedAt(new Date(System.currentTimeMillis() - 86400000L));
        fire.setId(UUID.randomUUID().toString());
        fire.setText("Sorry, I burned dinner again!");
        fire.setUser(jill);
        dialog = new Dialog();
        dialog.setDialogName(App.getInstance().getString(AlarmType.FIRE.getStringResourceId()));
        dialog.setId(UUID.randomUUID().toString());
        dialog.addUsers(users);
        dialog.setDialogPhoto("res:" + R.drawable.ic_alarm_fire);
        dialog.setLastMessage(fire);
        dialogList.add(dialog);

        Message water = new Message();
        water.setCreatedAt(new Date(System.currentTimeMillis() - 604800000L));
        water.setId(UUID.randomUUID().toString());
        water.setText("The water heater is leaking!");
        water.setUser(jack);
        dialog = new Dialog();
        dialog.setDialogName(App.getInstance().getString(AlarmType.WATER_LEVEL.getStringResourceId()));
        dialog.setId(UUID.randomUUID().toString());
        dialog.addUsers(users);
        dialog.setDialogPhoto("res:" + R.drawable.ic_alarm_water_leak);
        dialog.setLastMessage(water);
        dialogList.add(dialog);

        return dialogList;
    }

    /**
     * Inserts the barrier device as Z-Wave node 12, closed and online. updateGarageDoorState later
     * sends a new barrierOperatorReport for this node through ZWaveResponseUtil. state_data,
     * desired_state_data and command_data are JSON text in the same shape the other Z-Wave rows
     * use.
     */
    private static void createGarageDoor(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 12);
        values.put("friendly_name", "Garage");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "entryControl");
        values.put("specific_type", "secureBarrierAddon");
        values.put("state_data",
                "{\"barrierOperatorReport\":{\"state\":\"closed\"}, \"onlineStatusReport\":{\"online\":true," +
                        "\"sleeping\":false,\"antitheftLocked\":false,\"noResponse\":false," +
                        "\"lastNetworkHealthScore\":8,\"txErrors\":false,\"routeChanges\":false," +
                        "\"neighborCount\":true,\"rssiMarginFail\":false}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"zwaveplusInfo\",\"deviceResetLocally\",\"manufacturerSpecific\"," +
                        "\"powerlevel\",\"security\",\"version\",\"association\"," +
                        "\"associationGrpInfo\",\"barrierOperator\",\"applicationStatus\"," +
                        "\"notification\"]");
        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
    }

    /**
     * Creates the panel record at arming level 1, which isPanelArmed treats as disarmed, with no
     * alarm. arming_level_names maps the level numbers 1 to 8 to names, and setArmingLevel later
     * writes an ArmingLevel's byte code into arming_level.
     */
    private static void createHelix(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("alarm_type", "No Alarm");
        values.put("alarm_type_memory", "No Alarm");
        values.put("arming_level", 1);
        values.put("firmware_version", "1.0.3.53.10");
        values.put("highest_index_user", 4);
        values.put("highest_index_fob", 2);
        values.put("highest_index_zone", 1);
        values.put("highest_index_zwave_name", 1);
        values.put("chime_mode_enabled", 1);
        values.put("latitude", 39.833333);
        values.put("longitude", -98.585522);
        values.put("timezone_offset", -6);
        values.put("max_code_length", 10);
        values.put("max_users", 50);
        values.put("zwave_installed", true);
        values.put("sub_panel_type", SubPanelType.HELIX.getJsonString());
        values.put("arming_level_names", "[{\"level\":1,\"name\":\"disarm\"},{\"level\":2,\"name\":\"stay\"}," +
                "{\"level\":3,\"name\":\"night\"},{\"level\":4,\"name\":\"away\"}," +
                "{\"level\":5,\"name\":\"allOff\"},{\"level\":6,\"name\":\"level6\"}," +
                "{\"level\":7,\"name\":\"level7\"},{\"level\":8,\"name\":\"level8\"}]");
        resolver.insert(HelixesTable.CONTENT_URI, values);
    }

    /**
     * Creates one panel user per demo account, found by the master's parent_id, and copies api id,
     * username and names from the users row. Each of the four usernames gets a fixed user number
     * from 0 to 3 and an encrypted PIN. The first two are masters who may bypass zones; the other
     * two are not. Because values is reused, the five can_arm flags, fob -1 and the device id set
     * before the loop apply to every user.
     */
    public static void createHelixUsers(ContentResolver resolver) {
        Cursor userCursor = resolver.query(
                UsersTable.CONTENT_URI,
                null,
                "parent_id = ?",
                new String[] { DEMO_MASTER_USER_ID },
                null
        );

        if (userCursor != null) {
            if (userCursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("device_id_fkey", DEMO_DEVICE_ID);
                values.put("fob_id_fkey", -1);
                values.put("can_arm_level_1", true);
                values.put("can_arm_level_2", true);
                values.put("can_arm_level_3", true);
                values.put("can_arm_level_4", true);
                values.put("can_arm_level_5", true);
                do {
                    String userName = userCursor.getString(userCursor.getColumnIndexOrThrow("user"));
                    values.put("_id", UUID.randomUUID().toString());
                    values.put("api_user_id", userCursor.getString(userCursor.getColumnIndexOrThrow("api_id")));
                    values.put("username", userName);
                    values.put("first_name", userCursor.getString(userCursor.getColumnIndexOrThrow("first_name")));
                    values.put("last_name", userCursor.getString(userCursor.getColumnIndexOrThrow("last_name")));
                    if (userName.equals(DEMO_MASTER_USERNAME) || userName.equals(DEMO_SUB_USER_1_USERNAME)) {
                        if (userName.equals(DEMO_MASTER_USERNAME)) {
                            values.put("user_number", 0);
                            values.put("pin", EncryptionManager.encrypt("1234"));
                        } else {
                            values.put("user_number", 1);
                            values.put("pin", EncryptionManager.encrypt("2345"));
                        }
                        values.put("can_bypass_zones", true);
                        values.put("is_master", true);
                    }
                    if (userName.equals(DEMO_SUB_USER_2_USERNAME) || userName.equals(DEMO_SUB_USER_3_USERNAME)) {
                        if (userName.equals(DEMO_SUB_USER_2_USERNAME)) {
                            values.put("user_number", 2);
                            values.put("pin", EncryptionManager.encrypt("3456"));
                        } else {
                            values.put("user_number", 3);
                            values.put("pin", EncryptionManager.encrypt("4567"));
                        }
                        values.put("can_bypass_zones", false);
                        values.put("is_master", false);
                    }
                    resolver.insert(HelixUsersTable.CONTENT_URI, values);
                } while (userCursor.moveToNext());
            }

            userCursor.close();
        }
    }

    /**
     * Adds two key fobs, at index 0 and 1. The second reuses the device id and type and changes
     * only the index and _id.
     */
    private static void createKeyfobs(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("fob_type", ZoneDeviceType.KEYFOB.getJsonString());
        values.put("fob_index", 0);
        values.put("_id", "40F983D2");
        resolver.insert(HelixKeyFobsTable.CONTENT_URI, values);

        values.put("fob_index", 1);
        values.put("_id", "40E4346A");
        resolver.insert(HelixKeyFobsTable.CONTENT_URI, values);
    }

    /**
     * Adds two Z-Wave switches: node 2 is multilevel and node 3 is binary, both online and
     * reporting currentValue 0. values.clear() between the inserts keeps the dimmer's command list
     * and state from carrying over. updateLightState and the scene actions address the switches by
     * these node ids.
     */
    private static void createLights(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 2);
        values.put("friendly_name", "Living Room Dimmer");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "switchMultilevel");
        values.put("specific_type", "powerSwitchMultilevel");
        values.put("state_data",
                "{\"basicReport\":{\"currentValue\":0,\"currentUnknown\":false}, " +
                        "\"onlineStatusReport\":{\"online\":true,\"sleeping\":false,\"antitheftLocked\":false," +
                        "\"noResponse\":false,\"lastNetworkHealthScore\":8,\"txErrors\":false," +
                        "\"routeChanges\":false,\"neighborCount\":true,\"rssiMarginFail\":false}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"switchMultilevel\",\"switchAll\",\"protection\",\"powerlevel\",\"configuration\"," +
                        "\"version\",\"manufacturerSpecific\"]");
        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);

        values.clear();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 3);
        values.put("friendly_name", "Lamp - Study");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "switchBinary");
        values.put("specific_type", "powerSwitchBinary");
        values.put("state_data",
                "{\"basicReport\":{\"currentValue\":0,\"currentUnknown\":false}, " +
                        "\"onlineStatusReport\":{\"online\":true,\"sleeping\":false,\"antitheftLocked\":false," +
                        "\"noResponse\":false,\"lastNetworkHealthScore\":8,\"txErrors\":false," +
                        "\"routeChanges\":false,\"neighborCount\":true,\"rssiMarginFail\":false}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"zwaveplusInfo\",\"association\",\"associationGrpInfo\"," +
                        "\"version\",\"manufacturerSpecific\",\"configuration\",\"deviceResetLocally\"," +
                        "\"powerlevel\",\"switchBinary\",\"basic\",\"switchAll\",\"sceneActuatorConf\"," +
                        "\"sceneActivation\",\"firmwareUpdateMd\"]");
        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
    }

    /**
     * Fills the user-code table for locks 22 and 23, ten slots each, 20 rows in all. Slots 1 to 3
     * are occupied with code userId * 1234, giving 1234, 2468 and 3702. Slots 4 to 10 are
     * availableNotSet with a null code. At the start of each node's pass the outer loop puts
     * occupied back, and the inner loop writes the codes again.
     */
    public static void createLockUsers(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        for (int nodeId = 22; nodeId < 24; ++nodeId) {
            values.put("zwave_node_id_fkey", nodeId);
            values.put("user_status", "occupied");
            for (int userId = 1; userId < 4; ++userId) {
                values.put("user_id", userId);
                values.put("user_code", userId * 1234);
                resolver.insert(ZWaveDeviceUserCodesTable.CONTENT_URI, values);
            }

            values.put("user_status", "availableNotSet");
            values.putNull("user_code");
            for (int userId = 4; userId < 11; ++userId) {
                values.put("user_id", userId);
                resolver.insert(ZWaveDeviceUserCodesTable.CONTENT_URI, values);
            }
        }
    }

    /**
     * Adds the two keypad locks as nodes 22 and 23, the range createLockUsers iterates. Both are
     * secured, at battery 70, with 30 supported users. values.clear() before the second row means
     * every field is set again rather than inherited.
     */
    private static void createLocks(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 22);
        values.put("friendly_name", "Front Door");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "entryControl");
        values.put("specific_type", "secureKeypadDoorLock");
        values.put("state_data",
                "{\"doorLockOperationReport\":{\"currentDoorLockMode\":\"secured\"," +
                        "\"insideDoorHandlesMode\":[\"disabled\",\"disabled\",\"disabled\"," +
                        "\"disabled\"],\"outsideDoorHandlesMode\":[\"disabled\",\"disabled\",\"disabled\"," +
                        "\"disabled\"],\"doorCondition\":{\"door\":\"open\",\"bolt\":\"locked\"," +
                        "\"latch\":\"open\"}},\"batteryReport\":{\"batteryLevel\":70}, " +
                        "\"onlineStatusReport\":{\"online\":true,\"sleeping\":false,\"antitheftLocked\":false," +
                        "\"noResponse\":false,\"lastNetworkHealthScore\":8,\"txErrors\":false," +
                        "\"routeChanges\":false,\"neighborCount\":true,\"rssiMarginFail\":false}}");
        values.put("static_state_data", "{\"usersNumberReport\":{\"supportedUsers\":30}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"manufacturerSpecific\",\"version\",\"security\",\"battery\",\"association\"," +
                        "\"configuration\",\"protection\",\"doorLock\",\"userCode\",\"scheduleEntryLock\",\"notification\"" +
                        ",\"timeParameters\",\"basic\",\"antitheft\"]");
        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);

        values.clear();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 23);
        values.put("friendly_name", "Back Door");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "entryControl");
        values.put("specific_type", "secureKeypadDoorLock");
        values.put("state_data",
                "{\"doorLockOperationReport\":{\"currentDoorLockMode\":\"secured\"," +
                        "\"insideDoorHandlesMode\":[\"disabled\",\"disabled\",\"disabled\"," +
                        "\"disabled\"],\"outsideDoorHandlesMode\":[\"disabled\",\"disabled\",\"disabled\"," +
                        "\"disabled\"],\"doorCondition\":{\"door\":\"open\",\"bolt\":\"locked\"," +
                        "\"latch\":\"open\"}},\"batteryReport\":{\"batteryLevel\":70}, " +
                        "\"onlineStatusReport\":{\"online\":true,\"sleeping\":false,\"antitheftLocked\":false," +
                        "\"noResponse\":false,\"lastNetworkHealthScore\":8,\"txErrors\":false," +
                        "\"routeChanges\":false,\"neighborCount\":true,\"rssiMarginFail\":false}}");
        values.put("static_state_data", "{\"usersNumberReport\":{\"supportedUsers\":30}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"manufacturerSpecific\",\"version\",\"security\",\"battery\",\"association\"," +
                        "\"configuration\",\"protection\",\"doorLock\",\"userCode\",\"scheduleEntryLock\",\"notification\"" +
                        ",\"timeParameters\",\"basic\",\"antitheft\"]");
        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
    }

    /**
     * Fills the caller's list from the raw demo_events resource instead of the network. The \A
     * delimiter matches only at the start of input, so scanner.next() returns the whole file as
     * one token. Each object in the top-level data array becomes a PanelEvent inflated from its
     * attributes, with its id or a random UUID when id is absent. Elements that are not objects or
     * lack attributes are skipped. A JSON parse error is logged and keeps the events already
     * added.
     */
    public static void createPanelEvents(Context context, ArrayList<PanelEvent> panelEvents) {
        String json = null;
        InputStream inputStream = context.getResources().openRawResource(R.raw.demo_events);
        Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
        if (scanner.hasNext()) {
            json = scanner.next().trim();
        }
        scanner.close();

        try {
            JSONObject rootObj = new JSONObject(json);
            JSONArray dataArray = rootObj.optJSONArray("data");
            for (int i = 0; i < dataArray.length(); ++i) {
                JSONObject dataObj = dataArray.optJSONObject(i);
                if (dataObj != null) {
                    final String id = dataObj.optString("id", UUID.randomUUID().toString());
                    JSONObject attrObj = dataObj.optJSONObject("attributes");
                    if (attrObj != null) {
                        PanelEvent event = new PanelEvent();
                        event.inflate(id, attrObj);
                        panelEvents.add(event);
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Two scenes tie triggers to actions by id lists. Sunset uses trigger 1, the sunset trigger,
     * and actions 0 and 1, which turn node 3 on and dim node 2 to 20. Sunrise uses trigger 0, the
     * sunrise trigger, and actions 2 and 3, which turn both nodes off. _id and alt_id hold the
     * same value.
     */
    private static void createScenes(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("_id", 0);
        values.put("alt_id", 0);
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("scene_name", "Sunset");
        values.put("trigger_ids", "[1]");
        values.put("active", true);
        values.put("action_ids", "[0, 1]");
        resolver.insert(HelixScenesTable.CONTENT_URI, values);

        values.put("_id", 1);
        values.put("alt_id", 1);
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("scene_name", "Sunrise");
        values.put("trigger_ids", "[0]");
        values.put("active", true);
        values.put("action_ids", "[2, 3]");
        resolver.insert(HelixScenesTable.CONTENT_URI, values);
    }

    /**
     * Adds the thermostat as node 32: cool mode, fan autoLow, reading 71 °F, cooling setpoint 72,
     * heating setpoint 70, idle. These seeds feed ThermostatModel: 71 is not above 72, so
     * checkTemps writes idle. static_state_data lists the supported modes, setpoints and fan
     * modes.
     */
    private static void createThermostat(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("_id", 32);
        values.put("friendly_name", "Main Thermostat");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "ic_thermostats_group");
        values.put("specific_type", "thermostatGeneralV2");
        values.put("state_data",
                "{\"batteryReport\":{\"batteryLevel\":70}," +
                        "\"thermostatOperatingStateReport\":{\"operatingState\":\"idle\"}," +
                        "\"thermostatModeReport\":{\"mode\":\"cool\",\"noOfManufacturerDataFields\":0}," +
                        "\"thermostatFanModeReport\":{\"fanMode\":\"autoLow\",\"off\":true}," +
                        "\"thermostatFanStateReport\":{\"fanState\":\"idle\"}," +
                        "\"thermostatSetpointReport\":" +
                        "{\"cooling1\":{\"scale\":\"fahrenheit\",\"value\":72}," +
                        "\"heating1\":{\"scale\":\"fahrenheit\",\"value\":70}}," +
                        "\"sensorMultilevelReport\":" +
                        "{\"temperature\":{\"scale\":\"fahrenheit\",\"sensorValue\":71}}, " +
                        "\"onlineStatusReport\":{\"online\":true,\"sleeping\":false,\"antitheftLocked\":false," +
                        "\"noResponse\":false,\"lastNetworkHealthScore\":8,\"txErrors\":false," +
                        "\"routeChanges\":false,\"neighborCount\":true,\"rssiMarginFail\":false}}");
        values.put("static_state_data",
                "{\"thermostatModeSupportedReport\":" +
                        "{\"off\":true,\"heat\":true,\"cool\":true,\"auto\":true," +
                        "\"auxiliaryHeat\":false,\"resume\":false,\"fanOnly\":false," +
                        "\"furnace\":false,\"dryAir\":false,\"moistAir\":false," +
                        "\"autoChangeover\":false,\"energySaveHeat\":false," +
                        "\"energySaveCool\":false,\"away\":false,\"fullPower\":false}, " +
                        "\"thermostatSetpointSupportedReport\":" +
                        "{\"n\\/a\":false,\"heating1\":true,\"cooling1\":true," +
                        "\"furnace\":false,\"dryAir\":false,\"moistAir\":false," +
                        "\"autoChangeover\":false,\"energySaveHeating\":false," +
                        "\"energySaveCooling\":false,\"awayHeating\":false," +
                        "\"awayCooling\":false,\"fullPower\":false}, " +
                        "\"thermostatFanModeSupportedReport\":" +
                        "{\"autoLow\":true,\"low\":true,\"autoHigh\":true," +
                        "\"high\":true,\"autoMedium\":true,\"medium\":true," +
                        "\"circulation\":false,\"humidity\":false}}");
        values.put("desired_state_data", "{}");
        values.put("command_data",
                "[\"basic\",\"indicator\",\"manufacturerSpecific\",\"sensorMultilevel\",\"thermostatMode\"," +
                        "\"thermostatFanMode\",\"thermostatSetpoint\",\"thermostatOperatingState\",\"version\"," +
                        "\"configuration\",\"battery\",\"proprietary\"]");
        resolver.insert(ZWaveDevicesTable.CONTENT_URI, values);
    }

    /**
     * Trigger 0 fires at sunrise and trigger 1 at sunset, both with a zero offset. The second row
     * reuses the first's device id and trigger_data.
     */
    private static void createTriggers(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("_id", 0);
        values.put("device_id_fkey", DEMO_DEVICE_ID);
        values.put("trigger_type", SceneTrigger.TIME_SUNRISE.getJsonString());
        values.put("trigger_data", "{\"minute\":0,\"hour\":0,\"offset\":\"after\"}");
        resolver.insert(HelixSceneTriggersTable.CONTENT_URI, values);

        values.put("_id", 1);
        values.put("trigger_type", SceneTrigger.TIME_SUNSET.getJsonString());
        resolver.insert(HelixSceneTriggersTable.CONTENT_URI, values);
    }

    /**
     * Creates five intrusion zones numbered 1 to 5, the same number in zone_index and _id, all
     * active at levels 1 to 3 and bypass-allowed. A fresh ContentValues per pass gives each zone
     * exactly the fields set here. The loop index picks the name, so i == 2 becomes zone 3.
     * toggleZone and updateZoneBypass address zones by this zone_index.
     */
    private static void createZones(ContentResolver resolver) {
        for (int i = 0; i < 5; ++i) {
            ContentValues values = new ContentValues();
            values.put("device_id_fkey", DEMO_DEVICE_ID);
            values.put("active_level_1", true);
            values.put("active_level_2", true);
            values.put("active_level_3", true);
            values.put("alarm_report_delay_enabled", true);
            values.put("alarm_type", "Intrusion");
            values.put("auto_bypass_enabled", true);
            values.put("bypass_allowed", true);
            values.put("chime_close", true);
            values.put("chime_open", true);
            values.put("device_type", "Micro");
            values.put("entry_delay_type", "standard");
            values.put("input_index", 32);
            values.put("low_battery_detect_enabled", true);
            values.put("report_code", 4404);
            values.put("restoral_report_needed", true);
            values.put("siren_type", "Intrusion");
            values.put("supervision_type", "medium");
            values.put("signal_level", 70);
            values.put("tamper_detection_enabled", true);
            values.put("zone_source", 1);
            values.put("zone_index", i + 1);
            values.put("_id", i + 1);
            if (i == 0) {
                values.put("name", "Front Door");
            }
            else if (i == 1) {
                values.put("name", "Back Door");
            }
            else if (i == 2) {
                values.put("name", "Sliding Patio Door");
            }
            else if (i == 3) {
                values.put("name", "Kitchen Window");
            }
            else if (i == 4) {
                values.put("name", "Study - Bay Window");
            }
            resolver.insert(HelixZonesTable.CONTENT_URI, values);
        }
    }

    /**
     * Frees slot userId on lock zwLockNodeId after 2 s. The code becomes null and the status
     * availableNotSet, the state createLockUsers gives slots 4 to 10. A doorlock notification with
     * type 33 then goes out. Unlike addLockUser, this does no duplicate check.
     */
    public static void deleteLockUser(Context context, int zwLockNodeId, int userId) {
        ContentValues values = new ContentValues();
        values.putNull("user_code");
        values.put("user_status", "availableNotSet");

        ContentResolver resolver = context.getContentResolver();

        App.sScheduledExecutor.schedule(() -> {
            resolver.update(
                    ZWaveDeviceUserCodesTable.CONTENT_URI,
                    values,
                    "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id = ?",
                    new String[] {
                            DEMO_DEVICE_ID,
                            String.valueOf(zwLockNodeId),
                            String.valueOf(userId)
                    }
            );

            Intent intent = new Intent("ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            intent.putExtra("EXTRA_DEVICE_ID", DEMO_DEVICE_ID);
            intent.putExtra("EXTRA_NODE_ID", zwLockNodeId);
            intent.putExtra("EXTRA_NOTIFICATION_TYPE", 33);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }, 2000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the runner. Cancelling sFuture stops the next scheduled run, and removing sDemoRunner
     * from App.sMainExecutor drops a first run that has not started yet. Clearing sDemoRunner
     * makes a run already in progress skip its reschedule. A second call finds sDemoRunner null
     * and does nothing.
     */
    public static synchronized void destroy() {
        if (sDemoRunner != null) {
            if (sFuture != null) {
                sFuture.cancel(true);
                App.sMainExecutor.purge();
            }
            App.sMainExecutor.remove(sDemoRunner);
            sDemoRunner = null;
        }
    }

    /**
     * Looks for the same PIN on another slot of the same lock. The user_id != ? clause excludes
     * the slot being edited, so saving a slot's current code again is not a duplicate. With
     * createLockUsers' data, PIN 2468 for slot 5 on node 22 matches slot 2 and is refused. On a
     * match this method sends the type 113 broadcast itself, so callers only need to stop. A null
     * cursor counts as no duplicate.
     */
    private static boolean doesUserCodeExist(Context context, int zwLockNodeId, int userId, String pin) {
        boolean exists = false;

        Cursor cursor = context.getContentResolver().query(
                ZWaveDeviceUserCodesTable.CONTENT_URI,
                null,
                "device_id_fkey = ? AND zwave_node_id_fkey = ? AND user_id != ? AND user_code = ?",
                new String[] {
                        DEMO_DEVICE_ID,
                        String.valueOf(zwLockNodeId),
                        String.valueOf(userId),
                        pin
                },
                null
        );

        if (cursor != null) {
            exists = cursor.getCount() > 0;
            cursor.close();
        }

        if (exists) {
            Intent intent = new Intent("ACTION_ZWAVE_DOORLOCK_NOTIFICATION");
            intent.putExtra("EXTRA_DEVICE_ID", DEMO_DEVICE_ID);
            intent.putExtra("EXTRA_NODE_ID", zwLockNodeId);
            intent.putExtra("EXTRA_NOTIFICATION_TYPE", 113);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        return exists;
    }

    /**
     * Editing is the same operation as adding: the slot's code is overwritten after the same
     * duplicate check and the same 2 s delay.
     */
    public static void editLockUser(Context context, int zwLockNodeId, int userId, String pin) {
        addLockUser(context, zwLockNodeId, userId, pin);
    }

    /**
     * Rebuilds the demo in one pass on the caller's thread; only the image decoding is handed to
     * App.sMainExecutor. Existing devices are marked suspended rather than deleted, and the
     * device-user and panel-user tables are emptied before new links are made. Order matters:
     * users must exist before createDeviceUsers and createHelixUsers query them by parent_id.
     * AccountUser.forceReload runs last, after every row is written.
     */
    public static void initPanel(Context context) {
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("suspended", true);
        resolver.update(DevicesTable.CONTENT_URI, values, null, null);

        resolver.delete(DeviceUsersTable.CONTENT_URI, null, null);

        resolver.delete(HelixUsersTable.CONTENT_URI, null, null);

        createDemoUsers(resolver);

        createDevices(context);

        createCameras(resolver);

        createCameraImages(context);

        createHelix(resolver);

        createKeyfobs(resolver);

        createDeviceUsers(resolver);

        createHelixUsers(resolver);

        createZones(resolver);

        createLights(resolver);

        createLocks(resolver);

        createLockUsers(resolver);

        createGarageDoor(resolver);

        createThermostat(resolver);

        createTriggers(resolver);

        createActions(resolver);

        createScenes(resolver);

        AccountUser.forceReload();
     }

    /**
     * Reads arming_level from the demo panel row, so level 2 counts as armed. A missing row or a
     * null cursor reads as disarmed.
     */
    private static boolean isPanelArmed(ContentResolver resolver) {
        boolean isArmed = false;

        Cursor panelCursor = resolver.query(
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, DEMO_DEVICE_ID),
                new String[] { "arming_level" },
                null, null, null);

        if (panelCursor != null) {
            if (panelCursor.moveToFirst()) {
                // Level 1 is disarmed
                isArmed = panelCursor.getInt(panelCursor.getColumnIndexOrThrow("arming_level")) > 1;
            }
            panelCursor.close();
        }

        return isArmed;
    }

    /**
     * Runs once the entry delay has passed. Only if the panel is still armed and some zone still
     * has its alarm flag does it set the panel's alarm type to Intrusion and zone_alarm. Disarming
     * in the meantime sets level 1 and clears zone alarms, so both checks fail and nothing is
     * written.
     */
    private static void maybeShowAlarm(ContentResolver resolver) {
        boolean isArmed = isPanelArmed(resolver);

        boolean zonesOpen = areZonesInAlarm(resolver);

        if (isArmed && zonesOpen) {
            ContentValues values = new ContentValues();
            values.put("alarm_type", "Intrusion");
            values.put("zone_alarm", true);
            resolver.update(
                    Uri.withAppendedPath(HelixesTable.CONTENT_URI, DEMO_DEVICE_ID),
                    values,
                    null, null
            );
        }
    }

    /**
     * Marks the panel as having open zones. When sDelayTime is positive it also starts an entry
     * countdown, with delay_timer in seconds: 60000 ms gives 60. At levels 1 and 3, where
     * sDelayTime is 0, only open_zones is written.
     */
    private static void maybeStartEntryDelay(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        if (sDelayTime > 0) {
            values.put("in_entry_delay", true);
            values.put("delay_timer", sDelayTime / 1000);
        }
        values.put("open_zones", true);
        resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, DEMO_DEVICE_ID),
                values, null, null);
    }

    /**
     * Every level first clears both delay flags and the timer, and the level's case may then
     * override them. Levels 2 and 4 start a 60 s exit delay and set a 60 s entry delay for later
     * zone trips. Level 3 arms with no entry delay. Level 1 also clears the alarm type, protest,
     * zone alarm and every zone's alarm flag. Any other level writes only the level and the
     * cleared delays, and sDelayTime keeps its value.
     */
    public static void setArmingLevel(ContentResolver resolver, ArmingLevel level) {
        ContentValues values = new ContentValues();
        values.put("in_entry_delay", false);
        values.put("arming_level", level.getByteCode());
        values.put("in_exit_delay", false);
        values.put("delay_timer", 0);
        switch (level) {
            case LEVEL_1:
                values.put("arming_silent", false);
                values.put("arming_no_delay", false);
                values.put("alarm_type", "No Alarm");
                values.put("arming_protest", false);
                values.put("zone_alarm", false);
                // Zone alarm flags are cleared in their own update, before the panel row is
                // written below.
                clearZoneAlarms(resolver);
                sDelayTime = 0;
                break;
            case LEVEL_2:
                sDelayTime = 60000;
                values.put("in_exit_delay", true);
                values.put("delay_timer", 60);
                break;
            case LEVEL_3:
                sDelayTime = 0;
                break;
            case LEVEL_4:
                sDelayTime = 60000;
                values.put("in_exit_delay", true);
                values.put("delay_timer", 60);
                break;
        }

        resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, DEMO_DEVICE_ID), values,
                null, null);
    }

    /**
     * Calling destroy first means a restart never leaves two runners rescheduling themselves. The
     * first run goes to App.sMainExecutor; run itself schedules every later one.
     */
    public static void start(Context context) {
        destroy();
        sDemoRunner = new DemoRunner(context);
        App.sMainExecutor.execute(sDemoRunner);
    }

    /**
     * Simulates a sensor opening or closing. It reads the zone's open, bypassed and alarm flags,
     * flips open and writes both back. Armed at level 4 with an unbypassed closed zone, the toggle
     * writes open true and alarm true. It then schedules the entry delay after 1.5 s and the alarm
     * check after 60000 + 1500 = 61500 ms. If no row is found, all flags default to false and the
     * zone is written as open.
     */
    public static void toggleZone(ContentResolver resolver, int zone) {
        boolean isArmed = isPanelArmed(resolver);

        boolean zoneOpen = false;
        boolean zoneBypassed = false;
        boolean inAlarm = false;

        // The zone is addressed by its zone_index under the panel's device path, the same form
        // updateZoneBypass builds.
        Uri zoneUri =         Uri.withAppendedPath(
                Uri.withAppendedPath(
                        Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, DEMO_DEVICE_ID),
                        "zoneIndex"
                ),
                String.valueOf(zone)
        );

        Cursor cursor = resolver.query(
                zoneUri,
                new String[] { "bypassed", "open", "alarm" },
                null,
                null,
                null
        );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                zoneOpen = cursor.getInt(cursor.getColumnIndexOrThrow("open")) == 1;
                zoneBypassed = cursor.getInt(cursor.getColumnIndexOrThrow("bypassed")) == 1;
                inAlarm = cursor.getInt(cursor.getColumnIndexOrThrow("alarm")) == 1;
            }
            cursor.close();
        }

        zoneOpen = !zoneOpen;

        ContentValues values = new ContentValues();
        values.put("open", zoneOpen);
        // A disarmed toggle always writes false. While armed, closing a zone already in alarm
        // keeps the alarm, because inAlarm alone keeps the expression true.
        values.put("alarm", isArmed && (inAlarm || (zoneOpen && !zoneBypassed)));
        resolver.update(zoneUri, values, null, null);

        // sDelayTime is read at this moment, so the alarm check uses the delay in force when the
        // zone opened, even if the level changes before the check fires.
        if (zoneOpen && isArmed && !zoneBypassed) {
            App.sScheduledExecutor.schedule(() -> {
                maybeStartEntryDelay(resolver);
            }, 1500L, TimeUnit.MILLISECONDS);

            App.sScheduledExecutor.schedule(() -> {
                maybeShowAlarm(resolver);
            }, sDelayTime + 1500, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Builds a barrierOperatorReport with state open or closed. After 5 s it hands the report to
     * ZWaveResponseUtil.processCompoundStateReport for the demo panel and nodeId, the same entry
     * point the light and lock updates use.
     */
    public static void updateGarageDoorState(Context context, int nodeId, boolean open) {
        JSONObject rootObj = new JSONObject();
        JSONObject contentObj = new JSONObject();
        try {
            rootObj.put("commandClass", "barrierOperator");
            rootObj.put("command", "barrierOperatorReport");
            contentObj.put("state", open ? "open" : "closed");
            rootObj.put("data", contentObj);

            App.sScheduledExecutor.schedule(() -> {
                ZWaveResponseUtil.processCompoundStateReport(DEMO_DEVICE_ID, nodeId, 0, rootObj);
            }, 5000L, TimeUnit.MILLISECONDS);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports value as the switch's basicReport currentValue after 1.5 s. The dimmer and the
     * on/off lamp both take this path.
     */
    public static void updateLightState(Context context, int nodeId, int value) {
        JSONObject rootObj = new JSONObject();
        JSONObject contentObj = new JSONObject();
        try {
            rootObj.put("commandClass", "basic");
            rootObj.put("command", "basicReport");
            contentObj.put("currentUnknown", false);
            contentObj.put("currentValue", value);
            rootObj.put("data", contentObj);

            App.sScheduledExecutor.schedule(() -> {
                ZWaveResponseUtil.processCompoundStateReport(DEMO_DEVICE_ID, nodeId, 0, rootObj);
            }, 1500L, TimeUnit.MILLISECONDS);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * After 3 s reports the lock mode as secured or unsecured through the compound state report;
     * only currentDoorLockMode is sent.
     */
    public static void updateLockState(Context context, int zwLockNodeId, boolean secured) {
        JSONObject rootObj = new JSONObject();
        JSONObject contentObj = new JSONObject();
        try {
            rootObj.put("commandClass", "doorLock");
            rootObj.put("command", "doorLockOperationReport");
            contentObj.put("currentDoorLockMode", secured ? "secured" : "unsecured");
            rootObj.put("data", contentObj);

            App.sScheduledExecutor.schedule(() -> {
                ZWaveResponseUtil.processCompoundStateReport(DEMO_DEVICE_ID, zwLockNodeId, 0, rootObj);
            }, 3000L, TimeUnit.MILLISECONDS);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the new fan mode, with off false, after 1.5 s. Unless the mode string is off, it
     * then reruns checkTemps, which in turn schedules checkFanMode to recompute the fan state.
     */
    public static void updateThermostatFanMode(Context context, int nodeId, final String mode) {
        JSONObject rootObj = new JSONObject();
        JSONObject contentObj = new JSONObject();
        try {
            contentObj.put("fanMode", mode);
            contentObj.put("off", false);
            rootObj.put("commandClass", "thermostatFanMode");
            rootObj.put("command", "thermostatFanModeReport");
            rootObj.put("data", contentObj);

            App.sScheduledExecutor.schedule(() -> {
                ZWaveResponseUtil.processCompoundStateReport(DEMO_DEVICE_ID, nodeId, 0, rootObj);
                if (!mode.equals("off")) {
                    ThermostatModel.checkTemps(context, nodeId);
                }
            }, 1500L, TimeUnit.MILLISECONDS);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * After 1.5 s reports the mode, then recomputes the state. A mode other than off goes through
     * checkTemps, which decides heating, cooling or idle and then checks the fan. Off goes
     * straight to checkFanMode, which sets idle and picks the fan state.
     */
    public static void updateThermostatMode(Context context, int nodeId, final String mode) {
        JSONObject rootObj = new JSONObject();
        JSONObject contentObj = new JSONObject();
        try {
            contentObj.put("mode", mode);
            rootObj.put("commandClass", "thermostatMode");
            rootObj.put("command", "thermostatModeReport");
            rootObj.put("data", contentObj);

            App.sScheduledExecutor.schedule(() -> {
                ZWaveResponseUtil.processCompoundStateReport(DEMO_DEVICE_ID, nodeId, 0, rootObj);
                if (!mode.equals("off")) {
                    ThermostatModel.checkTemps(context, nodeId);
                }
                else {
                    ThermostatModel.checkFanMode(context, nodeId);
                }
            }, 1500L, TimeUnit.MILLISECONDS);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the setpoint with its type and scale through the setpoint report handler rather than
     * the compound one. In the same scheduled task, checkTemps then recomputes the operating state
     * from the stored temperature and setpoints.
     */
    public static void updateThermostatSetpoint(Context context, int nodeId, ThermostatSetpointType type,
                                                double setpoint, TemperatureScale scale) {
        JSONObject rootObj = new JSONObject();
        JSONObject contentObj = new JSONObject();
        try {
            contentObj.put("scale", scale.getJsonString());
            contentObj.put("value", setpoint);
            contentObj.put("setpointType", type.getJsonString());

            rootObj.put("commandClass", "thermostatSetpoint");
            rootObj.put("command", "thermostatSetpointReport");
            rootObj.put("data", contentObj);

            App.sScheduledExecutor.schedule(() -> {
                ZWaveResponseUtil.processThermostatSetpointReport(DEMO_DEVICE_ID, nodeId, 0, rootObj);
                ThermostatModel.checkTemps(context, nodeId);
            }, 1500L, TimeUnit.MILLISECONDS);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the bypassed flag after 1.5 s. toggleZone reads this flag, so a bypassed zone that
     * opens while armed sets no alarm and starts no entry delay.
     */
    public static void updateZoneBypass(ContentResolver resolver, int zone, boolean bypassed) {
        ContentValues values = new ContentValues();
        values.put("bypassed", bypassed);

        App.sScheduledExecutor.schedule(() -> {
            Uri zoneUri =
                            Uri.withAppendedPath(
                                    Uri.withAppendedPath(
                                            Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, DEMO_DEVICE_ID),
                                            "zoneIndex"
                                    ),
                                    String.valueOf(zone)
                            );
            resolver.update(zoneUri, values, null, null);
        }, 1500L, TimeUnit.MILLISECONDS);
    }

    private Demo() {
    }

    /**
     * Recomputes the thermostat's derived states from its stored state_data and writes the whole
     * JSON back through updateTstat, so the demo thermostat reacts to mode, fan and setpoint
     * changes with no device behind it.
     */
    private static class ThermostatModel {
        /**
         * Sets the operating and fan states from the mode and fan mode. With mode OFF, the
         * operating state becomes idle, and the fan is idle for the three auto fan modes and
         * running otherwise. In any other mode, an auto fan runs only while cooling or heating,
         * and a non-auto fan always runs: cool mode, autoLow and cooling give running. An
         * unrecognised operating state, fan mode or fan state writes nothing. A mode that
         * getFromValue does not recognise is handled like a mode other than off.
         */
        static void checkFanMode(final Context context, final int nodeId) {
            ContentResolver resolver = context.getContentResolver();

            Cursor cursor = resolver.query(
                    ZWaveDevicesTable.CONTENT_URI,
                    null,
                    "device_id_fkey = ? AND _id = ?",
                    new String[] {
                            DEMO_DEVICE_ID,
                            String.valueOf(nodeId)
                    },
                    null
            );

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String data = cursor.getString(cursor.getColumnIndexOrThrow("state_data"));
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            JSONObject stateObj = new JSONObject(data);
                            // getJSONObject and getString throw JSONException when a report or key
                            // is missing. That ends the method after logging, with nothing
                            // written.
                            JSONObject modeObj = stateObj.getJSONObject("thermostatModeReport");
                            final ThermostatMode mode = ThermostatMode.getFromValue(modeObj.getString("mode"));
                            JSONObject operatingStateObj = stateObj.getJSONObject("thermostatOperatingStateReport");
                            final ThermostatState operatingState = ThermostatState.getFromValue(operatingStateObj.getString("operatingState"));
                            JSONObject fanObj = stateObj.getJSONObject("thermostatFanModeReport");
                            final ThermostatFanMode fanMode = ThermostatFanMode.getFromValue(fanObj.getString("fanMode"));
                            JSONObject fanStateObj = stateObj.getJSONObject("thermostatFanStateReport");
                            final ThermostatFanState fanState = ThermostatFanState.getFromValue(fanStateObj.getString("fanState"));

                            if (operatingState != null && fanMode != null && fanState != null) {
                                if (mode == ThermostatMode.OFF) {
                                    operatingStateObj.put("operatingState", "idle");
                                    stateObj.put("thermostatOperatingStateReport", operatingStateObj);
                                    if (fanMode == ThermostatFanMode.AUTO_HIGH ||
                                            fanMode == ThermostatFanMode.AUTO_MEDIUM ||
                                            fanMode == ThermostatFanMode.AUTO_LOW) {
                                        fanStateObj.put("fanState", "idle");
                                        stateObj.put("thermostatFanStateReport", fanStateObj);
                                        updateTstat(resolver, nodeId, stateObj);
                                    }
                                    else {
                                        fanStateObj.put("fanState", "running");
                                        stateObj.put("thermostatFanStateReport", fanStateObj);
                                        updateTstat(resolver, nodeId, stateObj);
                                    }
                                }
                                else {
                                    if (fanMode == ThermostatFanMode.AUTO_HIGH ||
                                            fanMode == ThermostatFanMode.AUTO_MEDIUM ||
                                            fanMode == ThermostatFanMode.AUTO_LOW) {
                                        if (operatingState == ThermostatState.COOLING ||
                                            operatingState == ThermostatState.HEATING) {
                                            fanStateObj.put("fanState", "running");
                                            stateObj.put("thermostatFanStateReport", fanStateObj);
                                            updateTstat(resolver, nodeId, stateObj);
                                        }
                                        else {
                                            fanStateObj.put("fanState", "idle");
                                            stateObj.put("thermostatFanStateReport", fanStateObj);
                                            updateTstat(resolver, nodeId, stateObj);
                                        }
                                    }
                                    else {
                                        fanStateObj.put("fanState", "running");
                                        stateObj.put("thermostatFanStateReport", fanStateObj);
                                        updateTstat(resolver, nodeId, stateObj);
                                    }
                                }
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                cursor.close();
            }
        }

        /**
         * In COOL or AUTO, the state is cooling when the temperature is above the cooling
         * setpoint, else idle. In HEAT or AUTO, it is heating when the temperature is below the
         * heating setpoint, else idle unless AUTO found it cooling. Example: the seeded 71
         * against a cooling setpoint lowered to 70 gives cooling. OFF or an unrecognised mode
         * writes nothing. A missing report key throws JSONException, which is logged, and nothing
         * is written.
         */
        static void checkTemps(final Context context, final int nodeId) {
            ContentResolver resolver = context.getContentResolver();

            Cursor cursor = resolver.query(
                    ZWaveDevicesTable.CONTENT_URI,
                    null,
                    "device_id_fkey = ? AND _id = ?",
                    new String[] {
                            DEMO_DEVICE_ID,
                            String.valueOf(nodeId)
                    },
                    null
            );

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String data = cursor.getString(cursor.getColumnIndexOrThrow("state_data"));
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            JSONObject stateObj = new JSONObject(data);
                            JSONObject modeObj = stateObj.getJSONObject("thermostatModeReport");
                            final ThermostatMode mode = ThermostatMode.getFromValue(modeObj.getString("mode"));
                            JSONObject tempObj = stateObj.getJSONObject("sensorMultilevelReport")
                                    .getJSONObject("temperature");
                            double temperature = tempObj.getDouble("sensorValue");
                            JSONObject setpointObj = stateObj.getJSONObject("thermostatSetpointReport");
                            // The setpoint keys come from the setpoint type for each mode, so the
                            // seeded cooling1 and heating1 entries are read. Both entries must
                            // exist whatever the current mode, or the lookup throws.
                            double coolSetpoint = setpointObj.getJSONObject(ThermostatSetpointType.getSetpointTypeForMode(ThermostatMode.COOL).getJsonString()).getDouble("value");
                            double heatSetpoint = setpointObj.getJSONObject(ThermostatSetpointType.getSetpointTypeForMode(ThermostatMode.HEAT).getJsonString()).getDouble("value");
                            JSONObject operatingStateObj = stateObj.getJSONObject("thermostatOperatingStateReport");

                            // In AUTO both blocks run. This one writes cooling or idle, then the
                            // heat block may overwrite it, so two writes and two fan checks are
                            // scheduled.
                            if (mode == ThermostatMode.COOL ||
                                    mode == ThermostatMode.AUTO) {
                                if (temperature > coolSetpoint) {
                                    operatingStateObj.put("operatingState", ThermostatState.COOLING.getJsonString());
                                }
                                else {
                                    operatingStateObj.put("operatingState", ThermostatState.IDLE.getJsonString());
                                }
                                stateObj.put("thermostatOperatingStateReport", operatingStateObj);
                                updateTstat(resolver, nodeId, stateObj);

                                // checkFanMode reads the row again, so it is scheduled at 2 s,
                                // after updateTstat's write at 1.5 s.
                                App.sScheduledExecutor.schedule(() -> {
                                    checkFanMode(context, nodeId);
                                }, 2000L, TimeUnit.MILLISECONDS);
                            }

                            if (mode == ThermostatMode.HEAT ||
                                    mode == ThermostatMode.AUTO) {
                                if (temperature < heatSetpoint) {
                                    operatingStateObj.put("operatingState", ThermostatState.HEATING.getJsonString());
                                }
                                else if (mode != ThermostatMode.AUTO || temperature <= coolSetpoint) {
                                    operatingStateObj.put("operatingState", ThermostatState.IDLE.getJsonString());
                                }
                                stateObj.put("thermostatOperatingStateReport", operatingStateObj);

                                updateTstat(resolver, nodeId, stateObj);

                                App.sScheduledExecutor.schedule(() -> {
                                    checkFanMode(context, nodeId);
                                }, 2000L, TimeUnit.MILLISECONDS);
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                cursor.close();
            }
        }

        /**
         * Serialises the whole state object now and writes it into the thermostat row's state_data
         * 1.5 s later. The string is taken before scheduling, so later changes to stateObj do not
         * reach the write.
         */
        private static void updateTstat(final ContentResolver resolver, final int nodeId, final JSONObject stateObj) {
            final ContentValues values = new ContentValues();
            values.put("state_data", stateObj.toString());
            App.sScheduledExecutor.schedule(() -> {
                resolver.update(
                        ZWaveDevicesTable.CONTENT_URI,
                        values,
                        "device_id_fkey = ? AND _id = ?",
                        new String[]{
                                DEMO_DEVICE_ID,
                                String.valueOf(nodeId)
                        }
                );
            }, 1500L, TimeUnit.MILLISECONDS);
        }
    }
}
