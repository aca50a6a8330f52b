/*
 * Lists the scenes of one device from the scenes table and tracks whether that device is online.
 * Loader 0 feeds the scene cursor to a ScenesCursorAdapter, and loader 1 reads the device's
 * "online" flag, which, together with app connectivity and the socket subscription, sets the
 * adapter's online state and gates adding and long clicks. A refresh zeroes the device's
 * highest-index columns, shows progress and asks the best communication path for the highest used
 * indices; the ACTION_SCENE_LOADING_COMPLETE broadcast then hides the progress and reloads the
 * list. Tapping a scene opens SceneDetailActivity for a result, and an OK result triggers another
 * refresh. A one-time showcase points at the add button in the action bar.
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.github.amlcurran.showcaseview.MaterialShowcaseDrawer;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.SceneDetailActivity;
import com.telvilix.adapters.ScenesCursorAdapter;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.users.HelixUser;
import com.telvilix.util.Persistence;

public class SceneListFragment extends CustomListFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

  private PointTarget mTarget;
  private SceneClickHandler mClickHandler;
  private boolean mOnline;

  /**
   * Registered as a field initialiser, which the Activity Result API requires to happen before the
   * fragment is started; in demo mode results are ignored.
   */
  private final ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      result -> {
        if (App.sDemoMode) {
          return;
        }

        if (result.getResultCode() == Activity.RESULT_OK) {
          onRefresh();
        }
      });


  /**
   * Closes the cycle begun in onRefresh: the progress shown there is dismissed and the refresh
   * indicator cleared when this broadcast arrives.
   */
  final private BroadcastReceiver mReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Scene Data is ready - hide the progress dialog
      mClickHandler.dismissProgress();
      setRefreshing(false);
      LoaderManager.getInstance(SceneListFragment.this).restartLoader(0, null, SceneListFragment.this);
    }
  };

  @Override
  protected void calculateTarget() {
    // Worked example: width 1080 px, density 3, status bar 72 px, action bar 168 px and a 48 px
    // margin give padding 36, x = 1080 - 48 - 18 = 1014 and y = 72 + 84 = 156, the middle of the
    // action bar near its right edge.
    int statusHeight = getStatusBarHeight();
    Resources resources = getResources();
    DisplayMetrics metrics = resources.getDisplayMetrics();
    // get the height of the action bar programmatically
    int actionBarHeight = 0;
    TypedValue tv = new TypedValue();
    // If the theme has no action bar size, the height stays 0 and y falls on the bottom edge of
    // the status bar.
    if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
      actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
    }
    final int imageSize = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
    final int padding = (int) (12 * metrics.density);
    final int x = metrics.widthPixels - imageSize - padding / 2;
    final int y = statusHeight + (actionBarHeight / 2);
    mTarget = new PointTarget(x, y);
  }

  @Override
  protected void createAdapter() {
    mAdapter = new ScenesCursorAdapter(getActivity(), this, this);
  }

  @Override
  protected void maybeDisplayShowcase() {
    // The in-memory flag avoids a storage read once the showcase has been handled during this
    // fragment's life.
    if (mHasBeenShowcased) {
      return;
    }

    mHasBeenShowcased = Persistence.hasBeenShowcased(2131361893L);
    if (!mHasBeenShowcased) {
      // The flag is saved before the showcase is built, so even if the user leaves without
      // dismissing it, it is not shown again.
      mHasBeenShowcased = Persistence.saveShowcaseId(2131361893L, true);
      calculateTarget();

      MaterialShowcaseDrawer showcaseDrawer = new MaterialShowcaseDrawer(getResources());

      final ShowcaseView showcaseView = new ShowcaseView.Builder(getActivity())
          .setTarget(mTarget)
          .setContentTitle(R.string.add_a_scene)
          .setContentText(R.string.add_a_scene_description)
          .hideOnTouchOutside()
          .blockAllTouches()
          .setShowcaseDrawer(showcaseDrawer)
          .build();

      // The colour is set on the drawer after build(), which works because the view keeps a
      // reference to the same drawer object.
      showcaseDrawer.setBackgroundColour(Branding.getInstance().getPrimaryColorLight());
      showcaseView.setButtonText(getString(R.string.got_it));
      showcaseView.show();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if(savedInstanceState != null && savedInstanceState.containsKey("device_id")) {
      mDeviceId = savedInstanceState.getString("device_id");
    }

    setHasOptionsMenu(true);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Loader 0 returns all columns of this device's scenes ordered by name, with _id breaking
    // ties; any other id queries the device row itself for its online flag.
    if (id == 0) {
      return new CursorLoader(getActivity(), HelixScenesTable.CONTENT_URI, null,
          "device_id_fkey = ?", new String[] { mDeviceId },
          "scene_name, _id");
    } else {
      return new CursorLoader(getActivity(),
          Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
          new String[]{"online"}, null, null, null);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.helix_scenes_menu, menu);
  }


  @Override
  public void onDestroyView() {
    ContentResolver cr = App.getInstance().getContentResolver();
    ContentValues cv = new ContentValues();
    // Only this device's scene rows have desired_active reset to -1.
    cv.put("desired_active", -1);
    cr.update(HelixScenesTable.CONTENT_URI, cv, "device_id_fkey = ?", new String[] { mDeviceId });
    super.onDestroyView();
  }

  @Override
  public void onItemClick(View v, int position, long id) {
    Intent intent = new Intent(getActivity(), SceneDetailActivity.class);
    intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
    // The row id is narrowed to int because the detail screen keeps the scene id as an int.
    intent.putExtra("EXTRA_SCENE_ID", (int) id);
    mStartForResult.launch(intent);
  }

  @Override
  public boolean onItemLongClick(View v, int position, long id) {
    // While offline the long click is still consumed, so no further handling runs for it.
    if (!isConnectedAndOnline(mDeviceId, mOnline)) {
      return true;
    }
    return mClickHandler.handleLongClick(v, id);
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    if (loader.getId() == 0) {
      ((ScenesCursorAdapter) mAdapter).swapCursor(data);
      setListShown(true);
      setRefreshing(false);
      updateEmptyStatus(true);
    } else if (loader.getId() == 1) {
      // A missing device row counts as offline; only a stored value of 1 counts as online.
      if (data != null && data.moveToFirst()) {
        mOnline = (data.getInt(data.getColumnIndexOrThrow("online")) == 1);
      } else {
        mOnline = false;
      }
      ((ScenesCursorAdapter) mAdapter).setOnline(App.isConnected() && mOnline &&
          SharedWebSocket.getInstance().isSubscribedToDevice(mDeviceId));
    }
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // Only the scene loader holds a cursor in the adapter; resetting the status loader needs no
    // cleanup.
    int id = loader.getId();
    if (id == 0) {
      ((ScenesCursorAdapter) mAdapter).swapCursor(null);
      updateEmptyStatus();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // The item is consumed even when the device is offline, so the add dialog simply does not
    // open.
    if (id == R.id.add_scene) {
      if (isConnectedAndOnline(mDeviceId, mOnline)) {
        mClickHandler.showAddDialog();
      }
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.add_scene);
    HelixUser user = HelixUser.getUser(mDeviceId);
    item.setVisible(user.isMasterUser());
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRefresh() {
    setRefreshing(false);
    // The refresh indicator is cleared first in every case; the actual reload happens only when
    // connected, online and not in demo mode.
    if (isConnectedAndOnline(mDeviceId, mOnline) && !App.sDemoMode) {
      mClickHandler.showProgress();
      ContentValues cv = new ContentValues();
      // Zeroing the stored highest indices for this device comes before the request, so the values
      // from the reply replace them.
      cv.put("highest_index_scene", 0);
      cv.put("highest_index_scene_action", 0);
      cv.put("highest_index_scene_trigger", 0);

      getActivity().getContentResolver().update(HelixesTable.CONTENT_URI_NO_NOTICE,
          cv, "device_id_fkey = ?", new String[] {mDeviceId });
      CommPathChooser.getBestPath(mDeviceId).requestHighestUsedIndices(mDeviceId);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Fetched on every resume so that a changed user role is reflected in the adapter's row
    // actions.
    HelixUser helixUser = HelixUser.getUser(mDeviceId);
    ((ScenesCursorAdapter) mAdapter).setHelixUser(helixUser);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("device_id", mDeviceId);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onSocketConnected() {
    LoaderManager.getInstance(this).restartLoader(0, null, this);
  }

  @Override
  protected void onSocketDisconnected() {
    LoaderManager.getInstance(this).restartLoader(0, null, this);
  }

  @Override
  public void onStart() {
    super.onStart();
    IntentFilter intentFilter = new IntentFilter("ACTION_SCENE_LOADING_COMPLETE");
    mBroadcastMan.registerReceiver(mReceiver, intentFilter);
  }

  @Override
  public void onStop() {
    // The click handler is destroyed here, and the receiver registered in onStart is removed to
    // keep registrations balanced.
    mClickHandler.destroy();
    mBroadcastMan.unregisterReceiver(mReceiver);
    super.onStop();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Nested scrolling is turned off while StatusFragment reports an alarm.
    getListView().setNestedScrollingEnabled(!StatusFragment.sInAlarm);
    // The handler receives the swipe layout, so progress and refresh feedback from it can use the
    // list's swipe view.
    mClickHandler = new SceneClickHandler(getActivity(), getChildFragmentManager(),
        mDeviceId, mSwipe);
    setSupportsAdding(true);
    setAddButtonText(R.string.dialog_add_scene_title);
    setAddButtonClickListener(v -> {
      if (isConnectedAndOnline(mDeviceId, mOnline)) {
        mClickHandler.showAddDialog();
      }
    });

    mSwipe.setEnabled(true);
    setEmptyText(R.string.no_scenes);

    // Only the online-status loader is started here; the scene loader is started through
    // restartLoader in the socket callbacks and the receiver.
    LoaderManager.getInstance(this).initLoader(1, null, this);

    // the list stays hidden until the scene data has been loaded
    setListShown(false);
  }
}
