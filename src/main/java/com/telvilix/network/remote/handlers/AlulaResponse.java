/*
 * Parses JSON responses from the account backend and writes them into the app's content-provider
 * tables, preferences and caches. Most handlers share one shape: return early on an empty string,
 * walk data and attributes, build ContentValues, try an update keyed by the server id, and insert
 * only when nothing matched. List handlers follow links.next by fetching the next page and calling
 * themselves again, so pages are handled in order on the calling thread. Device handlers chain
 * further requests for users, associations, notifications and camera events, some inline and some
 * as tasks on App.sMainExecutor. The address and phone handlers only update user rows that an
 * earlier handler created.
 */
package com.telvilix.network.remote.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.CameraViewHolder;
import com.telvilix.branding.Branding;
import com.telvilix.content.BrandingTable;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.content.UsersTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.EventType;
import com.telvilix.enums.NotificationEvent;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.ImageUtils;
import com.telvilix.util.NotificationUtils;
import com.telvilix.util.Persistence;
import com.telvilix.util.Token;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder of static handlers that take a raw response body; parse errors are caught and printed
 * rather than rethrown, and only handleAccountPreferences, handlePinOnlyUser and
 * handleTokenRefresh return a result.
 */
public class AlulaResponse {

    private static final String TAG = "Rest";

