/*
 * Binds one camera row of a list: its name, online, privacy or offline status, a live snapshot
 * thumbnail, a motion indicator, a tinted settings button, and a stack of today's event clips
 * paired with a day slider. processCursor reads the camera row, works out the status, starts a
 * background snapshot when no cached image exists, and loads today's clips from the content
 * provider into a ViewPager2 stack. The stack's selected page and the RangeBar pin follow each
 * other, with one slider tick per second of the day. Static concurrent maps keyed by device id or
 * serial number carry the last clip, slider position, snapshots and capture times across holders,
 * so a recycled row restores them. A content observer rebuilds the stack when the device's clips
 * change, and background tasks fetch events, count events for a picked date, capture snapshots and
 * request firmware updates.
 */
package com.telvilix.adapters.viewholders;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.appyvet.materialrangebar.RangeBar;
import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.google.android.material.snackbar.Snackbar;
import com.norromex.module.JswP2PCamera;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.CameraSettingsActivity;
import com.telvilix.activities.ClipListActivity;
import com.telvilix.activities.EzVizLivePlayerActivity;
import com.telvilix.activities.JSWLivePlayerActivity;
import com.telvilix.branding.Branding;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.fragments.cameras.ClipDetailFragment;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.CameraResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.Features;
import com.telvilix.util.ImageUtils;
import com.telvilix.widgets.StyledSnackbar;
import com.videogo.openapi.EZGlobalSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

