/*
 * Plays a live stream from a camera through the EZViz SDK and adds controls for sound, two-way
 * talk, pan/tilt, flip/mirror, snapshots, local recording and video quality. Camera properties
 * arrive through a loader cursor in onLoadFinished, which sets up the controls and schedules the
 * reconnect runner. That runner calls maybeResume, which leads through startPlaying and
 * maybeValidateUser to startRealPlay. It also opens a timed LAN discovery window that enables P2P
 * when this camera's serial number answers. Player status comes back as Handler messages in
 * handleMessage, whose success path enables the controls, starts the bit-rate ticker and adjusts
 * the video level. mStatus is shared by all these methods, and setupPlayer must have created
 * mEZPlayer before play can start.
 */
package com.telvilix.activities;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;
import com.hikvision.wifi.configuration.BaseUtil;
import com.hikvision.wifi.configuration.DeviceDiscoveryListener;
import com.hikvision.wifi.configuration.DeviceInfo;
import com.hikvision.wifi.configuration.OneStepWifiConfigurationManager;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.EZPlayer;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class EzVizLivePlayerActivity extends BaseLivePlayerActivity implements
        Handler.Callback, PopupMenu.OnMenuItemClickListener, DeviceDiscoveryListener, SurfaceHolder.Callback {

    /**
     * Maps each position in the camera's video_capability JSON array to the level stored there, so
     * [0,1,2] maps 0 to 0, 1 to 1 and 2 to 2. It is static, so all instances share it.
     * onLoadFinished clears and refills it, and showVideoLevelDialog and handlePlaySuccess rely on
     * its keys running from 0 to size-1.
     */
    private static final HashMap<Integer, Integer> sVidCapMap = new HashMap<>();
    private static final String TAG = "EzVizLivePlayerActivity";

    /**
     * Times the span from the startRealPlay request in maybeValidateUser to message 102 in
     * handleMessage.
     */
    private final Trace mLiveStartTrace;
    /**
     * Bonjour discovery window. onPreExecute starts browsing, the background step only waits 7.5
     * s, and both normal completion and cancellation stop browsing. onDeviceFound cancels it early
     * once this camera is seen.
     */
    private final AsyncTask<Void, Void, Void> mDiscoverTask = new AsyncTask<Void, Void, Void>(mTaskExecutor) {

        @Override
        protected Void doInBackground(Void... voids) {
            SystemClock.sleep(7500L);
            return null;
        }

        @Override
        protected void onCanceled() {
            if (mOneStepMan != null)
                mOneStepMan.stopBonjour();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Reuses the cancel path, so stopping Bonjour is written in one place.
            onCanceled();
        }

        @Override
        protected void onPreExecute() {
            if (mOneStepMan != null)
                mOneStepMan.startBonjour(EzVizLivePlayerActivity.this);
        }
    };
    /**
     * Bit-rate ticker, started in handlePlaySuccess and cancelled in stopPlaying.
     */
    private final HandledRunnable mFlowRunner;
    /**
     * Built in onCreate, so it is null before that; the discovery task checks for null before
     * using it.
     */
    private OneStepWifiConfigurationManager mOneStepMan;
    /**
     * Created once by setupPlayer and released and cleared in onStop. Every use must therefore
     * cope with null between onStop and the next setupPlayer.
     */
    private EZPlayer mEZPlayer;
    private EZDeviceInfo mDeviceInfo;
    /**
     * Set from talk_capability in onLoadFinished. It stays null until a row has been read, which
     * keeps the talk button hidden.
     */
    private EZConstants.EZTalkbackCapability mTalkbackCapability;
    /**
     * Playback state as this class sets it: 0 at first, 1 once startRealPlay is requested, 3 when
     * message 102 arrives, and 2 after stopPlaying. maybeResume skips 1 and 3 so a stream is never
     * requested twice, and maybeValidateUser starts play only from 0, 2 or 4.
     */
    private int mStatus;
    /**
     * Last cumulative value read from getStreamFlow; each tick subtracts it from the new value.
     */
    private long mStreamFlow;

    public EzVizLivePlayerActivity() {
        mLiveStartTrace = FirebasePerformance.getInstance().newTrace("live_view_delay");
        mStatus = 0;
        mFlowRunner = new HandledRunnable() {
            @Override
            public void run() {
                if (mEZPlayer == null)
                    return;

                // getStreamFlow returns a running total, so the rate comes from the difference
                // since the previous tick. Example: a last value of 100000 and a current value of
                // 350000 give a diff of 250000, shown as 250.00 kb/s. A total lower than the last
                // one is clamped to 0 instead of showing a negative rate.
                long flow = mEZPlayer.getStreamFlow();
                long diff = flow - mStreamFlow;
                if (diff < 0) diff = 0;
                mStreamFlow = flow;
                float rate = diff / 1000.0f;
                String s = String.format("%.2f kb/s ", rate);
                mFlowRate.setText(s);
                // Reschedules itself every 2.5 s until stopPlaying cancels it.
                executeDelayed(2500L);
            }
        };
    }

    @Override
    public void onClick(View v) {
        // Every control needs the service connection; without it only the snackbar appears.
        if (!App.isConnected()) {
            StyledSnackbar.make(mPlayerView, R.string.not_connected_to_service,
                    Snackbar.LENGTH_LONG).show();
            return;
        }

        int id = v.getId();

        if (id == R.id.player_toggle) {
            // mShouldRestart doubles as the on/off state. getAndSet(false) both tests and clears
            // it, so maybeResume will not restart a stream the user just stopped.
            if (mShouldRestart.getAndSet(false)) {
                stopPlaying();
            } else {
                // Refresh Playback
                mShouldRestart.set(true);
                // The runner calls maybeResume, which starts play only when mStatus is neither 1
                // nor 3.
                mReconnectRunner.execute();
            }
        } else if (id == R.id.sound_toggle) {
            // This only flips the wanted state. configureSoundToggle then opens or closes the
            // player's audio, and it opens audio only while mStatus is 3.
            mListening.set(!mListening.get());
            configureSoundToggle();
        } else if (id == R.id.video_level) {
            showVideoLevelDialog();
        } else if (id == R.id.pan_tilt) {
            // The sheet is sized to the controls area each time it opens, so when expanded it
            // covers exactly that area.
            CoordinatorLayout.LayoutParams params =
                    new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT,
                            mControlsArea.getHeight());
            params.setBehavior(mPanTiltBehavior);
            mPanTiltSheet.setLayoutParams(params);
            mPanTiltBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else if (id == R.id.flipImage) {
            StyledSnackbar.make(mFlipImage, R.string.flipping_image, Snackbar.LENGTH_SHORT).show();
            // Flip and mirror are sent as service requests on the executor, not through the EZViz
            // player.
            mTaskExecutor.execute(() -> CameraRequest.flipImage(mDeviceId));
        } else if (id == R.id.mirrorImage) {
            StyledSnackbar.make(mFlipImage, R.string.mirroring_image, Snackbar.LENGTH_SHORT).show();
            mTaskExecutor.execute(() -> CameraRequest.mirrorImage(mDeviceId));
        } else if (id == R.id.talk_listen) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED) {
                // Local audio is closed before the talk session starts. The result arrives in
                // handleMessage as message 113, which opens the talk sheet, or 114, which offers a
                // retry.
                mEZPlayer.closeSound();
                mEZPlayer.startVoiceTalk();
                StyledSnackbar.make(mPlayerView, R.string.start_voice_session,
                        Snackbar.LENGTH_SHORT).show();
            } else {
                maybeGetMicrophonePermission(mTalkListen);
            }
        } else if (id == R.id.capture) {
            // Below Android R, writing to public storage needs WRITE_EXTERNAL_STORAGE; from R on,
            // the permission check is skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                maybeGetSdCardPermission(mCapture);
            } else {
                new AsyncTask<Void, Void, Integer>(mTaskExecutor) {

                    private File mFile;

                    @Override
                    protected Integer doInBackground(Void... voids) {
                        // Builds a path in public Pictures storage, then the app name, then the
                        // camera name, then a timestamped .jpg name. mkdirs creates any missing
                        // folders, and its result is not checked.
                        String fileName = sFormatter.format(new Date());
                        fileName += ".jpg";
                        mFile = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES);
                        mFile = new File(mFile, getString(R.string.app_name));
                        mFile = new File(mFile, mCameraName);
                        //noinspection ResultOfMethodCallIgnored
                        mFile.mkdirs();
                        mFile = new File(mFile, fileName);
                        // The capture runs on the executor thread, and its int result counts as
                        // success only when it equals 0.
                        return mEZPlayer.capturePicture(mFile.getPath());
                    }

                    @Override
                    protected void onPostExecute(Integer integer) {
                        // A null or non-zero code shows an indefinite snackbar. Its retry clicks
                        // the capture button again, which re-runs the whole path, including the
                        // permission check.
                        if (integer == null || integer != 0) {
                            Snackbar snackbar = StyledSnackbar.make(mPlayerView, R.string.capture_failed,
                                    Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(R.string.retry, click -> mCapture.performClick());
                            snackbar.show();
                        } else {
                            // Scanning registers the JPEG with the media store. A null uri is
                            // reported as a save failure. A real uri lets the user open the image
                            // through a chooser, with read permission granted on the uri.
                            MediaScannerConnection.scanFile(EzVizLivePlayerActivity.this,
                                    new String[]{mFile.getPath()},
                                    new String[]{"image/jpeg"},
                                    (path, uri) -> {
                                        Snackbar snackbar;
                                        if (uri == null) {
                                            snackbar = StyledSnackbar.make(mPlayerView,
                                                    R.string.capture_failed_to_save,
                                                    Snackbar.LENGTH_INDEFINITE);
                                            snackbar.setAction(R.string.retry,
                                                    click -> mCapture.performClick());
                                        } else {
                                            snackbar = StyledSnackbar.make(mPlayerView,
                                                    R.string.image_capture_success,
                                                    Snackbar.LENGTH_LONG);
                                            snackbar.setAction(R.string.view_image, click -> {
                                                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                                viewIntent.setDataAndType(uri, "image/jpeg");
                                                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                viewIntent = Intent.createChooser(viewIntent,
                                                        getString(R.string.view_image));
                                                startActivity(viewIntent);
                                            });
                                        }
                                        snackbar.show();
                                    });
                        }
                    }
                }.execute(true);
            }
        } else if (id == R.id.record) {
            // Pressing record while recording stops the clip and moves it; otherwise a new
            // recording starts.
            if (mIsRecording.get()) {
                // stopRecording stops the player's local record before the base bookkeeping runs.
                // The file at mLocalFile is then handled on the executor.
                stopRecording();
                File recorded = new File(mLocalFile);
                new AsyncTask<Void, Void, File>(mTaskExecutor) {

                    @Override
                    protected File doInBackground(Void... voids) {
                        // Give the local recording time to finish writing, scaled by its size.
                        SystemClock.sleep(3000L + (recorded.length() / 10L));
                        if (recorded.exists()) {
                            // The clip is recorded into app-specific storage and moved by moveFile
                            // with DIRECTORY_MOVIES. A null or missing result counts as a failed
                            // save.
                            File returned = moveFile(recorded, Environment.DIRECTORY_MOVIES);
                            if (returned != null && returned.exists())
                                return returned;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(File file) {
                        if (file == null) {
                            Snackbar snackbar = StyledSnackbar.make(mPlayerView,
                                    R.string.recording_failed_to_save,
                                    Snackbar.LENGTH_INDEFINITE);
                            snackbar.setAction(R.string.retry, click -> mRecord.performClick());
                            snackbar.show();
                        } else {
                            // As with snapshots, a null uri from the scan counts as a failed save,
                            // and retry clicks record again. A real uri offers to open the clip as
                            // video/mp4.
                            MediaScannerConnection.scanFile(EzVizLivePlayerActivity.this,
                                    new String[]{file.getPath()},
                                    new String[]{"video/mp4"},
                                    (path, uri) -> {
                                        Snackbar snackbar;
                                        if (uri == null) {
                                            snackbar = StyledSnackbar.make(mPlayerView,
                                                    R.string.recording_failed_to_save,
                                                    Snackbar.LENGTH_INDEFINITE);
                                            snackbar.setAction(R.string.retry,
                                                    click -> mRecord.performClick());
                                        } else {
                                            snackbar = StyledSnackbar.make(mPlayerView,
                                                    R.string.video_capture_success,
                                                    Snackbar.LENGTH_INDEFINITE);
                                            snackbar.setAction(R.string.view_clip, click -> {
                                                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                                viewIntent.setDataAndType(uri, "video/mp4");
                                                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                viewIntent = Intent.createChooser(viewIntent, getString(R.string.view_clip));
                                                startActivity(viewIntent);
                                            });
                                        }
                                        snackbar.show();
                                    });
                        }
                    }
                }.execute(true);
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R &&
                        ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    maybeGetSdCardPermission(mRecord);
                } else {
                    new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            // Records to a timestamped .mp4 in the app-specific Movies folder. The
                            // path is kept in mLocalFile so the stop branch can find and move the
                            // clip.
                            String fileName = sFormatter.format(new Date());
                            fileName += ".mp4";
                            File file = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
                            file = new File(file, fileName);
                            mLocalFile = file.getPath();
                            return mEZPlayer.startLocalRecordWithFile(mLocalFile);
                        }

                        @Override
                        protected void onPostExecute(Boolean aBoolean) {
                            // startRecording runs only after the player has accepted the file, so
                            // the UI shows recording only when the player really is recording.
                            if (aBoolean)
                                startRecording();
                            else {
                                Snackbar snackbar = StyledSnackbar.make(mPlayerView,
                                        R.string.recording_failed,
                                        Snackbar.LENGTH_INDEFINITE);
                                snackbar.setAction(R.string.retry, click -> mRecord.performClick());
                                snackbar.show();
                            }

                        }
                    }.execute(true);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here if the base onCreate has already finished the activity, before the callbacks
        // and discovery manager below are built.
        if (isFinishing())
            return;

        // One callback serves both the pan/tilt sheet and the talk sheet, and it does nothing
        // while there is no player.
        BottomSheetBehavior.BottomSheetCallback bottomSheetCallback =
                new BottomSheetBehavior.BottomSheetCallback() {
                    @Override
                    public void onStateChanged(@NonNull View bottomSheet, int newState) {
                        if (mEZPlayer == null)
                            return;
                        if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                            // Full duplex sends voice as soon as the sheet expands. Half duplex
                            // waits for the press-and-hold handled in onTouch.
                            if (mTalkbackCapability == EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex) {
                                mTalkDrawable.start();
                                mEZPlayer.setVoiceTalkStatus(true);
                            }
                        } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            // Collapsing also sets the peek height to 0 so the sheet does not stay
                            // partly visible. Both collapsing and hiding end the talk session and
                            // reapply the sound state that was closed when talk started.
                            BottomSheetBehavior.from(bottomSheet).setPeekHeight(0);
                            mTalkDrawable.stop();
                            mTalkDrawable.selectDrawable(0);
                            mEZPlayer.setVoiceTalkStatus(false);
                            mEZPlayer.stopVoiceTalk();
                            configureSoundToggle();
                        } else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                            mTalkDrawable.stop();
                            mTalkDrawable.selectDrawable(0);
                            mEZPlayer.setVoiceTalkStatus(false);
                            mEZPlayer.stopVoiceTalk();
                            configureSoundToggle();
                        }
                    }

                    @Override
                    public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    }
                };
        mPanTiltBehavior.addBottomSheetCallback(bottomSheetCallback);
        mTalkBehavior.addBottomSheetCallback(bottomSheetCallback);
        // The discovery manager is built with the mask IP address that BaseUtil reports for this
        // context.
        String subnet = BaseUtil.getMaskIpAddress(this);
        mOneStepMan = new OneStepWifiConfigurationManager(this, subnet);

        // Initialize network change runner.
        mReconnectRunner = new HandledRunnable() {

            @Override
            public void run() {
                // Resumes play if it is wanted and, on a LAN, opens the discovery window that may
                // enable P2P.
                maybeResume();
                if (App.isOnLAN())
                    mDiscoverTask.execute(true);
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.live_view_menu, menu);
        return true;
    }

    @Override
    public void onDeviceFound(DeviceInfo deviceInfo) {
        // Only this camera's serial number counts; an empty mSerialNumber never matches.
        String serialNumber = deviceInfo.getSerialNo();
        if (!TextUtils.isEmpty(mSerialNumber) && mSerialNumber.equals(serialNumber)) {
            // Our camera is reachable on the local network, so allow P2P.
            new HandledRunnable() {

                @Override
                public void run() {
                    // P2P stays on until onStop, onNewIntent or handleNetworkChange turns it off.
                    EZGlobalSDK.enableP2P(true);
                }
            }.execute();
            // Cancelling ends the discovery window early, and its onCanceled stops Bonjour.
            mDiscoverTask.cancel(true);
        }
    }

    @Override
    public void onDeviceLost(DeviceInfo deviceInfo) {
        // Nothing to do here.
    }

    @Override
    public void onError(String s, int i) {
        // Nothing to do here.
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Reads the first row for this camera. The flags are stored as ints, where 1 means true.
        super.onLoadFinished(loader, cursor);
        if (cursor != null && cursor.moveToFirst()) {
            boolean sleeping = cursor.getInt(cursor
                    .getColumnIndexOrThrow("sleep_mode")) == 1;
            // A sleeping camera closes the player at once, before any other field is read.
            if (sleeping) {
                finish();
                return;
            }
            mIsOnline.set(cursor.getInt(cursor
                    .getColumnIndexOrThrow("online")) == 1);
            mIsMicOn.set(cursor.getInt(cursor
                    .getColumnIndexOrThrow("microphone")) == 1);
            mSupportsPTZ.set(cursor.getInt(cursor
                    .getColumnIndexOrThrow("supports_ptz")) == 1);
            mSupportsMirror.set(cursor.getInt(cursor
                    .getColumnIndexOrThrow("supports_mirror")) == 1);

            mHardwareId = cursor.getString(cursor
                    .getColumnIndexOrThrow("hardware_id"));

            // Example: 3 selects half duplex, 1 selects full duplex, and any other value means
            // talk is not supported.
            int talkCap = cursor.getInt(cursor
                    .getColumnIndexOrThrow("talk_capability"));
            switch (talkCap) {
                case 3:
                    mTalkbackCapability = EZConstants.EZTalkbackCapability.EZTalkbackHalfDuplex;
                    break;
                case 1:
                    mTalkbackCapability = EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex;
                    break;
                default:
                    mTalkbackCapability = EZConstants.EZTalkbackCapability.EZTalkbackNoSupport;
                    break;
            }

            // Cleared before parsing, so a failed parse leaves the map empty, or filled only up to
            // the element that failed, instead of holding earlier levels.
            sVidCapMap.clear();

            try {
                JSONArray a = new JSONArray(cursor.getString(cursor
                        .getColumnIndexOrThrow("video_capability")));
                for (int i = 0; i < a.length(); i++)
                    sVidCapMap.put(i, a.getInt(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mVideoLevel = cursor.getInt(cursor
                    .getColumnIndexOrThrow("video_level"));
            String[] videoLvls = getResources().getStringArray(R.array.ezviz_video_level);
            // video_level is used directly as an index into the ezviz_video_level array, so it
            // must lie within that array's bounds.
            mVideoLevelBtn.setText(videoLvls[mVideoLevel]);
        }

        // These visibility steps run even with a null or empty cursor, and then use the values
        // from the previous load.
        if (mTalkbackCapability == EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex ||
                mTalkbackCapability == EZConstants.EZTalkbackCapability.EZTalkbackHalfDuplex) {
            mTalkListen.setVisibility(View.VISIBLE);
        } else {
            mTalkListen.setVisibility(View.GONE);
        }

        if (mSupportsPTZ.get())
            mPanTilt.setVisibility(View.VISIBLE);
        else
            mPanTilt.setVisibility(View.GONE);

        if (mSupportsMirror.get()) {
            mFlipImage.setVisibility(View.VISIBLE);
            mMirrorImage.setVisibility(View.VISIBLE);
        } else {
            mFlipImage.setVisibility(View.GONE);
            mMirrorImage.setVisibility(View.GONE);
        }

        configureSoundToggle();

        Toolbar talkToolbar = findViewById(R.id.talkbar);

        // Half duplex needs press-to-talk, so the touch listeners are attached only in that case.
        if (mTalkbackCapability == EZConstants.EZTalkbackCapability.EZTalkbackHalfDuplex) {
            talkToolbar.setSubtitle(R.string.half_duplex);
            mTalkButtonWrapper.setOnTouchListener(this);
            mTalkButton.setOnTouchListener(this);
        } else {
            talkToolbar.setSubtitle(null);
        }

        // Every load schedules the reconnect runner after 1500 ms. That runner resumes play and,
        // on a LAN, starts discovery.
        mReconnectRunner.executeSingular(1500L);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.close) {
            // Hiding both sheets fires the shared sheet callback, which ends any talk session.
            mPanTiltBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            mTalkBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return true;
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        if (isFinishing())
            return;
        // P2P and discovery are reset before the device data is fetched again and loader 0 is
        // restarted. The new load ends in onLoadFinished, which schedules the reconnect runner.
        EZGlobalSDK.enableP2P(false);
        mDiscoverTask.cancel(true);
        // Cancelled and reset here, before the reconnect runner may execute it again.
        mDiscoverTask.reset();
        if (App.isConnected())
            initData();
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    protected void onStop() {
        // Releasing and nulling the player makes the next setupPlayer create a new one. P2P is
        // turned off because discovery is being stopped too.
        mDiscoverTask.cancel(true);
        if (mEZPlayer != null) {
            mEZPlayer.release();
            mEZPlayer = null;
        }
        EZGlobalSDK.enableP2P(false);
        super.onStop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent e) {
        // vibeOff runs on every release, even when the connection check below rejects the touch.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            vibeOff();
        }

        if (!App.isConnected()) {
            StyledSnackbar.make(mPlayerView, R.string.not_connected_to_service, Snackbar.LENGTH_LONG)
                    .show();
            return super.onTouchEvent(e);
        }

        int id = v.getId();
        // Each arrow sends START on press and STOP on release. Returning true keeps this listener
        // receiving the release, so the motion is always stopped.
        if (id == R.id.pan_up) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                vibeOn();
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_up);
                sendPan(EZConstants.EZPTZCommand.EZPTZCommandUp, EZConstants.EZPTZAction.EZPTZActionSTART);
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_normal);
                sendPan(EZConstants.EZPTZCommand.EZPTZCommandUp, EZConstants.EZPTZAction.EZPTZActionSTOP);
            }
            return true;
        } else if (id == R.id.pan_left) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                vibeOn();
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_left);
                sendPan(EZConstants.EZPTZCommand.EZPTZCommandLeft, EZConstants.EZPTZAction.EZPTZActionSTART);
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_normal);
                sendPan(EZConstants.EZPTZCommand.EZPTZCommandLeft, EZConstants.EZPTZAction.EZPTZActionSTOP);
            }
            return true;
        } else if (id == R.id.pan_right) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                vibeOn();
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_right);
                sendPan(EZConstants.EZPTZCommand.EZPTZCommandRight, EZConstants.EZPTZAction.EZPTZActionSTART);
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_normal);
                sendPan(EZConstants.EZPTZCommand.EZPTZCommandRight, EZConstants.EZPTZAction.EZPTZActionSTOP);
            }
            return true;
        } else if (id == R.id.pan_down) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                vibeOn();
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_down);
                sendPan(EZConstants.EZPTZCommand.EZPTZCommandDown, EZConstants.EZPTZAction.EZPTZActionSTART);
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                mPtzWrapper.setBackgroundResource(R.drawable.ptz_normal);
                sendPan(EZConstants.EZPTZCommand.EZPTZCommandDown, EZConstants.EZPTZAction.EZPTZActionSTOP);
            }
            return true;
        } else if (id == R.id.talk_btn || id == R.id.talk_btn_wrapper) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                mTalkDrawable.start();
                mEZPlayer.setVoiceTalkStatus(true);
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                mTalkDrawable.stop();
                mTalkDrawable.selectDrawable(0);
                mEZPlayer.setVoiceTalkStatus(false);
            }
            return true;
        }

        // Views not handled above fall back to the activity's own touch handling.
        return super.onTouchEvent(e);
    }

    /**
     * Keeps the sound button and the player's audio in step with mStatus and mListening. Without a
     * player, it only shows the disabled off state.
     */
    private void configureSoundToggle() {
        if (mEZPlayer == null) {
            mSoundToggle.setImageResource(R.drawable.volume_off);
            mSoundToggle.setEnabled(false);
            return;
        }

        // The button is enabled only while playing and when the camera reports a microphone. In
        // any other state, sound is forced closed.
        mSoundToggle.setEnabled(mIsMicOn.get() && mStatus == 3);
        if (mStatus == 3) {
            if (mListening.get()) {
                mSoundToggle.setImageResource(R.drawable.volume_high);
                mEZPlayer.openSound();
            } else {
                mSoundToggle.setImageResource(R.drawable.volume_off);
                mEZPlayer.closeSound();
            }
        } else {
            mSoundToggle.setImageResource(R.drawable.volume_off);
            mEZPlayer.closeSound();
        }
    }

    /**
     * Handles the status messages posted by the EZViz player.
     *
     * @param msg the message
     * @return true if the event is consumed
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Messages that arrive after the activity starts finishing are ignored.
        if (isFinishing())
            return false;

        switch (msg.what) {
            case 102:
                // Playback started.
                mLiveStartTrace.stop();
                handlePlaySuccess();
                break;
            case 103:
                // Playback failed.
                handlePlayFail();
                break;
            case 113:
                // Voice talk started.
                CoordinatorLayout.LayoutParams params =
                        new CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT,
                                mControlsArea.getHeight());
                // The talk sheet is sized to the controls area and expanded. For full duplex, the
                // shared sheet callback then turns voice on.
                params.setBehavior(mTalkBehavior);
                mTalkSheet.setLayoutParams(params);
                mTalkBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Communication mode is kept while the talk session is open and is returned to
                // normal on message 115.
                mAudioMan.setMode(AudioManager.MODE_IN_COMMUNICATION);
                break;
            case 114:
                // Voice talk failed to start.
                Snackbar snackbar = StyledSnackbar.make(mPlayerView, R.string.voice_session_failed, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.retry, v -> mTalkListen.performClick());
                snackbar.show();
                break;
            case 115:
                // Voice talk stopped.
                mAudioMan.setMode(AudioManager.MODE_NORMAL);
                break;
            case 124:
                // Pan/tilt command failed.
                StyledSnackbar.make(mPlayerView, R.string.pan_tilt_fail, Snackbar.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage also see every message.
        return false;
    }

    @Override
    void handleNetworkChange() {
        // Discovery and P2P are reset and playback is stopped. If the user still wants play, the
        // status shows connecting with the stop icon.
        mDiscoverTask.cancel(true);
        mDiscoverTask.reset();
        EZGlobalSDK.enableP2P(false);
        stopPlaying();
        if (mShouldRestart.get()) {
            mPlayerStatus.setText(R.string.connecting);
            mPlayerStatus.setVisibility(View.VISIBLE);
            mPlayToggle.setImageResource(R.drawable.exo_icon_stop);
        }

        // setupPlayer reuses or creates the player and sets the verify code, and the reconnect
        // runner resumes play after 1500 ms.
        if (App.isConnected()) {
            setupPlayer();
            mReconnectRunner.executeSingular(1500L);
        }
    }

    private void handlePlayFail() {
        mPlayerStatus.setVisibility(View.VISIBLE);
        mPlayerStatus.setText(R.string.connection_failed);
        // stopPlaying resets the controls and sets mStatus to 2, which lets a later maybeResume
        // start again.
        stopPlaying();
    }

    private void handlePlaySuccess() {
        // The ticker starts and mStatus becomes 3 before configureSoundToggle runs, because that
        // method opens sound only in state 3.
        mFlowRunner.execute();
        mStatus = 3;
        mPlayerStatus.setVisibility(View.GONE);
        mVideoLevelBtn.setEnabled(true);
        mPanTilt.setEnabled(true);
        mFlipImage.setEnabled(true);
        mMirrorImage.setEnabled(true);
        mTalkListen.setEnabled(true);
        mCapture.setEnabled(true);
        mRecord.setEnabled(true);
        // Sound is switched on at every successful start, whatever the user chose before.
        mListening.set(true);
        if (mEZPlayer != null)
            mEZPlayer.openSound();
        configureSoundToggle();

        // Entry 0 of the capability map caps the level on a metered connection. On an unmetered
        // one, a level equal to entry 0 is moved to entry 1. Example with [0,1,2]: metered at
        // level 2 drops to 0, and unmetered at level 0 rises to 1. An empty map skips both steps
        // and the online update.
        Integer maxLevel = sVidCapMap.get(0);
        if (maxLevel == null)
            // Video capabilities are not known yet.
            return;

        if (App.isOnMeteredConnection()) {
            if (mVideoLevel > maxLevel) {
                mVideoLevel = maxLevel;
                setVideoLevel();
                StyledSnackbar.make(mPlayerView, R.string.metered_network, Snackbar.LENGTH_LONG).show();
            }
        } else {
            Integer otherLevel = sVidCapMap.get(1);
            if (mVideoLevel == maxLevel && otherLevel != null) {
                mVideoLevel = otherLevel;
                setVideoLevel();
            }
        }

        // A successful start shows the camera is reachable, so both the cameras row and the
        // devices row under mDeviceId are marked online.
        ContentValues values = new ContentValues();
        values.put("online", true);
        ContentResolver resolver = getContentResolver();
        resolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
        values.clear();
        values.put("online", true);
        resolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), values, null, null);
        mIsOnline.set(true);
    }

    @Override
    void initData() {
        // Runs on the executor. It fetches device info by serial number, counts status 1 as
        // online, takes the video level of the first camera and writes both to the cameras row
        // under mSerialNumber. If the info is null or lists no cameras, the exception is only
        // logged and nothing is written, though mIsOnline has already been set.
        mTaskExecutor.execute(() -> {
            try {
                EZGlobalSDK sdk = EZGlobalSDK.getInstance();
                mDeviceInfo = sdk.getDeviceInfo(mSerialNumber);
                mIsOnline.set(mDeviceInfo != null && mDeviceInfo.getStatus() == 1);
                List<EZCameraInfo> cams = mDeviceInfo.getCameraInfoList();
                mVideoLevel = cams.get(0).getVideoLevel().getVideoLevel();
                ContentValues values = new ContentValues();
                values.put("online", mIsOnline.get());
                values.put("video_level", mVideoLevel);
                getContentResolver().update(Uri.withAppendedPath(CamerasTable.CONTENT_URI,
                        mSerialNumber), values, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    void maybeResume() {
        // Resumes only while the user wants play and no start is pending or running.
        if (!isFinishing() && mShouldRestart.get() && mStatus != 3 && mStatus != 1)
            startPlaying();
    }

    @Override
    void maybeValidateUser() {
        // When validation is required, play waits for biometrics or a password and resumes through
        // userValidated. Otherwise it starts here directly.
        if (Persistence.isValidationRequired()) {
            if (mBiometricCapable)
                useBiometrics();
            else
                showPasswordDialog(false);
        } else {
            Persistence.saveBackgroundTime(Persistence.TWO_WEEKS);
            // mStatus becomes 1 before startRealPlay so a second maybeResume cannot send another
            // request. The trace is started before the call, and its attributes are added after.
            if ((mStatus == 0 || mStatus == 4 || mStatus == 2) && mEZPlayer != null) {
                mStatus = 1;
                mLiveStartTrace.start();
                mEZPlayer.startRealPlay();
                mLiveStartTrace.putAttribute("device_id", mDeviceId);
                mLiveStartTrace.putAttribute("serial_number", mSerialNumber);
            }
            mPlayToggle.setImageResource(R.drawable.exo_icon_stop);
        }
    }

    private void sendPan(final EZConstants.EZPTZCommand command, final EZConstants.EZPTZAction action) {
        mTaskExecutor.execute(() -> {
            try {
                // Both numeric arguments are fixed at 1 for every move. Exceptions are only
                // logged, so the UI gets no feedback from this path.
                EZGlobalSDK.getInstance().controlPTZ(mSerialNumber, 1, command, action, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void setVideoLevel() {
        // Sends mVideoLevel to the camera on the executor. On success, the cameras row matching
        // the serial number stores it. On failure, the loader is restarted, so the stored level
        // replaces the unsent value in mVideoLevel.
        AsyncTask<Void, Void, Boolean> videoLevelTask = new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean success = false;
                try {
                    EZGlobalSDK sdk = EZGlobalSDK.getInstance();
                    success = sdk.setVideoLevel(mSerialNumber, 1, mVideoLevel);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (success) {
                    ContentValues values = new ContentValues();
                    values.put("video_level", mVideoLevel);
                    getContentResolver().update(CamerasTable.CONTENT_URI, values,
                            "serial_number = ?", new String[]{mSerialNumber});
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean bool) {
                if (!bool)
                    LoaderManager.getInstance(EzVizLivePlayerActivity.this).restartLoader(0, null,
                            EzVizLivePlayerActivity.this);
            }
        };
        videoLevelTask.execute(true);
    }

    @Override
    void setupPlayer() {
        // Polls every 250 ms until the SDK instance exists, blocking the calling thread in the
        // meantime.
        while (EZGlobalSDK.getInstance() == null)
            SystemClock.sleep(250);

        if (mEZPlayer == null) {
            EZGlobalSDK globalSDK = EZGlobalSDK.getInstance();
            // The player is created only when none exists. Its Handler routes status messages to
            // handleMessage, and the surface callback keeps it bound to the current surface.
            mEZPlayer = globalSDK.createPlayer(mSerialNumber, 1);
            //set Handler
            mEZPlayer.setHandler(new Handler(this));
            //set player for calling the api of player
            mEZPlayer.setSurfaceHold(mSurfaceHolder);
            mSurfaceHolder.addCallback(this);
        }

        // stopPlaying resets mStatus to 2, which maybeValidateUser accepts for a new start. The
        // verify code is set before any start.
        stopPlaying();
        mEZPlayer.setPlayVerifyCode(mKeyCode);
    }

    private void showVideoLevelDialog() {
        String[] vLevels = getResources().getStringArray(R.array.ezviz_video_level);
        // Options are built from map keys 0 to size-1 in order, so a dialog index is the same as a
        // capability position.
        CharSequence[] options = new CharSequence[sVidCapMap.size()];
        for (int i = 0; i < sVidCapMap.size(); i++) {
            options[i] = vLevels[sVidCapMap.get(i)];
        }
        // The first position whose level equals mVideoLevel is pre-checked; -1 leaves no item
        // checked.
        int selected = -1;
        for (Map.Entry<Integer, Integer> entry : sVidCapMap.entrySet()) {
            if (entry.getValue() == mVideoLevel) {
                selected = entry.getKey();
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_select_video_level_title);
        // Selecting only changes mVideoLevel. OK sends it with setVideoLevel, and Cancel restarts
        // the loader to restore the stored level.
        builder.setSingleChoiceItems(options, selected, (di, which) -> mVideoLevel = sVidCapMap.get(which));
        builder.setNegativeButton(android.R.string.cancel, (di, which) ->
                LoaderManager.getInstance(this).restartLoader(0, null, this));
        builder.setPositiveButton(android.R.string.ok, (di, which) -> setVideoLevel());
        builder.setOnCancelListener(dialogInterface -> setupUI());
        builder.setOnDismissListener(dialogInterface -> setupUI());
        // Kept in mAlert, and branding is applied once the dialog is shown.
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> {
            Branding brand = Branding.getInstance();
            brand.applyBranding(mAlert);
        });
        mAlert.show();
    }

    @Override
    void startPlaying() {
        // The reconnect runner is cancelled first, and an offline camera only gets the offline
        // text. mShouldRestart is set after maybeValidateUser, so a start deferred for validation
        // still resumes in userValidated.
        if (!App.isConnected()) {
            StyledSnackbar.make(mPlayerView, R.string.not_connected_to_service,
                    Snackbar.LENGTH_LONG).show();
            return;
        }

        mReconnectRunner.cancel();
        if (!mIsOnline.get()) {
            stopPlaying();
            mPlayerStatus.setText(R.string.offline);
            mPlayerStatus.setVisibility(View.VISIBLE);
            return;
        }
        mPlayerStatus.setText(R.string.connecting);
        mPlayerStatus.setVisibility(View.VISIBLE);
        maybeValidateUser();
        mShouldRestart.set(true);
    }

    @Override
    void stopPlaying() {
        // Pending reconnects and any recording end first. stopRealPlay is sent only when a start
        // is pending or running (mStatus 1 or 3), and the new mStatus 2 makes configureSoundToggle
        // close sound.
        mReconnectRunner.cancel();
        stopRecording();
        mPlayerStatus.setVisibility(View.GONE);
        if (mStatus == 1 || mStatus == 3) {
            if (mEZPlayer != null)
                mEZPlayer.stopRealPlay();
        }
        mStatus = 2;
        configureSoundToggle();
        mPlayToggle.setImageResource(R.drawable.exo_icon_play);
        mPanTilt.setEnabled(false);
        mFlipImage.setEnabled(false);
        mMirrorImage.setEnabled(false);
        mTalkListen.setEnabled(false);
        mCapture.setEnabled(false);
        mRecord.setEnabled(false);
        // Hiding the sheets fires the shared callback, which ends any talk session while a player
        // exists.
        mPanTiltBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mTalkBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        mFlowRunner.cancel();
        // Resets the rate label to the same format the ticker uses.
        mFlowRate.setText("0.00 kb/s");
    }

    @Override
    void stopRecording() {
        // The player may be null after onStop; the base bookkeeping runs either way.
        if (mEZPlayer != null)
            mEZPlayer.stopLocalRecord();
        super.stopRecording();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
        // Nothing to do here.
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // Binding the player on surface creation and unbinding it on destruction keeps it drawing
        // only to a live surface.
        if (mEZPlayer != null)
            mEZPlayer.setSurfaceHold(holder);
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        if (mEZPlayer != null)
            mEZPlayer.setSurfaceHold(null);
    }

    @Override
    void userValidated() {
        // After a successful check, play resumes under the same conditions maybeResume always
        // applies.
        super.userValidated();
        maybeResume();
    }
}
