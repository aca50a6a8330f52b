package com.telvilix.fragments.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.CameraSettingsActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.RadialMotionDetectAreaActivity;
import com.telvilix.activities.RectangularMotionDetectAreaActivity;
import com.telvilix.content.DevicesTable;
import com.telvilix.fragments.cameras.ezviz.EzVizSettingsFragment;
import com.telvilix.widgets.RectangularMotionDetectionAreaView;
import com.telvilix.workers.CameraDetailsWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.TimeZone;

import standin.cloud.CloudServer;

/**
 * The EZVIZ settings beyond the microphone (EzvizCamerasTest): the radial motion area of the
 * older doorbells, the rules that turn the chosen cells into the mask sent to the cloud, and the
 * settings whose paths differ (time, storage card, firmware update, the Alula doorbell's PIR
 * range, sensitivity and reboot, a private camera's refusal, removing the camera), each on the
 * sub-screen its root row opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class EzvizSettingsTest {

    private CloudServer mCloud;

    @Before
    public void setUp() throws Exception {
        CamerasTest.newProcess();
        mCloud = TestHost.start();
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(mCloud);
        CamerasTest.newProcess();
    }

    /** The doorbell's camera state on the cloud. */
    private JSONObject door() throws Exception {
        return mCloud.state().getJSONObject("cameras").getJSONObject(CamerasTest.FRONT_DOOR);
    }

    /** The doorbell is another model, as the cloud knows it (before the app first asks). */
    private void doorbellModel(String hardwareId, String category) throws Exception {
        synchronized (mCloud.state()) {
            door().put("hardwareId", hardwareId);
            door().getJSONObject("ezviz").put("category", category);
            // the older doorbells have no rectangular area, only the PIR one ("config.pir")
            door().remove("motionDetectionArea");
        }
    }

    static PreferenceFragmentCompat preferences(CameraSettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("camera_settings");
    }

    /** The settings screen shown: the root one or the sub-screen a root row opened. */
    static PreferenceFragmentCompat shown(CameraSettingsActivity settings) {
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.content_detail);
    }

    /** Taps the row of the preference on the screen shown, brought into view first. */
    static void tapPreference(CameraSettingsActivity settings, String key) throws Exception {
        PreferenceFragmentCompat fragment = shown(settings);
        CharSequence title = fragment.findPreference(key).getTitle();
        fragment.scrollToPreference(key);
        TestHost.waitFor("the row " + title, () -> TestHost.shows(settings, title.toString()));
        TestHost.tap(settings.getWindow().getDecorView(), title.toString());
    }

    /** The user taps the root row that opens a sub-screen (time, storage, camera info...): the sub-screen, shown. */
    static PreferenceFragmentCompat openScreen(CameraSettingsActivity settings, String key) throws Exception {
        tapPreference(settings, key);
        TestHost.waitFor("the screen " + key, () -> shown(settings) != null && key.equals(shown(settings).getTag())
                && shown(settings).isResumed());
        // the sub-screen is a new fragment that reads the camera's row itself: its rows act on the model read there
        Field hardwareId = EzVizSettingsFragment.class.getDeclaredField("mHardwareIdValue");
        hardwareId.setAccessible(true);
        TestHost.waitFor("the screen's camera row", () -> hardwareId.get(shown(settings)) != null);
        return shown(settings);
    }

    /** The user goes back from a sub-screen to the root one. */
    static void back(CameraSettingsActivity settings) throws Exception {
        settings.getOnBackPressedDispatcher().onBackPressed();
        TestHost.waitFor("the root screen", () -> shown(settings) == preferences(settings) && preferences(settings).isResumed());
    }

    /** Picks an item of the list dialog the preference opened. */
    static void pick(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger touches the view at (x, y), moves to each further point and lifts there. */
    static void touch(View view, float... points) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        for (int i = 2; i < points.length; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i, MotionEvent.ACTION_MOVE, points[i], points[i + 1], 0));
        }
        int last = points.length - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + points.length, MotionEvent.ACTION_UP, points[last], points[last + 1], 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The centre of a cell of a grid of rows x columns laid over the view. */
    static float[] cell(View view, int rows, int columns, int row, int column) {
        return new float[]{(column + 0.5f) * view.getWidth() / columns, (row + 0.5f) * view.getHeight() / rows};
    }

    static int[] ints(JSONArray array) {
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optInt(i);
        }
        return values;
    }

    /** The motion area item of the settings, once the camera's row holds the given stored area. */
    static Intent openMotionArea(CameraSettingsActivity settings, int rows) throws Exception {
        TestHost.waitFor("the row's stored area", () -> {
            String area = EzvizCamerasTest.column(CamerasTest.FRONT_DOOR_SERIAL, "detect_area");
            return area != null && new JSONArray(area).length() == rows;
        });
        openScreen(settings, "motion_detection_settings");
        tapPreference(settings, "motion_detection_area");
        return TestHost.next(settings);
    }

    @Test
    public void radialAreaOfAnOlderDoorbellEditedSavedAndReadBack() throws Exception {
        doorbellModel("CS-DB1-A0-1E2WPFR", "CS-DB1");
        MainActivity activity = CamerasTest.openCameras(mCloud);
        CameraSettingsActivity settings = EzvizCamerasTest.openSettings(activity);

        // the PIR area of the doorbell: its three rings hold the first sector each
        Intent intent = openMotionArea(settings, 3);
        assertEquals(RadialMotionDetectAreaActivity.class.getName(), intent.getComponent().getClassName());
        RadialMotionDetectAreaActivity radial = TestHost.open(intent);
        RectangularMotionDetectionAreaView grid = radial.findViewById(R.id.detect_area);
        TestHost.waitFor("the stored area", () -> Arrays.equals(new int[]{1, 1, 1}, ints(grid.getAreaMask())));
        assertFalse(radial.findViewById(R.id.options_save).isEnabled());

        // the user adds the last sector of the outer ring and saves
        touch(grid, cell(grid, 3, 4, 2, 3));
        assertTrue(radial.findViewById(R.id.options_save).isEnabled());
        TestHost.click(radial, R.id.options_save);
        TestHost.waitFor("the area saved", () -> "[1,1,9]".equals(door().getJSONObject("config").getJSONObject("pir").getString("area")));
        TestHost.waitFor("the row's area", () -> "[1,1,9]".equals(EzvizCamerasTest.column(CamerasTest.FRONT_DOOR_SERIAL, "detect_area")));
        assertFalse(radial.findViewById(R.id.options_save).isEnabled());

        // changed on the camera's side (the platform gives it without brackets): refresh reads it back
        synchronized (mCloud.state()) {
            door().getJSONObject("config").getJSONObject("pir").put("area", "15,0,0");
        }
        shadowOf(radial).clickMenuItem(R.id.refresh);
        TestHost.waitFor("the area read back", () -> Arrays.equals(new int[]{15, 0, 0}, ints(grid.getAreaMask())));
        assertEquals("[15,0,0]", EzvizCamerasTest.column(CamerasTest.FRONT_DOOR_SERIAL, "detect_area"));
    }

    @Test
    public void motionMaskRules() throws Exception {
        // the doorbell's grid is 15 rows of 22 cells, touched two cells at a time; the stored
        // area has more rows than the model
        JSONArray stored = new JSONArray();
        for (int i = 0; i < 20; i++) {
            stored.put(i < 15 ? 7 : 1);
        }
        synchronized (mCloud.state()) {
            door().put("motionDetectionArea", stored.toString());
        }
        MainActivity activity = CamerasTest.openCameras(mCloud);
        CameraSettingsActivity settings = EzvizCamerasTest.openSettings(activity);
        Intent intent = openMotionArea(settings, 20);
        assertEquals(RectangularMotionDetectAreaActivity.class.getName(), intent.getComponent().getClassName());
        RectangularMotionDetectAreaActivity area = TestHost.open(intent);
        RectangularMotionDetectionAreaView grid = area.findViewById(R.id.detect_area);

        // extra rows are cut to the model's 15
        int[] shown = new int[15];
        Arrays.fill(shown, 7);
        TestHost.waitWhileTimePasses("the stored area", () -> Arrays.equals(shown, ints(grid.getAreaMask())));

        // edges: the top-left touch clears its block (it was set), the bottom-right one sets its
        // block; a drag sets each block it passes with the first block's new value
        touch(grid, 1, 1);
        touch(grid, grid.getWidth() - 1, grid.getHeight() - 1);
        float[] from = cell(grid, 15, 22, 7, 4);
        float[] to = cell(grid, 15, 22, 7, 8);
        touch(grid, from[0], from[1], (from[0] + to[0]) / 2, from[1], to[0], to[1]);
        TestHost.click(area, R.id.options_save);
        int[] sent = new int[18];
        System.arraycopy(shown, 0, sent, 0, 15);
        sent[0] = 4;
        sent[14] = 7 | 3 << 20;
        sent[7] = 7 | 3 << 4 | 3 << 6 | 3 << 8;
        // sent with the rows the cloud takes (18), the missing ones empty
        TestHost.waitFor("the edges saved", () -> Arrays.equals(sent, ints(new JSONArray(door().getString("motionDetectionArea")))));

        // full: every cell of every row
        TestHost.click(area, R.id.options_select_all);
        TestHost.click(area, R.id.options_save);
        int[] full = new int[18];
        Arrays.fill(full, 0, 15, (1 << 22) - 1);
        TestHost.waitFor("the full area saved", () -> Arrays.equals(full, ints(new JSONArray(door().getString("motionDetectionArea")))));
        TestHost.waitFor("the row's area", () -> Arrays.equals(full,
                ints(new JSONArray(EzvizCamerasTest.column(CamerasTest.FRONT_DOOR_SERIAL, "detect_area")))));
    }

    @Test
    public void timeZoneAndTimeFormatSet() throws Exception {
        MainActivity activity = CamerasTest.openCameras(mCloud);
        CameraSettingsActivity settings = EzvizCamerasTest.openSettings(activity);
        PreferenceFragmentCompat time = openScreen(settings, "time_settings");
        ListPreference format = time.findPreference("time_format");
        TestHost.waitFor("the time format", () -> "0".equals(format.getValue()));

        tapPreference(settings, "time_format");
        pick(1);
        TestHost.waitFor("the camera's 24 hour clock", () -> door().getInt("timeFormat") == 1);
        TestHost.waitFor("the row's time format", () -> "1".equals(EzvizCamerasTest.column(CamerasTest.FRONT_DOOR_SERIAL, "time_format")));
        TestHost.waitFor("the summary", () -> "24 hour".contentEquals(format.getSummary()));

        // the zone goes to the camera, then to the system of the account
        String paris = "Europe/Paris";
        tapPreference(settings, "timezone");
        pick(Arrays.asList(TimeZone.getAvailableIDs()).indexOf(paris));
        TestHost.waitFor("the camera's zone", () -> paris.equals(door().optString("timezoneId")));
        TestHost.waitFor("the system's zone", () -> paris.equals(mCloud.find("devices", CamerasTest.FRONT_DOOR).optString("timezone")));
        TestHost.waitFor("the device row's zone", () -> {
            try (Cursor cursor = settings.getContentResolver().query(Uri.withAppendedPath(DevicesTable.CONTENT_URI,
                    CamerasTest.FRONT_DOOR), new String[]{"timezone"}, null, null, null)) {
                return cursor.moveToFirst() && paris.equals(cursor.getString(0));
            }
        });
        assertEquals(paris, EzvizCamerasTest.column(CamerasTest.FRONT_DOOR_SERIAL, "timezone_id"));
    }

    /** The camera details the platform gives, once the sync made the camera's row. */
    static void cameraDetails() throws Exception {
        TestHost.waitFor("the camera row", () -> EzvizCamerasTest.column(CamerasTest.FRONT_DOOR_SERIAL, "serial_number") != null);
        TestHost.runWorker(CameraDetailsWorker.class);
    }

    @Test
    public void sdCardFormatted() throws Exception {
        synchronized (mCloud.state()) {
            door().getJSONObject("ezviz").getJSONObject("sdcard").put("status", 2);
        }
        MainActivity activity = CamerasTest.openCameras(mCloud);
        cameraDetails();
        CameraSettingsActivity settings = EzvizCamerasTest.openSettings(activity);
        // the storage screen asks for an online camera: once the settings know it is
        TestHost.waitFor("the settings loaded", EzvizCamerasTest.microphone(settings)::isChecked);
        PreferenceFragmentCompat fragment;
        // the screen marks the card unchecked as it opens and reads the card 7.5 s later, a sleep the
        // test clock makes instant: the read waits for the mark, as the delay has it wait on a device
        synchronized (mCloud.state()) {
            fragment = openScreen(settings, "storage_settings");
        }
        String[] statuses = settings.getResources().getStringArray(R.array.camera_sdcard_status);
        TestHost.waitFor("the card not formatted", () -> statuses[2].contentEquals(fragment.findPreference("card_status").getSummary())
                && fragment.findPreference("format").isVisible() && fragment.findPreference("format").isEnabled());

        tapPreference(settings, "format");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the app follows the format until the card is ready
        TestHost.waitFor("the card formatted", () -> door().getJSONObject("ezviz").getJSONObject("sdcard").getInt("status") == 0);
        TestHost.waitFor("the card shown ready", () -> "0".equals(EzvizCamerasTest.column(CamerasTest.FRONT_DOOR_SERIAL, "sdcard_status"))
                && statuses[0].contentEquals(fragment.findPreference("card_status").getSummary())
                && fragment.findPreference("format").isVisible() && fragment.findPreference("format").isEnabled());
    }

    @Test
    public void firmwareUpdatedFromCameraInfo() throws Exception {
        String latest = "V5.2.5 build 230301";
        synchronized (mCloud.state()) {
            door().getJSONObject("ezviz").put("latestFirmware", latest);
        }
        MainActivity activity = CamerasTest.openCameras(mCloud);
        CameraSettingsActivity settings = EzvizCamerasTest.openSettings(activity);
        TestHost.waitFor("the settings loaded", EzvizCamerasTest.microphone(settings)::isChecked);
        PreferenceFragmentCompat info = openScreen(settings, "camera_info");
        TestHost.waitFor("the update offered", () -> info.findPreference("firmware_update").isVisible());

        tapPreference(settings, "firmware_update");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) confirm.findViewById(android.R.id.message)).getText().toString().endsWith("Firmware " + latest));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the app follows the upgrade until the camera runs the new firmware
        TestHost.waitFor("the camera upgraded", () -> latest.equals(door().getJSONObject("ezviz").getString("firmware")));
        TestHost.waitFor("the new version shown", () -> latest.equals(EzvizCamerasTest.column(CamerasTest.FRONT_DOOR_SERIAL, "firmware_version"))
                && latest.contentEquals(info.findPreference("firmware_version").getSummary())
                && !info.findPreference("firmware_update").isVisible());
    }

    @Test
    public void alulaDoorbellPirRangeSensitivityAndRebootThenSettingsWaitForIt() throws Exception {
        // an Alula doorbell of the older model, with the custom firmware
        doorbellModel("RE703-A0-1E2WPFR", "RE703");
        MainActivity activity = CamerasTest.openCameras(mCloud);
        // its firmware, as the platform tells it
        cameraDetails();
        CameraSettingsActivity settings = EzvizCamerasTest.openSettings(activity);
        TestHost.waitFor("its reboot row", () -> preferences(settings).findPreference("reboot").isVisible());
        PreferenceFragmentCompat fragment = openScreen(settings, "motion_detection_settings");
        TestHost.waitFor("its own rows", () -> fragment.findPreference("pir_range").isVisible()
                && fragment.findPreference("motion_detection_sensitivity").isVisible());

        // PIR range: Short
        tapPreference(settings, "pir_range");
        pick(0);
        TestHost.waitFor("the camera's PIR range", () -> door().getJSONObject("config").getJSONObject("pir").getInt("sensitivity") == 1);
        TestHost.waitFor("the row's PIR range", () -> "1".equals(EzvizCamerasTest.column(CamerasTest.FRONT_DOOR_SERIAL, "pir_range")));

        // sensitivity: one step up on the slider
        fragment.scrollToPreference("motion_detection_sensitivity");
        SeekBar[] slider = new SeekBar[1];
        TestHost.waitFor("the slider", () -> (slider[0] = findSeekBar(fragment.getListView())) != null);
        int before = door().getInt("motionSensitivity");
        slider[0].onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        int after = slider[0].getProgress();
        assertTrue(after > before);
        TestHost.waitFor("the camera's sensitivity", () -> door().getInt("motionSensitivity") == after);
        TestHost.waitFor("the row's sensitivity", () -> String.valueOf(after)
                .equals(EzvizCamerasTest.column(CamerasTest.FRONT_DOOR_SERIAL, "detect_sensitivity")));

        // the plain switches: motion detection and night vision off
        tapPreference(settings, "motion_detect");
        back(settings);
        tapPreference(settings, "ir_light");
        TestHost.waitFor("the camera's switches off", () -> door().getInt("motionDetection") == 0 && !door().getBoolean("infrared"));

        // reboot: the camera restarts, and until it is back the settings wait for it
        tapPreference(settings, "reboot");
        TestHost.waitFor("the camera rebooted", () -> door().optInt("reboots") == 1);
        TestHost.waitFor("the row offline", () -> "0".equals(EzvizCamerasTest.column(CamerasTest.FRONT_DOOR_SERIAL, "online")));
        settings.finish();
        shadowOf(Looper.getMainLooper()).idle();
        CameraSettingsActivity again = EzvizCamerasTest.openSettings(activity);
        TwoStatePreference microphone = EzvizCamerasTest.microphone(again);
        TestHost.waitFor("the settings loaded", microphone::isChecked);
        tapPreference(again, "camera_microphone");
        assertTrue(microphone.isChecked());
        TestHost.waitWhileTimePasses("the refusal", () -> TestHost.shows(again, again.getString(R.string.setting_not_available_offline)));
        assertTrue(door().getBoolean("microphone"));
    }

    @Test
    public void aPrivateCameraRefusesItsSettings() throws Exception {
        synchronized (mCloud.state()) {
            door().put("privacyStatus", 1);
        }
        MainActivity activity = CamerasTest.openCameras(mCloud);
        CameraSettingsActivity settings = EzvizCamerasTest.openSettings(activity);
        TwoStatePreference microphone = EzvizCamerasTest.microphone(settings);
        TestHost.waitFor("the settings loaded", microphone::isChecked);
        tapPreference(settings, "camera_microphone");
        assertTrue(microphone.isChecked());
        TestHost.waitWhileTimePasses("the refusal", () -> TestHost.shows(settings, settings.getString(R.string.setting_not_available_privacy)));
        assertTrue(door().getBoolean("microphone"));
    }

    static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return view.isShown() ? (SeekBar) view : null;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SeekBar found = findSeekBar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void removedFromItsSettingsAndGoneFromTheList() throws Exception {
        MainActivity activity = CamerasTest.openCameras(mCloud);
        CameraListFragment list = CamerasTest.cameraList(activity);
        CameraSettingsActivity settings = EzvizCamerasTest.openSettings(activity);

        shadowOf(settings).clickMenuItem(R.id.remove_camera);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the settings closed", settings::isFinishing);
        synchronized (mCloud.state()) {
            assertNull(mCloud.find("devices", CamerasTest.FRONT_DOOR));
            assertFalse(mCloud.state().getJSONObject("cameras").has(CamerasTest.FRONT_DOOR));
        }
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, CamerasTest.FRONT_DOOR), null, null, null, null)) {
            assertFalse(cursor.moveToFirst());
        }
        TestHost.waitFor("the row gone", () -> list.getListView().isShown() && TestHost.find(list.getListView(), "Front Door") == null);
        CamerasTest.row(list, "Garage");
    }
}
