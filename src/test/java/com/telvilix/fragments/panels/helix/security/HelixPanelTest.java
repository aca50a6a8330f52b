/*
 * Robolectric tests that drive the app's Helix panel screens against an in-process CloudServer,
 * whose JSON state models one panel, and then check both the app's views and that state. Each test
 * first calls openConnectPlus. It sets the biometrics shadow, starts the server, seeds the owner's
 * validate_on_disarm preference, applies the test's own edit, logs in and opens "Home", then waits
 * for five zone rows and a status. Helpers read the server's panel model while synchronized on its
 * state object, find text in view trees, and drive dialogs. After each click they idle the main
 * looper so posted work runs. await lets device time pass, while settle waits with the clock
 * stopped.
 */
package com.telvilix.fragments.panels.helix.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.HelixSettingsActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.SystemEventsActivity;
import com.telvilix.activities.VirtualKeypadActivity;
import com.telvilix.activities.ZoneEnrollActivity;
import com.telvilix.util.Persistence;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.cloud.CloudServer;
import standin.cloud.HelixPanel;

/** The Helix panel's jobs, through the Connect+ system "Home" of the seeded owner (PIN 1234). */
@RunWith(RobolectricTestRunner.class)
public class HelixPanelTest {

    /**
     * Device id of the "Home" system. It is the address passed to HelixPanel.setZoneOpen and
     * triggerAlarm, to mCloud.find("devices", HOME) and to SubPanelType.determineSubPanelType.
     */
    private static final String HOME = "2001";

    /**
     * Assigned in openConnectPlus, so panel(), zone() and logged() can only be used after a test
     * has opened the system.
     */
    private CloudServer mCloud;
    /**
     * The activity returned by the login; view lookups, string resources and the main menus all go
     * through it.
     */
    private MainActivity mMain;
    /** Whether the phone has biometrics set up (a test turns them on before the panel opens). */
    private boolean mBiometrics;

    /**
     * Runs after every test, whether it passed or failed, so the server and the registered
     * receivers do not carry over into the next test.
     */
    @After
    public void tearDown() throws Exception {
        TestHost.stop(mCloud);
        TestHost.forgetReceivers();
    }

    /** Logs the owner in and opens the Connect+ system from the systems list; its status shows. */
    private void openConnectPlus() throws Exception {
        // A no-op edit leaves the seeded server state as it is.
        openConnectPlus(state -> { });
    }

    /** The same, with the stand-in's state changed first. */
    private void openConnectPlus(CloudServer.Edit before) throws Exception {
        // a phone without biometrics: the PIN pad stands in for them
        ShadowBiometricManager biometrics = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // Set before the server starts and before the login, so the app sees it when the panel
        // opens. The field defaults to false, so only a test that sets mBiometrics first gets a
        // phone that can authenticate.
        biometrics.setCanAuthenticate(mBiometrics);
        // A fresh server for each test; mCloud is what tearDown later stops.
        mCloud = TestHost.start();
        // the owner's account asks for the PIN on disarming
        mCloud.edit(state -> state.getJSONObject("preferences").getJSONObject("users")
                .put("1001", new JSONObject().put("validate_on_disarm", true)));
        // The caller's edit runs after the validate_on_disarm seeding and before the login. It can
        // therefore change anything seeded, and the app's first queries already see the edited
        // state.
        mCloud.edit(before);
        // Logs in with the seeded owner's credentials; the PIN the tests enter is 1234.
        mMain = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        // The systems list must show "Home" before the tap, because tap looks the view up by its
        // text.
        waitShows("Home");
        TestHost.tap(mMain.getWindow().getDecorView(), "Home");
        // the panel's status has come: its zones are known
        await("the zones", () -> zoneRows() == 5 && (TestHost.shows(mMain, mMain.getString(R.string.disarmed))
                || TestHost.shows(mMain, mMain.getString(R.string.use_vkp))));
        // and the account's preferences: disarming asks for the PIN
        await("the preferences", com.telvilix.util.Persistence::getValidateOnDisarm);
    }