    /**
     * Copies each account setting under data.attributes.data into Persistence. The 'inherited'
     * flag is stored for every key, including keys the switch ignores, while 'value' is read only
     * for the five known keys: background_duration as an int and the rest as booleans. Returns
     * true once all keys are processed, and false on empty input, a missing inner data object or
     * any parse error.
     */
    public static boolean handleAccountPreferences(String response) {
        if (TextUtils.isEmpty(response)) return false;

        try {
            final JSONObject root = new JSONObject(response);
            // getJSONObject makes a missing data or attributes level throw and end in the catch,
            // while optJSONObject lets an absent inner data object reach the null check below.
            final JSONObject json = root
                    .getJSONObject("data")
                    .getJSONObject("attributes")
                    .optJSONObject("data");

            if (json == null) return false;

            Iterator<String> it = json.keys();

            while (it.hasNext()) {
                final String key = it.next();
                final JSONObject settingJson = json.getJSONObject(key);

                // Any key whose value is not an object, or lacks 'inherited' (or 'value' for a
                // known key), throws and stops the loop; settings already saved for earlier keys
                // stay saved and the method returns false.
                Persistence.setInherited(key, settingJson.getBoolean("inherited"));

                switch (key) {
                    case "validate_on_disarm":
                        Persistence.saveValidateOnDisarm(settingJson.getBoolean("value"));
                        break;
                    case "validate_on_resume":
                        Persistence.saveValidateOnResume(settingJson.getBoolean("value"));
                        break;
                    case "background_duration":
                        Persistence.saveBackgroundDuration(settingJson.getInt("value"));
                        break;
                    case "use_celsius":
                        Persistence.saveUseCelsius(settingJson.getBoolean("value"));
                        break;
                    case "cameras_migrated":
                        Persistence.saveCamerasMigrated(settingJson.getBoolean("value"));
                        break;
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Upserts each user on the page into UsersTable keyed by api_id and marks the row updated = 1.
     * It then stores that user's address and phones before moving on to the next entry. Entries
     * that are not objects, have no attributes or have an empty username are skipped. After the
     * page, the next page is handled recursively. AccountUser.forceReload() runs at the end of
     * each page's call, after any later pages have finished. Only JSONException is caught.
     */
    public static void handleAccountUsers(String response) {
        if (TextUtils.isEmpty(response)) return;

        try {
            final JSONObject json = new JSONObject(response);
            final JSONArray jArray = json.optJSONArray("data");

            if (jArray != null && jArray.length() > 0) {

                for (int j = 0; j < jArray.length(); j++) {
                    final JSONObject usrObj = jArray.optJSONObject(j);

                    if (usrObj == null) continue;

                    final JSONObject attr = usrObj.optJSONObject("attributes");

                    if (attr == null) continue;

                    final String user = attr.optString("username");

                    if (TextUtils.isEmpty(user)) continue;

                    final ContentValues values = new ContentValues();
                    values.put("updated", 1);
                    values.put("user", user);

                    final String id = usrObj.optString("id");
                    final ContentResolver resolver = App.getInstance().getContentResolver();

                    // isNull is true both for a missing key and for a JSON null. These optional
                    // columns are then left out of the values, so an update keeps their stored
                    // contents instead of blanking them.
                    if (!attr.isNull("nameFirst")) {
                        values.put("first_name", attr.optString("nameFirst"));
                    }

                    if (!attr.isNull("nameLast")) {
                        values.put("last_name", attr.optString("nameLast"));
                    }

                    if (!attr.isNull("email")) {
                        values.put("email", attr.optString("email"));
                    }

                    if (!attr.isNull("lastLogin")) {
                        values.put("last_login", attr.optString("lastLogin"));
                    }

                    if (!attr.isNull("parentId")) {
                        values.put("parent_id", attr.optString("parentId"));
                    }

                    // These three are always written: a missing uType becomes 0 through optInt,
                    // and missing strings become empty.
                    values.put("user_type", attr.optInt("uType"));
                    values.put("dealer_id", attr.optString("dealerId"));
                    values.put("user_type_alt", attr.optString("userType"));

                    // Update by api_id first and insert only when no row matched. api_id is added
                    // to the values only for the insert, because the update's selection already
                    // pins it.
                    if (resolver.update(UsersTable.CONTENT_URI, values, "api_id = ?", new String[]{ id }) == 0) {
                        values.put("api_id", id);
                        resolver.insert(UsersTable.CONTENT_URI, values);
                    }

                    // Both follow-ups run inline and only update the row written just above, so
                    // they must come after the upsert.
                    handleAddress(resolver, id, AlulaRequest.getUserAddress(id));
                    handlePhones(resolver, id, AlulaRequest.getUserPhones(id));
                }
            }

            final JSONObject links = json.optJSONObject("links");

            if (links != null) {
                final String next = links.optString("next");

                // The literal text 'null' in next, which optString gives for a JSON null, counts
                // as no further page. Otherwise the relative path is joined onto the API host, and
                // the fetched page goes through this same method.
                if (!TextUtils.isEmpty(next) && !next.equalsIgnoreCase("null")) {
                    handleAccountUsers(AlulaRequest.handleNextLink("https://api.backend.example" + next));
                }
            }

            AccountUser.forceReload();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one user's address fields onto the existing UsersTable row for userId. It never
     * inserts, so a row with that api_id must already exist or nothing is stored. Each field that
     * is empty or the text 'null' is written as SQL NULL, so an address removed on the server is
     * also cleared locally.
     */
    public static void handleAddress(ContentResolver resolver, String userId, String response) {
        if (TextUtils.isEmpty(response)) return;

        try {
            final JSONObject json = new JSONObject(response).optJSONObject("data").optJSONObject("attributes");
            final ContentValues values = new ContentValues();

            String tmp = json.optString("stNumber");
            if (!TextUtils.isEmpty(tmp) && !tmp.equals("null")) {
                values.put("street_number", tmp);
            } else {
                values.putNull("street_number");
            }

            tmp = json.optString("address1");
            if (!TextUtils.isEmpty(tmp) && !tmp.equals("null")) {
                values.put("addr_line_1", tmp);
            } else {
                values.putNull("addr_line_1");
            }

            tmp = json.optString("address2");
            if (!TextUtils.isEmpty(tmp) && !tmp.equals("null")) {
                values.put("addr_line_2", tmp);
            } else {
                values.putNull("addr_line_2");
            }

            tmp = json.optString("city");
            if (!TextUtils.isEmpty(tmp) && !tmp.equals("null")) {
                values.put("city", tmp);
            } else {
                values.putNull("city");
            }

            tmp = json.optString("state");
            if (!TextUtils.isEmpty(tmp) && !tmp.equals("null")) {
                values.put("state", tmp);
            } else {
                values.putNull("state");
            }

            tmp = json.optString("zipCode");
            if (!TextUtils.isEmpty(tmp) && !tmp.equals("null")) {
                values.put("zip_code", tmp);
            } else {
                values.putNull("zip_code");
            }

            resolver.update(UsersTable.CONTENT_URI, values, "api_id = ?", new String[]{ userId });

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Upserts device-user links into DeviceUsersTable, using the association id from the response
     * as the local _id and storing the device and user ids as foreign keys. Entries without an
     * object, attributes or id are skipped. Later pages are handled by recursion with the same
     * resolver. Any exception is caught and printed, which ends processing of the current page.
     */
    public static void handleAssociations(ContentResolver resolver, String response) {
        if (TextUtils.isEmpty(response)) return;

        try {
            final JSONObject json = new JSONObject(response);
            final JSONArray arr = json.optJSONArray("data");

            if (arr != null) {
                for (int j=0; j<arr.length(); j++) {
                    final JSONObject associationJson = arr.optJSONObject(j);

                    if (associationJson == null) continue;

                    final JSONObject attributesJson = associationJson.optJSONObject("attributes");

                    if (attributesJson == null) continue;

                    final String associationId = associationJson.optString("id");

                    if (TextUtils.isEmpty(associationId)) continue;

                    final ContentValues values = new ContentValues();
                    values.put("device_id_fkey", attributesJson.optString("deviceId"));
                    values.put("user_id_fkey", attributesJson.optString("userId"));

                    // Because the selection matches the association id, receiving the same
                    // association again rewrites its two keys instead of adding a duplicate row.
                    if (resolver.update(DeviceUsersTable.CONTENT_URI, values, "_id = ?", new String[]{ associationId }) == 0) {
                        values.put("_id", associationId);
                        resolver.insert(DeviceUsersTable.CONTENT_URI, values);
                    }
                }
            }

            final JSONObject links = json.optJSONObject("links");

            if (links != null) {
                final String next = links.optString("next");

                if (!TextUtils.isEmpty(next) && !next.equalsIgnoreCase("null")) {
                    handleAssociations(resolver, AlulaRequest.handleNextLink("https://api.backend.example" + next));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the branding for the current user's dealer and reloads Branding. The dealer id comes
     * from AccountUser.getSelf(), which is read before the empty-response check. As soon as a data
     * object is present, rows whose dealer_id differs are deleted; this happens before attributes
     * are checked, so a response without attributes still removes them.
     */
    public static void handleBranding(String response) {
        final AccountUser user = AccountUser.getSelf();
        final String dealerId = user.getDealerId();

        if (TextUtils.isEmpty(response)) return;

        if (TextUtils.isEmpty(dealerId)) return;

        try {
            final JSONObject json = new JSONObject(response);
            final JSONObject dataJson = json.optJSONObject("data");

            if (dataJson == null) return;

            final ContentResolver resolver = App.getInstance().getContentResolver();
            resolver.delete(BrandingTable.CONTENT_URI, "dealer_id != ?", new String[]{ dealerId });

            final JSONObject attrs = dataJson.optJSONObject("attributes");

            if (attrs == null) return;

            final ContentValues values = new ContentValues();
            String temp;

            temp = attrs.optString("contactEmail");

            if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                values.put("contact_email", temp);
            } else {
                values.putNull("contact_email");
            }

            temp = attrs.optString("contactName");

            if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                values.put("contact_name", temp);
            } else {
                values.putNull("contact_name");
            }

            // Flag fields are true only for 'y' or 'Y'. 'n', a missing key or the text 'null' all
            // give false.
            temp = attrs.optString("isEnabled");
            values.put("enabled", (!TextUtils.isEmpty(temp) && temp.equalsIgnoreCase("y")));

            temp = attrs.optString("isImageSplash");
            values.put("image_splash", (!TextUtils.isEmpty(temp) && temp.equalsIgnoreCase("y")));

            temp = attrs.optString("imageURL");

            if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                values.put("image_url", temp);
            } else {
                values.putNull("image_url");
            }

            temp = attrs.optString("enableKeypadLogo");
            values.put("keypad_logo_enabled", (!TextUtils.isEmpty(temp) && temp.equalsIgnoreCase("y")));

            temp = attrs.optString("logoBorder");
            values.put("logo_border", (!TextUtils.isEmpty(temp) && temp.equalsIgnoreCase("y")));

            // When the allow_dealer_logo_override resource is false, this whole block is skipped:
            // no logo_url is written and no image is fetched. Inside it, logo_url is only added
            // when present and never set to NULL, so an update keeps a previously stored logo.
            if (App.getInstance().getResources().getBoolean(R.bool.allow_dealer_logo_override)) {
                temp = attrs.optString("logoURL");

                if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                    values.put("logo_url", temp);
                }

                // With the dynamic_branding remote-config flag on, a usable primaryLogoUrl also
                // replaces temp, so the image downloaded below is the primary logo rather than
                // logoURL.
                if (FirebaseRemoteConfig.getInstance().getBoolean("dynamic_branding")) {
                    final String primaryLogoUrl = attrs.optString("primaryLogoUrl");

                    // The primary logo takes precedence over the regular one when present
                    if (!TextUtils.isEmpty(primaryLogoUrl) && !primaryLogoUrl.equals("null")) {
                        values.put("logo_url", primaryLogoUrl);
                        temp = primaryLogoUrl;
                    }
                }

                // temp now holds whichever logo URL won. When neither was given it is empty or
                // 'null', and no download happens. A relative path such as '/img/logo.png' gets
                // the legacy host prefixed, while anything starting with 'http' is used as is. The
                // Bitmap returned by ImageUtils is cached under 'dealer_logo'.
                if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                    if (!temp.startsWith("http")) {
                        temp = "https://legacy.backend.example" + temp;
                    }

                    Bitmap bm = ImageUtils.getImageFromUrl(temp);
                    App.sBitmapLruCache.put("dealer_logo", bm);
                }
            }

            temp = attrs.optString("companyNameLong");

            if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                values.put("long_name", temp);
            } else {
                values.putNull("long_name");
            }

            // contactPhone wins. With centralStationPhone '555-0100' and contactPhone '555-0199',
            // the stored phone is '555-0199'. centralStationPhone is kept only when contactPhone
            // is empty or 'null', and phone is NULL only when both are.
            temp = attrs.optString("centralStationPhone");

            if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                values.put("phone", temp);

                temp = attrs.optString("contactPhone");

                if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                    values.put("phone", temp);
                }

            } else {
                temp = attrs.optString("contactPhone");

                if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                    values.put("phone", temp);
                } else {
                    values.putNull("phone");
                }
            }

            temp = attrs.optString("companyNameShort");

            if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                values.put("short_name", temp);
            } else {
                values.putNull("short_name");
            }

            // Colour fields drop every '#', so '#1A73E8' is stored as '1A73E8'; primary_color and
            // secondary_color below follow the same rule.
            temp = attrs.optString("splashBg");

            if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                values.put("splash_bg", temp.replace("#", ""));
            } else {
                values.putNull("splash_bg");
            }

            temp = attrs.optString("enableSplash");
            values.put("splash_enabled", (!TextUtils.isEmpty(temp) && temp.equalsIgnoreCase("y")));

            temp = attrs.optString("supportURL");

            if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                values.put("support_url", temp);
            } else {
                values.putNull("support_url");
            }

            temp = attrs.optString("primaryColor");

            if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                values.put("primary_color", temp.replace("#", ""));
            } else {
                values.putNull("primary_color");
            }

            temp = attrs.optString("secondaryColor");

            if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                values.put("secondary_color", temp.replace("#", ""));
            } else {
                values.putNull("secondary_color");
            }

