/*
 * Presents a device's Z-Wave nodes as category tabs in a ViewPager2 bound to the activity's shared
 * TabLayout, with add and remove actions. onViewCreated starts loader 0 on the helix row. Its
 * result sets whether Z-Wave is installed and whether adding is supported, refreshes the options
 * menu and restarts loader 1, which lists the distinct node types. Each loader 1 result is stored
 * in mCursor and setupView is scheduled through mViewRunner. setupView rebuilds the pager and tab
 * mediator only when the set of categories has changed; otherwise it may show the empty state with
 * a first-run showcase. Add and remove requests go out as local broadcasts carrying the device id.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.github.amlcurran.showcaseview.MaterialShowcaseDrawer;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.BaseHelixActivity;
import com.telvilix.adapters.DevicesViewPagerAdapter;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.HashSet;

public class DevicesPagerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set through setDeviceId before the view exists and restored from saved state; every query
     * and broadcast is scoped to it.
     */
    private String mDeviceId;
    private ViewPager2 mPager;
    private TabLayout mTabs;
    private TabLayoutMediator mMediator;
    /**
     * Index of the selected page, kept across rebuilds and saved state; reset to 0 when the number
     * of tabs changes.
     */
    private int mCurrentPage;
    /**
     * Latest loader 1 result; determineTabs reads it when setupView runs.
     */
    private Cursor mCursor;
    private TextView mNoDevices;
    /**
     * Kept so onDestroy can dismiss an install dialog that is still open.
     */
    private AlertDialog mAlert;
    private View mAddButtonWrapper;
    /**
     * Categories from the last tab build. It starts empty, so a first result with no typed nodes
     * counts as unchanged.
     */
    private HashSet<Integer> mPreviousIds = new HashSet<>();
    private boolean mZwaveInstalled;
    private PointTarget mTarget;
    private boolean mHasBeenShowcased;
    /**
     * True when the helix row reports any of zwave_primary, zwave_suc or zwave_suc_present as 1;
     * controls the add button and both menu items.
     */
    private boolean mSupportsAdding;
    /**
     * Runs setupView when loader 1 delivers data; onDestroy cancels it so a pending run cannot
     * touch views that are gone.
     */
    private final HandledRunnable mViewRunner = new HandledRunnable() {
        @Override
        public void run() {
            setupView();
        }
    };

    /**
     * Computes the showcase point. The y value is the status bar height plus half the action bar
     * height. The x value is the screen width minus the horizontal margin and four times a 12 dp
     * edge: at density 2, width 1080 px and a 32 px margin, edge is 24 and x = 1080 - 32 - 48 - 48
     * = 952.
     */
    private void calculateTarget() {
        int top = getStatusBarHeight();
        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        TypedValue tv = new TypedValue();

        // If the theme does not resolve actionBarSize, top is only the status bar height.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            top += TypedValue.complexToDimensionPixelSize(tv.data, metrics) / 2;

        int x = res.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int edge = (int) (metrics.density * 12);
        x = metrics.widthPixels - x - (edge * 2);
        x -= edge * 2;

        mTarget = new PointTarget(x, top);
    }

    /**
     * Puts each node type into one category by substring checks in the order thermostat, switch,
     * lock, else other, so a type containing both "switch" and "thermostat" lands in thermostats;
     * rows with an empty type are skipped. Returns null when the category set equals the previous
     * one, otherwise the ordered tab title ids, which are empty when no category was found.
     */
    private ArrayList<Integer> determineTabs() {
        ArrayList<Integer> tabs = new ArrayList<>();
        HashSet<Integer> ids = new HashSet<>();
        Integer lights = R.string.lights;
        Integer locks = R.string.locks;
        Integer thermostats = R.string.thermostats;
        Integer other = R.string.other;

        if (mCursor != null && !mCursor.isClosed() && mCursor.moveToFirst()) {
            do {
                String type = mCursor.getString(mCursor.getColumnIndexOrThrow("device_type"));

                if (!TextUtils.isEmpty(type)) {
                    type = type.toLowerCase();

                    if (type.contains("thermostat"))
                        ids.add(thermostats);
                    else if (type.contains("switch"))
                        ids.add(lights);
                    else if (type.contains("lock"))
                        ids.add(locks);
                    else
                        ids.add(other);
                }
            }
            while (mCursor.moveToNext());
        }

        if (!mPreviousIds.equals(ids) || !ids.equals(mPreviousIds)) {
            mPreviousIds = ids;

            // For example, types containing "switch" and "lock" give {lights, locks} and the tabs
            // All, Lights, Locks; one category gives just its own tab.
            if (ids.size() > 0) {
                if (ids.size() > 1) // Don't make an "All" tab if there is only one
                    tabs.add(R.string.all_devices);
                if (ids.contains(lights)) // We put all generic switches as "Lights"
                    tabs.add(lights);
                if (ids.contains(locks))
                    tabs.add(locks);
                if (ids.contains(thermostats))
                    tabs.add(thermostats);
                if (ids.contains(other))
                    tabs.add(other);
            }
        }
        else
            return null;

        return tabs;
    }

    private int getStatusBarHeight() {
        Resources res = getResources();
        // Looks the platform dimension up by name and falls back to 0 when it is not defined.
        int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? res.getDimensionPixelSize(resourceId) : 0;
    }

    private void maybeDisplayShowcase() {
        if (mHasBeenShowcased)
            return;

        // Stores the showcase id and keeps the returned value as the flag, so once it is true
        // later calls return early.
        mHasBeenShowcased = Persistence.saveShowcaseId(2131361891L, true);
        calculateTarget();

        MaterialShowcaseDrawer drawer = new MaterialShowcaseDrawer(getResources());
        // The overlay blocks all touches and closes on a touch outside it or on its button.
        ShowcaseView showcaseView = new ShowcaseView.Builder(getActivity())
                .setTarget(mTarget)
                .setContentTitle(R.string.add_a_device)
                .setContentText(R.string.add_a_device_description)
                .hideOnTouchOutside()
                .blockAllTouches()
                .setShowcaseDrawer(drawer)
                .build();

        // The drawer colour is set after build, from the branding's light primary colour.
        drawer.setBackgroundColour(Branding.getInstance().getPrimaryColorLight());
        showcaseView.setButtonText(getString(R.string.got_it));
        showcaseView.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        // Loader 0 reads this helix row's Z-Wave capability flags. Loader 1 selects each distinct
        // concatenation of generic_type and specific_type among the device's nodes, as the column
        // device_type.
        if (loaderId == 0) {
            return new CursorLoader(getActivity(), Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), new
                    String[] {"zwave_primary", "zwave_suc", "zwave_suc_present", "zwave_installed"}, null, null, null);
        }
        else {
            return new CursorLoader(getActivity(), ZWaveDevicesTable.CONTENT_URI, new String[] {"DISTINCT " +
                    "generic_type || specific_type AS device_type"}, "device_id_fkey = ?", new String[] {mDeviceId},
                    null);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.devices_menu, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_helix_devices, container, false);
    }

    @Override
    public void onDestroy() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        // mTabs belongs to the activity, so it has to be hidden here or it stays on screen after
        // this panel is gone.
        mTabs.setVisibility(View.GONE);
        // Cancelled before the cursor is closed, so a scheduled setupView cannot read a closed
        // cursor.
        mViewRunner.cancel();

        if (mCursor != null)
            mCursor.close();

        mCursor = null;
        ContentResolver resolver = App.getInstance().getContentResolver();
        ContentValues values = new ContentValues();
        values.putNull("desired_state_data");
        // Only this panel's node rows have desired_state_data cleared.
        resolver.update(ZWaveDevicesTable.CONTENT_URI, values, "device_id_fkey = ?", new String[]{mDeviceId});
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 0) {
            // When the row is missing, the flags keep their earlier values.
            if (data != null && data.moveToFirst()) {
                mZwaveInstalled = data.getInt(data.getColumnIndexOrThrow("zwave_installed")) == 1;
                mSupportsAdding = data.getInt(data.getColumnIndexOrThrow("zwave_primary")) ==
                        1;
                mSupportsAdding = mSupportsAdding | data.getInt(data.getColumnIndexOrThrow(
                        "zwave_suc")) == 1;
                mSupportsAdding = mSupportsAdding | data.getInt(data.getColumnIndexOrThrow(
                        "zwave_suc_present")) == 1;
            }

            RecyclerView.Adapter adapter = mPager.getAdapter();

            // The add button appears only while the pager has no pages; setupView hides it once
            // tabs exist.
            if (mSupportsAdding && (adapter == null || adapter.getItemCount() == 0))
                mAddButtonWrapper.setVisibility(View.VISIBLE);
            else
                mAddButtonWrapper.setVisibility(View.GONE);

            getActivity().invalidateOptionsMenu();
            // Loader 1 is restarted only from here, so device types load after the flags are known
            // and reload after every change to the helix row.
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        }
        else {
            mCursor = data;
            // The cursor is stored and setupView is handed to mViewRunner with 750 ms instead of
            // running it directly.
            mViewRunner.executeSingular(750L);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping loader 1's cursor stops determineTabs from reading a cursor the loader has
        // released.
        if (loader.getId() == 1) {
            if (mCursor != null)
                mCursor.close();

            mCursor = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.add_device) {
            // Demo mode shows a snackbar, a missing Z-Wave module shows the install dialog, and
            // otherwise a local broadcast carries EXTRA_DEVICE_ID to the handler of
            // ACTION_ZWAVE_ADD_NODE; removal below follows the same checks.
            if (App.sDemoMode)
                StyledSnackbar.make(mPager, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            else if (!mZwaveInstalled)
                showInstallZwaveCard();
            else {
                Intent intent = new Intent("ACTION_ZWAVE_ADD_NODE");
                intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }

            return true;
        }
        else if (id == R.id.remove_device) {
            if (App.sDemoMode)
                StyledSnackbar.make(mPager, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            else if (!mZwaveInstalled)
                showInstallZwaveCard();
            else {
                Intent intent = new Intent("ACTION_ZWAVE_REMOVE_NODE");
                intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Assumes the host is a BaseHelixActivity; both items are shown only when getZwaveState
        // returns -1 and adding is supported.
        int state = ((BaseHelixActivity) getActivity()).getZwaveState();

        menu.findItem(R.id.add_device).setVisible(state == -1 && mSupportsAdding);
        menu.findItem(R.id.remove_device).setVisible(state == -1 && mSupportsAdding);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        Branding.getInstance().applyBranding(mPager);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Read back in onViewCreated, so a recreated panel keeps its device and page.
        outState.putString("deviceId", mDeviceId);
        outState.putInt("currentPage", mCurrentPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentPage"))
                mCurrentPage = savedInstanceState.getInt("currentPage");

            if (savedInstanceState.containsKey("deviceId"))
                mDeviceId = savedInstanceState.getString("deviceId");
        }

        // The tab strip comes from the activity, so it is shared and not inflated by this
        // fragment.
        mTabs = ((BaseHelixActivity) getActivity()).getTabs();
        mPager = view.findViewById(R.id.devices_pager);
        // Records swipes and tab selections so rebuilds and saved state return to the same page.
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                mCurrentPage = position;
            }
        });

        mNoDevices = view.findViewById(R.id.no_devices);
        // Uses the same id that maybeDisplayShowcase saves, so a stored showcase record suppresses
        // the overlay.
        mHasBeenShowcased = Persistence.hasBeenShowcased(2131361891L);
        mAddButtonWrapper = view.findViewById(R.id.addButton_wrapper);
        // Hidden until loader 0 reports whether adding is supported.
        mAddButtonWrapper.setVisibility(View.GONE);

        View addButton = view.findViewById(R.id.addButton);
        // Same flow as the add menu item once past demo mode: install dialog without Z-Wave,
        // otherwise an add broadcast.
        addButton.setOnClickListener(v -> {
            if (!mZwaveInstalled)
                showInstallZwaveCard();
            else {
                Intent intent = new Intent("ACTION_ZWAVE_ADD_NODE");
                intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });

        // Only loader 0 starts here; loader 1 is started from its result.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    private void setupView() {
        RecyclerView.Adapter adapter = mPager.getAdapter();
        ArrayList<Integer> tabIds = determineTabs();

        // Unchanged categories leave the current pager alone; the empty state is shown only if no
        // pages were built yet, as on a first result with no typed nodes.
        if (tabIds == null) {
            if (adapter == null || adapter.getItemCount() == 0)
                showEmpty();

            return;
        }

        if (tabIds.size() > 0) {
            // A changed page count means the old index may point at another category, so the view
            // returns to the first tab.
            if (adapter != null && tabIds.size() != adapter.getItemCount())
                mCurrentPage = 0;

            DevicesViewPagerAdapter devicesAdapter = new DevicesViewPagerAdapter(this, mDeviceId, tabIds);
            mPager.setAdapter(devicesAdapter);
            mTabs.setTabGravity(TabLayout.GRAVITY_FILL);

            if (tabIds.size() > 3)
                mTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
            else
                mTabs.setTabMode(TabLayout.MODE_FIXED);

            // Keeps every other page alive, with a minimum of one: 5 tabs give 4, and a single tab
            // gives 1.
            mPager.setOffscreenPageLimit(Math.max(devicesAdapter.getItemCount() - 1, 1));
            mPager.setCurrentItem(mCurrentPage, true);

            // The old mediator is detached first, so only one mediator writes tabs into the shared
            // TabLayout.
            if (mMediator != null)
                mMediator.detach();

            // Tab titles are the string resource ids from determineTabs, in the same order as the
            // pages.
            mMediator = new TabLayoutMediator(mTabs, mPager, (tab, position) -> tab.setText(tabIds.get(position)));
            mMediator.attach();

            mNoDevices.setVisibility(View.GONE);
            mTabs.setVisibility(View.VISIBLE);
            mPager.setVisibility(View.VISIBLE);
            mAddButtonWrapper.setVisibility(View.GONE);
        }
        else
            showEmpty();
    }

    private void showEmpty() {
        // Hide the tabs for now
        mTabs.setVisibility(View.GONE);
        mPager.setVisibility(View.GONE);
        mNoDevices.setVisibility(View.VISIBLE);
        // The add button joins the empty state only when adding is supported.
        mAddButtonWrapper.setVisibility(mSupportsAdding ? View.VISIBLE : View.GONE);
        maybeDisplayShowcase();
    }

    /**
     * Builds a non-cancelable dialog with a single OK button and keeps it in mAlert so onDestroy
     * can dismiss it.
     */
    private void showInstallZwaveCard() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.missing_zwave_module_title);
        builder.setMessage(R.string.missing_zwave_module_msg);
        builder.setPositiveButton(android.R.string.ok, null);
        mAlert = builder.create();
        // Branding is applied from the show listener, after the dialog has been built and is on
        // screen.
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }
}
