/*
 * Exercises the camera screens end to end against a CloudServer started for each test. An owner
 * login opens MainActivity on the camera system, and helpers find the camera list, wait for a
 * named row, open a day's clips through the date picker and wait for ExoPlayer to be ready. Clips
 * are seeded through CameraApi at times built by midnight in CAMERA_ZONE, so the expected counts
 * and formatted times match what the app shows in that zone. Static caches and the provider's
 * database survive between Robolectric tests, so newProcess clears them before and after each
 * test, and tearDown also stops the cloud.
 */
package com.telvilix.fragments.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.ClipListActivity;
import com.telvilix.activities.LoginActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.VideoPlayerActivity;
import com.telvilix.adapters.viewholders.CameraViewHolder;
import com.telvilix.content.AppContentProvider;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.TagsTable;
import com.telvilix.util.Persistence;
import com.telvilix.workers.CameraStatusWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import standin.cloud.CameraApi;
import standin.cloud.CloudServer;

/**
 * The cameras' jobs through the camera system "Front Door" (an EZVIZ doorbell) and "Garage" (a
 * JSW camera) of the seeded owner: the list, a day of clips, playing a clip, renaming; then the
 * rules they rest on (event pages, brand from the serial).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CamerasTest {

    /**
     * Device id of the "Front Door" doorbell: it seeds clips, opens MainActivity and filters local
     * rows. The serial below is the key of the doorbell's entry in
     * CameraViewHolder.sLiveCaptureTimes.
     */
    public static final String FRONT_DOOR = "2003";
    public static final String FRONT_DOOR_SERIAL = "E20000003";
    /**
     * Day boundaries and the displayed clip times are both worked out in this fixed zone, so the
     * expectations hold whatever zone the test machine uses.
     */
    public static final TimeZone CAMERA_ZONE = TimeZone.getTimeZone("America/Los_Angeles");

    private CloudServer mCloud;

    @Before
    public void setUp() throws Exception {
        // Clears the requests the download shadow recorded, so the count of one in the download
        // test belongs to that test alone.
        ShadowDownloadManager.reset();
        newProcess();
    }

    /**
     * What a new process starts without, beyond TestHost.startProcess: the camera rows' caches
     * and the content provider's open database (Robolectric keeps statics from test to test).
     */
    public static void newProcess() throws Exception {
        CameraViewHolder.sClipsChecked.clear();
        CameraViewHolder.sLastPlayedClip.clear();
        CameraViewHolder.sLiveCaptureTimes.clear();
        CameraViewHolder.sLiveImages.clear();
        CameraViewHolder.sSliderPositions.clear();
        // The provider keeps its database in a private static field. Setting it to null by
        // reflection stops a later test from reusing the database held from an earlier one.
        Field database = AppContentProvider.class.getDeclaredField("sDb");
        database.setAccessible(true);
        database.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(mCloud);
        newProcess();
    }

    /** Logs the owner in and opens the camera system, as the systems list does. */
    public static MainActivity openCameras(CloudServer cloud) throws Exception {
        Persistence.saveEulaAccepted(true);
        LoginActivity login = TestHost.open(LoginActivity.class);
        TestHost.type(login, R.id.username, TestHost.OWNER);
        TestHost.type(login, R.id.password, TestHost.OWNER_PASSWORD);
        TestHost.click(login, R.id.sign_in_button);
        // TestHost.next takes the screen the login started, which shows the sign-in has finished
        // before MainActivity is opened below.
        TestHost.next(login);
        // the owner accepted the terms before
        Persistence.saveEulaAccepted(true);
        // Opening MainActivity by hand with FRONT_DOOR in deviceId replaces tapping that system in
        // the list.
        return TestHost.open(new Intent(login, MainActivity.class).putExtra("deviceId", FRONT_DOOR));
    }

    /** The camera list, once the systems are fetched and the camera system is open. */
    public static CameraListFragment cameraList(MainActivity activity) throws Exception {
        // The fragment is added only after the systems are fetched, so it is polled for by its tag
        // instead of being read at once.
        TestHost.waitFor("the camera list", () -> activity.getSupportFragmentManager().findFragmentByTag("cameras") != null);
        return (CameraListFragment) activity.getSupportFragmentManager().findFragmentByTag("cameras");
    }

    /** The row of the list that shows the camera's name, once it is there. */
    public static View row(CameraListFragment list, String name) throws Exception {
        View[] found = new View[1];
        // Rows appear once the adapter is filled and bound, so the visible children are searched
        // again on each poll. The array found carries the match out of the lambda, which cannot
        // assign a local variable.
        TestHost.waitFor("the row of " + name, () -> {
            RecyclerView recycler = list.getListView();
            for (int i = 0; i < recycler.getChildCount(); i++) {
                View child = recycler.getChildAt(i);
                // contentEquals compares the name with the TextView's CharSequence without
                // converting it to a String first.
                if (name.contentEquals(((TextView) child.findViewById(R.id.name)).getText())) {
                    found[0] = child;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Reads a TextView's text by id as a String; an id that is missing or not a TextView fails
     * with an exception.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Midnight of the day that is the given number of days before today, in the camera's zone. */
    static long midnight(int daysAgo) {
        Calendar calendar = Calendar.getInstance(CAMERA_ZONE);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Stepping back by days after zeroing the clock fields keeps the result at a midnight. For
        // example, midnight(3) called on a Friday gives Tuesday 00:00 in CAMERA_ZONE.
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return calendar.getTimeInMillis();
    }

    /**
     * Counts the device's clips in the cloud whose startTime lies in the half-open range from
     * inclusive to exclusive. Callers pass now plus one millisecond as the end, so a clip started
     * at this instant still counts.
     */
    static int clipsBetween(CloudServer cloud, String deviceId, long from, long to) {
        int count = 0;
        for (JSONObject clip : CameraApi.clips(cloud, deviceId)) {
            long start = clip.optLong("startTime");
            if (start >= from && start < to) {
                count++;
            }
        }
        return count;
    }

    /** Picks a day in the row's date picker; returns the clip list it opens. */
    static ClipListActivity pickDay(MainActivity activity, View row, long day) throws Exception {
        // The history button opens a DatePickerDialog, and idling the main looper lets it show
        // before it is read.
        row.findViewById(R.id.history).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar calendar = Calendar.getInstance(CAMERA_ZONE);
        calendar.setTimeInMillis(day);
        // Year, month and day are read in CAMERA_ZONE, so the picker shows the same calendar day
        // as the millis passed in. Calendar.MONTH is zero based, which is what updateDate takes.
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started activities without running them, so the ClipListActivity
        // intent is checked and then opened by hand.
        Intent intent = TestHost.next(activity);
        assertEquals(ClipListActivity.class.getName(), intent.getComponent().getClassName());
        return TestHost.open(intent);
    }

    /** Three clips the doorbell recorded three days ago, at 10:00, 10:05 and 10:10. */
    static List<JSONObject> recordThreeClips(CloudServer cloud) throws Exception {
        List<JSONObject> clips = new ArrayList<>();
        // This is 10:00, 36,000,000 ms after midnight three days ago. The other two clips follow
        // 300,000 and 600,000 ms later, at 10:05 and 10:10.
        long ten = midnight(3) + 10 * 3600_000L;
        clips.add(CameraApi.recordClip(cloud, FRONT_DOOR, ten, "motion", 12));
        clips.add(CameraApi.recordClip(cloud, FRONT_DOOR, ten + 300_000L, "sound", 20));
        clips.add(CameraApi.recordClip(cloud, FRONT_DOOR, ten + 600_000L, "pir", 8));
        return clips;
    }

    static RecyclerView clipRows(ClipListActivity clips) {
        // The list inside ClipListActivity is reached through its fragment tag, clips_list.
        Fragment fragment = clips.getSupportFragmentManager().findFragmentByTag("clips_list");
        return ((ClipListFragment) fragment).getListView();
    }

    /**
     * The ExoPlayer is reached through the PlayerControlView with id player_options, which holds
     * it.
     */
    public static Player player(VideoPlayerActivity activity) {
        return ((PlayerControlView) activity.findViewById(R.id.player_options)).getPlayer();
    }

    /**
     * Waits until the player has its clip ready (or played it). The player works on its own
     * thread by the system clock, which under Robolectric moves only as the test moves it.
     */
    public static void waitForPlayback(Player player) throws Exception {
        // Each poll moves the main looper on by 50 ms so the player's clock and handlers advance.
        // Any player error ends the wait with an assertion failure.
        TestHost.waitFor("the clip to play", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertEquals(null, player.getPlayerError());
            int state = player.getPlaybackState();
            // The ENDED state also counts, because a short clip can finish between two polls.
            return state == Player.STATE_READY || state == Player.STATE_ENDED;
        });
    }

    @Test
    public void listShowsLiveImagesStateAndTodaysClipsAndRefreshes() throws Exception {
        mCloud = TestHost.start();
        MainActivity activity = openCameras(mCloud);
        CameraListFragment list = cameraList(activity);

        View door = row(list, "Front Door");
        row(list, "Garage");
        // the doorbell is online: a live image from the cloud, no status text
        TestHost.waitFor("the live image", () -> CameraViewHolder.sLiveCaptureTimes.containsKey(FRONT_DOOR_SERIAL)
                && ((ImageView) door.findViewById(R.id.live_capture)).getDrawable() != null);
        // An empty status text is what this row shows for the online doorbell.
        assertEquals("", text(door, R.id.camera_status));

        // The expected label is built from the cloud's own clips since midnight today, so it holds
        // whatever clips the seed has for today.
        String today = activity.getString(R.string.todays_events,
                clipsBetween(mCloud, FRONT_DOOR, midnight(0), System.currentTimeMillis() + 1));
        TestHost.waitFor("today's clips", () -> today.equals(text(door, R.id.clip_label)));

        // a new event, then the user pulls to refresh
        long captured = CameraViewHolder.sLiveCaptureTimes.get(FRONT_DOOR_SERIAL);
        // A clip stamped now falls inside today's range, so the expected label counts one clip
        // more than before. The capture time saved above lets the last wait prove that the refresh
        // fetched a newer live image.
        CameraApi.recordClip(mCloud, FRONT_DOOR, System.currentTimeMillis(), "motion", 10);
        String after = activity.getString(R.string.todays_events,
                clipsBetween(mCloud, FRONT_DOOR, midnight(0), System.currentTimeMillis() + 1));
        // Calling onRefresh directly has the same effect as a pull to refresh.
        list.onRefresh();
        TestHost.waitFor("the new clip", () -> after.equals(text(door, R.id.clip_label)));
        TestHost.waitFor("a new live image", () -> {
            Long time = CameraViewHolder.sLiveCaptureTimes.get(FRONT_DOOR_SERIAL);
            return time != null && time > captured;
        });
    }

    @Test
    public void datePickerListsThatDaysClipsAndACardShowsItsClip() throws Exception {
        mCloud = TestHost.start();
        List<JSONObject> recorded = recordThreeClips(mCloud);
        MainActivity activity = openCameras(mCloud);
        CameraListFragment list = cameraList(activity);
        View door = row(list, "Front Door");

        ClipListActivity clips = pickDay(activity, door, midnight(3));
        RecyclerView rows = clipRows(clips);
        // Both the adapter count and the bound children must reach 3, so the three rows read below
        // exist.
        TestHost.waitFor("the day's clips", () -> rows.getAdapter().getItemCount() == 3 && rows.getChildCount() == 3);
        assertTrue(clips.getSupportActionBar().getTitle().toString().contains("Front Door"));
        // The rows' start_time text is expected in the form h:mm:ss a zzz, in CAMERA_ZONE.
        SimpleDateFormat format = new SimpleDateFormat("h:mm:ss a zzz");
        format.setTimeZone(CAMERA_ZONE);
        // newest first: the PIR clip, the sound clip, the motion clip
        for (int i = 0; i < 3; i++) {
            // The list is newest first, so row i holds recorded clip 2 - i. For example, row 0 is
            // the 10:10 clip.
            JSONObject clip = recorded.get(2 - i);
            View clipRow = rows.getChildAt(i);
            assertEquals(format.format(new Date(clip.getLong("startTime"))), text(clipRow, R.id.start_time));
            assertEquals(clips.getString(R.string.clip_length, clip.getInt("duration")), text(clipRow, R.id.duration));
            // The middle row, the sound clip, shows the unknown-type string. The motion and pir
            // clips both show the motion string.
            assertEquals(clips.getString(i == 1 ? R.string.unknown_type : R.string.motion), text(clipRow, R.id.type));
        }
        // Thumbnails load after binding, so all three image views are polled until each one has a
        // drawable.
        TestHost.waitFor("the thumbnails", () -> {
            for (int i = 0; i < 3; i++) {
                if (((ImageView) rows.getChildAt(i).findViewById(R.id.clip_image)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });

        // back on the list, the row's clip stack shows today's latest clip on a card
        JSONObject latest = CameraApi.recordClip(mCloud, FRONT_DOOR, System.currentTimeMillis(), "motion", 16);
        // The refresh pulls in the clip just recorded, which makes it the latest clip before
        // view_two is clicked.
        list.onRefresh();
        door.findViewById(R.id.view_two).performClick();
        String start = format.format(new Date(latest.getLong("startTime")));
        String length = activity.getString(R.string.clip_length, latest.getInt("duration"));
        View[] card = new View[1];
        // The card is looked for among the list's child fragments: a ClipDetailFragment whose
        // start time matches the new clip and whose image has loaded.
        TestHost.waitFor("the clip card", () -> {
            for (Fragment fragment : list.getChildFragmentManager().getFragments()) {
                View view = fragment.getView();
                if (fragment instanceof ClipDetailFragment && view != null
                        && start.equals(text(view, R.id.start_time))
                        && ((ImageView) view.findViewById(R.id.clip_image)).getDrawable() != null) {
                    card[0] = view;
                    return true;
                }
            }
            return false;
        });
        assertEquals(length, text(card[0], R.id.duration));
        assertEquals(activity.getString(R.string.motion), text(card[0], R.id.type));
    }

    @Test
    public void clipPlaysStepsToItsNeighboursChangesSpeedAndDownloads() throws Exception {
        mCloud = TestHost.start();
        List<JSONObject> recorded = recordThreeClips(mCloud);
        MainActivity activity = openCameras(mCloud);
        ClipListActivity clips = pickDay(activity, row(cameraList(activity), "Front Door"), midnight(3));
        RecyclerView rows = clipRows(clips);
        TestHost.waitFor("the day's clips", () -> rows.getChildCount() == 3);

        // the middle clip
        rows.getChildAt(1).findViewById(R.id.clip_image).performClick();
        // The intent the thumbnail click started must carry the id of the middle clip,
        // recorded.get(1), in EXTRA_CLIP_ID.
        Intent intent = TestHost.next(clips);
        assertEquals(recorded.get(1).getString("id"), intent.getStringExtra("EXTRA_CLIP_ID"));
        VideoPlayerActivity player = TestHost.open(intent);
        Player exo = player(player);
        // HLS from the events API, fetched with the account's bearer token
        waitForPlayback(exo);
        // The media item's URI must end with the HLS playlist path under /clips/ followed by the
        // clip's id.
        assertTrue(exo.getCurrentMediaItem().localConfiguration.uri.toString()
                .endsWith("/clips/" + recorded.get(1).getString("id") + "/playlist.m3u8"));
        // The middle of three clips has a neighbour on each side, so both arrow buttons are
        // expected to become visible.
        TestHost.waitFor("both neighbours", () -> player.findViewById(R.id.prev_clip).getVisibility() == View.VISIBLE
                && player.findViewById(R.id.next_clip).getVisibility() == View.VISIBLE);

        player.findViewById(R.id.next_clip).performClick();
        // Stepping forward loads recorded.get(2) into the same player object, which the media
        // item's URI shows.
        TestHost.waitFor("the next clip", () -> exo.getCurrentMediaItem() != null
                && exo.getCurrentMediaItem().localConfiguration.uri.toString()
                .contains("/clips/" + recorded.get(2).getString("id") + "/"));
        waitForPlayback(exo);
        // the last clip of the day has no next one
        TestHost.waitFor("no next clip", () -> player.findViewById(R.id.next_clip).getVisibility() != View.VISIBLE);

        // The double_time button must set the playback speed to exactly 2.0; the zero tolerance
        // allows no difference.
        player.findViewById(R.id.double_time).performClick();
        assertEquals(2.0f, exo.getPlaybackParameters().speed, 0f);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player.findViewById(R.id.download).performClick();
        DownloadManager downloads = (DownloadManager) player.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(downloads);
        assertEquals(1, shadow.getRequestCount());
        // The test does not know the request's id, so ids 0 to 3 are tried until the shadow
        // returns the one enqueued request.
        DownloadManager.Request enqueued = null;
        for (long id = 0; enqueued == null && id < 4; id++) {
            enqueued = shadow.getRequest(id);
        }
        ShadowDownloadManager.ShadowRequest request = shadowOf(enqueued);
        assertTrue(request.getUri().toString().endsWith("/clips/" + recorded.get(2).getString("id") + "/clip.mp4"));
        // A header counts only if it is Authorization with text after the seven-character "Bearer
        // " prefix, so an empty token does not pass.
        boolean bearer = false;
        for (Pair<String, String> header : request.getRequestHeaders()) {
            bearer |= header.first.equals("Authorization") && header.second.startsWith("Bearer ")
                    && header.second.length() > 7;
        }
        assertTrue(bearer);
        // Once the download is enqueued, the download button must no longer be visible.
        assertNotEquals(View.VISIBLE, player.findViewById(R.id.download).getVisibility());
        player.finish();
    }

    @Test
    public void aClipOpenedAfterLoggingOutReturnsToLogin() throws Exception {
        mCloud = TestHost.start();
        List<JSONObject> recorded = recordThreeClips(mCloud);
        MainActivity activity = openCameras(mCloud);
        // Logging out through the navigation item ends the session that the player screen below
        // checks for.
        activity.onNavigationItemSelected(activity.getNavigationMenu().findItem(R.id.main_nav_log_out));
        shadowOf(Looper.getMainLooper()).idle();

        // the clip's screen comes back (its task restored) without a session: it hands over to login
        Intent intent = new Intent(activity, VideoPlayerActivity.class)
                .putExtra("EXTRA_CLIP_ID", recorded.get(1).getString("id"))
                .putExtra("EXTRA_DEVICE_ID", FRONT_DOOR);
        // Building with create alone means the hand-over to login has to happen within onCreate.
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).create();
        assertEquals(LoginActivity.class.getName(), TestHost.next(player.get()).getComponent().getClassName());
        // finished in onCreate, it goes straight to onDestroy
        player.destroy();
        assertTrue(player.get().isDestroyed());
    }

    @Test
    public void everyPageOfADaysEventsIsListed() throws Exception {
        mCloud = TestHost.start();
        // 2 * PAGE_SIZE + 1 clips fill two pages and leave one clip for a third. The final count
        // therefore matches only if the app goes on fetching past the second page.
        int count = 2 * CameraApi.PAGE_SIZE + 1;
        for (int i = 0; i < count; i++) {
            // Clip i starts i + 1 hours after midnight five days ago, so each clip has its own
            // start time.
            CameraApi.recordClip(mCloud, FRONT_DOOR, midnight(5) + (i + 1) * 3600_000L, "motion", 10);
        }
        MainActivity activity = openCameras(mCloud);
        ClipListActivity clips = pickDay(activity, row(cameraList(activity), "Front Door"), midnight(5));
        RecyclerView rows = clipRows(clips);
        // The wait ends once the adapter holds all count clips, which means every page has been
        // appended.
        TestHost.waitFor("all pages", () -> rows.getAdapter().getItemCount() == count);
    }

    @Test
    public void theBrandComesFromTheSerialNumber() throws Exception {
        mCloud = TestHost.start();
        MainActivity activity = openCameras(mCloud);
        CameraListFragment list = cameraList(activity);

        // settings of the EZVIZ doorbell (a Hik serial) and of the JSW camera
        row(list, "Front Door").findViewById(R.id.settings).performClick();
        // The settings click starts a screen whose camera_type extra must be 0 for the Front Door
        // serial and 1 for the Garage camera. The default of -1 fails the check if the extra is
        // missing.
        assertEquals(0, TestHost.next(activity).getIntExtra("camera_type", -1));
        row(list, "Garage").findViewById(R.id.settings).performClick();
        assertEquals(1, TestHost.next(activity).getIntExtra("camera_type", -1));
    }

    @Test
    public void renameFromTheList() throws Exception {
        mCloud = TestHost.start();
        MainActivity activity = openCameras(mCloud);
        CameraListFragment list = cameraList(activity);

        View garage = row(list, "Garage");
        // performLongClick returns true when the long press is handled.
        assertTrue(garage.performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // the user picks "rename" in the menu the long press shows
        PopupMenu menu = new PopupMenu(activity, garage);
        // A PopupMenu inflated from camera_options_menu supplies a MenuItem with the rename id,
        // which is handed straight to the fragment's click listener.
        menu.inflate(R.menu.camera_options_menu);
        list.onMenuItemClick(menu.getMenu().findItem(R.id.rename_camera));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_input_box)).setText("Side Gate");
        // The list must then show the new name, and the cloud's device 2004 must hold it as
        // friendlyName.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        row(list, "Side Gate");
        assertEquals("Side Gate", mCloud.find("devices", "2004").getString("friendlyName"));
    }

    @Test
    public void deleteFromTheListTakesTheRowAway() throws Exception {
        mCloud = TestHost.start();
        MainActivity activity = openCameras(mCloud);
        CameraListFragment list = cameraList(activity);
        row(list, "Front Door");

        assertTrue(row(list, "Garage").performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        // Delete is picked from the menu the long press opened, and the confirmation dialog it
        // leads to is accepted next.
        TestHost.pickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // no pull to refresh: the row goes once the camera is unregistered
        TestHost.waitFor("Front Door's row alone", () -> TestHost.texts(list.getListView()).contains("Front Door")
                && !TestHost.texts(list.getListView()).contains("Garage"));
        // The cloud must no longer have device 2004, the Garage camera.
        assertEquals(null, mCloud.find("devices", "2004"));
    }

    @Test
    public void aCameraJoinsAGroupOfTheChosenSystem() throws Exception {
        mCloud = TestHost.start();
        MainActivity activity = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        TestHost.waitForText(activity, "Home");
        TestHost.tap(activity.getWindow().getDecorView(), "Home");
        // Home's dashboard keeps its favourites group
        TestHost.waitFor("Home's favourites", () -> value(activity, TagsTable.CONTENT_URI, "_id", "device_id_fkey = ?", "2001") != null);
        // The camera list is reached from the navigation drawer after Home has been opened, so
        // Home's favourites group is already stored locally.
        activity.onNavigationItemSelected(activity.getNavigationMenu().findItem(R.id.main_nav_cameras));
        shadowOf(Looper.getMainLooper()).idle();
        CameraListFragment list = cameraList(activity);

        // the long press offers the groups; the garage camera joins the favourites
        assertTrue(row(list, "Garage").performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.pickMenuItem(R.id.groups);
        String favorites = activity.getString(R.string.favorites);
        // The group picker is a DialogFragment tagged group_picker_dialog. Its choices are waited
        // for before the favourites entry is tapped.
        DialogFragment picker = (DialogFragment) list.getChildFragmentManager().findFragmentByTag("group_picker_dialog");
        TestHost.waitFor("the groups offered", () -> TestHost.find(picker.getDialog().getWindow().getDecorView(), favorites) != null);
        TestHost.tap(picker.getDialog().getWindow().getDecorView(), favorites);
        // The camera row's tags column holds a JSON array of tag row ids. Exactly one id whose tag
        // belongs to device 2001 shows that the camera joined Home's favourites.
        JSONArray tags = new JSONArray(value(activity, CamerasTable.CONTENT_URI, "tags", "device_id_fkey = ?", "2004"));
        assertEquals(1, tags.length());
        assertEquals("2001", value(activity, TagsTable.CONTENT_URI, "device_id_fkey", "_id = ?", tags.getString(0)));
    }

    /**
     * Reads one column from the first row that matches the selection, or returns null when no row
     * matches; try-with-resources closes the cursor.
     */
    private static String value(Context context, android.net.Uri table, String column, String selection, String arg) {
        try (android.database.Cursor cursor = context.getContentResolver().query(table, new String[] { column },
                selection, new String[] { arg }, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The account sync starts the cameras' status poll; a camera that lost its network is stored offline. */
    @Test
    public void statusPollStartsWithTheSyncAndMarksALostCameraOffline() throws Exception {
        mCloud = TestHost.start();
        MainActivity activity = openCameras(mCloud);
        CameraListFragment list = cameraList(activity);
        row(list, "Front Door");
        // The poll is unique work named CameraStatusWorker.TAG, and the wait ends once WorkManager
        // reports any info for it.
        TestHost.waitFor("the status poll", () -> !WorkManager.getInstance(activity)
                .getWorkInfosForUniqueWork(CameraStatusWorker.TAG).get().isEmpty());
        assertEquals("", text(row(list, "Front Door"), R.id.camera_status));
        // Before the cloud changes, the doorbell's camera row holds 1 in online.
        assertEquals(1, online(activity, com.telvilix.content.CamerasTable.CONTENT_URI, "device_id_fkey"));

        // the doorbell drops off its network; the next poll asks the EZVIZ platform
        mCloud.edit(state -> state.getJSONObject("cameras").getJSONObject(FRONT_DOOR).put("online", 0));
        // Running the worker by hand performs one poll. It must succeed and write 0 to online in
        // both the camera row and the device row of the doorbell.
        assertEquals(ListenableWorker.Result.success(), TestHost.runWorker(CameraStatusWorker.class));
        assertEquals(0, online(activity, com.telvilix.content.CamerasTable.CONTENT_URI, "device_id_fkey"));
        assertEquals(0, online(activity, com.telvilix.content.DevicesTable.CONTENT_URI, "device_id"));
    }

    /**
     * Returns the online value of the FRONT_DOOR row in the given table, matched on that table's
     * device id column, and fails the test if there is no such row.
     */
    private static int online(Context context, android.net.Uri table, String column) {
        try (android.database.Cursor cursor = context.getContentResolver().query(table, new String[] { "online" },
                column + " = ?", new String[] { FRONT_DOOR }, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getInt(0);
        }
    }
}