            // The update targets the dealer-id URI with no selection. Only when it matched no row
            // is dealer_id added and a new row inserted; after that, Branding reloads from the
            // table.
            if (resolver.update(Uri.withAppendedPath(BrandingTable.CONTENT_URI, dealerId), values, null, null) == 0) {
                values.put("dealer_id", dealerId);
                resolver.insert(BrandingTable.CONTENT_URI, values);
            }

            Branding.getInstance().load();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void handleDealerContacts(ContentResolver resolver, String json) {
        if (TextUtils.isEmpty(json)) return;

    }

    public static void handleDealerPhones(ContentResolver resolver, String json) {
        if (TextUtils.isEmpty(json)) return;

    }

    /**
     * Refreshes one device from its response. A device whose programId and autoCfg map to no
     * DeviceType is deleted locally; any other device is upserted into DevicesTable, and
     * type-specific follow-ups run afterwards. Cameras are checked and filled in on
     * App.sMainExecutor. Every other type has its notification settings fetched in the background
     * and gets a notification channel named after the device. Helix-family devices also have their
     * arming level and user list refreshed inline. handleDevices repeats these steps for each
     * entry of a list.
     */
    public static void handleDevice(String response) {
        if (TextUtils.isEmpty(response)) return;

        final ContentResolver resolver = App.getInstance().getContentResolver();

        try {
            final JSONObject json = new JSONObject(response);
            final JSONObject data = json.optJSONObject("data");

            if (data == null) return;

            final JSONObject attrs = data.optJSONObject("attributes");

            if (attrs == null) return;

            final String id = data.optString("id");
            // A missing autoCfg defaults to 10 and a missing programId to 0 before
            // DeviceType.determineDeviceType resolves the type. A null result removes any stored
            // row for this id and ends the method.
            final int autoCfg = attrs.optInt("autoCfg", 10);
            final int programId = attrs.optInt("programId", 0);
            final DeviceType type = DeviceType.determineDeviceType(programId, autoCfg);

            if (type == null) {
                resolver.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, id), null, null);
                return;
            }

