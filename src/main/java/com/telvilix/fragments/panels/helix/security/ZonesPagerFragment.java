/*
 * Hosts a ViewPager2 of zone category pages for one device, labelled by the hosting activity's
 * TabLayout. Three loaders supply the online flag (0), the chime flag (1) and the zones' device
 * types (2). Each zone cursor schedules setupView, which calls determineTabs to map every zone's
 * type to a category and rebuilds the adapter and tab mediator only when the category set changes.
 * The options menu opens the events screen or toggles chimes; a toggle is written to the local
 * table and, outside demo mode, sent to the panel. Destroying the view hides the tabs, cancels
 * scheduled work, drops the zone loader and resets desired_bypassed for this device.
 */
package com.telvilix.fragments.panels.helix.security;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.BaseHelixActivity;
import com.telvilix.activities.SystemEventsActivity;
import com.telvilix.adapters.ZonesViewPagerAdapter;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.users.HelixUser;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.HashSet;

public class ZonesPagerFragment extends SocketAwareFragment implements LoaderManager.LoaderCallbacks<Cursor>, HelixZonesTable
{
    private static final String TAG = "ZonesPagerFragment";

    private DeviceType mDeviceType;

    private boolean mOnline;
    private AlertDialog mAlert;
    private HelixUser mHelixUser;
    private boolean mChimesEnabled;
    /**
     * Zone cursor from loader 2, read by determineTabs; closed and cleared in onDestroyView and
     * onLoaderReset.
     */
    private Cursor mCursor;
    /**
     * Selected page, updated by the page callback and saved across recreation. setupView sets it
     * to 1 whenever the tab count changes: with two or more categories that is the all-zones tab,
     * and with one category it is that category's tab.
     */
    private int mCurrentPage;
    private ViewPager2 mPager;
    private TextView mNoZones;
    private TabLayout mTabs;
    private TabLayoutMediator mMediator;
    private final HandledRunnable mMenuRunner = new HandledRunnable()
    {
        @Override
        public void run()
        {
            getActivity().invalidateOptionsMenu();
        }
    };
    /**
     * Category set from the last determineTabs call, used to skip rebuilds; replaced with an empty
     * set in onDestroyView.
     */
    private HashSet<Integer> mPreviousIds = new HashSet<>();
    private final HandledRunnable mViewRunner = new HandledRunnable()
    {
        @Override
        public void run()
        {
            setupView();
        }
    };

