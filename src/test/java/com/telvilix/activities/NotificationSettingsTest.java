/*
 * Robolectric tests that drive the app's notification settings screens against a CloudServer
 * started for each test through TestHost, checking both the widgets and the server's own state.
 * Most tests call openHome first, which logs in and waits until the zones and the '5001' settings
 * row are in the content provider. They then reach NotificationsActivity, the zone and lock screen
 * or a wizard dialog, click checkboxes or choices, and poll until the server's "pushNotices" or
 * "deviceNotifications" and the NotificationsTable rows agree. Helpers query the provider directly
 * and copy matching notices out of the server state while holding its lock.
 */
package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.services.OurFcmListenerService;
import com.telvilix.workers.NotificationRetrievalWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import standin.cloud.CloudServer;
import standin.cloud.NotificationsApi;

/** Notification settings and rules of the seeded owner's Connect+ system "Home". */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    /**
     * Device id of the "Home" system: used as the deviceId filter for server notices, as the
     * system id passed to NotificationsApi.zonePush, and as the tag of the posted notification.
     */
    private static final String HOME = "2001";

    /**
     * Set by each test through TestHost.start and handed to TestHost.stop in tearDown; helpers
     * also synchronize on its state().
     */
    private CloudServer mCloud;
    private MainActivity mMain;

    /**
     * Runs after every test, passed or failed, so each test starts from a new server.
     */
    @After
    public void tearDown() throws Exception {
        TestHost.stop(mCloud);
        TestHost.forgetReceivers();
    }

    /** Logs the owner in and opens "Home"; its zones and its security settings have come. */
    private void openHome() throws Exception {
        // The server must be running before logIn, and the drawer only lists "Home" once the
        // account's systems have arrived, hence the wait before the tap.
        mCloud = TestHost.start();
        mMain = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        TestHost.waitWhileTimePasses("Home listed", () -> TestHost.shows(mMain, "Home"));
        TestHost.tap(mMain.getWindow().getDecorView(), "Home");
        // Later helpers rely on these two waits: zoneName queries the zones table without checking
        // for a row, and event("5001") parses the settings row as JSON.
        TestHost.waitWhileTimePasses("the zones", () -> count(HelixZonesTable.CONTENT_URI, null) == 5);
        TestHost.waitWhileTimePasses("the security settings", () -> count(NotificationsTable.CONTENT_URI, "_id = '5001'") == 1);
    }

    /**
     * Returns 0 for a null cursor, so an unavailable provider reads as an empty table; a null
     * selection counts every row, which for the zones means five once "Home" is loaded.
     */
    private int count(android.net.Uri uri, String selection) {
        try (Cursor cursor = mMain.getContentResolver().query(uri, null, selection, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    /**
     * Reads the "event" column of the row with that _id, or null when no row matches; callers
     * parse it as JSON, for example a "troubles" object with push, email and sms flags.
     */
    private String event(String id) {
        try (Cursor cursor = mMain.getContentResolver().query(NotificationsTable.CONTENT_URI,
                new String[] { "event" }, "_id = ?", new String[] { id }, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The stand-in's push notices of a kind and device. */
    private JSONArray notices(String type, String deviceId) throws Exception {
        // Type is matched with endsWith, so "zones" matches the full type
        // "events-notifications-zones"; each match is copied through toString, so callers hold a
        // snapshot that later server edits can't change.
        JSONArray found = new JSONArray();
        // The same lock a test can hold to delay the server's answers, as
        // aZoneRuleTickedStaysOnWhenTheRowRefreshesBeforeTheCloudAnswers does, so reading here
        // waits out any such hold.
        synchronized (mCloud.state()) {
            JSONArray all = mCloud.state().getJSONArray("pushNotices");
            for (int i = 0; i < all.length(); i++) {
                JSONObject notice = all.getJSONObject(i);
                if (notice.getString("type").endsWith(type) && notice.getString("deviceId").equals(deviceId)) {
                    found.put(new JSONObject(notice.toString()));
                }
            }
        }
        return found;
    }

    /** The notification settings screen, through the system's settings from the drawer. */
    private NotificationsActivity openNotificationSettings() throws Exception {
        // The path runs drawer, then HelixSettingsActivity, then its preference fragment in
        // main_frame, then the notification_settings preference, then NotificationsActivity; each
        // TestHost.next takes the intent the previous screen started.
        MainScreenTest.select(mMain, R.id.main_nav_system_settings);
        HelixSettingsActivity settings = TestHost.open(TestHost.next(mMain));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.main_frame);
        // The preference may be missing or hidden at first, so the click waits until it exists and
        // is visible; clicking earlier would pass null to onPreferenceTreeClick.
        TestHost.waitFor("the notifications entry", () -> fragment.findPreference("notification_settings") != null
                && fragment.findPreference("notification_settings").isVisible());
        fragment.onPreferenceTreeClick(fragment.findPreference("notification_settings"));
        NotificationsActivity notifications = TestHost.open(TestHost.next(settings));
        TestHost.waitWhileTimePasses("the Home card", () -> TestHost.shows(notifications, "Home"));
        return notifications;
    }

    /** The card (or row group) holding the text: the nearest parent that holds a view with the id. */
    private static View holder(View root, String text, int id) {
        // Walks up from the view showing the text until one of its ancestors (or itself) contains
        // the id; for "Home" and notification_events this is the system's card, so later lookups
        // stay inside that card.
        View view = TestHost.find(root, text);
        assertNotNull(text + " shown", view);
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The push checkbox of the row labelled with the text, inside a view. */
    private static CheckBox push(View within, String label) {
        // Climbs only as far as the first ancestor with a push checkbox, so the returned box is
        // the one in the label's own row rather than in a neighbouring row.
        View row = TestHost.find(within, label);
        assertNotNull(label + " shown", row);
        while (row.findViewById(R.id.push) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.push);
    }

    private static MenuItem option(NotificationsActivity activity, int id) {
        // Tests poll this item's enabled state after a change, then pass it to onMenuItemSelected
        // with FEATURE_OPTIONS_PANEL to act as a tap on Save.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    @Test
    public void securitySettingsAreSavedAndReadBack() throws Exception {
        openHome();
        NotificationsActivity screen = openNotificationSettings();
        View root = screen.getWindow().getDecorView();
        View home = holder(root, "Home", R.id.notification_events);
        String troubles = screen.getString(R.string.troubles);
        // the seeded settings: troubles by e-mail only
        assertFalse(push(home, troubles).isChecked());
        assertTrue(push(home, screen.getString(R.string.alarms)).isChecked());

        // Ticking a box changes the form, which is what enables Save; clicking Save before the
        // wait could find it still disabled.
        push(home, troubles).performClick();
        TestHost.waitWhileTimePasses("save enabled", () -> option(screen, R.id.save).isEnabled());
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, option(screen, R.id.save));
        // Runs the work the Save click posted to the main looper, after which the screen has
        // called finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        // the stand-in keeps the channels; the app reads them back into its row
        TestHost.waitFor("troubles by push too", () -> {
            synchronized (mCloud.state()) {
                // Compared as a string, so the order matters: push must come before email in the
                // saved channel list.
                return mCloud.find("deviceNotifications", "5001").getJSONObject("events")
                        .getJSONArray("troubles").toString().equals("[\"push\",\"email\"]");
            }
        });
        // The app reads the saved channels back into row 5001; the first wait covers the new push
        // flag, and the next two asserts check that e-mail stayed on and SMS stayed off.
        TestHost.waitFor("the read-back", () -> new JSONObject(event("5001")).getJSONObject("troubles").getBoolean("push"));
        assertTrue(new JSONObject(event("5001")).getJSONObject("troubles").getBoolean("email"));
        assertFalse(new JSONObject(event("5001")).getJSONObject("troubles").getBoolean("sms"));
        // After the read-back no notification row is left flagged is_new.
        assertEquals(0, count(NotificationsTable.CONTENT_URI, "is_new = 1"));
    }

    /** The checkbox with the id of the row labelled with the text, inside a view. */
    private static CheckBox box(View within, String label, int id) {
        // Same upward walk as push, but for any checkbox id, so the push, sms and email columns of
        // one row can each be reached.
        View row = TestHost.find(within, label);
        assertNotNull(label + " shown", row);
        while (row.findViewById(id) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(id);
    }

    @Test
    public void aSystemsFirstSettingsKeepEveryKindAndSms() throws Exception {
        mCloud = TestHost.start();
        // A different seeded account, whose system "Barn" has device id "2006".
        mMain = TestHost.logIn("keyholder", "keyholder-pass-4");
        TestHost.waitWhileTimePasses("Barn listed", () -> TestHost.shows(mMain, "Barn"));
        // Barn has no settings yet: alarms by push and SMS, troubles by e-mail
        Intent intent = new Intent(mMain, NotificationsActivity.class).putExtra("EXTRA_DEVICE_ID", "2006");
        NotificationsActivity screen = TestHost.open(intent);
        TestHost.waitWhileTimePasses("the Barn card", () -> TestHost.shows(screen, "Barn"));
        View barn = holder(screen.getWindow().getDecorView(), "Barn", R.id.notification_events);
        String alarms = screen.getString(R.string.alarms);
        // The three clicks choose alarms by push and SMS and troubles by e-mail.
        box(barn, alarms, R.id.push).performClick();
        box(barn, alarms, R.id.sms).performClick();
        box(barn, screen.getString(R.string.troubles), R.id.email).performClick();
        TestHost.waitWhileTimePasses("save enabled", () -> option(screen, R.id.save).isEnabled());
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, option(screen, R.id.save));
        shadowOf(Looper.getMainLooper()).idle();
        // The test treats a single Barn row with is_new 0 as the saved settings having come back
        // from the server.
        TestHost.waitFor("the read-back", () -> count(NotificationsTable.CONTENT_URI, "device_id_fkey = '2006' AND is_new = 0") == 1);

        // reopened: every kind is listed and settable, SMS read back
        NotificationsActivity again = TestHost.open(intent);
        TestHost.waitWhileTimePasses("the Barn card", () -> TestHost.shows(again, "Barn"));
        View card = holder(again.getWindow().getDecorView(), "Barn", R.id.notification_events);
        assertTrue(box(card, alarms, R.id.sms).isChecked());
        assertTrue(box(card, alarms, R.id.push).isChecked());
        assertFalse(box(card, alarms, R.id.email).isChecked());
        // Every other kind is listed on the card with an SMS box, and each starts unticked.
        for (int kind : new int[] {R.string.arm_state_changes, R.string.bypasses_disables, R.string.supervision_changes}) {
            assertFalse(box(card, again.getString(kind), R.id.sms).isChecked());
        }
        // A click on one of those kinds enabling Save again shows that kind can be changed and
        // saved.
        box(card, again.getString(R.string.supervision_changes), R.id.sms).performClick();
        TestHost.waitWhileTimePasses("save enabled", () -> option(again, R.id.save).isEnabled());
    }

    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void theAppsNotificationSettingsListTheCamerasAndSaveBothOfADoorbellsChanges() throws Exception {
        mCloud = TestHost.start();
        mMain = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        TestHost.waitWhileTimePasses("Home listed", () -> TestHost.shows(mMain, "Home"));

        // the drawer's notifications: the systems' cards and the cameras'
        MainScreenTest.select(mMain, R.id.main_nav_notifications);
        NotificationsActivity screen = TestHost.open(TestHost.next(mMain));
        TestHost.waitWhileTimePasses("the cameras' cards", () -> TestHost.shows(screen, "Front Door")
                && TestHost.shows(screen, "Garage") && TestHost.shows(screen, "Home"));

        // a doorbell's Motion and Doorbell changed before one Save: both are sent
        View card = holder(screen.getWindow().getDecorView(), "Front Door", R.id.notification_events);

        // Both of Front Door's boxes are ticked before a single Save; the wait then needs one
        // "cameras" notice and one "doorbells" notice for device "2003", so both changes must
        // reach the server.
        push(card, screen.getString(R.string.motion)).performClick();
        push(card, screen.getString(R.string.doorbell)).performClick();
        TestHost.waitWhileTimePasses("save enabled", () -> option(screen, R.id.save).isEnabled());
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, option(screen, R.id.save));
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.waitFor("both rules", () -> notices("cameras", "2003").length() == 1
                && notices("doorbells", "2003").length() == 1);
    }

    @Test
    public void zoneRuleTurnedOnPushesTheZoneAndTurnedOffStopsIt() throws Exception {
        openHome();
        NotificationsActivity screen = openNotificationSettings();
        // the system's zone and lock notifications, from its card
        TestHost.tap(screen.getWindow().getDecorView(), screen.getString(R.string.zone_lock_notifications));
        ZoneLockNotificationActivity zones = TestHost.open(TestHost.next(screen));
        TestHost.waitWhileTimePasses("the zones listed", () -> TestHost.shows(zones, "Front Door"));
        // Row_1 of the zone's card holds the opening event, as the next assert on its event_type
        // text confirms.
        View frontDoor = holder(zones.getWindow().getDecorView(), "Front Door", R.id.row_1);
        CheckBox opened = frontDoor.findViewById(R.id.row_1).findViewById(R.id.push);
        assertEquals(zones.getString(R.string.push_option_zone_open),
                ((android.widget.TextView) frontDoor.findViewById(R.id.row_1).findViewById(R.id.event_type)).getText().toString());
        // Index 0 is the Front Door zone; before the click the server has no rule that would push
        // its opening.
        assertNull("no rule yet", NotificationsApi.zonePush(mCloud, HOME, 0, true));

        opened.performClick();
        // Two zone notices: the rule this click created plus the one already seeded for another
        // zone.
        TestHost.waitFor("the rule", () -> notices("zones", HOME).length() == 2);
        // The push data the server would send for the zone opening; the same data is fed to the
        // app's push service below.
        Map<String, String> data = NotificationsApi.zonePush(mCloud, HOME, 0, true);
        assertNotNull("the zone's opening is pushed", data);
        assertNull("its closing is not", NotificationsApi.zonePush(mCloud, HOME, 0, false));

        // the push service hands the message to the app
        App.sIsInForeground.set(true);
        OurFcmListenerService service = Robolectric.setupService(OurFcmListenerService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.example").setData(data).build());
        NotificationManager manager = (NotificationManager) zones.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by HOME as its tag and the security channel group's string
        // resource as its id.
        Notification notification = shadowOf(manager).getNotification(HOME, R.string.notif_channel_group_id_security);
        assertNotNull(notification);
        assertEquals(zones.getString(R.string.zone_open_notification, "Front Door"),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // a tap lands on that system
        MainActivity landed = TestHost.open(shadowOf(notification.contentIntent).getSavedIntent());
        TestHost.waitWhileTimePasses("Home opened", () -> "Home".contentEquals(landed.getSupportActionBar().getTitle()));

        // the rule turned off again, once the row shows the rule the stand-in made
        String ruleId = null;
        JSONArray rules = notices("zones", HOME);
        for (int i = 0; i < rules.length(); i++) {
            // Keeps the id of the last notice with zoneIndex 0; notices of other zones leave
            // ruleId as it was.
            ruleId = rules.getJSONObject(i).getInt("zoneIndex") == 0 ? rules.getJSONObject(i).getString("id") : ruleId;
        }
        // Copied into an effectively final local so the lambda below can read it.
        String id = ruleId;
        // Clicking before the box is enabled and tagged with the rule's notifId could act on a row
        // that doesn't yet know the rule's id.
        TestHost.waitWhileTimePasses("the toggle settled", () -> opened.isEnabled()
                && id.equals(((JSONObject) opened.getTag()).optString("notifId")));
        opened.performClick();
        TestHost.waitFor("the rule off", () -> NotificationsApi.zonePush(mCloud, HOME, 0, true) == null);
        // Still two notices after turning the rule off: the rule is switched off in place, not
        // deleted.
        assertEquals(2, notices("zones", HOME).length());
    }

    @Test
    public void aZoneRuleTickedStaysOnWhenTheRowRefreshesBeforeTheCloudAnswers() throws Exception {
        openHome();
        App.sIsInForeground.set(true);
        // Runs the retrieval worker first so rule 6001 of Back Door is already in the
        // notifications table when the screen opens.
        TestHost.runWorker(NotificationRetrievalWorker.class);
        NotificationsActivity screen = openNotificationSettings();
        TestHost.tap(screen.getWindow().getDecorView(), screen.getString(R.string.zone_lock_notifications));
        ZoneLockNotificationActivity zones = TestHost.open(TestHost.next(screen));
        TestHost.waitWhileTimePasses("Back Door listed", () -> TestHost.shows(zones, "Back Door"));
        CheckBox opened = holder(zones.getWindow().getDecorView(), "Back Door", R.id.row_1)
                .findViewById(R.id.row_1).findViewById(R.id.push);
        // Back Door's rule exists but is off; the tag must carry its notifId before the click, or
        // the click would not refer to that rule.
        TestHost.waitWhileTimePasses("its rule shown off", () -> !opened.isChecked()
                && "6001".equals(((JSONObject) opened.getTag()).optString("notifId")));

        // the stand-in answers only after the row's two-second refresh has run
        synchronized (mCloud.state()) {
            opened.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(opened.isChecked());
        }
        // desired_push back to null together with an enabled box is what the test takes as the
        // request having finished; the rule must then be on in both the app and the server.
        TestHost.waitWhileTimePasses("the row settled", () -> count(NotificationsTable.CONTENT_URI,
                "_id = '6001' AND desired_push IS NULL") == 1 && opened.isEnabled());
        assertTrue(opened.isChecked());
        assertNotNull("the rule on", NotificationsApi.zonePush(mCloud, HOME, 1, true));
    }

    /** The shown wizard dialog's choices. */
    private static ListView choices() {
        // Fails if no dialog is showing; the cast holds for the wizards, which are appcompat
        // AlertDialogs listing their choices.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((AlertDialog) dialog).getListView();
    }

    private static View findOptions(View root, String zone) {
        // Walks up from the zone's name to the nearest ancestor holding the zone_options button
        // and returns that button.
        View row = TestHost.find(root, zone);
        assertNotNull(zone + " listed", row);
        while (row.findViewById(R.id.zone_options) == null) {
            row = (View) row.getParent();
        }
        return row.findViewById(R.id.zone_options);
    }

    @Test
    public void theZoneWizardOffersTheZoneTypesChoices() throws Exception {
        openHome();
        // The wizard is reached from the security screen's zone list rather than from the
        // notification settings.
        mMain.openSecurityScreen();
        // the motion sensor (zone 3) offers motion only; a door (zone 1) offers opened and closed
        String motionZone = zoneName(3);
        TestHost.waitWhileTimePasses(motionZone + " listed", () -> TestHost.shows(mMain, motionZone));
        findOptions(mMain.getWindow().getDecorView(), motionZone).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The zone's options open a popup menu; pickPopupItem finds it among the windows because
        // it is not a dialog.
        pickPopupItem(R.id.notifications);
        ListView list = choices();
        assertEquals(1, list.getCount());
        assertEquals(mMain.getString(R.string.push_option_zone_motion), list.getItemAtPosition(0));
        list.performItemClick(list.getChildAt(0), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.waitFor("the motion rule", () -> {
            JSONArray rules = notices("zones", HOME);
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                if (rule.getInt("zoneIndex") == 3) {
                    return rule.getBoolean("pushEnabled") && rule.getJSONObject("zoneStatus").getString("name").equals("motion");
                }
            }
            return false;
        });

        findOptions(mMain.getWindow().getDecorView(), zoneName(1)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickPopupItem(R.id.notifications);
        list = choices();
        // A door zone offers two choices, opened first and closed second.
        assertEquals(2, list.getCount());
        assertEquals(mMain.getString(R.string.push_option_zone_open), list.getItemAtPosition(0));
        assertEquals(mMain.getString(R.string.push_option_zone_closed), list.getItemAtPosition(1));
    }

    private String zoneName(int index) {
        try (Cursor cursor = mMain.getContentResolver().query(HelixZonesTable.CONTENT_URI, new String[] { "name" },
                "zone_index = ?", new String[] { String.valueOf(index) }, null)) {
            // moveToFirst is not checked: a zone index missing from the table would make getString
            // fail.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    /** The stand-in's rule of the zone for it opening (on) or closing, or null. */
    private JSONObject zoneRule(int zoneIndex, boolean on) throws Exception {
        JSONArray rules = notices("zones", HOME);
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            // Opening and closing are told apart by zoneStatus.on alone; the rule seeded in
            // eachZonesWizardStartsFromThatZonesRules has the name "open" with on false and counts
            // as a closing rule.
            if (rule.getInt("zoneIndex") == zoneIndex && rule.getJSONObject("zoneStatus").getBoolean("on") == on) {
                return rule;
            }
        }
        return null;
    }

    @Test
    public void eachZonesWizardStartsFromThatZonesRules() throws Exception {
        openHome();
        // Kitchen Window (zone 2) has a closed rule, off
        mCloud.edit(state -> state.getJSONArray("pushNotices").put(new JSONObject().put("id", "6007")
                .put("type", "events-notifications-zones").put("deviceId", HOME).put("pushEnabled", false)
                .put("zoneIndex", 2).put("zoneStatus", new JSONObject().put("name", "open").put("on", false))));
        App.sIsInForeground.set(true);
        TestHost.runWorker(NotificationRetrievalWorker.class);
        mMain.openSecurityScreen();
        TestHost.waitWhileTimePasses("Kitchen Window listed", () -> TestHost.shows(mMain, "Kitchen Window"));
        // its wizard opened and cancelled
        findOptions(mMain.getWindow().getDecorView(), "Kitchen Window").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickPopupItem(R.id.notifications);
        choices();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Back Door's: opened and closed ticked
        findOptions(mMain.getWindow().getDecorView(), "Back Door").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        pickPopupItem(R.id.notifications);
        ListView list = choices();
        // Ticks both choices of Back Door (zone 1): position 0 is opened and position 1 is closed,
        // as the door wizard in theZoneWizardOffersTheZoneTypesChoices lists them.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.waitFor("Back Door's closed rule", () -> zoneRule(1, false) != null);
        TestHost.waitFor("Back Door's open rule on", () -> zoneRule(1, true).getBoolean("pushEnabled"));
        assertTrue(zoneRule(1, false).getBoolean("pushEnabled"));
        assertFalse("Kitchen Window's rule untouched", zoneRule(2, false).getBoolean("pushEnabled"));
        // Three zone notices: the existing opening rule of Back Door, now enabled, its new closing
        // rule, and Kitchen Window's. Three rather than four shows the opening rule was updated,
        // not made again.
        assertEquals(3, notices("zones", HOME).length());
    }

    @SuppressWarnings("unchecked")
    private static void pickPopupItem(int itemId) throws Exception {
        // Reads WindowManagerGlobal's private mViews, the root view of each window added, through
        // reflection, because a popup menu is a separate window that the activity's views do not
        // contain.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        // Copied before reversing so the framework's own list is left in its order; after the
        // reverse the newest windows, where the popup is, are searched first.
        java.util.List<View> windows = new java.util.ArrayList<>((java.util.List<View>) views.get(instance));
        java.util.Collections.reverse(windows);
        for (View window : windows) {
            ListView list = findList(window);
            if (list == null) {
                continue;
            }
            // The adapter is searched for a MenuItem with the id; getChildAt(i) matches position i
            // only while the list shows its first rows, which holds for a popup just opened.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == itemId) {
                    list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        // Reached when no window's first ListView holds the item.
        throw new AssertionError("no popup menu with item " + itemId);
    }

    private static ListView findList(View view) {
        // Depth-first, returning the first ListView met, or null when the tree has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The stand-in's lock rule of the node for a lock state, or null. */
    private JSONObject lockRule(int nodeId, String state) throws Exception {
        JSONArray rules = notices("locks", HOME);
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            // optInt gives 0 for a notice without nodeId and optJSONObject gives null without
            // deviceStatus, so notices of other shapes are skipped rather than throwing.
            JSONObject status = rule.optJSONObject("deviceStatus");
            if (rule.optInt("nodeId") == nodeId && status != null && state.equals(status.optString("on"))) {
                return rule;
            }
        }
        return null;
    }

    @Test
    public void aLockRuleMadeWithTheWizardIsTurnedOffAndOnAgain() throws Exception {
        openHome();
        // Opens the devices screen through the navigation handler.
        mMain.onNavigationItemSelected(mMain.getNavigationMenu().findItem(R.id.main_nav_devices));
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for both the list entry and the device row with _id 4 and generic type
        // entryControl, the node id used by lockRule below.
        TestHost.waitWhileTimePasses("the lock listed", () -> TestHost.shows(mMain, "Front Door Lock")
                && count(com.telvilix.content.ZWaveDevicesTable.CONTENT_URI, "_id = 4 AND generic_type = 'entryControl'") == 1);
        // the screen's tabs follow the kinds of devices the panel reports: once all are there, its lists stay
        for (int tab : new int[] {R.string.lights, R.string.locks, R.string.thermostats, R.string.other}) {
            // The tabs appear as device kinds are reported and the lists are rebuilt then, so the
            // lock's row is looked up only once all four tabs show.
            TestHost.waitWhileTimePasses("the tab " + mMain.getString(tab), () -> TestHost.shows(mMain, mMain.getString(tab)));
        }
        View lock = TestHost.find(mMain.getWindow().getDecorView(), "Front Door Lock");
        // Climbs to the RecyclerView's direct child, the item view that carries the long-click
        // menu.
        while (!(lock.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            lock = (View) lock.getParent();
        }
        // the lock's notifications, from its menu: the wizard offers locked, unlocked and jammed
        lock.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The long click opens a menu, from which TestHost.pickMenuItem picks notifications.
        TestHost.pickMenuItem(R.id.notifications);
        ListView list = choices();
        assertEquals(3, list.getCount());
        assertEquals(mMain.getString(R.string.push_option_lock_jammed), list.getItemAtPosition(2));
        // Position 2 is jammed, as the assert above shows; only that choice is ticked before the
        // positive button.
        list.performItemClick(list.getChildAt(2), 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.waitFor("the jammed rule", () -> lockRule(4, "jammed") != null);
        assertTrue(lockRule(4, "jammed").getBoolean("pushEnabled"));
        // The saved rule has the state "jammed" in deviceStatus.on and the name "lockJammed", and
        // no rule exists for locked.
        assertEquals("lockJammed", lockRule(4, "jammed").getJSONObject("deviceStatus").getString("name"));
        assertNull("no rule for the other states", lockRule(4, "locked"));
        String id = lockRule(4, "jammed").getString("id");

        // the system's lock notifications show the rule; turned off there, then on again
        NotificationsActivity screen = openNotificationSettings();
        TestHost.tap(screen.getWindow().getDecorView(), screen.getString(R.string.zone_lock_notifications));
        ZoneLockNotificationActivity locks = TestHost.open(TestHost.next(screen));
        com.google.android.material.tabs.TabLayout tabs = locks.findViewById(R.id.item_tabs);
        // Two tabs, the second holding the locks, which is selected here.
        TestHost.waitFor("the tabs", () -> tabs.getTabCount() == 2);
        tabs.getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.waitWhileTimePasses("the lock's card", () -> TestHost.shows(locks, "Front Door Lock"));
        // Row_3 of the lock's card is the jammed row; row_1's box must stay unticked.
        View card = holder(locks.getWindow().getDecorView(), "Front Door Lock", R.id.row_3);
        CheckBox jammed = card.findViewById(R.id.row_3).findViewById(R.id.push);
        // The box must show on, be enabled and carry the rule's id before it is clicked, or the
        // click could not turn that rule off.
        TestHost.waitWhileTimePasses("the rule shown on", () -> jammed.isChecked() && jammed.isEnabled()
                && id.equals(((JSONObject) jammed.getTag()).optString("notifId")));
        assertFalse(((CheckBox) card.findViewById(R.id.row_1).findViewById(R.id.push)).isChecked());

        jammed.performClick();
        TestHost.waitFor("the rule off", () -> !lockRule(4, "jammed").getBoolean("pushEnabled"));
        // Turning off goes through the server first, then the local row: push_enabled 0,
        // desired_push cleared and the box enabled again before the next click.
        TestHost.waitWhileTimePasses("the row off", () -> count(NotificationsTable.CONTENT_URI,
                "_id = '" + id + "' AND push_enabled = 0 AND desired_push IS NULL") == 1 && jammed.isEnabled());
        assertFalse(jammed.isChecked());
        jammed.performClick();
        TestHost.waitFor("the rule on again", () -> lockRule(4, "jammed").getBoolean("pushEnabled"));
        // One locks notice after off and on again: the same rule was switched back on rather than
        // created anew.
        assertEquals(1, notices("locks", HOME).length());
    }

    @Test
    public void rulesStayInStepWithTheCloud() throws Exception {
        openHome();
        // another phone of the account turned the Back Door rule on
        mCloud.edit(state -> state.getJSONArray("pushNotices").getJSONObject(0).put("pushEnabled", true));
        App.sIsInForeground.set(true);

        // A retrieval run must report success; the checks below read what it left in the server
        // state and the local table.
        assertEquals(androidx.work.ListenableWorker.Result.success(), TestHost.runWorker(NotificationRetrievalWorker.class));

        // Row 6001 now mirrors the server: enabled, with device type 1 and the zones event type.
        assertEquals(1, count(NotificationsTable.CONTENT_URI,
                "_id = '6001' AND push_enabled = 1 AND device_type_id = 1 AND event_type = 'events-notifications-zones'"));
        assertEquals("open", new JSONObject(event("6001")).getString("name"));
        // the cameras got their motion notices (and the doorbell its calls), the chat system its chat notice
        assertEquals(1, notices("cameras", "2003").length());
        assertEquals(1, notices("doorbells", "2003").length());
        assertEquals(1, notices("cameras", "2004").length());
        assertEquals(1, notices("chat", HOME).length());
        assertEquals(0, notices("chat", "2002").length());
        assertEquals(1, count(NotificationsTable.CONTENT_URI, "event_type LIKE '%chat' AND device_id_fkey = '" + HOME + "'"));
        // Three local rows for the camera and doorbell notices: two for "2003" and one for "2004".
        assertEquals(3, count(NotificationsTable.CONTENT_URI, "event_type LIKE '%cameras' OR event_type LIKE '%doorbells'"));

        // a rule the cloud dropped stays off here too once it is turned off there
        mCloud.edit(state -> state.getJSONArray("pushNotices").getJSONObject(0).put("pushEnabled", false));
        // A second run takes the rule's new disabled state into row 6001.
        TestHost.runWorker(NotificationRetrievalWorker.class);
        assertEquals(1, count(NotificationsTable.CONTENT_URI, "_id = '6001' AND push_enabled = 0"));
        // Still one chat notice for HOME after the second run, so rerunning the worker does not
        // add another.
        assertEquals(1, notices("chat", HOME).length());
    }
}
