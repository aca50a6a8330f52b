/*
 * Gathers every trouble a Helix panel reports into one sectioned list and offers a menu action
 * that silences trouble beeps. Loader 0 tracks whether the device is online, while loaders 1 to 8
 * each query one source: the panel itself, three mobile-device kinds, key fobs, pinpads, sirens
 * and zones. Each query tags its rows with a fixed literal in the item_type column, and the eight
 * results are kept in a map keyed by loader id. Once all eight have delivered, they are joined
 * into one MergeCursor for the adapter, and after that every new delivery builds a fresh merge.
 * The online flag and the adapter's row count decide whether the silence item is visible and
 * enabled.
 */
package com.telvilix.fragments.panels.helix.security;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.R;
import com.telvilix.adapters.CursorRecyclerViewAdapter;
import com.telvilix.adapters.TroublesCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.content.HelixSirensTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.panels.LegacyPanelFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.users.HelixUser;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

import java.util.Collection;
import java.util.HashMap;

/**
 * Fragment that shows troubles
 */
public class TroublesListFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Alias under which each trouble query puts its fixed tag, so rows from different tables can
     * be told apart after merging.
     */
    public static final String ITEM_TYPE_COLUMN_NAME = "item_type";

    private static final long DURATION = 300L; // Animation duration in milliseconds
    /**
     * Set only by loader 0; read by the menu and the silence action.
     */
    private boolean mOnline;
    /**
     * Latest cursor from each trouble loader (ids 1 to 8); once it holds eight entries, the merged
     * list can be built.
     */
    private final HashMap<Integer, Cursor> mCursors = new HashMap<>();

    @Override
    protected void createAdapter() {
        mAdapter = new TroublesCursorAdapter(getActivity(), mDeviceId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This list is embedded as a normal fragment rather than shown as a dialog.
        setShowsDialog(false);

        // The device id is restored from onSaveInstanceState so the loaders query the same device
        // after the fragment is recreated.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceId = savedInstanceState.getString("device_id");
            }
        }

        setHasOptionsMenu(true);
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The slide direction comes from a static field shared with the panel fragments, so entry
        // and exit match the panel's current navigation direction.
        return MoveAnimation.create(LegacyPanelFragment.sNavAnimationDirection, enter, DURATION);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0 reads only the "online" column of this device's row.
        if (id == 0) {
            // Panel-level troubles: rows of this device whose panel trouble flags include any that
            // equal 1, each tagged with the first literal.
            return new CursorLoader(getActivity(),
                    Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[]{"online"}, null, null, null);
        } else if (id == 1) {
            // Panel troubles
            return new CursorLoader(getActivity(),
                    HelixesTable.CONTENT_URI,
                    new String[]{"'2131956205' AS " + ITEM_TYPE_COLUMN_NAME, "*"},
                    "device_id_fkey = ? AND (ac_failure = 1 OR alarm_panel_cover_tamper = 1 OR " +
                            "alarm_panel_wall_tamper = 1 OR battery_missing = 1 OR low_battery = 1 OR " +
                            "cs_comm_fail = 1 OR server_comm_fail = 1 OR expansion_slot_1_trouble = 1 OR " +
                            "expansion_slot_2_trouble = 1 OR expansion_slot_3_trouble = 1 OR " +
                            "local_security_app_device_trouble = 1 OR onboard_ethernet_trouble = 1)",
                    new String[]{mDeviceId}, null);
        } else if (id == 2) {
            // The three mobile-device loaders differ only in mob_dev_type and tag; the siren kind
            // leaves key_tamper out of its trouble flags.
            return new CursorLoader(getActivity(),
                    HelixMobileDevicesTable.CONTENT_URI,
                    new String[]{"'2131952853' AS " + ITEM_TYPE_COLUMN_NAME, "*"},
                    "device_id_fkey = ? AND (ac_fail = 1 OR key_tamper = 1 OR low_batt = 1 OR " +
                            "seq_sync = 1 OR superv_fail = 1 OR tamper = 1) AND mob_dev_type = ?",
                    new String[]{mDeviceId, "Helipad"}, null);
        } else if (id == 3) {
            return new CursorLoader(getActivity(),
                    HelixMobileDevicesTable.CONTENT_URI,
                    new String[]{"'2131956281' AS " + ITEM_TYPE_COLUMN_NAME, "*"},
                    "device_id_fkey = ? AND (ac_fail = 1 OR key_tamper = 1 OR low_batt = 1 OR " +
                            "seq_sync = 1 OR superv_fail = 1 OR tamper = 1) AND mob_dev_type = ?",
                    new String[]{mDeviceId, "HeliTouch"}, null);
        } else if (id == 4) {
            return new CursorLoader(getActivity(),
                    HelixMobileDevicesTable.CONTENT_URI,
                    new String[]{"'2131951889' AS " + ITEM_TYPE_COLUMN_NAME, "*"},
                    "device_id_fkey = ? AND (ac_fail = 1 OR low_batt = 1 OR seq_sync = 1 OR " +
                            "superv_fail = 1 OR tamper = 1) AND mob_dev_type = ?",
                    new String[]{mDeviceId, "HeliRazor Siren"}, null);
        } else if (id == 5) {
            // Key fobs with any trouble flag set, including fob_seq_sync.
            return new CursorLoader(getActivity(),
                    HelixKeyFobsTable.CONTENT_URI,
                    new String[]{"'2131952818' AS " + ITEM_TYPE_COLUMN_NAME, "*"},
                    "device_id_fkey = ? AND (ac_fail = 1 OR fob_seq_sync = 1 OR low_batt = 1 OR " +
                            "superv_fail = 1 OR tamper = 1)",
                    new String[]{mDeviceId}, null);
        } else if (id == 6) {
            // Pinpads with any trouble flag set, including pin_pad_seq_sync.
            return new CursorLoader(getActivity(),
                    HelixPinpadsTable.CONTENT_URI,
                    new String[]{"'2131955739' AS " + ITEM_TYPE_COLUMN_NAME, "*"},
                    "device_id_fkey = ? AND (ac_fail = 1 OR pin_pad_seq_sync = 1 OR low_batt = 1 OR " +
                            "superv_fail = 1 OR tamper = 1)",
                    new String[]{mDeviceId}, null);
        } else if (id == 7) {
            // Sirens, which have two sequence-sync flags and a receiver supervision flag in
            // addition to the common ones.
            return new CursorLoader(getActivity(),
                    HelixSirensTable.CONTENT_URI,
                    new String[]{"'2131956124' AS " + ITEM_TYPE_COLUMN_NAME, "*"},
                    "device_id_fkey = ? AND (ac_fail = 1 OR panel_seq_sync = 1 OR siren_seq_sync = 1 OR " +
                            "low_batt = 1 OR receiver_sup_fail = 1 OR superv_fail = 1 OR tamper = 1)",
                    new String[]{mDeviceId}, null);
        } else {
            // Any other id, which is 8 in practice, reads zones through the device zone URI;
            // tamper is counted here alongside the trouble flags, but open or alarm are not.
            Uri uri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
            return new CursorLoader(getActivity(),
                    uri,
                    new String[]{"'2131956639' AS " + ITEM_TYPE_COLUMN_NAME, "*"},
                    "general_trouble = 1 OR low_battery_trouble = 1 OR sensor_eol_trouble = 1 OR " +
                            "sensor_malfunction_trouble = 1 OR supervisory_trouble = 1 OR tamper = 1",
                    null, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.helix_trouble_menu, menu);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();

        // A missing or empty cursor leaves the device treated as offline.
        if (id == 0) {
            mOnline = cursor != null && cursor.moveToFirst() &&
                    (cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1);
        } else {
            // put returns the cursor this loader delivered last time, or null on its first
            // delivery.
            Cursor oldCursor = mCursors.put(id, cursor);

            // Only close the replaced cursor when the adapter holds no merged cursor
            if (oldCursor != null && ((CursorRecyclerViewAdapter) mAdapter).getCursor() == null) {
                oldCursor.close();
            }

            // Wait until all eight trouble loaders have delivered
            if (mCursors.size() < 8) {
                // Until all eight trouble sources are present, the list, refresh spinner and menu
                // are left as they are; only an online update from loader 0 reaches them.
                return;
            }

            final Collection<Cursor> cursors = mCursors.values();
            // The cursors are concatenated in the map's iteration order; the item_type tag lets
            // the adapter and section decoration classify each row.
            MergeCursor mergeCursor = new MergeCursor(cursors.toArray(new Cursor[]{}));
            ((CursorRecyclerViewAdapter) mAdapter).swapCursor(mergeCursor);
        }

        // Runs after each online update or new merge, so the silence item's visibility and enabled
        // state follow the current row count and online state.
        getActivity().invalidateOptionsMenu();
        setListShown(true);
        setRefreshing(false);
        updateEmptyStatus();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Resetting loader 0 has no cursor to release.
        int id = loader.getId();

        if (id == 0) {
            return;
        }

        // A reset of any trouble loader closes every stored cursor and empties the map, so the
        // next deliveries must again reach eight before a merge is built.
        for (Cursor cursor : mCursors.values()) {
            cursor.close();
        }

        mCursors.clear();

        ((CursorRecyclerViewAdapter) mAdapter).swapCursor(null);
        setListShown(true);
        setRefreshing(false);
        updateEmptyStatus();
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // The action is consumed even when the device is offline or not connected, in which case
        // nothing is sent and no snackbar appears.
        if (id == R.id.silence_trouble) {
            if (isConnectedAndOnline(mDeviceId, mOnline)) {
                HelixUser user = HelixUser.getUser(mDeviceId);
                // The request goes over whichever communication path is chosen for this device and
                // carries the current user's number.
                CommPathChooser.getBestPath(mDeviceId).requestSilenceTroubleBeeps(mDeviceId,
                        user.getUserNumber());

                StyledSnackbar.make(mSwipe, R.string.toast_troubles_silenced,
                        Snackbar.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        DeviceType device = DeviceType.determineDeviceType(mDeviceId);
        // Visible only when there is at least one trouble row and the device type is CONNECT_PLUS;
        // enabled only when there are rows and the device is online.
        menu.findItem(R.id.silence_trouble).setVisible(mAdapter.getItemCount() > 0 &&
                (device == DeviceType.CONNECT_PLUS));

        menu.findItem(R.id.silence_trouble).setEnabled(mAdapter.getItemCount() > 0 &&
                mOnline);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {
        // All nine loaders are restarted, including the online loader, so a swipe refresh updates
        // both the trouble list and the online flag.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        LoaderManager.getInstance(this).restartLoader(1, null, this);
        LoaderManager.getInstance(this).restartLoader(2, null, this);
        LoaderManager.getInstance(this).restartLoader(3, null, this);
        LoaderManager.getInstance(this).restartLoader(4, null, this);
        LoaderManager.getInstance(this).restartLoader(5, null, this);
        LoaderManager.getInstance(this).restartLoader(6, null, this);
        LoaderManager.getInstance(this).restartLoader(7, null, this);
        LoaderManager.getInstance(this).restartLoader(8, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilding the menu on resume re-evaluates the silence item against the current state.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Pairs with the restore in onCreate.
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Reset the stored highest indices, then ask the panel for the current ones
        ContentResolver cr = getActivity().getContentResolver();
        // All six highest-index columns of this device's row are set to 0 before the panel is
        // asked for the current values, so stale values are not kept while the reply is pending.
        ContentValues values = new ContentValues();
        values.put("highest_index_fob", 0);
        values.put("highest_index_mob_dev", 0);
        values.put("highest_index_pinger", 0);
        values.put("highest_index_pinpad", 0);
        values.put("highest_index_siren", 0);
        values.put("highest_index_zone", 0);

        cr.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), values,
                null, null);
        CommPathChooser.getBestPath(mDeviceId).requestHighestUsedIndices(mDeviceId);

        // The adapter is handed to the decoration as its source of section headers.
        RecyclerSectionItemDecoration itemDecoration = new RecyclerSectionItemDecoration(
                R.layout.list_item_section_header,
                false, (TroublesCursorAdapter) mAdapter);

        getListView().addItemDecoration(itemDecoration);
        setEmptyText(R.string.no_trouble);

        mSwipe.setEnabled(true);
        // The list stays hidden until a loader delivery calls setListShown(true).
        setListShown(false);

        // initLoader reuses a running loader with the same id, so coming back to a retained view
        // does not re-query all nine sources.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
        LoaderManager.getInstance(this).initLoader(2, null, this);
        LoaderManager.getInstance(this).initLoader(3, null, this);
        LoaderManager.getInstance(this).initLoader(4, null, this);
        LoaderManager.getInstance(this).initLoader(5, null, this);
        LoaderManager.getInstance(this).initLoader(6, null, this);
        LoaderManager.getInstance(this).initLoader(7, null, this);
        LoaderManager.getInstance(this).initLoader(8, null, this);
    }
}