    /**
     * Returns null when the category set equals the previous one; otherwise returns the tab labels
     * as string resource ids in a fixed order. Example: zones of types DWS and SMOKE give
     * [attention_zones, all_zones, door_window, fire_smoke_co]. A lone PIR gives [attention_zones,
     * motion]. No zones gives an empty list, unless the previous set was also empty.
     */
    private ArrayList<Integer> determineTabs()
    {
        ArrayList<Integer> tabs = new ArrayList<>();
        HashSet<Integer> ids = new HashSet<>();

        if (mCursor != null && !mCursor.isClosed() && mCursor.moveToFirst()) {
            do {

                String deviceType = mCursor.getString(mCursor.getColumnIndexOrThrow("device_type"));
                int inputIndex = mCursor.getInt(mCursor.getColumnIndexOrThrow("input_index"));
                ZoneDeviceType zoneDeviceType = ZoneDeviceType.getFromValue(deviceType, inputIndex);

                // Types not listed add no category, so a device with only such zones gets no tabs.
                switch (zoneDeviceType) {

                    case DWS:
                    case LL_DWS:
                    case OUTDOOR_DWS:
                    case GLASS_BREAK:
                    case GLASS_BREAK_LP:
                    case MICRO:
                    case TILT:
                    case MEMS_TILT:
                    case EIGHT_ZONE:
                        ids.add(R.string.door_window);
                        break;
                    case TEMPERATURE:
                    case FLOOD_SENSOR:
                    case HOME_DISASTER:
                        ids.add(R.string.environment);
                        break;
                    case PIR:
                    case INDOOR_PIR:
                    case OUTDOOR_PIR:
                    case OPTEX_360_PIR:
                        ids.add(R.string.motion);
                        break;
                    case REPEATER:
                    case GENERIC:
                    case UNKNOWN:
                    case PENDANT_PANIC:
                        ids.add(R.string.other);
                        break;
                    case CO:
                    case SMOKE:
                    case EI_CO:
                    case HEAT_SENSOR:
                        ids.add(R.string.fire_smoke_co);
                        break;
                }
            } while (mCursor.moveToNext());
        }

        // On the first call mPreviousIds starts empty, so a device with no zones returns null
        // here; setupView then shows the empty state because no adapter exists yet.
        if (mPreviousIds.equals(ids) && ids.equals(mPreviousIds)) {
            return null;
        } else {
            mPreviousIds = ids;
        }

        // Tab order is fixed by these checks and does not depend on the cursor's row order.
        if (ids.size() > 0) {

            tabs.add(R.string.attention_zones);

            // With a single category the all-zones tab is left out.
            if (ids.size() > 1) {
                tabs.add(R.string.all_zones);
            }

            if (ids.contains(R.string.door_window)) {
                tabs.add(R.string.door_window);
            }

            if (ids.contains(R.string.fire_smoke_co)) {
                tabs.add(R.string.fire_smoke_co);
            }

            if (ids.contains(R.string.motion)) {
                tabs.add(R.string.motion);
            }

            if (ids.contains(R.string.environment)) {
                tabs.add(R.string.environment);
            }

            if (ids.contains(R.string.other)) {
                tabs.add(R.string.other);
            }
        }

        return tabs;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        if (id == 0) {
            String[] projection = new String[] { "online" };
            return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    projection, null, null, null);

        } else if (id == 1) {
            // max_zones is loaded, but only chime_mode_enabled is read in onLoadFinished.
            String[] projection = new String[] { "chime_mode_enabled", "max_zones" };
            return new CursorLoader(getActivity(), Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                    projection, null, null, null);

        } else  {
            String[] projection = new String[] { "device_type", "input_index" };
            return new CursorLoader(getActivity(), Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
                    mDeviceId), projection, null, null, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.helix_security_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_helix_security, container, false);
    }

    @Override
    public void onDestroyView()
    {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        if (mMediator != null) {
            mMediator.detach();
            mMediator = null;
        }

        // The tabs belong to the activity and outlive this view, so they are hidden here.
        mTabs.setVisibility(View.GONE);

        // Cancelling stops a scheduled setupView or menu refresh from touching views that are
        // being destroyed.
        mMenuRunner.cancel();
        mViewRunner.cancel();

        // The loader is destroyed before its cursor is closed and cleared.
        LoaderManager.getInstance(this).destroyLoader(2);

        if (mCursor != null) {
            mCursor.close();
        }

        mCursor = null;
        // An empty set makes the next determineTabs call treat any categories as new, so a
        // recreated view gets a fresh pager adapter.
        mPreviousIds = new HashSet<>();

        ContentResolver resolver = App.getInstance().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("desired_bypassed", -1);
        // Only this device's zone rows have desired_bypassed reset to -1.
        resolver.update(HelixZonesTable.CONTENT_URI, values, "device_id_fkey = ?", new String[]{mDeviceId});

        super.onDestroyView();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor)
    {
        int id = loader.getId();

        if (id == 0) {

            // Online status
            mOnline = cursor != null && cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1;

            // Online and chime results share one runnable, so loads that finish close together go
            // through the same scheduled menu rebuild.
            mMenuRunner.executeSingular(750);

        } else if (id == 1) {

            // Chimes flag
            if (cursor != null && cursor.moveToFirst()) {
                mChimesEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("chime_mode_enabled")) == 1;
            } else {
                mChimesEnabled = false;
            }

            mMenuRunner.executeSingular(750);

        } else {

            // Just stash the cursor so we can use it
            mCursor = cursor;

            // Always rebuild the layout
            mViewRunner.executeSingular(750);

            // Make sure options are up to date--maybe they aren't built yet
            mMenuRunner.executeSingular(750);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader)
    {
        if (loader.getId() == 2) {
            if (mCursor != null) {
                mCursor.close();
            }

            mCursor = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();

        if (id == R.id.events) {

            // Open system events activity
            Intent intent = new Intent(getActivity(), SystemEventsActivity.class);
            intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            startActivity(intent);

        } else if (id == R.id.zone_chimes) {

            // Toggle chimes
            if (isConnectedAndOnline(mDeviceId, mOnline)) {
                // The toggle applies only when connected and online; otherwise the selection is
                // consumed and nothing changes.
                menuItem.setChecked(!menuItem.isChecked());
                mChimesEnabled = menuItem.isChecked();
                updateChimes();
            }
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // The chime item is visible only for CONNECT_PLUS devices whose user has chime permission.
        boolean showChimes = mDeviceType == DeviceType.CONNECT_PLUS;
        menu.findItem(R.id.zone_chimes).setVisible(mHelixUser.getPermissions().canSetChimes() && showChimes);
        // The check mark follows mChimesEnabled, which comes from loader 1 or the last toggle.
        menu.findItem(R.id.zone_chimes).setChecked(mChimesEnabled);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Branding.getInstance().applyBranding(mPager);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Read back under the same keys in onViewCreated.
        outState.putString("deviceId", mDeviceId);
        outState.putInt("currentPage", mCurrentPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected()
    {

    }

    @Override
    protected void onSocketDisconnected()
    {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentPage")) {
                mCurrentPage = savedInstanceState.getInt("currentPage");
            }


            if (savedInstanceState.containsKey("deviceId")) {
                mDeviceId = savedInstanceState.getString("deviceId");
            }
        }

        // The host activity must be a BaseHelixActivity, since the tabs come from it.
        mTabs = ((BaseHelixActivity) getActivity()).getTabs();

        mPager = view.findViewById(R.id.zones_pager);
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position)
            {
                mCurrentPage = position;
            }
        });

        mNoZones = view.findViewById(R.id.no_zones);

        // The user and device type are looked up once per view from mDeviceId, which onMenu and
        // chime visibility then depend on.
        mHelixUser = HelixUser.getUser(mDeviceId);
        mDeviceType = DeviceType.determineDeviceType(mDeviceId);

        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
        LoaderManager.getInstance(this).initLoader(2, null, this);
    }

    private void setupView()
    {
        RecyclerView.Adapter existingAdapter = mPager.getAdapter();
        ArrayList<Integer> tabs = determineTabs();

        // Null means the category set is unchanged, so the existing adapter and mediator are kept.
        if (tabs == null) {

            // No changes since last time; only show the empty state if nothing is displayed
            if (existingAdapter == null || existingAdapter.getItemCount() == 0) {
                showEmpty();
            }

            return;

        } else if (tabs.size() > 0) {

            if (existingAdapter != null) {

                // Example: moving from 4 tabs to 5 resets the page to 1, while an unchanged count
                // keeps the restored or selected page.
                if (tabs.size() != existingAdapter.getItemCount()) {
                    mCurrentPage = 1;
                }

            } else {

                mCurrentPage = 1;
            }

            // Adapter
            ZonesViewPagerAdapter adapter = new ZonesViewPagerAdapter(this, mDeviceId, tabs);
            mPager.setAdapter(adapter);

            // Tabs
            mTabs.setTabGravity(TabLayout.GRAVITY_FILL);

            // Example: attention, all zones and two categories make 4 tabs, which switches the
            // tabs to scrollable.
            if (tabs.size() > 3) {
                mTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
            } else {
                mTabs.setTabMode(TabLayout.MODE_FIXED);
            }

            // Pager setup
            mPager.setOffscreenPageLimit(Math.max(adapter.getItemCount() - 1, 1));
            mPager.setCurrentItem(mCurrentPage, true);

            // Mediator
            if (mMediator != null) {
                // The old mediator is detached first so that only one mediator links the tabs to
                // the pager.
                mMediator.detach();
            }
            // Each tab's text is the string resource id at its position in tabs.
            TabLayoutMediator mediator = new TabLayoutMediator(mTabs, mPager, (tab, position) ->
                    tab.setText(tabs.get(position)));
            mediator.attach();
            mMediator = mediator;

            // Show it all
            mNoZones.setVisibility(View.GONE);
            mTabs.setVisibility(View.VISIBLE);
            mPager.setVisibility(View.VISIBLE);

            // Jump to attention zones tab if we have any
            String selection = "bypassed = 1 OR general_trouble = 1 OR low_battery_trouble = 1 OR sensor_eol_trouble = 1 OR sensor_malfunction_trouble = 1 OR supervisory_trouble = 1  OR alarm = 1 OR open = 1 OR momentary_open = 1 OR tamper = 1 OR protesting = 1";
            // Queried directly on every rebuild, not through a loader. If any zone has a bypass,
            // trouble, alarm, open, tamper or protest flag set, the pager jumps to tab 0, the
            // attention tab; otherwise it stays on mCurrentPage.
            Cursor cursor = getActivity().getContentResolver().query(
                    Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
                            mDeviceId), null, selection, null, "name");

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    mPager.setCurrentItem(0, true);
                } else {
                    mPager.setCurrentItem(mCurrentPage, true);
                }
                cursor.close();
            } else {
                mPager.setCurrentItem(mCurrentPage, true);
            }

        } else {

            // No zones
            showEmpty();
        }
    }

    /**
     * Hides the pager and the activity's tabs and shows the no-zones text.
     */
    private void showEmpty()
    {
        mTabs.setVisibility(View.GONE);
        mPager.setVisibility(View.GONE);
        mNoZones.setVisibility(View.VISIBLE);

    }

    /**
     * Writes the chime flag to this device's helix row, sends it to the panel unless in demo mode,
     * and always shows a confirmation message.
     */
    private void updateChimes()
    {
        ContentValues values = new ContentValues();
        values.put("chime_mode_enabled", mChimesEnabled);
        getActivity().getContentResolver().update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), values,
                null, null);

        if (!App.sDemoMode) {
            CommPathChooser.getBestPath(mDeviceId).requestSetGlobalChime(mDeviceId, mChimesEnabled);
        }

        StyledSnackbar.make(mPager, mChimesEnabled ? R.string.zone_chimes_enabled :
                R.string.zone_chimes_disabled, Snackbar.LENGTH_LONG).show();
    }
}
