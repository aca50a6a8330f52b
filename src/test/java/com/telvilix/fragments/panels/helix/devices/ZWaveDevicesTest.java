/*
 * Robolectric tests for the Z-Wave devices screen of the owner's Connect+ system "Home", run
 * against a local CloudServer whose JSON state holds the panel's nodes. Each test passes
 * openDevices an edit of that state, which is applied before login, so the app's first sync
 * already sees the change; openDevices then opens the devices screen and waits for the list.
 * Helpers read the server's view of a node under the lock on its state, find a list row by
 * climbing from a shown text up to the RecyclerView's child, count rows per tab, and drive
 * switches, sliders and dialogs, idling the main looper after each action so queued work runs
 * before the next check.
 */
package com.telvilix.fragments.panels.helix.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import androidx.fragment.app.Fragment;

import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.DeviceUserListActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.util.Persistence;
import com.appyvet.materialrangebar.RangeBar;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.cloud.CloudServer;

/** The Z-Wave devices behind the Connect+ system "Home" of the seeded owner, through the devices screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ZWaveDevicesTest {

    private CloudServer mCloud;
    private MainActivity mMain;

    @After
    public void tearDown() throws Exception {
        TestHost.stop(mCloud);
        TestHost.forgetReceivers();
    }

    /** Logs the owner in, opens "Home" and its devices screen, and waits until the panel's nodes are listed. */
    private void openDevices(CloudServer.Edit before) throws Exception {
        mCloud = TestHost.start();
        // The edit must run before logIn, because the app reads the panel's nodes during the login
        // sync.
        mCloud.edit(before);
        mMain = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        await("\"Home\"", () -> TestHost.shows(mMain, "Home"));
        TestHost.tap(mMain.getWindow().getDecorView(), "Home");
        // The disarmed status shows that the panel's data has arrived; the devices item is only
        // checked after that.
        await("the panel's status", () -> TestHost.shows(mMain, mMain.getString(R.string.disarmed)));
        MenuItem devices = mMain.getNavigationMenu().findItem(R.id.main_nav_devices);
        // The devices entry of the navigation menu must be visible for this panel before it is
        // used.
        assertTrue(devices.isVisible());
        // The listener is called directly instead of tapping the drawer; the idle below runs the
        // fragment change it queues.
        mMain.onNavigationItemSelected(devices);
        shadowOf(Looper.getMainLooper()).idle();
        await("the devices listed", () -> TestHost.shows(mMain, mMain.getString(R.string.all_devices))
                && TestHost.shows(mMain, "Living Room Lamp"));
    }

    private JSONObject node(int nodeId) throws Exception {
        // Holds the lock on the state object, as every other read of it here does.
        synchronized (mCloud.state()) {
            // Only the first Helix panel is searched; all the node ids below belong to it.
            JSONArray nodes = mCloud.state().getJSONArray("helixPanels").getJSONObject(0).getJSONArray("zwaveNodes");
            for (int i = 0; i < nodes.length(); i++) {
                if (nodes.getJSONObject(i).getInt("nodeId") == nodeId) {
                    return nodes.getJSONObject(i);
                }
            }
            // Null means the panel no longer has the node; the remove test asserts exactly this.
            return null;
        }
    }

    /** Waits for the condition; on a timeout the texts of the screen go to the output. */
    private void await(String what, Callable<Boolean> condition) throws Exception {
        TestHost.waitWhileTimePasses(what, condition);
    }

    /** The list of a tab of the devices screen, or null while the tab isn't there. */
    private DevicesListFragment list(Class<? extends DevicesListFragment> type) {
        // The devices pager is the fragment tagged "devices"; its tabs are its child fragments.
        Fragment pager = mMain.getSupportFragmentManager().findFragmentByTag("devices");
        for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
            // Classes are compared exactly, so a tab whose class extends the requested one is not
            // counted under it; tabs that are not added or have no view yet are skipped.
            if (fragment.getClass() == type && fragment.isAdded() && fragment.getView() != null) {
                return (DevicesListFragment) fragment;
            }
        }
        return null;
    }

    /** The number of rows in a tab's list. */
    private int count(Class<? extends DevicesListFragment> type) {
        DevicesListFragment list = list(type);
        // -1 stands for "no list yet", so a wait for a count, even 0, never matches while the tab
        // is still loading.
        return list == null || list.getListView().getAdapter() == null ? -1 : list.getListView().getAdapter().getItemCount();
    }

    /** The row of the list that shows the text. */
    private static View row(Activity activity, String text) {
        View view = TestHost.find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            // Fails with the missing text rather than a NullPointerException further on.
            throw new AssertionError("\"" + text + "\" is not shown");
        }
        // Climbs from the view that holds the text until its parent is the RecyclerView; that
        // direct child is the whole row, whose switch and slider the tests look up.
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static boolean rowShows(Activity activity, String name, String text) {
        View view = TestHost.find(activity.getWindow().getDecorView(), name);
        if (view == null) {
            // Returns false instead of throwing, so it can be polled inside a wait before the row
            // exists.
            return false;
        }
        return TestHost.find(row(activity, name), text) != null;
    }

    /** Flips the switch of a device's row, as a tap does. */
    private void flip(String name) {
        SwitchCompat state = row(mMain, name).findViewById(R.id.state);
        // The switch stays disabled until the device's state is known, so callers wait for it to
        // be enabled first.
        assertTrue(name + " can be switched", state.isEnabled());
        state.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a device's detail screen from its row. */
    private Activity openDetail(String name) throws Exception {
        row(mMain, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row's click starts the detail activity; TestHost.next gives the intent mMain started
        // and TestHost.open returns the activity built from it.
        return TestHost.open(TestHost.next(mMain));
    }

    /** The Z-Wave row's static state the app keeps for a node. */
    private String staticState(int nodeId) {
        try (android.database.Cursor cursor = mMain.getContentResolver().query(
                com.telvilix.content.ZWaveDevicesTable.CONTENT_URI, new String[] {"static_state_data"},
                "_id = ?", new String[] {String.valueOf(nodeId)}, null)) {
            // An empty string means there is no row yet; String.valueOf turns a null column into
            // "null", so callers can always call contains on the result.
            return cursor != null && cursor.moveToFirst() ? String.valueOf(cursor.getString(0)) : "";
        }
    }

    /** Whether a text of the activity's window holds the given text. */
    private static boolean showsPart(Activity activity, String part) {
        return TestHost.texts(activity.getWindow().getDecorView()).contains(part);
    }

    private static AlertDialog dialog() {
        // Cast to AlertDialog so buttons and the list view can be reached; the tests only show
        // AlertDialogs.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a slider's thumb to the given share of its width and lets go. */
    private static void drag(View slider, float share) {
        // The touch lands at that share of the slider's width; for example width 400 and share 0.5
        // give x = 200, with y fixed at 10 inside the bar.
        float x = slider.getWidth() * share;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Down and up at the same x, 100 ms apart, act as a tap that moves the thumb there and
        // releases it.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void devicesAreListedByTabAndRefreshAsksThePanel() throws Exception {
        openDevices(state -> { });
        for (int tab : new int[] {R.string.lights, R.string.locks, R.string.thermostats, R.string.other}) {
            await("the tab " + mMain.getString(tab), () -> TestHost.shows(mMain, mMain.getString(tab)));
        }
        // every tab lists its kind: the lights, the lock, the thermostat, the others (garage door, sensor)
        await("every tab filled", () -> count(AllDevicesListFragment.class) == 6 && count(LightsListFragment.class) == 2
                && count(LocksListFragment.class) == 1 && count(ThermostatsListFragment.class) == 1
                && count(OtherListFragment.class) == 2);

        // a device joins the panel's network meanwhile; a refresh (the list pulled down) asks the panel
        mCloud.edit(state -> state.getJSONArray("helixPanels").getJSONObject(0).getJSONArray("zwaveNodes")
                .put(new JSONObject("{\"nodeId\": 8, \"name\": \"Kitchen Plug\", \"basicType\": \"routingSlave\","
                        + " \"genericType\": \"switchBinary\", \"specificType\": \"powerSwitchBinary\","
                        + " \"commandClasses\": [\"basic\", \"switchBinary\"], \"level\": 0, \"on\": false}")));
        // Calls the refresh listener directly, as pulling the list down would; the new node is
        // only seen because the refresh asks the panel again.
        list(AllDevicesListFragment.class).onRefresh();
        // The plug is a binary switch, so it joins the lights tab: 2 becomes 3 and the all-devices
        // tab 6 becomes 7.
        await("the new device listed", () -> TestHost.shows(mMain, "Kitchen Plug") && count(LightsListFragment.class) == 3);
        assertEquals(7, count(AllDevicesListFragment.class));
    }

    @Test
    public void aLightIsTurnedOnDimmedAndGivenAWhiteTemperature() throws Exception {
        openDevices(state -> { });
        await("the lamp ready", () -> rowShows(mMain, "Living Room Lamp", mMain.getString(R.string.off))
                && row(mMain, "Living Room Lamp").findViewById(R.id.state).isEnabled());

        flip("Living Room Lamp");
        await("the lamp on", () -> rowShows(mMain, "Living Room Lamp", mMain.getString(R.string.on)));
        // Turning the lamp on sets its level on the panel to 99, the highest level.
        assertEquals(99, node(2).getInt("level"));

        // dimmed to about half with the row's slider
        RangeBar slider = row(mMain, "Living Room Lamp").findViewById(R.id.switch_level_bar);
        drag(slider, 0.5f);
        // The bounds are wide because the exact level depends on where the thumb lands within the
        // bar's padding.
        await("the lamp dimmed", () -> node(2).getInt("level") > 20 && node(2).getInt("level") < 80);
        int level = node(2).getInt("level");
        // The slider shows percent while the panel keeps 0 to 99: a level of 50 gives round(100 ×
        // 50 / 99) = round(50.5) = 51, which must match the rounded right pin value.
        await("the dimmed level shown", () -> Math.round(100f * level / 99f)
                == Math.round(Float.parseFloat(((RangeBar) row(mMain, "Living Room Lamp")
                        .findViewById(R.id.switch_level_bar)).getRightPinValue())));

        // the white temperature, on the light's own screen: all warm
        Activity detail = openDetail("Living Room Lamp");
        // The temperature button shows once the app knows the light's colour channels.
        await("the colours known", () -> detail.findViewById(R.id.temperature).isShown());
        detail.findViewById(R.id.temperature).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = dialog();
        android.widget.SeekBar temperature = picker.findViewById(R.id.temperature);
        temperature.setProgress(100);
        // The listener is called by hand with fromUser true and then onStopTrackingTouch, as a
        // real drag would end, because setProgress alone does not finish the change.
        android.widget.SeekBar.OnSeekBarChangeListener listener = shadowOf(temperature).getOnSeekBarChangeListener();
        listener.onProgressChanged(temperature, 100, true);
        listener.onStopTrackingTouch(temperature);
        // Progress 100 means all warm: the panel ends up with warm white at 255 and cold white at
        // 0.
        await("the lamp all warm", () -> node(2).getJSONObject("color").getInt("warmWhite") == 255
                && node(2).getJSONObject("color").getInt("coldWhite") == 0);
    }

    @Test
    public void aLockIsLockedAndGetsAUserCode() throws Exception {
        // The third node in the array is the lock, node 4; it is made unlocked so the flip below
        // locks it.
        openDevices(state -> state.getJSONArray("helixPanels").getJSONObject(0).getJSONArray("zwaveNodes")
                .getJSONObject(2).put("lockMode", "unsecured"));
        await("the lock unlocked", () -> rowShows(mMain, "Front Door Lock", mMain.getString(R.string.unlocked))
                && row(mMain, "Front Door Lock").findViewById(R.id.state).isEnabled());

        flip("Front Door Lock");
        await("the lock locked", () -> rowShows(mMain, "Front Door Lock", mMain.getString(R.string.locked)));
        // The panel's lock mode for locked is "secured".
        assertEquals("secured", node(4).getString("lockMode"));

        // its user codes, from the lock's screen
        Activity detail = openDetail("Front Door Lock");
        await("the lock's screen", () -> TestHost.shows(detail, mMain.getString(R.string.locked)));
        ((BottomNavigationView) detail.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.manage_codes);
        shadowOf(Looper.getMainLooper()).idle();
        DeviceUserListActivity codes = TestHost.open(TestHost.next(detail));
        // "2468" is the lock's seeded code; the add button shows once the codes have been read.
        await("the lock's codes read", () -> showsPart(codes, "2468") && codes.findViewById(R.id.add_user).isShown());

        codes.findViewById(R.id.add_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog input = dialog();
        ((EditText) input.findViewById(R.id.text_input_box)).setText("1357");
        press(input, DialogInterface.BUTTON_POSITIVE);
        await("the new code listed", () -> showsPart(codes, "1357"));
        // The new code lands as the second entry of the node's userCodes, after the seeded one.
        assertEquals("1357", node(4).getJSONArray("userCodes").getJSONObject(1).getString("userCode"));

        // a code the lock holds already: the lock refuses it, and the app tells so
        codes.findViewById(R.id.add_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = dialog();
        ((EditText) again.findViewById(R.id.text_input_box)).setText("2468");
        press(again, DialogInterface.BUTTON_POSITIVE);
        // A new dialog, not the input one, must be showing and carry the duplicate-code title.
        await("the code told in use", () -> dialog() != again && dialog().isShowing() && TestHost.find(
                dialog().getWindow().getDecorView(), mMain.getString(R.string.dialog_user_code_duplicate_title)) != null);
        // The refused code adds nothing, so the lock still holds two codes.
        assertEquals(2, node(4).getJSONArray("userCodes").length());
    }

    @Test
    public void aThermostatIsSetToHeatTo21Degrees() throws Exception {
        // Preferences for user 1001 say Celsius; they reach the app only through the worker run
        // below.
        openDevices(state -> state.getJSONObject("preferences").getJSONObject("users")
                .put("1001", new JSONObject().put("use_celsius", true)));
        // the account's preferences come with their worker
        TestHost.runWorker(com.telvilix.workers.UserPreferencesWorker.class);
        // The method reference serves as the Callable, so the wait ends once the saved preference
        // reads true.
        await("the account's units", Persistence::getUseCelsius);
        await("the thermostat ready", () -> TestHost.shows(mMain, "Hallway Thermostat"));
        Activity detail = openDetail("Hallway Thermostat");
        await("the room's temperature", () -> "19.5".equals(((TextView) detail.findViewById(R.id.actual)).getText().toString()));
        // the humidity is read once the thermostat has told its sensors' scales; a pull-down refresh reads it
        await("the sensors' scales", () -> staticState(5).contains("\"humidity\":{\"percentage\":true}"));
        for (Fragment fragment : ((androidx.fragment.app.FragmentActivity) detail).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseDeviceDetailFragment) {
                ((BaseDeviceDetailFragment) fragment).onRefresh();
            }
        }
        await("the room's humidity", () -> showsPart(detail, "41%"));

        shadowOf(detail).clickMenuItem(R.id.system_mode);
        AlertDialog modes = dialog();
        ListView list = modes.getListView();
        int heat = -1;
        // Finds the list position whose label is the heat mode's string, so the test does not
        // depend on the order of modes.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (mMain.getString(com.telvilix.enums.helix.ThermostatMode.HEAT.getStringResourceId()).equals(String.valueOf(list.getAdapter().getItem(i)))) {
                heat = i;
            }
        }
        // The item click selects heat; the positive button then sends it.
        list.performItemClick(list.getChildAt(heat), heat, heat);
        press(modes, DialogInterface.BUTTON_POSITIVE);
        await("heating mode", () -> node(5).getString("mode").equals("heat"));

        // 19 up to 21 in half degrees
        await("the heating setpoint shown", () -> "19.0".equals(((TextView) detail.findViewById(R.id.setpoint)).getText().toString()));
        // Each press adds half a degree: 19.0 + 4 × 0.5 = 21.0.
        for (int i = 0; i < 4; i++) {
            detail.findViewById(R.id.buttonUp).performClick();
        }
        // Waits for the panel's value, not the screen's, so the four presses must all have been
        // sent.
        await("the panel's setpoint", () -> node(5).getJSONObject("setpoints").getJSONObject("heating1").getDouble("value") == 21.0);
        await("the new setpoint shown", () -> "21.0".equals(((TextView) detail.findViewById(R.id.setpoint)).getText().toString()));
        assertEquals("heating", node(5).getString("operatingState"));
    }

    @Test
    public void aSetpointAfterTheUnitsTurnToCelsiusIsSentInCelsius() throws Exception {
        // The fourth node in the array is the thermostat, node 5; starting it in heat mode shows
        // its heating setpoint at once.
        openDevices(state -> state.getJSONArray("helixPanels").getJSONObject(0).getJSONArray("zwaveNodes")
                .getJSONObject(3).put("mode", "heat"));
        Activity detail = openDetail("Hallway Thermostat");
        TextView setpoint = detail.findViewById(R.id.setpoint);
        // 19 °C shown in the phone's Fahrenheit
        await("the setpoint in Fahrenheit", () -> "66".equals(setpoint.getText().toString()));
        // the units turn to Celsius while the screen is open; one step up is 19.5 °C
        Persistence.saveUseCelsius(true);
        await("the setpoint in Celsius", () -> "19.0".equals(setpoint.getText().toString()));
        // pressed again when a late report of the panel puts the screen back to 19.0
        await("the panel's setpoint", () -> {
            // If a late report from the panel puts the screen back to 19.0, the step is pressed
            // again, so the wait ends only when the panel holds 19.5.
            if ("19.0".equals(setpoint.getText().toString())) {
                detail.findViewById(R.id.buttonUp).performClick();
            }
            return node(5).getJSONObject("setpoints").getJSONObject("heating1").getDouble("value") == 19.5;
        });
        // The value must have been sent with Celsius as its scale, not as a Fahrenheit number.
        assertEquals("celsius", node(5).getJSONObject("setpoints").getJSONObject("heating1").getString("scale"));
    }

    @Test
    public void aGarageDoorIsOpened() throws Exception {
        openDevices(state -> { });
        await("the door closed", () -> rowShows(mMain, "Garage Door", mMain.getString(R.string.closed))
                && row(mMain, "Garage Door").findViewById(R.id.state).isEnabled());
        flip("Garage Door");
        await("the door open", () -> rowShows(mMain, "Garage Door", mMain.getString(R.string.open)));
        // Node 6 is the garage door; opening it sets its barrier state to "open" on the panel.
        assertEquals("open", node(6).getString("barrierState"));
    }

    @Test
    public void aDeviceIsRenamed() throws Exception {
        openDevices(state -> { });
        // A long click opens the row's context menu; TestHost then picks the rename item from it.
        row(mMain, "Porch Light").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.pickMenuItem(R.id.rename_device);
        AlertDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.text_input_box)).setText("Front Porch");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        await("the new name shown", () -> TestHost.shows(mMain, "Front Porch"));
        // Node 3 is the porch light; the panel must hold the new name as well as the screen.
        await("the new name on the panel", () -> "Front Porch".equals(node(3).getString("name")));
    }

    @Test
    public void aDeviceIsAddedAndRemovedFromTheDevicesScreen() throws Exception {
        openDevices(state -> { });
        await("the lights listed", () -> count(LightsListFragment.class) == 2);

        // add: the panel waits for a device until its button is pressed; the menu offers it once the
        // panel has told its Z-Wave role
        await("adding offered", () -> shadowOf(mMain).getOptionsMenu().findItem(R.id.add_device).isVisible());
        shadowOf(mMain).clickMenuItem(R.id.add_device);
        await("the panel waiting", () -> TestHost.shows(mMain, mMain.getString(R.string.zwave_waiting)));
        // The activity reports 0 while the panel waits for a device and -1 once the add or remove
        // has ended.
        assertEquals(0, mMain.getZwaveState());
        // Presses the new device's include button on panel 2001; the empty name leaves naming to
        // the panel or app.
        standin.cloud.ZWaveNodes.pressIncludeButton(mCloud, "2001", new JSONObject("{\"name\": \"\","
                + " \"basicType\": \"routingSlave\", \"genericType\": \"switchBinary\", \"specificType\": \"powerSwitchBinary\","
                + " \"commandClasses\": [\"basic\", \"switchBinary\"], \"level\": 0, \"on\": false}"));
        // the panel's progress ends the add on the screen (complete), and the new device is listed
        await("the device added", () -> mMain.getZwaveState() == -1 && count(LightsListFragment.class) == 3);
        // The included device is found on the panel as node 8.
        assertEquals(8, node(8).getInt("nodeId"));

        // remove: the panel takes out the device whose button is pressed
        shadowOf(mMain).clickMenuItem(R.id.remove_device);
        await("the panel waiting", () -> TestHost.shows(mMain, mMain.getString(R.string.zwave_waiting)));
        // The exclude button of node 8 is pressed, so the panel takes out the node just added.
        standin.cloud.ZWaveNodes.pressExcludeButton(mCloud, "2001", 8);
        await("the device removed", () -> mMain.getZwaveState() == -1 && count(LightsListFragment.class) == 2);
        // The node is gone from the panel, and the lights tab is back to two rows.
        assertEquals(null, node(8));
    }

    @Test
    public void removingADeviceLeavesTheScenesOfADeviceWhoseIdBeginsTheSame() throws Exception {
        // node 30 joined later; one scene switches the porch light (node 3) and node 30
        openDevices(state -> {
            JSONObject panel = state.getJSONArray("helixPanels").getJSONObject(0);
            // Node 30 is a copy of the array's second node under a new id and name, so its id
            // begins with the same digit as node 3's.
            panel.getJSONArray("zwaveNodes").put(new JSONObject(panel.getJSONArray("zwaveNodes").getJSONObject(1)
                    .toString()).put("nodeId", 30).put("name", "Attic Fan"));
            // The scene's action indexes point into sceneActions: index 0 is node 3's action and
            // index 1 is node 30's.
            panel.put("scenes", new JSONArray().put(new JSONObject().put("id", 1).put("name", "Evening")
                    .put("active", false).put("triggerIndexes", new JSONArray()).put("actionIndexes", new JSONArray("[0, 1]"))));
            panel.put("sceneActions", new JSONArray()
                    .put(new JSONObject("{\"sceneActionType\": \"zwSwitchLevel\", \"data\": {\"nodeId\": 3, \"endpoint\": 0, \"level\": 99}}"))
                    .put(new JSONObject("{\"sceneActionType\": \"zwSwitchLevel\", \"data\": {\"nodeId\": 30, \"endpoint\": 0, \"level\": 99}}")));
        });
        // The removal is only started once the app holds both scene actions, so it acts on the
        // seeded scene.
        await("the scene's actions in the app", () -> {
            try (android.database.Cursor cursor = mMain.getContentResolver().query(
                    com.telvilix.content.HelixSceneActionsTable.CONTENT_URI, null, null, null, null)) {
                return cursor != null && cursor.getCount() == 2;
            }
        });

        shadowOf(mMain).clickMenuItem(R.id.remove_device);
        await("the panel waiting", () -> TestHost.shows(mMain, mMain.getString(R.string.zwave_waiting)));
        standin.cloud.ZWaveNodes.pressExcludeButton(mCloud, "2001", 3);
        // Waits until index 0 has left the list; node 30's action must stay.
        await("node 3's action gone from the scene", () -> !sceneActions().contains("0"));
        // Only node 30's action remains, still at index 1.
        assertEquals("[1]", sceneActions());
    }

    /** The action indexes of the panel's first scene. */
    private String sceneActions() throws Exception {
        // Read under the same lock as the other state reads; the JSON array's text form is
        // compact, for example "[0,1]" before the removal.
        synchronized (mCloud.state()) {
            return mCloud.state().getJSONArray("helixPanels").getJSONObject(0).getJSONArray("scenes")
                    .getJSONObject(0).getJSONArray("actionIndexes").toString();
        }
    }
}
