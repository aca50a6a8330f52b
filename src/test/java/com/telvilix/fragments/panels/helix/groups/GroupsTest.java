/*
 * Runs the app against a CloudServer seeded with ScenesTest's scene, and checks groups and
 * dashboard favourites through the screens. openDashboard logs the owner in and waits until the
 * panel, its scene, its five zones and the favourites fragment are ready. Each test then works a
 * group editor, which is found by walking the fragment managers, by moving between its tabs and
 * ticking items by name. Results are checked on screen, in the app's content provider and, for the
 * scene run, in the server's state. Waiting, dialogs, name entry and button presses come from
 * ScenesTest, so both classes wait and act alike.
 */
package com.telvilix.fragments.panels.helix.groups;

import static com.telvilix.fragments.panels.helix.scenes.ScenesTest.dialog;
import static com.telvilix.fragments.panels.helix.scenes.ScenesTest.enterName;
import static com.telvilix.TestHost.pickMenuItem;
import static com.telvilix.fragments.panels.helix.scenes.ScenesTest.press;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.GroupItemListActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.adapters.TaggableViewPagerAdapter;
import com.telvilix.content.TagsTable;
import com.telvilix.fragments.panels.helix.scenes.ScenesTest;
import com.telvilix.util.Persistence;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import standin.cloud.CloudServer;

