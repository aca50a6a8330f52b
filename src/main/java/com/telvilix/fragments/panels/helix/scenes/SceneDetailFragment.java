/*
 * Shows one scene of one device: a cursor loader reads the scene's name, alt id, action list and
 * tags, and a ViewPager2 with tabs shows the scene's pages. The loaded values drive the action bar
 * title and which menu items are shown. Menu clicks are passed to a SceneClickHandler after the
 * current scene fields are copied into it. Loader 0 is restarted on each start, on socket connect
 * or disconnect, and when an ACTION_SCENE_LOADING_COMPLETE broadcast arrives. The device and scene
 * ids survive recreation through the saved state bundle under the keys "device_id" and "scene_id".
 */
package com.telvilix.fragments.panels.helix.scenes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.R;
import com.telvilix.activities.SceneDetailActivity;
import com.telvilix.adapters.SceneViewPagerAdapter;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.users.HelixUser;

import org.json.JSONArray;
import org.json.JSONException;

public class SceneDetailFragment extends SocketAwareFragment implements
    LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * Set through setSceneId or restored in onCreate; it and mDeviceId must be set before
   * onViewCreated and onStart, because the loader selection and the pager adapter read them.
   */
  protected int mSceneId;
  private String mSceneName;
  private int mSceneAltId;
  /**
   * True only when the last load parsed a non-empty action_ids JSON array; it controls whether
   * "perform now" is shown.
   */
  private boolean mHasActions;
  private String mSceneTags;

  private SceneClickHandler mSceneClickHandler;

  /**
   * Registered in onStart and unregistered in onStop, so broadcasts are only handled while the
   * fragment is started.
   */
  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // scene data is available now. dismiss the progress dialog and refresh our detail view
      mSceneClickHandler.dismissProgress();
      // The loader is restarted rather than initialised so the query runs again and picks up the
      // freshly stored scene row.
      LoaderManager.getInstance(SceneDetailFragment.this).restartLoader(0, null, SceneDetailFragment.this);
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if(savedInstanceState != null) {
      if(savedInstanceState.containsKey("device_id")) {
        mDeviceId = savedInstanceState.getString("device_id");
      }

      if(savedInstanceState.containsKey("scene_id")) {
        mSceneId = savedInstanceState.getInt("scene_id");
      }
    }
    setHasOptionsMenu(true);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Selects at most the single row whose _id is this scene and which belongs to this device; the
    // four columns are read by name in onLoadFinished.
    return new CursorLoader(getActivity(), HelixScenesTable.CONTENT_URI,
        new String[]{"scene_name", "alt_id", "action_ids", "tags"},
        "device_id_fkey = ? AND _id = ?",
        new String[] { mDeviceId, String.valueOf(mSceneId) }, null);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.scene_menu, menu);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_scene_detail, container, false);
  }

  @Override
  public void onLoadFinished(Loader loader, Cursor cursor) {
    // With no matching row nothing is updated and the previous title, tags and menu state stay as
    // they were.
    if (cursor != null && cursor.moveToFirst()) {
      mSceneName = cursor.getString(cursor.getColumnIndexOrThrow("scene_name"));
      mSceneAltId = cursor.getInt(cursor.getColumnIndexOrThrow("alt_id"));
      ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mSceneName);
      String actionIds = cursor.getString(cursor.getColumnIndexOrThrow("action_ids"));
      // A null or empty column becomes "[]", which parses to a zero-length array, so mHasActions
      // ends up false instead of the parse throwing.
      if (TextUtils.isEmpty(actionIds)) {
        actionIds = "[]";
      }
      try {
        JSONArray array = new JSONArray(actionIds);
        mHasActions = array.length() > 0;
        // onPrepareOptionsMenu reads mHasActions, so the menu must be rebuilt after it changes; on
        // a parse error this is skipped and the old value stays.
        getActivity().invalidateOptionsMenu();
      } catch (JSONException e) {
        e.printStackTrace();
      }

      mSceneTags = cursor.getString(cursor.getColumnIndexOrThrow("tags"));
    }
  }

  @Override
  public void onLoaderReset(Loader loader) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The handler is created once per view, so the current scene's id, name, tags and alt id are
    // pushed into it before each click; if it does not consume the item, the superclass gets a
    // chance.
    mSceneClickHandler.setSelectedSceneId(mSceneId);
    mSceneClickHandler.setSelectedSceneName(mSceneName);
    mSceneClickHandler.setSelectedSceneTags(mSceneTags);
    mSceneClickHandler.setSelectedSceneAltId(mSceneAltId);
    return mSceneClickHandler.onMenuItemClick(item) || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    HelixUser user = HelixUser.getUser(mDeviceId);

    // "Perform now" needs both a scene with at least one action and a master user; rename and
    // delete need only a master user.
    menu.findItem(R.id.perform_now).setVisible(mHasActions && user.isMasterUser());
    menu.findItem(R.id.rename_scene).setVisible(user.isMasterUser());
    menu.findItem(R.id.delete_scene).setVisible(user.isMasterUser());
    menu.findItem(R.id.notifications).setVisible(user.isMasterUser() && false);

    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("device_id", mDeviceId);
    outState.putInt("scene_id", mSceneId);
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

    // Both branches restart loader 0, so the scene row is re-queried on every start whichever path
    // is connected.
    if (CommPathChooser.getBestPath(mDeviceId).isConnected()) {
      onSocketConnected();
    } else {
      onSocketDisconnected();
    }
  }

  @Override
  public void onStop() {
    mBroadcastMan.unregisterReceiver(mReceiver);
    super.onStop();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    ViewPager2 viewPager = view.findViewById(R.id.scene_detail_pager);
    Branding.getInstance().applyBranding(viewPager);
    SceneViewPagerAdapter adapter = new SceneViewPagerAdapter(this, mDeviceId, mSceneId);
    viewPager.setAdapter(adapter);
    // Keeps every page other than the current one alive; for example a three-page adapter gets a
    // limit of 2.
    viewPager.setOffscreenPageLimit(adapter.getItemCount() - 1);

    TabLayout tabs = ((SceneDetailActivity) getActivity()).getTabs();
    tabs.setTabGravity(TabLayout.GRAVITY_FILL);
    tabs.setTabMode(TabLayout.MODE_FIXED);
    Branding.getInstance().applyBranding(tabs);
    String[] titles = getResources().getStringArray(R.array.scene_tab_titles);
    // Tab titles come from the string array by page position, so the array needs an entry for each
    // adapter page.
    TabLayoutMediator tlm = new TabLayoutMediator(tabs, viewPager,
        (tab, position) -> tab.setText(titles[position]));
    tlm.attach();
    ((SceneDetailActivity) getActivity()).getTabs().setVisibility(View.VISIBLE);

    // Built after the view exists because it is given getView(); the receiver and
    // onOptionsItemSelected use it.
    mSceneClickHandler = new SceneClickHandler(getActivity(), getChildFragmentManager(), mDeviceId,
        getView());
  }

  public void setSceneId(int id) {
    mSceneId = id;
  }
}
