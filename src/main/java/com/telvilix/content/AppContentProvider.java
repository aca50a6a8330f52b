/*
 * Exposes the app's SQLite tables through a ContentProvider. A UriMatcher turns each content URI
 * into a code, getTableName turns the code into a table, and query, insert, bulkInsert, update and
 * delete rebuild the selection from the URI's trailing segments before running it on one database
 * shared by the whole process. Writes do not notify observers directly: they record the URI in a
 * concurrent map, and a one-thread scheduler delivers each recorded URI to the ContentResolver
 * once per second. The scheduler runs only between the process lifecycle's onStart and onStop, and
 * URIs containing no_notice are never recorded or watched.
 */
package com.telvilix.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.telvilix.App;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Observes the process-wide lifecycle, not an activity, so onStart and onStop follow the whole app
 * moving to and from the foreground; the observer is registered in onCreate.
 */
public class AppContentProvider extends ContentProvider implements DefaultLifecycleObserver {
    /**
     * Every path in the matcher is registered under this authority, so a URI with any other
     * authority matches nothing: query and insert return null, and delete, update and bulkInsert
     * return 0.
     */
    public static final String AUTHORITY = "com.safehomesecurityinc.android.SYSTEM_CONTENT";
    /**
     * Codes only need to be distinct. A resource's collection code ends in 00, its single-row code
     * in 01, and extra variants (camera clips, zones by device) in 02.
     */
    private static final int ACTIONS = 100;
    private static final int ACTION = 101;
    private static final int CAMERAS = 200;
    private static final int CAMERA = 201;
    private static final int CLIPS = 300;
    private static final int CLIP = 301;
    private static final int CAMERA_CLIPS = 302;
    private static final int DEALER_BRANDS = 400;
    private static final int DEALER_BRAND = 401;
    private static final int DEVICES = 500;
    private static final int DEVICE = 501;
    private static final int DEVICE_USERS = 600;
    private static final int DEVICE_USER = 601;
    private static final int HELIXES = 700;
    private static final int HELIX = 701;
    private static final int HELIX_KEY_FOBS = 800;
    private static final int HELIX_KEY_FOB = 801;
    private static final int HELIX_MOB_DEVS = 900;
    private static final int HELIX_MOB_DEV = 901;
    private static final int HELIX_PIN_PADS = 1000;
    private static final int HELIX_PIN_PAD = 1001;
    private static final int HELIX_SIRENS = 1100;
    private static final int HELIX_SIREN = 1101;
    private static final int HELIX_USERS = 1200;
    private static final int HELIX_USER = 1201;
    private static final int HELIX_ZONES = 1300;
    private static final int HELIX_ZONE = 1301;
    private static final int HELIX_ID_ZONES = 1302;
    private static final int IP_DEVICES = 1400;
    private static final int IP_DEVICE = 1401;
    private static final int LOCK_EVENTS = 1500;
    private static final int LOCK_EVENT = 1501;
    private static final int MAC_DEVICES = 1600;
    private static final int MAC_DEVICE = 1601;
    private static final int NOTIFICATIONS = 1700;
    private static final int NOTIFICATION = 1701;
    private static final int SCENES = 1800;
    private static final int SCENE = 1801;
    private static final int TAGS = 1900;
    private static final int TAG = 1901;
    private static final int TRIGGERS = 2000;
    private static final int TRIGGER = 2001;
    private static final int USERS = 2100;
    private static final int USER = 2101;
    private static final int ZWAVE_DEVICES = 2200;
    private static final int ZWAVE_DEVICE_USER_CODES = 2300;
    private static final int ZWAVE_MULTICHANNEL_INFOS = 2400;
    /**
     * Built with NO_MATCH, so a path that was never registered yields no code; getTableName then
     * returns null and each operation treats the URI as unsupported.
     */
    private static final UriMatcher sUriMatcher =
            new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Gates both the queueing of change URIs and the attaching of notification URIs to cursors.
     * Writes made while it is false are never queued, so their observers are never notified of
     * them.
     */
    private final AtomicBoolean mInForeground = new AtomicBoolean();
    /**
     * Used as a concurrent set, with each URI stored as its own value. Provider calls add entries
     * while the scheduler thread drains them. Repeated writes to the same URI within one second
     * collapse into one entry and so into one notifyChange.
     */
    private final ConcurrentHashMap<Uri, Uri> mUriMap = new ConcurrentHashMap<>();
    /**
     * Static so every provider instance shares one connection. Volatile so that getRawDatabase,
     * which reads without the lock, sees the value assigned inside getDatabase's synchronized
     * block.
     */
    private volatile static SQLiteDatabase sDb;
    /**
     * Recreated in onStart whenever it is null or already shut down; onStop shuts it down and
     * clears it.
     */
    private ScheduledThreadPoolExecutor mExecutor;
    /**
     * Set in onCreate and used both by the once-per-second flush and by query when attaching
     * notification URIs.
     */
    private ContentResolver mResolver;

