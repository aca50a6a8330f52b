/*
 * Lets the user see and change which cells of a doorbell's detection grid are active, then sends
 * the change to the cloud and writes it to the local cameras table. Each resume restarts both
 * cursor loaders, so the title and the stored area are reloaded and unsaved edits are dropped.
 * Edits made in the grid view arrive as clicks, which re-read its mask and update Save and Cancel.
 * Saving, refreshing and loading the preview image run as background tasks on a private thread
 * pool. The two mask fields hold the reference area and the edited one, and a successful save
 * makes the edited one the reference.
 */
package com.telvilix.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.CameraViewHolder;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.CameraResponse;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.ImageUtils;
import com.telvilix.widgets.RectangularMotionDetectionAreaView;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Edits the PIR detection area of the older doorbells: 3 distance rings by 4 sectors. The area
 * is stored in the camera's detect_area column as one bitmask per ring ("[0, 15, 15]") and sent
 * to the cloud as rows of 0/1 values. Loader 0 fills in the device name and loader 1 the area.
 */
public class RadialMotionDetectAreaActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    /**
     * The grid view and the save loop both use these, so the view's grid and the rows sent to the
     * cloud keep the same shape.
     */
    private static final int ROWS = 3;
    private static final int COLUMNS = 4;

    // Executor for the background tasks
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    private ImageView mLiveCapture;
    private RectangularMotionDetectionAreaView mDetectArea;
    private Button mCancel;
    private Button mSave;

    /**
     * Read from the intent extras in onCreate. mDeviceId keys both content URIs and every camera
     * request, and mHardwareId decides the capture type in GetCaptureTask.
     */
    private String mDeviceId;
    private String mHardwareId;
    private String mSerialNumber;

    /**
     * mDetectMask is the area last loaded or saved. mNewDetectMask is the mask last read from the
     * view, and saveDetectionArea sends that one.
     */
    private JSONArray mDetectMask = new JSONArray();
    private JSONArray mNewDetectMask = new JSONArray();

    /**
     * Save and Cancel are enabled only while the area differs from the one last loaded.
     */
    private void configureButtons() {
        // The mask is re-read on every edit, so a later save sends what the grid shows now.
        mNewDetectMask = mDetectArea.getAreaMask();
        boolean changed = mNewDetectMask != mDetectMask;
        mSave.setEnabled(changed);
        mCancel.setEnabled(changed);
    }

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.options_cancel) {
            // Reloading loader 1 puts the stored area back into the view.
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        } else if (id == R.id.options_select_all) {
            mDetectArea.selectAll();
            configureButtons();
        } else if (id == R.id.options_clear_all) {
            mDetectArea.clear();
            configureButtons();
        } else if (id == R.id.options_save) {
            // Both buttons are disabled before the request starts so a second save can't begin
            // while one is running. onPostExecute enables them again only on failure.
            if (App.isConnected()) {
                mSave.setEnabled(false);
                mCancel.setEnabled(false);
                saveDetectionArea();
            } else {
                // When offline nothing is sent and the buttons keep their current state.
                StyledSnackbar.make(mSave, R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            }
        } else if (id == R.id.detect_area) {
            configureButtons();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_radial_motion_detect_area);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(getString(R.string.pref_camera_motion_detection_area));

        Intent intent = getIntent();
        mDeviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
        mHardwareId = intent.getStringExtra("hardwareId");
        mSerialNumber = intent.getStringExtra("serial");

        mLiveCapture = findViewById(R.id.live_capture);
        // The extras are read first because the task reads mHardwareId and gets the serial and
        // device id as its parameters.
        new GetCaptureTask().execute(true, mSerialNumber, mDeviceId);

        mDetectArea = findViewById(R.id.detect_area);
        mDetectArea.setRows(ROWS);
        mDetectArea.setColumns(COLUMNS);
        mDetectArea.setOnClickListener(this);

        mCancel = findViewById(R.id.options_cancel);
        mSave = findViewById(R.id.options_save);
        mCancel.setOnClickListener(this);
        mSave.setOnClickListener(this);
        findViewById(R.id.options_select_all).setOnClickListener(this);
        findViewById(R.id.options_clear_all).setOnClickListener(this);
    }

    @NonNull
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Id 0 gives the device name row and any other id gives the camera's detect_area row. Both
        // URIs are the table URI with the device id appended.
        if (id == 0) {
            return new CursorLoader(this, Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[]{"name"}, null, null, null);
        }
        return new CursorLoader(this, Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId),
                new String[]{"detect_area"}, null, null, null);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.motion_area_menu, menu);
        return true;
    }

    public void onDestroy() {
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor data) {
        if (loader.getId() == 0) {
            if (data != null && data.moveToFirst()) {
                getSupportActionBar().setTitle(data.getString(data.getColumnIndexOrThrow("name")));
            }
            return;
        }

        // The reset comes first, so a missing row, an empty column or malformed JSON all leave an
        // empty array. The view then gets that empty mask, and a save would send all-zero rows.
        mDetectMask = new JSONArray();
        if (data != null && data.moveToFirst()) {
            String json = data.getString(data.getColumnIndexOrThrow("detect_area"));
            if (!TextUtils.isEmpty(json)) {
                try {
                    mDetectMask = new JSONArray(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        mDetectArea.setAreaMask(mDetectMask);
        configureButtons();
        // Later changes to the table reach the editor only through an explicit restart.
        LoaderManager.getInstance(this).destroyLoader(1);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refreshDetectionArea();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The loaders are restarted rather than just initialised, so coming back to the screen always
     * reloads the stored area even though loader 1 destroys itself after each load.
     */
    public void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        LoaderManager manager = LoaderManager.getInstance(this);
        manager.restartLoader(0, null, this);
        manager.restartLoader(1, null, this);
    }

    // Fetch the camera info again, which stores the area, then reload it
    private void refreshDetectionArea() {
        // The indefinite snackbar stays up until onCanceled or onPostExecute dismisses it.
        final Snackbar snackbar = StyledSnackbar.make(mSave, R.string.refreshing, Snackbar.LENGTH_INDEFINITE);
        snackbar.show();
        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            protected Boolean doInBackground(Void... params) {
                // Demo mode reports success without a request, and loader 1 then reloads whatever
                // is already stored.
                if (App.sDemoMode) {
                    return true;
                }
                return CameraResponse.handleCamera(mDeviceId, CameraRequest.getInfo(mDeviceId));
            }

            protected void onCanceled() {
                snackbar.dismiss();
            }

            protected void onPostExecute(Boolean result) {
                snackbar.dismiss();
                if (result) {
                    StyledSnackbar.make(mSave, R.string.refresh_motion_area_success, Snackbar.LENGTH_LONG).show();
                    LoaderManager.getInstance(RadialMotionDetectAreaActivity.this)
                            .restartLoader(1, null, RadialMotionDetectAreaActivity.this);
                } else {
                    Snackbar failed = StyledSnackbar.make(mSave, R.string.refresh_motion_area_failed, Snackbar.LENGTH_INDEFINITE);
                    // Retry runs this method again, which shows a new refreshing snackbar and
                    // starts a new task.
                    failed.setAction(R.string.retry, (view) -> refreshDetectionArea());
                    failed.show();
                }
            }
        }.execute(true);
    }

    // Send the area as rows of 0/1 values and store it on success
    private void saveDetectionArea() {
        // The mask is captured now, so edits made while the request runs are neither sent nor
        // stored.
        final JSONArray mask = mNewDetectMask;
        final JSONArray rows = new JSONArray();
        // Each ring's bitmask becomes one row with bit c in column c. For example, 5 (binary 0101)
        // gives [1, 0, 1, 0]. Bits above COLUMNS are dropped, so 16 gives [0, 0, 0, 0], and optInt
        // returns 0 for a missing or non-numeric entry.
        for (int r = 0; r < ROWS; r++) {
            final int rowMask = mask.optInt(r);
            final JSONArray row = new JSONArray();
            for (int c = 0; c < COLUMNS; c++) {
                row.put((rowMask >>> c) & 1);
            }
            rows.put(row);
        }

        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            protected Boolean doInBackground(Void... params) {
                if (App.sDemoMode) {
                    return true;
                }
                // The table is updated only after the cloud accepts the area. It stores the
                // bitmask form and not the rows, so the next load reads the same format it wrote.
                boolean result = CameraRequest.adjustRadialMotionDetectionArea(mDeviceId, rows);
                if (result) {
                    ContentValues values = new ContentValues();
                    values.put("detect_area", mask.toString());
                    getContentResolver().update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId),
                            values, null, null);
                }
                return result;
            }

            protected void onPostExecute(Boolean result) {
                if (result) {
                    // The saved area is the new reference for further edits.
                    mDetectMask = mask;
                    mDetectArea.setAreaMask(mask);
                }
                // On success both buttons end disabled because the view now matches the reference.
                // On failure they are enabled again so the user can retry or cancel.
                mSave.setEnabled(!result);
                mCancel.setEnabled(!result);
                // The snackbar is skipped if the activity is already closing.
                if (!result && !isFinishing()) {
                    StyledSnackbar.make(mSave, R.string.adjust_motion_detect_area_failed, Snackbar.LENGTH_LONG).show();
                }
            }
        }.execute(true);
    }

    // Shows the last live image of the doorbell, or a new capture when there is none
    private final class GetCaptureTask extends AsyncTask<String, Void, Drawable> {

        GetCaptureTask() {
            super(mTaskExecutor);
        }

        /**
         * The sources are tried in order: the live image already shown in the camera list, then
         * the bitmap cache, then a new capture from the camera when not in demo mode, and the
         * placeholder when none gives a bitmap.
         */
        protected Drawable doInBackground(String... params) {
            String serialNumber = params[0];
            String deviceId = params[1];
            // Without a serial there is no cache key, so null is returned and onPostExecute clears
            // the image view.
            if (TextUtils.isEmpty(serialNumber)) {
                return null;
            }
            Drawable drawable = CameraViewHolder.sLiveImages.get(serialNumber);
            if (drawable != null) {
                return drawable;
            }
            Bitmap bmp = null;
            CacheableBitmapDrawable cached = App.sBitmapLruCache.get(serialNumber);
            if (cached != null) {
                bmp = cached.getBitmap();
            } else if (!App.sDemoMode) {
                bmp = CameraRequest.getLiveCapture(deviceId, CameraUtils.isDoorbell(mHardwareId));
                if (bmp != null) {
                    // The bitmap is cropped before it goes into the cache, so later cache hits get
                    // the processed image.
                    bmp = ImageUtils.zoomAndCrop(bmp);
                }
                if (bmp != null) {
                    App.sBitmapLruCache.put(serialNumber, bmp);
                }
            }
            if (bmp == null) {
                return getDrawable(R.drawable.not_available_db);
            }
            RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(getResources(), bmp);
            // The radius is a sixteenth of the shorter side. For example, a 640 by 360 capture
            // gives 360 / 16 = 22.5 px.
            roundDrawable.setCornerRadius(Math.min(bmp.getWidth(), bmp.getHeight()) / 16.0f);
            return roundDrawable;
        }

        protected void onPostExecute(Drawable drawable) {
            mLiveCapture.setImageDrawable(drawable);
        }
    }
}
