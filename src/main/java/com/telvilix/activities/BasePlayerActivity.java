/*
 * Shared base for camera player screens. It loads one camera's record by device id through a
 * cursor loader and keeps the camera's name, identifiers, timezone and video ratio, while the
 * subclass's setupUI does the layout. setupUI runs after creation, on every configuration change
 * and whenever a loaded camera brings a different ratio. hide() and show() switch full screen on
 * and off in two steps separated by a delay. maybeGetSdCardPermission asks for storage write
 * permission and replays the click that needed it once the permission is granted. Scale and ratio
 * survive recreation through the saved instance state.
 */
package com.telvilix.activities;

import android.Manifest;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.CamerasTable;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.HandledRunnable;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public abstract class BasePlayerActivity extends BaseActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        CamerasTable {
    /**
     * Gap between the two steps of hide() and show(). hide() hides the action bar first and the
     * system bars later, and show() works in the reverse order.
     */
    static final int UI_ANIMATION_DELAY = 300;
    static final SimpleDateFormat sFormatter = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss.SSS");

    /**
     * Filled by getSystemBarSizes() on resume and on configuration change; it stays 0 if the theme
     * gives no actionBarSize.
     */
    int mActionBarHeight;
    AlertDialog mAlert;
    String mCameraName;
    /**
     * The view whose click needed the storage permission; the permission callback passes it back
     * to onClick once the permission is granted.
     */
    View mClickedView;
    private View mContentArea;
    LinearLayout mControlsArea;
    String mDeviceId;
    String mHardwareId;
    String mKeyCode;
    RelativeLayout mPlayerArea;
    View mPlayerOptions;
    SurfaceView mPlayerView;
    String mSerialNumber;
    int mStatusBarHeight;
    TimeZone mTimeZone;
    /**
     * Second step of show(): brings the action bar back after the system bars have been restored.
     */
    final HandledRunnable mShowPart2Runnable = new HandledRunnable() {
        @Override
        public void run() {
            getSupportActionBar().show();
        }
    };
    /**
     * Video ratio, 9/16 = 0.5625 by default. It is restored from saved state in onCreate and
     * replaced by the camera's own value in onLoadFinished.
     */
    float mAspect = 9.0f / 16.0f;
    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity is started. On a grant it re-dispatches the stored click; on a denial nothing
     * happens.
     */
    final ActivityResultLauncher<String> mStartForResult =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            onClick(mClickedView);
        }
    });
    /**
     * Zoom factor of the player; this class only saves it and restores it across recreation.
     */
    float mCurrentScale = 1.0f;
    /**
     * Second step of hide(): enters sticky immersive full screen, hiding the status and navigation
     * bars while keeping the layout stable.
     */
    final HandledRunnable mHidePart2Runnable = new HandledRunnable() {
        @Override
        public void run() {
            mContentArea.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    /**
     * Reads the action bar height from the theme attribute and the status bar height from the
     * framework dimen resource. If that resource is not found, getIdentifier returns 0 and
     * mStatusBarHeight keeps its previous value.
     */
    private void getSystemBarSizes() {
        TypedArray attrsArray =
                getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        mActionBarHeight = (int) attrsArray.getDimension(0, 0);
        attrsArray.recycle();

        int resourceId = getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            mStatusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
    }

    /**
     * Cancels a pending show step first, so a quick show followed by hide cannot bring the action
     * bar back after it was hidden.
     */
    void hide() {
        mShowPart2Runnable.cancel();
        getSupportActionBar().hide();
        mHidePart2Runnable.executeDelayed(UI_ANIMATION_DELAY);
    }

    /**
     * Stores the view so the result callback can replay its click. Shows the rationale dialog when
     * the system says one is due, and otherwise asks for the permission directly.
     */
    void maybeGetSdCardPermission(View clickedView) {
        mClickedView = clickedView;

        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showSdCardPermissionRationale();
        } else {
            mStartForResult.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        getSystemBarSizes();
        setupUI();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        mContentArea = findViewById(android.R.id.content);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("scale")) {
                mCurrentScale = savedInstanceState.getFloat("scale");
            }

            if (savedInstanceState.containsKey("aspect")) {
                mAspect = savedInstanceState.getFloat("aspect");
            }
        }
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        return new CursorLoader(App.getInstance(),
                Uri.withAppendedPath(CONTENT_URI, mDeviceId), null, null, null, null);
    }

    @Override
    protected void onDestroy() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        super.onDestroy();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        if ((cursor != null) && cursor.moveToFirst()) {
            mCameraName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            mSerialNumber = cursor.getString(cursor.getColumnIndexOrThrow("serial_number"));
            mHardwareId = cursor.getString(cursor.getColumnIndexOrThrow("hardware_id"));
            mKeyCode = cursor.getString(cursor.getColumnIndexOrThrow("key_code"));

            final String timeZoneId = cursor.getString(cursor.getColumnIndexOrThrow("timezone_id"));
            // A null or empty timezone id falls back to GMT. A non-empty id that TimeZone does not
            // recognise also yields GMT.
            if (TextUtils.isEmpty(timeZoneId)) {
                mTimeZone = TimeZone.getTimeZone("GMT");
            } else {
                mTimeZone = TimeZone.getTimeZone(timeZoneId);
            }

            getSupportActionBar().setTitle(mCameraName);

            final float aspect = CameraUtils.getAspect(mHardwareId);
            // setupUI runs again only when the camera's ratio differs from the current one, for
            // example a restored 0.5625 against a camera reporting 0.75.
            if (aspect != mAspect) {
                mAspect = aspect;
                setupUI();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (isFinishing()) {
            return;
        }

        setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isFinishing()) {
            return;
        }

        getSystemBarSizes();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        bundle.putFloat("scale", mCurrentScale);
        bundle.putFloat("aspect", mAspect);

        super.onSaveInstanceState(bundle);
    }

    abstract void setupUI();

    /**
     * Cancels any pending hide step, then clears the full-screen flags at once (View.VISIBLE is
     * 0). The action bar step is queued to follow.
     */
    void show() {
        mHidePart2Runnable.cancel();

        mContentArea.setSystemUiVisibility(View.VISIBLE);
        mShowPart2Runnable.executeDelayed(UI_ANIMATION_DELAY);
    }

    /**
     * The dialog cannot be cancelled by touching outside it. Cancel only closes it without asking
     * for the permission, OK launches the permission request, and branding is applied when the
     * dialog is shown.
     */
    private void showSdCardPermissionRationale() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_write_sdcard_permission_title);
        builder.setMessage(R.string.dialog_write_sdcard_permission_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            mStartForResult.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        });
        mAlert = builder.create();
        mAlert.setOnShowListener(dialogInterface -> {
            final Branding branding = Branding.getInstance();
            branding.applyBranding(mAlert);
        });
        mAlert.show();
    }
}
