/*
 * onCreate builds the drawer, the app bar and a back-stack listener, registers for login,
 * notification-listener and alarm broadcasts, and starts the account workers or the demo. It then
 * restores the open system, or picks the start screen once the first cloud sync ends. openSystem
 * and showSystems first clear the back stack, then fill the main and security frames. Drawer
 * entries push screens onto the back stack, each titled by setStackedTitle, and the back-stack
 * listener uses mTitle and mTitles to bring each title back as screens are popped. mDeviceId is
 * the one piece of shared state: updateNavigation, the drawer entries and the system picker all
 * read it.
 */
package com.telvilix.activities;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.AppSettingsFragment;
import com.telvilix.fragments.DealerInfoFragment;
import com.telvilix.fragments.NoDevicesFragment;
import com.telvilix.fragments.OnBackPressedListener;
import com.telvilix.fragments.SystemListDialogFragment;
import com.telvilix.fragments.UserInfoFragment;
import com.telvilix.fragments.cameras.CameraListFragment;
import com.telvilix.fragments.chat.ChatsPagerFragment;
import com.telvilix.fragments.network.NetworkDeviceListFragment;
import com.telvilix.fragments.panels.PanelFragment;
import com.telvilix.fragments.panels.helix.devices.DevicesPagerFragment;
import com.telvilix.fragments.panels.helix.scenes.SceneListFragment;
import com.telvilix.fragments.panels.helix.security.HelixStatusFragment;
import com.telvilix.fragments.panels.helix.security.ZonesPagerFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.users.AccountUser;
import com.telvilix.util.Demo;
import com.telvilix.util.Features;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.workers.AccountSyncWorker;
import com.telvilix.workers.FcmRegistrationWorker;
import com.telvilix.workers.NotificationRetrievalWorker;
import com.telvilix.workers.UserPreferencesWorker;

import java.util.ArrayList;

/**
 * The main screen after login. It lists the account's systems, opens the chosen one (the panel
 * screen, with the Helix status in the security frame) and reaches the chat with the monitoring
 * centre (in the chat frame, for systems that use it), the cameras, the system's settings, the
 * notification settings, the dealer, the settings and log out through the navigation drawer. It
 * starts the account workers, and on ACTION_LOGIN_NEEDED it hands over to LoginActivity.
 * <p>
 * Extra "deviceId" (String) opens that system at once, as security notifications do.
 */
public class MainActivity extends BaseHelixActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        SystemListDialogFragment.OnSystemSelectedListener {

    /**
     * Read from the launch intent, from onNewIntent and from alarm broadcasts.
     */
    private static final String EXTRA_DEVICE_ID = "deviceId";

    private DrawerLayout mDrawer;
    private NavigationView mNavigation;
    /**
     * The notification-listener prompt, held so it is not shown twice and is dismissed in
     * onDestroy.
     */
    private AlertDialog mAlert;
    /** The title under the screens that set their own (cameras, network devices), while they are stacked. */
    private CharSequence mTitle;
    /** The title each stacked screen showed, from the bottom of the back stack up. */
    private final ArrayList<CharSequence> mTitles = new ArrayList<>();

