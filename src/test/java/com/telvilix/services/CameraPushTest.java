/*
 * Tests the Front Door camera's push notifications by handing data messages straight to the app's
 * messaging service and reading what the notification manager holds. Notifications are keyed by
 * the camera's device id and the channel group's string resource id. Each test starts a new
 * process and clears the handler's two static time maps, which would otherwise carry the last
 * notification times into the next test. A motion tap is followed through the background clip
 * fetch, run by hand from WorkManager's stored work, into the video player. The settings test
 * round-trips the motion switch through the cloud's push notices.
 */
package com.telvilix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.google.android.exoplayer2.Player;
import com.google.firebase.messaging.RemoteMessage;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.CameraSettingsActivity;
import com.telvilix.activities.EzVizLivePlayerActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.VideoPlayerActivity;
import com.telvilix.fragments.cameras.CamerasTest;
import com.telvilix.workers.NotificationRetrievalWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import kotlin.coroutines.EmptyCoroutineContext;
import standin.cloud.CameraApi;
import standin.cloud.CloudServer;

/** Camera push notifications: motion clips and doorbell calls of the seeded "Front Door". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CameraPushTest {

    private CloudServer mCloud;
    /**
     * The application context, used for resources, the notification manager and WorkManager.
     */
    private Context mContext;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        // a new process: no notification seen yet
        CamerasTest.newProcess();
        // Both maps are static and private to CameraNotificationHandler, so reflection clears
        // them; an entry left from an earlier test could make the 15-second spacing drop a first
        // push.
        for (String name : new String[]{"sDoorbellNotifTimes", "sVideoNotifTimes"}) {
            Field field = CameraNotificationHandler.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
        mCloud = TestHost.start();
        mContext = RuntimeEnvironment.getApplication();
        // signed in, the cameras fetched (each has its notification channel)
        mMain = CamerasTest.openCameras(mCloud);
        // The row is looked up only for its check that the Front Door is listed; the result is not
        // kept.
        CamerasTest.row(CamerasTest.cameraList(mMain), "Front Door");
        App.sIsInForeground.set(true);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(mCloud);
        CamerasTest.newProcess();
    }

    /** Hands a data message to the app's messaging service, as the push service does. */
    private void push(Map<String, String> data) {
        // setupService creates the service and runs its onCreate; the message is handled on the
        // test thread, so its notification is posted by the time push returns.
        OurFcmListenerService service = Robolectric.setupService(OurFcmListenerService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.example").setData(data).build());
    }

    private Map<String, String> motion(JSONObject clip, String eventType, long startTime) throws Exception {
        // The thumb URL points at the cloud's thumbnail for the clip, which becomes the
        // notification's large icon; startTime lets a test date the event in the past.
        Map<String, String> data = new HashMap<>();
        data.put("category", mContext.getString(R.string.notif_channel_group_id_video));
        data.put("json", "{}");
        data.put("deviceId", CamerasTest.FRONT_DOOR);
        data.put("startTime", String.valueOf(startTime));
        data.put("eventType", eventType);
        data.put("clipId", clip.getString("id"));
        data.put("hardwareId", "CS-DB1C-A0-1E2WPFBSR");
        data.put("serialNumber", CamerasTest.FRONT_DOOR_SERIAL);
        data.put("verificationCode", "ABCDEF");
        data.put("thumb", mCloud.getBaseUrl() + "/video/v1/media/clips/" + clip.getString("id") + "/thumb.jpg");
        return data;
    }

    private Notification posted(int kind) {
        // The lookup uses the camera's device id as the tag and the channel group string's
        // resource id as the id; it gives null when nothing was posted under that pair.
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(CamerasTest.FRONT_DOOR, kind);
    }

    /** The screen a notification's tap opens (the last intent of its task stack). */
    private static Intent tapped(Notification notification) {
        // The content intent holds a task stack, and the last saved intent is the screen the tap
        // shows.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    /** Runs the work enqueued under a unique name, as WorkManager does once its delay is over. */
    private ListenableWorker.Result runWork(String uniqueName) throws Exception {
        // One-element arrays carry the result and any exception out of the lambda, which can only
        // capture effectively final locals.
        ListenableWorker.Result[] result = new ListenableWorker.Result[1];
        Exception[] failure = new Exception[1];
        // The work runs on its own thread, joined at once, so the blocking future get and the
        // worker run off the main thread yet still finish before runWork returns.
        Thread thread = new Thread(() -> {
            try {
                WorkManagerImpl workManager = WorkManagerImpl.getInstance(mContext);
                // the enqueue runs on WorkManager's queue of tasks; a question asked there after it sees the work
                String id = workManager.getWorkInfosForUniqueWork(uniqueName).get().get(0).getId().toString();
                // The stored WorkSpec supplies the worker's class name and its input data, from
                // which the parameters are built by hand.
                WorkSpec spec = workManager.getWorkDatabase().workSpecDao().getWorkSpec(id);
                WorkerParameters parameters = new WorkerParameters(UUID.fromString(id), spec.input,
                        Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0,
                        Executors.newSingleThreadExecutor(), EmptyCoroutineContext.INSTANCE, null, null, null, null);
                // Only Worker subclasses with a (Context, WorkerParameters) constructor fit here;
                // any other class, or an empty work list, ends in an exception that is rethrown on
                // the test thread.
                androidx.work.Worker worker = (androidx.work.Worker) Class.forName(spec.workerClassName)
                        .getConstructor(Context.class, WorkerParameters.class).newInstance(mContext, parameters);
                result[0] = worker.doWork();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        thread.start();
        thread.join();
        if (failure[0] != null) {
            throw failure[0];
        }
        return result[0];
    }

    /** The doorbell's settings, from the gear of its row, and their motion notifications switch once shown. */
    private TwoStatePreference openMotionPush() throws Exception {
        // The gear starts CameraSettingsActivity; TestHost.next takes the intent it started, and
        // open launches it.
        CamerasTest.row(CamerasTest.cameraList(mMain), "Front Door").findViewById(R.id.settings).performClick();
        CameraSettingsActivity settings = TestHost.open(TestHost.next(mMain));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("camera_settings");
        // Waits until the fragment has loaded the camera's settings, which shows as "Microphone"
        // on screen and the motion switch being visible.
        TestHost.waitFor("the settings", () -> TestHost.shows(settings, "Microphone")
                && fragment.findPreference("motion_push").isVisible());
        return fragment.findPreference("motion_push");
    }

    private boolean motionNotice(boolean pushEnabled) throws Exception {
        // The cloud's state is read under its lock. Only the first notice for the Front Door whose
        // type ends in "cameras" is checked, and false comes back when there is none.
        synchronized (mCloud.state()) {
            JSONArray notices = mCloud.state().getJSONArray("pushNotices");
            for (int i = 0; i < notices.length(); i++) {
                JSONObject notice = notices.getJSONObject(i);
                if (notice.getString("type").endsWith("cameras") && notice.getString("deviceId").equals(CamerasTest.FRONT_DOOR)) {
                    return notice.getBoolean("pushEnabled") == pushEnabled;
                }
            }
            return false;
        }
    }

    @Test
    public void motionNotificationsTurnedOffInTheSettingsAreSavedAndReadBack() throws Exception {
        // the rules the app keeps in step with the cloud: each camera gets its motion notice
        assertEquals(ListenableWorker.Result.success(), TestHost.runWorker(NotificationRetrievalWorker.class));
        // After the retrieval worker has run, the cloud holds the Front Door's motion notice as
        // enabled.
        assertTrue(motionNotice(true));
        TwoStatePreference motion = openMotionPush();
        TestHost.waitFor("motion notifications on", motion::isChecked);

        // the switch's row tapped
        motion.performClick();
        // Idling runs the work the click posted, and the cloud's change is then awaited.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TestHost.waitFor("the cloud's notice off", () -> motionNotice(false));
        ((Activity) motion.getContext()).finish();
        // Finishing the settings means the next openMotionPush starts a fresh screen that reads
        // the setting again.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // read back from the cloud, the reopened settings show it off
        TestHost.runWorker(NotificationRetrievalWorker.class);
        // The second retrieval's result is not checked; the reopened switch being off is what
        // shows the cloud's value was read back.
        TwoStatePreference again = openMotionPush();
        TestHost.waitFor("motion notifications shown off", () -> !again.isChecked());
        assertTrue(motionNotice(false));
    }

    @Test
    public void motionPushShowsTheThumbnailAndOpensTheClip() throws Exception {
        // Records a 10-second motion clip in the cloud now; its id and start time go into the
        // message.
        JSONObject clip = CameraApi.recordClip(mCloud, CamerasTest.FRONT_DOOR, System.currentTimeMillis(), "motion", 10);

        push(motion(clip, "motion", clip.getLong("startTime")));

        Notification notification = posted(R.string.notif_channel_group_id_video);
        assertNotNull(notification);
        assertEquals(mContext.getString(R.string.notif_motion_detect, "Front Door"),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(notification.getLargeIcon());
        Intent intent = tapped(notification);
        // A motion tap opens the live player with the clip id, not the video player directly.
        assertEquals(EzVizLivePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(clip.getString("id"), intent.getStringExtra("EXTRA_CLIP_ID"));

        // the clip's details are fetched in the background, then the tap opens the clip itself
        assertEquals(ListenableWorker.Result.success(), runWork(clip.getString("id")));
        // The fetch was enqueued with the clip id as its unique name; once it has succeeded, the
        // live player built with the tapped intent starts the video player.
        Activity live = Robolectric.buildActivity(EzVizLivePlayerActivity.class, intent).create().get();
        Intent player = TestHost.next(live);
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        VideoPlayerActivity activity = TestHost.open(player);
        Player exo = CamerasTest.player(activity);
        CamerasTest.waitForPlayback(exo);
        // progressive MP4 from the clips API
        assertTrue(exo.getCurrentMediaItem().localConfiguration.uri.toString()
                .endsWith("/clips/" + clip.getString("id") + "/clip.mp4"));
        activity.finish();
    }

    @Test
    public void doorbellPushShowsTheThumbnailAndOpensTheLiveView() throws Exception {
        // This clip supplies only a thumbnail; the doorbell message carries it inside its json
        // field instead of a top-level thumb key.
        JSONObject clip = CameraApi.recordClip(mCloud, CamerasTest.FRONT_DOOR, System.currentTimeMillis(), "pir", 10);
        Map<String, String> data = new HashMap<>();
        data.put("category", mContext.getString(R.string.notif_channel_group_id_doorbell));
        data.put("deviceId", CamerasTest.FRONT_DOOR);
        data.put("callingTimeUTC", String.valueOf(System.currentTimeMillis()));
        data.put("serialNumber", CamerasTest.FRONT_DOOR_SERIAL);
        data.put("verificationCode", "ABCDEF");
        data.put("json", new JSONObject().put("thumb", mCloud.getBaseUrl() + "/video/v1/media/clips/"
                + clip.getString("id") + "/thumb.jpg").toString());

        push(data);

        Notification notification = posted(R.string.notif_channel_group_id_doorbell);
        assertNotNull(notification);
        assertEquals(mContext.getString(R.string.notif_doorbell_detect, "Front Door"),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(notification.getLargeIcon());
        Intent intent = tapped(notification);
        assertEquals(EzVizLivePlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The doorbell's tap carries the camera's serial number and no clip id.
        assertEquals(CamerasTest.FRONT_DOOR_SERIAL, intent.getStringExtra("EXTRA_CAMERA_SERIAL_NUMBER"));
        assertNull(intent.getStringExtra("EXTRA_CLIP_ID"));

        // a motion clip of the same camera right after: the doorbell's tap still opens the live view
        JSONObject motionClip = CameraApi.recordClip(mCloud, CamerasTest.FRONT_DOOR, System.currentTimeMillis(), "motion", 10);
        // This one is posted under the video id, a different one from the doorbell's, and is not
        // held back by the doorbell's time.
        push(motion(motionClip, "motion", motionClip.getLong("startTime")));
        assertNotNull(posted(R.string.notif_channel_group_id_video));
        // The doorbell notification's intent is read again after the motion push; it still has no
        // clip id, so the motion notification left it unchanged.
        assertNull(tapped(notification).getStringExtra("EXTRA_CLIP_ID"));
    }

    @Test
    public void onlyRecentMotionEventsAreShownAndAt15SecondsApart() throws Exception {
        // The clip is recorded as a "sound" event; below, only the message's eventType and
        // startTime change.
        JSONObject clip = CameraApi.recordClip(mCloud, CamerasTest.FRONT_DOOR, System.currentTimeMillis(), "sound", 10);
        int video = R.string.notif_channel_group_id_video;

        // older than 15 minutes
        push(motion(clip, "motion", System.currentTimeMillis() - 16 * 60_000L));
        // Sixteen minutes back is past the 15-minute limit, so nothing is posted under the video
        // id.
        assertNull(posted(video));
        // not a motion or PIR event
        push(motion(clip, "sound", System.currentTimeMillis()));
        assertNull(posted(video));
        // within 15 s of the one before, which counts although it showed nothing
        push(motion(clip, "motion", System.currentTimeMillis()));
        // Nothing is posted at any point in this test, so each check reads null for the same tag
        // and id.
        assertNull(posted(video));
    }
}
