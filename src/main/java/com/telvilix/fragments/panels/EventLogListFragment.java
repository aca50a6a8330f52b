/*
 * Shows a device's event log as an endlessly scrolling list, loaded from the remote event-log
 * request in two directions. RecentEventsTask asks for events newer than the head of mEvents and
 * puts them in front; NextPageTask asks for events older than the tail and puts them at the end.
 * Both tasks run on the fragment's own thread pool, which onDestroy shuts down. Each parses into a
 * private list in the background, and only in onPostExecute drops ids already in mIds and changes
 * mEvents. Refresh, resume, socket connection and view creation start the newer-events load, while
 * scrolling and a refresh on an empty list start an older page.
 */
package com.telvilix.fragments.panels;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.DeviceEventLogListAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.listeners.EndlessRecyclerViewScrollListener;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.widgets.PanelEvent;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class EventLogListFragment extends CustomListFragment {
    private static final String TAG = EventLogListFragment.class.getSimpleName();

    /**
     * Animation length in milliseconds given to MoveAnimation when this fragment enters or leaves.
     */
    private static final long DURATION = 300L;

    /**
     * Events backing the adapter. The first event's date is the lower bound for newer loads, and
     * the last event's date is the upper bound for older pages.
     */
    private final ArrayList<PanelEvent> mEvents = new ArrayList<>();

    // The ids of the listed events: loads run in parallel, each from the list as it stood, so one
    // may bring events another has listed.
    private final HashSet<String> mIds = new HashSet<>();

    /**
     * Cached pool shared by every load task this fragment starts, so several loads can run at
     * once; shut down in onDestroy.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    /**
     * Set when an older-page request returns an empty data array, and passed to the adapter as the
     * end of the log.
     */
    private boolean mNoMore;

    /**
     * Indefinite retrieving-events snackbar, shown by NextPageTask only when the list is empty and
     * dismissed when that task finishes or is canceled.
     */
    private Snackbar mSnackbar;

    @Override
    protected void createAdapter() {
        // The adapter gets mEvents, the list both tasks change before they call
        // notifyDataSetChanged.
        mAdapter = new DeviceEventLogListAdapter(getActivity(), mDeviceId, mEvents);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(false);
        // Restores the id written in onSaveInstanceState, so a recreated fragment still queries
        // the same device.
        if (savedInstanceState != null && savedInstanceState.containsKey("device_id")) {
            mDeviceId = savedInstanceState.getString("device_id");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Slides in the direction LegacyPanelFragment chose on the last tab change, so the move
        // matches the bottom navigation.
        return MoveAnimation.create(LegacyPanelFragment.sNavAnimationDirection, enter, DURATION);
    }

    @Override
    public void onDestroy() {
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        if (App.sDemoMode) {
            setRefreshing(false); // So spinner doesn't keep going
            return;
        }

        if (App.isConnected()) {
            // An empty list has no head date to load from, so the first page is fetched as an
            // older page with no upper bound; that path also shows the snackbar and sets the empty
            // text.
            if (mEvents.size() == 0) {
                new NextPageTask().execute(true);
            }
            else {
                // The spinner is turned on only here; RecentEventsTask turns it off when it
                // finishes or is canceled.
                setRefreshing(true);
                new RecentEventsTask().execute(true);
            }
        }
        else {
            Toast.makeText(getActivity(), R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
            setRefreshing(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // So that the fragment list view gets updated
        onRefresh();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("device_id", mDeviceId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected() {
        // Fetches events logged while the socket was down; any already listed are dropped by id in
        // onPostExecute.
        new RecentEventsTask().execute(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get the panel's time zone
        Cursor cursor = getActivity().getContentResolver()
                .query(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                        new String[]{"timezone"}, null, null, null);

        // The device's zone is kept when there is no device row or the timezone column is empty;
        // TimeZone.getTimeZone gives GMT for an id it does not know.
        TimeZone tz = TimeZone.getDefault();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow("timezone"));
                if (!TextUtils.isEmpty(id)) {
                    tz = TimeZone.getTimeZone(id);
                }
            }
            cursor.close();
        }

        DeviceEventLogListAdapter adapter = (DeviceEventLogListAdapter) mAdapter;
        // The zone is set on the adapter before any load is started.
        adapter.setPanelTimezone(tz);

        setSwipeEnabled(true);

        // For the endless scrolling - to get the next page of results
        EndlessRecyclerViewScrollListener scrollListener =
                new EndlessRecyclerViewScrollListener(getListView().getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        if (App.sDemoMode) {
                            return;
                        }
                        // Each trigger starts a new NextPageTask, bounded by whatever event is
                        // last in mEvents when it runs.
                        new NextPageTask().execute(true);
                    }
                };
        getListView().addOnScrollListener(scrollListener);
        getListView().setVerticalScrollBarEnabled(true);

        if (App.sDemoMode) {
            return;
        }

        // First load; on an empty list the request has no lower bound.
        new RecentEventsTask().execute(true);
    }

    // Gets the events newer than the first one already loaded
    private class RecentEventsTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Events parsed in the background, kept apart from mEvents until onPostExecute merges them
         * on the UI thread.
         */
        private final ArrayList<PanelEvent> mFound = new ArrayList<>();

        RecentEventsTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (App.sDemoMode) {
                // Demo mode fills mEvents from Demo instead of the network and reports success, so
                // the adapter is refreshed.
                Demo.createPanelEvents(getActivity(), mEvents);
                return true;
            }

            String fromDateTime = null;
            if (mEvents.size() > 0) {
                // The first listed event's date becomes the lower bound, so only newer events are
                // asked for.
                fromDateTime = mEvents.get(0).getDateString();
            }
            String events = AlulaRequest.getDeviceEventLog(mDeviceId, fromDateTime, null);
            // A null or empty response counts as no new events and returns false.
            if (TextUtils.isEmpty(events)) {
                return false;
            }

            boolean result = false;
            try {
                JSONObject root = new JSONObject(events);
                JSONArray arr = root.optJSONArray("data");
                if (arr == null || arr.length() == 0) {
                    return result;
                }

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj == null) {
                        continue;
                    }

                    // An item with no id key gets a random UUID, so it will not match an id
                    // already in mIds.
                    String id = obj.optString("id", UUID.randomUUID().toString());
                    // Event fields come from the attributes object; an item without one is
                    // skipped.
                    obj = obj.optJSONObject("attributes");
                    if (obj == null) {
                        continue;
                    }

                    PanelEvent event = new PanelEvent();
                    event.inflate(id, obj);

                    // Inserting at index i keeps the batch in server order ahead of older rows.
                    // For example, [C, D] plus response [A, B] gives [A, B, C, D]. The list the
                    // adapter shows changes on the UI thread, in onPostExecute.
                    mFound.add(event);
                    // Any parsed item makes the task report success, even if all of them are later
                    // dropped as duplicates.
                    result = true;
                }
            }
            catch (JSONException e) {
                // A JSON error ends parsing but keeps the items parsed before it, along with the
                // result so far.
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onCanceled(Boolean result) {
            // Clears the spinner; onPostExecute calls this too, so it runs on both the canceled
            // and the finished path.
            setRefreshing(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // HashSet.add returns false for an id already present, so this drops events another
            // load has listed and records the rest. Example: mIds {a, b} and found [c, a] leaves
            // [c], and mIds becomes {a, b, c}.
            mFound.removeIf(event -> !mIds.add(event.getId()));
            // Putting the batch in front keeps the newest event at index 0 for the next lower
            // bound.
            mEvents.addAll(0, mFound);
            onCanceled(result);

            if (result) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Gets the page of events older than the last one listed and appends it; an empty data array
     * marks the end of the log.
     */
    private class NextPageTask extends AsyncTask<Void, Void, Void> {
        private final ArrayList<PanelEvent> mFound = new ArrayList<>();

        NextPageTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Void doInBackground(Void... params) {
            String toDateTime = null;
            if (mEvents.size() > 0) {
                // The last listed event's date becomes the upper bound; on an empty list it stays
                // null and the request has no upper bound.
                toDateTime = mEvents.get(mEvents.size() - 1).getDateString();
            }

            String events = AlulaRequest.getDeviceEventLog(mDeviceId, null, toDateTime);
            // An empty response leaves mNoMore as it was, so a later scroll can try again.
            if (TextUtils.isEmpty(events)) {
                return null;
            }

            try {
                JSONObject root = new JSONObject(events);
                JSONArray arr = root.optJSONArray("data");
                if (arr == null || arr.length() == 0) {
                    // Only an empty or missing data array sets mNoMore; a page whose items all
                    // fail to parse does not.
                    mNoMore = true;
                    return null;
                }

                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj == null) {
                        continue;
                    }

                    String id = obj.optString("id", UUID.randomUUID().toString());
                    obj = obj.optJSONObject("attributes");
                    if (obj == null) {
                        continue;
                    }
                    // A failure inside one item skips only that item, and the loop goes on to the
                    // next.
                    try {
                        PanelEvent event = new PanelEvent();
                        event.inflate(id, obj);
                        mFound.add(event);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCanceled(Void v) {
            // Clears both the refresh spinner and the first-load snackbar; onPostExecute calls
            // this as well.
            setRefreshing(false);
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            // Same id filter as RecentEventsTask, so an event fetched by both loads is listed
            // once.
            mFound.removeIf(event -> !mIds.add(event.getId()));
            // Appending keeps the oldest event last, and the next page uses its date as the bound.
            mEvents.addAll(mFound);
            onCanceled(v);
            // A screen left while the page loaded has nothing more to show.
            if (getActivity() == null) {
                return;
            }

            // Replaces the loading state with the list once a page has come back.
            setListShown(true);

            // The no-events text shows only when nothing at all is listed; otherwise it is
            // cleared.
            if (mEvents.size() == 0) {
                setEmptyText(getString(R.string.no_events));
            }
            else {
                setEmptyText(null);
            }

            DeviceEventLogListAdapter adapter = (DeviceEventLogListAdapter) mAdapter;
            // Demo mode always reports the end, since onLoadMore never pages in demo mode.
            adapter.setNoMore(mNoMore || App.sDemoMode);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPreExecute() {
            // The snackbar appears only on the first load, while the list has nothing to show yet.
            if (mEvents.size() == 0) {
                mSnackbar = StyledSnackbar.make(getListView(),
                        R.string.dialog_retrieving_events_title, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.show();
            }
        }
    }
}
