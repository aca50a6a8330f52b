package com.telvilix.fragments.cameras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.SetupCameraActivity;
import com.norromex.setup.BTSetupImpl;
import com.norromex.setup.support.BluetoothLeService;
import com.telvilix.fragments.cameras.jsw.JSWConfigureCameraStep;
import com.telvilix.fragments.cameras.jsw.JSWProvisionCameraStep;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudServer;
import standin.jsw.JswBleCamera;
import standin.jsw.JswCamera;
import standin.jsw.JswCameras;

/**
 * Adding a JSW camera from its QR code: wired (the app sets the camera's password over P2P) and
 * over Bluetooth (the app finds the camera, hands it the Wi-Fi and its password, and waits for it
 * on the network); both register and name it. Then the Bluetooth set-up's rule that the camera
 * must come online: one that does not join the network is not confirmed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class JswSetupTest {

    /** The boxed JSW cameras of the seed (stubs/standin/cloud/seed.json, "factoryCameras"). */
    static final String WIRED_SERIAL = "DGAX-300007-MNPQR";
    static final String BLUETOOTH_SERIAL = "DGAX-300008-RSTUV";
    /** The password a JSW camera leaves its box with (the app's code logs in with it). */
    static final String FACTORY_PASSWORD = "123456";

    private CloudServer mCloud;
    private CameraListFragment mList;
    private SetupCameraActivity mScreen;
    private String mPassword;

    @Before
    public void setUp() throws Exception {
        CamerasTest.newProcess();
        mCloud = TestHost.start();
        // a new process has no Bluetooth set-up yet
        Field setup = BTSetupImpl.class.getDeclaredField("sInstance");
        setup.setAccessible(true);
        setup.set(null, null);
        // the phone has Bluetooth LE (the list asks before it sets up a JSW camera)
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() throws Exception {
        TestHost.stop(mCloud);
        CamerasTest.newProcess();
    }

    static JSONObject device(CloudServer cloud, String serial) throws Exception {
        JSONArray devices = cloud.state().getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (serial.equals(devices.getJSONObject(i).optString("sn"))) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    /** From the registered camera's provision screen: the user names it and the list shows it. */
    void nameIt(SetupCameraActivity screen, CameraListFragment list, String serial, String name) throws Exception {
        TestHost.waitFor("the camera registered", () -> TestHost.shows(screen, screen.getString(R.string.provision_complete)));
        TestHost.tap(screen.getWindow().getDecorView(), screen.getString(R.string.next_step));
        EzvizCamerasTest.waitForStep(screen, NameCameraStep.class);
        TestHost.type(screen, R.id.text_input_box, name);
        TestHost.click(screen, R.id.save_name);
        TestHost.waitFor("the name saved", () -> TestHost.shows(screen, screen.getString(R.string.setting_camera_name_success)));
        TestHost.tap(screen.getWindow().getDecorView(), screen.getString(R.string.keypad_done));
        assertTrue(screen.isFinishing());
        assertEquals(name, device(mCloud, serial).getString("friendlyName"));
        CamerasTest.row(list, name);
    }

    @Test
    public void addAJswCameraWired() throws Exception {
        MainActivity activity = CamerasTest.openCameras(mCloud);
        CameraListFragment list = CamerasTest.cameraList(activity);
        CamerasTest.row(list, "Garage");

        // the user plugs the camera into the router and scans its code
        JswCamera camera = JswCameras.add(new JswCamera(WIRED_SERIAL, FACTORY_PASSWORD));
        camera.setOnline(true);
        Intent setup = EzvizCamerasTest.scan(activity, list, WIRED_SERIAL);
        assertEquals(SetupCameraActivity.class.getName(), setup.getComponent().getClassName());
        String password = setup.getStringExtra("qr_string").split("\\s+")[2];
        SetupCameraActivity screen = TestHost.open(setup);

        // wired: the app logs in with the factory password and gives the camera its own
        EzvizCamerasTest.waitForStep(screen, ResetCameraStep.class);
        TestHost.click(screen, R.id.wired);
        EzvizCamerasTest.waitForStep(screen, SetupCameraLanStep.class);
        TestHost.waitFor("the camera's new password", () -> password.equals(camera.getPassword()));
        TestHost.click(screen, R.id.next);
        EzvizCamerasTest.waitForStep(screen, JSWProvisionCameraStep.class);

        // registered with the cloud under the password the camera now has; named; listed
        nameIt(screen, list, WIRED_SERIAL, "Porch");
        assertEquals(password, device(mCloud, WIRED_SERIAL).getString("verificationCode"));
    }

    /** Robolectric's scanner matches nothing with an empty filter list; the platform takes it as no filter. */
    @Implements(BluetoothLeScanner.class)
    public static class ShadowScannerAsPlatform extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters == null || filters.isEmpty() ? null : filters, settings, callback);
        }
    }

    /**
     * The phone's radio and the camera in its box next to it: the camera advertises, and a GATT
     * connection to its address reaches it.
     */
    static JswBleCamera cameraNearby(String serial, Map<String, String> networks) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        JswBleCamera camera = new JswBleCamera(serial, FACTORY_PASSWORD, "00:1A:7D:DA:71:13", networks);
        BluetoothDevice device = adapter.getRemoteDevice(camera.getAddress());
        shadowOf(device).setName(camera.getName());
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt link = shadowOf(gatt);
            link.setGattCallback(camera.answer(link.getGattCallback()));
            link.addDiscoverableService(camera.getService());
            camera.connected();
            new Handler(Looper.getMainLooper()).post(() -> link.notifyConnection(camera.getAddress()));
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(camera.getAdvertisement()), -50, 0));
        // the system binds the app's Bluetooth service when asked (Robolectric starts no service),
        // and an unbind tells the app nothing (Robolectric reports the service gone by default)
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Intent bind = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(bind));
        return camera;
    }

    /** The camera in its box sees the home network and the neighbours'. */
    static Map<String, String> networks() {
        Map<String, String> networks = new LinkedHashMap<>();
        networks.put("HomeNet", "home-wifi-pass");
        networks.put("Neighbours", "not-ours-1");
        return networks;
    }

    /**
     * From the list's add button to the Bluetooth set-up, up to the dialog that lists the networks
     * the camera sees. Keeps the list, the set-up screen and the password the app made for the camera.
     */
    AlertDialog toTheCamerasNetworks() throws Exception {
        // the user allowed location and nearby devices
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = CamerasTest.openCameras(mCloud);
        mList = CamerasTest.cameraList(activity);
        CamerasTest.row(mList, "Garage");

        Intent setup = EzvizCamerasTest.scan(activity, mList, BLUETOOTH_SERIAL);
        mPassword = setup.getStringExtra("qr_string").split("\\s+")[2];
        mScreen = TestHost.open(setup);
        EzvizCamerasTest.waitForStep(mScreen, ResetCameraStep.class);
        // Wi-Fi: the step asks Google Play services for the location settings, which Robolectric
        // lacks, so no answer comes; the test goes on where the step goes when the settings are right
        TestHost.click(mScreen, R.id.wifi);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(EzvizCamerasTest.step(mScreen) instanceof ResetCameraStep);
        Method next = ResetCameraStep.class.getDeclaredMethod("gotoNextStep");
        next.setAccessible(true);
        next.invoke(EzvizCamerasTest.step(mScreen));
        EzvizCamerasTest.waitForStep(mScreen, JSWConfigureCameraStep.class);

        // the app finds the camera, connects and lists the networks the camera sees
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        AlertDialog[] dialog = new AlertDialog[1];
        TestHost.waitFor("the camera's networks", () -> {
            dialog[0] = ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
            return dialog[0] != null && dialog[0].isShowing() && dialog[0].getListView() != null
                    && dialog[0].getListView().getCount() == 2;
        });
        return dialog[0];
    }

    /** The user picks the network and types its password. */
    static void join(AlertDialog networks, int which, String password) {
        networks.getListView().performItemClick(null, which, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog passwordDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) passwordDialog.findViewById(R.id.password)).setText(password);
        passwordDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    @Config(shadows = ShadowScannerAsPlatform.class)
    public void addAJswCameraOverBluetooth() throws Exception {
        JswBleCamera camera = cameraNearby(BLUETOOTH_SERIAL, networks());
        join(toTheCamerasNetworks(), 0, "home-wifi-pass");

        // the camera joins the network, takes its password and restarts; the app finds it there
        TestHost.waitFor("the camera on the network", () -> "HomeNet".equals(camera.getSsid())
                && mPassword.equals(camera.getPassword()) && camera.getRestarts() == 1);
        // the app looks for it on the network 10 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        TestHost.waitFor("the camera online", () -> TestHost.shows(mScreen, mScreen.getString(R.string.wifi_setup_complete)));
        TestHost.tap(mScreen.getWindow().getDecorView(), mScreen.getString(R.string.next_step));
        EzvizCamerasTest.waitForStep(mScreen, JSWProvisionCameraStep.class);

        nameIt(mScreen, mList, BLUETOOTH_SERIAL, "Side Gate");
        assertEquals(mPassword, device(mCloud, BLUETOOTH_SERIAL).getString("verificationCode"));
    }

    @Test
    @Config(shadows = ShadowScannerAsPlatform.class)
    public void aCameraThatDoesNotJoinTheNetworkIsNotConfirmed() throws Exception {
        JswBleCamera camera = cameraNearby(BLUETOOTH_SERIAL, networks());
        join(toTheCamerasNetworks(), 0, "wrong-pass-9");

        // the camera stays off the network and keeps its password; when the attempt's time is up
        // the screen says so and offers to go on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        TestHost.waitFor("the attempt's end", () -> TestHost.shows(mScreen, mScreen.getString(R.string.wifi_setup_not_confirmed)));
        assertNull(camera.getSsid());
        assertEquals(FACTORY_PASSWORD, camera.getPassword());
        assertNull(JswCameras.find(BLUETOOTH_SERIAL));
        assertEquals(View.VISIBLE, mScreen.findViewById(R.id.proceed).getVisibility());
    }
}