    /**
     * Registered in onCreate and unregistered in onDestroy, so unlike the Z-Wave receiver it also
     * hears broadcasts while stopped.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action) || isFinishing()) {
                return;
            }

            switch (action) {
                case "ACTION_LOGIN_NEEDED":
                    startLogin();
                    break;

                case "ACTION_ENABLE_NOTIF_LISTENER":
                    showEnableNotificationListener();
                    break;

                case "ACTION_ALARM_RECEIVED": {
                    final String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
                    // The isStateSaved check matters because openSystem uses
                    // popBackStackImmediate, which throws once the fragment manager's state is
                    // saved.
                    if (TextUtils.isEmpty(deviceId) || !"security".equals(intent.getStringExtra("category"))
                            || getSupportFragmentManager().isStateSaved()) {
                        break;
                    }
                    // Switching systems first clears the back stack, so the security screen lands
                    // directly on the alarmed system's panel.
                    if (!deviceId.equals(mDeviceId)) {
                        openSystem(deviceId);
                    }
                    openSecurityScreen();
                    break;
                }
            }
        }
    };

    /**
     * The listener is added in the constructor so it is in place before super.onCreate reattaches
     * restored fragments.
     */
    public MainActivity() {
        // Restored fragments lose their listeners, so each one is wired again as it attaches.
        getSupportFragmentManager().addFragmentOnAttachListener((fm, fragment) -> {
            if (fragment instanceof SystemListDialogFragment) {
                final SystemListDialogFragment list = (SystemListDialogFragment) fragment;
                list.setOnSystemSelectedListener(this);
                // A list restored with no id gets the open system, or "" when none is open, the
                // same value showSystems gives the start-screen list.
                if (list.getDeviceId() == null) {
                    list.setDeviceId(mDeviceId == null ? "" : mDeviceId);
                }
            }
        });
    }

    /**
     * Decides from the id alone whether the Helix-only screens and the status frame apply.
     */
    private static boolean isHelix(String deviceId) {
        return DeviceType.isHelixFamily(DeviceType.determineDeviceType(deviceId));
    }

    /**
     * Counts the device rows matching selection; a null cursor counts as 0.
     */
    private int countDevices(String selection) {
        final Cursor cursor = getContentResolver().query(DevicesTable.CONTENT_URI,
                new String[]{"device_id"}, selection, null, null);
        if (cursor == null) {
            return 0;
        }
        final int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public Menu getNavigationMenu() {
        return mNavigation.getMenu();
    }

    /**
     * Clearing the task means Back cannot return to this screen after the login screen appears.
     */
    private void logOut() {
        Persistence.clearCredentials();
        SharedWebSocket.getInstance().shutdown();
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes Back before any fragment sees it.
        if (mDrawer.isDrawerOpen(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
            return;
        }

        // The screen in the main frame gets the back press first.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);
        if (fragment instanceof OnBackPressedListener && ((OnBackPressedListener) fragment).onBackPressed()) {
            return;
        }

        // the screen popped takes its subtitle with it; the one back on top sets its own
        getSupportActionBar().setSubtitle(null);
        // Pops the top back-stack entry, or finishes when the stack is empty; the back-stack
        // listener then restores the title.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_main);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mAppBar = findViewById(R.id.appBar);
        // An offset of 0 means fully expanded; any negative offset means partly or fully
        // collapsed.
        mAppBar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) ->
                mIsAppBarFullyExpanded = (verticalOffset == 0));

        mDrawer = findViewById(R.id.drawer_layout);
        final ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawer, toolbar,
                R.string.main_nav_open, R.string.main_nav_close);
        mDrawer.addDrawerListener(toggle);
        // Draws the drawer icon in the state that matches the drawer.
        toggle.syncState();

