/*
 * Drives MainActivity after a full login through TestHost.logIn against a local CloudServer:
 * showing and switching systems, an alarm that comes while the app is in the background, an
 * account without systems, EULA rejection, log out, account sync, settings kept in the cloud,
 * dealer info and the About pages. Most tests change the cloud's JSON state with mCloud.edit and
 * then make the app fetch it, by a pull to refresh or by running a worker through
 * TestHost.runWorker. WorkManager runs nothing by itself here, so work the app enqueued runs only
 * when a test calls runWorker. Navigation goes through select, which calls the drawer handler
 * directly.
 */
package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.SwitchPreference;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixesTable;
import com.telvilix.fragments.AppSettingsFragment;
import com.telvilix.fragments.NoDevicesFragment;
import com.telvilix.fragments.SystemListDialogFragment;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.FormattedSeekBarPreference;
import com.telvilix.workers.AccountSyncWorker;
import com.telvilix.workers.UserPreferencesWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import standin.cloud.CloudServer;
import standin.cloud.HelixPanel;

/** The main screen after login: the systems, the EULA, log out. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set by each test that starts a cloud; tearDown stops it.
     */
    private CloudServer mCloud;

    /**
     * Stops the server even when an assertion failed, so the next test can start its own.
     */
    @After
    public void tearDown() {
        TestHost.stop(mCloud);
    }

    /**
     * Calls the navigation handler with the drawer menu's item, as a tap on that drawer entry
     * does. It then idles the main looper so that fragment transactions and dialogs the handler
     * posted are in place before the caller looks them up.
     */
    static void select(MainActivity main, int id) {
        MenuItem item = main.getNavigationMenu().findItem(id);
        main.onNavigationItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ownerSeesTheSystemsAndSwitchesBetweenThem() throws Exception {
        mCloud = TestHost.start();
        MainActivity main = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);

        // The list shows both systems from the cloud's seeded account.
        TestHost.waitForText(main, "Home");
        assertTrue(TestHost.shows(main, "Cabin"));

        // tap finds the text and climbs to the nearest parent with a click listener, here the list
        // row.
        TestHost.tap(main.getWindow().getDecorView(), "Home");
        TestHost.waitFor("the Home screen", () -> "Home".contentEquals(main.getSupportActionBar().getTitle()));
        // the switcher is offered while the system is connected
        TestHost.waitFor("Home connected", () -> SharedWebSocket.getInstance().isSubscribedToDevice("2001"));

        // The picker is a dialog fragment added under the tag system_picker; its list fills later,
        // so the test waits for Cabin before tapping it.
        select(main, R.id.main_nav_systems);
        SystemListDialogFragment picker = (SystemListDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("system_picker");
        assertNotNull(picker);
        TestHost.waitFor("Cabin in the switcher", () -> TestHost.find(picker.getDialog().getWindow().getDecorView(), "Cabin") != null);
        TestHost.tap(picker.getDialog().getWindow().getDecorView(), "Cabin");
        TestHost.waitFor("the Cabin screen", () -> "Cabin".contentEquals(main.getSupportActionBar().getTitle()));

        // Settings over the cameras show the system's name; Back shows the cameras' title, with no subtitle
        select(main, R.id.main_nav_cameras);
        select(main, R.id.main_nav_settings);
        // Settings opened over the cameras takes the selected system's name as its title.
        assertEquals("Cabin", String.valueOf(main.getSupportActionBar().getTitle()));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back pops Settings, and the cameras' title returns with no subtitle left over from
        // Settings.
        assertEquals(main.getString(R.string.cameras), String.valueOf(main.getSupportActionBar().getTitle()));
        assertNull(main.getSupportActionBar().getSubtitle());
    }

    @Test
    public void anAlarmOnAnotherSystemWhileTheAppIsAwayLeavesItRunning() throws Exception {
        mCloud = TestHost.start();
        MainActivity main = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        TestHost.waitForText(main, "Home");
        TestHost.tap(main.getWindow().getDecorView(), "Home");
        // The stored status in the content provider is the signal that the app has loaded Home's
        // state, not just its name.
        TestHost.waitFor("Home's status", () -> "No Alarm".equals(homeAlarm(main)));

        // the user goes on to Cabin, then leaves the app
        select(main, R.id.main_nav_systems);
        SystemListDialogFragment picker = (SystemListDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("system_picker");
        TestHost.waitFor("Cabin in the switcher", () -> TestHost.find(picker.getDialog().getWindow().getDecorView(), "Cabin") != null);
        TestHost.tap(picker.getDialog().getWindow().getDecorView(), "Cabin");
        TestHost.waitFor("the Cabin screen", () -> "Cabin".contentEquals(main.getSupportActionBar().getTitle()));
        // background pauses and stops the screen and lets the clock run one second, as when the
        // user leaves the app.
        TestHost.background(main);

        // meanwhile Home goes into alarm; the app gets it and is still there when the user comes back
        boolean[] heard = new boolean[1];
        // A one-element array lets the anonymous receiver report to the test; the receiver listens
        // for the local broadcast the app sends when an alarm arrives.
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard[0] = true;
            }
        };
        LocalBroadcastManager.getInstance(main).registerReceiver(listener, new IntentFilter("ACTION_ALARM_RECEIVED"));
        // The cloud raises an alarm on Home, the system with id 2001, while Cabin is selected and
        // the screen is stopped.
        HelixPanel.triggerAlarm(mCloud, "2001", 0);
        TestHost.waitFor("the app told of Home's alarm", () -> heard[0]);
        // Unregistering matters because the local broadcast manager is one per process and would
        // keep this receiver after the test.
        LocalBroadcastManager.getInstance(main).unregisterReceiver(listener);
        TestHost.foreground(main);
        // Coming back must find the same screen still running, not finishing.
        assertFalse(main.isFinishing());
    }

    /**
     * Reads only the alarm_type column of Home's row, by appending its id to the systems URI. It
     * returns null if the query gives no cursor or no row; try-with-resources closes the cursor.
     */
    private static String homeAlarm(MainActivity main) {
        try (Cursor cursor = main.getContentResolver().query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, "2001"),
                new String[] {"alarm_type"}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void anAccountWithoutSystemsShowsNoDevicesWithItsRetry() throws Exception {
        mCloud = TestHost.start();
        // Clearing the devices before login gives the account no systems from the first sync on.
        mCloud.edit(state -> state.put("devices", new JSONArray()));
        MainActivity main = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);

        TestHost.waitFor("the no-devices screen", () ->
                main.getSupportFragmentManager().findFragmentById(R.id.main_frame) instanceof NoDevicesFragment);
        Fragment noDevices = main.getSupportFragmentManager().findFragmentById(R.id.main_frame);
        // A sync recorded just now means that shouldUISyncWithCloud being true at the end comes
        // from the retry.
        Persistence.saveLastSyncTime(System.currentTimeMillis());

        // Retry sends the user back to the splash screen and marks the UI as due to sync with the
        // cloud again.
        noDevices.requireView().findViewById(R.id.retry).performClick();
        assertEquals(SplashActivity.class.getName(), TestHost.next(main).getComponent().getClassName());
        assertTrue(Persistence.shouldUISyncWithCloud());
    }

    @Test
    public void rejectingTheEulaReturnsToLogin() throws Exception {
        mCloud = TestHost.start();
        LoginActivity login = TestHost.open(LoginActivity.class);
        // signIn is used instead of logIn, which would accept the EULA.
        LoginTest.signIn(login, TestHost.OWNER, TestHost.OWNER_PASSWORD);
        EulaActivity eula = TestHost.open(TestHost.next(login));

        TestHost.click(eula, R.id.reject);
        Intent next = TestHost.next(eula);
        // Rejecting returns to Login, keeps the EULA unaccepted and drops the refreshable token,
        // so the next start asks again.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(Persistence.getEulaAccepted());
        assertFalse(SharedHttpClient.getInstance().getToken().isRefreshable());
    }

    @Test
    public void logOutReturnsToLogin() throws Exception {
        mCloud = TestHost.start();
        MainActivity main = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        TestHost.waitForText(main, "Home");

        // Log out must end the session both ways: no refreshable token and no open web socket.
        select(main, R.id.main_nav_log_out);
        Intent next = TestHost.next(main);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(SharedHttpClient.getInstance().getToken().isRefreshable());
        assertFalse(SharedWebSocket.getInstance().isConnected());
    }

    @Test
    public void accountSyncBringsTheSystemsAndARenamedOne() throws Exception {
        mCloud = TestHost.start();
        MainActivity main = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        TestHost.waitForText(main, "Home");

        // the workers the main screen starts
        WorkManager work = WorkManager.getInstance(main);
        // Each of the three unique work names has at least one entry once the main screen has
        // opened.
        for (String name : new String[] {"AccountSyncWorker", "FcmRegistrationWorker", "UserPreferencesWorker"}) {
            assertFalse(name, work.getWorkInfosForUniqueWork(name).get().isEmpty());
        }

        // renamed on the cloud, it shows under its new name after a pull to refresh
        mCloud.edit(state -> mCloud.find("devices", "2001").put("friendlyName", "Lake House"));
        // The systems list is the fragment tagged systems; onRefresh is what a pull to refresh
        // calls.
        SystemListDialogFragment list = (SystemListDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("systems");
        list.onRefresh();
        TestHost.waitForText(main, "Lake House");
        // The old name is gone as well, so the row was replaced, not added.
        assertFalse(TestHost.shows(main, "Home"));
    }

    @Test
    public void settingsGoToTheCloudAndComeBackFromIt() throws Exception {
        mCloud = TestHost.start();
        MainActivity main = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        TestHost.waitForText(main, "Home");

        select(main, R.id.main_nav_settings);
        AppSettingsFragment settings = (AppSettingsFragment) main.getSupportFragmentManager().findFragmentByTag("settings");
        FormattedSeekBarPreference duration = settings.findPreference("background_duration");
        SwitchPreference onResume = settings.findPreference("validate_on_resume");

        // the owner slides the background time to 30 s, for just them
        assertTrue(duration.callChangeListener(30));
        duration.setValue(30);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Polls the cloud's per-user preferences for the owner (id 1001), locking the state object
        // while reading because the server changes it on its own threads.
        TestHost.waitFor("the cloud to keep 30 s", () -> {
            synchronized (mCloud.state()) {
                JSONObject own = mCloud.state().getJSONObject("preferences").getJSONObject("users").optJSONObject("1001");
                return own != null && own.optInt("background_duration") == 30;
            }
        });
        // The same value is also kept on the device.
        assertEquals(30, Persistence.getBackgroundDuration());

        // set for the whole account elsewhere, it comes back with the next pull of the preferences
        assertFalse(onResume.isChecked());
        // Account-wide preferences are keyed by the user id under account; the app sees them only
        // at its next pull.
        mCloud.edit(state -> state.getJSONObject("preferences").getJSONObject("account")
                .put("1001", new JSONObject().put("validate_on_resume", true)));
        // Runs the preferences worker now; its result reaches the switch through the main looper,
        // so the test then waits.
        TestHost.runWorker(UserPreferencesWorker.class);
        TestHost.waitFor("the switch to turn on", onResume::isChecked);
        assertTrue(Persistence.getValidateOnResume());
    }

    @Test
    public void dealerInfoShowsTheDealersContactsAndColours() throws Exception {
        mCloud = TestHost.start();
        MainActivity main = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        TestHost.waitForText(main, "Home");
        // Remote Config turns the dealer's colours on
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("dynamic_branding", true));

        // The colour from the resources, read before any dealer branding arrives.
        int resourceColour = Branding.getInstance().getPrimaryColor();
        select(main, R.id.main_nav_dealer);
        // the first account sync after login brings the dealer's branding
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(main).getWorkInfosForUniqueWork("AccountSyncWorker")
                .get().get(0).getState());
        assertEquals(ListenableWorker.Result.success(), TestHost.runWorker(AccountSyncWorker.class));
        // The dealer's name, contact, phone and e-mail come from that sync, and the primary colour
        // is no longer the resource one.
        TestHost.waitForText(main, "Northwind Security Services");
        assertTrue(TestHost.shows(main, "Dana Dealer"));
        assertTrue(TestHost.shows(main, "+15415550199"));
        assertTrue(TestHost.shows(main, "support@northwind.example"));
        assertNotEquals(resourceColour, Branding.getInstance().getPrimaryColor());
    }

    @Test
    public void aboutShowsTheEulaAndPrivacyPages() throws Exception {
        mCloud = TestHost.start();
        MainActivity main = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        TestHost.waitForText(main, "Home");

        select(main, R.id.main_nav_about);
        Intent intent = TestHost.next(main);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        // (the manifest gives the screen its theme without an action bar)
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class, intent);
        controller.get().setTheme(R.style.AppTheme_NoActionBar);
        AboutActivity about = controller.setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager2 pager = about.findViewById(R.id.view_pager);

        // Jumps straight to the page with no smooth scroll; idling lets the pager create that
        // page's fragment.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Each page loads the URL that Remote Config gives under its key.
        assertEquals(FirebaseRemoteConfig.getInstance().getString("url_eula"), pageUrl(about, 1));
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FirebaseRemoteConfig.getInstance().getString("url_privacy"), pageUrl(about, 2));
    }

    /**
     * Finds a page by the tag ViewPager2's FragmentStateAdapter gives it, "f" followed by the item
     * id, which with default ids is the position. It returns the URL the page's web view last
     * loaded.
     */
    private static String pageUrl(AboutActivity about, int page) {
        Fragment fragment = about.getSupportFragmentManager().findFragmentByTag("f" + page);
        WebView webView = fragment.requireView().findViewById(R.id.webview);
        return shadowOf(webView).getLastLoadedUrl();
    }
}
