/*
 * Plays one recorded camera clip with ExoPlayer, lets the user step to the previous or next clip
 * of the same device within one day, change the playback speed and download the clip. onNewIntent
 * stores the clip and device ids and restarts loader 0, which the base class handles. When loader
 * 0 finishes it starts loader 1, which reads the clip's URLs and start time; setupMedia then picks
 * a local copy or a network source. Loaders 2 and 3 then find the neighbouring clips and store
 * their ids as tags on the previous and next buttons. A previous or next tap copies that tag into
 * mClipId, clears mVideoUrl and runs loader 1 again. Downloads go through the system
 * DownloadManager, and mReceiver offers to open each one that completes.
 */
package com.telvilix.activities;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.material.snackbar.Snackbar;
import com.otaliastudios.zoom.ZoomSurfaceView;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.CameraViewHolder;
import com.telvilix.content.VideoClipsTable;
import com.telvilix.network.remote.SharedHttpClient;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as its own click handler, loader callback for loader ids 0 to 3, and listener for the
 * playback speed radio group.
 */
public class VideoPlayerActivity extends BasePlayerActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, RadioGroup.OnCheckedChangeListener {
    /**
     * Registered in onCreate and unregistered in onDestroy; for each completed download it shows a
     * snackbar that stays until dismissed and offers to open the file.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                // A missing id extra yields 0, which is treated as "no download" and ignored.
                long downloadId = intent.getLongExtra(
                        DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloadId == 0) {
                    return;
                }

                final Uri fileUri = mDlMan.getUriForDownloadedFile(downloadId);
                // Null when the download failed or is not one of this app's downloads.
                if (fileUri == null) {
                    return;
                }
                // The MIME type is paired with the URI so that the chooser lists apps able to open
                // that type.
                final String mimeType = mDlMan.getMimeTypeForDownloadedFile(downloadId);

                Snackbar snackbar = StyledSnackbar.make(mPlayerView, R.string.video_clip_download_success, Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.view_clip, view -> {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setDataAndType(fileUri, mimeType);
                    // Lets the chosen app read the content URI that DownloadManager returned.
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent chooserIntent = Intent.createChooser(viewIntent,
                            getString(R.string.view_clip));
                    startActivity(chooserIntent);
                });
                snackbar.show();
            }
        }
    };
    /**
     * Hidden once the clip is found on disk or a download has been enqueued.
     */
    private ImageView mDownload;
    private DownloadManager mDlMan;
    private ZoomSurfaceView mPlayerView;
    private CheckedTextView mAutoPlay;
    private ImageButton mPrevious;
    private TextView mPreviousLabel;
    private ImageButton mNext;
    private TextView mNextLabel;
    private LinearLayout mNewControls;
    /**
     * Id of the clip being shown; onClick replaces it with the id stored on the previous or next
     * button.
     */
    private String mClipId;
    /**
     * List position of the current clip; each previous or next step moves it by one and records it
     * in CameraViewHolder.sLastPlayedClip for the device.
     */
    private int mPosition;
    private ExoPlayer mExoPlayer;
    /**
     * Clip start time in epoch milliseconds, read by loader 1; it names the local file and bounds
     * the neighbour queries.
     */
    private long mStart;
    /**
     * Empty or null means loader 1 still has to read the clip row; when set, loader 1 only
     * refreshes the neighbours.
     */
    private String mVideoUrl;
    private String mDownloadUrl;
    /**
     * Local midnights around the first clip's start in mTimeZone, computed once; loaders 2 and 3
     * search only between them.
     */
    private long mMidnightThisMorning;
    private long mMidnightTonight;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.video_clip_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Picks the live player class from the serial number, passes the camera extras on and
        // finishes this screen, so Back does not return to the recording.
        if (item.getItemId() == R.id.live_view) {
            Intent intent;
            if (CameraUtils.isJSWCam(mSerialNumber)) {
                intent = new Intent(this, JSWLivePlayerActivity.class);
            } else {
                intent = new Intent(this, EzVizLivePlayerActivity.class);
            }
            intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
            intent.putExtra("EXTRA_CAMERA_SERIAL_NUMBER", mSerialNumber);
            intent.putExtra("EXTRA_CAMERA_KEY_CODE", mKeyCode);
            startActivity(intent);
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Plays a local copy only if two checks pass: a file exists under the public Movies directory
     * at getLocalFile's relative path, and a successful DownloadManager entry has exactly that
     * file URI as its local URI. For example, Movies/<app name>/<serial>/<formatted start>.mp4
     * must both exist and appear in the download list. Otherwise the clip streams with a bearer
     * token.
     */
    private void setupMedia() {
        boolean fileExists = false;

        Uri fileUri = null;
        Uri videoUrl = Uri.parse(mVideoUrl);
        // Without write permission the local check is skipped and the clip always streams.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // Check if existing file with same name has been downloaded there
            File sharedDir = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            File fileUrl = new File(sharedDir, getLocalFile().getPath());
            if (fileUrl.exists()) {
                fileUri = Uri.fromFile(fileUrl);
                String fileUriString = fileUri.toString();
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
                Cursor cursor = mDlMan.query(query);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            // fileExists is overwritten on every row, so it stays true only when
                            // the loop leaves through the break on a match.
                            fileExists = fileUriString.equals(cursor.getString(cursor
                                    .getColumnIndexOrThrow(
                                            DownloadManager.COLUMN_LOCAL_URI)));

                            if (fileExists) {
                                // The clip is already on disk, so the download button is removed.
                                mDownload.setVisibility(View.GONE);
                                break;
                            }
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
        }

        final BaseMediaSource mediaSource;
        if (fileExists) {
            DataSource.Factory dataSourceFactory = new FileDataSource.Factory();
            MediaItem mediaItem = new MediaItem.Builder().setUri(fileUri).build();

            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem);
        } else {
            // The access token is read once here and sent with every request this source makes.
            Map<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer "
                    + SharedHttpClient.getInstance().getToken().getAccessToken());

            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setDefaultRequestProperties(headers)
                    .setUserAgent(App.sUserAgent)
                    .setAllowCrossProtocolRedirects(true);

            MediaItem mediaItem = new MediaItem.Builder().setUri(videoUrl).build();

            // A URL ending in .m3u8 is played as HLS; chunkless preparation lets the player
            // prepare from the playlist without first fetching media segments. Any other URL is
            // read progressively.
            if (mVideoUrl.endsWith(".m3u8")) {
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory)
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(mediaItem);
            } else {
                mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(mediaItem);
            }
        }

        // The source must be set before prepare; play-when-ready makes playback start as soon as
        // buffering allows.
        mExoPlayer.setMediaSource(mediaSource);
        mExoPlayer.setPlayWhenReady(true);
        mExoPlayer.prepare();
    }

    /**
     * Saves the clip under Movies at the same relative path that setupMedia checks, so a finished
     * download is played locally next time. It is allowed on Wi-Fi and mobile data but not while
     * roaming, and it carries the same auth and User-Agent headers as streaming. Completion is
     * reported through mReceiver.
     */
    private void downloadFile() {
        File localFile = getLocalFile();

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mDownloadUrl));
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI |
                DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle(mCameraName);
        request.setDescription(localFile.getName());
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES,
                localFile.getPath());
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        request.setMimeType("video/mp4");
        request.allowScanningByMediaScanner();

        request.addRequestHeader("Authorization", "Bearer "
                + SharedHttpClient.getInstance().getToken().getAccessToken());
        request.addRequestHeader("User-Agent", App.sUserAgent);

        mDlMan.enqueue(request);

        // Hidden right away so the same clip cannot be enqueued twice from this screen.
        mDownload.setVisibility(View.GONE);
    }

    /**
     * Builds the relative path <app name>/<serial number>/<sFormatter of mStart>.mp4, which
     * callers resolve against the Movies directory. mStart must already be loaded, or the name
     * comes from time 0.
     */
    private File getLocalFile() {
        String filename = sFormatter.format(
                new Date(mStart)) + ".mp4";
        File parent = new File(getString(R.string.app_name));
        File subParent = new File(parent, mSerialNumber);
        return new File(subParent, filename);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may finish during its own onCreate; returning here leaves mExoPlayer
        // null, which onDestroy checks.
        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_video_player);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPlayerArea = findViewById(R.id.player_area);
        mPlayerView = findViewById(R.id.player);

        mNewControls = findViewById(R.id.new_controls);
        mPrevious = findViewById(R.id.prev_clip);
        mPreviousLabel = findViewById(R.id.prev_clip_label);
        mNext = findViewById(R.id.next_clip);
        mNextLabel = findViewById(R.id.next_clip_label);
        mAutoPlay = findViewById(R.id.auto_play);
        RadioGroup radios = findViewById(R.id.playback_speed);
        radios.setOnCheckedChangeListener(this);

        mControlsArea = findViewById(R.id.controls_area);
        mDownload = findViewById(R.id.download);
        mDlMan = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        mExoPlayer = new ExoPlayer.Builder(this).build();
        // At the end of a clip, if auto-play is checked and a next clip id is known, the next
        // button is clicked in code, so the switch takes the same path as a tap.
        mExoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (playbackState == Player.STATE_ENDED &&
                        mAutoPlay.isChecked() && mNext.getTag() != null) {
                    mNext.performClick();
                }
            }

            @Override
            public void onVideoSizeChanged(VideoSize size) {
                // Gives the zoom view the video's pixel size so it can scale the content.
                mPlayerView.setContentSize(size.width, size.height);
            }
        });
        mPlayerView.addCallback(new ZoomSurfaceView.Callback() {
            @Override
            public void onZoomSurfaceCreated(@NonNull ZoomSurfaceView view) {
                // The player renders into the zoom view's surface once that surface exists.
                mExoPlayer.setVideoSurface(view.getSurface());
            }

            @Override
            public void onZoomSurfaceDestroyed(@NonNull ZoomSurfaceView view) {
            }
        });
        // Checking the normal button fires onCheckedChanged, which sets speed 1.0; this only works
        // because the player is built above.
        radios.check(R.id.normal);

        PlayerControlView playerControls = findViewById(R.id.player_options);
        playerControls.setPlayer(mExoPlayer);
        // A negative timeout keeps the controls visible instead of hiding them automatically.
        playerControls.setShowTimeoutMs(-1);

        if (savedInstanceState != null) {
            // A restored URL makes loader 1 skip the clip query and only reload the neighbours.
            if (savedInstanceState.containsKey("url")) {
                mVideoUrl = savedInstanceState.getString("url");
                mDownloadUrl = savedInstanceState.getString("dlUrl");
            }

            getSupportActionBar().setTitle(mCameraName);
        }

        // Listens for every DownloadManager completion while this screen exists.
        registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        /*
          Steps to setting up a clip:
          1. Get clip and device id from extras
          2. Get URL for clip
          3. Get clip before this one (done in onLoadFinished)
          4. Get clip after this one (done in onLoadFinished)
         */
        onNewIntent(getIntent());
    }

    /**
     * Loader 0 is handled by the base class, loader 1 reads the current clip row, loader 2 finds
     * the previous clip, and any other id finds the next clip. Only clips with end_time > 0 are
     * returned as neighbours.
     */
    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        if (id == 0) {
            return super.onCreateLoader(0, bundle);
        } else if (id == 1) {
            return new CursorLoader(App.getInstance(),
                    Uri.withAppendedPath(VideoClipsTable.CONTENT_URI, mClipId),
                    new String[]{
                            "mediumUrl",
                            "start_time",
                            "download_url"
                    }, null, null, null);
        } else if (id == 2) {
            // Previous clip: the latest one on this device that starts before mStart and no
            // earlier than this morning's midnight. For a start at 14:30, a clip at 14:10 is found
            // but one from yesterday at 23:50 is not.
            return new CursorLoader(this, VideoClipsTable.CONTENT_URI, new String[]{
                    "_id"
            }, "device_id_fkey = ? AND " +
                    "start_time < ? AND " +
                    "start_time >= ? AND " +
                    "end_time > 0", new String[]{
                    mDeviceId,
                    String.valueOf(mStart),
                    String.valueOf(mMidnightThisMorning)
            }, "start_time DESC LIMIT 1");
        }

        // Next clip: the earliest one that starts after mStart and before tonight's midnight; this
        // covers loader id 3.
        return new CursorLoader(this, VideoClipsTable.CONTENT_URI, new String[]{
                "_id"
        }, "device_id_fkey = ? AND " +
                "start_time > ? AND " +
                "start_time < ? AND " +
                "end_time > 0", new String[]{
                mDeviceId,
                String.valueOf(mStart),
                String.valueOf(mMidnightTonight)
        }, "start_time LIMIT 1");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        int id = loader.getId();

        if (id == 0) {
            super.onLoadFinished(loader, cursor);

            // Loader 0's result chains into loader 1.
            LoaderManager.getInstance(this).initLoader(1, null, this);
        } else if (id == 1) {
            // Already got the URL, just need to re-fetch the next/prev ids
            if (!TextUtils.isEmpty(mVideoUrl)) {
                // Start loading the next/prev
                LoaderManager.getInstance(this).restartLoader(2, null, this);
                LoaderManager.getInstance(this).restartLoader(3, null, this);
                return;
            }

            // An empty result leaves everything unchanged, so no media is set up and the controls
            // stay hidden.
            if (cursor != null && cursor.moveToFirst()) {
                mStart = cursor.getLong(cursor.getColumnIndexOrThrow(
                        "start_time"));
                mVideoUrl = cursor.getString(cursor.getColumnIndexOrThrow(
                        "mediumUrl"));
                mDownloadUrl = cursor.getString(cursor.getColumnIndexOrThrow(
                        "download_url"));

                // Relative URLs are resolved against the content host
                if (!mVideoUrl.contains("://")) {
                    mVideoUrl = "https://content.video.example/" + mVideoUrl;
                }

                // If there is no separate download URL, the streaming URL is downloaded instead.
                if (TextUtils.isEmpty(mDownloadUrl)) {
                    mDownloadUrl = mVideoUrl;
                } else if (!mDownloadUrl.contains("://")) {
                    mDownloadUrl = "https://content.video.example/" + mDownloadUrl;
                }

                // Computed only while still zero, so the day window stays fixed to the first
                // clip's day as the user steps between clips. Example: a start of 14:30 gives
                // 00:00 that day, and tonight adds 86,400,000 ms.
                if (mMidnightThisMorning == 0) {
                    Calendar cal = Calendar.getInstance(mTimeZone);
                    cal.setTimeInMillis(mStart);
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);

                    mMidnightThisMorning = cal.getTimeInMillis();
                    mMidnightTonight = mMidnightThisMorning + 24 * 60 * 60 * 1000;
                }

                setupMedia();

                // Destroying loader 1 stops it from delivering again on content changes and
                // running setupMedia twice. It also lets onClick's initLoader(1) create a fresh
                // query.
                LoaderManager.getInstance(this).destroyLoader(1);

                // The previous and next controls appear only after a clip has loaded.
                mNewControls.setVisibility(View.VISIBLE);

                // Start loading the next/prev
                LoaderManager.getInstance(this).restartLoader(2, null, this);
                LoaderManager.getInstance(this).restartLoader(3, null, this);
            }
        } else if (id == 2) {
            if (cursor != null && cursor.moveToFirst()) {
                String clipId = cursor.getString(cursor
                        .getColumnIndexOrThrow("_id"));

                // onClick reads the neighbour's id from this tag.
                mPrevious.setTag(clipId);
                mPrevious.setEnabled(true);

                mPrevious.setVisibility(View.VISIBLE);
                mPreviousLabel.setVisibility(View.VISIBLE);
            } else {
                // A null tag also stops auto-play from advancing past the last clip of the day.
                mPrevious.setTag(null);

                mPrevious.setVisibility(View.INVISIBLE);
                mPreviousLabel.setVisibility(View.INVISIBLE);
            }
        } else if (id == 3) {
            if (cursor != null && cursor.moveToFirst()) {
                String clipId = cursor.getString(cursor
                        .getColumnIndexOrThrow("_id"));

                mNext.setTag(clipId);
                mNext.setEnabled(true);

                mNext.setVisibility(View.VISIBLE);
                mNextLabel.setVisibility(View.VISIBLE);
                // Auto-play is offered only when a next clip exists.
                mAutoPlay.setVisibility(View.VISIBLE);
            } else {
                mNext.setTag(null);

                mNext.setVisibility(View.INVISIBLE);
                mNextLabel.setVisibility(View.INVISIBLE);
                mAutoPlay.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    @Override
    protected void onNewIntent(Intent data) {
        super.onNewIntent(data);

        mClipId = data.getStringExtra("EXTRA_CLIP_ID");
        mDeviceId = data.getStringExtra("EXTRA_DEVICE_ID");
        mPosition = data.getIntExtra("position", 0);

        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    void setupUI() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        int buttonSpace = (int) (86.0f * metrics.density);

        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            show();

            if (mAspect == 4.0f / 3.0f) {
                height = metrics.heightPixels
                        - mStatusBarHeight - mActionBarHeight
                        - (int) (156.0f * metrics.density)
                        - buttonSpace;
                width = (int) (height / mAspect);
            } else {
                width = metrics.widthPixels;
                height = (int) (width * mAspect);
            }

            mControlsArea.setVisibility(View.VISIBLE);
        } else {
            hide();

            height = metrics.heightPixels - buttonSpace;
            width = (int) (height / mAspect);

            if (width > metrics.widthPixels) {
                width = metrics.widthPixels;
                height = (int) (width * mAspect);

                while (height > metrics.heightPixels - buttonSpace) {
                    width--;
                    height = (int) (width * mAspect);
                }
            }

            mControlsArea.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams layoutParams =
                (LinearLayout.LayoutParams) mPlayerArea.getLayoutParams();
        // The player area spans the full screen width, while the video view inside it gets the
        // computed width.
        layoutParams.width = metrics.widthPixels;
        layoutParams.height = height;

        RelativeLayout.LayoutParams videoViewParams =
                (RelativeLayout.LayoutParams) mPlayerView.getLayoutParams();
        videoViewParams.width = width;
        videoViewParams.height = height;

        // Re-lays out the area so the new sizes take effect.
        mPlayerArea.requestLayout();

        // Start zoomed out, then zoom in and lock the minimum zoom after short delays
        if (mAspect == 4.0f / 3.0f) {
            // For 4/3, playback starts at 0.75 zoom, animates to 1.25 after 500 ms, and locks 1.25
            // as the minimum at 1000 ms, after the animation.
            mPlayerView.setMinZoom(0.75f, 0);
            mPlayerView.zoomTo(0.75f, false);
            new HandledRunnable() {
                @Override
                public void run() {
                    mPlayerView.zoomTo(1.25f, true);
                }
            }.executeDelayed(500);
            new HandledRunnable() {
                @Override
                public void run() {
                    mPlayerView.setMinZoom(1.25f, 0);
                }
            }.executeDelayed(1000);
        } else {
            // Other ratios do the same from 0.9 to 1.0.
            mPlayerView.setMinZoom(0.9f, 0);
            mPlayerView.zoomTo(0.9f, false);
            new HandledRunnable() {
                @Override
                public void run() {
                    mPlayerView.zoomTo(1.0f, true);
                }
            }.executeDelayed(500);
            new HandledRunnable() {
                @Override
                public void run() {
                    mPlayerView.setMinZoom(1.0f, 0);
                }
            }.executeDelayed(1000);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreate restores these so loader 1 can skip the clip query.
        outState.putString("url", mVideoUrl);
        outState.putString("dlUrl", mDownloadUrl);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // When the validate-on-resume setting is on, the screen is closed on stop rather than
        // paused.
        if (Persistence.getValidateOnResume()) {
            finish();
        } else {
            mExoPlayer.pause();
        }
    }

    @Override
    public void onPause() {
        // Playback is stopped before the base class pauses.
        mExoPlayer.stop();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The player and receiver exist only when onCreate ran to completion.
        if (mExoPlayer != null) {
            mExoPlayer.release();

            // Paired with the registerReceiver call in onCreate.
            unregisterReceiver(mReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.download) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                downloadFile();
            } else {
                maybeGetSdCardPermission(mDownload);
            }
        } else if (id == R.id.auto_play) {
            mAutoPlay.toggle();
        } else if (id == R.id.prev_clip || id == R.id.next_clip) {
            if (id == R.id.prev_clip) {
                // The prefix decrement stores the new value; position 3 becomes and is stored as
                // 2.
                CameraViewHolder.sLastPlayedClip.put(mDeviceId, --mPosition);
            } else {
                CameraViewHolder.sLastPlayedClip.put(mDeviceId, ++mPosition);
            }

            mClipId = (String) v.getTag();

            // Disabling both buttons and clearing the next tag stops repeated taps and auto-play
            // while the new clip loads; loaders 2 and 3 enable them again.
            mPrevious.setEnabled(false);
            mNext.setEnabled(false);
            mNext.setTag(null);
            mExoPlayer.stop();
            // Clearing the URL makes loader 1 read the new clip row instead of only refreshing the
            // neighbours.
            mVideoUrl = null;

            // initLoader creates a fresh query because loader 1 was destroyed after its last load.
            LoaderManager.getInstance(this).initLoader(1, null, this);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        PlaybackParameters params;
        if (checkedId == R.id.octo_time) {
            params = new PlaybackParameters(8.0f);
        } else if (checkedId == R.id.quad_time) {
            params = new PlaybackParameters(4.0f);
        } else if (checkedId == R.id.double_time) {
            params = new PlaybackParameters(2.0f);
        } else {
            params = new PlaybackParameters(1.0f);
        }

        mExoPlayer.setPlaybackParameters(params);
    }
}
