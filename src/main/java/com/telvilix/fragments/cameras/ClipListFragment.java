package com.telvilix.fragments.cameras;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.adapters.ClipCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.CameraResponse;
import com.telvilix.util.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This Fragment displays the list of Clips for each day.
 */
@SuppressWarnings("CStyleArrayDeclaration")
public class ClipListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Static and shared by all instances. Its time zone is set from mTimeZone in onViewCreated,
     * before any title is formatted.
     */
    private static final SimpleDateFormat sFormatter = new SimpleDateFormat("EEEE, MMMM dd, yyyy");

    // The serial number of this Camera.
    private String mSerialNumber;

    // The timezone of this Camera.
    private TimeZone mTimeZone;

    // The start of the day to pull the Clips for.
    private long mRangeStart;

    // The end of the day to pull the Clips for.
    private long mRangeEnd;

    // The page of results to request.
    private int mPage;

    // Latch used to know when valuesList is complete.
    private final AtomicInteger mLatch = new AtomicInteger();

    // The ThreadPoolExecutor to use.
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    // Thread safe list of values to insert into the table.
    private final Vector<ContentValues> mValuesList = new Vector<>();

    @Override
    protected void createAdapter() {
        // The adapter shares this Fragment's executor, which onDestroy shuts down.
        mAdapter = new ClipCursorAdapter(getActivity(), mDeviceId, mSerialNumber, mTimeZone, mTaskExecutor);
    }

    /*
     * Attempt to bulkInsert the values.
     */
    private void maybeUpdateTable(ContentResolver contentResolver) {
        /*
         * Decrement latch, if 0 update database.
         */
        mLatch.getAndAdd(-1);
        // The latch counts outstanding fetches: GetClipsThread adds 1 before its request and every
        // path calls back here once. The insert runs when the count reaches 0, or when a response
        // was received (mPage is 1).
        int results = mLatch.get();
        if (results == 0 || mPage == 1) {
            /*
             * Bulk insert all results.
             */
            final ContentValues[] valuesArray = new ContentValues[mValuesList.size()];
            mValuesList.toArray(valuesArray);
            contentResolver.bulkInsert(VideoClipsTable.CONTENT_URI, valuesArray);
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
            return new CursorLoader(getActivity(), uri, new String[] { "name" }, null,
                    null, null);
        } else {
            // The start is inclusive and the end exclusive, so a Clip starting exactly at
            // mRangeEnd belongs to the next day. The
            // range values are longs and are appended directly; the device id is bound as an
            // argument.
            String selection = "device_id_fkey = ? AND start_time >= " + mRangeStart
                    + " AND start_time < " + mRangeEnd;
            return new CursorLoader(getActivity(), VideoClipsTable.CONTENT_URI, null, selection,
                    new String[] {mDeviceId }, "start_time DESC");
        }
    }

    @Override
    public void onDestroy() {
        // This also stops thumbnail work that the adapter queued on the shared executor.
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 0) {
            if (data != null && data.moveToFirst()) {
                final int nameIndex = data.getColumnIndexOrThrow("name");
                final String name = data.getString(nameIndex);
                ((ClipCursorAdapter) mAdapter).setDeviceName(name);
                final String cameraEvents = getString(R.string.camera_events, name);
                final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                calendar.setTimeInMillis(mRangeStart);
                final AppCompatActivity activity = (AppCompatActivity) getActivity();
                final ActionBar actionBar = activity.getSupportActionBar();
                actionBar.setTitle(cameraEvents);
                actionBar.setSubtitle(sFormatter.format(calendar.getTime()));
            }
        } else {
            ((ClipCursorAdapter) mAdapter).swapCursor(data);
            setListShown(true);
            updateEmptyStatus();
            mSwipe.setRefreshing(false);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Only loader 1 feeds the adapter's cursor; loader 0 only sets the title.
        if (loader.getId() == 1) {
            ((ClipCursorAdapter) mAdapter).swapCursor(null);
            setListShown(true);
            updateEmptyStatus();
            mSwipe.setRefreshing(false);
        }
    }

    @Override
    public void onRefresh() {
        mSwipe.setRefreshing(true);
        // A refresh only re-reads the local table; it does not start a new server fetch.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sFormatter.setTimeZone(mTimeZone);
        mSwipe.setEnabled(true);
        setListShown(false);
        setEmptyText(R.string.no_events_for_date);
        // The server fetch runs in the background alongside the loaders. The list stays hidden
        // until loader 1 delivers.
        new GetClipsThread().execute(mTaskExecutor, true);

        LoaderManager.getInstance(this).initLoader(0, null, this);
        LoaderManager.getInstance(this).initLoader(1, null, this);
    }

    // Set the date whose Clips should be displayed.
    public void setDate(long date) {
        mRangeStart = date;
        // 86,400,000 ms is 24 hours. The date is expected to be the start of a day: a date of 0
        // gives the range 0 to 86,400,000.
        mRangeEnd = date + 86_400_000;
    }

    // Set the serialNumber of this Camera.
    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    // Set the timezone of this Camera.
    public void setTimeZone(TimeZone timeZone) {
        mTimeZone = timeZone;
    }

    private class GetClipsThread extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            /*
             * Prep for next page of results.
             */
            mPage = 0;
            // mPage is reset to 0 on each run and raised to 1 only when a response body arrives,
            // which lets maybeUpdateTable insert even if other fetches are still outstanding.
            ContentResolver resolver = getActivity().getContentResolver();
            mLatch.getAndAdd(1);
            Date start = new Date(mRangeStart);
            Date end = new Date(mRangeEnd);
            String body = CameraRequest.getCameraEvents(mDeviceId, start, end);
            if (TextUtils.isEmpty(body)) {
                maybeUpdateTable(resolver);
            } else {
                ++mPage;
                CameraResponse.handleEvents(resolver, mDeviceId, body);
                maybeUpdateTable(resolver);
            }
            return null;
        }
    }
}
