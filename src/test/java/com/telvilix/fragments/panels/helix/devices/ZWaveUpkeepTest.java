/*
 * Drives the app end to end under Robolectric against a CloudServer seeded with the "Home" system,
 * and checks Z-Wave upkeep jobs through the screens and then in the server's state. Each test
 * first calls openHome or openDevices, which start the server, apply the test's edit to its seeded
 * state, log the owner in and wait for the panel or its device list; tearDown stops the server
 * after every test. The tests act on views, menus and dialogs, idle the main looper so posted work
 * runs, and then wait with await until the screen and the server's node JSON agree. The server's
 * node JSON is read through nodeOf under the state object's lock. A few helpers also query the
 * app's content provider to see what it has stored about the panel and its nodes.
 */
package com.telvilix.fragments.panels.helix.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.HelixSettingsActivity;
import com.telvilix.activities.LockEventLogListActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.enums.helix.ThermostatFanMode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;

/**
 * The Z-Wave jobs past the everyday ones, on the devices of the Connect+ system "Home" of the seeded owner:
 * the lock's event log, a thermostat's fan, a light's colour, failed devices, a node's route and the
 * panel's own Z-Wave network from its settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ZWaveUpkeepTest {

    /**
     * The system's id, used as the panel's key in the content queries and as the device_id_fkey of
     * its Z-Wave rows.
     */
    private static final String HOME = "2001";

    /**
     * Set by openHome at the start of each test; the JSON returned by mCloud.state() is what the
     * tests check the app's actions against.
     */
    private CloudServer mCloud;
    private MainActivity mMain;

    /**
     * Runs after each test, whether it passed or failed, so one test's server is stopped and
     * TestHost.forgetReceivers is called before the next test starts its own.
     */
    @After
    public void tearDown() throws Exception {
        TestHost.stop(mCloud);
        TestHost.forgetReceivers();
    }

    /** Logs the owner in and opens "Home" once its status has come. */
    private void openHome(CloudServer.Edit before) throws Exception {
        // The edit is applied after the server starts but before the login, so the app's first
        // fetch already sees the test's changes to the seeded state.
        mCloud = TestHost.start();
        mCloud.edit(before);
        mMain = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        // Tapping the system's name opens its panel, and the disarmed label showing is taken as
        // the sign that the panel's status has been fetched.
        await("\"Home\"", () -> TestHost.shows(mMain, "Home"));
        TestHost.tap(mMain.getWindow().getDecorView(), "Home");
        await("the panel's status", () -> TestHost.shows(mMain, mMain.getString(R.string.disarmed)));
    }

    /** Opens "Home" and its devices screen, and waits until the panel's nodes are listed. */
    private void openDevices(CloudServer.Edit before) throws Exception {
        openHome(before);
        // Calls the activity's navigation listener directly with the devices item, then idles the
        // looper so the resulting fragment work runs.
        MenuItem devices = mMain.getNavigationMenu().findItem(R.id.main_nav_devices);
        mMain.onNavigationItemSelected(devices);
        shadowOf(Looper.getMainLooper()).idle();
        // Living Room Lamp is a seeded node, so its name on screen means the node list has been
        // loaded.
        await("the devices listed", () -> TestHost.shows(mMain, "Living Room Lamp"));
    }

    /**
     * Scans the first panel's zwaveNodes array and returns the first node whose nodeId matches, or
     * null when none does, as after a node is removed. getJSONArray throws JSONException when a
     * key is absent, so a state without helixPanels fails the test instead of giving null.
     */
    private static JSONObject nodeOf(JSONObject state, int nodeId) throws Exception {
        JSONArray nodes = state.getJSONArray("helixPanels").getJSONObject(0).getJSONArray("zwaveNodes");
        for (int i = 0; i < nodes.length(); i++) {
            if (nodes.getJSONObject(i).getInt("nodeId") == nodeId) {
                return nodes.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Reads under the state object's monitor, the same one the tests take when they edit the
     * state, so a read doesn't interleave with those edits.
     */
    private JSONObject node(int nodeId) throws Exception {
        synchronized (mCloud.state()) {
            return nodeOf(mCloud.state(), nodeId);
        }
    }

    private void await(String what, Callable<Boolean> condition) throws Exception {
        TestHost.waitWhileTimePasses(what, condition);
    }

    private static boolean showsPart(Activity activity, String part) {
        return TestHost.texts(activity.getWindow().getDecorView()).contains(part);
    }

    /** The row of the list that shows the text. */
    private static View row(Activity activity, String text) {
        // Climbs from the view holding the text to the child of the nearest RecyclerView, so
        // performClick and performLongClick act on the whole row rather than on a label inside it.
        View view = TestHost.find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("\"" + text + "\" is not shown");
        }
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * The name is looked up first so that, while an await polls this, a row that isn't shown yet
     * gives false instead of making row throw its AssertionError.
     */
    private static boolean rowShows(Activity activity, String name, String text) {
        return TestHost.find(activity.getWindow().getDecorView(), name) != null
                && TestHost.find(row(activity, name), text) != null;
    }

    /**
     * The click starts a new screen from the main activity; idling lets that start be recorded
     * before TestHost.next takes it and TestHost.open brings it up.
     */
    private Activity openDetail(String name) throws Exception {
        row(mMain, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return TestHost.open(TestHost.next(mMain));
    }

    /**
     * The most recently shown dialog, as ShadowDialog tracks it; the cast holds for the dialogs
     * these tests open.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so the work the button's listener posts to the main thread has run
     * before the test goes on.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the item of a list dialog that shows the text. */
    private static void pick(AlertDialog dialog, String text) {
        // Compares the string form of each adapter item with the text. performItemClick is given
        // the i-th child view, which exists only while that row is laid out, so the class's tall
        // screen matters here. The test fails when no item matches.
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("\"" + text + "\" is not offered");
    }

    /** The panel's Z-Wave roles as the app keeps them: 1 primary controller, +2 with no nodes; -1 unknown. */
    private int networkRoles() {
        try (android.database.Cursor helix = mMain.getContentResolver().query(
                android.net.Uri.withAppendedPath(com.telvilix.content.HelixesTable.CONTENT_URI, HOME),
                new String[] {"zwave_primary", "zwave_no_nodes"}, null, null, null)) {
            // Worked example: zwave_primary 1 and zwave_no_nodes 1 give 1 + 2 × 1 = 3, and primary
            // 1 with nodes gives 1. A missing row or a null zwave_primary gives -1.
            return helix == null || !helix.moveToFirst() || helix.isNull(0) ? -1 : helix.getInt(0) + 2 * helix.getInt(1);
        }
    }

    /** The Z-Wave row's static state the app keeps for a node. */
    private String staticState(int nodeId) {
        // Selects the node's row by system id and node id. String.valueOf turns a null column into
        // "null", and a missing row gives "", so the callers' contains checks never meet a null.
        try (android.database.Cursor row = mMain.getContentResolver().query(
                com.telvilix.content.ZWaveDevicesTable.CONTENT_URI, new String[] {"static_state_data"},
                "device_id_fkey = ? AND _id = ?", new String[] {HOME, String.valueOf(nodeId)}, null)) {
            return row != null && row.moveToFirst() ? String.valueOf(row.getString(0)) : "";
        }
    }

    /** Whether the app knows the node doesn't answer (out of range, or offline by its status). */
    private boolean notResponding(int nodeId) {
        // Either sign counts: "online":false in the stored state JSON, or nodeoutofrange anywhere
        // in the error data, which is lower-cased first so the letter case doesn't matter. The
        // state match needs the JSON to be written with no space after the colon.
        try (android.database.Cursor row = mMain.getContentResolver().query(
                com.telvilix.content.ZWaveDevicesTable.CONTENT_URI, new String[] {"state_data", "error_data"},
                "device_id_fkey = ? AND _id = ?", new String[] {HOME, String.valueOf(nodeId)}, null)) {
            return row != null && row.moveToFirst() && (String.valueOf(row.getString(0)).contains("\"online\":false")
                    || String.valueOf(row.getString(1)).toLowerCase().contains("nodeoutofrange"));
        }
    }

    /** The failed Porch Light (node 3): the panel's controller marked it failed and it doesn't answer. */
    private static void porchLightFailed(JSONObject state) throws Exception {
        // put returns the same object, so both flags land on node 3; used as the seeding edit,
        // this means the app first sees the node already failed.
        nodeOf(state, 3).put("failed", true).put("online", false);
    }

    @Test
    public void theLocksEventLogIsRead() throws Exception {
        // a lock whose log holds four records
        openDevices(state -> nodeOf(state, 4).put("maxRecordsStored", 4));
        await("the lock ready", () -> TestHost.shows(mMain, "Front Door Lock"));
        // The detail screen is the next activity started by the row's click.
        Activity detail = openDetail("Front Door Lock");
        // the log is read down from its newest record to as many as the lock keeps: that number has come; and the
        // lock's state is shown (until then the switch stands at unlocked, and a click would lock the locked lock)
        await("the lock's log known", () -> detail.findViewById(R.id.bottom_navigation).isShown()
                && ((BottomNavigationView) detail.findViewById(R.id.bottom_navigation)).getMenu()
                        .findItem(R.id.view_logs).isVisible()
                && staticState(4).contains("\"doorLockLoggingRecordsSupportedReport\"")
                && TestHost.shows(detail, mMain.getString(R.string.locked)));
        // unlocked, locked, unlocked: five records logged, the fifth taking the first's place
        for (int logged = 3; logged <= 5; logged++) {
            // Worked example: each click is expected to add one record, so the server's log starts
            // with two. The first click brings it to 3, which is odd, so the lock shows unlocked;
            // 4 is even, so locked; 5 gives unlocked again.
            detail.findViewById(R.id.state).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A copy of the loop counter, because the lambda can capture only an effectively final
            // local.
            int records = logged;
            await("the lock operated", () -> node(4).getJSONArray("log").length() == records
                    && TestHost.shows(detail, mMain.getString(records % 2 == 0 ? R.string.locked : R.string.unlocked)));
        }
        ((BottomNavigationView) detail.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.view_logs);
        shadowOf(Looper.getMainLooper()).idle();
        // The view_logs tab opens the log list as a new activity, taken as the next one started
        // from the detail screen.
        LockEventLogListActivity log = TestHost.open(TestHost.next(detail));
        RecyclerView list = log.findViewById(R.id.list);
        // the four records the lock holds, the newest first
        await("the lock's records", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // with the log open, the lock is worked at its keypad three times, then twice (its newest number wraps
        // below the last fetch's), and the user comes back to the log each time: every new record is added
        int listed = 4;
        // Worked example: with 4 listed, the first batch adds records dated now + 240, 300 and 360
        // s, and the count awaited becomes 7. The second batch adds now + 420 and 480 s and awaits
        // 9, so each record is dated later than all the records before it.
        for (int added : new int[] {3, 2}) {
            synchronized (mCloud.state()) {
                for (int i = 0; i < added; i++) {
                    // Records are put straight into the server's log under the state's lock, as
                    // operations made at the lock's keypad; the app takes no part in making them.
                    nodeOf(mCloud.state(), 4).getJSONArray("log").put(new JSONObject().put("eventType", "keypadUnlockOperation")
                            .put("userIdentifier", 1).put("date", Instant.now().plusSeconds(60L * (listed + i)).toString()));
                }
            }
            listed += added;
            // Sending the log screen to the background and back plays the user returning to it;
            // the await then needs the list to hold every record added so far.
            TestHost.background(log);
            TestHost.foreground(log);
            int records = listed;
            await("the new records", () -> list.getAdapter().getItemCount() == records);
        }
    }

    @Test
    public void aThermostatsFanIsSetToLow() throws Exception {
        // An empty edit leaves the seeded thermostat, node 5, as it is.
        openDevices(state -> { });
        await("the thermostat ready", () -> TestHost.shows(mMain, "Hallway Thermostat"));
        Activity detail = openDetail("Hallway Thermostat");
        // Both labels come from the fan modes' own string resources, so the comparisons follow
        // whatever text the app shows for autoLow and low.
        String autoLow = mMain.getString(ThermostatFanMode.getFromValue("autoLow").getStringResourceId());
        String low = mMain.getString(ThermostatFanMode.getFromValue("low").getStringResourceId());
        // The wait covers three things before the menu item is clicked: auto-low shown as the
        // current mode, the options menu created, and its fan-mode item enabled.
        await("the fan's mode and modes", () -> autoLow.equals(((TextView) detail.findViewById(R.id.fanMode)).getText().toString())
                && shadowOf(detail).getOptionsMenu() != null
                && shadowOf(detail).getOptionsMenu().findItem(R.id.fan_mode).isEnabled());
        shadowOf(detail).clickMenuItem(R.id.fan_mode);
        AlertDialog modes = dialog();
        pick(modes, low);
        press(modes, DialogInterface.BUTTON_POSITIVE);
        // The server's node is checked first and then the detail's label; both have to show low.
        await("the fan low", () -> node(5).getString("fanMode").equals("low"));
        await("the fan's mode shown", () -> low.equals(((TextView) detail.findViewById(R.id.fanMode)).getText().toString()));
    }

    @Test
    public void aLightIsColouredRedOnTheColourWheel() throws Exception {
        openDevices(state -> { });
        Activity detail = openDetail("Living Room Lamp");
        // The colour button has to be shown and enabled before it is clicked.
        await("the colours known", () -> detail.findViewById(R.id.color).isShown()
                && detail.findViewById(R.id.color).isEnabled());
        detail.findViewById(R.id.color).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ColorPickerView wheel = find(dialog().getWindow().getDecorView(), ColorPickerView.class);
        // The touch coordinates below are taken from the wheel's size, which is zero until the
        // wheel is laid out.
        await("the wheel laid out", () -> wheel.getWidth() > 0);
        // the lamp shows no colour yet: full lightness first, then the wheel's rim on the right, pure red
        android.widget.SeekBar lightness = find(dialog().getWindow().getDecorView(), android.widget.SeekBar.class);
        long down = SystemClock.uptimeMillis();
        // A down and an up at the slider's last pixel move it to its far right end, which is full
        // lightness.
        lightness.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, lightness.getWidth() - 1, 5, 0));
        lightness.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, lightness.getWidth() - 1, 5, 0));
        // The wheel's rightmost pixel at half its height.
        float x = wheel.getWidth() - 1;
        float y = wheel.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Node 2 holding red 255, green 0, blue 0 and warm white 0 shows that the choice was sent
        // as pure red.
        await("the lamp red", () -> {
            JSONObject color = node(2).getJSONObject("color");
            return color.getInt("red") == 255 && color.getInt("green") == 0 && color.getInt("blue") == 0
                    && color.getInt("warmWhite") == 0;
        });
    }

    /**
     * Walks the tree depth first, checking each view before its children, and returns the first
     * view of the type, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The devices screen is the fragment tagged "devices". Among its child fragments, the first
     * AllDevicesListFragment whose view exists is returned, so an instance without a view is
     * passed over.
     */
    private DevicesListFragment allDevices() {
        Fragment pager = mMain.getSupportFragmentManager().findFragmentByTag("devices");
        for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
            if (fragment instanceof AllDevicesListFragment && fragment.getView() != null) {
                return (DevicesListFragment) fragment;
            }
        }
        throw new AssertionError("no list of all devices");
    }

    @Test
    public void aFailedDeviceIsRemoved() throws Exception {
        openDevices(ZWaveUpkeepTest::porchLightFailed);
        // a failed node may be removed or replaced by the panel's primary controller
        await("the light not responding", () -> TestHost.shows(mMain, "Porch Light") && notResponding(3)
                && networkRoles() == 1);
        // The long click opens the row's menu; delete is picked through TestHost.pickMenuItem and
        // then confirmed with the dialog's positive button.
        row(mMain, "Porch Light").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.pickMenuItem(R.id.delete_device);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // (the list of all devices: a failed node's type is unknown, so the app files it under "other",
        // whose list Robolectric doesn't tell of a change of the whole table, as a device does)
        await("the light gone", () -> node(3) == null && allDevices().getListView().getAdapter().getItemCount() == 5
                && TestHost.find(allDevices().getListView(), "Porch Light") == null);
        assertNull(node(3));
    }

    @Test
    public void aFailedNodeIsReplaced() throws Exception {
        openDevices(ZWaveUpkeepTest::porchLightFailed);
        // a failed node may be removed or replaced by the panel's primary controller
        await("the light not responding", () -> TestHost.shows(mMain, "Porch Light") && notResponding(3)
                && networkRoles() == 1);
        row(mMain, "Porch Light").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.pickMenuItem(R.id.replace_device);
        // The waiting message has to show before the include button is pressed, so that the new
        // device is taken as the failed node's replacement.
        await("the panel waiting", () -> TestHost.shows(mMain, mMain.getString(R.string.zwave_waiting)));
        // a new dimmer takes the failed node's place
        standin.cloud.ZWaveNodes.pressIncludeButton(mCloud, HOME, new JSONObject("{\"name\": \"Porch Light\","
                + " \"basicType\": \"routingSlave\", \"genericType\": \"switchMultilevel\", \"specificType\": \"powerSwitchMultilevel\","
                + " \"commandClasses\": [\"basic\", \"switchMultilevel\"], \"level\": 0, \"on\": false}"));
        // the node keeps its id; the new device is a dimmer, with no name yet
        await("the node replaced", () -> mMain.getZwaveState() == -1
                && rowShows(mMain, mMain.getString(R.string.dimmer) + " 3", mMain.getString(R.string.off)));
        assertEquals("switchMultilevel", node(3).getString("genericType"));
    }

    @Test
    public void aWeakNodeIsOptimized() throws Exception {
        // Seeds node 2's health at 2, and the health view is awaited before it is clicked.
        openDevices(state -> nodeOf(state, 2).put("health", 2));
        Activity detail = openDetail("Living Room Lamp");
        View health = detail.findViewById(R.id.health);
        await("the weak signal shown", () -> health.isShown());
        health.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog legend = dialog();
        // The legend's neutral button asks for the node's routes to be renewed; node 2's health
        // reaching 10 on the server is the sign that this was done.
        press(legend, DialogInterface.BUTTON_NEUTRAL);
        await("the node's routes renewed", () -> node(2).getInt("health") == 10);
    }

    @Test
    public void thePanelJoinsAnotherNetworkFromItsSettings() throws Exception {
        // a panel with no devices of its own may be taken into another controller's network
        openHome(state -> state.getJSONArray("helixPanels").getJSONObject(0).put("zwaveNodes", new JSONArray()));
        // the devices screen asks the panel for its nodes, and then for its network's roles
        mMain.onNavigationItemSelected(mMain.getNavigationMenu().findItem(R.id.main_nav_devices));
        shadowOf(Looper.getMainLooper()).idle();
        // 3 means both flags are set: the panel is primary and has no nodes, which is the state
        // this test needs before it opens the settings.
        await("the panel's network roles", () -> networkRoles() == 3);
        mMain.onNavigationItemSelected(mMain.getNavigationMenu().findItem(R.id.main_nav_system_settings));
        HelixSettingsActivity settings = TestHost.open(TestHost.next(mMain));
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.main_frame);
        await("the learn option", () -> fragment.findPreference("learn_zwave_network").isVisible()
                && fragment.findPreference("learn_zwave_network").isEnabled());
        fragment.findPreference("learn_zwave_network").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // learn_nwi is the dialog's include choice, and it has to be shown before it is clicked.
        View include = dialog().findViewById(R.id.learn_nwi);
        assertTrue(include.isShown());
        include.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getZwaveState leaving -1 and the waiting text both mark the learning as started; the
        // server's panel then holds the command that was sent.
        await("the panel learning", () -> settings.getZwaveState() != -1
                && TestHost.shows(settings, settings.getString(R.string.zwave_waiting)));
        synchronized (mCloud.state()) {
            assertEquals("controllerLearnModeNwi", mCloud.state().getJSONArray("helixPanels").getJSONObject(0)
                    .getJSONObject("zwaveOperation").getString("cmd"));
        }
        // no other controller comes: the learning is cancelled from the screen
        TestHost.tap(settings.getWindow().getDecorView(), settings.getString(android.R.string.cancel));
        // Cancelling brings the state back to -1 and removes zwaveOperation from the server's
        // panel.
        await("the learning ended", () -> settings.getZwaveState() == -1);
        synchronized (mCloud.state()) {
            assertTrue(!mCloud.state().getJSONArray("helixPanels").getJSONObject(0).has("zwaveOperation"));
        }
    }

    @Test
    public void aPowerStripsChannelsAreListedAndOneIsSwitched() throws Exception {
        // a power strip with two outlets (a multi-channel device): the first off, the second on
        openDevices(state -> state.getJSONArray("helixPanels").getJSONObject(0).getJSONArray("zwaveNodes")
                .put(new JSONObject("{\"nodeId\": 8, \"name\": \"Power Strip\", \"basicType\": \"routingSlave\","
                        + " \"genericType\": \"switchBinary\", \"specificType\": \"powerSwitchBinary\","
                        + " \"commandClasses\": [\"basic\", \"switchBinary\", \"multiChannel\", \"version\"], \"channels\": ["
                        + " {\"endPoint\": 1, \"genericType\": \"switchBinary\", \"specificType\": \"powerSwitchBinary\","
                        + " \"commandClasses\": [\"switchBinary\"], \"level\": 0, \"on\": false},"
                        + " {\"endPoint\": 2, \"genericType\": \"switchBinary\", \"specificType\": \"powerSwitchBinary\","
                        + " \"commandClasses\": [\"switchBinary\"], \"level\": 99, \"on\": true}]}")));
        await("the power strip listed", () -> TestHost.shows(mMain, "Power Strip"));
        Activity detail = openDetail("Power Strip");
        RecyclerView channels = detail.findViewById(R.id.channels);
        String first = mMain.getString(R.string.channel) + " 1";
        String second = mMain.getString(R.string.channel) + " 2";
        String on = mMain.getString(R.string.on);
        String off = mMain.getString(R.string.off);
        // Waits for both channel rows with their states, and for the first row's switch to be
        // enabled, before that switch is clicked.
        await("its channels", () -> channels.getAdapter().getItemCount() == 2
                && rowShows(detail, first, off) && rowShows(detail, second, on)
                && row(detail, first).findViewById(R.id.state).isEnabled());

        // Channel 1 is switched on, and the server's first channel, at index 0, has to follow.
        row(detail, first).findViewById(R.id.state).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await("the first outlet on", () -> rowShows(detail, first, on)
                && node(8).getJSONArray("channels").getJSONObject(0).getBoolean("on"));
        // Channel 2 keeps its state.
        assertTrue(rowShows(detail, second, on));

        // the second outlet off and on again: it alone follows
        for (boolean state : new boolean[] {false, true}) {
            // Each pass clicks channel 2's switch, first off and then on again, while channel 1
            // stays on both on screen and on the server.
            row(detail, second).findViewById(R.id.state).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            await("the second outlet switched", () -> rowShows(detail, second, state ? on : off)
                    && node(8).getJSONArray("channels").getJSONObject(1).getBoolean("on") == state);
            assertTrue(rowShows(detail, first, on) && node(8).getJSONArray("channels").getJSONObject(0).getBoolean("on"));
        }
    }

    @Test
    public void aDimmersSecondChannelIsSwitchedOn() throws Exception {
        // a dimmer with two channels, both off
        String dimmer = " {\"endPoint\": %d, \"genericType\": \"switchMultilevel\", \"specificType\": \"powerSwitchMultilevel\","
                + " \"commandClasses\": [\"switchMultilevel\"], \"level\": 0, \"on\": false}";
        // The template is filled with endpoints 1 and 2, which gives two channels that differ only
        // in their endpoint.
        openDevices(state -> state.getJSONArray("helixPanels").getJSONObject(0).getJSONArray("zwaveNodes")
                .put(new JSONObject("{\"nodeId\": 9, \"name\": \"Twin Dimmer\", \"basicType\": \"routingSlave\","
                        + " \"genericType\": \"switchMultilevel\", \"specificType\": \"powerSwitchMultilevel\","
                        + " \"commandClasses\": [\"basic\", \"switchMultilevel\", \"multiChannel\"], \"channels\": ["
                        + String.format(dimmer, 1) + "," + String.format(dimmer, 2) + "]}")));
        await("the dimmer listed", () -> TestHost.shows(mMain, "Twin Dimmer"));
        Activity detail = openDetail("Twin Dimmer");
        RecyclerView channels = detail.findViewById(R.id.channels);
        String second = mMain.getString(R.string.channel) + " 2";
        await("its channels", () -> channels.getAdapter().getItemCount() == 2
                && TestHost.find(detail.getWindow().getDecorView(), second) != null
                && row(detail, second).findViewById(R.id.state).isEnabled());

        // Only channel 2 is clicked: index 1 on the server turns on while index 0 stays off.
        row(detail, second).findViewById(R.id.state).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await("the second channel on", () -> node(9).getJSONArray("channels").getJSONObject(1).getBoolean("on"));
        assertTrue(!node(9).getJSONArray("channels").getJSONObject(0).getBoolean("on"));
    }
}
