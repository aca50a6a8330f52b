package com.telvilix.fragments.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.MainActivity;
import com.telvilix.fragments.panels.concord.ConcordPanelFragment;
import com.telvilix.fragments.panels.dsc.DscPanelFragment;
import com.telvilix.fragments.panels.honeywell.HoneywellPanelFragment;
import com.telvilix.fragments.panels.networx.NetworxPanelFragment;
import com.telvilix.fragments.panels.usig.UsigPanelFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.cloud.CloudServer;

/**
 * The legacy panels, one per kind, through their keypads: the seeded owner's DSC "Cabin" (code 1234)
 * and the keyholder's Honeywell "Shop" (2468), Networx "Barn" (1357), USIG "Studio" and Concord
 * "Warehouse" (9876) of the cloud stand-in (stubs/standin/cloud/LegacyKeypads.java).
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyPanelsTest {

    /**
     * Used for the Shop, Barn, Studio and Warehouse systems; Cabin is opened with the owner's
     * login.
     */
    static final String KEYHOLDER = "keyholder";
    static final String KEYHOLDER_PASSWORD = "keyholder-pass-4";

    /**
     * Set only by open, so tearDown relies on each test having called open first.
     */
    private CloudServer mCloud;
    private MainActivity mMain;

    /**
     * Stops that test's server and calls TestHost.forgetReceivers so the next test logs in afresh.
     */
    @After
    public void tearDown() throws Exception {
        TestHost.stop(mCloud);
        TestHost.forgetReceivers();
    }

    /** Logs in, picks the system from the systems list and waits for its panel screen. */
    private void open(String user, String password, String system, Class<? extends Fragment> screen) throws Exception {
        mCloud = TestHost.start();
        mMain = TestHost.logIn(user, password);
        // Either name showing is taken as the list having loaded. This covers the owner's list and
        // the keyholder's with one check.
        await("the systems", () -> TestHost.shows(mMain, "Cabin") || TestHost.shows(mMain, "Barn"));
        // Tapping finds the system by shown text, so the row has to be scrolled into view first.
        scrollTo(mMain, system);
        TestHost.tap(mMain.getWindow().getDecorView(), system);
        await(screen.getSimpleName(), () -> screen.isInstance(
                mMain.getSupportFragmentManager().findFragmentById(R.id.main_frame)));
    }

    /** Scrolls the systems list down to the system, as a user does on a small screen. */
    static void scrollTo(MainActivity main, String system) throws Exception {
        // The first shown RecyclerView under the decor view is taken as the systems list.
        RecyclerView list = findList(main.getWindow().getDecorView());
        TestHost.waitWhileTimePasses("\"" + system + "\" listed", () -> {
            // Sweeps positions from 0 up to the adapter's count, stopping as soon as the name
            // shows, and idles after each scroll so the new rows are bound. If the name never
            // shows, for instance because the list is still loading, the surrounding wait repeats
            // the whole sweep.
            for (int i = 0; i < list.getAdapter().getItemCount() && !TestHost.shows(main, system); i++) {
                list.scrollToPosition(i);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return TestHost.shows(main, system);
        });
    }

    /**
     * Same depth-first search as a view finder. It returns the first RecyclerView that isShown, or
     * null when there is none.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView && view.isShown()) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A wait that fails with an AssertionError prints the panel model and whether the shared
     * socket is connected, then rethrows the same error, so the test still fails.
     */
    private void await(String what, Callable<Boolean> condition) throws Exception {
        try {
            TestHost.waitWhileTimePasses(what, condition);
        } catch (AssertionError e) {
            // The state is locked because the server may be editing it while it is printed.
            synchronized (mCloud.state()) {
                System.out.println("PANELS: " + mCloud.state().optJSONArray("legacyPanels"));
            }
            System.out.println("SOCKET connected " + com.telvilix.network.remote.SharedWebSocket.getInstance().isConnected());
            throw e;
        }
    }

    /**
     * String.valueOf turns a null text into "null" instead of throwing, so comparisons simply
     * fail.
     */
    private String text(int id) {
        return String.valueOf(((TextView) mMain.findViewById(id)).getText());
    }

    /**
     * LEDs are CompoundButtons; checked is read as lit.
     */
    private boolean lit(int id) {
        return ((CompoundButton) mMain.findViewById(id)).isChecked();
    }

    /** Presses the keys once the keypad takes presses (the panel is online and connected). */
    private void press(int... keys) throws Exception {
        // Only the first key's enabled state is awaited; the remaining keys are pressed right
        // after. An empty keys array fails on keys[0].
        await("the keypad on", () -> mMain.findViewById(keys[0]).isEnabled());
        for (int key : keys) {
            mMain.findViewById(key).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Indexed by digit value, so DIGITS[7] is button7.
     */
    private static final int[] DIGITS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
            R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

    /**
     * c - '0' maps '0'..'9' to 0..9. For example, "1357" presses button1, button3, button5 and
     * button7, each through press, so each waits for the keypad to be on. Any other character
     * indexes outside DIGITS.
     */
    private void type(String digits) throws Exception {
        for (char c : digits.toCharArray()) {
            press(DIGITS[c - '0']);
        }
    }

    /** The stand-in's keypad model of the panel. */
    private JSONObject panel(String deviceId) {
        // Returns the live object from the state, not a copy, so callers read it under the same
        // lock, as arming does. Java locks are reentrant, so taking it again there is fine. No
        // matching deviceId throws an AssertionError.
        synchronized (mCloud.state()) {
            JSONArray panels = mCloud.state().optJSONArray("legacyPanels");
            for (int i = 0; i < panels.length(); i++) {
                if (panels.optJSONObject(i).optString("deviceId").equals(deviceId)) {
                    return panels.optJSONObject(i);
                }
            }
            throw new AssertionError("no panel " + deviceId);
        }
    }

    /**
     * optString gives "" when the model has no arming field, so a missing value fails the equality
     * checks rather than throwing.
     */
    private String arming(String deviceId) {
        synchronized (mCloud.state()) {
            return panel(deviceId).optString("arming");
        }
    }

    /**
     * "123" must show on the pad without changing the display. The fourth digit completes code
     * 1234, after which the display, the LEDs and the model's arming all switch.
     */
    @Test
    public void dscShowsItsDisplayAndDisarmsWithTheCode() throws Exception {
        open(TestHost.OWNER, TestHost.OWNER_PASSWORD, "Cabin", DscPanelFragment.class);
        await("the armed display", () -> "System Armed".equals(text(R.id.line_1)) && "Away Mode".equals(text(R.id.line_2)));
        assertTrue(lit(R.id.buttonArmedLed));
        assertFalse(lit(R.id.buttonReadyLed));

        // each digit shows on the pad and goes to the panel on its own
        type("123");
        assertEquals("123", text(R.id.userpin));
        type("4");
        await("the ready display", () -> "System is Ready".equals(text(R.id.line_1)));
        assertEquals("disarm", arming("2002"));
        assertTrue(lit(R.id.buttonReadyLed));
        assertFalse(lit(R.id.buttonArmedLed));
        // the display changed: the typed code is wiped
        assertEquals("", text(R.id.userpin));
    }

    /**
     * "24" followed by # clears the pad. "24683" is code 2468 plus the function digit 3, which
     * should arm stay.
     */
    @Test
    public void honeywellArmsStayWithTheCodeAndFunctionDigit() throws Exception {
        open(KEYHOLDER, KEYHOLDER_PASSWORD, "Shop", HoneywellPanelFragment.class);
        await("the disarmed display", () -> "DISARMED".equals(text(R.id.line_1)));
        assertTrue(lit(R.id.buttonReadyLed));

        // # ends an entry: the pad's digits are wiped
        type("24");
        press(R.id.buttonPound);
        assertEquals("", text(R.id.userpin));

        type("24683");
        await("the stay display", () -> "ARMED ***STAY***".equals(text(R.id.line_1)));
        assertEquals("stay", arming("2005"));
        assertTrue(lit(R.id.buttonArmedLed));
        assertFalse(lit(R.id.buttonReadyLed));
    }

    @Test
    public void networxArmsStayWithItsKeyAndScrollsItsZones() throws Exception {
        open(KEYHOLDER, KEYHOLDER_PASSWORD, "Barn", NetworxPanelFragment.class);
        await("the ready display", () -> "System Ready".equals(text(R.id.line_1)));
        assertTrue(lit(R.id.buttonReadyLed));
        assertTrue(lit(R.id.buttonPowerLed));

        press(R.id.buttonStay);
        await("the stay display", () -> "Stay".equals(text(R.id.line_2)));
        assertEquals("stay", arming("2006"));
        assertTrue(lit(R.id.ledStay));
        assertTrue(lit(R.id.buttonArmedLed));

        press(R.id.buttonChime);
        await("the chime light", () -> lit(R.id.ledChime));

        // the code disarms; the down key of the status screen scrolls through the zones
        type("1357");
        await("the ready display", () -> "System Ready".equals(text(R.id.line_1)));
        assertFalse(lit(R.id.ledStay));
        press(R.id.buttonDown);
        await("the first zone", () -> "Zone 01 Front Door".equals(text(R.id.line_2)));
    }

    /**
     * One key arms. Its label changes from the arm string to the disarm string, checked against
     * the app's resources.
     */
    @Test
    public void usigTogglesItsArmingWithOneButton() throws Exception {
        open(KEYHOLDER, KEYHOLDER_PASSWORD, "Studio", UsigPanelFragment.class);
        await("the disarmed display", () -> "Disarmed".equals(text(R.id.line_1)));
        assertEquals(mMain.getString(R.string.arm), text(R.id.armingToggle));

        press(R.id.armingToggle);
        await("the armed display", () -> "Armed".equals(text(R.id.line_1)));
        assertEquals("away", arming("2007"));
        assertEquals(mMain.getString(R.string.keypad_disarm), text(R.id.armingToggle));
    }

    /**
     * "19876" is the key 1 followed by code 9876; the model's arming should become disarm.
     */
    @Test
    public void concordDisarmsWithTheLevelKeyAndCode() throws Exception {
        open(KEYHOLDER, KEYHOLDER_PASSWORD, "Warehouse", ConcordPanelFragment.class);
        await("the armed display", () -> "ARMED TO LEVEL 3".equals(text(R.id.line_1)));

        type("19876");
        await("the disarmed display", () -> "SYSTEM DISARMED".equals(text(R.id.line_1)));
        assertEquals("disarm", arming("2008"));
    }
}