            // 'null' in any letter case becomes a real null, so the column is stored as SQL NULL.
            // Other values are upper-cased, so 'aa:bb:cc' and 'AA:BB:CC' are stored as the same
            // text.
            String mac = attrs.optString("mac", "");

            if (!TextUtils.isEmpty(mac) && mac.equalsIgnoreCase("null")) {
                mac = null;
            }

            if (!TextUtils.isEmpty(mac)) {
                mac = mac.toUpperCase();
            }

            String name = attrs.optString("friendlyName");

            // An empty or 'null' friendlyName falls back to the unnamed_system string, which is
            // also used as the notification channel name below.
            if (TextUtils.isEmpty(name) || "null".equalsIgnoreCase(name)) {
                name = App.getInstance().getString(R.string.unnamed_system);
            }

            final ContentValues values = new ContentValues();
            // suspended is reset to false on every refresh. The feature flags below are written
            // only when featuresSelected is present. Without it, an update keeps the stored flags
            // and an insert leaves them out.
            values.put("suspended", false);
            values.put("auto_cfg", autoCfg);
            values.put("program_id", programId);
            values.put("versionId", attrs.optInt("versionId"));
            values.put("online", attrs.optBoolean("onlineStatus"));
            values.put("mac", mac);
            values.put("name", name);
            values.put("timezone", attrs.optString("timezone"));

            final JSONObject featuresJson = attrs.optJSONObject("featuresSelected");

            if (featuresJson != null) {
                values.put("chat_messages", featuresJson.optBoolean("alulaMessenger"));
                values.put("home_automation", featuresJson.optBoolean("homeAutomation"));
                values.put("interactive", featuresJson.optBoolean("interactiveServices"));
                values.put("notifications", featuresJson.optBoolean("alarmNotifications"));
                values.put("cancel_confirm", featuresJson.optBoolean("inAppAlarmCancelConfirm"));
            }

