/*
 * Lets the user edit a camera's rectangular motion-detection grid over a still of the camera's
 * view, for the day or night mode named by the "configure" extra. Two cursor loaders feed it:
 * loader 0 puts the device name in the toolbar, and loader 1 reads both stored masks into
 * mDetectMask (the edited mode) and mAltMask (the other mode), after which the grid view shows
 * mDetectMask. Edits in the view pass through configureButtons into mNewDetectMask. Save sends
 * that mask either through the P2P camera object or through a camera request, depending on the
 * serial number. Refresh asks the camera for its current mask, and a background task on the
 * activity's own executor loads the preview image.
 */
package com.telvilix.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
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
import com.norromex.globol.Constant;
import com.norromex.module.JswP2PCamera;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.CameraViewHolder;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.listeners.JSWCameraResponseListener;
import com.telvilix.listeners.SimpleCameraResponseListener;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.CameraResponse;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.ImageUtils;
import com.telvilix.widgets.RectangularMotionDetectionAreaView;
import com.telvilix.widgets.StyledSnackbar;
import com.videogo.openapi.EZGlobalSDK;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class RectangularMotionDetectAreaActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    // Executor for the background tasks
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    /**
     * Shows the camera still produced by GetCaptureTask, first the cached image and then a fresh
     * capture.
     */
    private ImageView mLiveCapture;

    private String mDeviceId;
    private String mHardwareId;
    private String mSerialNumber;
    /**
     * "day" is the default when the extra is empty; the loader and save code treat every other
     * value as night.
     */
    private String mMode;
    /**
     * Chooses the doorbell placeholder and the zoom-and-crop step for live captures.
     */
    private boolean mDoorbell;

    private RectangularMotionDetectionAreaView mDetectArea;

    /**
     * Stored mask of the mode not being edited; the P2P save sends it together with the edited
     * one, so both slots are written in one call.
     */
    private JSONArray mAltMask = new JSONArray();
    /**
     * Mask last loaded from the table for the edited mode; it is the baseline that
     * configureButtons compares against.
     */
    private JSONArray mDetectMask = new JSONArray();
    /**
     * Latest mask read back from the grid view; this is what Save sends.
     */
    private JSONArray mNewDetectMask = new JSONArray();

    private Button mCancel;
    private Button mSave;

    /**
     * Reads the view's current mask and enables Save and Cancel only while it differs, by
     * JSONArray.equals, from the loaded mask.
     */
    private void configureButtons() {
        mNewDetectMask = mDetectArea.getAreaMask();
        boolean changed = !mDetectMask.equals(mNewDetectMask);
        mSave.setEnabled(changed);
        mCancel.setEnabled(changed);
    }

    public void onClick(View v) {
        int id = v.getId();
        // Cancel discards edits by reloading loader 1, whose onLoadFinished pushes the stored mask
        // back into the view.
        if (id == R.id.options_cancel) {
            LoaderManager manager = LoaderManager.getInstance(this);
            manager.restartLoader(1, null, this);
            mSave.setEnabled(false);
            mCancel.setEnabled(false);
        } else if (id == R.id.options_select_all) {
            mDetectArea.selectAll();
            configureButtons();
        } else if (id == R.id.options_clear_all) {
            mDetectArea.clear();
            configureButtons();
        } else if (id == R.id.options_save) {
            // Both buttons are disabled before the save starts, so a second tap cannot send it
            // again while it runs.
            if (App.isConnected()) {
                mSave.setEnabled(false);
                mCancel.setEnabled(false);
                saveDetectionArea();
            } else {
                StyledSnackbar.make(mSave, R.string.toast_no_network, Snackbar.LENGTH_LONG).show();
            }
        } else if (id == R.id.refresh) {
            refreshDetectionArea();
        } else if (id == R.id.detect_area) {
            configureButtons();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skip all setup when the activity is already finishing after the superclass call.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_rectangular_motion_detect_area);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setSubtitle(getString(R.string.pref_camera_motion_detection_area));

        Intent intent = getIntent();
        mDeviceId = intent.getStringExtra("EXTRA_DEVICE_ID");
        mHardwareId = intent.getStringExtra("hardwareId");
        mMode = intent.getStringExtra("configure");
        if (TextUtils.isEmpty(mMode))
            mMode = "day";
        mLiveCapture = findViewById(R.id.live_capture);
        mDoorbell = CameraUtils.isDoorbell(mHardwareId);
        mSerialNumber = intent.getStringExtra("serial");
        // The serial number comes first because doInBackground reads params[0] as the serial and
        // params[1] as the device id.
        new GetCaptureTask().execute(true, mSerialNumber, mDeviceId);

        mDetectArea = findViewById(R.id.detect_area);
        // Grid size and grouping depend on the hardware id; onLoadFinished uses the same row count
        // to trim or reject stored masks, so these values must agree.
        mDetectArea.setRows(CameraUtils.getAreaRows(mHardwareId));
        mDetectArea.setColumns(CameraUtils.getAreaColumns(mHardwareId));
        mDetectArea.setColumnGroupFactor(CameraUtils.getColumnGrouping(mHardwareId));
        mDetectArea.setRowGroupFactor(CameraUtils.getRowGrouping(mHardwareId));
        mDetectArea.setOnClickListener(this);

        mCancel = findViewById(R.id.options_cancel);
        mSave = findViewById(R.id.options_save);
    }

    @NonNull
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Id 0 queries the device row for its name; any other id, in practice 1, queries the
        // camera row for both masks.
        if (id == 0) {
            // Load the device name from the device info
            return new CursorLoader(this, Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[]{"name"},
                    null, null, null
            );
        } else {
            // Load the day and night detection areas for the camera
            return new CursorLoader(this, Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId),
                    new String[]{"detect_area", "detect_area_night"},
                    null, null, null);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.motion_area_menu, menu);
        return true;
    }

    public void onDestroy() {
        // Stops the executor from taking new tasks; shutdown still lets tasks that were already
        // submitted finish.
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    public void onLoadFinished(@NonNull Loader<Cursor> loader, @Nullable Cursor data) {
        int id = loader.getId();
        if (id == 0) {
            // Load the device name from the device info
            if (data != null && data.moveToFirst()) {
                String name = data.getString(data.getColumnIndexOrThrow("name"));
                getSupportActionBar().setTitle(name);
            }
        } else if (id == 1) {
            // Motion detection areas
            if (data != null && data.moveToFirst()) {
                // Load the values from the table, the edited mode first
                String dayJson;
                String nightJson;
                // The edited mode's column always goes into dayJson and the other into nightJson,
                // so in night mode dayJson holds detect_area_night. The names follow position, not
                // time of day.
                if (mMode.equalsIgnoreCase("day"))
                {
                    dayJson = data.getString(data.getColumnIndexOrThrow("detect_area"));
                    nightJson = data.getString(data.getColumnIndexOrThrow("detect_area_night"));
                }
                else
                {
                    dayJson = data.getString(data.getColumnIndexOrThrow("detect_area_night"));
                    nightJson = data.getString(data.getColumnIndexOrThrow("detect_area"));
                }

                if (TextUtils.isEmpty(dayJson))
                    mDetectMask = new JSONArray();
                else {
                    try {
                        // Each element is one grid row. Extra rows are dropped from the end, and
                        // too few rows discards the mask: with 18 rows, a stored array of 20 keeps
                        // its first 18, while one of 10 becomes empty.
                        mDetectMask = new JSONArray(dayJson);
                        while (mDetectMask.length() > CameraUtils.getAreaRows(mHardwareId))
                            mDetectMask.remove(mDetectMask.length() - 1);
                        if (mDetectMask.length() < CameraUtils.getAreaRows(mHardwareId))
                            mDetectMask = new JSONArray();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mDetectMask = new JSONArray();
                    }
                }

                // Only the edited mode's mask is shown; the other mask is kept in mAltMask for the
                // P2P save.
                mDetectArea.setAreaMask(mDetectMask);

                if (TextUtils.isEmpty(nightJson))
                    mAltMask = new JSONArray();
                else {
                    try {
                        // Same trim-or-discard rule as for the edited mask.
                        mAltMask = new JSONArray(nightJson);
                        while (mAltMask.length() > CameraUtils.getAreaRows(mHardwareId))
                            mAltMask.remove(mAltMask.length() - 1);
                        if (mAltMask.length() < CameraUtils.getAreaRows(mHardwareId))
                            mAltMask = new JSONArray();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        mAltMask = new JSONArray();
                    }
                }
            } else {
                // No mask found
                mDetectMask = new JSONArray();
                mAltMask = new JSONArray();
            }

            // Update the buttons for the loaded mask
            configureButtons();

            // No longer interested in further updates to this cursor
            LoaderManager manager = LoaderManager.getInstance(this);
            // Destroying loader 1 stops content changes from rerunning this callback and
            // overwriting edits in progress; Cancel, refresh and onResume restart it when a fresh
            // read is wanted.
            manager.destroyLoader(1);
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar refresh item and the refresh view id lead to the same reload.
        if (id == R.id.refresh) {
            refreshDetectionArea();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onResume() {
        super.onResume();
        if (isFinishing()) {
            return;
        }
        LoaderManager manager = LoaderManager.getInstance(this);
        // Both loaders restart on every resume, so returning to the activity rereads the name and
        // resets the grid to the stored mask, dropping unsaved edits.
        manager.restartLoader(0, null, this);

        // Delay loading the mask
        new HandledRunnable() {
            public void run() {
                LoaderManager manager = LoaderManager.getInstance(RectangularMotionDetectAreaActivity.this);
                manager.restartLoader(1, null, RectangularMotionDetectAreaActivity.this);
            }
        }.executeDelayed(100L);
    }

    // Reload the mask from the camera
    private void refreshDetectionArea() {
        // P2P cameras, recognised from the serial number, are asked directly for their mask; other
        // cameras go through a camera info request on the executor.
        if (CameraUtils.isJSWCam(mSerialNumber)) {
            // JSW camera handling...
            final JswP2PCamera camera = JswP2PCamera.getJswCamera(mSerialNumber);
            // The shared JSW listener is added alongside a one-shot listener. On the first
            // RESP_MotionMask reply the one-shot listener removes itself and reloads loader 1 1.5
            // s later.
            camera.addCameraListener(JSWCameraResponseListener.getInstance());
            camera.addCameraListener(new SimpleCameraResponseListener() {
                public void onP2PDeviceIOCommand(String serial, int cmd, String response, Object data) {
                    if (cmd == Constant.RESP_MotionMask) {
                        new HandledRunnable() {
                            public void run() {
                                LoaderManager manager = LoaderManager.getInstance(RectangularMotionDetectAreaActivity.this);
                                manager.restartLoader(1, null, RectangularMotionDetectAreaActivity.this);
                            }
                        }.executeDelayed(1500L);
                        camera.removeCameraListener(this);
                    }
                }
            });

            // Refresh the old data
            camera.getMotionMask();
            StyledSnackbar.make(mSave, R.string.refreshing, Snackbar.LENGTH_LONG).show();
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
                private Snackbar mSnackbar;

                // Request the camera info and handle the response
                protected Boolean doInBackground(Void... params) {
                    // Demo mode reports success without contacting the camera.
                    if (App.sDemoMode) {
                        return true;
                    }
                    String response = CameraRequest.getInfo(mDeviceId);
                    // The boolean from handleCamera decides between the success snackbar and the
                    // retry snackbar.
                    return CameraResponse.handleCamera(mDeviceId, response);
                }

                // Dismisses the indefinite "refreshing" or failure snackbar; onPostExecute calls
                // it first so the old snackbar never lingers behind the new one.
                protected void onCanceled() {
                    if (mSnackbar != null) {
                        mSnackbar.dismiss();
                        mSnackbar = null;
                    }
                }

                protected void onPostExecute(Boolean result) {
                    onCanceled();
                    if (result) {
                        StyledSnackbar.make(mSave, R.string.refresh_motion_area_success, Snackbar.LENGTH_LONG).show();
                        mSave.setEnabled(false);
                        mCancel.setEnabled(false);
                    } else {
                        // A failed refresh leaves an indefinite snackbar whose Retry action calls
                        // refreshDetectionArea again, which starts a new task.
                        mSnackbar = StyledSnackbar.make(mSave, R.string.refresh_motion_area_failed, Snackbar.LENGTH_INDEFINITE);
                        mSnackbar.setAction(R.string.retry, (view) -> refreshDetectionArea());
                        mSnackbar.show();
                    }
                    LoaderManager manager = LoaderManager.getInstance(RectangularMotionDetectAreaActivity.this);
                    // Only loader 0 is restarted here, so the device name is reread but the grid
                    // mask is not reloaded by this path.
                    manager.restartLoader(0, null, RectangularMotionDetectAreaActivity.this);
                }

                protected void onPreExecute() {
                    if (mSnackbar != null) {
                        mSnackbar.dismiss();
                        mSnackbar = null;
                    }
                    mSnackbar = StyledSnackbar.make(mSave, R.string.refreshing, Snackbar.LENGTH_INDEFINITE);
                    mSnackbar.show();
                }
            }.execute(true);
        }
    }

    // Save the whole motion detection area mask
    private void saveDetectionArea() {
        if (CameraUtils.isJSWCam(mSerialNumber)) {
            // Packs the first five rows, each taken as five bits, into 25 bits with row 0 highest,
            // then reverses the bit order within those 25 bits: Integer.reverse moves bits 0–24 to
            // 31–7, and >>> 7 brings them back to 24–0. For example, if only bit 0 of row 0 is
            // set, it packs to bit 20 and ends as bit 4.
            int value = 0;
            try {
                for (int x = 0; x < 5; x++) {
                    value = (value << 5) | ((Integer) mNewDetectMask.get(x)).intValue();
                }
                int day = Integer.reverse(value) >>> 7;
                value = 0;
                // The other mode's mask is packed the same way. If either mask has fewer than five
                // entries, get throws JSONException, which is printed, and nothing is sent.
                for (int x = 0; x < 5; x++) {
                    value = (value << 5) | ((Integer) mAltMask.get(x)).intValue();
                }
                int night = Integer.reverse(value) >>> 7;
                final JswP2PCamera camera = JswP2PCamera.getJswCamera(mSerialNumber);
                camera.addCameraListener(JSWCameraResponseListener.getInstance());
                // One-shot listener: once the camera answers with its mask, loader 1 reloads 1.5 s
                // later to show the stored result, and the listener then removes itself.
                camera.addCameraListener(new SimpleCameraResponseListener() {
                    public void onP2PDeviceIOCommand(String serial, int cmd, String response, Object data) {
                        if (cmd == Constant.RESP_MotionMask) {
                            new HandledRunnable() {
                                public void run() {
                                    LoaderManager manager = LoaderManager.getInstance(RectangularMotionDetectAreaActivity.this);
                                    manager.restartLoader(1, null, RectangularMotionDetectAreaActivity.this);
                                }
                            }.executeDelayed(1500L);
                            camera.removeCameraListener(this);
                        }
                    }
                });
                // setMotionMask takes the day mask first and the night mask second, so in night
                // mode the packed values are passed in swapped order to put each mask back in its
                // real slot.
                if (mMode.equalsIgnoreCase("day"))
                    camera.setMotionMask(day, night);
                else
                    camera.setMotionMask(night, day);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
                // Send the mask and store it on success
                protected Boolean doInBackground(Void... params) {
                    if (App.sDemoMode) {
                        return true;
                    }
                    // Pads the request with zero rows up to 18 entries, so a 12-row grid gets six
                    // zeros appended. The padding is applied to mNewDetectMask itself.
                    while (mNewDetectMask.length() < 18)
                        mNewDetectMask.put(0);
                    boolean result = CameraRequest.adjustRectangularMotionDetectionArea(
                            mDeviceId, mNewDetectMask);
                    // Only a successful request writes the sent mask into the camera row's
                    // detect_area column.
                    if (result) {
                        ContentValues values = new ContentValues();
                        values.put("detect_area", mNewDetectMask.toString());
                        getContentResolver().update(Uri.withAppendedPath(CamerasTable.CONTENT_URI,
                                mDeviceId), values, null, null);
                    }
                    return result;
                }

                // Success leaves Save and Cancel disabled; failure re-enables both so the user can
                // try again, and shows a snackbar unless the activity is finishing.
                protected void onPostExecute(Boolean result) {
                    onCanceled();
                    mSave.setEnabled(!result);
                    mCancel.setEnabled(!result);
                    if (!result && !isFinishing()) {
                        StyledSnackbar.make(mSave, R.string.adjust_motion_detect_area_failed,
                                Snackbar.LENGTH_LONG).show();
                    }
                }
            }.execute(true);
        }
    }

    // Async task to load live image
    private final class GetCaptureTask extends AsyncTask<String, Drawable, Drawable> {

        /**
         * Runs on the activity's executor, so onDestroy's shutdown covers it.
         */
        public GetCaptureTask() {
            super(mTaskExecutor);
        }

        /**
         * Returns the image to show. If a capture is less than 30 s old, or in demo mode, the
         * cached image is returned; otherwise a new capture is fetched, and the cached image is
         * published as progress while it loads.
         */
        protected Drawable doInBackground(String... params) {
            String serialNumber = params[0];
            String deviceId = params[1];
            // Nothing to load without a serial number
            if (TextUtils.isEmpty(serialNumber))
                return null;
            // Falls back from the shared live image to the bitmap cache and then to a placeholder,
            // so a drawable exists before any network work.
            Drawable drawable = CameraViewHolder.sLiveImages.get(serialNumber);
            if (drawable == null) {
                CacheableBitmapDrawable bmpDrawable = App.sBitmapLruCache.get(serialNumber);
                Bitmap bmp;
                if (bmpDrawable != null)
                    bmp = bmpDrawable.getBitmap();
                else
                    bmp = !mDoorbell ? BitmapFactory.decodeResource(getResources(), R.drawable.not_available) :
                            BitmapFactory.decodeResource(getResources(), R.drawable.not_available_db);
                RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(getResources(), bmp);
                // Corners are rounded to a sixteenth of the shorter side, so a 640×480 bitmap gets
                // a 30 px radius.
                roundDrawable.setCornerRadius(Math.min(bmp.getWidth(), bmp.getHeight()) / 16.0f);
                drawable = roundDrawable;
            }
            long now = System.currentTimeMillis();
            Long captureTime = CameraViewHolder.sLiveCaptureTimes.get(serialNumber);
            // A missing capture time counts as 0, so a camera that was never captured is always
            // fetched.
            if (captureTime == null) {
                captureTime = 0L;
            }
            // Consider a request stale if there hasn't been one in 30 seconds
            if (captureTime + 30000L > now || App.sDemoMode)
                return drawable;
            publishProgress(drawable);
            Bitmap bmp = null;
            // Try the camera request first, then the SDK capture
            try {
                // The camera's own capture is tried first; the SDK capture URL is used only if
                // that throws or returns null.
                bmp = CameraRequest.getLiveCapture(deviceId, mDoorbell);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bmp == null) {
                try {
                    String imageUrl = EZGlobalSDK.getInstance().captureCamera(serialNumber, 1);
                    bmp = ImageUtils.getImageFromUrl(imageUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // If both captures fail, the cached drawable is kept.
            if (bmp == null)
                return drawable;
            if (mDoorbell)
                bmp = ImageUtils.zoomAndCrop(bmp);
            // If zoomAndCrop returns null, the task returns null, which clears the preview.
            if (bmp == null)
                return null;
            App.sBitmapLruCache.put(serialNumber, bmp);
            // The shared maps and the bitmap cache are updated, so later runs of this task reuse
            // the new image for 30 s.
            CameraViewHolder.sLiveCaptureTimes.put(serialNumber, now);
            RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(getResources(), bmp);
            roundDrawable.setCornerRadius(Math.min(bmp.getWidth(), bmp.getHeight()) / 16.0f);
            CameraViewHolder.sLiveImages.put(serialNumber, roundDrawable);
            CameraViewHolder.sLiveCaptureTimes.put(serialNumber, System.currentTimeMillis());
            // Now animate from the old image to the new
            Drawable oldDrawable = mLiveCapture.getDrawable();
            if (oldDrawable == null)
                return roundDrawable;
            // Cross-fades from whatever the view shows now, usually the progress image, to the new
            // capture.
            TransitionDrawable transition = new TransitionDrawable(new Drawable[]{oldDrawable, roundDrawable});
            return transition;
        }

        protected void onPostExecute(Drawable drawable) {
            mLiveCapture.setImageDrawable(drawable);
            // Only a TransitionDrawable needs starting, and it runs over 500 ms.
            if (drawable instanceof TransitionDrawable)
                ((TransitionDrawable) drawable).startTransition(500);
        }

        protected void onProgressUpdate(Drawable... values) {
            mLiveCapture.setImageDrawable(values[0]);
        }
    }
}
