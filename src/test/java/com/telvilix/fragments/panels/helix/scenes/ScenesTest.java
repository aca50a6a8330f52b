/*
 * Robolectric tests drive the app's scene screens against a CloudServer whose JSON state is seeded
 * before login, then check that taps in the scene list, the detail pages and the member pickers
 * change both that server state and the app's scene content. Each test first calls openScenes,
 * which starts the server, applies a seeding edit, logs in, opens "Home" and the scenes screen,
 * and waits for the screen's online flag; tearDown stops the server afterwards. Checks on the
 * server read its state inside blocks synchronized on the state object, and UI waits go through
 * await, which polls while time passes. The dialog helpers act on the latest dialog and idle the
 * main looper so each step's results land before the next.
 */
package com.telvilix.fragments.panels.helix.scenes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.activities.MainActivity;
import com.telvilix.content.HelixScenesTable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;

/** The scenes of the Connect+ system "Home" of the seeded owner, through the app's scene screens. */
// a tall screen: every row of the lists is laid out
@Config(qualifiers = "h1600dp")
@RunWith(RobolectricTestRunner.class)
public class ScenesTest {

    /**
     * Set by openScenes, so every helper that reads the panel only works after it has run.
     */
    private CloudServer mCloud;
    /**
     * The activity returned by the login in openScenes; row lookups, string lookups and content
     * queries all go through it.
     */
    private MainActivity mMain;

    /**
     * Runs after every test, failed ones included, so the next test starts without the previous
     * server or the receivers the host registered.
     */
    @After
    public void tearDown() throws Exception {
        TestHost.stop(mCloud);
        TestHost.forgetReceivers();
    }

    /** A panel scene "Good Night" that at sunset dims the hall light (node 3) to 50 %. */
    public static void seedScene(JSONObject state) throws Exception {
        // Only the first panel is seeded, and every panel helper here also reads index 0.
        JSONObject panel = state.getJSONArray("helixPanels").getJSONObject(0);
        // triggerIndexes and actionIndexes hold positions into the panel-wide sceneTriggers and
        // sceneActions arrays, so [0] names the single trigger and the single action put below.
        panel.put("scenes", new JSONArray().put(new JSONObject().put("id", 1).put("name", "Good Night")
                .put("active", false).put("triggerIndexes", new JSONArray("[0]"))
                .put("actionIndexes", new JSONArray("[0]"))));
        // conditional false keeps this entry a trigger rather than a condition, which is why the
        // list later shows zero conditions.
        panel.put("sceneTriggers", new JSONArray().put(new JSONObject().put("sceneTriggerType", "timeSunset")
                .put("notTrigger", false).put("conditional", false).put("ignoreConditions", false)
                .put("data", new JSONObject().put("offset", "before").put("hour", 0).put("minute", 0))));
        panel.put("sceneActions", new JSONArray().put(new JSONObject().put("sceneActionType", "zwSwitchLevel")
                .put("data", new JSONObject().put("nodeId", 3).put("endpoint", 0).put("level", 50))));
        // Node 3 starts at level 0, so the run step can see the action move it to 50.
        panel.put("zwaveNodes", new JSONArray().put(new JSONObject().put("nodeId", 3).put("name", "Hall Light")
                .put("level", 0).put("on", false)));
    }

    /** Logs the owner in, opens "Home" and its scenes screen once the panel's scenes have come. */
    private void openScenes(CloudServer.Edit before) throws Exception {
        // The edit must be applied before logIn so that the app's first fetch already sees the
        // seeded panel.
        mCloud = TestHost.start();
        mCloud.edit(before);
        mMain = TestHost.logIn(TestHost.OWNER, TestHost.OWNER_PASSWORD);
        await("\"Home\"", () -> TestHost.shows(mMain, "Home"));
        TestHost.tap(mMain.getWindow().getDecorView(), "Home");
        // The disarmed status text shows that the panel's data has reached the screen; only then
        // is the scenes menu item expected to be visible.
        await("the panel's status", () -> TestHost.shows(mMain, mMain.getString(R.string.disarmed)));
        MenuItem scenes = mMain.getNavigationMenu().findItem(R.id.main_nav_scenes);
        assertTrue(scenes.isVisible());
        // Selecting the item directly skips opening the drawer; the idle that follows runs the
        // fragment transaction posted to the main looper.
        mMain.onNavigationItemSelected(scenes);
        shadowOf(Looper.getMainLooper()).idle();
        // Taps on the scenes screen are ignored until its mOnline flag is true, so waiting here
        // keeps later taps from being lost.
        await("the scene list online", () -> online(mMain.getSupportFragmentManager().findFragmentByTag("scenes")));
    }