            // Upsert keyed by the id appended to the URI; device_id is added to the values only
            // for the insert.
            if (resolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, id), values, null, null) == 0) {
                values.put("device_id", id);
                resolver.insert(DevicesTable.CONTENT_URI, values);
            }

            // Device-user associations are fetched and stored inline, and only when the current
            // user is an account user.
            if (AccountUser.getSelf().isAccountUser()) {
                handleAssociations(resolver, AlulaRequest.getDeviceUsers(id));
            }

            if (type == DeviceType.CAMERA) {
                values.put("online", true);

                // The camera check runs on App.sMainExecutor, so this method can return before it
                // finishes. If the info request gives an empty body, the device row is deleted.
                // Otherwise a CamerasTable row is inserted with the serial number and then filled
                // from the info by CameraResponse.handleCamera.
                App.sMainExecutor.submit(() -> {
                    String test = CameraRequest.getInfo(id);

                    if (TextUtils.isEmpty(test)) {
                        resolver.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, id), null, null);
                        return;
                    }

                    ContentValues vals = new ContentValues();
                    vals.put("device_id_fkey", id);
                    vals.put("online", true);
                    vals.put("serial_number", attrs.optString("sn"));

                    resolver.insert(CamerasTable.CONTENT_URI, vals);

                    final boolean hasHandled = CameraResponse.handleCamera(id, test);

                    if (hasHandled) {
                        // A second task loads today's events only after handleCamera reports
                        // success. It reads the camera's timezone_id and falls back to the device
                        // default when there is no row or the id is empty. It then sets the clock
                        // to local midnight in that zone: at 15:40 there, startMillis becomes
                        // 00:00:00.000 of the same day. Events from that instant are fetched and
                        // stored, and the camera is marked in CameraViewHolder.sClipsChecked.
                        App.sMainExecutor.submit(() -> {
                            String timeZoneId = null;
                            Cursor cursor = resolver.query(Uri.withAppendedPath(CamerasTable.CONTENT_URI, id), new String[]{ "timezone_id" }, null, null, null);

                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    timeZoneId = cursor.getString(cursor.getColumnIndexOrThrow("timezone_id"));
                                }

                                cursor.close();
                            }

                            Calendar calendar = Calendar.getInstance(TextUtils.isEmpty(timeZoneId) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId));
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);

                            final long startMillis = calendar.getTimeInMillis();
                            final String rsp = CameraRequest.getCameraEvents(id, new Date(startMillis), null);
                            CameraResponse.handleEvents(resolver, id, rsp);

                            CameraViewHolder.sClipsChecked.put(id, true);
                        });
                    }
                });
            } else {
                // For Helix-family devices, an allowed armingLevel string is turned into its byte
                // code. values is cleared and reused, so the Helix update writes only
                // arming_level. It updates the row for this id without inserting, so no
                // HelixesTable row is created here.
                if (DeviceType.isHelixFamily(type)) {
                    final String armingLevel = attrs.optString("armingLevel");

                    if (ArmingLevel.isAllowed(armingLevel)) {
                        final ArmingLevel armingLevelEnum = ArmingLevel.getFromValue(armingLevel);

                        values.clear();
                        values.put("arming_level", armingLevelEnum.getByteCode());
                        resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, id), values, null, null);
                    }

                    // With clean = true, this device's stored Helix users are deleted before the
                    // first page is written, provided the response is non-empty.
                    handleHelixUsers(resolver, id, AlulaRequest.getHelixUsers(id), true);
                }

                // Notification settings are fetched on the executor rather than inline, so that
                // request does not hold up the remaining steps.
                App.sMainExecutor.submit(() -> {
                    handleDeviceNotifications(AlulaRequest.getDeviceNotifications(id));
                });

                // Creates a notification channel in the security group with the device id and
                // display name; the fallback name applies when friendlyName was empty.
                NotificationUtils.createChannel(App.getInstance().getString(R.string.notif_channel_group_id_security), id, name, 3);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns each notification record into one NotificationsTable row keyed by its id. Each
     * attribute key is looked up with NotificationEvent.getFromValue; keys whose event
     * shouldHide() are dropped, and each remaining key must hold an array of channel names. The
     * result is stored as a JSON string in the event column. Unlike most handlers this one uses
     * get* accessors, so a record missing id, attributes or deviceId throws, and all remaining
     * records are skipped.
     */
    public static void handleDeviceNotifications(String response) {
        if (TextUtils.isEmpty(response)) return;

        try {
            final String TAG_ATTRIBUTES = "attributes";
            final String TAG_DATA = "data";
            final String TAG_ID = "id";
            final String TAG_DEVICE_ID = "deviceId";

            final JSONObject json = new JSONObject(response);
            final JSONArray arr = json.getJSONArray(TAG_DATA);
            final ContentResolver cr = App.getInstance().getContentResolver();

            int deviceTypeId = 0;

            for (int i=0; i<arr.length(); i++) {
                String events = null;
                String deviceId = null;
                String notificationId = null;
                final ContentValues values = new ContentValues();
                final JSONObject notificationObj = arr.getJSONObject(i);
                notificationId = notificationObj.getString(TAG_ID);
                final JSONObject notificationObj2 = notificationObj.getJSONObject(TAG_ATTRIBUTES);
                deviceId = notificationObj2.getString(TAG_DEVICE_ID);


                values.put("device_id_fkey", deviceId);
                // device_type_id counts records in this response from 0, so the third record gets
                // 2.
                values.put("device_type_id", deviceTypeId++);
                // desired_event and desired_push are set to NULL on every write.
                values.putNull("desired_event");
                values.putNull("desired_push");
                values.put("event_type", EventType.SECURITY.toString());

                final JSONObject masterSet = new JSONObject();
                com.telvilix.enums.NotificationEvent event;
                for (Iterator<String> eventIt = notificationObj2.keys(); eventIt.hasNext();) {
                    final String key = eventIt.next();

                    event = NotificationEvent.getFromValue(key);
                    if (event.shouldHide()) continue;

                    final JSONArray channels = notificationObj2.getJSONArray(key);
                    // push, sms and email start false, and each listed channel is set true. A key
                    // whose array is ["push","email"] becomes
                    // {"push":true,"sms":false,"email":true}. A channel name outside those three
                    // is added as an extra true field.
                    final JSONObject setObj = new JSONObject();
                    setObj.put("push", false);
                    setObj.put("sms", false);
                    setObj.put("email", false);

                    for (int j = 0; j<channels.length(); j++) {
                        setObj.put(channels.getString(j), true);
                    }

                    masterSet.put(key, setObj);
                }

                events = masterSet.toString();

                values.put("event", events);

                // Update by the server id first. Only a new id is inserted, with insert errors
                // ignored, and after that the rows for the same device flagged is_new = 1 are
                // deleted.
                if (cr.update(NotificationsTable.CONTENT_URI, values, "_id = ?", new String[]{ notificationId }) == 0) {
                    values.put("_id", notificationId);
                    try {
                        cr.insert(NotificationsTable.CONTENT_URI, values);
                    } catch (Exception ignore) {}

                    cr.delete(NotificationsTable.CONTENT_URI, "device_id_fkey = ? AND is_new = 1", new String[]{ deviceId });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * List form of handleDevice. It runs the same per-device steps for each entry of data and
     * skips entries that are not objects or have no attributes. An unknown type moves on to the
     * next entry instead of returning. After the page, links.next is followed recursively. Every
     * page's inline work, such as associations and Helix users, is therefore done before this call
     * returns; the executor tasks may still be running.
     */
    public static void handleDevices(String response) {
        if (TextUtils.isEmpty(response)) return;

        final ContentResolver resolver = App.getInstance().getContentResolver();

        try {
            final JSONObject json = new JSONObject(response);
            final JSONArray jArray = json.optJSONArray("data");

            // A missing or empty data array returns before links are read, so no further page is
            // requested.
            if (jArray == null || jArray.length() == 0) return;

            for (int i = 0; i < jArray.length(); i++) {
                final JSONObject devJson = jArray.optJSONObject(i);

                if (devJson == null) continue;

                final JSONObject attrs = devJson.optJSONObject("attributes");

                if (attrs == null) continue;

                final String id = devJson.optString("id");
                final int autoCfg = attrs.optInt("autoCfg", 10);
                final int programId = attrs.optInt("programId", 0);
                final DeviceType type = DeviceType.determineDeviceType(programId, autoCfg);

                if (type == null) {
                    resolver.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, id), null, null);
                    continue;
                }

                String mac = attrs.optString("mac", "");

                if (!TextUtils.isEmpty(mac) && mac.equalsIgnoreCase("null")) {
                    mac = null;
                }

                if (!TextUtils.isEmpty(mac)) {
                    mac = mac.toUpperCase();
                }

                String name = attrs.optString("friendlyName");

                if (TextUtils.isEmpty(name) || "null".equalsIgnoreCase(name)) {
                    name = App.getInstance().getString(R.string.unnamed_system);
                }

                final ContentValues values = new ContentValues();
                values.put("suspended", false);
                values.put("auto_cfg", autoCfg);
                values.put("program_id", programId);
                values.put("versionId", attrs.optInt("versionId"));
                values.put("online", attrs.optBoolean("onlineStatus"));
                values.put("mac", mac);
                values.put("name", name);
                values.put("timezone", attrs.optString("timezone"));

                final JSONObject featuresJson = attrs.optJSONObject("featuresSelected");

                if (featuresJson != null) {
                    values.put("chat_messages", featuresJson.optBoolean("alulaMessenger"));
                    values.put("home_automation", featuresJson.optBoolean("homeAutomation"));
                    values.put("interactive", featuresJson.optBoolean("interactiveServices"));
                    values.put("notifications", featuresJson.optBoolean("alarmNotifications"));
                    values.put("cancel_confirm", featuresJson.optBoolean("inAppAlarmCancelConfirm"));
                }

                if (resolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, id), values, null, null) == 0) {
                    values.put("device_id", id);
                    resolver.insert(DevicesTable.CONTENT_URI, values);
                }

                if (AccountUser.getSelf().isAccountUser()) {
                    handleAssociations(resolver, AlulaRequest.getDeviceUsers(id));
                }

                // The lambdas capture this iteration's id and attrs, so each submitted task reads
                // its own device's serial number.
                if (type == DeviceType.CAMERA) {
                    App.sMainExecutor.submit(() -> {
                        String test = CameraRequest.getInfo(id);

                        if (TextUtils.isEmpty(test)) {
                            resolver.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, id), null, null);
                            return;
                        }

                        ContentValues vals = new ContentValues();
                        vals.put("device_id_fkey", id);
                        vals.put("online", true);
                        vals.put("serial_number", attrs.optString("sn"));

                        resolver.insert(CamerasTable.CONTENT_URI, vals);

                        final boolean hasHandled = CameraResponse.handleCamera(id, test);

                        if (hasHandled) {
                            App.sMainExecutor.submit(() -> {
                                String timeZoneId = null;
                                Cursor cursor = resolver.query(Uri.withAppendedPath(CamerasTable.CONTENT_URI, id), new String[]{ "timezone_id" }, null, null, null);

                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        timeZoneId = cursor.getString(cursor.getColumnIndexOrThrow("timezone_id"));
                                    }

                                    cursor.close();
                                }

                                Calendar calendar = Calendar.getInstance(TextUtils.isEmpty(timeZoneId) ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZoneId));
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);

                                final long startMillis = calendar.getTimeInMillis();
                                final String rsp = CameraRequest.getCameraEvents(id, new Date(startMillis), null);

                                CameraResponse.handleEvents(resolver, id, rsp);

                                CameraViewHolder.sClipsChecked.put(id, true);
                            });
                        }
                    });
                } else {
                    if (DeviceType.isHelixFamily(type)) {
                        final String armingLevel = attrs.optString("armingLevel");

                        // Same Helix handling as in handleDevice. values still holds the device
                        // columns from the upsert, which is why it is cleared first.
                        if (ArmingLevel.isAllowed(armingLevel)) {
                            final ArmingLevel armingLevelEnum = ArmingLevel.getFromValue(armingLevel);

                            values.clear();
                            values.put("arming_level", armingLevelEnum.getByteCode());
                            resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, id), values, null, null);
                        }

                        handleHelixUsers(resolver, id, AlulaRequest.getHelixUsers(id), true);
                    }

                    App.sMainExecutor.submit(() -> {
                        handleDeviceNotifications(AlulaRequest.getDeviceNotifications(id));
                    });

                    NotificationUtils.createChannel(App.getInstance().getString(R.string.notif_channel_group_id_security), id, name, 3);
                }
            }

            final JSONObject links = json.optJSONObject("links");

            if (links != null) {
                final String next = links.optString("next");

                if (!TextUtils.isEmpty(next) && !next.equalsIgnoreCase("null")) {
                    handleDevices(AlulaRequest.handleNextLink("https://api.backend.example" + next));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the users configured on one Helix device in HelixUsersTable, merging each with the
     * name fields of its matching UsersTable row. With clean set, all of this device's Helix users
     * are deleted before parsing, even if the response then fails to parse. Later pages pass clean
     * = false, so they add to the earlier pages instead of wiping them.
     */
    public static void handleHelixUsers(ContentResolver resolver, String deviceId, String response, boolean clean) {
        if (TextUtils.isEmpty(response)) return;

        if (clean) {
            resolver.delete(HelixUsersTable.CONTENT_URI, "device_id_fkey = ?", new String[]{ deviceId });
        }

        try {
            final JSONObject json = new JSONObject(response);
            final JSONArray jArray = json.optJSONArray("data");

            // A missing or empty data array returns before links are read, so no further page is
            // requested.
            if (jArray == null || jArray.length() == 0) return;

            for (int i = 0; i < jArray.length(); i++) {
                String pin = null;

                final JSONObject usrJson = jArray.optJSONObject(i);
                final String id = usrJson.optString("id");

                final ContentValues values = new ContentValues();
                final JSONObject attrs = usrJson.optJSONObject("attributes");
                final String userId = attrs.optString("userId");

                values.put("api_user_id", userId);
                // fobNumber is stored one lower: 3 becomes 2, and a missing fobNumber (0 through
                // optInt) becomes -1.
                values.put("fob_id_fkey", attrs.optInt("fobNumber") - 1);
                values.put("can_arm_level_1", attrs.optBoolean("allowLevel1"));
                values.put("can_arm_level_2", attrs.optBoolean("allowLevel2"));
                values.put("can_arm_level_3", attrs.optBoolean("allowLevel3"));
                values.put("can_arm_level_4", attrs.optBoolean("allowLevel4"));
                values.put("can_arm_level_5", attrs.optBoolean("allowLevel5"));
                values.put("can_arm_level_6", attrs.optBoolean("allowLevel6"));
                values.put("can_arm_level_7", attrs.optBoolean("allowLevel7"));
                values.put("can_arm_level_8", attrs.optBoolean("allowLevel8"));
                values.put("can_bypass_zones", attrs.optBoolean("authBypassZones"));
                values.put("can_edit_user_creds", attrs.optBoolean("authEditUserCredentials"));
                values.put("is_dealer", attrs.optBoolean("authDealer"));
                values.put("is_installer", attrs.optBoolean("authInstaller"));
                values.put("is_master", attrs.optBoolean("authMaster"));
                values.put("is_system", attrs.optBoolean("authSystemTest"));
                values.put("user_number", attrs.optInt("number"));
                values.put("device_id_fkey", deviceId);

                // A non-empty PIN is stored only after EncryptionManager.encrypt; an empty PIN is
                // stored as NULL.
                pin = attrs.optString("pin");

                if (!TextUtils.isEmpty(pin)) {
                    pin = EncryptionManager.encrypt(pin);
                    values.put("pin", pin);
                } else {
                    values.putNull("pin");
                }

                // The Helix user is written only when a UsersTable row with api_id equal to userId
                // exists, because its username and names are copied from that row. Users not yet
                // stored there are skipped on this pass.
                Cursor cursor = resolver.query(UsersTable.CONTENT_URI, new String[]{ "user", "first_name", "last_name" }, "api_id = ?", new String[]{ userId }, null);

                if (cursor != null) {

                    if (cursor.moveToFirst()) {
                        final String username = cursor.getString(cursor.getColumnIndexOrThrow("user"));
                        final String firstName = cursor.getString(cursor.getColumnIndexOrThrow("first_name"));
                        final String lastName = cursor.getString(cursor.getColumnIndexOrThrow("last_name"));

                        values.put("username", username);
                        values.put("first_name", firstName);
                        values.put("last_name", lastName);

                        // Upsert keyed by the Helix user id as _id. An insert failure is
                        // swallowed, so one bad row does not stop the page.
                        if (resolver.update(HelixUsersTable.CONTENT_URI, values, "_id = ?", new String[]{ id }) == 0) {
                            values.put("_id", id);

                            try {
                                resolver.insert(HelixUsersTable.CONTENT_URI, values);
                            } catch (Exception ignore) {}
                        }
                    }

                    cursor.close();
                }
            }

            final JSONObject links = json.optJSONObject("links");

            if (links != null) {
                final String next = links.optString("next");

                if (!TextUtils.isEmpty(next) && !next.equalsIgnoreCase("null")) {
                    handleHelixUsers(resolver, deviceId, AlulaRequest.handleNextLink("https://api.backend.example" + next), false);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the primary, secondary and cell phone numbers onto the existing UsersTable row for
     * userId, and only updates. Each field that is empty or 'null' becomes NULL, so a number
     * removed on the server is cleared.
     */
    public static void handlePhones(ContentResolver resolver, String userId, String response) {
        if (TextUtils.isEmpty(response)) return;

        try {
            final JSONObject json = new JSONObject(response).optJSONObject("data").optJSONObject("attributes");
            final ContentValues values = new ContentValues();
            String temp;

            temp = json.optString("phonePriContact");

            if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                values.put("prime_phone", temp);
            } else {
                values.putNull("prime_phone");
            }

            temp = json.optString("phoneSecContact");

            if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                values.put("second_phone", temp);
            } else {
                values.putNull("second_phone");
            }

            temp = json.optString("cellText");

            if (!TextUtils.isEmpty(temp) && !temp.equals("null")) {
                values.put("cell_phone", temp);
            } else {
                values.putNull("cell_phone");
            }

            resolver.update(UsersTable.CONTENT_URI, values, "api_id = ?", new String[]{ userId });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the result of creating a PIN-only user. The 'result' object is inserted into
     * UsersTable without trying an update first. The device's associations are then fetched again,
     * and this one user's Helix record is fetched and merged with clean = false, which leaves the
     * other Helix users in place. The Helix step relies on the UsersTable row inserted just before
     * it. Returns true once a result object is present and these calls return without throwing,
     * and false for empty input, no result or an exception.
     */
    public static boolean handlePinOnlyUser(ContentResolver resolver, String deviceId, String response) {
        if (TextUtils.isEmpty(response)) return false;

        try {
            final JSONObject json = new JSONObject(response);
            final JSONObject usrJson = json.optJSONObject("result");

            if (usrJson != null) {
                final String id = usrJson.optString("id");
                final ContentValues values = new ContentValues();
                values.put("api_id", id);
                values.put("user", usrJson.optString("username"));
                values.put("email", usrJson.optString("email"));
                values.put("first_name", usrJson.optString("nameFirst"));
                values.put("last_name", usrJson.optString("nameLast"));
                values.put("user_type", usrJson.optInt("uType"));
                values.put("user_type_alt", usrJson.optString("userType"));
                values.put("parent_id", usrJson.optString("parentId"));

                resolver.insert(UsersTable.CONTENT_URI, values);
                handleAssociations(resolver, AlulaRequest.getDeviceUsers(deviceId));

                String usersResponse = AlulaRequest.getHelixUser(deviceId, id);
                handleHelixUsers(resolver, deviceId, usersResponse, false);

                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Records which stored user is the signed-in one. Every row first gets current = false; then
     * the row with this api_id is updated or inserted with current = true. As a result, only that
     * row ends up flagged current. The same values object is reused, so current is put again after
     * the clearing update. The username argument replaces the stored user only when it is
     * non-empty.
     */
    public static void handleSelf(String response, String username) {
        if (TextUtils.isEmpty(response)) return;

        try {
            final JSONObject json = new JSONObject(response);
            final JSONObject dataJson = json.optJSONObject("data");

            if (dataJson == null) return;

            final JSONObject attrs = dataJson.optJSONObject("attributes");

            if (attrs == null) return;

            final ContentValues values = new ContentValues();
            values.put("current", false);

            final ContentResolver resolver = App.getInstance().getContentResolver();
            resolver.update(UsersTable.CONTENT_URI, values, null, null);

            final String id = dataJson.optString("id");

            values.put("dealer_id", attrs.optString("dealerId"));
            values.put("parent_id", attrs.optString("parentId"));
            values.put("current", true);
            values.put("user_type", attrs.optInt("uType"));
            values.put("user_type_alt", attrs.optString("userType"));

            if (!TextUtils.isEmpty(username)) {
                values.put("user", username);
            }

            if (resolver.update(UsersTable.CONTENT_URI, values, "api_id = ?", new String[]{ id }) == 0) {
                values.put("api_id", id);
                resolver.insert(UsersTable.CONTENT_URI, values);
            }

            AccountUser.forceReload();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a token-refresh response to the shared client's Token in place and saves it to cache
     * before checking it. A refresh counts only when the token is unexpired and still refreshable.
     * In that case a connected web socket is sent the new access token; otherwise a connection is
     * started. Returns false for empty input, a token that fails the check, or any exception, even
     * if the token was already updated and saved.
     */
    public static boolean handleTokenRefresh(String response) {
        boolean didRefresh = false;

        if (TextUtils.isEmpty(response)) return false;

        try {
            final JSONObject json = new JSONObject(response);
            final Token token = SharedHttpClient.getInstance().getToken();
            token.processJSONObject(json);
            token.saveToCache();

            if (!token.isExpired() && token.isRefreshable()) {
                if (SharedWebSocket.getInstance().isConnected()) {
                    AlulaRequest.refreshSocketAccessToken(token.getAccessToken());
                } else {
                    SharedWebSocket.getInstance().connect();
                }

                didRefresh = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return didRefresh;
    }

    /**
     * When links.next names another page, fetching and handling that page is submitted to
     * App.sMainExecutor with clean = false. Each following page is therefore requested in its own
     * task, and this call returns without waiting for it.
     */
    public static void handleZoneAliases(ContentResolver resolver, String response, String deviceId, boolean clean) {
        if (TextUtils.isEmpty(response)) return;

        try {
            final JSONObject json = new JSONObject(response);
            final JSONObject links = json.optJSONObject("links");

            if (links != null) {
                String next = links.optString("next");

                if (!TextUtils.isEmpty(next) && !next.equalsIgnoreCase("null")) {
                    next = "https://api.backend.example" + next;
                    // next is reassigned above, so an effectively final copy is needed for the
                    // lambda to capture.
                    String finalNext = next;
                    App.sMainExecutor.submit(() -> {
                        final String nextResponse = AlulaRequest.handleNextLink(finalNext);
                        handleZoneAliases(resolver, nextResponse, deviceId, false);
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
