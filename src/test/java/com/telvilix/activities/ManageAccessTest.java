/*
 * Robolectric tests drive the account owner's access-management screens against a local
 * CloudServer, then check both the server's JSON state and the app's own tables. Each test first
 * calls signInAsOwner, which starts the server into mCloud, signs in and waits for the first sync;
 * tearDown passes that server to TestHost.stop. Screens are reached by clicking, then opening the
 * intent the click started through TestHost.next and TestHost.open. Lists are laid out by hand
 * before their rows are searched. Server checks run through cloud or cloudValue, which hold the
 * state object's lock while user, byName, panelUser or associated scan its arrays; local checks
 * query the content provider through count and deviceUsers.
 */
package com.telvilix.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.TestHost;
import com.telvilix.content.AppContentProvider;
import com.telvilix.content.DeviceUsersTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.UsersTable;
import com.telvilix.fragments.SystemAccessListFragment;
import com.telvilix.fragments.SystemListFragment;
import com.telvilix.fragments.UserAccessListFragment;
import com.telvilix.fragments.UsersFragment;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.users.AccountUser;
import com.telvilix.util.Persistence;
import com.telvilix.workers.AccountUserAccessWorker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.cloud.CloudServer;

/** The account's users and their access to the systems, as the signed-in owner manages them. */
@RunWith(RobolectricTestRunner.class)
public class ManageAccessTest {

    /**
     * The running test's server. Only signInAsOwner sets it, so each test signs in before any
     * helper here reads it.
     */
    private CloudServer mCloud;

    /**
     * Runs after every test and passes whatever signInAsOwner stored, so one test's server is not
     * left running into the next.
     */
    @After
    public void tearDown() {
        TestHost.stop(mCloud);
    }

    /** Signs in as the seeded owner and waits until the main screen has synced the account. */
    private MainActivity signInAsOwner() throws Exception {
        // The server is started before the login screen opens, so sign-in has something to reach.
        mCloud = TestHost.start();
        LoginActivity login = TestHost.open(LoginActivity.class);
        LoginTest.signIn(login, TestHost.OWNER, TestHost.OWNER_PASSWORD);
        TestHost.next(login);
        MainActivity main = TestHost.open(MainActivity.class);
        // Sync counts as done only when Persistence no longer asks the UI to sync and at least two
        // users with parent_id '1001' are stored locally. The later tests look those seeded rows
        // up by name.
        TestHost.waitFor("the account sync", () -> !Persistence.shouldUISyncWithCloud() && count(
                "parent_id = '1001'") >= 2);
        return main;
    }

    /** Opens "Manage access" from the main screen's navigation. */
    private static ManageAccessActivity openManageAccess(MainActivity main) throws Exception {
        // Selecting the item only starts the screen; TestHost.next(main) returns the intent it
        // started, and TestHost.open brings that activity up.
        main.onNavigationItemSelected(main.getNavigationMenu().findItem(R.id.main_nav_manage_access));
        return TestHost.open(TestHost.next(main));
    }

    /**
     * Position 0 is the systems tab and 1 the users tab, as openSystem and openUser use them.
     */
    private static void showTab(ManageAccessActivity access, int position) throws Exception {
        TabLayout tabs = access.findViewById(R.id.pager_tabs);
        tabs.getTabAt(position).select();
        // The condition holds at once, so the call is there only for whatever TestHost.waitFor
        // does before its first check, after the tab change.
        TestHost.waitFor("tab " + position, () -> true);
    }

    /**
     * Starts from the activity's own fragment manager, so fragments nested inside the tab pager
     * are found too.
     */
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return fragment(activity.getSupportFragmentManager(), type);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        // Depth first: each fragment is tested, then its children, before its next sibling. The
        // first match in that order wins, and null comes back when nothing matches.
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
            T child = fragment(fragment.getChildFragmentManager(), type);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Opens a user's screen from the users tab of "Manage access". */
    private static ManageUserActivity openUser(ManageAccessActivity access, String name) throws Exception {
        // The users fragment is looked up only after its tab is shown.
        showTab(access, 1);
        RecyclerView list = fragment(access, UsersFragment.class).getListView();
        // The row must be laid out before it is clicked, since row returns null for anything not
        // yet bound.
        waitForRow(list, name, true);
        row(list, name).performClick();
        return TestHost.open(TestHost.next(access));
    }

    /** The user's list of systems, each with its access switch. */
    private static RecyclerView systemsOf(ManageUserActivity user) {
        // Found by type among the user screen's fragments. Its rows exist only after layout, so
        // callers still go through waitForRow.
        return fragment(user, SystemAccessListFragment.class).getListView();
    }

