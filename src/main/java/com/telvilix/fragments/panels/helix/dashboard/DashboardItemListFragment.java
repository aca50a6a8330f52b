/*
 * Favorites list on the dashboard: it loads tag rows carrying the device's favorites tag and
 * steers the user toward filling the list. onViewCreated resolves the favorites tag id before the
 * parent setup runs and restores the persisted declined and added flags. Each qualifying load
 * finish schedules mSuggestionRunner two seconds later. The runner either records that favorites
 * exist or shows the suggestion dialog, and showing the dialog records a decline. A one-time
 * showcase points at the top bar, and onStop cancels the pending check and closes any dialog.
 */
package com.telvilix.fragments.panels.helix.dashboard;

import android.content.ContentResolver;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.github.amlcurran.showcaseview.MaterialShowcaseDrawer;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.telvilix.R;
import com.telvilix.adapters.GroupItemsCursorAdapter;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.TagsTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.panels.helix.groups.GroupItemListFragment;
import com.telvilix.users.HelixUser;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.Persistence;

public class DashboardItemListFragment extends GroupItemListFragment {

    private AlertDialog mAlert;
    private boolean mDeclinedFavorites;
    private boolean mFavoritesAdded;
    private PointTarget mTarget;

    /**
     * Once the adapter holds any item, mFavoritesAdded becomes true and is persisted. Nothing here
     * resets it. The dialog appears only when the fragment is visible, there are still no
     * favorites, the device has something to favorite and Persistence reports that it is time.
     */
    private final HandledRunnable mSuggestionRunner = new HandledRunnable() {

        @Override
        public void run() {
            if (!mFavoritesAdded) {
                mFavoritesAdded = (mAdapter.getItemCount() > 0);
                if (mFavoritesAdded) {
                    Persistence.saveFavoritesAdded(mDeviceId, true);
                }
            }

            if (isVisible() && !mFavoritesAdded && areThingsPresent() && Persistence.isTimeToSuggestFavorites(mDeviceId)) {
                showSuggestionDialog();
            }
        }
    };

    /**
     * Runs up to five queries in order (devices, zones, Z-Wave devices, scenes, other tags) and
     * returns true at the first non-empty result. An empty device id gives false, and a null
     * cursor counts as no rows.
     */
    private boolean areThingsPresent() {

        if (TextUtils.isEmpty(mDeviceId)) {
            return false;
        }

        ContentResolver cr = getActivity().getContentResolver();

        // devices
        Cursor cursor = cr.query(DevicesTable.CONTENT_URI, new String[]{"_id"}, "program_id = 4096 AND suspended = 0", null, null);
        // Unlike the later queries, the devices query has no device filter. It counts any
        // non-suspended row with the fixed program_id.
        boolean isInProgram = false;
        if (cursor != null) {
            isInProgram = cursor.getCount() > 0;
            cursor.close();
        }
        if (isInProgram) {
            return true;
        }

        // zones
        cursor = cr.query(HelixZonesTable.CONTENT_URI, new String[]{"_id"}, "device_id_fkey = ?", new String[]{mDeviceId}, null);
        if (cursor != null) {
            isInProgram = cursor.getCount() > 0;
            cursor.close();
        }
        if (isInProgram) {
            return true;
        }

        // zwave
        cursor = cr.query(ZWaveDevicesTable.CONTENT_URI, new String[]{"_id"}, "device_id_fkey = ?", new String[]{mDeviceId}, null);
        if (cursor != null) {
            isInProgram = cursor.getCount() > 0;
            cursor.close();
        }
        if (isInProgram) {
            return true;
        }

        // scenes
        cursor = cr.query(HelixScenesTable.CONTENT_URI, new String[]{"_id"}, "device_id_fkey = ?", new String[]{mDeviceId}, null);
        if (cursor != null) {
            isInProgram = cursor.getCount() > 0;
            cursor.close();
        }
        if (isInProgram) {
            return true;
        }

        // check to see if any tags other than the favorites tag exist
        cursor = cr.query(TagsTable.CONTENT_URI, new String[]{"_id"}, "device_id_fkey = ? AND _id != ?", new String[]{mDeviceId, mTagId}, null);
        if (cursor != null) {
            isInProgram = cursor.getCount() > 0;
            cursor.close();
        }

        // The favorites tag itself is excluded, so a device whose only tag is favorites returns
        // false here.
        return isInProgram;
    }

