/*
 * Robolectric tests for the older panel screens, driven through a local CloudServer: each test
 * logs a keyholder into MainActivity, taps a system in the list and checks the panel fragment that
 * replaces the main frame. mCloud and mMain are set by logIn and shared by the helpers; open logs
 * in only if no activity exists yet, so a test that must install a cloud route first calls logIn
 * itself, then routes, then opens. Every wait goes through TestHost.waitWhileTimePasses, which
 * polls a condition while time passes. tearDown stops the server and forgets receivers after each
 * test.
 */
package com.telvilix.fragments.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.NotificationsActivity;
import com.telvilix.content.BrandingTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.fragments.panels.helix.BatFirePanelFragment;
import com.telvilix.fragments.panels.honeywell.HoneywellPanelFragment;
import com.telvilix.workers.AccountSyncWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.cloud.CloudServer;

/**
 * The legacy panel screens around the keypads: the BAT fire and unsupported screens, the event log
 * tab and the settings tab, through the keyholder's systems of the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {

    private CloudServer mCloud;
    private MainActivity mMain;

    @After
    public void tearDown() throws Exception {
        // Runs after each test, whether it logged in or not, so the next test starts with no
        // server or receivers left over.
        TestHost.stop(mCloud);
        TestHost.forgetReceivers();
    }

    private void logIn() throws Exception {
        mCloud = TestHost.start();
        // The keyholder's credentials live in LegacyPanelsTest, so both classes log in as the same
        // account.
        mMain = TestHost.logIn(LegacyPanelsTest.KEYHOLDER, LegacyPanelsTest.KEYHOLDER_PASSWORD);
        // "Barn" is one of the keyholder's systems; once it is shown, the system list has loaded
        // and taps can find rows.
        await("the systems", () -> TestHost.shows(mMain, "Barn"));
    }

    private void open(String system, Class<? extends Fragment> screen) throws Exception {
        if (mMain == null) {
            logIn();
        }
        // The row may be off screen in the list, and TestHost.tap finds views by their text, so
        // the list is scrolled to the system first.
        LegacyPanelsTest.scrollTo(mMain, system);
        TestHost.tap(mMain.getWindow().getDecorView(), system);
        // The wait passes only when the fragment in the main frame is an instance of the expected
        // class, so a wrong panel type never satisfies it.
        await(screen.getSimpleName(), () -> screen.isInstance(panel()));
    }

    private Fragment panel() {
        // The panel screens replace the fragment in R.id.main_frame, so this returns whichever
        // screen is current, or null before any is shown.
        return mMain.getSupportFragmentManager().findFragmentById(R.id.main_frame);
    }

    private void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        TestHost.waitWhileTimePasses(what, condition);
    }

    /** Taps a tab of the panel's bottom navigation. */
    private void tab(int id) {
        mMain.findViewById(id).performClick();
        // The click only queues the fragment transaction; idling the main looper runs it before
        // the test looks at the tab.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shows(String text) {
        return TestHost.shows(mMain, text);
    }

    @Test
    public void aBatFirePanelOpensItsOwnScreen() throws Exception {
        logIn();
        // the panel's definition, on the Helix channel, names its keypad
        await("the fire panel's keypad kind", () -> {
            // Queries the Helix row whose id is appended to the content URI; the
            // try-with-resources closes the cursor on every poll.
            try (Cursor helix = mMain.getContentResolver().query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, "2009"),
                    new String[] { "sub_panel_type" }, null, null, null)) {
                // Returns false while the row is missing or its keypad kind is not yet written, so
                // the wait keeps polling rather than failing.
                return helix != null && helix.moveToFirst() && "HW".equals(helix.getString(0));
            }
        });
        open("Office Fire", BatFirePanelFragment.class);
        assertTrue(mMain.findViewById(R.id.bottom_navigation).isShown());
        // getTitle returns a CharSequence, so it is turned into a String before the compare.
        assertEquals("Office Fire", String.valueOf(mMain.getSupportActionBar().getTitle()));
        // its status tab shows that keypad's display
        await("the fire panel's display", () -> mMain.findViewById(R.id.line_1) != null
                && "System Normal".contentEquals(((TextView) mMain.findViewById(R.id.line_1)).getText()));
    }

    @Test
    public void anUnsupportedPanelShowsTheDealersContacts() throws Exception {
        logIn();
        // the account's sync the app queued at login brings the dealer's branding
        TestHost.runWorker(AccountSyncWorker.class);
        try (Cursor branding = mMain.getContentResolver().query(BrandingTable.CONTENT_URI, null, null, null, null)) {
            assertTrue(branding.moveToFirst());
            // getColumnIndexOrThrow throws if the table has no long_name column, so a schema
            // change fails here with a clear error.
            assertEquals("Northwind Security Services", branding.getString(branding.getColumnIndexOrThrow("long_name")));
        }
        open("Boathouse", UnsupportedPanelFragment.class);
        await("the dealer's contacts", () -> {
            // The contact view holds the dealer's name, phone and support address in one text, so
            // the wait checks that all three are contained in it.
            String contact = String.valueOf(((TextView) mMain.findViewById(R.id.dealer_contact)).getText());
            return contact.contains("Northwind Security Services") && contact.contains("+15415550199")
                    && contact.contains("https://support.northwind.example");
        });
        // The expected text is the instructions string formatted with the app's name, so it
        // follows both resources in every locale.
        assertEquals(mMain.getString(R.string.unsupported_device_instructions, mMain.getString(R.string.app_name)),
                String.valueOf(((TextView) mMain.findViewById(R.id.unsupported)).getText()));
    }

    @Test
    public void theEventsTabListsThePanelsEvents() throws Exception {
        open("Shop", HoneywellPanelFragment.class);
        tab(R.id.view_events);
        await("the events", () -> shows("Armed away") && shows("Disarmed"));
        // back returns to the status tab
        mMain.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        await("the status tab", () -> mMain.findViewById(R.id.line_1) != null);
    }

    @Test
    public void anEmptyLogEndsItsRefreshAndLoadsQuietlyAfterTheTabIsLeft() throws Exception {
        // Shop's log is empty; its answers wait until the test lets them go
        CountDownLatch release = new CountDownLatch(1);
        // Counts the requests the route below has answered; the test waits on this count instead
        // of on the screen.
        AtomicInteger answered = new AtomicInteger();
        logIn();
        // The route answers Shop's event requests; each call blocks on the latch for up to 20
        // seconds, so the answer cannot arrive before the test has left the tab.
        mCloud.route("GET", "/api/v1/devices/2005/events", request -> {
            release.await(20, TimeUnit.SECONDS);
            answered.incrementAndGet();
            return new JSONObject().put("data", new JSONArray());
        });
        open("Shop", HoneywellPanelFragment.class);

        // the tab is left while its first page still loads; the answers then come to a closed screen
        tab(R.id.view_events);
        // Switching to settings while the first load is still held makes its answer come back to
        // an events screen that is no longer shown.
        tab(R.id.view_settings);
        // Lets every held request answer at once with an empty data array.
        release.countDown();
        // At least two answered calls must be seen before the test goes on, so it does not look at
        // the screen while answers are still in flight.
        await("the loads answered", () -> answered.get() >= 2);
        await("the settings tab", () -> panel().getChildFragmentManager().findFragmentByTag("settings") != null);

        // pulled to refresh, the empty log stops the spinner
        tab(R.id.view_events);
        await("the events tab", () -> panel().getChildFragmentManager().findFragmentByTag("events") != null
                && panel().getChildFragmentManager().findFragmentByTag("events").getView() != null);
        SwipeRefreshLayout swipe = panel().getChildFragmentManager().findFragmentByTag("events")
                .getView().findViewById(R.id.swiperefresh);
        // The spinner is set by hand and onRefresh is called directly, as a pull-down gesture
        // would do, since no touch is sent.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) panel().getChildFragmentManager().findFragmentByTag("events")).onRefresh();
        // The empty answer must turn the spinner off; if it stayed on, this wait would time out.
        await("the spinner stopped", () -> !swipe.isRefreshing());
    }

    @Test
    public void theSettingsTabRenamesThePanelAndOpensItsNotifications() throws Exception {
        open("Shop", HoneywellPanelFragment.class);
        tab(R.id.view_settings);
        // renaming is offered once the panel is online and connected
        await("rename on", () -> {
            View title = TestHost.find(mMain.getWindow().getDecorView(), "Rename panel");
            // Rename is found by its label and must be enabled; it stays disabled until the panel
            // reports that it is online and connected.
            return title != null && title.isEnabled();
        });
        TestHost.tap(mMain.getWindow().getDecorView(), "Rename panel");
        // The rename dialog is the last one Robolectric saw shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.text_input_box);
        assertEquals("Shop", name.getText().toString());
        // The spaces around the name are there on purpose: the cloud must end up with the trimmed
        // "Workshop", so the app is expected to trim " Workshop ".
        name.setText(" Workshop ");
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await("renamed in the cloud", () -> {
            // The cloud's state is read while holding the lock on its state object, as every read
            // of it in these tests does.
            synchronized (mCloud.state()) {
                return "Workshop".equals(mCloud.find("devices", "2005").getString("friendlyName"));
            }
        });
        await("the new title", () -> "Workshop".contentEquals(mMain.getSupportActionBar().getTitle()));

        TestHost.tap(mMain.getWindow().getDecorView(), "Notifications");
        // Robolectric records the intent instead of starting NotificationsActivity; the test
        // checks its target class and the device id extra.
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        assertEquals(NotificationsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2005", intent.getStringExtra("EXTRA_DEVICE_ID"));
    }
}
