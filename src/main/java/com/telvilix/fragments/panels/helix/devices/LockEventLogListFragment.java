/*
 * Shows the Z-Wave door lock log records for one panel device and lock node, and pulls those
 * records from the lock page by page. Loader 0 keeps the list in step with the local log table,
 * and loader 1 tracks whether the panel is online. A background task asks the lock for its newest
 * record and waits until onLoadFinished reports that record's number through a latch. It then
 * requests older numbers one per second and pauses after each batch of 20 until the scroll
 * listener sees the end of the list. onDestroy releases both latches so that a waiting task thread
 * can finish.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.LockEventLogCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.LockEventLogTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment to list Z-Wave lock logs.
 */
public class LockEventLogListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Record number of the newest log entry seen in this run. -1 means it is not yet known, for
     * example after the 15 second wait times out.
     */
    private final AtomicInteger mFirstIndex = new AtomicInteger(-1);
    /**
     * Newest record number from the last run that was not canceled. The fetch loop stops when it
     * reaches this number, so a later refresh only asks for records added since then.
     */
    private final AtomicInteger mLastFirstIndex = new AtomicInteger();
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A door lock notification triggers a request for record 0. The task's own first
            // request also uses 0 to get the newest entry.
            CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockLog(mDeviceId, mNodeId, 0);
        }
    };

    private int mNodeId;

    /**
     * Written by the online loader and read by the fetch loop. It is true until that loader
     * delivers, so the first refresh is not blocked.
     */
    private boolean mOnline = true;

    /**
     * Created on the task thread and counted down on the main thread by onLoadFinished or
     * onDestroy, so it is volatile for cross-thread visibility.
     */
    private volatile CountDownLatch mLatch;

    /**
     * Non-null only while the task waits between batches. The scroll listener and onDestroy count
     * it down.
     */
    private volatile CountDownLatch mScrollLatch;

    private final RecyclerView.OnScrollListener mScroller = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            int itemCount = mLayoutManager.getItemCount();
            // Takes the first entry of the returned array. With an empty list both lastVisible and
            // itemCount - 1 are -1, so the -1 check stops an empty list from counting as scrolled
            // to the end.
            int lastVisible = mLayoutManager.findLastCompletelyVisibleItemPositions(null)[0];
            // Releases the fetching task once the user has scrolled to the end of the list.
            if (lastVisible == itemCount - 1 && lastVisible != -1 && mScrollLatch != null) {
                mScrollLatch.countDown();
            }
        }
    };

    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    /**
     * Null when no fetch is running. onRefresh starts a task only then, and onCanceled sets it
     * back to null.
     */
    private GetLockEventLogTask mTask;

    @Override
    protected void createAdapter() {
        mAdapter = new LockEventLogCursorAdapter(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceId = savedInstanceState.getString("device_id");
            }
            if (savedInstanceState.containsKey("node_id")) {
                mNodeId = savedInstanceState.getInt("node_id");
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Id 0 selects this device's and node's log rows, newest first. Any other id selects the
        // single online column of the device row.
        return id == 0 ? new CursorLoader(
                getActivity(), LockEventLogTable.CONTENT_URI, null, "device_id_fkey = ? AND zwave_node_id_fkey = ?", new String[] {
                mDeviceId, String.valueOf(mNodeId)
        }, "timestamp_sort DESC"
        ) : new CursorLoader(
                getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                new String[] {
                        "online"
                }, null, null, null
        );
    }

    // Stops the task executor and releases any waiting latches.
    @Override
    public void onDestroy() {
        if (mTask != null) {
            mTask.cancel(true);
        }
        // Counting down the latches lets a task blocked in await finish. The scroll wait has no
        // timeout, so without this its thread would stay blocked.
        mTaskExecutor.shutdown();
        if (mLatch != null) {
            mLatch.countDown();
        }
        if (mScrollLatch != null) {
            mScrollLatch.countDown();
        }
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0:
                // List loader
                ((LockEventLogCursorAdapter) mAdapter).swapCursor(data);
                setListShown(true);
                mSwipe.setRefreshing(false);
                updateEmptyStatus();
                // A local copy is taken because the task thread may set mLatch to null at any
                // time.
                CountDownLatch latch = mLatch;
                if (mAdapter.getItemCount() > 0 && latch != null) {
                    // We have the first event
                    if (data.moveToFirst()) {
                        // The cursor is sorted by timestamp_sort descending, so the first row is
                        // the newest record. Its number becomes the starting point for counting
                        // down.
                        int column = data.getColumnIndexOrThrow("record_number");
                        mFirstIndex.set(data.getInt(column));
                    }
                    latch.countDown();
                }
                break;
            case 1:
                // Online status loader
                mOnline = data != null && data.moveToFirst()
                        && data.getInt(
                                data.getColumnIndexOrThrow("online")
                        ) == 1;
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() == 0) {
            ((LockEventLogCursorAdapter) mAdapter).swapCursor(null);
        }
    }

    @Override
    public void onRefresh() {
        mSwipe.setRefreshing(false);
        // Only fetch when connected and the panel is online.
        if (!isConnectedAndOnline(mDeviceId, mOnline)) {
            return;
        }
        // The null check stops two fetch tasks from running at once. Demo mode never fetches from
        // the lock.
        if (!App.sDemoMode && mTask == null) {
            mTask = new GetLockEventLogTask(mTaskExecutor);
            mTask.execute(true);
        }
    }

    // Saves the device and node ids.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("device_id", mDeviceId);
        outState.putInt("node_id", mNodeId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onSocketConnected() {
        onRefresh();
    }

    @Override
    protected void onSocketDisconnected() {
    }

    @Override
    public void onStart() {
        // Listens to the Z-Wave door lock notification broadcast to request the latest log entry.
        mBroadcastMan.registerReceiver(
                mReceiver, new IntentFilter("ACTION_ZWAVE_DOORLOCK_NOTIFICATION")
        );
        super.onStart();
        // The first refresh runs one second after start rather than at once.
        new HandledRunnable() {
            @Override
            public void run() {
                onRefresh();
            }
        }.executeDelayed(1000);
    }

    @Override
    public void onStop() {
        mBroadcastMan.unregisterReceiver(mReceiver);
        super.onStop();
    }

    // Sets up the list and starts the loaders.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reaching the end of this list is what releases a task paused between batches. The delete
        // below passes no selection, so it empties the whole log table, not just this node's rows.
        getListView().addOnScrollListener(mScroller);
        // Clears previously stored lock events.
        getActivity().getContentResolver().delete(LockEventLogTable.CONTENT_URI, null, null);

        setEmptyText(R.string.no_events);
        mSwipe.setEnabled(true);

        setListShown(false);
        // Listens to online status of this panel.
        LoaderManager.getInstance(this).initLoader(1, null, this);
        // Listens to Lock event log table changes and shows in list.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    public void setNodeId(int nodeId) {
        mNodeId = nodeId;
    }

    // Retrieves the lock's log records and shows a "Retrieving logs" message.
    private final class GetLockEventLogTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Created in onPreExecute, updated by progress, and dismissed on cancel or finish.
         */
        private Snackbar mSnackbar;

        GetLockEventLogTask(ThreadPoolExecutor executor) {
            super(executor);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Get max log records stored in the lock node.
            Cursor cursor = getActivity().getContentResolver().query(
                    ZWaveDevicesTable.CONTENT_URI, new String[] {
                            "static_state_data"
                    }, "device_id_fkey = ? AND _id = ?",
                            new String[] {
                                    mDeviceId, String.valueOf(mNodeId)
                            }, null
            );
            // Stays 0 when the node row, its JSON or the supported report is missing. In that case
            // received < max is never true and only record 0 is requested.
            int max = 0;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int column =
                            cursor.getColumnIndexOrThrow("static_state_data");
                    String data = cursor.getString(column);
                    if (!TextUtils.isEmpty(data)) {
                        try {
                            JSONObject object = new JSONObject(data);
                            object = object.optJSONObject("doorLockLoggingRecordsSupportedReport");
                            if (object != null) {
                                max = object.optInt("maxRecordsStored", 0);
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                cursor.close();
            }
            mFirstIndex.set(-1);
            // The latch is set before record 0 is requested, so a reply that loads quickly can
            // still release it.
            mLatch = new CountDownLatch(1);
            CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockLog(mDeviceId, mNodeId, 0);
            try {
                // Wait for the lock log to arrive the database.
                mLatch.await(15, TimeUnit.SECONDS);
            }
            catch (InterruptedException e) {
                publishProgress(-1);
                e.printStackTrace();
            }
            // Setting the latch to null keeps later list reloads from touching a spent latch.
            mLatch = null;
            // Going on needs a known first index, which only arrives if the list got at least one
            // row within the wait.
            if (mFirstIndex.get() > -1 && !isCanceled()) {
                // Got the first log index.
                int current = mFirstIndex.get(), received = 1, per = 20, times = 1;
                // Keeps fetching logs until we finish all those stored in the lock node or
                // reach the records fetched last time, counting down through the wrap.
                while (received < max && mLastFirstIndex.get() != current && !isCanceled() && CommPathChooser.getBestPath(
                        mDeviceId
                ).isConnected() && mOnline) {
                    // Get the next log record index.
                    if (--current == 0) {
                        // Record numbers run from 1 to max and wrap around. With first index 2 and
                        // max 50 the requests go 1, 50, 49, and so on.
                        current = max;
                    }
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveDoorLockLog(
                            mDeviceId, mNodeId, current
                    );
                    // received counts record 0's reply as 1, so the first pause comes after 19
                    // requests in the loop.
                    received++;
                    // Show the progress of getting the logs.
                    int minimum = per * times - per + 1, maximum = Math.min(per * times, max);
                    if (isCanceled()) {
                        break;
                    }
                    // The values are the batch range, the total and the count so far. With per 20,
                    // times 2 and max 30, the range is 21 to 30.
                    publishProgress(minimum, maximum, max, received);
                    // Prevent log flooding.
                    SystemClock.sleep(1000);
                    if (received % per == 0) {
                        mScrollLatch = new CountDownLatch(1);
                        try {
                            // Wait for the user to scroll to the end of the list.
                            publishProgress(-1);
                            // The wait has no timeout and ends only on scroll to the end, on
                            // onDestroy, or on an interrupt.
                            mScrollLatch.await();
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // The batch counter moves up even when the wait ended by an interrupt.
                        times++;
                        mScrollLatch = null;
                    }
                }
            }
            if (!isCanceled()) {
                // This runs even when the first index stayed -1, so a timed-out run sets the stop
                // marker to -1.
                mLastFirstIndex.set(mFirstIndex.get());
            }
            return null;
        }

        @Override
        protected void onCanceled() {
            // Clearing mTask only when it still points to this task keeps a newer task from being
            // detached.
            if (mTask == this) {
                mTask = null;
            }
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(Void v) {
            // Finishing normally does the same cleanup as a cancel, which lets onRefresh start a
            // new task.
            onCanceled();
        }

        @Override
        protected void onPreExecute() {
            mSnackbar = StyledSnackbar.make(
                    mSwipe, R.string.prog_dialog_retrieving_logs_title, Snackbar.LENGTH_INDEFINITE
            );
            mSnackbar.setAction(
                    android.R.string.cancel, v -> {
                        mSnackbar.dismiss();
                        cancel(true);
                    }
            );
            mSnackbar.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // -1 hides the message during a pause or after an interrupt. The next real progress
            // value shows it again.
            if (values[0] == -1 || isCanceled()) {
                mSnackbar.dismiss();
                return;
            }
            String str = getResources().getString(
                    R.string.prog_dialog_retrieving_logs_progress, values[0], values[1], values[2],
                    values[3]
            );
            mSnackbar.setText(str);
            mSnackbar.show();
        }
    }
}
