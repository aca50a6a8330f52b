/*
 * Feeds data messages to OurFcmListenerService under Robolectric and checks what the shadow
 * NotificationManager then holds: tags, texts, groups, the group summary, tap intents and the
 * delayed dismissal. Each test starts a CloudServer through TestHost, logs in the owner and waits
 * until the notification channels of both systems and of the summary are enabled; only then are
 * pushes handled as the tests expect. Notifications are looked up by a tag, which is the system
 * id, and by a string resource id used as the notification id. Two further tests check that new
 * push tokens reach the cloud state and that each PushNoticeType has an endpoint that answers.
 */
package com.telvilix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.google.firebase.messaging.RemoteMessage;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.MainActivity;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.NotificationUtils;
import com.telvilix.workers.NotificationDismissWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.EmptyCoroutineContext;
import standin.cloud.CloudServer;

/** Security and chat pushes of the seeded owner's systems, and the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Device ids of the owner's two systems, which the assertions later show by the names "Home"
     * and "Cabin"; they serve as the deviceId payload field, as notification tags, as the deviceId
     * extra of tap intents and as unique work names of dismissals.
     */
    private static final String HOME = "2001";
    private static final String CABIN = "2002";

    private CloudServer mCloud;
    private Context mContext;
    private NotificationManager mManager;

    @Before
    public void setUp() throws Exception {
        // The private static map is emptied by reflection because, being static, it would
        // otherwise carry entries from an earlier test into this one; get(null) reads a static
        // field, and the wildcard cast only serves to call clear.
        Field times = ChatNotificationHandler.class.getDeclaredField("sChatNotifTimes");
        times.setAccessible(true);
        ((Map<?, ?>) times.get(null)).clear();
        // The returned server is kept so tearDown can stop it and tests can read its state.
        mCloud = TestHost.start();
        mContext = RuntimeEnvironment.getApplication();
        mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        // the systems are fetched: each has its notification channel
        TestHost.waitWhileTimePasses("the channels", () -> NotificationUtils.isChannelEnabled(HOME)
                && NotificationUtils.isChannelEnabled(CABIN)
                && NotificationUtils.isChannelEnabled(mContext.getString(R.string.notif_channel_id_summary)));
        App.sIsInForeground.set(true);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(mCloud);
        TestHost.forgetReceivers();
    }

    /** Hands a data message to the app's messaging service, as the push service does. */
    private void push(Map<String, String> data) {
        // A fresh service is set up for each push, and every test reads the notification right
        // after push returns, so handling has to post it before onMessageReceived returns.
        OurFcmListenerService service = Robolectric.setupService(OurFcmListenerService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.example").setData(data).build());
    }

    /**
     * Pairs consecutive arguments as key and value, so data("a", "1", "b", "2") gives {a=1, b=2};
     * a repeated key keeps its last value, and an odd count throws ArrayIndexOutOfBoundsException
     * on the last key.
     */
    private static Map<String, String> data(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /**
     * Gives null when nothing is posted under that tag and id, which the assertNull checks rely
     * on; a posted notification without EXTRA_TEXT would throw NullPointerException at toString
     * instead.
     */
    private String text(String tag, int id) {
        Notification notification = shadowOf(mManager).getNotification(tag, id);
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Runs the work enqueued under a unique name, as WorkManager does once its delay is over. */
    private WorkSpec runWork(String uniqueName) throws Exception {
        // Finds the one work enqueued under the name, reads its WorkSpec from WorkManager's
        // database on a separate thread that is joined, then calls
        // NotificationDismissWorker.doWork directly with that spec's id and input, so the delay is
        // never waited out; the spec is returned so a test can check initialDelay.
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(mContext);
        WorkSpec[] spec = new WorkSpec[1];
        // the enqueue runs on WorkManager's queue of tasks; a question asked there after it sees the work
        String id = workManager.getWorkInfosForUniqueWork(uniqueName).get().get(0).getId().toString();
        Thread thread = new Thread(() -> spec[0] = workManager.getWorkDatabase().workSpecDao().getWorkSpec(id));
        thread.start();
        thread.join();
        // Only the id and the input data come from the stored spec; the other arguments are empty
        // values.
        WorkerParameters parameters = new WorkerParameters(UUID.fromString(spec[0].id), spec[0].input,
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0,
                Executors.newSingleThreadExecutor(), EmptyCoroutineContext.INSTANCE, null, null, null, null);
        new NotificationDismissWorker(mContext, parameters).doWork();
        return spec[0];
    }

    @Test
    public void securityPushesGroupUnderASummaryAndDismissThemselves() throws Exception {
        push(data("deviceId", HOME, "bodyKey", "LOCK_JAMMED", "bodyArgs", "[\"Front Lock\"]", "nodeId", "5",
                "json", "{\"nodeId\":5}"));
        // a plain alert names its system on the third line
        push(data("alert", "Alarm\r\nBurglary, Back Door\r\nCabin"));

        // With the tag set to the system id and the id fixed to the security group resource, each
        // system has at most one security notification at a time, and a later push for the same
        // system replaces it; payloadFieldsMakeTheText reads the text after each push for that
        // reason.
        assertEquals(mContext.getString(R.string.lock_jammed_notification, "Front Lock"),
                text(HOME, R.string.notif_channel_group_id_security));
        assertEquals("Alarm\r\nBurglary, Back Door\r\nCabin", text(CABIN, R.string.notif_channel_group_id_security));
        Notification cabin = shadowOf(mManager).getNotification(CABIN, R.string.notif_channel_group_id_security);
        String group = mContext.getString(R.string.app_name);
        assertEquals(group, cabin.getGroup());
        // the summary that holds the group together
        Notification summary = shadowOf(mManager).getNotification(null, R.string.app_name);
        assertNotNull(summary);
        assertEquals(group, summary.getGroup());
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        // a tap on each lands on its system
        Intent tapped = shadowOf(cabin.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(CABIN, tapped.getStringExtra("deviceId"));

        // twenty minutes later Home's goes by itself, Cabin's stays until its own time
        WorkSpec dismissal = runWork(HOME);
        assertEquals(TimeUnit.MINUTES.toMillis(20), dismissal.initialDelay);
        assertNull(shadowOf(mManager).getNotification(HOME, R.string.notif_channel_group_id_security));
        assertNotNull(shadowOf(mManager).getNotification(CABIN, R.string.notif_channel_group_id_security));
    }

    @Test
    public void anOlderSecurityPushStillOpensItsOwnSystem() throws Exception {
        // an event push and a plain alert for Cabin, then the same for Home
        push(data("deviceId", CABIN, "bodyKey", "LOCK_JAMMED", "bodyArgs", "[\"Shed Lock\"]", "json", "{\"nodeId\":5}"));
        // Each Notification is captured right after its Cabin push; the test then checks that
        // their saved intents still carry CABIN after Home's pushes, and that opening the alert
        // lands on Cabin.
        Notification event = shadowOf(mManager).getNotification(CABIN, R.string.notif_channel_group_id_security);
        push(data("alert", "Alarm\r\nBurglary, Back Door\r\nCabin"));
        Notification alert = shadowOf(mManager).getNotification(CABIN, R.string.notif_channel_group_id_security);
        push(data("deviceId", HOME, "bodyKey", "LOCK_JAMMED", "bodyArgs", "[\"Front Lock\"]", "json", "{\"nodeId\":5}"));
        push(data("alert", "Alarm\r\nBurglary, Front Door\r\nHome"));

        assertEquals(CABIN, shadowOf(event.contentIntent).getSavedIntent().getStringExtra("deviceId"));
        MainActivity landed = TestHost.open(shadowOf(alert.contentIntent).getSavedIntent());
        // The title is waited for rather than asserted at once, since it only shows up once the
        // system has been opened.
        TestHost.waitWhileTimePasses("Cabin opened", () -> "Cabin".contentEquals(landed.getSupportActionBar().getTitle()));
    }

    @Test
    public void chatPushOpensItsSystemOnlyWhereChatIsOn() throws Exception {
        // The message shown is the "message" member of the json field; the title is
        // notif_chat_message filled with the system name "Home".
        push(data("category", mContext.getString(R.string.notif_channel_group_id_chat), "deviceId", HOME,
                "json", new JSONObject().put("message", "Please call us back").toString()));

        Notification notification = shadowOf(mManager).getNotification(HOME, R.string.notif_channel_group_id_chat);
        assertNotNull(notification);
        assertEquals(mContext.getString(R.string.notif_chat_message, "Home"),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Please call us back", text(HOME, R.string.notif_channel_group_id_chat));
        MainActivity landed = TestHost.open(shadowOf(notification.contentIntent).getSavedIntent());
        TestHost.waitWhileTimePasses("Home opened", () -> "Home".contentEquals(landed.getSupportActionBar().getTitle()));

        // Cabin has no chat; a chat push without "json" is not one
        push(data("category", "chat", "deviceId", CABIN, "json", "{\"message\":\"Hello\"}"));
        assertNull(shadowOf(mManager).getNotification(CABIN, R.string.notif_channel_group_id_chat));
        // cancelAll clears Home's chat notification from above, so the following assertNull shows
        // that the push without a json field posted nothing.
        mManager.cancelAll();
        push(data("category", "chat", "deviceId", HOME, "message", "Again"));
        assertNull(shadowOf(mManager).getNotification(HOME, R.string.notif_channel_group_id_chat));
    }

    @Test
    public void aNewPushTokenIsRegisteredWithTheCloud() throws Exception {
        OurFcmListenerService service = Robolectric.setupService(OurFcmListenerService.class);
        service.onNewToken("token-a");
        service.onNewToken("token-b");

        // Both registrations have to be stored, the second not replacing the first; waitFor polls
        // because they reach the cloud off the test thread, and each read holds the state object's
        // monitor.
        TestHost.waitFor("both tokens", () -> {
            synchronized (mCloud.state()) {
                return mCloud.state().getJSONArray("pushTokens").length() == 2;
            }
        });
        synchronized (mCloud.state()) {
            JSONArray tokens = mCloud.state().getJSONArray("pushTokens");
            for (int i = 0; i < tokens.length(); i++) {
                JSONObject token = tokens.getJSONObject(i);
                assertEquals("1001", token.getString("userId"));
                assertEquals("android", token.getString("platform"));
                assertTrue(token.getBoolean("interactive"));
            }
            // The tokens' order is not checked, only that both strings occur in the stored array.
            assertTrue(tokens.toString().contains("\"token-a\"") && tokens.toString().contains("\"token-b\""));
        }
    }

    @Test
    public void payloadFieldsMakeTheText() throws Exception {
        String group = mContext.getString(R.string.notif_channel_group_id_security);
        // a lock with no name in the payload and none stored is called by its node
        push(data("deviceId", HOME, "bodyKey", "LOCK_LOCKED", "bodyArgs", "[\"\"]", "json", "{\"nodeId\":5}"));
        assertEquals(mContext.getString(R.string.lock_locked_notification, mContext.getString(R.string.lock) + " 5"),
                text(HOME, R.string.notif_channel_group_id_security));
        // a temperature zone: input 16 is the high, any other the low temperature
        push(data("deviceId", HOME, "bodyKey", "OPEN_ACTIVE", "bodyArgs", "[\"Attic\"]", "zoneIndex", "6",
                "deviceType", "Temperature", "inputIndex", "16", "json", "{}"));
        assertEquals(mContext.getString(R.string.zone_hi_temp_notification, "Attic"), text(HOME, R.string.notif_channel_group_id_security));
        push(data("deviceId", HOME, "bodyKey", "OPEN_ACTIVE", "bodyArgs", "[\"Attic\"]", "zoneIndex", "6",
                "deviceType", "Temperature", "inputIndex", "128", "json", "{}"));
        assertEquals(mContext.getString(R.string.zone_low_temp_notification, "Attic"), text(HOME, R.string.notif_channel_group_id_security));
        // a flood sensor's other inputs are leaks; a door closing says so
        push(data("deviceId", HOME, "bodyKey", "OPEN_ACTIVE", "bodyArgs", "[\"Basement\"]", "zoneIndex", "7",
                "deviceType", "Flood Sensor", "inputIndex", "1", "json", "{}"));
        assertEquals(mContext.getString(R.string.zone_leak_notification, "Basement"), text(HOME, R.string.notif_channel_group_id_security));
        push(data("deviceId", HOME, "bodyKey", "OPEN_INACTIVE", "bodyArgs", "[\"Back Door\"]", "zoneIndex", "1",
                "deviceType", "DWS", "inputIndex", "32", "json", "{}"));
        assertEquals(mContext.getString(R.string.zone_closed_notification, "Back Door"), text(HOME, R.string.notif_channel_group_id_security));

        // nothing without the json field, for an unknown system or for an unknown kind of event
        mManager.cancelAll();
        push(data("deviceId", HOME, "bodyKey", "LOCK_JAMMED", "bodyArgs", "[\"X\"]"));
        push(data("deviceId", "9999", "bodyKey", "LOCK_JAMMED", "bodyArgs", "[\"X\"]", "json", "{}"));
        push(data("deviceId", HOME, "bodyKey", "SOMETHING_ELSE", "bodyArgs", "[\"X\"]", "json", "{}"));
        assertEquals(0, shadowOf(mManager).getAllNotifications().size());
    }

    @Test
    public void eachPushNoticeKindHasItsEndpoint() throws Exception {
        // The kinds follow the declaration order of PushNoticeType, and the counts must match, so
        // a new constant needs a new entry here.
        String[] kinds = { "cameras", "doorbells", "locks", "zones", "chat" };
        PushNoticeType[] types = PushNoticeType.values();
        assertEquals(kinds.length, types.length);
        for (int i = 0; i < types.length; i++) {
            // rows are matched with event_type LIKE '%<kind>'
            assertTrue(types[i].getEndpoint().endsWith(kinds[i]));
            PushNoticeType type = types[i];
            String[] answer = new String[1];
            // The request runs on a separate thread that is joined, so the answer is read only
            // after the call has returned.
            Thread thread = new Thread(() -> answer[0] = AlulaRequest.getNotifications(type));
            thread.start();
            thread.join();
            assertNotNull(type + " answered", answer[0]);
            // Throws JSONException, failing the test, when the answer is not JSON or lacks a
            // "data" array.
            new JSONObject(answer[0]).getJSONArray("data");
        }
    }
}