    static {
        // UriMatcher tests a segment's children in the order they were added, so each exact
        // segment such as no_notice or deviceId is registered before the # and * wildcards under
        // the same parent; otherwise the wildcard would capture it as an id.
        sUriMatcher.addURI(AUTHORITY, "helix_scene_actions", ACTIONS);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_actions/#", ACTION);
        sUriMatcher.addURI(AUTHORITY, "cameras", CAMERAS);
        // The no_notice forms map to the same codes as the plain forms. The suffix changes nothing
        // about which rows are touched; it only makes shouldNotify return false.
        sUriMatcher.addURI(AUTHORITY, "cameras/no_notice", CAMERAS);
        sUriMatcher.addURI(AUTHORITY, "cameras/no_notice/#", CAMERA);
        sUriMatcher.addURI(AUTHORITY, "cameras/no_notice/*", CAMERA);
        sUriMatcher.addURI(AUTHORITY, "cameras/#", CAMERA);
        sUriMatcher.addURI(AUTHORITY, "cameras/*", CAMERA);
        sUriMatcher.addURI(AUTHORITY, "video_clips", CLIPS);
        sUriMatcher.addURI(AUTHORITY, "video_clips/no_notice", CLIPS);
        sUriMatcher.addURI(AUTHORITY, "video_clips/deviceId/*", CAMERA_CLIPS);
        sUriMatcher.addURI(AUTHORITY, "video_clips/*", CLIP);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_actions/no_notice", ACTIONS);
        sUriMatcher.addURI(AUTHORITY, "branding", DEALER_BRANDS);
        sUriMatcher.addURI(AUTHORITY, "branding/#", DEALER_BRAND);
        sUriMatcher.addURI(AUTHORITY, "branding/*", DEALER_BRAND);
        sUriMatcher.addURI(AUTHORITY, "devices", DEVICES);
        sUriMatcher.addURI(AUTHORITY, "devices/no_notice", DEVICES);
        sUriMatcher.addURI(AUTHORITY, "devices/no_notice/#", DEVICE);
        sUriMatcher.addURI(AUTHORITY, "devices/no_notice/*", DEVICE);
        sUriMatcher.addURI(AUTHORITY, "devices/#", DEVICE);
        sUriMatcher.addURI(AUTHORITY, "devices/*", DEVICE);
        sUriMatcher.addURI(AUTHORITY, "device_users", DEVICE_USERS);
        sUriMatcher.addURI(AUTHORITY, "device_users/*", DEVICE_USER);
        sUriMatcher.addURI(AUTHORITY, "helixes", HELIXES);
        sUriMatcher.addURI(AUTHORITY, "helixes/no_notice", HELIXES);
        sUriMatcher.addURI(AUTHORITY, "helixes/no_notice/#", HELIX);
        sUriMatcher.addURI(AUTHORITY, "helixes/no_notice/*", HELIX);
        sUriMatcher.addURI(AUTHORITY, "helixes/#", HELIX);
        sUriMatcher.addURI(AUTHORITY, "helixes/*", HELIX);
        sUriMatcher.addURI(AUTHORITY, "helix_key_fobs", HELIX_KEY_FOBS);
        sUriMatcher.addURI(AUTHORITY, "helix_key_fobs/*", HELIX_KEY_FOB);
        sUriMatcher.addURI(AUTHORITY, "helix_mobile_devices", HELIX_MOB_DEVS);
        sUriMatcher.addURI(AUTHORITY, "helix_mobile_devices/*", HELIX_MOB_DEV);
        sUriMatcher.addURI(AUTHORITY, "helix_pin_pads", HELIX_PIN_PADS);
        sUriMatcher.addURI(AUTHORITY, "helix_pin_pads/*", HELIX_PIN_PAD);
        sUriMatcher.addURI(AUTHORITY, "helix_sirens", HELIX_SIRENS);
        sUriMatcher.addURI(AUTHORITY, "helix_sirens/*", HELIX_SIREN);
        sUriMatcher.addURI(AUTHORITY, "helix_users", HELIX_USERS);
        sUriMatcher.addURI(AUTHORITY, "helix_users/no_notice", HELIX_USERS);
        sUriMatcher.addURI(AUTHORITY, "helix_users/*", HELIX_USER);
        sUriMatcher.addURI(AUTHORITY, "helix_zones", HELIX_ZONES);
        sUriMatcher.addURI(AUTHORITY, "helix_zones/no_notice", HELIX_ZONES);
        // Example: helix_zones/deviceId/42/zoneIndex/3 has the segments [helix_zones, deviceId,
        // 42, zoneIndex, 3]. The operations read the device id from the third segment from the end
        // ("42") and the zone index from the last one ("3").
        sUriMatcher.addURI(AUTHORITY, "helix_zones/deviceId/*/zoneIndex/#", HELIX_ZONE);
        sUriMatcher.addURI(AUTHORITY, "helix_zones/deviceId/*", HELIX_ID_ZONES);
        sUriMatcher.addURI(AUTHORITY, "ip_devices", IP_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "ip_devices/*", IP_DEVICE);
        sUriMatcher.addURI(AUTHORITY, "lock_event_logs", LOCK_EVENTS);
        sUriMatcher.addURI(AUTHORITY, "lock_event_logs/#", LOCK_EVENT);
        sUriMatcher.addURI(AUTHORITY, "mac_devices", MAC_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "mac_devices/*", MAC_DEVICE);
        sUriMatcher.addURI(AUTHORITY, "notifications", NOTIFICATIONS);
        sUriMatcher.addURI(AUTHORITY, "notifications/#", NOTIFICATION);
        sUriMatcher.addURI(AUTHORITY, "helix_scenes", SCENES);
        sUriMatcher.addURI(AUTHORITY, "helix_scenes/no_notice", SCENES);
        sUriMatcher.addURI(AUTHORITY, "helix_scenes/#", SCENE);
        sUriMatcher.addURI(AUTHORITY, "tags", TAGS);
        sUriMatcher.addURI(AUTHORITY, "tags/*", TAG);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_triggers", TRIGGERS);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_triggers/no_notice", TRIGGERS);
        sUriMatcher.addURI(AUTHORITY, "helix_scene_triggers/#", TRIGGER);
        sUriMatcher.addURI(AUTHORITY, "users", USERS);
        sUriMatcher.addURI(AUTHORITY, "users/#", USER);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices", ZWAVE_DEVICES);
        // All of these sub-paths share the ZWAVE_DEVICES code. Every operation therefore uses the
        // caller's selection unchanged on zwave_devices, and the path segment adds no filter.
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/other", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/lights", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/locks", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/thermostats", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_devices/no_notice", ZWAVE_DEVICES);
        sUriMatcher.addURI(AUTHORITY, "zwave_device_user_codes", ZWAVE_DEVICE_USER_CODES);
        sUriMatcher.addURI(AUTHORITY, "zwave_multichannel_info", ZWAVE_MULTICHANNEL_INFOS);
    }

    /**
     * Returns null until some call to getDatabase has finished opening the database. Changes made
     * through this handle bypass the URI routing and the notification queue, so observers of this
     * provider's URIs are not told about them.
     */
    @Nullable
    public static SQLiteDatabase getRawDatabase() {
        return sDb;
    }

    /**
     * Returns a new array holding the leading arguments followed by the given selection arguments.
     */
    private static String[] mergeSelectionArgs(String[] selectionArgs, String... leadingArgs) {
        // Leading arguments go first because the rebuilt selection puts the URI's placeholders
        // before the caller's clause. Example: the caller passes selection "a = ?" with args
        // ["x"], and the URI is helix_zones/deviceId/42. The selection becomes "device_id_fkey = ?
        // AND (a = ?)" and the args become ["42", "x"]. Callers check selectionArgs for null
        // before calling this.
        String[] merged = new String[leadingArgs.length + selectionArgs.length];
        System.arraycopy(leadingArgs, 0, merged, 0, leadingArgs.length);
        System.arraycopy(selectionArgs, 0, merged, leadingArgs.length, selectionArgs.length);
        return merged;
    }

    /**
     * Upserts every ContentValues row in one transaction and returns how many rows were updated or
     * inserted. An empty array returns 0 without queuing anything. For an unknown URI it returns 0
     * before any transaction begins, but the database is still opened first.
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        SQLiteDatabase db = getDatabase();
        String table = getTableName(uri);
        if (TextUtils.isEmpty(table)) {
            return 0;
        }
        db.beginTransaction();
        int changed = 0;
        boolean updatedInForeGround = false;
        try {
            for (ContentValues cv : values) {
                // Rows carrying an _id are updated first; insert only when no row was updated
                int updated = 0;
                if (cv.containsKey("_id")) {
                    // The _id value is turned into text for the placeholder, so a Long 5 becomes
                    // "5". When no row matches, the insert below runs with the same values, _id
                    // included, so the new row keeps that id.
                    updated = db.update(table, cv, "_id = ?",
                            new String[]{String.valueOf(cv.get("_id"))});
                }
                // SQLiteDatabase.insert returns -1 on failure, so a row counts as changed only if
                // the update hit something or the insert succeeded. A row that fails both ways is
                // skipped silently and does not abort the batch.
                if (updated != 0 || db.insert(table, null, cv) > -1) {
                    changed++;
                    updatedInForeGround = true;
                }
            }
            // Reached only if no update or insert threw. If one did throw, endTransaction in the
            // finally block rolls back every row of the batch and the exception propagates to the
            // caller.
            db.setTransactionSuccessful();
            // The URI is queued at most once per batch, and only when at least one row changed.
            if (shouldNotify(uri) && updatedInForeGround && mInForeground.get()) {
                mUriMap.put(uri, uri);
            }
        } finally {
            db.endTransaction();
        }
        return changed;
    }

    /**
     * Deletes rows of the URI's table and returns the count. For single-row URIs the caller's
     * selection is replaced. For the zone and clip-by-device URIs it is ANDed with the URI's own
     * filter, and for collection URIs it is used as given.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        String table = getTableName(uri);
        if (TextUtils.isEmpty(table)) {
            return 0;
        }
        switch (sUriMatcher.match(uri)) {
            // The last segment is matched against three columns at once. For example, cameras/7
            // deletes every row whose _id, device_id_fkey or serial_number equals "7", so more
            // than one row can go if those values coincide across rows.
            case CAMERA:
                selection = "_id = ? OR device_id_fkey = ? OR serial_number = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment(),
                        uri.getLastPathSegment()};
                break;
            case DEALER_BRAND:
                selection = "_id = ? OR dealer_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case DEVICE:
                selection = "_id = ? OR device_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case DEVICE_USER:
            case HELIX_KEY_FOB:
            case HELIX_MOB_DEV:
            case HELIX_PIN_PAD:
            case HELIX_SIREN:
            case HELIX_USER:
            case ACTION:
            case CLIP:
            case LOCK_EVENT:
            case NOTIFICATION:
            case SCENE:
            case TAG:
            case TRIGGER:
            case USER:
                selection = "_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case HELIX:
                selection = "_id = ? OR device_id_fkey = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case HELIX_ZONE:
                // Unlike the single-row cases, this keeps the caller's clause, wrapped in
                // parentheses so that an OR inside it cannot escape the device and zone filter.
                selection = "device_id_fkey = ? AND zone_index = ?" + (TextUtils.isEmpty(selection) ?
                        "" : " AND (" + selection + ")");
                List<String> paths = uri.getPathSegments();
                selectionArgs = selectionArgs == null ? new String[]{paths.get(paths.size() - 3),
                                uri.getLastPathSegment()} :
                        mergeSelectionArgs(selectionArgs, paths.get(paths.size() - 3),
                                uri.getLastPathSegment());
                break;
            case HELIX_ID_ZONES:
                selection = "device_id_fkey = ?" + (TextUtils.isEmpty(selection) ?
                        "" : " AND (" + selection + ")");
                selectionArgs = selectionArgs == null ? new String[]{uri.getLastPathSegment()} :
                        mergeSelectionArgs(selectionArgs, uri.getLastPathSegment());
                break;
            case IP_DEVICE:
                selection = "_id = ? OR ipAddress = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case MAC_DEVICE:
                selection = "_id = ? OR macAddress = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case CAMERA_CLIPS:
                selection = "device_id_fkey = ?" + (TextUtils.isEmpty(selection) ?
                        "" : " AND (" + selection + ")");
                selectionArgs = selectionArgs == null ? new String[]{uri.getLastPathSegment()} :
                        mergeSelectionArgs(selectionArgs, uri.getLastPathSegment());
                break;
        }
        // Collection codes leave the caller's selection unchanged, and a null selection deletes
        // every row of the table.
        int deleted = getDatabase().delete(table, selection, selectionArgs);
        // The URI is queued even when nothing was deleted, whereas insert and update queue only
        // after an actual change.
        if (shouldNotify(uri) && mInForeground.get()) {
            mUriMap.put(uri, uri);
            // A device's camera row goes with it (ON DELETE CASCADE); the camera list watches cameras.
            if (sUriMatcher.match(uri) == DEVICE) {
                mUriMap.put(CamerasTable.CONTENT_URI, CamerasTable.CONTENT_URI);
            }
        }
        return deleted;
    }

    /**
     * Every caller takes the lock on DatabaseHelper.class. Only the first one opens the database;
     * later callers wait for the lock and then get the cached handle. Any other code that
     * synchronizes on that class contends with this lock.
     */
    private SQLiteDatabase getDatabase() {
        synchronized (DatabaseHelper.class) {
            if (sDb == null) {
                DatabaseHelper helper = new DatabaseHelper(getContext());
                sDb = helper.getWritableDatabase();
            }
        }
        return sDb;
    }

    /**
     * Maps each collection, single-row and variant code of a resource to that resource's one
     * table. Unknown codes return null, which every public operation checks before touching the
     * database.
     */
    private String getTableName(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case ACTION:
            case ACTIONS:
                return "helix_scene_actions";
            case CAMERA:
            case CAMERAS:
                return "cameras";
            case CLIP:
            case CLIPS:
            case CAMERA_CLIPS:
                return "video_clips";
            case DEALER_BRAND:
            case DEALER_BRANDS:
                return "branding";
            case DEVICE:
            case DEVICES:
                return "devices";
            case DEVICE_USER:
            case DEVICE_USERS:
                return "device_users";
            case HELIX:
            case HELIXES:
                return "helixes";
            case HELIX_KEY_FOB:
            case HELIX_KEY_FOBS:
                return "helix_key_fobs";
            case HELIX_MOB_DEV:
            case HELIX_MOB_DEVS:
                return "helix_mobile_devices";
            case HELIX_PIN_PAD:
            case HELIX_PIN_PADS:
                return "helix_pin_pads";
            case HELIX_SIREN:
            case HELIX_SIRENS:
                return "helix_sirens";
            case HELIX_USER:
            case HELIX_USERS:
                return "helix_users";
            case HELIX_ZONE:
            case HELIX_ZONES:
            case HELIX_ID_ZONES:
                return "helix_zones";
            case IP_DEVICE:
            case IP_DEVICES:
                return "ip_devices";
            case LOCK_EVENT:
            case LOCK_EVENTS:
                return "lock_event_logs";
            case MAC_DEVICE:
            case MAC_DEVICES:
                return "mac_devices";
            case NOTIFICATION:
            case NOTIFICATIONS:
                return "notifications";
            case SCENE:
            case SCENES:
                return "helix_scenes";
            case TAG:
            case TAGS:
                return "tags";
            case TRIGGER:
            case TRIGGERS:
                return "helix_scene_triggers";
            case USER:
            case USERS:
                return "users";
            case ZWAVE_DEVICES:
                return "zwave_devices";
            case ZWAVE_DEVICE_USER_CODES:
                return "zwave_device_user_codes";
            case ZWAVE_MULTICHANNEL_INFOS:
                return "zwave_multichannel_info";
            default:
                return null;
        }
    }

    /**
     * Returns the new row's URI, or null when the values are null or empty, the URI is unknown,
     * the insert yields no positive row id, or any exception is thrown. Exceptions are swallowed
     * here, unlike in bulkInsert.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        if (values == null || values.size() == 0) {
            return null;
        }
        String table = getTableName(uri);
        if (TextUtils.isEmpty(table)) {
            return null;
        }
        long newID;
        try {
            newID = getDatabase().insert(table, null, values);
            // Only a positive id counts as success, so the -1 failure result (and an id of 0)
            // returns null and queues nothing.
            if (newID > 0) {
                if (shouldNotify(uri) && mInForeground.get()) {
                    mUriMap.put(uri, uri);
                }
                return ContentUris.withAppendedId(uri, newID);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Opening the database is handed to App.sMainExecutor rather than done inline, so
     * getRawDatabase can still return null just after onCreate. Adding the lifecycle observer here
     * replays ON_START if the process is already started, which starts the notification flush.
     */
    @Override
    public boolean onCreate() {
        App.sMainExecutor.execute(this::getDatabase);
        mResolver = getContext().getContentResolver();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        return true;
    }

    /**
     * Starts the notification flush and then opens the gate for queueing. The flush first runs one
     * second after onStart and then repeats every second.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        if (mExecutor == null || mExecutor.isShutdown()) {
            mExecutor = new ScheduledThreadPoolExecutor(1);
        }
        // Pending change notifications are delivered once per second while in the foreground
        mExecutor.scheduleAtFixedRate(() -> {
            // Copies the keys first, so URIs added while the loop runs wait for the next tick.
            HashSet<Uri> set = new HashSet<>(mUriMap.keySet());
            for (Uri uri : set) {
                // The entry is removed before notifyChange, so a write that lands during the
                // notification queues the URI again rather than being lost.
                mUriMap.remove(uri);
                mResolver.notifyChange(uri, null);
            }
        }, 1, 1, TimeUnit.SECONDS);
        mInForeground.set(true);
    }

    /**
     * Clears the flag before stopping the scheduler, so no new URIs are queued. shutdownNow
     * cancels the pending flush, and URIs already in the map stay there until the flush scheduled
     * by the next onStart delivers them.
     */
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        mInForeground.set(false);
        mExecutor.shutdownNow();
        mExecutor = null;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    /**
     * Runs a query on the URI's table and returns the cursor, or null for an unknown URI. The
     * selection rewrites match delete's for most codes. The IP and MAC codes replace the table
     * with a join and replace the caller's projection.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String table = getTableName(uri);
        if (TextUtils.isEmpty(table)) {
            return null;
        }
        switch (sUriMatcher.match(uri)) {
            case CAMERA:
                selection = "_id = ? OR device_id_fkey = ? OR serial_number = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment(),
                        uri.getLastPathSegment()};
                break;
            case DEALER_BRAND:
                selection = "_id = ? OR dealer_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case DEVICE:
                selection = "_id = ? OR device_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case DEVICE_USER:
            case HELIX_KEY_FOB:
            case HELIX_MOB_DEV:
            case HELIX_PIN_PAD:
            case HELIX_SIREN:
            case HELIX_USER:
            case ACTION:
            case CLIP:
            case LOCK_EVENT:
            case NOTIFICATION:
            case SCENE:
            case TAG:
            case TRIGGER:
            case USER:
                selection = "_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case HELIX:
                selection = "_id = ? OR device_id_fkey = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case HELIX_ZONE:
                selection = "device_id_fkey = ? AND zone_index = ?" + (TextUtils.isEmpty(selection) ?
                        "" : " AND (" + selection + ")");
                List<String> paths = uri.getPathSegments();
                selectionArgs = selectionArgs == null ? new String[]{paths.get(paths.size() - 3),
                        uri.getLastPathSegment()} :
                        mergeSelectionArgs(selectionArgs, paths.get(paths.size() - 3),
                                uri.getLastPathSegment());
                break;
            case HELIX_ID_ZONES:
                selection = "device_id_fkey = ?" + (TextUtils.isEmpty(selection) ?
                        "" : " AND (" + selection + ")");
                selectionArgs = selectionArgs == null ? new String[]{uri.getLastPathSegment()} :
                        mergeSelectionArgs(selectionArgs, uri.getLastPathSegment());
                break;
            case CAMERA_CLIPS:
                selection = "device_id_fkey = ?" + (TextUtils.isEmpty(selection) ?
                        "" : " AND (" + selection + ")");
                selectionArgs = selectionArgs == null ? new String[]{uri.getLastPathSegment()} :
                        mergeSelectionArgs(selectionArgs, uri.getLastPathSegment());
                break;
            case IP_DEVICE:
                // These columns carry the B alias because the query runs on the join built below;
                // the single-row case then falls through to share the collection's projection and
                // table.
                selection = "B._id = ? OR B.ipAddress = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                // falls through to the joined projection
            case IP_DEVICES:
                // The caller's projection is discarded. _id comes from the ip_devices row and
                // macId carries the mac_devices _id. Because the join is a left outer join, the
                // MAC-side columns are null when no mac_devices row has this row's
                // macAddress_fkey.
                projection = new String[]{"B._id AS _id", "B.ipAddress AS ipAddress",
                        "A.macAddress AS macAddress", "A.lastSeen AS lastSeen",
                        "A.description AS description", "A.location AS location",
                        "A.manufacturer AS manufacturer", "A.name AS name",
                        "A.services AS services", "A._id AS macId"};
                // SQLiteDatabase.query puts the table argument into the FROM clause as written,
                // which is what lets a join expression stand in for a table name.
                table = "ip_devices" + " AS B " +
                        "LEFT OUTER JOIN mac_devices AS A " +
                        "ON A.macAddress = B.macAddress_fkey";
                break;
            case MAC_DEVICE:
                selection = "A._id = ? OR A.macAddress = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                // falls through to the joined projection
            case MAC_DEVICES:
                // Here _id is the mac_devices _id. With the left join, a MAC row with several
                // matching IP rows appears once per IP row, and a MAC row with none appears once
                // with a null ipAddress.
                projection = new String[]{"A._id AS _id", "B.ipAddress AS ipAddress",
                        "A.macAddress AS macAddress", "A.lastSeen AS lastSeen",
                        "A.description AS description", "A.location AS location",
                        "A.manufacturer AS manufacturer", "A.name AS name",
                        "A.services AS services", "A._id AS macId"};
                table = "mac_devices" + " AS A " +
                        "LEFT OUTER JOIN ip_devices AS B " +
                        "ON A.macAddress = B.macAddress_fkey";
                break;
        }
        // Collection codes with no rewrite use the caller's selection as given. No grouping is
        // applied.
        Cursor cursor = getDatabase().query(table, projection, selection, selectionArgs, null,
                null, sortOrder);
        // The notification URI is attached only at query time. A cursor created while in the
        // background, or through a no_notice URI, is not told of later changes, even after the app
        // returns to the foreground.
        if (shouldNotify(uri) && mInForeground.get()) {
            cursor.setNotificationUri(mResolver, uri);
        }
        return cursor;
    }

    /**
     * Tests the whole URI string, so no_notice anywhere in the URI, including inside an id
     * segment, suppresses both queueing and cursor notification.
     */
    private boolean shouldNotify(Uri uri) {
        return !uri.toString().contains("no_notice");
    }

    /**
     * Updates rows in the URI's table using the same selection rewrites as delete and returns the
     * count. Null or empty values return 0 without touching the database. The URI is queued only
     * when at least one row changed.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        if (values == null || values.size() == 0) {
            return 0;
        }
        String table = getTableName(uri);
        if (TextUtils.isEmpty(table)) {
            return 0;
        }
        switch (sUriMatcher.match(uri)) {
            case CAMERA:
                selection = "_id = ? OR device_id_fkey = ? OR serial_number = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment(),
                        uri.getLastPathSegment()};
                break;
            case DEALER_BRAND:
                selection = "_id = ? OR dealer_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case DEVICE:
                selection = "_id = ? OR device_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case DEVICE_USER:
            case HELIX_KEY_FOB:
            case HELIX_MOB_DEV:
            case HELIX_PIN_PAD:
            case HELIX_SIREN:
            case HELIX_USER:
            case ACTION:
            case CLIP:
            case LOCK_EVENT:
            case NOTIFICATION:
            case SCENE:
            case TAG:
            case TRIGGER:
            case USER:
                selection = "_id = ?";
                selectionArgs = new String[]{uri.getLastPathSegment()};
                break;
            case HELIX:
                selection = "_id = ? OR device_id_fkey = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case HELIX_ZONE:
                selection = "device_id_fkey = ? AND zone_index = ?" + (TextUtils.isEmpty(selection) ?
                        "" : " AND (" + selection + ")");
                List<String> paths = uri.getPathSegments();
                selectionArgs = selectionArgs == null ? new String[]{paths.get(paths.size() - 3),
                        uri.getLastPathSegment()} :
                        mergeSelectionArgs(selectionArgs, paths.get(paths.size() - 3),
                                uri.getLastPathSegment());
                break;
            case HELIX_ID_ZONES:
                selection = "device_id_fkey = ?" + (TextUtils.isEmpty(selection) ?
                        "" : " AND (" + selection + ")");
                selectionArgs = selectionArgs == null ? new String[]{uri.getLastPathSegment()} :
                        mergeSelectionArgs(selectionArgs, uri.getLastPathSegment());
                break;
            case IP_DEVICE:
                // Updates go to the bare ip_devices or mac_devices table, not to the join that
                // query uses, so these column names carry no alias.
                selection = "_id = ? OR ipAddress = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case MAC_DEVICE:
                selection = "_id = ? OR macAddress = ?";
                selectionArgs = new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
                break;
            case CAMERA_CLIPS:
                selection = "device_id_fkey = ?" + (TextUtils.isEmpty(selection) ?
                        "" : " AND (" + selection + ")");
                selectionArgs = selectionArgs == null ? new String[]{uri.getLastPathSegment()} :
                        mergeSelectionArgs(selectionArgs, uri.getLastPathSegment());
                break;
        }
        // For collection codes the caller's selection is used as given, and a null selection
        // updates every row of the table.
        int updated = getDatabase().update(table, values, selection, selectionArgs);
        if (updated > 0) {
            if (shouldNotify(uri) && mInForeground.get()) {
                mUriMap.put(uri, uri);
            }
        }
        return updated;
    }
}