        // Screens such as the settings set a subtitle; it goes when they are popped.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            // Once the stack is empty, the base title comes back and mTitle is cleared, so the
            // next stacked screen captures a fresh one.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                getSupportActionBar().setSubtitle(null);
                if (mTitle != null) {
                    getSupportActionBar().setTitle(mTitle);
                    mTitle = null;
                }
            }
            // A screen back on top of the stack shows its own title again.
            final int count = getSupportFragmentManager().getBackStackEntryCount();
            // Trace from a panel titled "Home": cameras pushed gives count 1 and mTitles
            // ["Cameras"]; settings pushed shows "Home" again and makes mTitles
            // ["Cameras","Home"]; Back gives count 1, trims the list to ["Cameras"] and shows
            // "Cameras"; Back again restores "Home" from mTitle.
            mTitles.subList(Math.min(count, mTitles.size()), mTitles.size()).clear();
            if (mTitles.size() < count) {
                // setStackedTitle has already set the new title, because commits run after the
                // click handler returns.
                mTitles.add(getSupportActionBar().getTitle());
            } else if (count > 0) {
                getSupportActionBar().setTitle(mTitles.get(count - 1));
            }
            // The chat covers the system's screen while it holds a fragment.
            findViewById(R.id.chat_frame).setVisibility(
                    getSupportFragmentManager().findFragmentById(R.id.chat_frame) == null ? View.GONE : View.VISIBLE);
        });

        mNavigation = findViewById(R.id.navigation);
        mNavigation.setNavigationItemSelectedListener(this);
        // Branding is applied once here, when the drawer is built.
        Branding.getInstance().applyBranding(mNavigation);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_LOGIN_NEEDED");
        filter.addAction("ACTION_ENABLE_NOTIF_LISTENER");
        filter.addAction("ACTION_ALARM_RECEIVED");
        // The intent filter holds exactly the three actions handled in mReceiver.
        mBroadcastMan.registerReceiver(mReceiver, filter);

        if (App.sDemoMode) {
            Demo.start(getApplicationContext());
        } else {
            // After a login the first full sync (with the dealer's branding) comes at once.
            AccountSyncWorker.enqueueWork(Persistence.shouldUISyncWithCloud());
            FcmRegistrationWorker.enqueueWork();
            UserPreferencesWorker.enqueueWork();
            NotificationRetrievalWorker.enqueueWork();
        }

        // The fragment manager restores the fragments, so only the system id is read back and the
        // drawer entries are recomputed. With no restored main fragment, the start screen is
        // chosen again below.
        if (savedInstanceState != null && getSupportFragmentManager().findFragmentById(R.id.main_frame) != null) {
            mDeviceId = savedInstanceState.getString("device_id");
            updateNavigation();
            return;
        }

        final String deviceId = getIntent().getStringExtra(EXTRA_DEVICE_ID);

        // Login and the "retry" of the no-devices screen zero the sync time, so the systems are
        // fetched before they are listed.
        if (!App.sDemoMode && Persistence.shouldUISyncWithCloud()) {
            // The progress message is anchored to the main frame, which is still empty at this
            // point.
            final Snackbar progress = StyledSnackbar.make(findViewById(R.id.main_frame),
                    R.string.getting_systems, Snackbar.LENGTH_INDEFINITE);
            progress.show();
            Features.getInstance().updateAsync(() -> {
                progress.dismiss();
                // The sync can end after the activity has finished, and fragment transactions must
                // not run then.
                if (!isFinishing() && !isDestroyed()) {
                    showStart(deviceId);
                }
            });
        } else {
            showStart(deviceId);
        }
    }

    @Override
    protected void onDestroy() {
        if (mBroadcastMan != null) {
            mBroadcastMan.unregisterReceiver(mReceiver);
        }

        // Dismissing the dialog keeps it from outliving the activity's window.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        // The demo is torn down only on a real finish, not when the activity is recreated.
        if (App.sDemoMode && isFinishing()) {
            Demo.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        final int id = item.getItemId();
        final FragmentManager fm = getSupportFragmentManager();

        // Entries that need a system do nothing while none is open.
        if (id == R.id.main_nav_system) {
            if (!TextUtils.isEmpty(mDeviceId)) {
                openSystem(mDeviceId);
            }
        } else if (id == R.id.security) {
            if (!TextUtils.isEmpty(mDeviceId)) {
                final ZonesPagerFragment zones = new ZonesPagerFragment();
                zones.setDeviceId(mDeviceId);
                // Each pushed screen replaces the main frame and goes on the back stack, so Back
                // returns to the screen under it.
                fm.beginTransaction()
                        .replace(R.id.main_frame, zones, "security")
                        .addToBackStack("security")
                        .commitAllowingStateLoss();
                // Passing 0 shows the base title, so the security screen keeps the system's name.
                setStackedTitle(0);
            }
        } else if (id == R.id.main_nav_devices) {
            if (!TextUtils.isEmpty(mDeviceId)) {
                final DevicesPagerFragment devices = new DevicesPagerFragment();
                devices.setDeviceId(mDeviceId);
                fm.beginTransaction()
                        .replace(R.id.main_frame, devices, "devices")
                        .addToBackStack("devices")
                        .commitAllowingStateLoss();
                setStackedTitle(0);
                // the screen lists the nodes the panel has reported; it asks for them as it opens
                CommPathChooser.getBestPath(mDeviceId).requestZwaveNodes(mDeviceId);
            }
        } else if (id == R.id.main_nav_scenes) {
            if (!TextUtils.isEmpty(mDeviceId)) {
                final SceneListFragment scenes = new SceneListFragment();
                scenes.setDeviceId(mDeviceId);
                fm.beginTransaction()
                        .replace(R.id.main_frame, scenes, "scenes")
                        .addToBackStack("scenes")
                        .commitAllowingStateLoss();
                setStackedTitle(0);
            }
        } else if (id == R.id.main_nav_chat) {
            // The chat goes into chat_frame, over the system's screen, which stays in main_frame
            // beneath it. Its deviceId argument is null when no system is open.
            final Bundle args = new Bundle();
            args.putString("deviceId", mDeviceId);
            final ChatsPagerFragment chats = new ChatsPagerFragment();
            chats.setArguments(args);
            fm.beginTransaction()
                    .replace(R.id.chat_frame, chats, "chat")
                    .addToBackStack("chat")
                    .commitAllowingStateLoss();
            setStackedTitle(0);
        } else if (id == R.id.main_nav_cameras) {
            // the system's id offers its groups in a camera's menu
            final CameraListFragment cameras = new CameraListFragment();
            // May be null when no system is open.
            cameras.setDeviceId(mDeviceId);
            fm.beginTransaction()
                    .replace(R.id.main_frame, cameras, "cameras")
                    .addToBackStack("cameras")
                    .commitAllowingStateLoss();
            // Cameras and network devices set their own titles; the one underneath comes back on
            // Back.
            setStackedTitle(R.string.cameras);
        } else if (id == R.id.main_nav_network) {
            fm.beginTransaction()
                    .replace(R.id.main_frame, new NetworkDeviceListFragment(), "network")
                    .addToBackStack("network")
                    .commitAllowingStateLoss();
            setStackedTitle(R.string.main_nav_network);
        } else if (id == R.id.main_nav_system_settings) {
            // Opens a separate activity, so the back stack here is untouched.
            startActivity(new Intent(this, HelixSettingsActivity.class).putExtra("EXTRA_DEVICE_ID", mDeviceId));
        } else if (id == R.id.main_nav_systems) {
            // With no system open, the full list fills the main frame; otherwise a picker dialog
            // opens over the current screen.
            if (TextUtils.isEmpty(mDeviceId)) {
                showSystems();
            } else {
                final SystemListDialogFragment picker = new SystemListDialogFragment();
                picker.setDeviceId(mDeviceId);
                picker.setOnSystemSelectedListener(this);
                picker.show(fm, "system_picker");
            }
        } else if (id == R.id.main_nav_manage_access) {
            startActivity(new Intent(this, ManageAccessActivity.class));
        } else if (id == R.id.main_nav_profile) {
            fm.beginTransaction()
                    .replace(R.id.main_frame, new UserInfoFragment(), "profile")
                    .addToBackStack("profile")
                    .commitAllowingStateLoss();
            setStackedTitle(0);
        } else if (id == R.id.main_nav_dealer) {
            fm.beginTransaction()
                    .replace(R.id.main_frame, new DealerInfoFragment(), "dealer")
                    .addToBackStack("dealer")
                    .commitAllowingStateLoss();
            setStackedTitle(0);
        } else if (id == R.id.main_nav_notifications) {
            startActivity(new Intent(this, NotificationsActivity.class));
        } else if (id == R.id.main_nav_settings) {
            fm.beginTransaction()
                    .replace(R.id.main_frame, new AppSettingsFragment(), "settings")
                    .addToBackStack("settings")
                    .commitAllowingStateLoss();
            setStackedTitle(0);
        } else if (id == R.id.main_nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.main_nav_log_out) {
            logOut();
        }

        // Every item closes the drawer; returning true marks the item as selected.
        mDrawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls see this intent rather than the one that started the
        // activity.
        setIntent(intent);

        final String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
        // An intent with no device id leaves the current screen as it is.
        if (!TextUtils.isEmpty(deviceId)) {
            openSystem(deviceId);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Read back in onCreate only when a main-frame fragment was restored.
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSystemSelected(String deviceId) {
        openSystem(deviceId);
    }

    public void openSecurityScreen() {
        // Goes through the drawer handler, so it needs an open system and also closes the drawer.
        onNavigationItemSelected(getNavigationMenu().findItem(R.id.security));
    }

    /**
     * Shows the system's screen: the camera list for a camera, otherwise its panel screen, with
     * the Helix status in the security frame for the Helix family.
     */
    private void openSystem(String deviceId) {
        // Set first, because updateNavigation and the picker's attach listener read it.
        mDeviceId = deviceId;

        final Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId);
        final ContentValues values = new ContentValues();
        // The access time is stored in milliseconds on the device's row.
        values.put("accessed", System.currentTimeMillis());
        getContentResolver().update(uri, values, null, null);

        String name = null;
        int programId = 0;
        // A missing row leaves name null and programId 0, which takes the panel branch and the
        // unnamed title.
        final Cursor cursor = getContentResolver().query(uri, new String[]{"name", "program_id"},
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
                programId = cursor.getInt(1);
            }
            cursor.close();
        }

        final FragmentManager fm = getSupportFragmentManager();
        // Pops every entry, the first one included, at once, so the security frame lookup below
        // sees the restored layout and no stacked screen from the previous system remains.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        final Fragment status = fm.findFragmentById(R.id.security_frame);
        // The same program id that showSystems counts as cameras; such a system gets the camera
        // list and no status frame.
        if (programId == 4096) {
            if (status != null) {
                fm.beginTransaction().remove(status).commitAllowingStateLoss();
            }
            setSecurityFrameVisible(false);
            fm.beginTransaction()
                    .replace(R.id.main_frame, new CameraListFragment(), "cameras")
                    .commitAllowingStateLoss();
        } else {
            if (isHelix(deviceId)) {
                final HelixStatusFragment helixStatus = new HelixStatusFragment();
                helixStatus.setDeviceId(deviceId);
                fm.beginTransaction()
                        .replace(R.id.security_frame, helixStatus, "status")
                        .commitAllowingStateLoss();
                // Making the frame visible also expands the app bar.
                setSecurityFrameVisible(true);
            } else {
                if (status != null) {
                    fm.beginTransaction().remove(status).commitAllowingStateLoss();
                }
                setSecurityFrameVisible(false);
            }

            // Every non-camera system gets its panel screen, whether or not it is Helix.
            fm.beginTransaction()
                    .replace(R.id.main_frame, PanelFragment.newInstance(deviceId), "panel")
                    .commitAllowingStateLoss();
        }

        // An empty or missing name falls back to the unnamed-system string.
        getSupportActionBar().setTitle(TextUtils.isEmpty(name) ? getString(R.string.unnamed_system) : name);
        updateNavigation();
    }

    /**
     * Titles a screen of the back stack (0: one with no title of its own shows the title under the stacked
     * screens); the title under it comes back once it is popped.
     */
    private void setStackedTitle(int title) {
        // Captured only once per stack, so deeper screens never save a stacked title as the base
        // one. mTitle is cleared when the stack empties.
        if (mTitle == null) {
            mTitle = getSupportActionBar().getTitle();
        }
        getSupportActionBar().setTitle(title == 0 ? mTitle : getString(title));
    }

    private void showEnableNotificationListener() {
        // A second request while the prompt is showing is ignored.
        if (mAlert != null && mAlert.isShowing()) {
            return;
        }

        mAlert = new AlertDialog.Builder(this)
                .setTitle(R.string.main_enable_notif_listener_title)
                .setMessage(R.string.main_enable_notif_listener_msg)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                        Persistence.saveShouldSuggest(false))
                .create();
        // Branding is applied in the show listener, once the dialog's views exist.
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    private void showStart(String deviceId) {
        // An empty or missing id leads to the systems list.
        if (!TextUtils.isEmpty(deviceId)) {
            openSystem(deviceId);
        } else {
            showSystems();
        }
    }

    /**
     * Lists the account's panels; with none, the cameras; with neither, the no-devices screen.
     */
    private void showSystems() {
        // Cleared first, so updateNavigation hides the system entries and a restored picker gets
        // "".
        mDeviceId = null;
        setSecurityFrameVisible(false);

        final FragmentManager fm = getSupportFragmentManager();
        // Entries pushed for the previous system are removed before the list replaces the main
        // frame.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        final Fragment status = fm.findFragmentById(R.id.security_frame);
        if (status != null) {
            fm.beginTransaction().remove(status).commitAllowingStateLoss();
        }

        final Fragment fragment;
        // Panels take precedence: a camera-only list appears only when no unsuspended panel
        // exists, and the no-devices screen only when neither does.
        if (countDevices("suspended = 0 AND program_id != 4096") > 0) {
            final SystemListDialogFragment list = new SystemListDialogFragment();
            // The empty id marks this list as the start screen rather than a picker for an open
            // system.
            list.setDeviceId("");
            list.setOnSystemSelectedListener(this);
            fragment = list;
            getSupportActionBar().setTitle(R.string.security_systems);
        } else if (countDevices("suspended = 0 AND program_id = 4096") > 0) {
            fragment = new CameraListFragment();
            getSupportActionBar().setTitle(R.string.cameras);
        } else {
            fragment = new NoDevicesFragment();
            getSupportActionBar().setTitle(R.string.app_name);
        }

        fm.beginTransaction()
                .replace(R.id.main_frame, fragment, "systems")
                .commitAllowingStateLoss();
        updateNavigation();
    }

    private void startLogin() {
        // The reLogin extra goes to LoginActivity; clearing the task drops this screen from the
        // back stack.
        startActivity(new Intent(this, LoginActivity.class)
                .putExtra("reLogin", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    private void updateNavigation() {
        final Menu menu = getNavigationMenu();
        // Entries for one system are shown only while mDeviceId is set, and most of them only for
        // the Helix family.
        final boolean hasSystem = !TextUtils.isEmpty(mDeviceId);
        menu.findItem(R.id.main_nav_system).setVisible(hasSystem);
        menu.findItem(R.id.security).setVisible(hasSystem && isHelix(mDeviceId));
        menu.findItem(R.id.main_nav_devices).setVisible(hasSystem && isHelix(mDeviceId));
        menu.findItem(R.id.main_nav_system_settings).setVisible(hasSystem && isHelix(mDeviceId));
        // Chat depends on the features reported for this system.
        menu.findItem(R.id.main_nav_chat).setVisible(hasSystem && Features.getInstance().showChatMessaging(mDeviceId));
        menu.findItem(R.id.main_nav_scenes).setVisible(hasSystem && isHelix(mDeviceId)
                && getResources().getBoolean(R.bool.show_scenes));
        // Cameras and manage access do not depend on an open system.
        menu.findItem(R.id.main_nav_cameras).setVisible(Features.getInstance().showCameras());
        menu.findItem(R.id.main_nav_manage_access).setVisible(!App.sDemoMode
                && AccountUser.getSelf().isAccountUser());
    }
}