/** Groups and the dashboard's favourites of the Connect+ system "Home", through the app's screens. */
// a tall screen: every row of the lists is laid out
@Config(qualifiers = "h1600dp")
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Set by openDashboard; tearDown stops the server after every test.
     */
    private CloudServer mCloud;
    private MainActivity mMain;

    @After
    public void tearDown() throws Exception {
        TestHost.stop(mCloud);
        TestHost.forgetReceivers();
    }

    private static void await(String what, Callable<Boolean> condition) throws Exception {
        ScenesTest.await(what, condition);
    }

    /** Logs the owner in and opens "Home", whose dashboard shows once its scenes and zones have come. */
    private void openDashboard() throws Exception {
        mCloud = TestHost.start();
        // ScenesTest.seedScene edits the seeded state before the login, so the app's first fetch
        // carries the scene.
        mCloud.edit(ScenesTest::seedScene);
        mMain = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        await("\"Home\"", () -> TestHost.shows(mMain, "Home"));
        TestHost.tap(mMain.getWindow().getDecorView(), "Home");
        await("the panel's status", () -> TestHost.shows(mMain, mMain.getString(R.string.disarmed)));
        // the devices screen has listed the hall light
        ScenesTest.listLight(mMain);
        // These are row counts in the app's content provider: one scene and five zones stored.
        await("the scene", () -> count(com.telvilix.content.HelixScenesTable.CONTENT_URI, null) == 1);
        await("the zones", () -> count(com.telvilix.content.HelixZonesTable.CONTENT_URI, null) == 5);
        // The favourites fragment is a child of the fragment tagged "panel", and either one may
        // not exist yet, which is why both null checks are needed; ScenesTest.online decides when
        // it is ready.
        await("the dashboard online", () -> {
            androidx.fragment.app.Fragment panel = mMain.getSupportFragmentManager().findFragmentByTag("panel");
            androidx.fragment.app.Fragment favorites = panel == null ? null
                    : panel.getChildFragmentManager().findFragmentById(R.id.favorites);
            return favorites != null && ScenesTest.online(favorites);
        });
    }

    /**
     * A null cursor counts as zero rows. The selection is a raw SQL clause, as in the tag-name
     * check.
     */
    private int count(android.net.Uri uri, String selection) {
        try (Cursor cursor = mMain.getContentResolver().query(uri, null, selection, null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    private static View decor(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** The shown group editor (a dialog fragment of one of the screen's fragments). */
    private static Dialog editor(androidx.fragment.app.FragmentActivity activity) throws Exception {
        // A one-slot array carries the found fragment out of the lambda, which can capture only
        // effectively final locals.
        TaggableDialogFragment[] found = new TaggableDialogFragment[1];
        await("the group editor", () -> {
            found[0] = find(activity.getSupportFragmentManager());
            // The dialog has to be showing and to hold its view pager, so tabs can be switched as
            // soon as this returns.
            return found[0] != null && found[0].getDialog() != null && found[0].getDialog().isShowing()
                    && decor(found[0].getDialog()).findViewById(R.id.view_pager) != null;
        });
        return found[0].getDialog();
    }

    /**
     * Walks each fragment and then its child manager, depth first. A fragment being removed is
     * skipped, so an editor on its way out isn't returned.
     */
    private static TaggableDialogFragment find(androidx.fragment.app.FragmentManager manager) {
        for (androidx.fragment.app.Fragment fragment : manager.getFragments()) {
            if (fragment instanceof TaggableDialogFragment && !fragment.isRemoving()) {
                return (TaggableDialogFragment) fragment;
            }
            TaggableDialogFragment child = find(fragment.getChildFragmentManager());
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Shows the editor's tab of that title. */
    private static void tab(Dialog editor, int title) throws Exception {
        // Matches the title's string resource id against the adapter's titles and switches without
        // smooth scrolling, so the page changes at once; idling then lets the page's views be
        // created. A title that isn't there fails the test.
        ViewPager2 pager = decor(editor).findViewById(R.id.view_pager);
        int[] titles = ((TaggableViewPagerAdapter) pager.getAdapter()).getTitles();
        for (int i = 0; i < titles.length; i++) {
            if (titles[i] == title) {
                pager.setCurrentItem(i, false);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no tab " + title);
    }

    /** Ticks the item of the editor's shown tab. */
    private static void tick(Dialog editor, String name) throws Exception {
        // The name is awaited before the tap, so a list that is still filling doesn't make the tap
        // miss.
        await(name + " offered", () -> TestHost.find(decor(editor), name) != null);
        TestHost.tap(decor(editor), name);
    }

    private static void pickOption(AppCompatActivity activity, int itemId) {
        // The item comes from the screen's toolbar menu and has to be visible; onMenuItemSelected
        // with the options-panel feature passes it to the activity as a menu selection.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
        assertTrue("option shown", item != null && item.isVisible());
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The list row that shows the text. */
    private static View row(View root, String text) {
        // The text has to be shown. The climb stops at the view whose parent is a RecyclerView,
        // which is the row itself.
        View view = TestHost.find(root, text);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static boolean shows(Activity activity, String text) {
        return TestHost.find(activity.getWindow().getDecorView(), text) != null;
    }

    @Test
    public void groupsAreMadeRenamedFilledOpenedAndDeleted() throws Exception {
        openDashboard();

        // a new group, made in the favourites editor and put on the dashboard
        TestHost.tap(mMain.getWindow().getDecorView(), mMain.getString(R.string.select_favorites));
        // The favourites editor opens from the dashboard's button, and its groups tab offers
        // adding a group.
        Dialog favorites = editor(mMain);
        tab(favorites, R.string.groups);
        TestHost.tap(decor(favorites), mMain.getString(R.string.dialog_add_group_title));
        // The new group's name is entered through ScenesTest.enterName and then ticked, so the
        // group goes on the dashboard.
        enterName("Downstairs");
        tick(favorites, "Downstairs");
        // The positive button saves the ticks.
        press((AlertDialog) favorites, DialogInterface.BUTTON_POSITIVE);
        await("the group on the dashboard", () -> shows(mMain, "Downstairs"));

        // renamed
        row(mMain.getWindow().getDecorView(), "Downstairs").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The group is renamed from its row's long-click menu, and the new name replaces the old
        // one on the dashboard.
        pickMenuItem(R.id.rename_group);
        enterName("Ground Floor");
        await("renamed", () -> shows(mMain, "Ground Floor"));

        // opened, and filled with a camera, a zone, the light and the scene
        row(mMain.getWindow().getDecorView(), "Ground Floor").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the group opens its items in a new activity, taken as the next one started from
        // the main screen.
        GroupItemListActivity group = TestHost.open(TestHost.next(mMain));
        // The group's own editor is opened from its toolbar, and one item is ticked on each of
        // four tabs.
        pickOption(group, R.id.modify_group);
        Dialog editor = editor(group);
        tab(editor, R.string.cameras);
        tick(editor, "Garage");
        tab(editor, R.string.zones);
        tick(editor, "Back Door");
        tab(editor, R.string.devices);
        tick(editor, "Hall Light");
        tab(editor, R.string.scenes);
        tick(editor, "Good Night");
        press((AlertDialog) editor, DialogInterface.BUTTON_POSITIVE);
        await("the group's items", () -> shows(group, "Garage") && shows(group, "Back Door")
                && shows(group, "Hall Light") && shows(group, "Good Night"));

        // deleted
        pickOption(group, R.id.delete_group);
        // Confirms the deletion. The group screen finishing and no tag row named Ground Floor
        // being left show that it is gone, with groups stored in the tags table.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await("the group deleted", () -> group.isFinishing()
                && count(TagsTable.CONTENT_URI, "tag_name = 'Ground Floor'") == 0);
    }

    @Test
    public void dashboardFavouritesAreListedAndRun() throws Exception {
        openDashboard();

        // the scene, the hall light and a zone become favourites
        TestHost.tap(mMain.getWindow().getDecorView(), mMain.getString(R.string.select_favorites));
        // The favourites editor again, with one item ticked on each of three tabs.
        Dialog favorites = editor(mMain);
        tab(favorites, R.string.scenes);
        tick(favorites, "Good Night");
        tab(favorites, R.string.devices);
        tick(favorites, "Hall Light");
        tab(favorites, R.string.zones);
        tick(favorites, "Front Door");
        press((AlertDialog) favorites, DialogInterface.BUTTON_POSITIVE);
        await("the favourites listed", () -> shows(mMain, "Good Night") && shows(mMain, "Hall Light")
                && shows(mMain, "Front Door"));
        // the dashboard remembers, for Home, that it has favourites
        await("the favourites remembered", () -> Persistence.wereFavoritesAdded("2001"));
        // The light is first seen off, so its later change to on is a change that the dashboard
        // has shown.
        await("the light off", () -> lightShows(mMain.getString(R.string.off)));

        // run from the dashboard: the hall light goes to 50 %, and the dashboard shows it without a refresh
        row(mMain.getWindow().getDecorView(), "Good Night").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The scene is run from its row's long-click menu.
        pickMenuItem(R.id.perform_now);
        // The server's first node, read under the state's lock, has to reach level 50.
        await("the light dimmed", () -> {
            synchronized (mCloud.state()) {
                return mCloud.state().getJSONArray("helixPanels").getJSONObject(0).getJSONArray("zwaveNodes")
                        .getJSONObject(0).getInt("level") == 50;
            }
        });
        // Then the dashboard row has to show on, with its level bar's right pin reading "51", and
        // no refresh is done in between.
        await("the light shown on at 50 %", () -> lightShows(mMain.getString(R.string.on))
                && "51".equals(((com.appyvet.materialrangebar.RangeBar) row(mMain.getWindow().getDecorView(), "Hall Light")
                        .findViewById(R.id.switch_level_bar)).getRightPinValue()));
    }

    /** Whether the hall light's row on the dashboard shows the text (its state). */
    private boolean lightShows(String text) {
        // The name is looked up first so that row is never called for a text that isn't shown,
        // since row has no check for that.
        View light = TestHost.find(mMain.getWindow().getDecorView(), "Hall Light");
        return light != null && TestHost.find(row(mMain.getWindow().getDecorView(), "Hall Light"), text) != null;
    }
}
