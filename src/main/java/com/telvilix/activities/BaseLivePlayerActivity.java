/*
 * Runs a live camera view shared by concrete player screens. On create, it hands off to the clip
 * player when the intent names a stored clip; otherwise it binds the player views, the pan/tilt
 * and talk bottom sheets, and the audio and connectivity services. A fresh start reads the device
 * identity from intent extras through onNewIntent, while a restore reads saved listening and
 * restart flags instead. Subclasses supply playback through abstract hooks, which this class calls
 * from onNewIntent, onPostCreate, onStop and a network callback that lives between onStart and
 * onStop. setupUI sizes the video for the current orientation and aspect, and a self-rescheduling
 * runnable shows the elapsed recording time.
 */
package com.telvilix.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.loader.app.LoaderManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.otaliastudios.zoom.ZoomLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.NotificationUtils;
import com.telvilix.widgets.StyledSnackbar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseLivePlayerActivity extends BasePlayerActivity implements Toolbar.OnMenuItemClickListener, View.OnTouchListener
{
    private static final String TAG = BaseLivePlayerActivity.class.getSimpleName();

    /**
     * Static, so it is shared by every instance: set by a back press and cleared again in
     * onCreate.
     */
    public static final AtomicBoolean sExiting = new AtomicBoolean();
    /**
     * Formats elapsed milliseconds as minutes and seconds, so 75000 ms shows as "01:15".
     */
    private static final SimpleDateFormat sTimeFormatter = new SimpleDateFormat("mm:ss");

    static {
        //Elapsed time must not be shifted by the local time zone offset
        sTimeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    ImageButton mRecord;

    //Player controls buttons, etc

    Button mVideoLevelBtn;

    ImageButton mPlayToggle;
    TextView mPlayerStatus;
    ImageButton mSoundToggle;
    TextView mRecordTimer;
    TextView mFlowRate;
    ImageButton mFlipImage;
    ImageButton mMirrorImage;
    ImageButton mPanTilt;
    ImageButton mTalkListen;
    ImageButton mCapture;

    ZoomLayout mZoomLayout;

    LinearLayout mPanTiltSheet;
    BottomSheetBehavior<?> mPanTiltBehavior;
    LinearLayout mPtzWrapper;
    LinearLayout mTalkSheet;
    BottomSheetBehavior<?> mTalkBehavior;

    //Player state
    final AtomicBoolean mIsMicOn = new AtomicBoolean(true);
    final AtomicBoolean mIsOnline = new AtomicBoolean(true);
    final AtomicBoolean mIsRecording = new AtomicBoolean(false);
    /**
     * Cleared when onNewIntent switches to a different device, and carried across recreation under
     * the "listening" key.
     */
    final AtomicBoolean mListening = new AtomicBoolean(true);
    /**
     * Elapsed recording time in milliseconds, advanced 1000 per timer tick and reset to 0 when
     * recording starts.
     */
    final AtomicLong mRecordTime = new AtomicLong(0L);
    /**
     * Set when the device changes, and saved and restored under the "restart" key.
     */
    final AtomicBoolean mShouldRestart = new AtomicBoolean(true);
    final AtomicBoolean mSupportsMirror = new AtomicBoolean();
    final AtomicBoolean mSupportsPTZ = new AtomicBoolean();

    String mLocalFile;
    HandledRunnable mReconnectRunner;

    AudioManager mAudioMan;
    ConnectivityManager mConnMan;
    AnimationDrawable mTalkDrawable;
    Button mTalkButton;
    RelativeLayout mTalkButtonWrapper;
    SurfaceHolder mSurfaceHolder;

    //Command execution
    final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    /**
     * Returns true only when EXTRA_CLIP_ID is non-empty and the clips table has at least one row
     * with that _id; an empty id or a null cursor gives false.
     */
    boolean checkForClip()
    {
        String clipId = getIntent().getStringExtra("EXTRA_CLIP_ID");
        if (!TextUtils.isEmpty(clipId)) {
            Cursor c = getContentResolver().query(VideoClipsTable.CONTENT_URI,
                                                  new String[]{"_id"},
                                                  "_id = ?",
                                                  new String[]{clipId},
                                                  null);
            if (c != null) {
                boolean found = c.getCount() > 0;
                c.close();
                return found;
            }
        }
        return false;
    }

    /**
     * Raises the voice-call and music streams to half their maximum when they are below it, and
     * never lowers them; with a maximum of 15 the target is 7 by integer division, so a volume of
     * 4 becomes 7 and 10 is left alone. Speakerphone stays on until onDestroy turns it off.
     */
    void initServices()
    {
        int midVolume;

        mAudioMan = (AudioManager) getSystemService(AUDIO_SERVICE);

        midVolume = mAudioMan.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) / 2;
        if (mAudioMan.getStreamVolume(AudioManager.STREAM_VOICE_CALL) < midVolume) {
            mAudioMan.setStreamVolume(AudioManager.STREAM_VOICE_CALL, midVolume, 0);
        }

        midVolume = mAudioMan.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
        if (mAudioMan.getStreamVolume(AudioManager.STREAM_MUSIC) < midVolume) {
            mAudioMan.setStreamVolume(AudioManager.STREAM_MUSIC, midVolume, 0);
        }

        mAudioMan.setMode(AudioManager.MODE_NORMAL);
        mAudioMan.setSpeakerphoneOn(true);

        // onStart and onStop need this manager to register and unregister the network callback.
        mConnMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Stores the tapped view in mClickedView. When the system says a rationale is due, it shows
     * the explanation dialog first; otherwise it launches the RECORD_AUDIO request at once.
     */
    void maybeGetMicrophonePermission(View v)
    {
        mClickedView = v;
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            showMicrophonePermissionRationale();
        }
        else {
            mStartForResult.launch(Manifest.permission.RECORD_AUDIO);
        }
    }

    /**
     * Moves the file into a public folder named albumName, then a folder named after the app, then
     * one named after the camera. It returns the new File, or null when the rename fails, in which
     * case the source stays where it was.
     */
    File moveFile(File src, String albumName)
    {
        File file = Environment.getExternalStoragePublicDirectory(albumName);
        File dir = new File(file, getString(R.string.app_name));
        dir = new File(dir, mCameraName);

        // The result is not checked; if the folders cannot be made, the rename below fails and
        // null is returned.
        dir.mkdirs();

        File dst = new File(dir, src.getName());
        if (src.renameTo(dst)) {
            return dst;
        }

        return null;
    }

    @Override
    public void onBackPressed()
    {
        // Marks that the user is leaving before the default back handling runs.
        sExiting.set(true);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Cleared on every create so a back press from an earlier instance does not carry over.
        sExiting.set(false);
        // The superclass may already have finished the activity, so nothing is bound.
        if (isFinishing()) {
            return;
        }

        // A stored clip goes to the clip player with all of this intent's extras, and this screen
        // closes without binding the live views.
        if (checkForClip()) {
            Intent intent = new Intent(this, VideoPlayerActivity.class);
            intent.putExtras(getIntent());
            startActivity(intent);
            finish();
            return;
        }

        // Also called again in onResume.
        App.initCameraSDKs();

        setContentView(R.layout.activity_live_player);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initServices();

        mPlayerArea = findViewById(R.id.player_area);
        mZoomLayout = findViewById(R.id.zoomer);
        mPlayerView = findViewById(R.id.player);
        mPlayerStatus = findViewById(R.id.player_status);
        mRecordTimer = findViewById(R.id.record_timer);
        mPlayerOptions = findViewById(R.id.player_options);

        mPlayToggle = findViewById(R.id.player_toggle);
        mSoundToggle = findViewById(R.id.sound_toggle);
        mFlipImage = findViewById(R.id.flipImage);
        mMirrorImage = findViewById(R.id.mirrorImage);
        mFlowRate = findViewById(R.id.flow_rate);

        mVideoLevelBtn = findViewById(R.id.video_level);

        mControlsArea = findViewById(R.id.controls_area);
        mPanTilt = findViewById(R.id.pan_tilt);
        // Hidden until something else makes it visible.
        mPanTilt.setVisibility(View.GONE);
        mTalkListen = findViewById(R.id.talk_listen);
        mCapture = findViewById(R.id.capture);
        mRecord = findViewById(R.id.record);

        mPanTiltSheet = findViewById(R.id.pan_tilt_control);
        mPanTiltBehavior = BottomSheetBehavior.from(mPanTiltSheet);
        // A peek height of 0 means a collapsed sheet shows nothing; setupUI then hides both sheets
        // outright.
        mPanTiltBehavior.setPeekHeight(0);

        mTalkSheet = findViewById(R.id.talk_control);
        mTalkBehavior = BottomSheetBehavior.from(mTalkSheet);
        mTalkBehavior.setPeekHeight(0);

        // Both sheet toolbars inflate the same menu and share this activity as their click
        // listener.
        toolbar = findViewById(R.id.ptzbar);
        toolbar.inflateMenu(R.menu.bottom_sheet_bar_menu);
        toolbar.setOnMenuItemClickListener(this);
        mPtzWrapper = findViewById(R.id.ptz_wrapper);

        // The four direction buttons send their touch events to this activity's onTouch.
        findViewById(R.id.pan_down).setOnTouchListener(this);
        findViewById(R.id.pan_left).setOnTouchListener(this);
        findViewById(R.id.pan_right).setOnTouchListener(this);
        findViewById(R.id.pan_up).setOnTouchListener(this);

        toolbar = findViewById(R.id.talkbar);
        toolbar.inflateMenu(R.menu.bottom_sheet_bar_menu);
        toolbar.setOnMenuItemClickListener(this);
        mTalkButtonWrapper = findViewById(R.id.talk_btn_wrapper);
        mTalkButton = findViewById(R.id.talk_btn);
        // The cast needs the button's background to be an AnimationDrawable, or a
        // ClassCastException is thrown here.
        mTalkDrawable = (AnimationDrawable) mTalkButton.getBackground();

        mSurfaceHolder = mPlayerView.getHolder();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.live_view_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        mTaskExecutor.shutdown();

        if (mAudioMan != null) {
            mAudioMan.setMode(AudioManager.MODE_NORMAL);
            mAudioMan.setSpeakerphoneOn(false);
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Bundle args = intent.getExtras();
        if (args != null) {
            // Falls back to the current device, so an intent without the extra keeps the current
            // one.
            String deviceId = args.getString("EXTRA_DEVICE_ID", mDeviceId);
            // Returns before the finish check below, so an empty id in the extras leaves the
            // screen as it is.
            if (TextUtils.isEmpty(deviceId)) {
                return;
            }
            else if (!deviceId.equals(mDeviceId)) {
                mListening.set(false);
                mCurrentScale = 1.0F;
                mShouldRestart.set(true);
            }
            mDeviceId = deviceId;

            // Serial number and key code also keep their current values when the extras lack them.
            mSerialNumber = args.getString("EXTRA_CAMERA_SERIAL_NUMBER", mSerialNumber);
            mKeyCode = args.getString("EXTRA_CAMERA_KEY_CODE", mKeyCode);

            //Might be camera notifications
            NotificationManagerCompat nmc = NotificationManagerCompat.from(this);
            // Cancels this device's notifications tagged with either the video or the doorbell
            // group id.
            nmc.cancel(mDeviceId, R.string.notif_channel_group_id_video);
            nmc.cancel(mDeviceId, R.string.notif_channel_group_id_doorbell);
            NotificationUtils.maybeDismissSummaryNotice();
        }

        // With no device id the screen cannot play, so it closes; otherwise the subclass builds
        // its player.
        if (TextUtils.isEmpty(mDeviceId)) {
            finish();
        }
        else {
            setupPlayer();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.settings) {
            Intent intent = new Intent(this, CameraSettingsActivity.class);
            intent.putExtra("device_id", mDeviceId);
            // Settings get camera_type 1 when CameraUtils.isJSWCam accepts the serial number, and
            // 0 otherwise.
            if (CameraUtils.isJSWCam(mSerialNumber)) {
                intent.putExtra("camera_type", 1);
            }
            else {
                intent.putExtra("camera_type", 0);
            }
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        // A fresh start takes the same path as a new intent. A restore needs mDeviceId to be
        // non-empty by this point, or the screen closes.
        if (savedInstanceState == null) {
            onNewIntent(getIntent());
        } else {
            NotificationUtils.maybeDismissSummaryNotice();
            if (TextUtils.isEmpty(mDeviceId)) {
                finish();
                return;
            }

            // Each flag is read only when its key is present, so a missing key keeps the field's
            // current value.
            if (savedInstanceState.containsKey("listening")) {
                mListening.set(savedInstanceState.getBoolean("listening"));
            }

            if (savedInstanceState.containsKey("restart")) {
                mShouldRestart.set(savedInstanceState.getBoolean("restart"));
            }

            setupPlayer();

            // Data loads on restore only while App.isConnected() reports a connection.
            if (App.isConnected()) {
                initData();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        AccountUser user = AccountUser.getSelf();

        MenuItem item;
        item = menu.findItem(R.id.settings);
        // Settings are shown only when the current user is an account user.
        item.setVisible(user.isAccountUser());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        App.initCameraSDKs();

        // Passing this as the callbacks means the class has to implement
        // LoaderManager.LoaderCallbacks; restarting loader 0 reloads its data on every resume.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // These keys have to match the ones onPostCreate reads back.
        outState.putBoolean("listening", mListening.get());
        outState.putBoolean("restart", mShouldRestart.get());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Drops any callback still registered, so at most one is active.
        if (mNetworkCallback != null) {
            mConnMan.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }

        if (isFinishing()) {
            return;
        }

        // Matches networks that have internet capability on cellular, Wi-Fi or Ethernet transport;
        // a network on any one of them is enough.
        NetworkRequest.Builder builder = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        mNetworkCallback = new OurNetworkCallback();
        mConnMan.registerNetworkCallback(builder.build(), mNetworkCallback);
    }

    @Override
    protected void onStop()
    {
        // Playback stops before the callback is removed, so network changes after onStop do not
        // reach handleNetworkChange.
        stopPlaying();
        if (mNetworkCallback != null) {
            mConnMan.unregisterNetworkCallback(mNetworkCallback);
            mNetworkCallback = null;
        }
        super.onStop();
    }

    @Override
    void setupUI()
    {
        final int playerOptionsHeight;
        int playerWidthPix, playerHeightPix;

        mPanTiltBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mTalkBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        DisplayMetrics dm = getResources().getDisplayMetrics();

        // This is the current laid-out height, so it is 0 if the options row has not been measured
        // yet.
        playerOptionsHeight = mPlayerOptions.getHeight();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            show();
            // mAspect is an exact float match for 4:3. With density 3, a 168 px action bar, a 72
            // px status bar, a 120 px options row and a 2400 px screen, controlHeight is
            // max(480+168, 648) = 648. That gives a height of 2400-72-168-648-120 = 1392 and a
            // width of 1392/1.3333 = 1044.
            if (mAspect == 1.33333333F) { //4:3
                int minControlHeight = (int) (2 * 108 * dm.density);
                int controlHeight = Math.max((int) (80 * 2 * dm.density) + mActionBarHeight, minControlHeight);
                playerHeightPix = dm.heightPixels - mStatusBarHeight - mActionBarHeight - controlHeight - playerOptionsHeight;
                playerWidthPix = (int) (playerHeightPix / mAspect);
            }
            else {
                // Any other aspect fills the screen width; 1080 px at mAspect 0.5625 gives a
                // height of 607.
                playerWidthPix = dm.widthPixels;
                playerHeightPix = (int) (playerWidthPix * mAspect);
            }
            mControlsArea.setVisibility(View.VISIBLE);
        }
        else {
            hide();
            // Landscape uses the height left after the options row; before API 26 the status bar
            // height is added back.
            playerHeightPix = dm.heightPixels - playerOptionsHeight;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                playerHeightPix += mStatusBarHeight;
            }
            playerWidthPix = (int) (playerHeightPix / mAspect);
            // When the width the height asks for is wider than the screen, it starts from full
            // width and takes off one pixel at a time until the height fits. For example, a 1080
            // px screen with a 100 px options row and aspect 0.5625 gives height 980 and width
            // 1742; on a 1700 px wide screen w=1700 gives h=956, which fits at once.
            if (playerWidthPix > dm.widthPixels) {
                float w = dm.widthPixels;
                float h = w * mAspect;
                playerWidthPix = (int) w;
                playerHeightPix = (int) h;

                while (playerHeightPix > (dm.heightPixels - playerOptionsHeight)) {
                    w = --playerWidthPix;
                    h = w * mAspect;
                    playerHeightPix = (int) h;
                }
            }
            mControlsArea.setVisibility(View.GONE);
        }

        // The player area spans the full screen width, while the zoom layout and the surface get
        // the computed video size.
        LinearLayout.LayoutParams lllp = (LinearLayout.LayoutParams) mPlayerArea.getLayoutParams();
        lllp.width = dm.widthPixels;
        lllp.height = playerHeightPix;

        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) mZoomLayout.getLayoutParams();
        rllp.width = playerWidthPix;
        rllp.height = playerHeightPix;

        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mPlayerView.getLayoutParams();
        flp.width = playerWidthPix;
        flp.height = playerHeightPix;

        mPlayerArea.requestLayout();

        // Starts zoomed out, animates in after 500 ms, and after 1000 ms raises the minimum zoom
        // to the final level so the user cannot zoom out past it: 0.75 to 1.25 for 4:3, and 0.9 to
        // 1.0 otherwise.
        if (mAspect == 1.33333333F) { //4:3
            mZoomLayout.setMinZoom(0.75F, 0);
            mZoomLayout.zoomTo(0.75F, false);
            new HandledRunnable() {
                @Override
                public void run()
                {
                    mZoomLayout.zoomTo(1.25F, true);
                }
            }.executeDelayed(500);
            new HandledRunnable() {
                @Override
                public void run()
                {
                    mZoomLayout.setMinZoom(1.25F, 0);
                }
            }.executeDelayed(1000);
        }
        else {
            mZoomLayout.setMinZoom(0.9F, 0);
            mZoomLayout.zoomTo(0.9F, false);
            new HandledRunnable() {
                @Override
                public void run()
                {
                    mZoomLayout.zoomTo(1.0F, true);
                }
            }.executeDelayed(500);
            new HandledRunnable() {
                @Override
                public void run()
                {
                    mZoomLayout.setMinZoom(1.0F, 0);
                }
            }.executeDelayed(1000);
        }
    }

    /**
     * Called from onNewIntent and the restore path once mDeviceId is set.
     */
    abstract void setupPlayer();

    /**
     * Called only on restore, and only when App.isConnected() is true.
     */
    abstract void initData();

    abstract void startPlaying();

    /**
     * Called from onStop before the network callback is removed.
     */
    abstract void stopPlaying();

    abstract void maybeResume();

    /**
     * Runs whenever the registered callback reports a network becoming available or lost.
     */
    abstract void handleNetworkChange();

    /**
     * The dialog can only be closed with its buttons: OK launches the microphone request, Cancel
     * just dismisses. Branding is applied when it shows, and it is kept in mAlert.
     */
    private void showMicrophonePermissionRationale()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setTitle(R.string.dialog_microphone_permission_title)
                .setMessage(R.string.dialog_microphone_permission_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                                   (dialog, which) -> mStartForResult.launch(Manifest.permission.RECORD_AUDIO));
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    void startRecording()
    {
        if (mRecord == null) {
            return;
        }

        // The pressed icon is set even when recording is already on.
        mRecord.setImageResource(R.drawable.ic_btn_record_pressed);
        // getAndSet makes a repeat call return here, so the timer is not reset or scheduled twice.
        if (mIsRecording.getAndSet(true)) {
            return;
        }

        mRecordTime.set(0L);
        mRecordRunner.execute();
        mRecordTimer.setVisibility(View.VISIBLE);

        StyledSnackbar.make(mPlayerView, R.string.recording_started, Snackbar.LENGTH_INDEFINITE).show();
    }

    void stopRecording()
    {
        if (mRecord == null) {
            return;
        }

        // The icon is cleared even when not recording.
        mRecord.setImageDrawable(null);

        if (!mIsRecording.get()) {
            return;
        }

        // The tick is cancelled before the timer is hidden, so it stops updating the text.
        mRecordRunner.cancel();
        mRecordTimer.setVisibility(View.GONE);
        mIsRecording.set(false);

        StyledSnackbar.make(mPlayerView, R.string.recording_stopped, Snackbar.LENGTH_INDEFINITE).show();
    }

    /**
     * Shows the time and then schedules itself again after 1000 ms, until stopRecording cancels
     * it.
     */
    final HandledRunnable mRecordRunner = new HandledRunnable() {
        @Override
        public void run()
        {
            // getAndAdd returns the value from before the addition, so the first tick shows
            // "00:00" and the next "00:01".
            mRecordTimer.setText(sTimeFormatter.format(new Date(mRecordTime.getAndAdd(1000L))));
            executeDelayed(1000L);
        }
    };

    void vibeOff()
    {
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel();
    }

    void vibeOn()
    {
        // Starts with no delay, then vibrates 250 ms and pauses 250 ms; repeat index 1 loops the
        // on/off pair until vibeOff cancels it.
        long[] pattern = {0L, 250L, 250L};
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(pattern, 1);
    }

    /**
     * Availability and loss both lead to the same hook, handleNetworkChange, run through a
     * HandledRunnable rather than called directly inside the callback.
     */
    private class OurNetworkCallback extends ConnectivityManager.NetworkCallback
    {
        @Override
        public void onAvailable(Network network)
        {
            new HandledRunnable() {
                @Override
                public void run()
                {
                    handleNetworkChange();
                }
            }.execute();
        }

        @Override
        public void onLost(Network network)
        {
            new HandledRunnable() {
                @Override
                public void run()
                {
                    handleNetworkChange();
                }
            }.execute();
        }
    }

    /**
     * Non-null only between onStart and onStop.
     */
    private OurNetworkCallback mNetworkCallback;

    int mVideoLevel;
}