    private static void toggle(RecyclerView list, String name) throws Exception {
        // Clicks the row's access switch, not the row itself; a row click opens another screen, as
        // editsAUsersPanelOptions does with the Home row.
        row(list, name).findViewById(R.id.access).performClick();
        TestHost.waitFor("the switch", () -> true);
    }

    /** The button of the dialog on top. */
    private static void press(int button) throws Exception {
        // Robolectric's ShadowDialog keeps the most recently shown dialog. It is cast to
        // AlertDialog, so the dialog on top must be one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        TestHost.waitFor("the dialog", () -> true);
    }

    /** The row of the list whose name starts with the text, or null. */
    private static View row(RecyclerView list, String name) {
        // Only attached child views are searched, so a row is found only after the list has been
        // measured and laid out, which waitForRow does. Matching is by prefix, and the first
        // matching child in order is returned. For example, 'Guest Number 1' would also match a
        // row labelled 'Guest Number 12'.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.name);
            if (label != null && label.getText().toString().startsWith(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * With shown true this waits for the row to appear; with shown false it waits for the row to
     * be gone.
     */
    private static void waitForRow(RecyclerView list, String name, boolean shown) throws Exception {
        TestHost.waitFor((shown ? "" : "no ") + "row " + name, () -> {
            // Robolectric does not lay views out by itself. On every poll the list is measured 720
            // pixels wide and up to 4000 tall, then laid out, so the RecyclerView binds rows for
            // its current data before row looks at them.
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 720, list.getMeasuredHeight());
            return (row(list, name) != null) == shown;
        });
    }

    /**
     * Counts the locally stored device-user rows whose user_id_fkey is the given id. A null cursor
     * counts as zero.
     */
    private static int deviceUsers(String userId) {
        try (Cursor cursor = App.getInstance().getContentResolver().query(DeviceUsersTable.CONTENT_URI, null,
                "user_id_fkey = ?", new String[] { userId }, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    /**
     * Counts local user rows using a raw SQL selection. Callers quote their values inside the
     * selection string, and no arguments are bound.
     */
    private static int count(String selection) {
        try (Cursor cursor = App.getInstance().getContentResolver().query(UsersTable.CONTENT_URI, null, selection,
                null, null)) {
            return cursor == null ? 0 : cursor.getCount();
        }
    }

    /**
     * Runs the check while holding the monitor of the server's state object, so any code that also
     * synchronizes on that object cannot change the JSON in the middle of a scan.
     */
    private boolean cloud(Callable<Boolean> check) throws Exception {
        synchronized (mCloud.state()) {
            return check.call();
        }
    }

    /**
     * Covers the users tab: the seeded list, a refresh that brings in fourteen new cloud users,
     * the search box that then appears, and that clearing the search and adding a user leave the
     * full list with no removals.
     */
    @Test
    public void listsSearchesAndRefreshesTheAccountsUsers() throws Exception {
        ManageAccessActivity access = openManageAccess(signInAsOwner());
        showTab(access, 1);
        UsersFragment users = fragment(access, UsersFragment.class);
        RecyclerView list = users.getListView();
        waitForRow(list, "Olivia Owner", true);
        waitForRow(list, "Sam Family", true);

        // more users join the account in the cloud; a pull to refresh brings them
        mCloud.edit(state -> {
            // Adds fourteen users with ids 5001 to 5014, usernames guest1 to guest14 and last
            // names Number 1 to Number 14, all under parentId '1001' like the seeded users.
            for (int i = 1; i <= 14; i++) {
                state.getJSONArray("users").put(new JSONObject().put("id", String.valueOf(5000 + i))
                        .put("username", "guest" + i).put("nameFirst", "Guest").put("nameLast", "Number " + i)
                        .put("email", "guest" + i + "@example.com").put("uType", 64).put("userType", "subUser")
                        .put("parentId", "1001").put("dealerId", "3001"));
            }
        });
        // Called directly, as a pull to refresh would call it.
        users.onRefresh();
        // 16 is the two seeded users plus the fourteen added. Each is counted only once it is
        // stored with updated = 1.
        TestHost.waitFor("the refreshed users", () -> count("parent_id = '1001' AND updated = 1") == 16);
        // the refresh ends by reloading the whole list, and its writes, announced up to a second later
        // (the provider sends its notices in batches), reload it again: all that must be over before a
        // search starts, or a late whole list lands over the results
        Field progress = UsersFragment.class.getDeclaredField("mSnackbar");
        // Private state is read by reflection: the fragment's mSnackbar, and the provider's
        // mUriMap, whose keys are the URIs still waiting to be announced.
        progress.setAccessible(true);
        Field notices = AppContentProvider.class.getDeclaredField("mUriMap");
        notices.setAccessible(true);
        // The provider instance is reached through a client for its authority, so the map being
        // read is the one behind the app's resolver.
        Map<?, ?> pending = (Map<?, ?>) notices.get(access.getContentResolver()
                .acquireContentProviderClient(AppContentProvider.AUTHORITY).getLocalContentProvider());
        // The refresh is over when the snackbar field is cleared and no pending URI falls under
        // the users content URI. The string prefix comparison makes single-row URIs count too.
        TestHost.waitFor("the refresh over", () -> progress.get(users) == null && pending.keySet().stream()
                .noneMatch(uri -> uri.toString().startsWith(UsersTable.CONTENT_URI.toString())));
        // An AsyncTaskLoader's mTask is non-null while a load runs, so loader 0 is idle once it
        // reads null.
        Field loading = androidx.loader.content.AsyncTaskLoader.class.getDeclaredField("mTask");
        loading.setAccessible(true);
        TestHost.waitFor("the whole list loaded", () ->
                loading.get(androidx.loader.app.LoaderManager.getInstance(users).getLoader(0)) == null);
        // the search box shows once the account has 15 users or more
        View search = users.getView().findViewById(R.id.search_wrapper);
        // At 16 users the account is past the threshold of 15.
        TestHost.waitFor("the search box", search::isShown);

        ((TextView) users.getView().findViewById(R.id.search_terms)).setText("number 1");
        // the list settles on the users whose name has both words
        TestHost.waitFor("the users found", () -> {
            // This is the same manual layout as in waitForRow. The search 'number 1' keeps Number
            // 1 and Number 10 to 14. 'Guest Number 12' proves that matches show. A prefix check on
            // 'Guest Number 2' can only find guest 2, so its absence shows that non-matching
            // guests were dropped.
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 720, list.getMeasuredHeight());
            return row(list, "Olivia Owner") == null && row(list, "Guest Number 12") != null
                    && row(list, "Guest Number 2") == null;
        });

        // cleared, the search gives way to the whole list, which stays when a user is added: no row
        // leaves it (the search's old matches must not come back over it)
        ((TextView) users.getView().findViewById(R.id.search_terms)).setText("");
        // The owner's row coming back marks the return to the whole list.
        waitForRow(list, "Olivia Owner", true);
        // A one-element array lets the anonymous observer set the flag from inside its callback.
        boolean[] dropped = { false };
        // From here on, any range removal the adapter reports while a user is added and the list
        // reloads fails the test.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                dropped[0] = true;
            }
        });
        // Adds a user through the same form as addsARemoteUserAndAKeypadOnlyUser: fill every
        // field, validate the username, then wait for Add to enable.
        users.getView().findViewById(R.id.add_user).performClick();
        AddUserActivity add = TestHost.open(TestHost.next(access));
        TestHost.type(add, R.id.email, "gail@example.com");
        TestHost.type(add, R.id.password, "gail-pass-7");
        TestHost.type(add, R.id.first_name, "Gail");
        TestHost.type(add, R.id.last_name, "Guest");
        TestHost.type(add, R.id.username, "gail");
        TestHost.click(add, R.id.validate_username);
        TestHost.waitFor("Add to be on", () -> add.findViewById(R.id.add_user).isEnabled());
        TestHost.click(add, R.id.add_user);
        // The new row must appear without a manual refresh.
        waitForRow(list, "Gail Guest", true);
        // Loader 0 and, if it exists, loader 1 must both be idle, so no reload is still running
        // when the removal flag is read.
        androidx.loader.app.LoaderManager loaders = androidx.loader.app.LoaderManager.getInstance(users);
        TestHost.waitFor("the users reloaded", () -> loading.get(loaders.getLoader(0)) == null
                && (loaders.getLoader(1) == null || loading.get(loaders.getLoader(1)) == null));
        assertFalse(dropped[0]);
    }

    /** Opens a system's screen from the systems tab of "Manage access". */
    private ManageSystemActivity openSystem(ManageAccessActivity access, String name) throws Exception {
        // Tab 0 holds the systems list.
        showTab(access, 0);
        RecyclerView list = fragment(access, SystemListFragment.class).getListView();
        waitForRow(list, name, true);
        row(list, name).performClick();
        ManageSystemActivity system = TestHost.open(TestHost.next(access));
        // Every caller receives a system screen whose panel subscription and limits are already in
        // place.
        waitForPanel();
        return system;
    }

    /**
     * Waits until the app is subscribed to the Home panel and its definition has come over the
     * socket: the limits the user screens read (seed.json: 48 users, 4-digit codes).
     */
    private static void waitForPanel() throws Exception {
        // Waits in two stages: first the socket subscription to device '2001', then the stored
        // panel row.
        TestHost.waitFor("the Home panel", () -> SharedWebSocket.getInstance().isSubscribedToDevice("2001"));
        TestHost.waitFor("the panel's limits", () -> {
            // Reads the one panel row by appending its id to the table URI, asking only for
            // max_users and max_code_length. A null or empty cursor means the row is not there
            // yet, and both values must match before the wait ends.
            try (Cursor cursor = App.getInstance().getContentResolver().query(
                    Uri.withAppendedPath(HelixesTable.CONTENT_URI, "2001"),
                    new String[] { "max_users", "max_code_length" }, null, null, null)) {
                return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 48 && cursor.getInt(1) == 4;
            }
        });
    }

    /** Waits until the panel's users have not been written for two seconds. */
    private static void waitForPanelUsersToSettle() throws Exception {
        // The quiet period starts now, so a panel that writes nothing still passes after two
        // seconds.
        long[] lastChange = { System.currentTimeMillis() };
        // The observer is built with a null handler. It records each change time in the
        // one-element array, since the anonymous class cannot assign a local variable.
        android.database.ContentObserver observer = new android.database.ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                lastChange[0] = System.currentTimeMillis();
            }
        };
        // Passing true also observes descendant URIs, so writes to single panel-user rows reset
        // the timer.
        App.getInstance().getContentResolver().registerContentObserver(HelixUsersTable.CONTENT_URI, true, observer);
        try {
            // Passes once more than 2000 ms have gone by since the last change; each notice
            // restarts the count.
            TestHost.waitFor("the panel's users to settle", () -> System.currentTimeMillis() - lastChange[0] > 2000);
        } finally {
            // Unregistered in finally, so a failed wait does not leave the observer on the
            // resolver.
            App.getInstance().getContentResolver().unregisterContentObserver(observer);
        }
    }

    /**
     * Returns the error text shown under a TextInputLayout, or null when none is set. Callers
     * compare with expected.equals(error(...)), which is false for null.
     */
    private static String error(Activity activity, int wrapperId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(wrapperId)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Adds an account user from the users tab, refusing a taken username first. From the Home
     * system screen it then adds a keypad-only user, after a PIN clash, and a remote user with no
     * PIN.
     */
    @Test
    public void addsARemoteUserAndAKeypadOnlyUser() throws Exception {
        ManageAccessActivity access = openManageAccess(signInAsOwner());
        showTab(access, 1);
        UsersFragment users = fragment(access, UsersFragment.class);
        users.getView().findViewById(R.id.add_user).performClick();
        AddUserActivity add = TestHost.open(TestHost.next(access));

        // Add stays off on the empty form
        assertFalse(add.findViewById(R.id.add_user).isEnabled());

        TestHost.type(add, R.id.email, "gail@example.com");
        TestHost.type(add, R.id.password, "gail-pass-7");
        TestHost.type(add, R.id.first_name, "Gail");
        TestHost.type(add, R.id.last_name, "Guest");
        // A username that validation must report as not available.
        TestHost.type(add, R.id.username, "Family");
        TestHost.click(add, R.id.validate_username);
        TestHost.waitFor("the taken name", () -> add.getString(R.string.error_not_available)
                .equals(error(add, R.id.username_wrapper)));

        TestHost.type(add, R.id.username, "gail");
        TestHost.click(add, R.id.validate_username);
        TestHost.waitFor("Add to be on", () -> add.findViewById(R.id.add_user).isEnabled());
        TestHost.click(add, R.id.add_user);
        // The screen finishing marks a successful add, so the cloud is checked only afterwards.
        TestHost.waitFor("the add screen to close", add::isFinishing);
        // The cloud record must have uType 64, '1001' as its parent and the typed password.
        assertTrue(cloud(() -> {
            JSONObject gail = user("gail");
            return gail != null && gail.getInt("uType") == 64 && "1001".equals(gail.getString("parentId"))
                    && "gail-pass-7".equals(gail.getString("password"));
        }));
        // The users list picks up the new user on its own.
        waitForRow(users.getListView(), "Gail Guest", true);

        // a keypad-only user of the Home panel, with a PIN no one else has
        ManageSystemActivity home = openSystem(access, "Home");
        home.findViewById(R.id.add_user).performClick();
        AddUserActivity keypad = TestHost.open(TestHost.next(home));
        // Keypad only means no email, password or username are typed; name and PIN are enough.
        TestHost.click(keypad, R.id.keypad_only_user);
        TestHost.type(keypad, R.id.first_name, "Kim");
        TestHost.type(keypad, R.id.last_name, "Keypad");
        TestHost.type(keypad, R.id.user_pin, "5678");
        TestHost.click(keypad, R.id.validate_pin);
        // '5678' is already the seeded user's PIN on this panel, as editsAUsersPanelOptions reads
        // it. The error appears and Add stays off.
        TestHost.waitFor("the PIN in use", () -> keypad.getString(R.string.error_pin_not_available)
                .equals(error(keypad, R.id.pin_box_wrapper)));
        assertFalse(keypad.findViewById(R.id.add_user).isEnabled());

        TestHost.type(keypad, R.id.user_pin, "2468");
        TestHost.click(keypad, R.id.validate_pin);
        TestHost.waitFor("Add to be on", () -> keypad.findViewById(R.id.add_user).isEnabled());
        TestHost.click(keypad, R.id.add_user);
        TestHost.waitFor("the add screen to close", keypad::isFinishing);
        // Found by first name, because no username was typed. The cloud must hold uType 320 and a
        // panel user with PIN 2468.
        TestHost.waitFor("Kim in the cloud and the panel", () -> cloud(() -> {
            JSONObject kim = byName("Kim");
            if (kim == null) {
                return false;
            }
            JSONObject panelUser = panelUser(kim.getString("id"));
            return kim.getInt("uType") == 320 && panelUser != null && "2468".equals(panelUser.getString("pin"));
        }));
        // Exactly one local row, so the new user was not stored twice.
        assertEquals(1, count("first_name = 'Kim' AND user_type = 320"));

        // a remote user of the Home panel, whose PIN is optional there, is added without one
        home.findViewById(R.id.add_user).performClick();
        AddUserActivity remote = TestHost.open(TestHost.next(home));
        TestHost.type(remote, R.id.email, "rita@example.com");
        TestHost.type(remote, R.id.password, "rita-pass-7");
        TestHost.type(remote, R.id.first_name, "Rita");
        TestHost.type(remote, R.id.last_name, "Remote");
        TestHost.type(remote, R.id.username, "rita");
        TestHost.click(remote, R.id.validate_username);
        TestHost.waitFor("Add to be on", () -> remote.findViewById(R.id.add_user).isEnabled());
        TestHost.click(remote, R.id.add_user);
        TestHost.waitFor("the add screen to close", remote::isFinishing);
        // A remote user added from the system screen is associated with panel '2001'. The username
        // lookup runs twice, both times inside the same lock.
        TestHost.waitFor("Rita on the Home panel", () -> cloud(() -> user("rita") != null
                && associated("2001", user("rita").getString("id"))));
    }

    /**
     * Edits a user's contact info, refusing a blank first name first. It then changes the owner's
     * password from the profile, and finally shows a change refused when no token is stored.
     */
    @Test
    public void editsContactInfoAndChangesTheOwnPassword() throws Exception {
        MainActivity main = signInAsOwner();
        ManageUserActivity sam = openUser(openManageAccess(main), "Sam Family");
        ((BottomNavigationView) sam.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.contact_info);
        // Edits start only after the stored first name is on the form.
        TestHost.waitFor("Sam's contact info", () -> "Sam".equals(text(sam, R.id.first_name)));

        // A single space counts as empty. The required-field error is asserted right after the
        // click, so this check is synchronous.
        TestHost.type(sam, R.id.first_name, " ");
        TestHost.click(sam, R.id.contact_save);
        assertEquals(sam.getString(R.string.error_field_required),
                String.valueOf(((TextView) sam.findViewById(R.id.first_name)).getError()));

        TestHost.type(sam, R.id.first_name, "Samuel");
        TestHost.type(sam, R.id.cell_phone, "+15415550111");
        TestHost.type(sam, R.id.city, "Eugene");
        TestHost.click(sam, R.id.contact_save);
        // Phones and address are nested objects in the cloud record. optString yields an empty
        // string, never a match, when a key is missing.
        TestHost.waitFor("the cloud to have the new contact info", () -> cloud(() -> {
            JSONObject user = user("family");
            return "Samuel".equals(user.getString("nameFirst"))
                    && "+15415550111".equals(user.getJSONObject("phones").optString("cellText"))
                    && "Eugene".equals(user.getJSONObject("address").optString("city"));
        }));
        // The local row carries the edit too.
        assertEquals(1, count("first_name = 'Samuel' AND city = 'Eugene'"));

        // the owner's own profile offers the password change
        main.onNavigationItemSelected(main.getNavigationMenu().findItem(R.id.main_nav_profile));
        // The profile is loaded once it shows the owner's own first name.
        TestHost.waitFor("the profile", () -> "Olivia".equals(text(main, R.id.first_name)));
        // this phone has no biometrics, so the current password is typed
        ((ShadowBiometricManager) Shadow.extract(main.getSystemService(BiometricManager.class)))
                .setCanAuthenticate(false);
        TestHost.click(main, R.id.change_password);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.current_password)).setText(TestHost.OWNER_PASSWORD);
        ((TextView) dialog.findViewById(R.id.new_password)).setText("Harbour-Lights-2026!");
        ((TextView) dialog.findViewById(R.id.confirm_new_password)).setText("Harbour-Lights-2026!");
        press(AlertDialog.BUTTON_POSITIVE);
        // The cloud record's password must become the new one.
        TestHost.waitFor("the new password", () -> cloud(() ->
                "Harbour-Lights-2026!".equals(user(TestHost.OWNER).getString("password"))));

        // with no stored sign-in token the current password can't be checked: refused, not a crash
        Persistence.deleteBiometricToken();
        // The same dialog again, now with the stored token removed. The correct current password
        // is refused with the incorrect-password error on its wrapper, read right after the button
        // with no wait.
        TestHost.click(main, R.id.change_password);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) again.findViewById(R.id.current_password)).setText("Harbour-Lights-2026!");
        ((TextView) again.findViewById(R.id.new_password)).setText("Quiet-Harbour-2027!");
        ((TextView) again.findViewById(R.id.confirm_new_password)).setText("Quiet-Harbour-2027!");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.current_password_incorrect),
                String.valueOf(((TextInputLayout) again.findViewById(R.id.current_wrapper)).getError()));
    }

    /**
     * Deletes the second seeded user from their screen's menu and confirms. The cloud loses the
     * user record, the association with '2001' and the panel user; the local table loses the row,
     * and the list drops it.
     */
    @Test
    public void deletesAUser() throws Exception {
        ManageAccessActivity access = openManageAccess(signInAsOwner());
        ManageUserActivity sam = openUser(access, "Sam Family");
        shadowOf(sam).clickMenuItem(R.id.delete_user);
        press(AlertDialog.BUTTON_POSITIVE);
        TestHost.waitFor("the user screen to close", sam::isFinishing);

        // Checked once, after the screen has finished, so the deletion must be complete by then.
        assertTrue(cloud(() -> user("family") == null && !associated("2001", "1002") && panelUser("1002") == null));
        assertEquals(0, count("api_id = '1002'"));
        waitForRow(fragment(access, UsersFragment.class).getListView(), "Sam Family", false);
    }

    /**
     * Grants and revokes access from both sides. The Cabin is toggled from the user's systems
     * list. The Home system's users list then removes and re-adds the same user, and the re-add
     * makes a new panel user and opens its options.
     */
    @Test
    public void grantsAndRevokesAccessFromTheUserAndFromTheSystem() throws Exception {
        ManageAccessActivity access = openManageAccess(signInAsOwner());

        // from the user's side: Sam gets the Cabin, then loses it
        ManageUserActivity sam = openUser(access, "Sam Family");
        RecyclerView systems = systemsOf(sam);
        waitForRow(systems, "Cabin", true);
        // The switch starts off, so the first toggle grants access.
        assertFalse(((CompoundButton) row(systems, "Cabin").findViewById(R.id.access)).isChecked());
        toggle(systems, "Cabin");
        TestHost.waitFor("access to the Cabin", () -> cloud(() -> associated("2002", "1002")));
        // The switch follows the server once the association exists.
        TestHost.waitFor("the switch on", () -> ((CompoundButton) row(systems, "Cabin").findViewById(R.id.access)).isChecked());
        toggle(systems, "Cabin");
        TestHost.waitFor("no access to the Cabin", () -> cloud(() -> !associated("2002", "1002")));

        // from the system's side: the Home panel drops Sam, then takes him back as a panel user
        ManageSystemActivity home = openSystem(access, "Home");
        RecyclerView users = fragment(home, UserAccessListFragment.class).getListView();
        waitForRow(users, "Sam Family", true);
        // The owner's switch is disabled, so the owner cannot be taken off the system.
        assertFalse(row(users, "Olivia Owner").findViewById(R.id.access).isEnabled());
        toggle(users, "Sam Family");
        TestHost.waitFor("Sam off the panel", () -> cloud(() -> !associated("2001", "1002") && panelUser("1002") == null));
        // The row stays in the list after access is removed; only its switch turns off.
        waitForRow(users, "Sam Family", true);
        TestHost.waitFor("the switch off", () -> !((CompoundButton) row(users, "Sam Family").findViewById(R.id.access)).isChecked());
        toggle(users, "Sam Family");
        TestHost.waitFor("Sam back on the panel", () -> cloud(() -> associated("2001", "1002") && panelUser("1002") != null));
        // a new panel user goes on to its panel options
        Intent options = TestHost.next(home);
        assertEquals(UserOptionsActivity.class.getName(), options.getComponent().getClassName());
        assertEquals("1002", options.getStringExtra("userId"));
    }

    /**
     * Opens the options screen for a user on the Home panel and checks the master and level
     * switches and the PIN rules. It then saves and waits for the values to reach the panel.
     */
    @Test
    public void editsAUsersPanelOptions() throws Exception {
        ManageAccessActivity access = openManageAccess(signInAsOwner());
        ManageUserActivity sam = openUser(access, "Sam Family");
        // The panel must be stored before its options screen opens, because the PIN rules come
        // from it.
        waitForPanel();
        RecyclerView systems = systemsOf(sam);
        waitForRow(systems, "Home", true);
        row(systems, "Home").performClick();
        UserOptionsActivity options = TestHost.open(TestHost.next(sam));
        // The PIN field is filled from the panel's stored user.
        TestHost.waitFor("Sam's PIN", () -> "5678".equals(text(options, R.id.user_pin)));
        // the panel may answer the users twice (each status with a new config version asks again);
        // each answer reloads the screen's switches from the stored values
        waitForPanelUsersToSettle();
        assertFalse(((CompoundButton) options.findViewById(R.id.master_user)).isChecked());

        // a master may bypass zones
        TestHost.click(options, R.id.master_user);
        // Turning master on checks can_bypass at once, with no wait.
        assertTrue(((CompoundButton) options.findViewById(R.id.can_bypass)).isChecked());
        // Level 4 starts on, so this click clears it; the final check expects allowLevel4 false
        // and allowLevel1 still true.
        TestHost.click(options, R.id.can_arm_level_4);

        // the PIN rules: 4 digits here, and none another user of the panel has
        TestHost.type(options, R.id.user_pin, "12");
        TestHost.click(options, R.id.validate_pin);
        // Length is checked on the spot: two digits give the four-digit error synchronously.
        assertEquals(options.getString(R.string.error_pin_length_4), error(options, R.id.pin_box_wrapper));
        TestHost.type(options, R.id.user_pin, "1234");
        TestHost.click(options, R.id.validate_pin);
        // '1234' has the right length but belongs to another panel user. That check takes a wait,
        // and Save stays off.
        TestHost.waitFor("the PIN in use", () -> options.getString(R.string.error_pin_not_available)
                .equals(error(options, R.id.pin_box_wrapper)));
        assertFalse(options.findViewById(R.id.options_save).isEnabled());
        TestHost.type(options, R.id.user_pin, "9876");
        TestHost.click(options, R.id.validate_pin);
        TestHost.waitFor("Save to be on", () -> options.findViewById(R.id.options_save).isEnabled());
        TestHost.click(options, R.id.options_save);
        TestHost.waitFor("the options screen to close", options::isFinishing);
        // the options reach the panel after the screen has closed
        TestHost.waitFor("Sam's options in the panel", () -> cloud(() -> {
            JSONObject user = panelUser("1002");
            return "9876".equals(user.getString("pin")) && user.getBoolean("authMaster")
                    && user.getBoolean("authBypassZones") && !user.getBoolean("allowLevel4")
                    && user.getBoolean("allowLevel1");
        }));
    }

    /** User types: 64 a remote user, 96 a remote user with account authority, 320 keypad only. */
    @Test
    public void userTypesDecideAuthorityAndTheSystemsOffered() throws Exception {
        // Two users are added on the server and pulled in by a refresh. The list labels them by
        // type, and neither counts as an account user. A keypad-only user is offered only the
        // panel. A new user with account authority and auto-assign is created as type 96, and the
        // queued worker, run by hand, associates them with all four systems as master.
        ManageAccessActivity access = openManageAccess(signInAsOwner());
        mCloud.edit(state -> {
            state.getJSONArray("users").put(new JSONObject().put("id", "6001").put("username", "rory")
                    .put("nameFirst", "Rory").put("nameLast", "Remote").put("uType", 64).put("userType", "subUser")
                    .put("parentId", "1001").put("dealerId", "3001"));
            state.getJSONArray("users").put(new JSONObject().put("id", "6002").put("username", "keypad-6002")
                    .put("nameFirst", "Kai").put("nameLast", "Keys").put("uType", 320).put("userType", "subUser")
                    .put("parentId", "1001").put("dealerId", "3001"));
        });
        showTab(access, 1);
        UsersFragment users = fragment(access, UsersFragment.class);
        users.onRefresh();
        RecyclerView list = users.getListView();
        waitForRow(list, "Kai Keys", true);
        waitForRow(list, "Rory Remote", true);
        // A keypad-only row shows its type label and hides the username.
        assertEquals(access.getString(R.string.keypad_only_user), text(row(list, "Kai Keys"), R.id.access_type));
        assertFalse(row(list, "Kai Keys").findViewById(R.id.username).isShown());
        assertEquals(access.getString(R.string.remote_user), text(row(list, "Rory Remote"), R.id.access_type));
        assertFalse(AccountUser.getUser("6001").isAccountUser());
        assertFalse(AccountUser.getUser("6002").isAccountUser());

        // a keypad-only user is offered the panels only
        ManageUserActivity kai = openUser(access, "Kai Keys");
        // For a keypad-only user, Home is listed but the Cabin is not.
        RecyclerView systems = systemsOf(kai);
        waitForRow(systems, "Home", true);
        assertNull(row(systems, "Cabin"));
        // Finished, so the next steps start again from the access screen.
        kai.finish();

        // a new user with account authority gets every system, and master on the panel
        users.getView().findViewById(R.id.add_user).performClick();
        AddUserActivity add = TestHost.open(TestHost.next(access));
        TestHost.type(add, R.id.email, "ava@example.com");
        TestHost.type(add, R.id.password, "ava-pass-42");
        TestHost.type(add, R.id.first_name, "Ava");
        TestHost.type(add, R.id.last_name, "Admin");
        // Account authority and auto-assign are set together before the add; this test then
        // expects uType 96 and the queued worker.
        TestHost.click(add, R.id.account_user_auth);
        TestHost.click(add, R.id.auto_assign);
        TestHost.type(add, R.id.username, "ava");
        TestHost.click(add, R.id.validate_username);
        TestHost.waitFor("Add to be on", () -> add.findViewById(R.id.add_user).isEnabled());
        TestHost.click(add, R.id.add_user);
        TestHost.waitFor("the add screen to close", add::isFinishing);
        // The server assigns the id, so it is read back under the lock.
        String ava = cloudValue(() -> user("ava").getString("id"));
        assertTrue(cloud(() -> user("ava").getInt("uType") == 96));
        assertTrue(AccountUser.getUser(ava).isAccountUser());
        // the system runs the queued worker once the phone has a network and enough battery
        WorkInfo work = WorkManager.getInstance(App.getInstance())
                .getWorkInfosForUniqueWork(AccountUserAccessWorker.TAG).get().get(0);
        // Still queued, not run; the test runs it itself below.
        assertEquals(WorkInfo.State.ENQUEUED, work.getState());
        // WorkInfo does not carry the input, so it is read from the WorkSpec in WorkManager's own
        // database. The read runs on App.sMainExecutor and is joined with get().
        Data input = App.sMainExecutor.submit(() -> WorkManagerImpl.getInstance(App.getInstance())
                .getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString()).input).get();
        assertEquals(ava, input.getString("userId"));
        // The parameters are built by hand from the work's id, input and tags, with zero attempt
        // count and generation. Runnable::run is the executor, so anything posted to it runs
        // inline.
        WorkerParameters parameters = new WorkerParameters(work.getId(), input, work.getTags(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null, null);
        // doWork runs on App.sMainExecutor and must return success.
        assertEquals(ListenableWorker.Result.success(), App.sMainExecutor.submit(() ->
                new AccountUserAccessWorker(App.getInstance(), parameters).doWork()).get());
        // Devices 2001 to 2004 must all be associated and the panel user must be master; the local
        // table must then hold 4 device-user rows.
        assertTrue(cloud(() -> associated("2001", ava) && associated("2002", ava) && associated("2003", ava)
                && associated("2004", ava) && panelUser(ava).getBoolean("authMaster")));
        assertEquals(4, deviceUsers(ava));
    }

    /**
     * Same lock as cloud, but returns any value rather than a Boolean.
     */
    private <T> T cloudValue(Callable<T> value) throws Exception {
        synchronized (mCloud.state()) {
            return value.call();
        }
    }

    /**
     * Reads a TextView's text by id; String.valueOf turns a null text into "null" instead of
     * throwing.
     */
    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private static String text(View view, int id) {
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }

    /**
     * Linear scan of the server's users array. The first match wins, and null comes back when none
     * does. optString gives "" for a missing username, so such entries never match a non-empty
     * name. Every call in this class runs inside cloud or cloudValue.
     */
    private JSONObject user(String username) throws Exception {
        JSONArray users = mCloud.state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (username.equals(users.getJSONObject(i).optString("username"))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Same scan keyed on nameFirst, for users who have no typed username to look up.
     */
    private JSONObject byName(String first) throws Exception {
        JSONArray users = mCloud.state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (first.equals(users.getJSONObject(i).optString("nameFirst"))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** The Home panel's user of an account user, or null. */
    private JSONObject panelUser(String userId) throws Exception {
        // Looks only at the first entry of helixPanels and matches on each panel user's userId.
        JSONArray users = mCloud.state().getJSONArray("helixPanels").getJSONObject(0).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (userId.equals(users.getJSONObject(i).optString("userId"))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * True only when a single entry carries both ids; an entry matching just one of them does not
     * count.
     */
    private boolean associated(String deviceId, String userId) throws Exception {
        JSONArray associations = mCloud.state().getJSONArray("deviceUsers");
        for (int i = 0; i < associations.length(); i++) {
            JSONObject association = associations.getJSONObject(i);
            if (deviceId.equals(association.optString("deviceId")) && userId.equals(association.optString("userId"))) {
                return true;
            }
        }
        return false;
    }
}