    /**
     * Counts the rows of the app's zone table through its content provider. A null cursor counts
     * as 0, so the method can be polled before the table has data. Try-with-resources skips close
     * on a null resource.
     */
    private int zoneRows() {
        try (android.database.Cursor cursor = mMain.getContentResolver().query(
                com.telvilix.content.HelixZonesTable.CONTENT_URI, new String[] { "name" }, null, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    /**
     * Quotes the text in the description, so a timeout names exactly which text never appeared.
     */
    private void waitShows(String text) throws Exception {
        await("\"" + text + "\"", () -> TestHost.shows(mMain, text));
    }

    /** Waits for the condition; on a timeout the texts of every window go to the output. */
    private static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Used for most waits, where the screens' own delayed posts, such as their polls, are
        // allowed to run.
        TestHost.waitWhileTimePasses(what, condition);
    }

    /**
     * Waits for what an answer or a push of the stand-in brings, with the device's clock stopped:
     * no delayed post of the screens (their polls) runs meanwhile.
     */
    private static void settle(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Used in the alarm and keypad tests, where each step should advance only on an answer or
        // push from the server.
        TestHost.waitFor(what, condition);
    }

    /** Waits until no background task of the status screen (the alarm's cloud queries) is running. */
    private void statusTasksDone() throws Exception {
        // Reads the private mTaskExecutor of HelixStatusFragment by reflection. Renaming that
        // field fails here at run time with NoSuchFieldException, not at compile time.
        Field field = HelixStatusFragment.class.getDeclaredField("mTaskExecutor");
        field.setAccessible(true);
        // Assumes the executor is a ThreadPoolExecutor; any other type throws ClassCastException.
        java.util.concurrent.ThreadPoolExecutor tasks = (java.util.concurrent.ThreadPoolExecutor)
                field.get(mMain.getSupportFragmentManager().findFragmentByTag("status"));
        // Both checks are needed: a task waiting in the queue has not started yet, so
        // getActiveCount alone would already report 0.
        settle("the status screen's tasks", () -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
    }

    /**
     * Clicks the view with the id, then idles the main looper so work posted by the click handler
     * runs before the next step. An id missing from the layout gives a NullPointerException.
     */
    private void tap(int id) {
        mMain.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The panel model of the stand-in. */
    private JSONObject panel() {
        // The lock is released on return, so callers read the returned panel object outside it. If
        // "helixPanels" is absent, optJSONArray gives null and the chained call throws.
        synchronized (mCloud.state()) {
            return mCloud.state().optJSONArray("helixPanels").optJSONObject(0);
        }
    }

    /**
     * The tests rely on this index order in the zones array: 0 Front Door, 1 Back Door, 2 Kitchen
     * Window, 3 Living Room. Enrolled sensors are appended at 5 and 6. Re-locking inside panel()
     * is allowed because Java monitors are reentrant.
     */
    private JSONObject zone(int index) throws Exception {
        synchronized (mCloud.state()) {
            return panel().getJSONArray("zones").getJSONObject(index);
        }
    }

    /**
     * Scans the panel's event log for an exact signalEventCode match. An empty log returns false.
     * An event without that key throws JSONException from getString.
     */
    private boolean logged(String code) throws Exception {
        synchronized (mCloud.state()) {
            JSONArray events = panel().getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                if (events.getJSONObject(i).getString("signalEventCode").equals(code)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The latest dialog may already be dismissed and may not be an AlertDialog; callers first wait
     * with dialogShows so the cast targets the dialog they expect.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Looks only at the most recent dialog. It must be showing, and some view in its window must
     * carry the text; an older dialog still on screen is never examined.
     */
    private static boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && TestHost.find(dialog.getWindow().getDecorView(), text) != null;
    }

    /**
     * which is a DialogInterface button constant such as BUTTON_POSITIVE. The idle lets the
     * click's handler and any dialog it opens run.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a PIN on the PIN pad and sends it. */
    private void enterPin(String pin) throws Exception {
        // The pad is recognised by its enter_pin title in the latest dialog.
        await("the PIN pad", () -> dialogShows(mMain.getString(R.string.enter_pin)));
        AlertDialog pad = dialog();
        // Indexed by digit value, so keys[d] is the button for digit d.
        int[] keys = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9 };
        for (char c : pin.toCharArray()) {
            // c - '0' turns a digit character into its index; for "1234" this clicks button1,
            // button2, button3 and button4. A non-digit character falls outside 0..9 and throws
            // ArrayIndexOutOfBoundsException.
            pad.findViewById(keys[c - '0']).performClick();
        }
        // The positive button sends the typed digits to the app.
        press(pad, DialogInterface.BUTTON_POSITIVE);
    }

    /** Whether a shown view's text starts with the prefix. */
    private static boolean showsPrefix(View view, String prefix) {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // as a whole.
        if (!view.isShown()) {
            return false;
        }
        // A prefix match finds a text that begins with a resource string but has more text after
        // it, as with the entry delay.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return true;
        }
        // Depth-first search that stops at the first matching child.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsPrefix(((ViewGroup) view).getChildAt(i), prefix)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a shown view's text contains the text. */
    private static boolean containsText(View view, String text) {
        // Same walk as showsPrefix, but it matches a substring anywhere in a visible TextView's
        // text.
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (containsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the options of a zone row on the security screen. */
    private void zoneOptions(String name) throws Exception {
        // Polls until a view carrying the zone name exists, so the climb below starts from a real
        // view.
        await(name + " listed", () -> TestHost.find(mMain.getWindow().getDecorView(), name) != null);
        View row = TestHost.find(mMain.getWindow().getDecorView(), name);
        // Climbs from the name's view to the lowest ancestor that holds a zone_options button.
        // That ancestor is the zone's own row, not the list around it. If no ancestor holds one,
        // the loop ends in an exception.
        while (row.findViewById(R.id.zone_options) == null) {
            row = (View) row.getParent();
        }
        // findViewById on the row returns this row's own button, so the popup opened is for the
        // named zone.
        row.findViewById(R.id.zone_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusFollowsThePanelLive() throws Exception {
        openConnectPlus();
        // The status must read disarmed before zone changes are pushed, so every later wait sees
        // only the pushed change.
        waitShows(mMain.getString(R.string.disarmed));
        // the Back Door sensor's low battery is a trouble
        await("the zone trouble", () -> containsText(mMain.getWindow().getDecorView(),
                mMain.getString(R.string.trouble_zone_low_battery)));

        // a window opens and shows as open; closed again, it goes from the status
        HelixPanel.setZoneOpen(mCloud, HOME, 2, true);
        // Zone 2 is the Kitchen Window; the status lists open zones by name, so the name appearing
        // means the push arrived.
        await("the open window", () -> containsText(mMain.getWindow().getDecorView(), "Kitchen Window"));
        HelixPanel.setZoneOpen(mCloud, HOME, 2, false);
        // Negated search: it passes only once no visible text anywhere contains the name.
        await("the window closed", () -> !containsText(mMain.getWindow().getDecorView(), "Kitchen Window"));

        // armed away, the front door opens: the entry delay runs
        tap(R.id.level4Button);
        // level4Button is the away level; the other test checks that this is armingLevel 4 in the
        // model.
        waitShows(mMain.getString(R.string.armed_away));
        // Zone 0, the Front Door, opens while the panel is armed.
        HelixPanel.setZoneOpen(mCloud, HOME, 0, true);
        await("the entry delay", () -> showsPrefix(mMain.getWindow().getDecorView(),
                mMain.getString(R.string.entry_delay)));
    }

    @Test
    public void armsStayNightAwayAndDisarmsWithThePinPad() throws Exception {
        openConnectPlus();

        // Each tap waits for its status text before the next tap, so the stay, night and away
        // commands reach the panel in order.
        tap(R.id.level2Button);
        waitShows(mMain.getString(R.string.armed_stay));
        tap(R.id.level3Button);
        waitShows(mMain.getString(R.string.armed_night));
        tap(R.id.level4Button);
        waitShows(mMain.getString(R.string.armed_away));
        // Reads the server model directly, so the level is checked on the panel side, not just on
        // screen.
        assertEquals(4, panel().getJSONObject("status").getInt("armingLevel"));

        // disarming asks for the PIN; a wrong one is refused by the panel
        tap(R.id.level1Button);
        // 9999 differs from the seeded PIN 1234, so the panel rejects it.
        enterPin("9999");
        await("invalid access code", () -> dialogShows(mMain.getString(R.string.dialog_invalid_access_code_title)));
        // Dismisses the error; the wait that follows confirms the panel stayed armed away.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitShows(mMain.getString(R.string.armed_away));

        tap(R.id.level1Button);
        enterPin("1234");
        waitShows(mMain.getString(R.string.disarmed));
        // Level 1 in the model is disarmed.
        assertEquals(1, panel().getJSONObject("status").getInt("armingLevel"));

        // arming silently: the option goes out with the command, the entry delay stays
        tap(R.id.sound_toggle);
        // The sound toggle was tapped first, so this arm command carries the silent option.
        tap(R.id.level2Button);
        waitShows(mMain.getString(R.string.armed_stay));
        assertTrue(panel().getJSONObject("status").getBoolean("armingSilent"));
        // The delay toggle was never tapped in this test, so the no-delay flag stays false.
        assertFalse(panel().getJSONObject("status").getBoolean("armingWithNoDelay"));
    }

    @Test
    public void openZoneProtestsAndForceArmingBypassesIt() throws Exception {
        openConnectPlus();
        // The window is opened before arming, so the away command meets an open zone.
        HelixPanel.setZoneOpen(mCloud, HOME, 2, true);
        await("the open window", () -> containsText(mMain.getWindow().getDecorView(), "Kitchen Window"));

        // arming with no entry delay still protests: only the dialog's Force arm bypasses
        tap(R.id.delay_toggle);
        tap(R.id.level4Button);
        // Both the dialog title and the zone's name must be in the same latest dialog.
        await("the open zones", () -> dialogShows(mMain.getString(R.string.dialog_non_bypassed_zones_open_title))
                && dialogShows("Kitchen Window"));
        // The positive button is the dialog's Force arm.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        waitShows(mMain.getString(R.string.armed_away));
        // Force arming shows up in the model as the open zone marked bypassed.
        assertTrue(zone(2).getBoolean("bypassed"));
    }

    @Test
    public void zonesAreBypassedRenamedAndChimed() throws Exception {
        openConnectPlus();
        // The idle lets the fragment transaction that shows the security screen run.
        mMain.openSecurityScreen();
        shadowOf(Looper.getMainLooper()).idle();

        // bypass the Front Door
        zoneOptions("Front Door");
        TestHost.pickMenuItem(R.id.bypassed);
        // Waits on the model first, then on the screen, so both sides of the bypass are checked.
        await("bypassed", () -> zone(0).getBoolean("bypassed"));
        await("shown bypassed", () -> containsText(mMain.getWindow().getDecorView(),
                mMain.getString(R.string.zone_bypassed)));

        // the panel refuses to bypass the Back Door once its configuration forbids it
        mCloud.edit(state -> zone(1).put("bypassAllowed", false));
        // The edit above sets bypassAllowed false on zone 1, so this request is refused by the
        // panel.
        zoneOptions("Back Door");
        TestHost.pickMenuItem(R.id.bypassed);
        waitShows(mMain.getString(R.string.zone_bypass_failed));

        // rename the Living Room
        zoneOptions("Living Room");
        TestHost.pickMenuItem(R.id.rename_zone);
        // The rename item opens a text-input dialog, which is now the latest dialog.
        AlertDialog rename = dialog();
        ((TextView) rename.findViewById(R.id.text_input_box)).setText("Den");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        waitShows("Den");
        // Zone 3 is the Living Room; the new name must reach the panel model, not only the list.
        await("renamed in the panel", () -> "Den".equals(zone(3).getString("zoneName")));

        // chime when the Kitchen Window opens
        zoneOptions("Kitchen Window");
        TestHost.pickMenuItem(R.id.chime_on_open);
        // chimeOpen is a per-zone flag, separate from the global chimeModeEnabled checked below.
        await("chime on open", () -> zone(2).getBoolean("chimeOpen"));

        // the global chime goes off
        MenuItem chimes = ((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu().findItem(R.id.zone_chimes);
        // Precondition: the global chime item is shown and checked, so selecting it turns chimes
        // off.
        assertTrue(chimes.isVisible() && chimes.isChecked());
        // Selects the item the same way the toolbar does when it is tapped.
        mMain.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, chimes);
        shadowOf(Looper.getMainLooper()).idle();
        await("chimes off", () -> !panel().getJSONObject("status").getBoolean("chimeModeEnabled"));
    }

    /** Picks an item of a screen's options menu, as a tap on it does. */
    private static void pickOption(androidx.appcompat.app.AppCompatActivity activity, int itemId) {
        // Looks the item up in the given activity's own toolbar menu, so it works for any screen
        // with R.id.toolbar.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
        // A missing or hidden item fails here with the message, not later with a
        // NullPointerException.
        assertTrue("option shown", item != null && item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private HelixSettingsActivity openSettings() throws Exception {
        // the drawer's link to the chosen system's settings
        MenuItem item = mMain.getNavigationMenu().findItem(R.id.main_nav_system_settings);
        // The drawer item must be visible, meaning a system is chosen.
        assertTrue(item.isVisible());
        mMain.onNavigationItemSelected(item);
        // Opens the activity that the drawer selection started and returns it as the settings
        // screen.
        return TestHost.open(TestHost.next(mMain));
    }

    private static PreferenceFragmentCompat settingsOf(HelixSettingsActivity settings) {
        // The preference fragment sits in main_frame; another fragment type there fails the cast.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    /** Enrols the sensor shown on the enrol screen under the name, through its first input. */
    private void enrollShown(ZoneEnrollActivity enroll, String name) throws Exception {
        RecyclerView list = enroll.findViewById(R.id.list);
        // Waits until the sensor's input rows are laid out; only the first row is used.
        await("the sensor's inputs", () -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.enroll).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping enroll opens a naming dialog, which is now the latest dialog.
        AlertDialog naming = dialog();
        ((TextView) naming.findViewById(R.id.text_input_box)).setText(name);
        press(naming, DialogInterface.BUTTON_POSITIVE);
        // Passes as soon as any zone in the model has the name. A name that is already in use
        // would therefore pass at once.
        await(name + " enrolled", () -> {
            synchronized (mCloud.state()) {
                JSONArray zones = panel().getJSONArray("zones");
                for (int i = 0; i < zones.length(); i++) {
                    if (name.equals(zones.getJSONObject(i).getString("zoneName"))) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void sensorsAreEnrolledBySerialAndByBarcode() throws Exception {
        openConnectPlus();
        HelixSettingsActivity settings = openSettings();
        // The "add_a_zone" preference starts the enrol screen that the next line opens.
        settingsOf(settings).findPreference("add_a_zone").performClick();
        ZoneEnrollActivity enroll = TestHost.open(TestHost.next(settings));

        // a door sensor by its serial number (type 00)
        TestHost.type(enroll, R.id.text_input_box, "0012AB34");
        enrollShown(enroll, "Garage Door");
        // Five seeded rows plus the new one; waiting on the app's table shows the new zone has
        // synced back to the app.
        await("the new zone in the app", () -> zoneRows() == 6);
        // The new zone is appended at index 5 of the panel's zones.
        assertEquals("DWS", zone(5).getString("deviceType"));

        // a smoke detector by the barcode on it (type 05)
        enroll.findViewById(R.id.scan_barcode).performClick();
        // The intent the scan button started for a result; it is handed back unchanged below.
        Intent scan = shadowOf(enroll).getNextStartedActivityForResult().intent;
        // Answers the scan with SCAN_RESULT and SCAN_RESULT_FORMAT extras, as a barcode scanner's
        // result.
        shadowOf(enroll).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "05BEEF77").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
        shadowOf(Looper.getMainLooper()).idle();
        // The scanned code fills the same input that a typed serial number uses.
        assertEquals("05BEEF77", ((TextView) enroll.findViewById(R.id.text_input_box)).getText().toString());
        enrollShown(enroll, "Attic Smoke");
        // The second enrolled sensor lands at index 6.
        assertEquals("Smoke", zone(6).getString("deviceType"));
    }

    @Test
    public void troublesAndThePagedEventLog() throws Exception {
        // an older history than one page holds
        openConnectPlus(state -> {
            // The first panel's existing events, which are kept after the added ones.
            JSONArray events = state.getJSONArray("helixPanels").getJSONObject(0).getJSONArray("events");
            // Built fresh: the 25 added events go first and the seeded events are appended after
            // them.
            JSONArray older = new JSONArray();
            // Each added event gets its own id, old-0 to old-24, a timestamp ordered by its index,
            // and a description ending in the index.
            for (int i = 0; i < 25; i++) {
                older.put(new JSONObject().put("id", "old-" + i)
                        .put("dateEntered", String.format("2026-11-%02dT10:00:00.000Z", i + 1))
                        .put("signalEventCode", "401").put("signalEventDescription", "Old event " + i)
                        .put("signalPartition", "1").put("signalUserZoneType", "user").put("signalUserZone", 0)
                        .put("signalUserZoneAlias", "Olivia Owner"));
            }
            for (int i = 0; i < events.length(); i++) {
                older.put(events.get(i));
            }
            // Replaces the panel's event log before the app first loads it.
            state.getJSONArray("helixPanels").getJSONObject(0).put("events", older);
        });
        mMain.openSecurityScreen();
        shadowOf(Looper.getMainLooper()).idle();
        // The events option of the security screen opens the events screen.
        pickOption(mMain, R.id.events);
        SystemEventsActivity events = TestHost.open(TestHost.next(mMain));

        // the troubles page lists the Back Door's low battery; its beeps are silenced
        await("the trouble", () -> {
            // Invalidating on every poll rebuilds the menu, so the silence item's visibility and
            // enabled state follow the latest troubles.
            events.invalidateOptionsMenu();
            MenuItem silence = ((Toolbar) events.findViewById(R.id.toolbar)).getMenu().findItem(R.id.silence_trouble);
            return silence != null && silence.isVisible() && silence.isEnabled();
        });
        // Precondition: trouble beeps are active before silencing.
        assertTrue(panel().getJSONObject("status").getBoolean("troubleBeepsActive"));
        pickOption(events, R.id.silence_trouble);
        await("beeps silenced", () -> !panel().getJSONObject("status").getBoolean("troubleBeepsActive"));

        // the event log, newest first; scrolling down brings the older page
        ViewPager2 pager = events.findViewById(R.id.events_pager);
        // Page 1 of the pager is the event log; false skips the scroll animation.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        await("the newest events", () -> containsText(events.getWindow().getDecorView(), "Low battery"));
        // A one-slot array lets the lambda store the found list, since lambdas can only capture
        // effectively final locals.
        RecyclerView[] log = new RecyclerView[1];
        // At least 20 rows means a first page of events has loaded.
        await("the log list", () -> (log[0] = findLog(events.getWindow().getDecorView())) != null
                && log[0].getAdapter().getItemCount() >= 20);
        // Each poll scrolls to the last row, which can trigger the next page load, then searches
        // for the oldest added event. The check afterwards expects 25 added events plus the seeded
        // ones and a footer, each once, which shows that loads at the screen's start and resume
        // did not duplicate rows.
        await("the older page", () -> {
            log[0].scrollToPosition(log[0].getAdapter().getItemCount() - 1);
            return hasEvent(log[0], "Old event 0");
        });
        // the screen started loads at its start and its resume: still each of the 28 events once (and the footer)
        assertEquals(29, log[0].getAdapter().getItemCount());
    }

    /**
     * Depth-first search for a visible RecyclerView whose adapter class name contains "EventLog".
     * Renaming that adapter class makes this return null.
     */
    private static RecyclerView findLog(View view) {
        if (view instanceof RecyclerView && view.isShown() && ((RecyclerView) view).getAdapter() != null
                && ((RecyclerView) view).getAdapter().getClass().getSimpleName().contains("EventLog")) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findLog(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean hasEvent(RecyclerView log, String description) {
        // Idling lets the adapter bind rows after a scroll, before the text is searched.
        shadowOf(Looper.getMainLooper()).idle();
        return containsText(log, description);
    }

    @Test
    public void settingsRenameThePanelAndSetTheUnits() throws Exception {
        openConnectPlus();
        HelixSettingsActivity settings = openSettings();
        PreferenceFragmentCompat fragment = settingsOf(settings);

        // The idle after the click lets the rename dialog open.
        fragment.findPreference("rename_panel").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog rename = dialog();
        ((TextView) rename.findViewById(R.id.text_input_box)).setText("Lake House");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        // The new name must reach the system's friendlyName in the cloud's devices.
        await("renamed in the cloud", () -> "Lake House".equals(mCloud.find("devices", HOME).getString("friendlyName")));

        // temperatures in Celsius, for the whole account
        fragment.findPreference("temp_units").callChangeListener("0");
        // Checked at once: the local setting changes synchronously, while the account preference
        // below is waited for.
        assertTrue(Persistence.getUseCelsius());
        await("the account preference", () -> {
            synchronized (mCloud.state()) {
                JSONObject own = mCloud.state().getJSONObject("preferences").getJSONObject("users").optJSONObject("1001");
                // String.valueOf accepts either a boolean true or the string "true"; a missing key
                // gives "null" and fails.
                return own != null && "true".equals(String.valueOf(own.opt("use_celsius")));
            }
        });
    }

    @Test
    public void alarmIsConfirmedAndThenCancelled() throws Exception {
        openConnectPlus();
        // The flag is set as a default value and read back before the alarm, so the confirm button
        // is offered.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("show_cancel_confirm", true));
        settle("the remote flag", () -> FirebaseRemoteConfig.getInstance().getBoolean("show_cancel_confirm"));
        tap(R.id.level4Button);
        waitShows(mMain.getString(R.string.armed_away));

        // from here the clock stands still: the screen's poll of the cloud runs only when an event asks for it
        HelixPanel.triggerAlarm(mCloud, HOME, 0);
        // Waits with the clock stopped, so only the triggered alarm's push moves the screen.
        settle("the confirm button", () -> mMain.findViewById(R.id.confirm_alarm_wrapper).isShown()
                && TestHost.shows(mMain, mMain.getString(R.string.false_alarm)));
        assertTrue(TestHost.shows(mMain, mMain.getString(R.string.intrusion_alarm)));
        // No cloud query of the status screen may still be running when confirm is tapped.
        statusTasksDone();
        tap(R.id.confirmAlarmButton);
        settle("the confirm dialog", () -> dialogShows(mMain.getString(R.string.confirmed_alarm_dlg_title)));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The confirmation text is formatted with the seeded owner's name.
        settle("confirmed", () -> TestHost.shows(mMain, mMain.getString(R.string.confirmed_by, "Olivia Owner")));
        // 779 is the event code this test expects the panel to log for the confirmation.
        assertTrue(logged("779"));
        statusTasksDone();
        // statusTasksDone first lets the refresh finish, after which the confirm button is gone.
        assertFalse(mMain.findViewById(R.id.confirm_alarm_wrapper).isShown());

        // disarmed after the confirmation: nothing is cancelled
        tap(R.id.level1Button);
        enterPin("1234");
        waitShows(mMain.getString(R.string.disarmed));
        // 406 is the code the end of this test waits for on the cancel; a confirmed alarm must not
        // log it.
        assertFalse(logged("406"));

        // a second alarm, disarmed before it is confirmed: a false alarm, cancelled
        tap(R.id.level4Button);
        waitShows(mMain.getString(R.string.armed_away));
        // The second alarm comes from zone 2.
        HelixPanel.triggerAlarm(mCloud, HOME, 2);
        settle("the confirm button", () -> mMain.findViewById(R.id.confirm_alarm_wrapper).isShown()
                && TestHost.shows(mMain, mMain.getString(R.string.false_alarm)));
        // Disarming starts only after the screen's queries finish, so the cancel does not race
        // them.
        statusTasksDone();
        tap(R.id.level1Button);
        // With the clock stopped, the PIN pad is waited for here before enterPin's own check.
        settle("the PIN pad", () -> dialogShows(mMain.getString(R.string.enter_pin)));
        enterPin("1234");
        // Both the cancel event in the log and the disarmed status are needed.
        settle("the cancel", () -> logged("406") && TestHost.shows(mMain, mMain.getString(R.string.disarmed)));
    }

    @Test
    public void virtualKeypadSendsKeysAndShowsTheDisplay() throws Exception {
        // a Connect+ on a Networx panel's bus, which has a keypad
        openConnectPlus(state -> state.getJSONArray("helixPanels").getJSONObject(0).getJSONObject("definition")
                .put("panelId", "Networx").put("panelBusFullControl", false).put("panelBusVirtualKeypad", true));
        // the keypad is offered once the panel's definition has come
        settle("the keypad option", () -> {
            // The menu is rebuilt and the looper idled on each poll, because the keypad item only
            // becomes visible after the panel definition arrives.
            mMain.invalidateOptionsMenu();
            shadowOf(Looper.getMainLooper()).idle();
            MenuItem item = ((Toolbar) mMain.findViewById(R.id.toolbar)).getMenu().findItem(R.id.keypad);
            return item != null && item.isVisible();
        });
        pickOption(mMain, R.id.keypad);
        VirtualKeypadActivity keypad = TestHost.open(TestHost.next(mMain));
        // The keypad screen must have built its keys before they are clicked.
        settle("the keypad's keys", () -> keypad.findViewById(R.id.buttonDown) != null);

        // Each Down key press is followed by a wait for the display text it brings.
        keypad.findViewById(R.id.buttonDown).performClick();
        settle("the display", () -> TestHost.shows(keypad, "Ready to Arm")
                && TestHost.shows(keypad, "Zone 1 Front Door Closed"));
        keypad.findViewById(R.id.buttonDown).performClick();
        // A second press moves to zone 2.
        settle("the next zone", () -> TestHost.shows(keypad, "Zone 2 Back Door Closed"));
    }

    /** Arms Away from the status screen and waits until the panel is armed. */
    private void armAway() throws Exception {
        // Taps away and waits for the armed_away text.
        tap(R.id.level4Button);
        waitShows(mMain.getString(R.string.armed_away));
        // Checks that level 4 is also in the panel model, so the disarm that follows starts from a
        // known level.
        assertEquals(4, panel().getJSONObject("status").getInt("armingLevel"));
    }

    @Test
    public void keySwitchPanelDisarmsWithBiometricsOrTheAccountPassword() throws Exception {
        // a phone with biometrics; the Connect+ sits on a dialer-capture panel, armed by key switch
        mBiometrics = true;
        // The definition's panelId is changed before login, so the app determines the panel type
        // from it.
        openConnectPlus(state -> state.getJSONArray("helixPanels").getJSONObject(0).getJSONObject("definition")
                .put("panelId", "Dialer Capture Panel, unknown panel type"));
        // Polls until the app classifies HOME as a dialer-capture panel; only then are the disarm
        // paths tested.
        await("the panel type", () -> com.telvilix.enums.SubPanelType.determineSubPanelType(HOME)
                == com.telvilix.enums.SubPanelType.DIALER_CAPTURE);

        // the fingerprint disarms
        armAway();
        tap(R.id.level1Button);
        // Disarming on this panel opens a biometric prompt instead of the PIN pad.
        await("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A successful prompt is enough to disarm; no PIN or password follows.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitShows(mMain.getString(R.string.disarmed));
        assertEquals(1, panel().getJSONObject("status").getInt("armingLevel"));

        // the fingerprint locked out: the account's password (a wrong one is asked again)
        armAway();
        tap(R.id.level1Button);
        await("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A lockout error switches the app to asking for the account password.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts");
        String title = mMain.getString(R.string.app_login_to_continue_title);
        await("the password dialog", () -> dialogShows(title));
        AlertDialog login = dialog();
        ((TextView) login.findViewById(R.id.password)).setText("not-the-password");
        press(login, DialogInterface.BUTTON_POSITIVE);
        // The app shows a new dialog for the retry, so the wait requires a different instance from
        // the first.
        await("the password asked again", () -> dialog() != login && dialogShows(title));
        AlertDialog retry = dialog();
        // The retry dialog shows the incorrect-login error on its password field.
        assertEquals(mMain.getString(R.string.error_incorrect_login),
                String.valueOf(((TextView) retry.findViewById(R.id.password)).getError()));
        // The wrong password left the panel armed at level 4.
        assertEquals(4, panel().getJSONObject("status").getInt("armingLevel"));
        ((TextView) retry.findViewById(R.id.password)).setText(TestHost.OWNER_PASSWORD);
        press(retry, DialogInterface.BUTTON_POSITIVE);
        waitShows(mMain.getString(R.string.disarmed));
        // After the correct password the model is back at level 1.
        assertEquals(1, panel().getJSONObject("status").getInt("armingLevel"));
    }

    @Test
    public void settingsSetTheLocationAndTimeZoneAndResetThePanelAndSensors() throws Exception {
        // the Front Door remembers an alarm
        openConnectPlus(state -> state.getJSONArray("helixPanels").getJSONObject(0).getJSONArray("zones")
                .getJSONObject(0).put("alarmMemory", true));
        // A synchronized list, so the callback's adds and the test's contains checks go through
        // one lock.
        List<String> commands = Collections.synchronizedList(new ArrayList<>());
        // Records the mCmd name of each command sent to "device.helix"; the reset check looks for
        // softReset.
        mCloud.onCommand("device.helix", command -> commands.add(command.mCmd));
        HelixSettingsActivity settings = openSettings();
        PreferenceFragmentCompat fragment = settingsOf(settings);

        // a place in Chicago, picked with the places screen
        await("the location setting", () -> fragment.findPreference("panel_location").isEnabled());
        // The idle lets the place picker be started; its intent is read next.
        fragment.findPreference("panel_location").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // A Place that has only a location set.
        Place chicago = Place.builder().setLocation(new LatLng(41.878113, -87.629799)).build();
        // The picked place goes back under the "places/selected_place" extra.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("places/selected_place", chicago));
        shadowOf(Looper.getMainLooper()).idle();
        // Compares within 1e-5. For the negative longitude, |longitude + 87.629799| < 1e-5 holds
        // only near -87.629799.
        await("the panel's location", () -> {
            synchronized (mCloud.state()) {
                JSONObject location = panel().getJSONObject("location");
                return Math.abs(location.getDouble("latitude") - 41.878113) < 1e-5
                        && Math.abs(location.getDouble("longitude") + 87.629799) < 1e-5;
            }
        });
        // the time zone there, for the system in the cloud and as the panel's offset from GMT
        await("the time zone", () -> {
            // Both the cloud's timezone name and the panel's offset of -6 from GMT must have
            // arrived.
            synchronized (mCloud.state()) {
                return "America/Chicago".equals(mCloud.find("devices", HOME).optString("timezone"))
                        && panel().getJSONObject("timeOptions").getInt("timeZoneOffsetFromGmt") == -6;
            }
        });

        // with a sensor open, the sensors can be reset: their alarm memories are cleared
        HelixPanel.setZoneOpen(mCloud, HOME, 2, true);
        // Waits until opening zone 2 enables the sensor reset.
        await("the sensor reset setting", () -> fragment.findPreference("reset_sensors").isEnabled());
        fragment.findPreference("reset_sensors").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirms the reset dialog.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // optBoolean gives false for a missing key, so a removed flag also passes.
        await("the alarm memory cleared", () -> !zone(0).optBoolean("alarmMemory"));

        // resetting the panel asks for the account's password, then for a confirmation
        assertTrue(fragment.findPreference("reset_panel").isEnabled());
        fragment.findPreference("reset_panel").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The password dialog comes before the confirmation.
        await("the password dialog", () -> dialogShows(mMain.getString(R.string.app_login_to_continue_title)));
        AlertDialog login = dialog();
        ((TextView) login.findViewById(R.id.password)).setText(TestHost.OWNER_PASSWORD);
        press(login, DialogInterface.BUTTON_POSITIVE);
        await("the confirmation", () -> dialogShows(mMain.getString(R.string.dialog_reset_panel_confirm_title)));
        // softReset must not be sent before the confirmation.
        assertFalse(commands.contains("softReset"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming sends the softReset command.
        await("the reset", () -> commands.contains("softReset"));
    }
}
