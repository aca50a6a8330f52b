package com.telvilix.fragments.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.stfalcon.chatkit.messages.MessageInput;
import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.MainActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import standin.cloud.CloudServer;

/** Chat with the monitoring centre on the seeded owner's system "Home" (the one with chat). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Assigned inside each test rather than in a setup method; tearDown passes whatever it holds
     * to TestHost.stop.
     */
    private CloudServer mCloud;
    /**
     * The activity returned by logIn; every helper below reads its views, action bar or navigation
     * menu.
     */
    private MainActivity mMain;

    /**
     * Stops the server and calls TestHost.forgetReceivers after each test, so the next test starts
     * its own server and login.
     */
    @After
    public void tearDown() throws Exception {
        TestHost.stop(mCloud);
        TestHost.forgetReceivers();
    }

    /**
     * Opening is confirmed by the action bar title, not by the tap. The name must first be shown
     * so the tap can find it by text. contentEquals is used because getTitle returns a
     * CharSequence rather than a String.
     */
    private void openSystem(String name) throws Exception {
        TestHost.waitWhileTimePasses(name + " listed", () -> TestHost.shows(mMain, name));
        TestHost.tap(mMain.getWindow().getDecorView(), name);
        TestHost.waitWhileTimePasses(name + " opened", () -> name.contentEquals(mMain.getSupportActionBar().getTitle()));
    }

    /**
     * Visibility of the chat item is what both tests take as "chat offered"; the item's enabled
     * state is not consulted.
     */
    private boolean chatOffered() {
        return mMain.getNavigationMenu().findItem(R.id.main_nav_chat).isVisible();
    }

    /** Types into the message field within the view and sends it. */
    private static void send(View within, String text) {
        // The send button is taken to be the first shown ImageButton inside the input. The looper
        // is idled so the work posted by the click runs before the caller checks the result.
        MessageInput input = find(within, MessageInput.class);
        EditText field = find(input, EditText.class);
        field.setText(text);
        find(input, ImageButton.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, parent before children, returning the first view of the type that isShown,
     * which requires the view and its ancestors to be visible and attached. Hidden matches, such
     * as a tab that is not on screen, are skipped, but their children are still searched. Returns
     * null when nothing matches.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return (T) view;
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
     * Copies the topic's messages by round-tripping them through JSON text while holding the
     * state's lock. Later server edits then cannot change the array the assertions read.
     */
    private JSONArray messages(String topicId) throws Exception {
        synchronized (mCloud.state()) {
            return new JSONArray(mCloud.find("chatTopics", topicId).getJSONArray("messages").toString());
        }
    }

    /**
     * Event topic first: the seeded topic's one message plus the sent one should give two, with
     * the new one at index 1. Then the general chat on the pager's second page, stored under
     * generalChats' key 2001. Back should hide the chat frame.
     */
    @Test
    public void eventAndGeneralChatWithTheMonitoringCentre() throws Exception {
        mCloud = TestHost.start();
        mMain = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        openSystem("Home");
        assertTrue(chatOffered());
        // The menu item is selected by calling the activity's handler directly rather than through
        // the drawer; the idle lets the fragment change commit.
        mMain.onNavigationItemSelected(mMain.getNavigationMenu().findItem(R.id.main_nav_chat));
        shadowOf(Looper.getMainLooper()).idle();
        View frame = mMain.findViewById(R.id.chat_frame);
        assertEquals(View.VISIBLE, frame.getVisibility());

        // the event's topic, with its newest message
        TestHost.waitWhileTimePasses("the topic", () -> TestHost.find(frame, "Burglary: Front Door") != null
                && TestHost.find(frame, "Alarm at Front Door. Is everyone safe?") != null);
        TestHost.tap(frame, "Burglary: Front Door");
        Fragment chat = mMain.getSupportFragmentManager().findFragmentById(R.id.chat_frame);
        assertTrue(chat instanceof ChatFragment);
        assertEquals("Burglary: Front Door", ((Toolbar) chat.getView().findViewById(R.id.toolbar)).getTitle().toString());
        send(chat.getView(), "All fine, a false alarm");
        TestHost.waitFor("the message listed", () -> TestHost.find(chat.getView(), "All fine, a false alarm") != null);
        assertEquals(2, messages("7001").length());
        assertEquals("All fine, a false alarm", messages("7001").getJSONObject(1).getString("message"));
        assertEquals("1001", messages("7001").getJSONObject(1).getString("createdBy"));

        // closed, the topics list shows again; its last message is the new one
        Toolbar toolbar = chat.getView().findViewById(R.id.toolbar);
        // The toolbar's first menu item is taken as the close action. It is fired on the UI
        // thread, and the idle that follows lets the back-stack change finish before the frame's
        // fragment is checked.
        mMain.runOnUiThread(() -> toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mMain.getSupportFragmentManager().findFragmentById(R.id.chat_frame) instanceof ChatsPagerFragment);
        TestHost.waitWhileTimePasses("the list updated", () -> TestHost.find(frame, "All fine, a false alarm") != null);

        // the general chat, the second tab
        ViewPager2 pager = frame.findViewById(R.id.view_pager);
        // Switching without smooth scrolling means a single idle is enough to settle the page
        // before the input is searched for.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.waitFor("the general chat", () -> find(frame, MessageInput.class) != null);
        send(frame, "Going on holiday tomorrow");
        TestHost.waitFor("the general message listed", () -> TestHost.find(frame, "Going on holiday tomorrow") != null);
        // Held so the server cannot change generalChats while the nested read walks it.
        synchronized (mCloud.state()) {
            assertEquals("Going on holiday tomorrow", mCloud.state().getJSONObject("generalChats")
                    .getJSONArray("2001").getJSONObject(0).getString("message"));
        }

        // back leaves the chat for the system's screen
        mMain.onBackPressed();
        // The idle applies the back press before the frame's visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, frame.getVisibility());
    }

    /**
     * Cabin starts without chat. The one-element array lets the sync callback set a flag, because
     * a lambda can only capture effectively final locals. After the sync the test re-selects the
     * system item and then checks the menu again.
     */
    @Test
    public void chatIsOfferedOnlyForSystemsThatUseIt() throws Exception {
        mCloud = TestHost.start();
        mMain = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        TestHost.waitWhileTimePasses("the systems listed", () -> TestHost.shows(mMain, "Cabin"));
        assertFalse("no system chosen", chatOffered());
        openSystem("Cabin");
        assertFalse(chatOffered());
        // the cloud turns the messenger on for Cabin; after the next sync the system offers it
        mCloud.edit(state -> mCloud.find("devices", "2002").getJSONObject("featuresSelected").put("alulaMessenger", true));
        boolean[] synced = new boolean[1];
        com.telvilix.util.Features.getInstance().updateAsync(() -> synced[0] = true);
        TestHost.waitWhileTimePasses("the sync", () -> synced[0]);
        mMain.onNavigationItemSelected(mMain.getNavigationMenu().findItem(R.id.main_nav_system));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chatOffered());
    }
}