public class CameraViewHolder extends BaseViewHolder implements DatePickerDialog.OnDateSetListener,
        DatePicker.OnDateChangedListener {

    private static final String TAG = "CameraViewHolder";
    // Used to limit the number of event/clip requests submitted when notifyDataSetChanged() is called
    public static final ConcurrentHashMap<String, Boolean> sClipsChecked = new ConcurrentHashMap<>();
    // Shared location for last clip the user navigated to
    public static final ConcurrentHashMap<String, Integer> sLastPlayedClip = new ConcurrentHashMap<>();
    /**
     * Maps a serial number to the wall-clock millis of its last successful snapshot, which
     * GetCaptureTask uses to allow at most one capture per 30 seconds per camera.
     */
    public static final ConcurrentHashMap<String, Long> sLiveCaptureTimes = new ConcurrentHashMap<>();
    /**
     * Maps a serial number to its last rounded snapshot drawable, so processCursor can show it at
     * once on rebind without starting a capture.
     */
    public static final ConcurrentHashMap<String, Drawable> sLiveImages = new ConcurrentHashMap<>();
    // Shared like sLastPlayedClip so the slider position is kept per device
    public static final ConcurrentHashMap<String, Integer> sSliderPositions = new ConcurrentHashMap<>();

    /**
     * Pixel sizes for the unselected and selected toggle icons, read once when the class loads
     * from the application resources, and used as the end sizes in animateImages.
     */
    private static final int s24dpPixels = App.getInstance().getResources().getDimensionPixelSize(R.dimen.normal_size);
    private static final int s36dpPixels = App.getInstance().getResources().getDimensionPixelSize(R.dimen.scaled_size);
    private static final int sClipLineColor = ContextCompat.getColor(App.getInstance(), R.color.orange_highlight);
    /**
     * Device ids that already had a firmware update requested in this process. Each value is
     * stored equal to its key, so UpdateFirmwareTask's value lookup through contains acts as a key
     * check.
     */
    private static final ConcurrentHashMap<String, String> sUpdateMap = new ConcurrentHashMap<>();

    /**
     * True while the slider is being touched and for one second after the touch ends. While it is
     * set, page changes do not move the slider pin, so the pin stays where the user left it.
     */
    private final AtomicBoolean mBarTouched = new AtomicBoolean();
    private AnimatorSet mAnimatorSet;
    private boolean mDoorbell;
    private final Context mContext;
    private final Fragment mFragment;
    private final int mMinHeightCamera;
    private final int mMinHeightDoorbell;
    private final ContentResolver mResolver;
    private final GetCaptureTask mCaptureTask;
    private final TextView mClipLabel;
    private final ImageButton mSettings;
    private final ImageView mDetectImage;
    private final ImageView mLiveCapture;
    private final ImageView mNoClips;
    private final ImageView mFirstView;
    private final ImageView mLastView;
    private final RangeBar mClipsBar;
    private final RangeBar mSeekBar;
    private final ThreadPoolExecutor mTaskExecutor;
    private final TextView mName;
    private final TextView mStatus;
    private final UpdateFirmwareTask mUpdateFirmwareTask;
    private final ViewPager2 mClipPager;
    private final ViewSwitcher mSwitcher;
    private final FrameLayout mClipSlider;
    private ClipPagerAdapter mClipAdapter;
    private DatePicker mDatePicker;
    private String mDeviceId;
    private String mKeyCode;
    private String mSerialNumber;
    private TimeZone mTimeZone;
    private Calendar mToday;
    private boolean mOnline;
    private boolean mPrivacyMode;
    /**
     * Width-to-height ratio from the last bind. processCursor compares the old and new values and
     * changes the switcher's minimum height only when the ratio changes.
     */
    private float mAspect = 9.0f / 16;


    /**
     * Wires every view once for the life of the holder; per-camera data such as mDeviceId,
     * mSerialNumber and mTimeZone arrive later through processCursor. Click handlers read those
     * fields when they run, so they act on whichever camera is bound at that moment.
     */
    public CameraViewHolder(View itemView, OnItemLongClickListener onClickListener, ThreadPoolExecutor taskExecutor, Fragment fragment) {
        super(itemView, null, onClickListener);
        mContext = itemView.getContext();
        mTaskExecutor = taskExecutor;
        mFragment = fragment;
        mUpdateFirmwareTask = new UpdateFirmwareTask();
        mMinHeightCamera = mContext.getResources().getDimensionPixelSize(R.dimen.min_height_camera);
        mMinHeightDoorbell = mContext.getResources().getDimensionPixelSize(R.dimen.min_height_doorbell);
        mResolver = mContext.getContentResolver();
        mName = itemView.findViewById(R.id.name);
        mCaptureTask = new GetCaptureTask();
        // Calendar icon
        ImageButton history = itemView.findViewById(R.id.history);
        Branding.getInstance().applyBranding(history);
        // In demo mode a snackbar is shown instead. Otherwise it opens a date picker in the
        // camera's time zone, and the chosen date reaches onDateSet through this holder, which is
        // registered as the listener.
        history.setOnClickListener(v -> {
            if (App.sDemoMode) {
                StyledSnackbar.make(itemView, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            }
            else {
                Calendar calendar = Calendar.getInstance(mTimeZone);
                DatePickerDialog pickerDialog = new DatePickerDialog(mContext, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                mDatePicker = pickerDialog.getDatePicker();
                Branding.getInstance().applyBranding(mDatePicker);
                // onDateChanged, which shows a toast with the event count for the highlighted
                // date, is attached only on API 26 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mDatePicker.setOnDateChangedListener(this);
                }
                // The lower bound is 90 days of milliseconds, 90 × 86,400,000 = 7,776,000,000 ms
                // before now.
                long currentTimeMillis = System.currentTimeMillis();
                // Set min date to 90 days ago
                mDatePicker.setMinDate(currentTimeMillis - 90 * 24 * 60 * 60 * 1000L);
                // The upper bound moves the current instant by the camera zone's UTC offset at the
                // calendar's time; for a zone at UTC+1 this adds 3,600,000 ms.
                mDatePicker.setMaxDate(currentTimeMillis + mTimeZone.getOffset(calendar.getTimeInMillis()));
                pickerDialog.setOnShowListener(dialog -> Branding.getInstance().applyBranding(pickerDialog));
                pickerDialog.setTitle(null);
                pickerDialog.show();
            }
        });
        // The history button is hidden when the live-view-only feature is on, which matches the
        // clip stack toggle below showing a dialog in that mode.
        if (Features.getInstance().isLiveViewOnly()) {
            history.setVisibility(View.GONE);
        }
        else {
            history.setVisibility(View.VISIBLE);
        }
        // Settings icon
        mSettings = itemView.findViewById(R.id.settings);
        // The settings button is wired and shown only for account users. Its tint is updated later
        // in processCursor, but only while it is visible.
        if (AccountUser.getSelf().isAccountUser()) {
            mSettings.setOnClickListener((v) -> {
                // Clicks that arrive before the first bind, while mDeviceId is still empty, are
                // ignored.
                if (TextUtils.isEmpty(mDeviceId)) {
                    return;
                }
                Intent intent = new Intent(mContext, CameraSettingsActivity.class);
                intent.putExtra("device_id", mDeviceId);
                // The settings screen gets camera_type 1 for cameras that CameraUtils classes as
                // JSW and 0 for all others.
                if (CameraUtils.isJSWCam(mSerialNumber)) {
                    intent.putExtra("camera_type", 1);
                }
                else {
                    intent.putExtra("camera_type", 0);
                }
                mContext.startActivity(intent);
            });
            mSettings.setVisibility(View.VISIBLE);
        }
        else {
            mSettings.setVisibility(View.GONE);
        }
        // Motion indicator
        mDetectImage = itemView.findViewById(R.id.motion_icon);
        // Switcher consisting of live feed and status
        mSwitcher = itemView.findViewById(R.id.switcher);
        mSwitcher.setInAnimation(mContext, android.R.anim.fade_in);
        mSwitcher.setOutAnimation(mContext, android.R.anim.fade_out);
        mStatus = itemView.findViewById(R.id.camera_status);
        mLiveCapture = itemView.findViewById(R.id.live_capture);
        // Live view opens the JSW player for JSW serial numbers and the EzViz player for all
        // others. For JSW cameras the click is silently dropped until that camera's P2P client is
        // logged in.
        mLiveCapture.setOnClickListener(v -> {
            if (App.sDemoMode) {
                StyledSnackbar.make(itemView, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            }
            else if (mPrivacyMode) {
                StyledSnackbar.make(itemView, R.string.live_view_not_available_privacy, Snackbar.LENGTH_LONG).show();
            }
            else {
                Intent intent;
                if (CameraUtils.isJSWCam(mSerialNumber)) {
                    JswP2PCamera jswCam = JswP2PCamera.getJswCamera(mSerialNumber);
                    if (!jswCam.isLoggedIn()) {
                        return;
                    }
                    intent = new Intent(mContext, JSWLivePlayerActivity.class);
                }
                else {
                    intent = new Intent(mContext, EzVizLivePlayerActivity.class);
                }
                intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                intent.putExtra("EXTRA_CAMERA_SERIAL_NUMBER", mSerialNumber);
                intent.putExtra("EXTRA_CAMERA_KEY_CODE", mKeyCode);
                mContext.startActivity(intent);
            }
        });
        // Clip slider
        mClipSlider = itemView.findViewById(R.id.clip_slider);
        mClipSlider.setVisibility(View.VISIBLE);
        // Clip pager
        mClipPager = itemView.findViewById(R.id.clip_pager);
        // A limit of 4 keeps neighbouring clip pages built, so the StackTransformer below, given
        // the same 4, has pages to draw behind the current one.
        mClipPager.setOffscreenPageLimit(4);
        mClipPager.setPageTransformer(new StackTransformer(4));
        mClipPager.setAdapter(mClipAdapter = new ClipPagerAdapter());
        Branding.getInstance().applyBranding(mClipPager);
        // Support flip gesture
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector keep getting the rest of the gesture,
            // so scroll and fling callbacks fire.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mClipPager.getOffscreenPageLimit() > 0) {
                    mClipPager.beginFakeDrag();
                    // The finger's total horizontal travel is multiplied by the offscreen page
                    // limit. With a limit of 4, a 50 px swipe fake-drags the pager by 200 px, so a
                    // short swipe moves through the stack.
                    float dX = (e2.getX() - e1.getX()) * mClipPager.getOffscreenPageLimit();
                    mClipPager.fakeDragBy(dX);
                    mClipPager.endFakeDrag();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mClipPager.getOffscreenPageLimit() > 0) {
                    mClipPager.beginFakeDrag();
                    float dX = (e2.getX() - e1.getX()) * mClipPager.getOffscreenPageLimit();
                    mClipPager.fakeDragBy(dX);
                    mClipPager.endFakeDrag();
                }
                return true;
            }
        };
        GestureDetector gestureDetector = new GestureDetector(mContext, gestureListener);
        gestureDetector.setOnDoubleTapListener(null);
        gestureDetector.setIsLongpressEnabled(false);
        // The listener consumes every touch event and passes it only to the gesture detector, so
        // the pager moves only through the fake drags above.
        mClipPager.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });
        RangeBar dayBar = mClipSlider.findViewById(R.id.day_slider_background);
        // The seven labels mark the day in four-hour steps from midnight to midnight, over the
        // same 86,400-second range the clip bar uses.
        dayBar.setTickBottomLabels(new CharSequence[]{"12 AM", "4 AM", "8 AM", "12 PM", "4 PM", "8 PM", "12 AM"});
        dayBar.setTickDefaultColor(Branding.getInstance().getPrimaryColorLight());
        mClipsBar = mClipSlider.findViewById(R.id.day_slider_clips);
        mSeekBar = mClipSlider.findViewById(R.id.day_slider);
        mSeekBar.setPinColor(Branding.getInstance().getPrimaryColor());
        mSeekBar.setThumbColor(Branding.getInstance().getPrimaryColor());
        mSeekBar.setThumbBoundaryColor(Branding.getInstance().getPrimaryColor());
        // The pin formatter returns an empty string, so the seek pin shows no value text.
        mSeekBar.setPinTextFormatter(pinValue -> "");

        // Default if no clips loaded
        mNoClips = itemView.findViewById(R.id.no_clips);
        mClipLabel = itemView.findViewById(R.id.clip_label);
        // Setup functionality
        mFirstView = itemView.findViewById(R.id.view_one);
        mLastView = itemView.findViewById(R.id.view_two);
        // Display live feed view
        mFirstView.setOnClickListener(v -> {
            // Child 0 of the switcher is the live feed and child 1 is the clip stack. The shown
            // icon is made unclickable, so each icon can only switch to the other view.
            mSwitcher.setDisplayedChild(0);
            mFirstView.setClickable(false);
            mLastView.setClickable(true);
            animateImages(mFirstView, mLastView);
        });
        // Display clip stack view
        mLastView.setOnClickListener(v -> {
            // The clip stack is blocked in demo mode and replaced by a dialog in live-view-only
            // mode; only in other cases does the switcher move to it.
            if (App.sDemoMode) {
                StyledSnackbar.make(itemView, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            }
            else if (Features.getInstance().isLiveViewOnly()) {
                showLiveViewOnly();
            }
            else {
                mSwitcher.setDisplayedChild(1);
                mFirstView.setClickable(true);
                mLastView.setClickable(false);
                animateImages(mLastView, mFirstView);
            }
        });
        // Default to live feed
        mFirstView.performClick();
    }

    // Animates the live feed/event stack images
    private void animateImages(ImageView selectedView, ImageView unselectedView) {
        // Cancel any existing AnimatorSet before starting a new one
        if (mAnimatorSet != null) {
            // Cancelling the previous set stops an unfinished animation from the last toggle from
            // fighting the new one when the icons are tapped quickly.
            mAnimatorSet.cancel();
        }

        // Scale up selected item
        ObjectAnimator scaleUpView;
        // Both animators run 250 ms with an anticipate interpolator, which first moves slightly
        // the other way before growing to the 36-unit size or shrinking to the 24-unit size.
        scaleUpView = ViewPropertyObjectAnimator.animate(selectedView)
                .height(s36dpPixels)
                .width(s36dpPixels)
                .setDuration(250)
                .setInterpolator(new AnticipateInterpolator())
                .get();

        // Scale down unselected item
        ObjectAnimator scaleDownView;
        scaleDownView = ViewPropertyObjectAnimator.animate(unselectedView)
                .height(s24dpPixels)
                .width(s24dpPixels)
                .setDuration(250)
                .setInterpolator(new AnticipateInterpolator())
                .get();

        // Animate in lock step
        mAnimatorSet = new AnimatorSet();
        // Playing both animators together makes one icon grow while the other shrinks over the
        // same time span.
        mAnimatorSet.play(scaleUpView).with(scaleDownView);
        mAnimatorSet.start();
    }

    // Convenience method to grab day of clips for display and slider data
    private Cursor getClips() {
        // The bounds are the camera's local midnight today and 24 hours later. For example, at
        // 14:15 in the camera's zone the start is 00:00:00.000 that day and the end is start +
        // 86,400,000 ms.
        Calendar calendar = Calendar.getInstance(mTimeZone);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long startMillis = calendar.getTimeInMillis();
        long endMillis = startMillis + 24 * 60 * 60 * 1000L;

        // Returns today's clips for the bound device, ordered by start_time. The setCurrentItem
        // and slider code rely on this order, where index 0 is the earliest clip and the last
        // index is the newest.
        return mResolver.query(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, mDeviceId),
                new String[]{"_id", "start_time", "end_time"},
                "start_time >= ? AND start_time < ?",
                new String[]{String.valueOf(startMillis), String.valueOf(endMillis)},
                "start_time");
    }

    // User choice has changed
    @Override
    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {
        // clear() removes the current time of day, so both bounds fall on midnight in the camera's
        // time zone.
        Calendar calendar = Calendar.getInstance(mTimeZone);
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
        final long startMillis = calendar.getTimeInMillis();
        // The lenient calendar rolls day overflow into the next month, so dayOfMonth + 1 on
        // January 31 gives February 1.
        calendar.set(year, month, dayOfMonth + 1);
        final long endMillis = calendar.getTimeInMillis();

        // The task fetches events for the highlighted day, stores them through CameraResponse, and
        // shows a toast with the count.
        new DateClipCountTask().execute(true, startMillis, endMillis);
    }

    // User selected a date
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The selected day at 00:00:00.000 in the camera's zone is passed to the clip list
        // together with the device, serial number and zone id.
        Calendar calendar = Calendar.getInstance(mTimeZone);
        calendar.set(year, month, dayOfMonth, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Intent intent = new Intent(mContext, ClipListActivity.class);
        intent.putExtra("date", calendar.getTimeInMillis());
        intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
        intent.putExtra("serial_number", mSerialNumber);
        intent.putExtra("timezone", mTimeZone.getID());
        mContext.startActivity(intent);
    }


    // Binds the camera row from the cursor
    public void processCursor(Cursor cursor) {
        // The adapter may rebind this holder to a different camera. When the device id changes,
        // the view goes back to the live feed and the pending capture is cancelled, so the last
        // camera's image does not stay on screen.
        String id = cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
        if (!id.equals(mDeviceId)) {
            // View live feed view
            mFirstView.performClick();
            mCaptureTask.cancel(true);
            mLiveCapture.setImageDrawable(null);
        }
        // mDeviceId must be set before the clip queries, the observer registration and the tasks
        // below, because they all read it.
        mDeviceId = id;
        mName.setText(cursor.getString(cursor.getColumnIndexOrThrow("name")));

        // Previous aspect, used to detect a change in live feed min height
        float aspect = mAspect;
        // A row counts as online only when its online column is 1; for JSW cameras the P2P client
        // must also be logged in.
        mOnline = cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1;
        mSerialNumber = cursor.getString(cursor.getColumnIndexOrThrow("serial_number"));
        mKeyCode = cursor.getString(cursor.getColumnIndexOrThrow("key_code"));
        // Old-style doorbells are doorbells that CameraUtils does not class as new doorbells. Only
        // they skip the privacy display and the sensitivity check, and they get the doorbell
        // placeholder and crop.
        String hardwareVersion = cursor.getString(cursor.getColumnIndexOrThrow("hardware_id"));
        // Will be false if we're showing a new doorbell
        mDoorbell = CameraUtils.isDoorbell(hardwareVersion) && !CameraUtils.isNewDoorbell(hardwareVersion);
        // JSW cameras use a fixed 9:16 ratio, while every other camera takes its ratio from its
        // hardware id.
        if (CameraUtils.isJSWCam(mSerialNumber)) {
            mAspect = 9.0f / 16.0f;
            // Check if JswP2P client is connected
            JswP2PCamera jswCam = JswP2PCamera.getJswCamera(mSerialNumber);
            mOnline = mOnline & jswCam.isLoggedIn();
        }
        else {
            mAspect = CameraUtils.getAspect(hardwareVersion);
        }
        mPrivacyMode = cursor.getInt(cursor.getColumnIndexOrThrow("sleep_mode")) == 1;
        // Check camera status first
        if (mPrivacyMode && !mDoorbell && mOnline) {
            // The privacy image and text are shown only when privacy mode is on, the camera is
            // online, and it is not an old-style doorbell. GetCaptureTask's callbacks repeat this
            // same check so they never overwrite it.
            mStatus.setTextColor(Color.WHITE);
            mStatus.setAllCaps(true);
            mStatus.setText(R.string.pref_privacy_mode);
            mLiveCapture.setImageResource(R.drawable.privacy_16_9);
            mDetectImage.setVisibility(View.GONE);
        }
        else {
            if (mOnline) {
                mStatus.setText(null);
                // A cached snapshot is shown at once; only when none exists does the shared
                // capture task run, with reset() called before each execute on this single
                // instance.
                Drawable image = sLiveImages.get(mSerialNumber);
                if (image == null) {
                    mCaptureTask.reset();
                    mCaptureTask.execute(true, mSerialNumber, mDeviceId);
                }
                else {
                    mLiveCapture.setImageDrawable(image);
                }
                mDetectImage.setVisibility(View.VISIBLE);
            }
            else {
                // Camera is offline
                mLiveCapture.setImageDrawable(null);
                mDetectImage.setVisibility(View.GONE);
                mStatus.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text));
                mStatus.setAllCaps(false);
                mStatus.setText(R.string.offline);
            }
        }
        // Various update checks
        String timeZone = cursor.getString(cursor.getColumnIndexOrThrow("timezone_id"));
        // Firmware update available
        boolean updateAvailable = cursor.getInt(cursor.getColumnIndexOrThrow("update_available")) == 1;
        // Camera has error detecting SD card
        int sdCardStatus = cursor.getInt(cursor.getColumnIndexOrThrow("sdcard_status"));
        // SD card status codes 1, 2 and 4 count as errors; any other value does not.
        boolean hasSdCardError = sdCardStatus == 1 || sdCardStatus == 2 || sdCardStatus == 4;
        // Motion detection on both camera and detection area exists
        boolean detectEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("detect_enabled")) > 0;
        if (!mDoorbell) {
            // Except for old-style doorbells, motion counts as enabled only when both the detect
            // flag and the sensitivity are above zero.
            detectEnabled = detectEnabled && cursor.getInt(cursor.getColumnIndexOrThrow("detect_sensitivity")) > 0;
        }
        // Cameras without detection area support count as a full detection area
        String json;
        // "[1]" is a one-cell area whose sum is 1, so cameras without detection area support pass
        // the area check.
        if (TextUtils.isEmpty(hardwareVersion) || !CameraUtils.supportsDetectionArea(hardwareVersion)) {
            json = "[1]";
        }
        else {
            json = cursor.getString(cursor.getColumnIndexOrThrow("detect_area"));
        }
        // If the area json is empty, or fails to parse, detectEnabled stays as the flags above set
        // it.
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray list = new JSONArray(json);
                int detectionSum = 0;
                // The loop stops at the first positive running sum. For "[0,0,1,0]" the sum is 1
                // at index 2, so motion counts as enabled; an all-zero list keeps the sum at 0 and
                // turns motion off.
                for (int i = 0; i < list.length(); i++) {
                    detectionSum += list.optInt(i);
                    if (detectionSum > 0) {
                        break;
                    }
                }
                detectEnabled = detectEnabled && detectionSum > 0;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        // UpdateFirmwareTask sends at most one update request per device per process, because it
        // checks sUpdateMap first.
        if (updateAvailable) {
            mUpdateFirmwareTask.execute(true);
        }
        // Update settings image color and visibility
        if (mSettings.getVisibility() == View.VISIBLE) {
            // mutate() gives this button its own drawable state, so the tint does not spread to
            // other views that share the same drawable.
            Drawable wrapDrawable = DrawableCompat.wrap(mSettings.getDrawable()).mutate();
            // Orange marks an online camera that has a pending update, an SD card error or no time
            // zone; offline cameras and cameras with none of these get the light primary colour.
            if (!mOnline || (!updateAvailable && !hasSdCardError && !TextUtils.isEmpty(timeZone))) {
                DrawableCompat.setTint(wrapDrawable, Branding.getInstance().getPrimaryColorLight());
            }
            else {
                DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(mContext, R.color.orange_highlight));
            }
        }
        // Update motion detect image
        if (!detectEnabled || !mOnline || mPrivacyMode) {
            // Motion shows as off when detection is disabled, the camera is offline, or privacy
            // mode is on.
            mDetectImage.setImageResource(R.drawable.motion_off);
        }
        else {
            // Only layer 0 of the motion_on layer list gets the brand colour.
            LayerDrawable ld = (LayerDrawable) ContextCompat.getDrawable(mContext, R.drawable.motion_on);
            Drawable drawable = ld.getDrawable(0);
            Branding.getInstance().applyBranding(drawable);
            mDetectImage.setImageDrawable(ld);
        }
        // Set proper live feed min height
        if (aspect != mAspect) {
            // A 4:3 ratio gets the doorbell minimum height; every other ratio gets the camera
            // minimum height.
            if (mAspect == 4.0f / 3) {
                // Doorbells
                mSwitcher.setMinimumHeight(mMinHeightDoorbell);
            }
            else {
                mSwitcher.setMinimumHeight(mMinHeightCamera);
            }
            mSwitcher.requestLayout();
        }
        // An empty zone id falls back to the device's default zone. Clip queries, slider ticks and
        // date pickers all use mTimeZone.
        if (TextUtils.isEmpty(timeZone)) {
            mTimeZone = TimeZone.getDefault();
        }
        else {
            mTimeZone = TimeZone.getTimeZone(timeZone);
        }
        // mToday serves as a scratch calendar in the camera's zone, used to turn clip times into
        // seconds since midnight.
        mToday = Calendar.getInstance(mTimeZone);

        // The clip stack must be built after mTimeZone and mToday are set, because getClips and
        // setupSlider read them.
        setupClipStack();
        // Don't make a CloudApi request every time we bind views...
        Boolean clipChecked = sClipsChecked.get(mDeviceId);
        // sClipsChecked is static, so the remote events request runs once per device per process,
        // however often rows are rebound.
        if (clipChecked == null || !clipChecked) {
            sClipsChecked.put(mDeviceId, true);
            new GetClipsTask().execute(false, mDeviceId);
        }
    }


    /**
     * Repeats the one-time remote clip check and, unless privacy mode is on, runs a new snapshot
     * capture; the capture task's 30-second limit still applies.
     */
    public void refresh() {
        Boolean clipChecked = sClipsChecked.get(mDeviceId);
        if (clipChecked == null || !clipChecked) {
            sClipsChecked.put(mDeviceId, true);
            new GetClipsTask().execute(false, mDeviceId);
        }
        if (!mPrivacyMode) {
            mCaptureTask.reset();
            mCaptureTask.execute(true, mSerialNumber, mDeviceId);
        }
    }


    public void reset() {
        // With the serial number cleared, results from a capture still running no longer match it,
        // so onPostExecute and onProgressUpdate leave the views alone.
        mSerialNumber = null;
        // A new adapter drops the previous camera's clip pages; the observer is unregistered so
        // changes to that camera's clips no longer rebuild this row.
        mClipPager.setAdapter(mClipAdapter = new ClipPagerAdapter());
        mResolver.unregisterContentObserver(mObserver);
        mFirstView.performClick();
        mStatus.setText(null);
    }

    // New or updated events were found
    private void setupClipStack() {
        // The observer and page callback are detached before the swap, so adapter updates and the
        // reset page position are not written into sLastPlayedClip or the slider.
        mResolver.unregisterContentObserver(mObserver);
        mClipPager.unregisterOnPageChangeCallback(mPageChangeCallback);

        // swapCursor takes ownership of this cursor and closes the cursor it replaces.
        Cursor cursor = getClips();
        mClipAdapter.swapCursor(cursor);

        // Registration is for this device's clip URI only, with descendants off, and it happens
        // again on every rebuild after the unregister above.
        mResolver.registerContentObserver(Uri.withAppendedPath(VideoClipsTable.CONTENT_URI_CAMERA_CLIPS, mDeviceId), false, mObserver);

        // With no clips, the label, pager and slider are replaced by the no-clips image.
        int clipCount = mClipAdapter.getItemCount();
        if (clipCount == 0) {
            mClipLabel.setText(mContext.getString(R.string.no_events_today));
            mNoClips.setVisibility(View.VISIBLE);
            mClipPager.setVisibility(View.GONE);
            mClipSlider.setVisibility(View.GONE);
        }
        else {
            mNoClips.setVisibility(View.GONE);
            mClipLabel.setText(mContext.getString(R.string.todays_events, clipCount));
            mClipPager.setVisibility(View.VISIBLE);

            // With no saved position the newest clip is chosen; with 5 clips that is index 4.
            Integer lastPlayed = sLastPlayedClip.get(mDeviceId);
            if (lastPlayed == null) {
                lastPlayed = clipCount - 1;
            }
            int finalLastPlayed = lastPlayed;
            // Select the clip to view after a delay, then start tracking page changes
            mClipPager.postDelayed(() -> {
                // The page is set without animation and the callback is attached only after that,
                // so this move does not fire onPageSelected; later swipes do.
                mClipPager.setCurrentItem(finalLastPlayed, false);
                mClipPager.registerOnPageChangeCallback(mPageChangeCallback);
            }, 500);

            setupSlider(cursor);
        }
    }

    // Convenience method for setting up the slider.
    private void setupSlider(Cursor cursor) {
        // Must set listener to null for this to work
        mSeekBar.setOnRangeBarChangeListener(null);
        // One tick per second of the day, 86,400 in all, each with colour 0 unless a clip starts
        // in that second.
        Integer[] tickColors = new Integer[24 * 60 * 60]; // Seconds in a day
        Arrays.fill(tickColors, 0);

        int position = 0;
        // An empty cursor leaves every tick at 0 and does not move the pin.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                long startTime = cursor.getLong(cursor.getColumnIndexOrThrow("start_time"));
                mToday.setTimeInMillis(startTime);
                // Seconds since local midnight; a clip starting at 14:05:30 maps to 14 × 3600 + 5
                // × 60 + 30 = 50,730. After the loop, position holds the newest clip's second,
                // because rows are sorted by start_time.
                position = (mToday.get(Calendar.HOUR_OF_DAY) * 60 * 60) + (mToday.get(Calendar.MINUTE) * 60) + mToday.get(Calendar.SECOND);
                tickColors[position] = sClipLineColor;
            } while (cursor.moveToNext());
            // A slider position saved for this device is restored; otherwise the pin goes to the
            // newest clip.
            Integer sliderPos = sSliderPositions.get(mDeviceId);
            if (sliderPos == null) {
                // Set slider to last clip
                mSeekBar.setSeekPinByIndex(position);
            }
            else {
                // Set slider to user position
                mSeekBar.setSeekPinByIndex(sliderPos);
            }
        }
        // The listener is attached only after the pin is placed, because it writes every range
        // change into sSliderPositions.
        mSeekBar.setOnRangeBarChangeListener(mRangeBarChangeListener);
        // We'll use orange to represent actual event times
        mClipsBar.setTickColors(new ArrayList<>(Arrays.asList(tickColors)));
        mClipSlider.setVisibility(View.VISIBLE);
    }


    /**
     * Shown instead of the clip stack when the live-view-only feature is on. The dialog cannot be
     * cancelled, so only OK closes it.
     */
    private void showLiveViewOnly() {
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(R.string.live_view_only_title)
                .setMessage(R.string.live_view_only_msg)
                .setCancelable(false).setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnShowListener(dialogInterface -> Branding.getInstance().applyBranding(dialog));
        dialog.show();
    }


    /**
     * Keeps sLastPlayedClip and the slider pin in step with the page chosen by swipes or by
     * onTouchEnded.
     */
    private final ViewPager2.OnPageChangeCallback mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            sLastPlayedClip.put(mDeviceId, position);

            // While the bar is marked touched, the pin is not moved, so a page change caused by
            // the slider does not pull the pin away from where the user dropped it.
            if (!mBarTouched.get()) {
                Cursor cursor = mClipAdapter.getCursor();
                if (cursor != null && cursor.moveToPosition(position)) {
                    long startTime = cursor.getLong(cursor.getColumnIndexOrThrow("start_time"));
                    mToday.setTimeInMillis(startTime);
                    // Convert time to seconds
                    long currentValue = mToday.get(Calendar.HOUR_OF_DAY) * 60 * 60
                            + mToday.get(Calendar.MINUTE) * 60 + mToday.get(Calendar.SECOND);
                    // The pin index is the clip's start in seconds since local midnight, the same
                    // scale the tick array uses.
                    mSeekBar.setSeekPinByIndex((int) currentValue);
                }
            }
        }
    };

    private final RangeBar.OnRangeBarChangeListener mRangeBarChangeListener = new RangeBar.OnRangeBarChangeListener() {
        // Clears the touched flag. onTouchEnded posts it one second after a touch ends, and
        // onTouchStarted removes it.
        private final Runnable mTouchRunner = () -> mBarTouched.set(false);

        @Override
        public void onRangeChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex, String leftThumbValue, String rightThumbValue) {
            // The right thumb is the seek pin, so its index is saved per device for setupSlider to
            // restore.
            sSliderPositions.put(mDeviceId, rightThumbIndex);
        }

        @Override
        public void onTouchEnded(RangeBar rangeBar) {
            // Maps the pin's second to a clip index. Before or on the first start gives the first
            // clip; on or after the last clip's end gives the last clip; otherwise the result is
            // the first clip whose start is not before the pin.
            Cursor cursor = mClipAdapter.getCursor();
            if (cursor != null && cursor.moveToFirst()) {
                int seekPos = -1;
                // Convert time to seconds
                int sliderPosition = rangeBar.getRightIndex();
                long startTime = cursor.getLong(cursor.getColumnIndexOrThrow("start_time"));
                mToday.setTimeInMillis(startTime);
                long iterateValue = mToday.get(Calendar.HOUR_OF_DAY) * 60 * 60
                        + mToday.get(Calendar.MINUTE) * 60 + mToday.get(Calendar.SECOND);
                // For example, with clips starting at 3600, 7200 and 10800 seconds and the last
                // ending at 10830, a pin at 3000 selects index 0.
                if (sliderPosition <= iterateValue) {
                    // First value was likely selected
                    seekPos = cursor.getPosition();
                }
                if (seekPos == -1 && cursor.moveToLast()) {
                    long endTime = cursor.getLong(cursor.getColumnIndexOrThrow("end_time"));
                    mToday.setTimeInMillis(endTime);
                    iterateValue = mToday.get(Calendar.HOUR_OF_DAY) * 60 * 60
                            + mToday.get(Calendar.MINUTE) * 60 + mToday.get(Calendar.SECOND);
                    // With the same clips, a pin at 10900 is past the last end at 10830, so the
                    // last clip, index 2, is chosen.
                    if (sliderPosition >= iterateValue) {
                        // Last value was likely selected
                        seekPos = cursor.getPosition();
                    }
                }
                // With the same clips, a pin at 5000 passes 3600, stops at 7200, and selects index
                // 1.
                if (seekPos == -1 && cursor.moveToFirst()) {
                    do {
                        startTime = cursor.getLong(cursor.getColumnIndexOrThrow("start_time"));
                        mToday.setTimeInMillis(startTime);
                        iterateValue = mToday.get(Calendar.HOUR_OF_DAY) * 60 * 60
                                + mToday.get(Calendar.MINUTE) * 60 + mToday.get(Calendar.SECOND);
                    }
                    while (iterateValue < sliderPosition && cursor.moveToNext());
                    // Somewhere in between the first and the last
                    seekPos = cursor.getPosition();
                }
                // The page change reaches onPageSelected, but mBarTouched is still set, so the pin
                // stays where it is.
                if (seekPos > -1) {
                    mClipPager.setCurrentItem(seekPos);
                }
            }
            // The touched flag clears one second later, which lets the page change caused here
            // settle first.
            mSeekBar.postDelayed(mTouchRunner, 1000);
        }

        @Override
        public void onTouchStarted(RangeBar rangeBar) {
            mSeekBar.removeCallbacks(mTouchRunner);
            mBarTouched.set(true);
        }
    };


    /* Observers */

    // ContentObserver used to update clip stack when this device's clips change
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        // Notifications sent with this observer as the source are not delivered to it.
        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        // Runs on the main looper, so setupClipStack can change views directly.
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Notifications are ignored unless the URI's last segment is the currently bound
            // device id; a recycled holder can still see late changes from its last camera.
            if (uri != null && uri.getLastPathSegment().equals(mDeviceId)) {
                setupClipStack();
            }
        }
    };


    /* Adapters */

    private class ClipPagerAdapter extends FragmentStateAdapter {
        /**
         * The cursor of today's clips, in the order from getClips. It is read both by the pages
         * and by the slider code.
         */
        private Cursor mCursor;
        /**
         * True when a cursor is present and has an _id column. When it is false the adapter
         * reports zero pages.
         */
        private boolean mDataValid;

        public ClipPagerAdapter() {
            super(mFragment);
        }

        /**
         * Builds a clip page from the row's _id and its position. If the data is not valid or the
         * row cannot be reached, it returns an empty Fragment, so ViewPager2 always gets a page.
         */
        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Fragment fragment;
            if (mDataValid && mCursor.moveToPosition(position)) {
                fragment = ClipDetailFragment.newInstance(mCursor.getString(mCursor.getColumnIndexOrThrow("_id")), mDeviceId, position, mTaskExecutor);
            }
            else {
                fragment = new Fragment();
            }
            return fragment;
        }


        public Cursor getCursor() {
            return mCursor;
        }


        @Override
        public int getItemCount() {
            return mDataValid ? mCursor.getCount() : 0;
        }


        public void swapCursor(Cursor cursor) {
            Cursor oldCursor = mCursor;
            mCursor = cursor;
            // getColumnIndexOrThrow throws when _id is missing, so when it returns, the check
            // against zero passes for any non-null cursor.
            mDataValid = cursor != null && cursor.getColumnIndexOrThrow("_id") >= 0;

            if (mDataValid) {
                // DiffUtil matches rows by _id and compares their columns, then sends insert,
                // remove and change events to the pager instead of one full reload.
                DiffUtil.calculateDiff(new CursorDiffCallback(oldCursor, cursor)).dispatchUpdatesTo(this);
            }
            // The old cursor is closed only after the diff, because the diff reads its rows.
            if (oldCursor != null) {
                oldCursor.close();
            }
        }
    }


    /* Tasks */

    private final class GetClipsTask extends AsyncTask<String, Void, Void> {

        /**
         * Every task runs on the shared executor passed into the holder.
         */
        public GetClipsTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Void doInBackground(String... params) {
            // Nothing is fetched in demo mode. Otherwise it asks for the 24 hours ending now and
            // stores the result through CameraResponse, where the provider and the observer can
            // pick it up.
            if (!App.sDemoMode) {
                String serialNumber = params[0];
                // Both callers pass mDeviceId as the first parameter. Epoch millis do not depend
                // on the calendar's zone, so this is the current time.
                long currentTimeMillis = Calendar.getInstance(mTimeZone).getTimeInMillis();
                String json = CameraRequest.getCameraEvents(serialNumber, new Date(currentTimeMillis - 24 * 60 * 60 * 1000L), new Date(currentTimeMillis));
                CameraResponse.handleEvents(mResolver, serialNumber, json);
            }
            return null;
        }
    }


    /**
     * Fetches and stores events for one picked day, then returns a localised count message for
     * onPostExecute to show as a toast.
     */
    private final class DateClipCountTask extends AsyncTask<Long, Void, String> {

        public DateClipCountTask() {
            super(mTaskExecutor);
        }

        @Override
        protected String doInBackground(Long... params) {
            String json = CameraRequest.getCameraEvents(mDeviceId, new Date(params[0]), new Date(params[1]), 1000);
            CameraResponse.handleEvents(mResolver, mDeviceId, json);

            // An empty reply becomes "{}". That has no data array, so the catch below leaves size
            // at 0 and the no-events message is used.
            if (TextUtils.isEmpty(json)) {
                json = "{}";
            }

            int size = 0;
            try {
                JSONObject jsonObject = new JSONObject(json);
                size = jsonObject.getJSONArray("data").length();
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            String quantityString;
            if (size > 0) {
                Resources resources = mContext.getResources();
                // The plural resource is picked by size and the count is placed into it; for
                // example, 3 gives the plural form with 3 inserted.
                quantityString = resources.getQuantityString(R.plurals.events, size, size);
                quantityString = mContext.getString(R.string.some_events_found_for_date, quantityString);
            }
            else {
                quantityString = mContext.getString(R.string.no_events_found_for_date);
            }
            return quantityString;
        }

        @Override
        protected void onPostExecute(String message) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Produces the thumbnail for one camera: a placeholder or cached image first, then, at most
     * every 30 seconds per serial number, a fresh capture. The result is shown only if the holder
     * still shows the same serial number.
     */
    private final class GetCaptureTask extends AsyncTask<String, Drawable, Drawable> {

        /**
         * The serial number this run was started for. The UI callbacks compare it with the
         * holder's current mSerialNumber to drop results from a camera the holder no longer shows.
         */
        private String mRequestedSerialNumber;

        public GetCaptureTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Drawable doInBackground(String... params) {
            mRequestedSerialNumber = params[0];
            String deviceId = params[1];
            // An empty serial number gives a null result and no capture.
            if (TextUtils.isEmpty(mRequestedSerialNumber)) {
                return null;
            }
            Bitmap defaultImage;
            RoundedBitmapDrawable crd;
            // The placeholder comes from sLiveImages, then the bitmap LRU cache, then the
            // not-available image for doorbell or camera.
            Drawable image = sLiveImages.get(mRequestedSerialNumber);
            if (image == null) {
                CacheableBitmapDrawable d = App.sBitmapLruCache.get(mRequestedSerialNumber);
                if (d != null) {
                    defaultImage = d.getBitmap();
                }
                else if (mDoorbell) {
                    defaultImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.not_available_db);
                }
                else {
                    defaultImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.not_available);
                }
                crd = RoundedBitmapDrawableFactory.create(mContext.getResources(), defaultImage);
                // The corner radius is 1/16 of the shorter side; a 640 × 360 bitmap gets 22.5 px.
                crd.setCornerRadius(Math.min(defaultImage.getWidth(), defaultImage.getHeight()) / 16f);
                image = crd;
            }
            long currentTimeMillis = System.currentTimeMillis();
            Long lastCaptured = sLiveCaptureTimes.get(mRequestedSerialNumber);
            // A camera never captured counts as captured at time 0, so its first capture is due at
            // once. If the last capture was at 100,000 ms and now is 125,000 ms, 130,000 >
            // 125,000, so the placeholder is returned without a capture.
            if (lastCaptured == null) {
                lastCaptured = 0L;
            }
            // Set 30 second cache
            if (lastCaptured + 30 * 1000 <= currentTimeMillis && !App.sDemoMode) {
                // Set default Drawable first
                publishProgress(image);
                // The placeholder is published before the network work, so the view shows an image
                // while the capture runs.
                Bitmap bitmap = null;
                // For JSW cameras this branch only asks for a snapshot, or connects when not
                // logged in; it sets no bitmap, so the placeholder image is returned.
                if (CameraUtils.isJSWCam(mSerialNumber)) {
                    JswP2PCamera jswCamera = JswP2PCamera.getJswCamera(mSerialNumber);
                    if (jswCamera.isLoggedIn()) {
                        jswCamera.getSnapShot();
                    }
                    else {
                        jswCamera.connect(mKeyCode);
                    }
                }
                else {
                    try {
                        bitmap = CameraRequest.getLiveCapture(deviceId, mDoorbell);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If the cloud request returns nothing, the EZViz SDK is asked for a capture
                    // URL and the image is downloaded from it.
                    if (bitmap == null && !CameraUtils.isJSWCam(mRequestedSerialNumber)) {
                        // Try via EZViz SDK
                        EZGlobalSDK ezvizCloudSDK = EZGlobalSDK.getInstance();
                        try {
                            String url = ezvizCloudSDK.captureCamera(mRequestedSerialNumber, 1);
                            bitmap = ImageUtils.getImageFromUrl(url);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // With no new bitmap the capture time is not saved, so the next run tries again
                // instead of waiting 30 seconds.
                if (bitmap == null) {
                    // Only display recent capture
                    return image;
                }
                // Crop and zoom to non-doorbell dimensions if necessary
                if (mDoorbell) {
                    bitmap = ImageUtils.zoomAndCrop(bitmap);
                }
                if (bitmap == null) {
                    return null;
                }
                // A good capture updates all three caches: the LRU bitmap used for placeholders,
                // the capture time for the 30-second limit, and the rounded drawable that
                // processCursor shows on rebind.
                App.sBitmapLruCache.put(mRequestedSerialNumber, bitmap);
                sLiveCaptureTimes.put(mRequestedSerialNumber, currentTimeMillis);
                crd = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
                crd.setCornerRadius(Math.min(bitmap.getWidth(), bitmap.getHeight()) / 16f);
                sLiveImages.put(mRequestedSerialNumber, crd);
                // Do crossfade
                Drawable[] drawables = new Drawable[2];
                Drawable currentDrawable = mLiveCapture.getDrawable();
                // If nothing is on screen, the new image is shown directly; otherwise a two-layer
                // drawable fades from the current image to the new one.
                if (currentDrawable == null) {
                    return crd;
                }
                drawables[0] = currentDrawable;
                drawables[1] = crd;
                return new TransitionDrawable(drawables);
            }
            else {
                return image;
            }
        }

        /**
         * The privacy, online and offline branches repeat processCursor's logic, so a late result
         * follows the current state instead of the state when the task started.
         */
        @Override
        protected void onPostExecute(Drawable result) {
            if (!TextUtils.isEmpty(mRequestedSerialNumber) && mRequestedSerialNumber.equals(mSerialNumber)) {
                if (mPrivacyMode && !mDoorbell && mOnline) {
                    mStatus.setTextColor(Color.WHITE);
                    mStatus.setAllCaps(true);
                    mStatus.setText(R.string.pref_privacy_mode);
                    mLiveCapture.setImageResource(R.drawable.privacy_16_9);
                    mDetectImage.setVisibility(View.GONE);
                }
                else {
                    if (mOnline) {
                        mStatus.setText(null);
                        mLiveCapture.setImageDrawable(result);
                        // Only a crossfade drawable gets the 500 ms transition; plain drawables
                        // are set at once.
                        if (result instanceof TransitionDrawable) {
                            ((TransitionDrawable) result).startTransition(500);
                        }
                        mDetectImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Camera is offline
                        mLiveCapture.setImageDrawable(null);
                        mDetectImage.setVisibility(View.GONE);
                        mStatus.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text));
                        mStatus.setAllCaps(false);
                        mStatus.setText(R.string.offline);
                    }
                }
            }
        }

        /**
         * Shows the published placeholder under the same serial number and status checks as
         * onPostExecute, without starting a transition.
         */
        @Override
        protected void onProgressUpdate(Drawable... progress) {
            if (!TextUtils.isEmpty(mRequestedSerialNumber) && mRequestedSerialNumber.equals(mSerialNumber)) {
                if (mPrivacyMode && !mDoorbell && mOnline) {
                    mStatus.setTextColor(Color.WHITE);
                    mStatus.setAllCaps(true);
                    mStatus.setText(R.string.pref_privacy_mode);
                    mLiveCapture.setImageResource(R.drawable.privacy_16_9);
                    mDetectImage.setVisibility(View.GONE);
                }
                else {
                    if (mOnline) {
                        mStatus.setText(null);
                        mLiveCapture.setImageDrawable(progress[0]);
                        mDetectImage.setVisibility(View.VISIBLE);
                    }
                    else {
                        // Camera is offline
                        mLiveCapture.setImageDrawable(null);
                        mDetectImage.setVisibility(View.GONE);
                        mStatus.setTextColor(ContextCompat.getColor(mContext, R.color.primary_text));
                        mStatus.setAllCaps(false);
                        mStatus.setText(R.string.offline);
                    }
                }
            }
        }
    }


    /**
     * Asks the server once per device per process to update firmware, then clears update_available
     * in the camera's row.
     */
    private final class UpdateFirmwareTask extends AsyncTask<Void, Void, Void> {

        public UpdateFirmwareTask() {
            super(mTaskExecutor);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!sUpdateMap.contains(mDeviceId)) {
                sUpdateMap.put(mDeviceId, mDeviceId);
                CameraRequest.updateFirmware(mDeviceId);

                // Clearing update_available in the camera row turns off the update part of the
                // orange settings tint once the row is read again.
                ContentValues values = new ContentValues();
                values.put("update_available", 0);
                mContext.getContentResolver().update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
            }
            return null;
        }
    }

    /**
     * Stacked page transformer for a {@link ViewPager2}.
     */
    private static class StackTransformer implements ViewPager2.PageTransformer {

        /**
         * Each step of distance from the current page takes off 0.14 of scale and 0.3 of alpha;
         * translation divides the page width by 1.2.
         */
        private static final float DEFAULT_ALPHA = 1.0f;
        private static final float DEFAULT_SCALE = 1.0f;
        private static final float DEFAULT_TRANSLATION_X = 0f;
        private static final float SCALE_FACTOR = 0.14f;
        private static final float ALPHA_FACTOR = 0.3f;
        private static final float DEFAULT_TRANSLATION_FACTOR = 1.2f;

        /**
         * How many pages on each side are transformed; a page limit of 4 gives 2.
         */
        private final int mDepth;

        StackTransformer(int pageLimit) {
            this.mDepth = pageLimit / 2;
        }

        @Override
        public void transformPage(@NonNull View page, float position) {
            float positionAbs = Math.abs(position);
            // Negative elevation by distance draws the current page above its neighbours.
            ViewCompat.setElevation(page, -positionAbs);
            float scale = DEFAULT_SCALE - SCALE_FACTOR * positionAbs;
            float alpha = DEFAULT_ALPHA - ALPHA_FACTOR * positionAbs;
            // The current page is reset to full size, full alpha and no offset.
            if (position == 0f) {
                page.setTranslationX(DEFAULT_TRANSLATION_X);
                page.setScaleX(DEFAULT_SCALE);
                page.setScaleY(DEFAULT_SCALE);
                page.setAlpha(DEFAULT_ALPHA);
            }
            else if (position >= -mDepth && position <= mDepth) {
                page.setScaleX(scale);
                page.setScaleY(scale);
                // Within the depth, a page at position 1 with width 600 gets scale 0.86, alpha 0.7
                // and translation -500 px. Pulling pages back under the current one by most of a
                // width makes them stack. Pages beyond the depth are left as they are.
                page.setTranslationX(-(page.getWidth() / DEFAULT_TRANSLATION_FACTOR) * position);
                page.setAlpha(alpha);
            }
        }
    }


    // Diffs two clip Cursors row by row
    private static class CursorDiffCallback extends DiffUtil.Callback {
        /**
         * Both cursors are used only as they were passed in; this callback does not close them.
         */
        private final Cursor mNewCursor;
        private final Cursor mOldCursor;

        // Parameters are, in order, the first and second Cursors to diff
        CursorDiffCallback(Cursor oldArchiveCursor, Cursor newArchiveCursor) {
            mOldCursor = oldArchiveCursor;
            mNewCursor = newArchiveCursor;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // Null cursors or rows that cannot be reached count as different.
            if (mOldCursor == null || mNewCursor == null || !mOldCursor.moveToPosition(oldItemPosition) || !mNewCursor.moveToPosition(newItemPosition)) {
                return false;
            }

            // Every column is compared as a string. Null and empty strings count as equal, and a
            // row differs when just one of the two values is empty.
            for (int i = 0; i < mOldCursor.getColumnCount(); i++) {
                String oldData = mOldCursor.getString(i);
                String newData = mNewCursor.getString(i);
                // Ensure both Strings are not null first
                if (TextUtils.isEmpty(oldData) ^ TextUtils.isEmpty(newData)) {
                    return false;
                }
                else if (!TextUtils.isEmpty(oldData)) {
                    if (!oldData.equals(newData)) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            if (mOldCursor == null || mNewCursor == null || !mOldCursor.moveToPosition(oldItemPosition) || !mNewCursor.moveToPosition(newItemPosition)) {
                return false;
            }

            String oldId = mOldCursor.getString(mOldCursor.getColumnIndexOrThrow("_id"));
            String newId = mNewCursor.getString(mNewCursor.getColumnIndexOrThrow("_id"));

            // Rows are the same item when their _id strings match, ignoring case.
            return oldId.equalsIgnoreCase(newId);
        }

        @Override
        public int getNewListSize() {
            // A null cursor counts as an empty list, so diffing from no cursor reports every new
            // row as inserted.
            return mNewCursor == null ? 0 : mNewCursor.getCount();
        }

        @Override
        public int getOldListSize() {
            return mOldCursor == null ? 0 : mOldCursor.getCount();
        }
    }
}