    private JSONObject panel() {
        // Every state read in this class holds the state object's monitor, so it cannot interleave
        // with other code that locks the same object.
        synchronized (mCloud.state()) {
            return mCloud.state().optJSONArray("helixPanels").optJSONObject(0);
        }
    }

    /**
     * The index is a position in the panel's scenes array, not the scene's id.
     */
    private JSONObject panelScene(int index) throws Exception {
        synchronized (mCloud.state()) {
            return panel().getJSONArray("scenes").getJSONObject(index);
        }
    }

    /**
     * Counts rows of the app's scene table that match the SQL selection; a null selection counts
     * all rows, and a null cursor counts as 0.
     */
    private int appScenes(String selection) {
        try (android.database.Cursor cursor = mMain.getContentResolver().query(HelixScenesTable.CONTENT_URI,
                null, selection, null, null)) {
            // try-with-resources closes the cursor once the count is taken.
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    /** Whether the screen has read that the panel is online (taps are ignored before). */
    public static boolean online(androidx.fragment.app.Fragment fragment) throws Exception {
        // getDeclaredField only sees fields declared on that exact class, so the loop climbs the
        // superclasses; if a base class declares mOnline, the first lookup fails and the next
        // level finds it.
        for (Class<?> type = fragment.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("mOnline");
                field.setAccessible(true);
                return field.getBoolean(fragment);
            } catch (NoSuchFieldException e) {
                // in a superclass
            }
        }
        // Reached only when no class in the chain declares mOnline.
        throw new AssertionError("no online flag in " + fragment);
    }

    /** Waits for the condition; on a timeout the texts of every window go to the output. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        TestHost.waitWhileTimePasses(what, condition);
    }

    /** The row of the list that shows the text. */
    private View row(String text) {
        // Climbs from the view showing the text to the ancestor whose parent is the RecyclerView,
        // which is the item view; clicks and long-clicks must go to that view to reach the list's
        // handlers.
        View view = TestHost.find(mMain.getWindow().getDecorView(), text);
        while (!(view.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    public static AlertDialog dialog() {
        // The latest dialog Robolectric has seen, which the helpers below treat as the one
        // currently shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void press(AlertDialog dialog, int which) {
        // After the click, the idle lets the listeners and any work they post finish before the
        // caller goes on.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scenesAreListedSwitchedOnAndRun() throws Exception {
        // The seed gives the panel one scene with one sunset trigger and one dimming action.
        openScenes(ScenesTest::seedScene);
        await("the scene listed", () -> TestHost.shows(mMain, "Good Night"));
        // with its trigger and its action
        android.content.res.Resources resources = mMain.getResources();
        // The row text is three quantity strings joined by newlines: one trigger, zero conditions
        // and one action, matching the seed.
        String members = resources.getQuantityString(R.plurals.triggers, 1, 1) + "\n"
                + resources.getQuantityString(R.plurals.conditions, 0, 0) + "\n"
                + resources.getQuantityString(R.plurals.actions, 1, 1);
        await("its trigger and action", () -> TestHost.find(row("Good Night"), members) != null);

        // on: the panel keeps the scene active, and the app shows it so
        await("the switch usable", () -> row("Good Night").findViewById(R.id.state).isEnabled());
        // Turning the scene on is checked separately on the panel's "active" flag and in the app's
        // table, because each is updated on its own.
        row("Good Night").findViewById(R.id.state).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        await("active on the panel", () -> panelScene(0).getBoolean("active"));
        await("active in the app", () -> appScenes("active = 1") == 1);

        // run now: the hall light goes to 50 %
        row("Good Night").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.pickMenuItem(R.id.perform_now);
        // The only seeded node is node 3, so index 0 is the hall light; level 50 comes from the
        // action's data.
        await("the light dimmed", () -> {
            synchronized (mCloud.state()) {
                return panel().getJSONArray("zwaveNodes").getJSONObject(0).getInt("level") == 50;
            }
        });
    }

    /** Types the name into the shown name dialog and confirms it. */
    public static void enterName(String name) {
        // Expects the latest dialog to hold the text_input_box view.
        AlertDialog input = dialog();
        ((TextView) input.findViewById(R.id.text_input_box)).setText(name);
        press(input, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Matches on the name rather than the id and scans every scene; a missing scenes array counts
     * as no match.
     */
    private boolean panelHasScene(String name) throws Exception {
        synchronized (mCloud.state()) {
            JSONArray scenes = panel().optJSONArray("scenes");
            for (int i = 0; scenes != null && i < scenes.length(); i++) {
                if (name.equals(scenes.getJSONObject(i).optString("name"))) {
                    return true;
                }
            }
            return false;
        }
    }

    @Test
    public void scenesAreAddedRenamedAndDeleted() throws Exception {
        // The empty edit leaves the panel's default state, so no scene is seeded here.
        openScenes(state -> { });
        // The add button shows the add-scene dialog title text, so both the wait and the tap find
        // it by that string.
        await("the add button", () -> TestHost.shows(mMain, mMain.getString(R.string.dialog_add_scene_title)));

        // add "Evening" with the add button
        TestHost.tap(mMain.getWindow().getDecorView(), mMain.getString(R.string.dialog_add_scene_title));
        enterName("Evening");
        await("added on the panel", () -> panelHasScene("Evening"));
        await("listed", () -> TestHost.shows(mMain, "Evening"));

        // rename it "Late Evening"
        row("Evening").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.pickMenuItem(R.id.rename_scene);
        enterName("Late Evening");
        // Both halves are checked so that the rename cannot pass as a second scene added beside
        // the first.
        await("renamed on the panel", () -> panelHasScene("Late Evening") && !panelHasScene("Evening"));
        await("renamed in the list", () -> TestHost.shows(mMain, "Late Evening"));

        // delete it
        row("Late Evening").performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.pickMenuItem(R.id.delete_scene);
        // Confirms the delete prompt that the menu item opens.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await("deleted on the panel", () -> !panelHasScene("Late Evening"));
        // appScenes(null) counts every row, so the app's table must be empty, not just lacking
        // this name.
        await("gone from the app", () -> appScenes(null) == 0 && !TestHost.shows(mMain, "Late Evening"));
    }

    /** The hall light of the panel: a dimmer, node 3, as the devices screen's node list brings it. */
    public static void seedLight(JSONObject state) throws Exception {
        // Node 3 is typed as a multilevel switch with the basic and switchMultilevel command
        // classes, which the pickers in these tests offer as the only switch and dimmer.
        JSONObject panel = state.getJSONArray("helixPanels").getJSONObject(0);
        panel.put("zwaveNodes", new JSONArray().put(new JSONObject().put("nodeId", 3).put("name", "Hall Light")
                .put("basicType", "routingSlave").put("genericType", "switchMultilevel")
                .put("specificType", "powerSwitchMultilevel")
                .put("commandClasses", new JSONArray("[\"basic\",\"switchMultilevel\"]"))
                .put("level", 0).put("on", false)));
    }

    /** The app's row of the hall light (the devices screen lists the panel's nodes into it). */
    public static void listLight(android.content.Context context) {
        // Written straight into the app's Z-Wave device table because these tests never open the
        // devices screen; the values mirror seedLight's node 3, with command_data as the same JSON
        // array text.
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("_id", 3);
        values.put("device_id_fkey", HOME);
        values.put("friendly_name", "Hall Light");
        values.put("basic_type", "routingSlave");
        values.put("generic_type", "switchMultilevel");
        values.put("specific_type", "powerSwitchMultilevel");
        values.put("command_data", "[\"basic\",\"switchMultilevel\"]");
        context.getContentResolver().insert(com.telvilix.content.ZWaveDevicesTable.CONTENT_URI, values);
    }

    /**
     * The device_id_fkey value given to the listed light.
     */
    private static final String HOME = "2001";

    /** Opens the scene's detail screen from the list. */
    private com.telvilix.activities.SceneDetailActivity openDetail(String name) throws Exception {
        await(name + " listed", () -> TestHost.shows(mMain, name));
        // Tapping the row starts the detail activity; the idle lets the start happen, and the
        // activity started from mMain is then opened and returned.
        row(name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return TestHost.open(TestHost.next(mMain));
    }

    @SuppressWarnings("unchecked")
    private static <T extends BaseSceneMembersFragment> T page(android.app.Activity detail, Class<T> type)
            throws Exception {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand the fragment back.
        androidx.fragment.app.Fragment[] found = new androidx.fragment.app.Fragment[1];
        // Polls the children of the "scene_detail" fragment for one whose class equals type
        // exactly and whose view exists; subclasses do not match, and if several match, the last
        // one in the list wins.
        await(type.getSimpleName(), () -> {
            androidx.fragment.app.Fragment host = ((androidx.fragment.app.FragmentActivity) detail)
                    .getSupportFragmentManager().findFragmentByTag("scene_detail");
            for (androidx.fragment.app.Fragment fragment : host.getChildFragmentManager().getFragments()) {
                if (fragment.getClass() == type && fragment.getView() != null) {
                    found[0] = fragment;
                }
            }
            return found[0] != null;
        });
        // The cast holds because only fragments whose class equals type are stored.
        return (T) found[0];
    }

    /** Opens the member picker with the page's add button and taps the member type. */
    private static android.app.Activity pick(android.app.Activity detail, BaseSceneMembersFragment page, String type)
            throws Exception {
        // Reads the page's mAddButton and mOnline fields directly, waiting until the button is
        // shown and the page is online.
        await("the page loaded", () -> page.getView().findViewById(R.id.addButton).isShown() && page.mOnline);
        page.mAddButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The add button starts the picker activity from the detail activity, so next(detail) is
        // asked for it.
        android.app.Activity picker = TestHost.open(TestHost.next(detail));
        await("the picker online", () -> ((BaseSceneMemberPickerFragment) ((androidx.fragment.app.FragmentActivity) picker)
                .getSupportFragmentManager().findFragmentByTag("scene_member_picker")).mOnline);
        await("\"" + type + "\" offered", () -> TestHost.shows(picker, type));
        // Tapping the member type starts that type's own dialogs, which the caller then answers in
        // order.
        TestHost.tap(picker.getWindow().getDecorView(), type);
        return picker;
    }

    private static <V extends View> V inDialog(Class<V> type) {
        return find(dialog().getWindow().getDecorView(), type);
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V find(View view, Class<V> type) {
        // A depth-first, pre-order search: the view itself comes before its children, and earlier
        // children come before later ones; null means no view in the tree has the type.
        if (type.isInstance(view)) {
            return (V) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the item of the shown single-choice dialog. */
    private static void choose(int position) {
        ListView list = dialog().getListView();
        // getChildAt counts from the first visible row, so position 1 is the second laid-out item;
        // the tall-screen qualifier keeps every row laid out.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Acts on the first TimePicker found in the latest dialog.
     */
    private static void setTime(int hour, int minute) {
        android.widget.TimePicker time = inDialog(android.widget.TimePicker.class);
        time.setHour(hour);
        time.setMinute(minute);
    }

    /** The panel's member of the scene (list key "triggerIndexes" or "actionIndexes") with that type. */
    private JSONObject member(String listKey, String typeKey, String type) throws Exception {
        synchronized (mCloud.state()) {
            // Only the first scene is searched.
            JSONObject scene = panel().getJSONArray("scenes").getJSONObject(0);
            // triggerIndexes maps into sceneTriggers; any other key maps into sceneActions.
            String slots = listKey.equals("triggerIndexes") ? "sceneTriggers" : "sceneActions";
            JSONArray list = scene.getJSONArray(listKey);
            for (int i = 0; i < list.length(); i++) {
                // Each index is a position in the panel-wide array; for example, an index of 2 in
                // triggerIndexes reads sceneTriggers[2]. The first member in the scene's order
                // with the wanted type is returned, or null if none has it.
                JSONObject member = panel().getJSONArray(slots).getJSONObject(list.getInt(i));
                if (type.equals(member.optString(typeKey))) {
                    return member;
                }
            }
            return null;
        }
    }

    /** Opens the options of the member row that shows the text and picks the menu item. */
    private static void memberOption(android.app.Activity detail, BaseSceneMembersFragment page, String text, int item)
            throws Exception {
        await(text + " listed", () -> TestHost.find(page.getView(), text) != null);
        View row = TestHost.find(page.getView(), text);
        // Climbs from the text view until an ancestor holds the options button, which is the
        // member row.
        while (row.findViewById(R.id.scene_member_options) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.scene_member_options).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestHost.pickMenuItem(item);
    }

    @Test
    public void triggerConditionAndActionThroughThePickers() throws Exception {
        openScenes(state -> {
            seedLight(state);
            // Two scenes with no members; the second one is opened at the end to show that another
            // detail screen still opens.
            state.getJSONArray("helixPanels").getJSONObject(0).put("scenes", new JSONArray().put(new JSONObject()
                    .put("id", 1).put("name", "Evening").put("active", false)
                    .put("triggerIndexes", new JSONArray()).put("actionIndexes", new JSONArray()))
                    .put(new JSONObject().put("id", 2).put("name", "Morning").put("active", false)
                    .put("triggerIndexes", new JSONArray()).put("actionIndexes", new JSONArray())));
        });
        // Written after login, since it needs the activity's content resolver.
        listLight(mMain);
        android.app.Activity detail = openDetail("Evening");

        // a trigger: 30 minutes after sunset
        SceneTriggersFragment triggers = page(detail, SceneTriggersFragment.class);
        pick(detail, triggers, mMain.getString(R.string.scene_trigger_sunset));
        press(dialog(), DialogInterface.BUTTON_POSITIVE); // the panel's location is right
        // Choosing "after" and then 0:30 in the time dialog should store offset "after" with
        // minute 30, as the asserts below check.
        dialog().findViewById(R.id.radio_after).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        setTime(0, 30);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await("the trigger on the panel", () -> member("triggerIndexes", "sceneTriggerType", "timeSunset") != null);
        JSONObject sunset = member("triggerIndexes", "sceneTriggerType", "timeSunset").getJSONObject("data");
        assertEquals("after", sunset.getString("offset"));
        assertEquals(30, sunset.getInt("minute"));
        await("the trigger listed", () -> TestHost.find(triggers.getView(), mMain.getString(R.string.scene_trigger_sunset)) != null);

        // a condition: on Mondays from 18:00
        SceneConditionsFragment conditions = page(detail, SceneConditionsFragment.class);
        pick(detail, conditions, mMain.getString(R.string.scene_trigger_weekday));
        // Picks the second item of the day list, which the asserts below expect to be stored as
        // "monday".
        choose(1);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        setTime(18, 0);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await("the condition on the panel", () -> member("triggerIndexes", "sceneTriggerType", "timeWeekday") != null);
        JSONObject monday = member("triggerIndexes", "sceneTriggerType", "timeWeekday");
        // A condition is stored among the triggerIndexes like a trigger, told apart only by
        // conditional being true.
        assertTrue(monday.getBoolean("conditional"));
        assertEquals("monday", monday.getJSONObject("data").getString("dayOfWeek"));
        assertEquals(18, monday.getJSONObject("data").getInt("hour"));

        // an action: the hall light at 50 %
        SceneActionsFragment actions = page(detail, SceneActionsFragment.class);
        pick(detail, actions, mMain.getString(R.string.scene_action_switch_level));
        // Node 3 is the only listed dimmer, so confirming the chooser picks it.
        press(dialog(), DialogInterface.BUTTON_POSITIVE); // the only dimmer is picked
        inDialog(android.widget.NumberPicker.class).setValue(50);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await("the action on the panel", () -> member("actionIndexes", "sceneActionType", "zwSwitchLevel") != null);
        JSONObject level = member("actionIndexes", "sceneActionType", "zwSwitchLevel").getJSONObject("data");
        assertEquals(3, level.getInt("nodeId"));
        assertEquals(50, level.getInt("level"));

        // the sunset trigger runs the scene whatever the conditions say (once the trigger list knows of the condition)
        Field hasConditions = SceneTriggersFragment.class.getDeclaredField("mHasConditions");
        hasConditions.setAccessible(true);
        await("the trigger list's conditions", () -> hasConditions.getBoolean(triggers));
        // make_unconditional is expected to set ignoreConditions on the panel's sunset trigger.
        memberOption(detail, triggers, mMain.getString(R.string.scene_trigger_sunset), R.id.make_unconditional);
        await("unconditional on the panel", () ->
                member("triggerIndexes", "sceneTriggerType", "timeSunset").getBoolean("ignoreConditions"));

        // the condition goes again
        memberOption(detail, conditions, mMain.getString(R.string.scene_trigger_weekday), R.id.delete);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await("the condition deleted", () -> member("triggerIndexes", "sceneTriggerType", "timeWeekday") == null);

        // and the action
        memberOption(detail, actions, mMain.getString(R.string.scene_action_switch_level), R.id.delete);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await("the action deleted", () -> member("actionIndexes", "sceneActionType", "zwSwitchLevel") == null);
        await("the action gone from its list", () ->
                TestHost.find(actions.getView(), mMain.getString(R.string.scene_action_switch_level)) == null);

        // back to the scenes: the scene's screen goes, and another scene opens
        detail.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        page(openDetail("Morning"), SceneConditionsFragment.class);
        assertTrue(detail.isDestroyed());
    }

    @Test
    public void timedSwitchTriggersAreTheLevelPairAndSunriseOnScheduleHasNoOffset() throws Exception {
        openScenes(state -> {
            seedLight(state);
            state.getJSONArray("helixPanels").getJSONObject(0).put("scenes", new JSONArray().put(new JSONObject()
                    .put("id", 1).put("name", "Evening").put("active", false)
                    .put("triggerIndexes", new JSONArray()).put("actionIndexes", new JSONArray())));
        });
        listLight(mMain);
        android.app.Activity detail = openDetail("Evening");
        SceneTriggersFragment triggers = page(detail, SceneTriggersFragment.class);

        // "on for a time" and "off for a time" are the panel's timed level triggers at levels 0 and 1
        String on = mMain.getString(R.string.scene_trigger_switch_on_timed);
        pick(detail, triggers, on);
        // Node 3 is the only switch, so confirming the chooser picks it.
        press(dialog(), DialogInterface.BUTTON_POSITIVE); // the only switch is picked
        await("the timed trigger", () -> member("triggerIndexes", "sceneTriggerType", "zwSwitchLevelAboveTimed") != null);
        JSONObject above = member("triggerIndexes", "sceneTriggerType", "zwSwitchLevelAboveTimed").getJSONObject("data");
        assertEquals(0, above.getInt("level"));
        assertEquals(3, above.getInt("nodeId"));
        String off = mMain.getString(R.string.scene_trigger_switch_off_timed);
        pick(detail, triggers, off);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await("the other timed trigger", () -> member("triggerIndexes", "sceneTriggerType", "zwSwitchLevelBelowTimed") != null);
        assertEquals(1, member("triggerIndexes", "sceneTriggerType", "zwSwitchLevelBelowTimed").getJSONObject("data").getInt("level"));
        // and the list names them as they were picked, not as level triggers
        await("listed by their own names", () -> TestHost.find(triggers.getView(), on) != null
                && TestHost.find(triggers.getView(), off) != null);
        // The generic level-above-timed label must not appear, since the list names the trigger by
        // the choice that made it.
        assertTrue(TestHost.find(triggers.getView(), mMain.getString(R.string.scene_trigger_level_above_timed)) == null);

        // sunrise on schedule is no offset: before, 0:00, with no offset to pick
        pick(detail, triggers, mMain.getString(R.string.scene_trigger_sunrise));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // With "on schedule" there is no time dialog, so the next positive press saves the
        // trigger.
        dialog().findViewById(R.id.radio_on_schedule).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        await("the sunrise trigger", () -> member("triggerIndexes", "sceneTriggerType", "timeSunrise") != null);
        JSONObject sunrise = member("triggerIndexes", "sceneTriggerType", "timeSunrise").getJSONObject("data");
        // An on-schedule sunrise is stored as before with 0 hours and 0 minutes, meaning no
        // offset.
        assertEquals("before", sunrise.getString("offset"));
        assertEquals(0, sunrise.getInt("hour"));
        assertEquals(0, sunrise.getInt("minute"));
    }
}
