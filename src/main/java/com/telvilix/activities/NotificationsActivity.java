/*
 * Screen for editing which notifications each device sends. On create it clears leftover pending
 * edits, starts a cursor loader over pending rows in the notifications table, and in the
 * background copies two bundled sounds into external media and registers them with the media
 * scanner. Each load rebuilds mChangeMap from rows whose desired values differ from their current
 * ones; that map enables Save and makes Back or Up ask before discarding. Saving either sends
 * every change to the server through App.sMainExecutor or, in demo mode, writes desired values
 * straight into the database, then clears pending values and finishes. The retrieval worker is
 * cancelled while the screen is resumed and re-enqueued on destroy.
 */
package com.telvilix.activities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.work.WorkManager;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.AppContentProvider;
import com.telvilix.content.NotificationsTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.EventType;
import com.telvilix.enums.NotificationEvent;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.fragments.NotificationsListFragment;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.util.Features;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.workers.NotificationRetrievalWorker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

import xyz.aprildown.ultimateringtonepicker.RingtonePickerDialog;
import xyz.aprildown.ultimateringtonepicker.UltimateRingtonePicker;

/**
 * CONTENT_URI, used unqualified below, is read through the NotificationsTable interface this
 * activity implements; the activity is also the callback for loader 0.
 */