    @Override
    protected void calculateTarget() {
        int statusBarHeight = getStatusBarHeight();
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, displayMetrics);
        }

        int margin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int contentDescHeight = (int) (displayMetrics.density * 12);
        int x = displayMetrics.widthPixels - margin - (contentDescHeight / 2);
        int y = statusBarHeight + (actionBarHeight / 2);
        mTarget = new PointTarget(x, y);
    }

    @Override
    protected void createAdapter() {
        // item_type holds a string resource id and is compared with R.string constants to choose a
        // section header. An unmatched type, a null cursor or an unreachable position gives an
        // empty header.
        mAdapter = new GroupItemsCursorAdapter(getActivity(), this, this, mTaskExecutor, this) {

            @Override
            public CharSequence getSectionHeader(int position) {
                Cursor cursor = getCursor();
                if (cursor != null && cursor.moveToPosition(position)) {
                    String header = "";
                    int type = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
                    if (type == R.string.cameras) {
                        header = DashboardItemListFragment.this.getString(R.string.favorite_cameras);
                    } else if (type == R.string.devices) {
                        header = DashboardItemListFragment.this.getString(R.string.favorite_devices);
                    } else if (type == R.string.scenes) {
                        header = DashboardItemListFragment.this.getString(R.string.favorite_scenes);
                    } else if (type == R.string.zones) {
                        header = DashboardItemListFragment.this.getString(R.string.favorite_zones);
                    } else if (type == R.string.groups) {
                        header = DashboardItemListFragment.this.getString(R.string.favorite_groups);
                    }
                    return header;
                }
                return "";
            }
        };
    }

    @Override
    protected void maybeDisplayShowcase() {
        // The in-memory flag is checked first, then the persisted one. The flag is saved before
        // the showcase is built, and saveShowcaseId's return value becomes mHasBeenShowcased.
        // calculateTarget must run before the builder reads mTarget.
        if (!mHasBeenShowcased) {
            mHasBeenShowcased = Persistence.hasBeenShowcased(2131362555L);
            if (!mHasBeenShowcased) {
                mHasBeenShowcased = Persistence.saveShowcaseId(2131362555L, true);
                calculateTarget();

                MaterialShowcaseDrawer drawer = new MaterialShowcaseDrawer(getResources());
                ShowcaseView showcase = new ShowcaseView.Builder(getActivity())
                        .setTarget(mTarget)
                        .setContentTitle(R.string.add_favorites_items)
                        .setContentText(R.string.add_favorite_items_description)
                        .hideOnTouchOutside()
                        .blockAllTouches()
                        .setShowcaseDrawer(drawer)
                        .build();
                // The colour is set on the same drawer instance after build has run.
                drawer.setBackgroundColour(Branding.getInstance().getPrimaryColorLight());
                showcase.setButtonText(getString(R.string.got_it));
                showcase.show();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Ids below 6 go to the parent. Other ids load tag rows whose tags column contains mTagId
        // anywhere (LIKE with % on both sides), tagged with a constant item_type and ordered by
        // tag_name.
        if (id < 6) {
            return super.onCreateLoader(id, args);
        }

        // tags carrying the favorites tag, ordered by name
        return new CursorLoader(getActivity(), TagsTable.CONTENT_URI,
                new String[]{"'2131952734' AS item_type", "*"},
                "device_id_fkey = ? AND tags LIKE ?",
                new String[]{mDeviceId, "%" + mTagId + "%"}, "tag_name");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);
        // A check is scheduled only while the user has neither declined nor added favorites, and
        // only for loader ids above 1. 2000L is the delay in milliseconds.
        if (!mDeclinedFavorites && !mFavoritesAdded && loader.getId() > 1) {
            // delay-check if they have favorites
            mSuggestionRunner.executeSingular(2000L);
        }
    }

    @Override
    public void onStop() {
        // Cancels the pending check and dismisses any dialog so neither outlives the stopped
        // fragment.
        mSuggestionRunner.cancel();
        if (mAlert != null) {
            mAlert.dismiss();
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View v, Bundle state) {
        // The favorites tag is found by device id and localized name, the same name
        // DashboardFragment inserts, before super.onViewCreated runs. If no row matches, mTagId is
        // left unchanged.
        mGroupName = getString(R.string.favorites);
        ContentResolver cr = getActivity().getContentResolver();
        Cursor cursor = cr.query(TagsTable.CONTENT_URI, new String[]{"_id"},
                "device_id_fkey = ? AND tag_name = ?",
                new String[]{mDeviceId, mGroupName}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mTagId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            }
            cursor.close();
        }

        super.onViewCreated(v, state);

        Persistence.setFavoritesSuggestionTime(mDeviceId);
        ((GroupItemsCursorAdapter) mAdapter).setHelixUser(HelixUser.getUser(mDeviceId));

        // Both flags are restored from persistence, so the suggestion logic survives recreation.
        mDeclinedFavorites = Persistence.declinedFavorites(mDeviceId);
        mFavoritesAdded = Persistence.wereFavoritesAdded(mDeviceId);

        setEmptyText(R.string.no_favorites);
        setSupportsAdding(true);
        setAddButtonText(getString(R.string.select_favorites));
        // The add button and the dialog's OK button both select the favorites tag and open group
        // modification.
        setAddButtonClickListener((vv) -> {
            mGroupClickHandler.setSelectedGroupId(mTagId);
            mGroupClickHandler.setSelectedGroupName(mGroupName);
            mGroupClickHandler.modifyGroup();
        });
    }

    private void showSuggestionDialog() {
        // Returns early so a second dialog never stacks on one already showing.
        if (mAlert != null && mAlert.isShowing()) {
            return;
        }

        // The dialog cannot be cancelled by back or an outside tap. The skip button has no
        // listener, so it only closes the dialog.
        mAlert = new AlertDialog.Builder(getActivity()).setCancelable(false)
                .setTitle(R.string.dialog_setup_dashboard_title)
                .setMessage(R.string.dialog_setup_dashboard_msg)
                .setNegativeButton(R.string.app_intro_skip_button, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    mGroupClickHandler.setSelectedGroupId(mTagId);
                    mGroupClickHandler.setSelectedGroupName(mGroupName);
                    mGroupClickHandler.modifyGroup();
                })
                .create();

        // once the dialog has been shown it counts as declined, whatever the user picks
        mAlert.setOnShowListener((d) -> {
            // Setting mDeclinedFavorites stops onLoadFinished from scheduling further checks, and
            // branding is applied once the dialog is on screen.
            Persistence.saveDeclinedFavorites(mDeviceId, true);
            mDeclinedFavorites = true;
            Branding.getInstance().applyBranding(mAlert);
        });
        mAlert.show();
    }
}
