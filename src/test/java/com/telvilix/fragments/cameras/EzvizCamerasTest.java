package com.telvilix.fragments.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.google.zxing.client.android.Intents;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.CameraSettingsActivity;
import com.telvilix.activities.EzVizLivePlayerActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.RectangularMotionDetectAreaActivity;
import com.telvilix.activities.SetupCameraActivity;
import com.telvilix.content.CamerasTable;
import com.telvilix.fragments.cameras.ezviz.EzVizConfigureCameraStep;
import com.telvilix.fragments.cameras.ezviz.EzVizProvisionCameraStep;
import com.telvilix.widgets.RectangularMotionDetectionAreaView;
import com.telvilix.workers.CameraDetailsWorker;
import com.videogo.openapi.EZGlobalSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;

import standin.cloud.CloudServer;
import standin.cloud.EzvizCloud;

/**
 * The EZVIZ camera jobs through the app's screens, against the cloud stand-in and its EZVIZ
 * platform: adding a camera from its QR code, the live view, the settings and the motion area;
 * then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class EzvizCamerasTest {

    /** The boxed camera of the seed (stubs/standin/cloud/seed.json, "factoryCameras"). */
    static final String NEW_SERIAL = "E30000007";
    static final String NEW_CODE = "QWERTYU";
    /** The boxed camera of the seed that is set up over Wi-Fi. */
    static final String WIFI_SERIAL = "E30000008";
    static final String WIFI_CODE = "ZXCVBNM";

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

    /** The fragment shown in the setup screen's step frame. */
    static Fragment step(Activity activity) {
        return ((SetupCameraActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_detail);
    }

    static void waitForStep(Activity activity, Class<? extends Fragment> type) throws Exception {
        TestHost.waitFor(type.getSimpleName(), () -> type.isInstance(step(activity)) && step(activity).getView() != null);
    }

    /** The user taps the list's add button and the scanner reads the code. */
    static Intent scan(MainActivity activity, CameraListFragment list, String contents) throws Exception {
        list.getView().findViewById(R.id.addButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(scanner);
        assertEquals(Intents.Scan.ACTION, scanner.intent.getAction());
        shadowOf(activity).receiveResult(scanner.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, contents));
        shadowOf(Looper.getMainLooper()).idle();
        // the screen the code leads to, if any (the scanner's own start is no answer)
        Intent started;
        Intent setup = null;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (!Intents.Scan.ACTION.equals(started.getAction())) {
                setup = started;
            }
        }
        return setup;
    }

    /** The phone is on this Wi-Fi network, 2.4 GHz. */
    static void onWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setFrequency(2437);
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
    }

    @Test
    public void addACameraFromItsQrCode() throws Exception {
        MainActivity activity = CamerasTest.openCameras(mCloud);
        CameraListFragment list = CamerasTest.cameraList(activity);
        CamerasTest.row(list, "Front Door");

        Intent setup = scan(activity, list, "EZVIZ\n" + NEW_SERIAL + "\n" + NEW_CODE + "\nCS-C6N-A0-1C2WFR");
        assertEquals(SetupCameraActivity.class.getName(), setup.getComponent().getClassName());
        SetupCameraActivity screen = TestHost.open(setup);

        // wired: the user plugs the camera into the router and goes on
        waitForStep(screen, ResetCameraStep.class);
        TestHost.click(screen, R.id.wired);
        waitForStep(screen, SetupCameraLanStep.class);
        EzvizCloud.plugIn(NEW_SERIAL);
        TestHost.click(screen, R.id.next);

        // registered with the cloud, with the defaults
        TestHost.waitFor("the camera registered", () -> TestHost.shows(screen, screen.getString(R.string.provision_complete)));
        JSONObject device = device(mCloud, NEW_SERIAL);
        String id = device.getString("id");
        TestHost.waitFor("the defaults", () -> {
            JSONObject camera = mCloud.state().getJSONObject("cameras").getJSONObject(id);
            return camera.optInt("timeFormat") == 1 && camera.optBoolean("microphone") && camera.optBoolean("infrared")
                    && camera.optInt("motionSensitivity") == 3;
        });

        // named
        TestHost.tap(screen.getWindow().getDecorView(), screen.getString(R.string.next_step));
        waitForStep(screen, NameCameraStep.class);
        TestHost.type(screen, R.id.text_input_box, "Living Room");
        TestHost.click(screen, R.id.save_name);
        TestHost.waitFor("the name saved", () -> TestHost.shows(screen, screen.getString(R.string.setting_camera_name_success)));
        TestHost.tap(screen.getWindow().getDecorView(), screen.getString(R.string.keypad_done));
        assertTrue(screen.isFinishing());
        assertEquals("Living Room", device.getString("friendlyName"));

        // it shows in the list
        CamerasTest.row(list, "Living Room");
    }

    /**
     * From the list, on the phone's Wi-Fi "HomeNet": the user scans the camera's code and picks
     * Wi-Fi; returns the screen once the step that configures the camera shows.
     */
    static SetupCameraActivity openWifiSetup(MainActivity activity, CameraListFragment list, String code) throws Exception {
        Intent setup = scan(activity, list, "EZVIZ\n" + WIFI_SERIAL + "\n" + code + "\nCS-C6N-A0-1C2WFR");
        SetupCameraActivity screen = TestHost.open(setup);

        // Wi-Fi: the step asks Google Play services for the location settings, which Robolectric
        // lacks, so no answer comes; the test goes on where the step goes when the settings are right
        waitForStep(screen, ResetCameraStep.class);
        TestHost.click(screen, R.id.wifi);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(step(screen) instanceof ResetCameraStep);
        Method next = ResetCameraStep.class.getDeclaredMethod("gotoNextStep");
        next.setAccessible(true);
        next.invoke(step(screen));

        // the phone's network is filled in; the user types its password
        waitForStep(screen, GetWifiInfoStep.class);
        assertEquals("HomeNet", ((TextView) screen.findViewById(R.id.ssid)).getText().toString());
        TestHost.type(screen, R.id.password, "home-wifi-pass");
        TestHost.click(screen, R.id.next);

        waitForStep(screen, EzVizConfigureCameraStep.class);
        return screen;
    }

    /** From the set-up's success: the camera is registered, named and listed. */
    static void registerAndName(SetupCameraActivity screen, CloudServer cloud, CameraListFragment list, String name)
            throws Exception {
        TestHost.tap(screen.getWindow().getDecorView(), screen.getString(R.string.next_step));
        waitForStep(screen, EzVizProvisionCameraStep.class);
        TestHost.waitFor("the camera registered", () -> TestHost.shows(screen, screen.getString(R.string.provision_complete)));
        TestHost.tap(screen.getWindow().getDecorView(), screen.getString(R.string.next_step));
        waitForStep(screen, NameCameraStep.class);
        TestHost.type(screen, R.id.text_input_box, name);
        TestHost.click(screen, R.id.save_name);
        TestHost.waitFor("the name saved", () -> TestHost.shows(screen, screen.getString(R.string.setting_camera_name_success)));
        TestHost.tap(screen.getWindow().getDecorView(), screen.getString(R.string.keypad_done));
        assertTrue(screen.isFinishing());
        assertEquals(name, device(cloud, WIFI_SERIAL).getString("friendlyName"));
        CamerasTest.row(list, name);
    }

    @Test
    public void addACameraOverWifi() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        onWifi("\"HomeNet\"");
        MainActivity activity = CamerasTest.openCameras(mCloud);
        CameraListFragment list = CamerasTest.cameraList(activity);
        CamerasTest.row(list, "Front Door");
        SetupCameraActivity screen = openWifiSetup(activity, list, WIFI_CODE);

        // the camera hears the network through the SDK, joins it and reaches the platform
        TestHost.waitWhileTimePasses("the camera online", () -> TestHost.shows(screen, screen.getString(R.string.wifi_setup_complete)));
        JSONObject network = EzvizCloud.network(WIFI_SERIAL);
        assertEquals("HomeNet", network.getString("ssid"));
        assertTrue(network.getBoolean("secured"));
        registerAndName(screen, mCloud, list, "Nursery");
    }

    /**
     * The step starts configuring (1.5 s after it shows) and shows none of its buttons meanwhile.
     * The camera, on its own network, doesn't hear the SDK's smart config.
     */
    static void configuringOnItsOwnNetwork(SetupCameraActivity screen) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(TestHost.shows(screen, screen.getString(R.string.place_device_near_camera)));
        for (int id : new int[]{R.id.retry, R.id.verify, R.id.proceed}) {
            assertFalse(screen.findViewById(id).isShown());
        }
        EZGlobalSDK.getInstance().stopConfigWiFi();
    }

    /** The phone joins the camera's own network, as the system does for the request that names it. */
    static void joinTheCamerasNetwork() {
        NetworkCapabilities camera = ShadowNetworkCapabilities.newInstance();
        shadowOf(camera).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(camera).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        shadowOf(camera).addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        shadowOf(camera).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(camera).setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid("EZVIZ_" + WIFI_SERIAL)
                .setWpa2Passphrase("EZVIZ_" + WIFI_CODE).build());
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(ShadowNetwork.newInstance(27), camera);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's delayed background work comes due (Robolectric's clock doesn't drive its executor). */
    static void runDelayedWork() {
        for (Runnable task : App.sScheduledExecutor.getQueue()) {
            if (App.sScheduledExecutor.remove(task)) {
                task.run();
            }
        }
    }

    @Test
    public void addACameraOverItsOwnNetworkOnceItsCodeIsRight() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        onWifi("\"HomeNet\"");
        // the reset camera opens its own network, which the phone's scan finds
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("EZVIZ_" + WIFI_SERIAL, "02:1a:2b:00:00:08", "[WPA2-PSK-CCMP]", -40, 2437)));
        MainActivity activity = CamerasTest.openCameras(mCloud);
        CameraListFragment list = CamerasTest.cameraList(activity);
        CamerasTest.row(list, "Front Door");

        // a wrong verification code: the camera refuses the login, the set-up isn't confirmed
        SetupCameraActivity screen = openWifiSetup(activity, list, "ZXCVBNN");
        configuringOnItsOwnNetwork(screen);
        joinTheCamerasNetwork();
        TestHost.waitWhileTimePasses("the set-up not confirmed",
                () -> TestHost.shows(screen, screen.getString(R.string.wifi_setup_not_confirmed)));
        assertEquals(null, EzvizCloud.network(WIFI_SERIAL));

        // now it offers its buttons: the user types the right code (Verify), and the camera takes
        // the home network it is given
        TestHost.tap(screen.getWindow().getDecorView(), screen.getString(R.string.verify));
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.verification_code)).setText(WIFI_CODE);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        configuringOnItsOwnNetwork(screen);
        joinTheCamerasNetwork();
        TestHost.waitFor("the camera online", () -> {
            runDelayedWork();
            return TestHost.shows(screen, screen.getString(R.string.wifi_setup_complete));
        });
        JSONObject network = EzvizCloud.network(WIFI_SERIAL);
        assertEquals("HomeNet", network.getString("ssid"));
        assertTrue(network.getBoolean("secured"));
        registerAndName(screen, mCloud, list, "Porch");
    }

    /** The value of a column of the camera's row in the content provider. */
    static String column(String serial, String column) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.withAppendedPath(CamerasTable.CONTENT_URI, serial), new String[]{column}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** The live view of the doorbell, opened from its live image on the list, once it plays. */
    static EzVizLivePlayerActivity openLiveView(MainActivity activity) throws Exception {
        CameraListFragment list = CamerasTest.cameraList(activity);
        View door = CamerasTest.row(list, "Front Door");
        // the camera details the platform gives (WorkManager runs the worker the sync enqueued)
        TestHost.waitFor("the camera row", () -> column(CamerasTest.FRONT_DOOR_SERIAL, "serial_number") != null);
        TestHost.runWorker(CameraDetailsWorker.class);
        assertEquals("3", column(CamerasTest.FRONT_DOOR_SERIAL, "talk_capability"));

        door.findViewById(R.id.live_capture).performClick();
        Intent intent = TestHost.next(activity);
        assertEquals(EzVizLivePlayerActivity.class.getName(), intent.getComponent().getClassName());
        EzVizLivePlayerActivity player = TestHost.open(intent);
        // the network reports of the phone restart the stream; the clock runs until it plays
        TestHost.waitWhileTimePasses("the live view to play", () -> player.findViewById(R.id.capture).isEnabled());
        TestHost.waitFor("the live view to play on", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return player.findViewById(R.id.capture).isEnabled()
                    && player.findViewById(R.id.player_status).getVisibility() != View.VISIBLE;
        });
        return player;
    }

    @Test
    public void liveViewPlaysTalksCapturesRecordsAndSetsTheQualityAndFlip() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = CamerasTest.openCameras(mCloud);
        EzVizLivePlayerActivity player = openLiveView(activity);
        View root = player.getWindow().getDecorView();
        // the doorbell has half-duplex talk and flips, but doesn't pan
        assertEquals(View.VISIBLE, player.findViewById(R.id.talk_listen).getVisibility());
        assertEquals(View.VISIBLE, player.findViewById(R.id.flipImage).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.pan_tilt).getVisibility());

        // snapshot: the current frame is saved as a picture
        player.findViewById(R.id.capture).performClick();
        TestHost.waitFor("the snapshot", () -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        File picture = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertTrue(picture.getName().endsWith(".jpg"));
        assertNotNull(BitmapFactory.decodeFile(picture.getPath()));

        // flip
        player.findViewById(R.id.flipImage).performClick();
        TestHost.waitFor("the picture flipped", () -> EzvizCloud.orientation(CamerasTest.FRONT_DOOR_SERIAL).getBoolean("flipped"));

        // quality: Smooth
        player.findViewById(R.id.video_level).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor("the quality set", () -> mCloud.state().getJSONObject("cameras")
                .getJSONObject(CamerasTest.FRONT_DOOR).getInt("videoLevel") == 0);
        TestHost.waitFor("the quality stored", () -> "0".equals(column(CamerasTest.FRONT_DOOR_SERIAL, "video_level")));

        // talk
        player.findViewById(R.id.talk_listen).performClick();
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        TestHost.waitFor("the talk", () -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION);

        // record, then stop: the recording is saved as a video
        player.findViewById(R.id.record).performClick();
        TestHost.waitFor("the recording", () -> player.findViewById(R.id.record_timer).getVisibility() == View.VISIBLE);
        player.findViewById(R.id.record).performClick();
        TestHost.waitWhileTimePasses("the video", () -> {
            for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
                if (path.endsWith(".mp4") && new File(path).length() > 0) {
                    return true;
                }
            }
            return false;
        });
        player.finish();
    }

    /** The doorbell's settings, opened from the gear of its row, once they show its row. */
    static CameraSettingsActivity openSettings(MainActivity activity) throws Exception {
        CamerasTest.row(CamerasTest.cameraList(activity), "Front Door").findViewById(R.id.settings).performClick();
        CameraSettingsActivity settings = TestHost.open(TestHost.next(activity));
        TestHost.waitFor("the settings", () -> TestHost.shows(settings, "Microphone"));
        return settings;
    }

    static TwoStatePreference microphone(CameraSettingsActivity settings) {
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag("camera_settings");
        return fragment.findPreference("camera_microphone");
    }

    @Test
    public void settingsTurnTheMicrophoneOffAndItHolds() throws Exception {
        MainActivity activity = CamerasTest.openCameras(mCloud);
        CameraSettingsActivity settings = openSettings(activity);
        TestHost.waitFor("the microphone on", () -> microphone(settings).isChecked());

        TestHost.tap(settings.getWindow().getDecorView(), "Microphone");
        TestHost.waitFor("the camera's microphone off", () -> !mCloud.state().getJSONObject("cameras")
                .getJSONObject(CamerasTest.FRONT_DOOR).getBoolean("microphone"));
        TestHost.waitFor("the row's microphone off", () -> "0".equals(column(CamerasTest.FRONT_DOOR_SERIAL, "microphone")));
        settings.finish();
        shadowOf(Looper.getMainLooper()).idle();

        // reopened, the setting holds
        CameraSettingsActivity again = openSettings(activity);
        TestHost.waitFor("the microphone shown off", () -> !microphone(again).isChecked());
        assertFalse(microphone(again).isChecked());
    }

    @Test
    public void motionAreaClearedAndSaved() throws Exception {
        MainActivity activity = CamerasTest.openCameras(mCloud);
        CameraSettingsActivity settings = openSettings(activity);
        String title = settings.getString(R.string.pref_camera_motion_detection_area);
        // the screen reads the area the camera's row holds: wait until the cloud's has come
        TestHost.waitFor("the row's stored area", () -> column(CamerasTest.FRONT_DOOR_SERIAL, "detect_area") != null
                && new JSONArray(column(CamerasTest.FRONT_DOOR_SERIAL, "detect_area")).optInt(0, -1) == 7);
        EzvizSettingsTest.openScreen(settings, "motion_detection_settings");
        TestHost.waitFor("the motion area item", () -> TestHost.shows(settings, title));
        TestHost.tap(settings.getWindow().getDecorView(), title);
        Intent intent = TestHost.next(settings);
        assertEquals(RectangularMotionDetectAreaActivity.class.getName(), intent.getComponent().getClassName());
        RectangularMotionDetectAreaActivity area = TestHost.open(intent);
        RectangularMotionDetectionAreaView grid = area.findViewById(R.id.detect_area);
        // the stored area, which the screen loads 100 ms after it resumes: the three left cells of each row
        TestHost.waitWhileTimePasses("the stored area", () -> grid.getAreaMask().length() > 0 && grid.getAreaMask().getInt(0) == 7);

        TestHost.click(area, R.id.options_clear_all);
        assertTrue(area.findViewById(R.id.options_save).isEnabled());
        TestHost.click(area, R.id.options_save);
        TestHost.waitFor("the area saved", () -> new JSONArray(mCloud.state().getJSONObject("cameras")
                .getJSONObject(CamerasTest.FRONT_DOOR).getString("motionDetectionArea")).optInt(0, -1) == 0);
        JSONArray saved = new JSONArray(mCloud.state().getJSONObject("cameras")
                .getJSONObject(CamerasTest.FRONT_DOOR).getString("motionDetectionArea"));
        for (int i = 0; i < saved.length(); i++) {
            assertEquals(0, saved.getInt(i));
        }
        TestHost.waitFor("the row's area", () -> new JSONArray(column(CamerasTest.FRONT_DOOR_SERIAL, "detect_area")).optInt(0, -1) == 0);
        assertFalse(area.findViewById(R.id.options_save).isEnabled());
    }

    @Test
    public void aBadQrCodeShowsItsErrorThenATypedCodeWithAWrongCodeIsRefused() throws Exception {
        MainActivity activity = CamerasTest.openCameras(mCloud);
        CameraListFragment list = CamerasTest.cameraList(activity);
        CamerasTest.row(list, "Front Door");

        // no serial and code in it: nothing starts, the retry/manual dialog tells why
        assertEquals(null, scan(activity, list, "https://example.com/not-a-camera"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.dlg_add_camera_failed_title),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());

        // typed in instead: only capitals, digits and dashes are taken; a 9-character serial asks
        // for a code of 6 letters or more before it can be added
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText serial = input.findViewById(R.id.serial_number);
        EditText code = input.findViewById(R.id.verification_code);
        Button add = input.getButton(DialogInterface.BUTTON_POSITIVE);
        serial.setText(NEW_SERIAL.toLowerCase());
        assertEquals(NEW_SERIAL.substring(1), serial.getText().toString());
        assertFalse(add.isEnabled());
        serial.setText(NEW_SERIAL);
        assertEquals(View.VISIBLE, input.findViewById(R.id.verification_code_wrapper).getVisibility());
        code.setText("ABCDE");
        assertFalse(add.isEnabled());
        // a readable code with the wrong verification code: the cloud refuses it
        code.setText("ABCDEFG");
        assertTrue(add.isEnabled());
        add.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent setup = TestHost.next(activity);
        assertEquals(SetupCameraActivity.class.getName(), setup.getComponent().getClassName());
        SetupCameraActivity screen = TestHost.open(setup);
        waitForStep(screen, ResetCameraStep.class);
        TestHost.click(screen, R.id.wired);
        waitForStep(screen, SetupCameraLanStep.class);
        TestHost.click(screen, R.id.next);
        TestHost.waitFor("the refusal", () -> TestHost.shows(screen, screen.getString(R.string.provision_camera_failed)));
        synchronized (mCloud.state()) {
            assertNotNull(mCloud.state().getJSONObject("factoryCameras").optJSONObject(NEW_SERIAL));
        }
        assertEquals(null, column(NEW_SERIAL, "serial_number"));
    }

    /** The device of the cloud with this serial, once it is there. */
    static JSONObject device(CloudServer cloud, String serial) throws Exception {
        JSONObject[] found = new JSONObject[1];
        TestHost.waitFor("the device " + serial, () -> {
            synchronized (cloud.state()) {
                JSONArray devices = cloud.state().getJSONArray("devices");
                for (int i = 0; i < devices.length(); i++) {
                    if (serial.equals(devices.getJSONObject(i).optString("sn"))) {
                        found[0] = devices.getJSONObject(i);
                    }
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
