/*
 * Drives the signed-in app against a cloud server and a local panel for system 2001, with the
 * phone's Wi-Fi set up so its network is the loopback address alone. One test scans from the
 * network screen, names a device in its details dialog and deletes it, checking both the list and
 * the MAC table. The other stores MAC and IP records for the panel, opens it, and checks that
 * status, arming, disarming and Z-Wave queries travel over the shared LAN socket. It does so by
 * reading the commands the panel received and the cloud's state. Waits poll a condition through
 * TestHost while time passes.
 */
package com.telvilix.network.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.MainActivity;
import com.telvilix.content.IPDevicesTable;
import com.telvilix.content.MACDevicesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.local.lan.NetworkScanner;
import com.telvilix.network.local.lan.SharedLanSocket;
import com.telvilix.network.local.protocols.HelixProtocol;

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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.Callable;

import standin.cloud.CloudServer;
import standin.lan.LanPanel;

/**
 * The home LAN's jobs. The phone's Wi-Fi lease is 127.0.0.1/32, so its network is this machine's
 * loopback address alone: the scan probes nothing else, and the Connect+ panel "Home" on the LAN is
 * the stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLanTest {

    /**
     * Device id of the Home system, used to start the LAN panel, to look up its socket and to
     * query its Z-Wave rows.
     */
    private static final String HOME = "2001";
    /**
     * Typed into the details dialog in the scan test and stored as the panel's MAC record in the
     * LAN test; both tests read rows back by it.
     */
    private static final String HOME_MAC = "00:1A:2B:3C:4D:01";

    private CloudServer mCloud;
    private LanPanel mLanPanel;
    /**
     * Set by logIn, which every test calls before touching the screen.
     */
    private MainActivity mMain;

    @After
    public void tearDown() throws Exception {
        // The shared sockets are shut down before the panel stops; mLanPanel stays null in the
        // scan test, which never starts a panel.
        SharedLanSocket.shutdownAll();
        if (mLanPanel != null) {
            mLanPanel.stop();
        }
        TestHost.stop(mCloud);
        TestHost.forgetReceivers();
    }

    /** The phone is on Wi-Fi with the lease 127.0.0.1/32. */
    private static void joinLoopbackWifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A connected Wi-Fi network is made the active one, so the app sees the phone as being on
        // a LAN.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DhcpInfo lease = new DhcpInfo();
        lease.ipAddress = 0x0100007f; // 127.0.0.1, first byte lowest
        // An all-ones mask makes a /32 network one host wide, so the scan has only the lease's own
        // address to probe.
        lease.netmask = 0xffffffff;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setDhcpInfo(lease);
    }

    private void logIn() throws Exception {
        // The cloud starts and the Wi-Fi lease is set before logging in, so both are in place when
        // the app signs in.
        mCloud = TestHost.start();
        joinLoopbackWifi();
        mMain = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        // logIn returns only once the system list shows "Home".
        await("the systems", () -> TestHost.shows(mMain, "Home"));
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        TestHost.waitWhileTimePasses(what, condition);
    }

    private static AlertDialog dialog() {
        // getLatestDialog still returns the last dialog after it has closed; the showing check
        // lets awaits tell a new dialog from a dismissed one, and anything else gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    private static void press(AlertDialog dialog, int which) {
        // The click runs on the test thread; idling the main looper then runs whatever the
        // button's handler posted, such as closing this dialog or opening the next one.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String manufacturerOf(String mac) {
        // The MAC appended to the table's URI selects its row; null comes back when there is no
        // row, which is how the deletion is checked.
        try (Cursor cursor = mMain.getContentResolver().query(
                android.net.Uri.withAppendedPath(MACDevicesTable.CONTENT_URI, mac), null, null, null, null)) {
            return cursor != null && cursor.moveToFirst()
                    ? cursor.getString(cursor.getColumnIndexOrThrow("manufacturer")) : null;
        }
    }

    @Test
    public void scanFindsTheDevicesWhichAreNamedAndDeleted() throws Exception {
        logIn();
        mMain.onNavigationItemSelected(mMain.getNavigationMenu().findItem(R.id.main_nav_network));
        View root = mMain.getWindow().getDecorView();
        // The host being listed and the scan ending are awaited separately, so the tap below
        // happens on a finished list.
        await("the loopback host listed", () -> TestHost.find(root, "127.0.0.1") != null);
        await("the scan's end", () -> !NetworkScanner.isScanning());

        // the device gets its MAC address, a name and a description; the maker is looked up
        TestHost.tap(root, "127.0.0.1");
        await("the device's details", () -> dialog() != null);
        AlertDialog details = dialog();
        ((EditText) details.findViewById(R.id.device_mac_address)).setText(HOME_MAC);
        ((EditText) details.findViewById(R.id.device_name)).setText("Alarm panel");
        ((EditText) details.findViewById(R.id.device_description)).setText("In the hall closet");
        // The positive button saves the typed MAC, name and description. The maker is looked up
        // from the MAC and written to its row afterwards, which is why it is awaited instead of
        // being read at once.
        press(details, DialogInterface.BUTTON_POSITIVE);
        await("the maker", () -> "Northwind Devices".equals(manufacturerOf(HOME_MAC)));
        await("the named device", () -> TestHost.find(root, "Alarm panel") != null
                && TestHost.find(root, "Northwind Devices") != null && TestHost.find(root, "In the hall closet") != null);

        // deleted, it goes from the list
        TestHost.tap(root, "Alarm panel");
        await("the device's details", () -> dialog() != null);
        // The neutral button asks for deletion; the confirmation dialog that follows is recognised
        // by its message, and its positive button deletes the device.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        await("the confirmation", () -> dialog() != null && TestHost.find(dialog().getWindow().getDecorView(),
                mMain.getString(R.string.dialog_delete_device_confirm_msg)) != null);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await("the device gone", () -> TestHost.find(root, "Alarm panel") == null);
        // Deletion removes the MAC row as well as the list entry, so the maker lookup then finds
        // no row.
        await("its details gone too", () -> manufacturerOf(HOME_MAC) == null);
    }

    @Test
    public void onThePanelsLanTheLinkCarriesTheCommands() throws Exception {
        // a phone with biometrics: disarming asks for the fingerprint
        ((ShadowBiometricManager) Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // Biometrics are switched on before logging in, so the disarm below goes through the
        // fingerprint prompt.
        logIn();
        // The panel is started against the same cloud, so commands it receives over the link show
        // up in the cloud's state.
        mLanPanel = LanPanel.start(mCloud, HOME);
        // an earlier scan found the panel at 127.0.0.1 by its MAC address
        ContentValues mac = new ContentValues();
        // The row id is the MAC with its colons removed, read in base 16: 0A:0B:0C:0D:0E:0F
        // becomes 0x0A0B0C0D0E0F.
        mac.put("_id", Long.parseLong(HOME_MAC.replace(":", ""), 16));
        mac.put("macAddress", HOME_MAC);
        mMain.getContentResolver().insert(MACDevicesTable.CONTENT_URI, mac);
        ContentValues ip = new ContentValues();
        ip.put("ipAddress", "127.0.0.1");
        ip.put("macAddress_fkey", HOME_MAC);
        ip.put("reachable", true);
        mMain.getContentResolver().insert(IPDevicesTable.CONTENT_URI, ip);

        // opening the panel brings the link up: authenticated, it asks for the status
        TestHost.tap(mMain.getWindow().getDecorView(), "Home");
        // Being connected is not enough: the status request reaching the panel shows the link got
        // past authentication and started asking.
        await("the LAN link", () -> SharedLanSocket.getInstance(HOME).isConnected()
                && mLanPanel.commandsReceived().contains(HelixProtocol.PANEL_STATUS));
        await("the status", () -> TestHost.shows(mMain, mMain.getString(R.string.disarmed)));
        // With the link up, the best path for the Home system is the LAN socket.
        assertTrue(CommPathChooser.getBestPath(HOME) instanceof SharedLanSocket);

        // armed away over the link, the panel is armed and the screen says so
        mMain.findViewById(R.id.level4Button).performClick();
        // The screen's armed-away text is awaited first, then the panel's command log and the
        // cloud state are checked; the state is read under the lock it is shared by.
        await("armed away", () -> TestHost.shows(mMain, mMain.getString(R.string.armed_away)));
        assertTrue(mLanPanel.commandsReceived().contains(HelixProtocol.SET_ARMING_LEVEL));
        synchronized (mCloud.state()) {
            assertEquals(4, mCloud.state().getJSONArray("helixPanels").getJSONObject(0)
                    .getJSONObject("status").getInt("armingLevel"));
        }

        // the later commands go out too: disarmed (by the fingerprint), the Front Door bypassed (a cloud command)
        mMain.findViewById(R.id.level1Button).performClick();
        // The disarm waits on the prompt, and the successful authentication lets the command go
        // out.
        await("the biometric prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // After this, the panel's log holds two SET_ARMING_LEVEL commands, the arming and the
        // disarming, which shows both went over the link.
        await("disarmed", () -> TestHost.shows(mMain, mMain.getString(R.string.disarmed)));
        // over the link, as the arming went
        assertEquals(2, java.util.Collections.frequency(mLanPanel.commandsReceived(), HelixProtocol.SET_ARMING_LEVEL));
        // openSecurityScreen posts its work to the main looper; idling runs it before the zone
        // list is searched.
        mMain.openSecurityScreen();
        shadowOf(Looper.getMainLooper()).idle();
        await("the Front Door listed", () -> TestHost.find(mMain.getWindow().getDecorView(), "Front Door") != null);
        View zone = TestHost.find(mMain.getWindow().getDecorView(), "Front Door");
        // Climbs from the "Front Door" label to the first ancestor that holds the zone's options
        // button; there is no stop other than finding it, so a missing button would end in a null
        // parent.
        while (zone.findViewById(R.id.zone_options) == null) {
            zone = (View) zone.getParent();
        }
        zone.findViewById(R.id.zone_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Choosing bypassed from the options menu sends a cloud command, and the first zone of the
        // first panel in the cloud's state is then awaited as bypassed.
        TestHost.pickMenuItem(R.id.bypassed);
        await("the Front Door bypassed", () -> {
            synchronized (mCloud.state()) {
                return mCloud.state().getJSONArray("helixPanels").getJSONObject(0).getJSONArray("zones")
                        .getJSONObject(0).getBoolean("bypassed");
            }
        });

        // a plug joins the panel's Z-Wave network; the devices screen asks the panel over the link
        mCloud.edit(state -> {
            // The node list is created when the panel has none yet, and then the plug, node 9, is
            // added with its types and command classes.
            JSONObject panel = state.getJSONArray("helixPanels").getJSONObject(0);
            if (!panel.has("zwaveNodes")) {
                panel.put("zwaveNodes", new JSONArray());
            }
            panel.getJSONArray("zwaveNodes").put(new JSONObject().put("nodeId", 9).put("name", "Kitchen Plug")
                    .put("basicType", "routingSlave").put("genericType", "switchBinary")
                    .put("specificType", "powerSwitchBinary")
                    .put("commandClasses", new JSONArray().put("basic").put("switchBinary")));
        });
        // Opening the devices screen makes the app ask the panel for its Z-Wave nodes over the
        // link.
        mMain.onNavigationItemSelected(mMain.getNavigationMenu().findItem(R.id.main_nav_devices));
        await("the plug's classes over the link", () -> {
            // The row is matched by the panel's device id and node id 9; its command classes are
            // stored as the text of the JSON array.
            try (Cursor row = mMain.getContentResolver().query(ZWaveDevicesTable.CONTENT_URI, null,
                    "device_id_fkey = ? AND _id = 9", new String[] { HOME }, null)) {
                return row.moveToFirst() && "switchBinary".equals(row.getString(row.getColumnIndexOrThrow("generic_type")))
                        && "[\"basic\",\"switchBinary\"]".equals(row.getString(row.getColumnIndexOrThrow("command_data")));
            }
        });
        // All three Z-Wave queries reached the panel, so the row was filled from the link.
        assertTrue(mLanPanel.commandsReceived().containsAll(java.util.Arrays.asList(HelixProtocol.ZWAVE_NODE_LIST,
                HelixProtocol.ZWAVE_PROTOCOL_INFO, HelixProtocol.ZWAVE_COMMAND_CLASSES)));
    }
}