public class NotificationsActivity extends BaseActivity
        implements LoaderManager.LoaderCallbacks<Cursor>, NotificationsTable {
    private static final String TAG = "NotificationsActivity";

    /**
     * Both titles are built once at class load from the app instance, and each serves twice: as
     * the base of the copied .wav file name and as the MediaStore TITLE matched by getAnnounceUri
     * and getSirenUri.
     */
    private static final String ANNOUNCE_TITLE = App.getInstance().getString(R.string.announce_title, App.getInstance().getString(R.string.app_name));
    private static final String SIREN_TITLE = App.getInstance().getString(R.string.siren_title, App.getInstance().getString(R.string.app_name));

    /**
     * Set either by the MediaStore lookup or by the scan callback in checkMedia; stays null until
     * one of them finds the sound.
     */
    private Uri mAnnounceUri;
    private Snackbar mSnackbar;
    private Uri mSirenUri;
    private ContentResolver mResolver;
    private String mDeviceId;
    /**
     * Pending edits, keyed by device id for security devices and by notification row id for all
     * others. Each value is the JSON to send, plus bookkeeping keys deviceId, optional id and, for
     * non-security rows, eventType. Cleared and rebuilt on every load.
     */
    private final HashMap<String, JSONObject> mChangeMap = new HashMap<>();
    private View mView;

    /**
     * Runs on App.sMainExecutor from onCreate. If both sounds already exist in MediaStore it only
     * refreshes the menu. Otherwise it uses the first external media directory, makes a
     * Notifications folder, and returns quietly when there is no directory or mkdirs fails. Each
     * raw resource is copied only if its file is absent, but both files are always passed to the
     * scanner, whose callback stores the resulting URI and refreshes the menu.
     */
    private void checkMedia() throws IOException {
        getAnnounceUri();
        getSirenUri();
        if (mAnnounceUri != null && mSirenUri != null) {
            invalidateOptionsMenu();
            return;
        }
        File[] mediaFolders = getExternalMediaDirs();
        if (mediaFolders == null || mediaFolders.length == 0) {
            return;
        }
        File folder = new File(mediaFolders[0], "Notifications");
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                return;
            }
        }
        File media = new File(folder, ANNOUNCE_TITLE + ".wav");
        if (!media.exists()) {
            InputStream in = getResources().openRawResource(R.raw.announce);
            BufferedInputStream bis = new BufferedInputStream(in);
            FileOutputStream fos = new FileOutputStream(media);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            copyFile(bis, bos);
        }
        MediaScannerConnection.scanFile(this, new String[]{media.getPath()},
                new String[]{"audio/wav"},
                (path, uri) -> {
                    mAnnounceUri = uri;
                    invalidateOptionsMenu();
                });
        media = new File(folder, SIREN_TITLE + ".wav");
        if (!media.exists()) {
            InputStream in = getResources().openRawResource(R.raw.siren);
            BufferedInputStream bis = new BufferedInputStream(in);
            FileOutputStream fos = new FileOutputStream(media);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            copyFile(bis, bos);
        }
        MediaScannerConnection.scanFile(this, new String[]{media.getPath()},
                new String[]{"audio/wav"},
                (path, uri) -> {
                    mSirenUri = uri;
                    invalidateOptionsMenu();
                });
    }

    /**
     * Returns true when nothing needs saving: an empty change always counts as equal, while an
     * empty current with a non-empty change counts as different. Only events not marked hidden are
     * compared, by their email, push and sms flags, and a missing event object or flag reads as
     * false. For example, current {push:true} against a change with no push key gives true versus
     * false, so the result is false. Any JSON parse error also yields false.
     */
    private boolean compareSecurityJson(final String current, final String change) {
        if (TextUtils.isEmpty(change)) {
            return true;
        } else if (TextUtils.isEmpty(current)) {
            return false;
        }
        try {
            JSONObject currentJson = new JSONObject(current);
            JSONObject changeJson = new JSONObject(change);

            for (NotificationEvent event : NotificationEvent.values()) {
                if (!event.shouldHide()) {
                    JSONObject current_value = currentJson.optJSONObject(event.getJsonString());
                    if (current_value == null) {
                        current_value = new JSONObject();
                    }
                    JSONObject change_value = changeJson.optJSONObject(event.getJsonString());
                    if (change_value == null) {
                        change_value = new JSONObject();
                    }

                    if (current_value.optBoolean("email") != change_value.optBoolean("email")) {
                        return false;
                    }
                    if (current_value.optBoolean("push") != change_value.optBoolean("push")) {
                        return false;
                    }
                    if (current_value.optBoolean("sms") != change_value.optBoolean("sms")) {
                        return false;
                    }
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies in 4096-byte chunks until read returns -1. The finally block closes both streams even
     * when a read or write throws, so callers must not reuse or close them.
     */
    private void copyFile(BufferedInputStream in, BufferedOutputStream out) throws IOException {
        int len;
        byte[] b = new byte[4096];
        try {
            while ((len = in.read(b)) > 0) {
                out.write(b, 0, len);
            }
            out.flush();
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Looks for a notification-flagged audio entry whose title equals ANNOUNCE_TITLE. mAnnounceUri
     * is set only on a match and otherwise keeps its earlier value.
     */
    private void getAnnounceUri() {
        final Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Media._ID
                }, MediaStore.Audio.Media.IS_NOTIFICATION + " = 1 AND " + MediaStore.Audio.Media.TITLE + " = ?",
                new String[]{ANNOUNCE_TITLE}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                mAnnounceUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            }
            cursor.close();
        }
    }

    /**
     * Same lookup as getAnnounceUri, but for SIREN_TITLE and mSirenUri.
     */
    private void getSirenUri() {
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Media._ID
                }, MediaStore.Audio.Media.IS_NOTIFICATION + " = 1 AND " + MediaStore.Audio.Media.TITLE + " = ?",
                new String[]{SIREN_TITLE}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                mSirenUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            }
            cursor.close();
        }
    }

    /**
     * With pending edits, Back shows the abandon prompt instead of leaving.
     */
    @Override
    public void onBackPressed() {
        if (mChangeMap.isEmpty()) {
            super.onBackPressed();
        } else {
            showAbandon();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already have decided to finish during super.onCreate, so setup is
        // skipped in that case.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_device_detail);
        // File copying and MediaStore queries run on App.sMainExecutor; I/O failures are only
        // printed.
        App.sMainExecutor.execute(() -> {
            try {
                checkMedia();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });

        mView = findViewById(R.id.content_detail);
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        boolean appSupportsSecurity = Features.getInstance().doesAppSupportSecurity();
        boolean appSupportsCameras = Features.getInstance().doesAppSupportCameras();
        if (appSupportsCameras && appSupportsSecurity) {
            actionBar.setTitle(R.string.security_camera_notifications);
        } else if (appSupportsSecurity) {
            actionBar.setTitle(R.string.security_notifications);
        } else {
            actionBar.setTitle(R.string.camera_notifications);
        }

        // mResolver must be set before rejectChanges below, which uses it.
        mResolver = getContentResolver();
        // May be null or empty, in which case the loader covers every device.
        mDeviceId = getIntent().getStringExtra("EXTRA_DEVICE_ID");

        FragmentManager fragmentManager = getSupportFragmentManager();
        final NotificationsListFragment notificationsListFragment = new NotificationsListFragment();
        notificationsListFragment.setDeviceId(mDeviceId);
        notificationsListFragment.setShowSecurity(appSupportsSecurity);
        notificationsListFragment.setShowCameras(appSupportsCameras);
        fragmentManager.beginTransaction()
                .replace(R.id.content_detail, notificationsListFragment, "notifications")
                .commitAllowingStateLoss();

        // Wipes pending edits and unsaved rows from an earlier visit before the loader starts, so
        // the first load starts from an empty change set.
        rejectChanges();
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(final int id, @Nullable final Bundle args) {
        if (TextUtils.isEmpty(mDeviceId)) {
            return new CursorLoader(this, CONTENT_URI,
                    new String[]{"_id", "device_id_fkey", "event",
                            "desired_event", "push_enabled", "desired_push", "is_new", "event_type"},
                    "(desired_event IS NOT NULL OR desired_push IS NOT NULL) AND " +
                            "(event_type LIKE '%" + EventType.SECURITY.toString() +
                            "' OR event_type LIKE '%" + EventType.DOORBELLS.toString() +
                            "' OR event_type LIKE '%" + EventType.CAMERAS.toString() + "')",
                    null, null);
        }
        return new CursorLoader(this, CONTENT_URI,
                new String[]{"_id", "device_id_fkey", "event",
                        "desired_event", "push_enabled", "desired_push", "is_new", "event_type"},
                "(desired_event IS NOT NULL OR desired_push IS NOT NULL) AND " +
                        "(event_type LIKE '%" + EventType.SECURITY.toString() +
                        "' OR event_type LIKE '%" + EventType.DOORBELLS.toString() +
                        "' OR event_type LIKE '%" + EventType.CAMERAS.toString() + "') AND " +
                        "device_id_fkey = ?",
                new String[]{mDeviceId}, null);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.notifications_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Queues a notification retrieval job when the screen goes away; onResume cancels such
        // jobs while it is visible.
        super.onDestroy();
        NotificationRetrievalWorker.enqueueWork();
    }

    @Override
    public void onLoaderReset(@NonNull final Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor cursor) {
        // The map is rebuilt from scratch on every load. A security change is keyed by deviceId,
        // a camera's by its row id, so a doorbell's motion and doorbell changes are both kept.
        mChangeMap.clear();

        // Each row is classified by the type derived from its device id: security devices compare
        // JSON event settings, and every other device compares a single push flag.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                final String id = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
                final String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
                final boolean isNew = (cursor.getInt(cursor.getColumnIndexOrThrow("is_new")) == 1);

                if (DeviceType.isSecurityDevice(DeviceType.determineDeviceType(deviceId))) {
                    final String event = cursor.getString(cursor.getColumnIndexOrThrow("event"));
                    final String desiredEvent = cursor.getString(cursor.getColumnIndexOrThrow("desired_event"));

                    // A change is kept only when desired_event is present and differs from event.
                    // The desired JSON becomes the request body, tagged with deviceId and, for
                    // rows already on the server (is_new 0), the row id that saveChanges uses to
                    // choose update over create. A later row for the same device replaces an
                    // earlier one in the map.
                    if (!compareSecurityJson(event, desiredEvent) && !TextUtils.isEmpty(desiredEvent)) {
                        try {
                            JSONObject changeJson = new JSONObject(desiredEvent);
                            changeJson.put("deviceId", deviceId);
                            if (!isNew) {
                                changeJson.put("id", id);
                            }
                            mChangeMap.put(deviceId, changeJson);
                        } catch (Exception e) {
                        }
                    }
                } else {
                    final String eventType = cursor.getString(cursor.getColumnIndexOrThrow("event_type"));
                    final boolean push = cursor.getInt(cursor.getColumnIndexOrThrow("push_enabled")) == 1;
                    final String pushChange = cursor.getString(cursor.getColumnIndexOrThrow("desired_push"));

                    if (!TextUtils.isEmpty(pushChange)) {
                        // The XOR is true only when the desired state differs from the current
                        // flag. With push true and "disabled", true ^ false is true, so
                        // pushEnabled false is stored. With push true and "enabled", true ^ true
                        // is false, so nothing is recorded.
                        if (push ^ "enabled".equalsIgnoreCase(pushChange)) {
                            try {
                                JSONObject changeJson = new JSONObject();
                                changeJson.put("deviceId", deviceId);
                                changeJson.put("pushEnabled", !push);
                                changeJson.put("eventType", eventType);
                                if (!isNew) {
                                    changeJson.put("id", id);
                                }
                                mChangeMap.put(id, changeJson);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            } while (cursor.moveToNext());
        }

        // Re-runs onPrepareOptionsMenu so Save tracks whether mChangeMap now holds anything.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == R.id.save) {
            saveChanges();
            return true;
        } else if (itemId == R.id.sounds) {
            showSoundPicker();
        } else if (itemId == android.R.id.home) {
            // Up with no pending edits falls through to the superclass; with edits it is consumed
            // and the prompt is shown.
            if (!mChangeMap.isEmpty()) {
                showAbandon();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(@NonNull final Menu menu) {
        // Save is enabled only while mChangeMap is non-empty; the sounds item is hidden here every
        // time the menu is prepared.
        menu.findItem(R.id.save).setEnabled(!mChangeMap.isEmpty());
        menu.findItem(R.id.sounds).setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels every job tagged with the retrieval worker's tag while this screen is in front.
        WorkManager.getInstance(this).cancelAllWorkByTag(NotificationRetrievalWorker.TAG);
    }

    /**
     * Discards local edits in two steps: rows created locally but never saved (is_new = 1) are
     * deleted, then the desired columns are nulled on every remaining row. Both go through the
     * content resolver rather than the raw database.
     */
    private void rejectChanges() {
        ContentValues cv = new ContentValues();
        cv.putNull("desired_event");
        cv.putNull("desired_push");

        mResolver.delete(CONTENT_URI, "is_new = 1", null);

        mResolver.update(CONTENT_URI, cv, null, null);
    }

    private void saveChanges() {
        // Demo mode has no server. Desired values are copied directly through the raw database:
        // security rows by exact event_type, camera and doorbell rows by suffix. push_enabled
        // becomes the result of desired_push = 'enabled', so 1 or 0.
        if (App.sDemoMode) {
            SQLiteDatabase db = AppContentProvider.getRawDatabase();
            db.execSQL("UPDATE notifications SET event = desired_event WHERE " +
                    "desired_event IS NOT NULL AND " +
                    "event_type = '" + EventType.SECURITY.toString() + "'");
            db.execSQL("UPDATE notifications SET push_enabled = (desired_push = 'enabled') WHERE " +
                    "desired_push IS NOT NULL AND " +
                    "event_type LIKE '%" + EventType.CAMERAS.toString() + "'");
            db.execSQL("UPDATE notifications SET push_enabled = (desired_push = 'enabled') WHERE " +
                    "desired_push IS NOT NULL AND " +
                    "event_type LIKE '%" + EventType.DOORBELLS.toString() + "'");

            ContentValues cv = new ContentValues();
            cv.putNull("desired_event");
            cv.putNull("desired_push");
            cv.put("is_new", false);

            // This resolver update clears the pending columns and marks every row as saved.
            mResolver.update(NotificationsTable.CONTENT_URI, cv, null, null);

            finish();
            return;
        }
        // A change with an id updates an existing server notification; one with only a deviceId
        // creates a new one. The id and deviceId keys are removed before sending, so the body
        // holds only the settings, plus eventType and pushEnabled for non-security rows.
        for (JSONObject change : mChangeMap.values()) {
            final PushNoticeType noticeType;

            if (change.has("id")) {
                final String id = change.optString("id");
                change.remove("id");
                final String deviceId = change.optString("deviceId");
                change.remove("deviceId");
                if (DeviceType.isSecurityDevice(DeviceType.determineDeviceType(deviceId))) {
                    // Security update: when the server accepts it, the device's notifications are
                    // fetched again and handed to the response handler.
                    App.sMainExecutor.execute(() -> {
                        if (AlulaRequest.updateDeviceNotifications(id, change)) {
                            AlulaResponse.handleDeviceNotifications(AlulaRequest.getDeviceNotifications(deviceId));
                        }
                    });
                } else {
                    final boolean push = change.optBoolean("pushEnabled");
                    final String eventType = change.optString("eventType");
                    // The notice type comes from the event_type suffix; a row ending in neither
                    // CAMERAS nor DOORBELLS is skipped with no request.
                    if (eventType.endsWith(EventType.CAMERAS.toString())) {
                        noticeType = PushNoticeType.CAMERAS;
                    } else if (eventType.endsWith(EventType.DOORBELLS.toString())) {
                        noticeType = PushNoticeType.DOORBELLS;
                    } else {
                        continue;
                    }

                    // Only after the server returns a non-empty reply is the local row given the
                    // new flag and its desired_push cleared.
                    App.sMainExecutor.execute(() -> {
                        final String updated = AlulaRequest.enableNotification(id, push, noticeType);
                        if (TextUtils.isEmpty(updated)) {
                            return;
                        }

                        ContentValues cv = new ContentValues();
                        cv.put("push_enabled", push);
                        cv.putNull("desired_push");
                        mResolver.update(NotificationsTable.CONTENT_URI, cv, "_id = ?", new String[]{id});
                    });
                }
            } else if (change.has("deviceId")) {
                final String deviceId = change.optString("deviceId");
                change.remove("deviceId");
                if (DeviceType.isSecurityDevice(DeviceType.determineDeviceType(deviceId))) {
                    App.sMainExecutor.execute(() -> {
                        if (AlulaRequest.createDeviceNotifications(deviceId, change)) {
                            AlulaResponse.handleDeviceNotifications(AlulaRequest.getDeviceNotifications(deviceId));
                        }
                    });
                } else {
                    final String eventType = change.optString("eventType");
                    // Here the match is also by suffix, and anything that does not end with
                    // CAMERAS becomes DOORBELLS.
                    noticeType = eventType.endsWith(EventType.CAMERAS.toString()) ?
                            PushNoticeType.CAMERAS : PushNoticeType.DOORBELLS;

                    App.sMainExecutor.execute(() -> {
                        // The reply is expected to hold data.id, data.type and
                        // data.attributes.pushEnabled; these become a new local row. A missing key
                        // throws, and then nothing is inserted.
                        final String notification = AlulaRequest.createNotification(deviceId, 0, null, noticeType);
                        if (TextUtils.isEmpty(notification)) {
                            return;
                        }

                        try {
                            final JSONObject json = new JSONObject(notification);
                            final JSONObject data = json.getJSONObject("data");
                            final JSONObject attributes = data.getJSONObject("attributes");

                            // (_id, device_id_fkey, event_type, push_enabled, event, desired_event, desired_push, is_new)
                            ContentValues cv = new ContentValues();
                            cv.put("device_id_fkey", deviceId);
                            cv.put("event_type", data.getString("type"));
                            cv.put("_id", data.getString("id"));
                            cv.put("push_enabled", (attributes.getBoolean("pushEnabled")));

                            mResolver.insert(NotificationsTable.CONTENT_URI, cv);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        }

        // Runs as soon as the requests are queued, without waiting for them. The queued tasks hold
        // the already built JSON objects, so clearing the table does not change what they send.
        rejectChanges();
        finish();
    }

    /**
     * Only one prompt is shown at a time: a new snackbar is made only when none is shown or
     * queued. It stays until dismissed, and its action discards every edit and closes the screen.
     */
    private void showAbandon() {
        if (mSnackbar == null || !mSnackbar.isShownOrQueued()) {
            mSnackbar = StyledSnackbar.make(mView, R.string.abandon_changes, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.setAction(R.string.abandon, v -> {
                rejectChanges();
                finish();
            });
            mSnackbar.show();
        }
    }

    /**
     * Lists system notification sounds, with the stored alarm notification sound preselected. The
     * first chosen entry's URI is saved with its query string removed; an empty selection leaves
     * the setting unchanged.
     */
    private void showSoundPicker() {
        final ArrayList<Integer> mediaTypes = new ArrayList<>();
        mediaTypes.add(RingtoneManager.TYPE_NOTIFICATION);
        final UltimateRingtonePicker.SystemRingtonePicker picker =
                new UltimateRingtonePicker.SystemRingtonePicker(null, null, mediaTypes);

        final ArrayList<Uri> existing = new ArrayList<>();
        existing.add(Persistence.getAlarmNotificationSound());

        final RingtonePickerDialog dialog = RingtonePickerDialog.createEphemeralInstance(
                new UltimateRingtonePicker.Settings(existing, false,
                        false, AudioManager.STREAM_MUSIC, picker, null),
                "Alarm Event Sound", (entries) -> {
                    if (!entries.isEmpty()) {
                        UltimateRingtonePicker.RingtoneEntry entry = entries.get(0);
                        final Uri clean = entry.getUri().buildUpon().clearQuery().build();
                        Persistence.saveAlarmNotificationSound(clean);
                    }
                });

        dialog.show(getSupportFragmentManager(), "sounds");
    }
}
