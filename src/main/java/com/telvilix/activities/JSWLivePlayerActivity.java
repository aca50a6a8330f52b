/*
 * Runs a live-view screen for one P2P camera on top of BaseLivePlayerActivity. setupPlayer looks
 * up the shared JswP2PCamera by serial number and registers listeners. When the loader delivers
 * the camera's row, onLoadFinished reads its mic, PTZ and hardware settings and schedules
 * mReconnectRunner. After authorization the runner or the status callback calls maybeResume and
 * then startPlaying. Replies from the camera set the orientation flags, the quality label and
 * saved snapshots. Most methods dereference mCamera without a null check, so setupPlayer must have
 * run before playback, clicks or touches reach the camera.
 */
package com.telvilix.activities;

import android.Manifest.permission;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback;
import com.google.android.material.snackbar.Snackbar;
import com.norromex.globol.Constant;
import com.norromex.module.JswP2PCamera;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.listeners.JSWCameraResponseListener;
import com.telvilix.listeners.SimpleCameraResponseListener;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.StyledSnackbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Fills the base class's player hooks with calls on one JswP2PCamera. The flags are atomic because
 * the listener sends its UI work back through runOnUiThread and post, and the pan loop runs on
 * mTaskExecutor.
 */
public class JSWLivePlayerActivity extends BaseLivePlayerActivity {
	private static final String TAG = JSWLivePlayerActivity.class.getSimpleName();

	/**
	 * Together with mIsMirrored, this holds the orientation the camera last reported: flipped
	 * means vertical and mirrored means horizontal. The flip and mirror handlers read both to
	 * choose the next orientation to send.
	 */
	private final AtomicBoolean mIsFlipped = new AtomicBoolean();
	private final AtomicBoolean mIsMirrored = new AtomicBoolean();
	/**
	 * Keeps the loop in sendPan running. ACTION_DOWN sets it and ACTION_UP clears it, which ends
	 * the loop with a zero-speed command.
	 */
	private final AtomicBoolean mPTControl = new AtomicBoolean();
	/**
	 * Marks a pending capture. The listener clears it with getAndSet, so only the first snapshot
	 * reply after a click is saved and replies with nothing pending are dropped.
	 */
	private final AtomicBoolean mSnapshot = new AtomicBoolean();
	/**
	 * Null until setupPlayer assigns the shared instance for mSerialNumber.
	 */
	private JswP2PCamera mCamera;
	/**
	 * Registered in setupPlayer and removed in onDestroy.
	 */
	private final SimpleCameraResponseListener mListener = new SimpleCameraResponseListener() {

		@Override
		public void onP2PDeviceIOCommand(String did, int type, String message, Object obj) {
			// Empty messages, text that isn't a JSON object and objects with no keys all return
			// early, so the switch only sees JSON objects that carry at least one field.
			if (TextUtils.isEmpty(message)) return;
			JSONObject messageJson = null;
			try {
				messageJson = new JSONObject(message);
			} catch (Exception ignored) {}
			if (messageJson == null) return;
			if (!messageJson.keys()
							.hasNext()) {
				return;
			}
			switch (type) {
				// Video parameters.
				case Constant.RESP_VideoParam:
					String qualityInfo = messageJson.optString("video_quality");
					final JswP2PCamera.VideoQuality quality = JswP2PCamera.VideoQuality.getQualityFromValue(qualityInfo);
					// mVideoLevel is later used as an index into R.array.jsw_video_level, so the
					// quality's int value must stay within that array.
					mVideoLevel = quality.getIntValue();

					String flip = messageJson.optString("video_flip");
					final JswP2PCamera.VideoOrientation orientation = JswP2PCamera.VideoOrientation.getOrientationFromValue(flip);
					// Each orientation sets both flags, and any value not listed clears both. For
					// example, FLIP_HORIZONTALLY gives flipped false and mirrored true.
					switch (orientation) {
						case FLIP_BOTH:
							mIsFlipped.set(true);
							mIsMirrored.set(true);
							break;
						case FLIP_HORIZONTALLY:
							mIsFlipped.set(false);
							mIsMirrored.set(true);
							break;
						case FLIP_VERTICALLY:
							mIsFlipped.set(true);
							mIsMirrored.set(false);
							break;
						default:
							mIsFlipped.set(false);
							mIsMirrored.set(false);
							break;
					}
					// This reply is what re-enables the level, mirror and flip buttons that
					// stopPlaying and the flip and mirror clicks disable.
					runOnUiThread(() -> {
						mFlowRate.setText(quality.getRateString());
						Resources resources = getResources();
						String[] options = resources.getStringArray(R.array.jsw_video_level);
						mVideoLevelBtn.setText(options[mVideoLevel]);
						mVideoLevelBtn.setEnabled(true);
						mMirrorImage.setEnabled(true);
						mFlipImage.setEnabled(true);
					});
					break;

				// Snapshot data.
				case Constant.RESP_ListEventSnapshot:
					if (mSnapshot.getAndSet(false)) {
						if (obj != null) {
							// For this reply type the payload is taken to be the raw image bytes,
							// which are decoded here and saved in the background.
							byte[] b = (byte[]) obj;
							final Bitmap image = BitmapFactory.decodeByteArray(b, 0, b.length);
							saveImage(image);
						}
					}
					break;
				default:
					break;
			}
		}

		@Override
		public void onP2PDeviceStatus(String did, int status) {
			// Once authorized, playback resumes through the player view's queue, but only if the
			// user still wants it.
			if (status == Constant.CONN_INFO_AUTHORIZE_SUCCESSFUL) {
				mPlayerView.post(() -> {
					maybeResume();
				});
			}
		}
	};

	/**
	 * Sets the sound button and the camera audio. With no camera or no live view, the button is
	 * disabled and shows volume_off. Otherwise the button is enabled only when the mic is on, and
	 * audio is on only when both mListening and the mic are on. For example, with the mic on and
	 * listening false, the button is enabled, shows volume_off and sends setAudioEnable(false, 0).
	 */
	private void configureSoundToggle() {
		if (mCamera == null || !mCamera.isInLiveView()) {
			mSoundToggle.setImageResource(R.drawable.volume_off);
			mSoundToggle.setEnabled(false);
			return;
		}
		mSoundToggle.setEnabled(mIsMicOn.get() && mCamera.isInLiveView());

		if (mCamera.isInLiveView()) {
			if (mListening.get() && mIsMicOn.get()) {
				mSoundToggle.setImageResource(R.drawable.volume_high);
				mCamera.setAudioEnable(true, 0);
			} else {
				mSoundToggle.setImageResource(R.drawable.volume_off);
				mCamera.setAudioEnable(false, 0);
			}
		}
	}

  @Override
	void handleNetworkChange() {
		stopPlaying();
		mCamera.disconnect();
		setupPlayer();
		if (mShouldRestart.get()) {
			mPlayerStatus.setText(R.string.connecting);
			mPlayerStatus.setVisibility(View.VISIBLE);
			mPlayToggle.setImageResource(R.drawable.exo_icon_stop);
		}
		if (App.isConnected()) {
			// A successful authorization after this connect reaches onP2PDeviceStatus, which calls
			// maybeResume.
			mCamera.connect(mKeyCode);
		}
	}

  @Override
	void initData() {
		//Not Used
	}

  @Override
	void maybeResume() {
		if (!isFinishing() && mShouldRestart.get()) {
			startPlaying();
		}
	}

  @Override
	public void onClick(View v) {
		// If we're not connected, warn the user.
		if (!App.isConnected()) {
			StyledSnackbar.make(mPlayerView, R.string.not_connected_to_service, Snackbar.LENGTH_LONG)
						  .show();
			return;
		}

		int id = v.getId();
		if (id == R.id.player_toggle) {
			// mShouldRestart also acts as the play state. If it was set, it is cleared and
			// playback stops; otherwise it is set and playback starts.
			if (mShouldRestart.getAndSet(false)) {
				stopPlaying();
			} else {
				mShouldRestart.set(true);
				startPlaying();
			}
		} else if (id == R.id.sound_toggle) {
			// Inverts the listening choice; configureSoundToggle then applies it to the camera
			// audio.
			mListening.set(!mListening.get());
			configureSoundToggle();
		} else if (id == R.id.video_level) {
			showVideoLevelDialog();
		} else if (id == R.id.pan_tilt) {
			// The sheet gets the controls area's current height. The behavior is set on the new
			// params object because a fresh LayoutParams carries no behavior.
			CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mControlsArea.getHeight());
			params.setBehavior(mPanTiltBehavior);
			mPanTiltSheet.setLayoutParams(params);
			mPanTiltBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		} else if (id == R.id.flipImage) {
			// Both buttons are disabled before the null and login checks, so if the camera isn't
			// logged in they stay disabled until a video-parameters reply arrives.
			mFlipImage.setEnabled(false);
			mMirrorImage.setEnabled(false);
			StyledSnackbar.make(mFlipImage, R.string.flipping_image, Snackbar.LENGTH_SHORT)
						  .show();

			if (mCamera == null) return;
			if (!mCamera.isLoggedIn()) return;
			// The new orientation keeps the current mirror state and inverts the vertical flip.
			// Both buttons stay disabled until a video-parameters reply re-enables them.
			if (mIsMirrored.get()) {
				if (mIsFlipped.get()) {
					mIsFlipped.set(false);
					mCamera.setVideoOrientation(JswP2PCamera.VideoOrientation.FLIP_HORIZONTALLY);
				} else {
					mCamera.setVideoOrientation(JswP2PCamera.VideoOrientation.FLIP_BOTH);
				}
			} else {
				if (mIsFlipped.get()) {
					mIsFlipped.set(false);
					mCamera.setVideoOrientation(JswP2PCamera.VideoOrientation.NORMAL);
				} else {
					mIsFlipped.set(true);
					mCamera.setVideoOrientation(JswP2PCamera.VideoOrientation.FLIP_VERTICALLY);
				}
			}
		} else if (id == R.id.mirrorImage) {
			mFlipImage.setEnabled(false);
			mMirrorImage.setEnabled(false);
			StyledSnackbar.make(mFlipImage, R.string.mirroring_image, Snackbar.LENGTH_SHORT)
						  .show();

			if (mCamera == null) return;
			if (!mCamera.isLoggedIn()) return;
			// The horizontal counterpart of the flip case: it keeps the current flip state and
			// inverts mirroring. For example, flipped and mirrored sends FLIP_VERTICALLY.
			if (mIsFlipped.get()) {
				if (mIsMirrored.get()) {
					mIsMirrored.set(false);
					mCamera.setVideoOrientation(JswP2PCamera.VideoOrientation.FLIP_VERTICALLY);
				} else {
					mCamera.setVideoOrientation(JswP2PCamera.VideoOrientation.FLIP_BOTH);
				}
			} else {
				if (mIsMirrored.get()) {
					mIsMirrored.set(false);
					mCamera.setVideoOrientation(JswP2PCamera.VideoOrientation.NORMAL);
				} else {
					mIsMirrored.set(true);
					mCamera.setVideoOrientation(JswP2PCamera.VideoOrientation.FLIP_HORIZONTALLY);
				}
			}
		} else if (id == R.id.capture) {
			// Below Android 11, writing into the public Pictures directory needs
			// WRITE_EXTERNAL_STORAGE, so the permission flow runs first with mCapture. From
			// Android 11 on, this check is skipped.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				maybeGetSdCardPermission(mCapture);
			} else {
				// The flag is set before the request so that the reply finds it already set.
				mSnapshot.set(true);
				mCamera.getSnapShot();
			}
		} else if (id == R.id.talk_listen) {
			// Check for permissions.
			if (ContextCompat.checkSelfPermission(this, permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
				CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mControlsArea.getHeight());
				params.setBehavior(mTalkBehavior);
				mTalkSheet.setLayoutParams(params);
				mTalkBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
				// Switches audio to communication mode while the talk sheet is open.
				mAudioMan.setMode(AudioManager.MODE_IN_COMMUNICATION);
			} else {
				maybeGetMicrophonePermission(mTalkListen);
			}
		}
	}

  @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Nothing is wired up if the base onCreate has already decided to finish.
		if (isFinishing()) return;

		// Stop talking when a bottom sheet is collapsed or hidden.
		BottomSheetCallback callback = new BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View view, int newState) {
				if (mCamera == null) return;

				if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
					final BottomSheetBehavior behavior = BottomSheetBehavior.from(view);
					// A zero peek height makes the collapsed sheet take no visible space.
					behavior.setPeekHeight(0);
					mTalkDrawable.stop();
					mTalkDrawable.selectDrawable(0);
					// Collapsing or hiding a sheet both stop the intercom and animation and
					// restore listening to the mic setting.
					mCamera.stopInterCom(0);
					mListening.set(mIsMicOn.get());
					configureSoundToggle();
				} else if (newState == BottomSheetBehavior.STATE_HIDDEN) {
					mTalkDrawable.stop();
					mTalkDrawable.selectDrawable(0);
					mCamera.stopInterCom(0);
					mListening.set(mIsMicOn.get());
					configureSoundToggle();
				}
			}

			@Override
			public void onSlide(@NonNull View view, float slideOffset) {
			}
		};
		// One callback serves both sheets, so closing the pan-tilt sheet also stops the intercom.
		mPanTiltBehavior.addBottomSheetCallback(callback);
		mTalkBehavior.addBottomSheetCallback(callback);

		final Toolbar talkBar = findViewById(R.id.talkbar);
		talkBar.setSubtitle(R.string.half_duplex);
		// Touches on the talk button and its wrapper are handled in onTouch.
		mTalkButtonWrapper.setOnTouchListener(this);
		mTalkButton.setOnTouchListener(this);

		mRecord.setVisibility(View.GONE);

		// Setup networking callbacks.
		mReconnectRunner = new HandledRunnable() {
			@Override
			public void run() {
				if (!App.isConnected()) return;
				maybeResume();
			}
		};
	}

  @Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
		super.onLoadFinished(loader, data);
		// Only the first row is read. A null or empty cursor changes nothing and schedules no
		// resume.
		if (data != null && data.moveToFirst()) {
			final boolean sleepMode = data.getInt(data.getColumnIndexOrThrow("sleep_mode")) == 1;
			// A camera in sleep mode ends the screen before any other setting is applied.
			if (sleepMode) {
				finish();
				return;
			}

			// Get the microphone status.
			mIsMicOn.set(data.getInt(data.getColumnIndexOrThrow("microphone")) == 1);

			// Get the supports_ptz status.
			mSupportsPTZ.set(data.getInt(data.getColumnIndexOrThrow("supports_ptz")) == 1);

			mHardwareId = data.getString(data.getColumnIndexOrThrow("hardware_id"));
			// Button visibility is decided by hardware-id prefix: one prefix hides talk, another
			// shows pan-tilt. mSupportsPTZ is stored but not used for this choice.
			if (mHardwareId.startsWith("CAM-OD-JS1")) {
				mTalkListen.setVisibility(View.GONE);
			} else {
				mTalkListen.setVisibility(View.VISIBLE);
			}

			if (mHardwareId.startsWith("CAM-360-JS1")) {
				mPanTilt.setVisibility(View.VISIBLE);
			} else {
				mPanTilt.setVisibility(View.GONE);
			}
			mReconnectRunner.executeSingular(2500);
		}
	}

  @Override
	public boolean onMenuItemClick(MenuItem item) {
		// Hiding both sheets also triggers the sheet callback, which stops the intercom.
		if (item.getItemId() == R.id.close) {
			mPanTiltBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
			mTalkBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
			return true;
		}
		return false;
	}

  @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (isFinishing()) return;
		// Re-runs loader 0 with this activity as its callbacks, so onLoadFinished applies the
		// loaded row again.
		LoaderManager.getInstance(this)
					 .restartLoader(0, null, this);
	}

  @Override
	protected void onDestroy() {
		// The camera is shared and outlives this screen, so this screen's listener leaves it.
		if (mCamera != null) {
			mCamera.removeCameraListener(mListener);
		}
		super.onDestroy();
	}

  @Override
	protected void onStop() {
		// stopPlaying leaves mShouldRestart as it was.
		stopPlaying();
		super.onStop();
	}

  @Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Vibration ends on release before the connectivity check, so it stops even when offline.
		if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			vibeOff();
		}
		if (!App.isConnected()) {
			StyledSnackbar.make(mPlayerView, R.string.not_connected_to_service, Snackbar.LENGTH_LONG)
						  .show();
			// Offline touches show the warning and fall through to the activity's own
			// onTouchEvent.
			return super.onTouchEvent(motionEvent);
		}

		int id = view.getId();
		if (id == R.id.pan_up) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				vibeOn();
				mPtzWrapper.setBackgroundResource(R.drawable.ptz_up);
				// Only pan-up sets the flag here; the other directions rely on sendPan setting it
				// before its task starts.
				mPTControl.set(true);
				sendPan(JswP2PCamera.PanTiltDirection.UP);
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				mPtzWrapper.setBackgroundResource(R.drawable.ptz_normal);
				mPTControl.set(false);
			}
		} else if (id == R.id.pan_left) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				vibeOn();
				mPtzWrapper.setBackgroundResource(R.drawable.ptz_left);
				sendPan(JswP2PCamera.PanTiltDirection.LEFT);
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				mPtzWrapper.setBackgroundResource(R.drawable.ptz_normal);
				mPTControl.set(false);
			}
		} else if (id == R.id.pan_right) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				vibeOn();
				mPtzWrapper.setBackgroundResource(R.drawable.ptz_right);
				sendPan(JswP2PCamera.PanTiltDirection.RIGHT);
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				mPtzWrapper.setBackgroundResource(R.drawable.ptz_normal);
				mPTControl.set(false);
			}
		} else if (id == R.id.pan_down) {
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				vibeOn();
				mPtzWrapper.setBackgroundResource(R.drawable.ptz_down);
				sendPan(JswP2PCamera.PanTiltDirection.DOWN);
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				mPtzWrapper.setBackgroundResource(R.drawable.ptz_normal);
				mPTControl.set(false);
			}
		} else if (id == R.id.talk_btn || id == R.id.talk_btn_wrapper) {
			// Pressing starts the intercom and its animation. Releasing stops both and resets the
			// drawable to its first frame.
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				mTalkDrawable.start();
				mCamera.startInterCom(0);
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				mTalkDrawable.stop();
				mTalkDrawable.selectDrawable(0);
				mCamera.stopInterCom(0);
			}
		} else {
			return super.onTouchEvent(motionEvent);
		}
		// Returning true consumes the event, so the later ACTION_UP for the same press is
		// delivered here.
		return true;
	}

	/**
	 * Writes the bitmap on mTaskExecutor and reports the result on the UI thread. On success a
	 * media scan supplies the content URI; a null URI, or a failed write, shows an indefinite
	 * snackbar whose retry clicks capture again.
	 */
	private void saveImage(final Bitmap bitmap) {
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			private File mFile;

			@Override
			protected Boolean doInBackground(Void... params) {
				// The file is saved to Pictures/<app name>/<camera name>/<timestamp>.png. If
				// mkdirs fails, the stream open throws and the task returns false.
				final String name = BasePlayerActivity.sFormatter.format(new Date(System.currentTimeMillis())) + ".png";
				mFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				//noinspection ConstantConditions
				mFile = new File(mFile, getString(R.string.app_name));
				mFile = new File(mFile, mCameraName);
				//noinspection ResultOfMethodCallIgnored
				mFile.mkdirs();
				mFile = new File(mFile, name);

				try (FileOutputStream fos = new FileOutputStream(mFile)) {
					// PNG is lossless, so the quality value of 100 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				if (success) {
					// The scan indexes the new file and returns its content URI, which the view
					// action opens.
					MediaScannerConnection.scanFile(JSWLivePlayerActivity.this, new String[] {
															mFile.getPath()
													},
													new String[] {
															"image/png"
													},
													(path, uri) -> {
														Snackbar snackbar;
														if (uri == null) {
															snackbar = StyledSnackbar.make(mPlayerView, R.string.capture_failed_to_save, Snackbar.LENGTH_INDEFINITE);
															snackbar.setAction(R.string.retry, view -> mCapture.performClick());
														} else {
															snackbar = StyledSnackbar.make(mPlayerView, R.string.image_capture_success, Snackbar.LENGTH_LONG);
															snackbar.setAction(R.string.view_image, view -> {
																final Intent intent = new Intent(Intent.ACTION_VIEW);
																intent.setDataAndType(uri, "image/png");
																// The read grant lets whichever viewer is chosen
																// open the content URI.
																intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
																final Intent chooser = Intent.createChooser(intent, getString(R.string.view_image));
																startActivity(chooser);
															});
														}
														snackbar.show();
													});
				} else {
					Snackbar snackbar = StyledSnackbar.make(mPlayerView, R.string.capture_failed, Snackbar.LENGTH_INDEFINITE);
					snackbar.setAction(R.string.retry, view -> mCapture.performClick());
					snackbar.show();
				}
			}
		}.execute(true);
	}

	/**
	 * Sends the direction at speed 5 every 50 ms until mPTControl is cleared, then sends speed 0.
	 * A one-second hold sends about 20 move commands and one stop. The flag is set on the calling
	 * thread before the task is queued. The loop holds one executor thread while the button is
	 * down.
	 */
	private void sendPan(final JswP2PCamera.PanTiltDirection direction) {
		mPTControl.set(true);
		mTaskExecutor.execute(() -> {
			while (mPTControl.get()) {
				mCamera.sendPanTiltControl(direction, 5);
				SystemClock.sleep(50);
			}
			mCamera.sendPanTiltControl(direction, 0);
		});
	}

	@Override
	void setupPlayer() {
		// Registers the shared response listener first and this screen's listener second;
		// onDestroy removes only the second.
		mCamera = JswP2PCamera.getJswCamera(mSerialNumber);
		mCamera.addCameraListener(JSWCameraResponseListener.getInstance());
		mCamera.addCameraListener(mListener);
	}

	/**
	 * Choosing an item only changes mVideoLevel locally, and OK sends it to the camera. Cancel
	 * asks the camera for its parameters again so the reply resets the level and label. Dismissal
	 * or cancellation calls setupUI. The first item is preselected unless mVideoLevel equals 2.
	 */
	private void showVideoLevelDialog() {
		final String[] items = {
				getString(R.string.video_level_high), getString(R.string.video_level_low)
		};
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_select_video_level_title);
		builder.setSingleChoiceItems(
				items,
				mVideoLevel == 2 ? 1 : 0,
				(dialog, item) -> {
					if (item == 0) {
						mVideoLevel = JswP2PCamera.VideoQuality.HIGH.getIntValue();
					} else {
						mVideoLevel = JswP2PCamera.VideoQuality.LOW.getIntValue();
					}
				});
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
			// When the user cancels, requery the quality.
			mCamera.getVideoParameters();
		});
		builder.setPositiveButton(
				android.R.string.ok,
				(dialog, which) -> {
					mCamera.setVideoQuality(JswP2PCamera.VideoQuality.getQualityFromValue(mVideoLevel));
				});

		builder.setOnCancelListener(dialog -> setupUI());

		builder.setOnDismissListener(dialog -> setupUI());

		mAlert = builder.create();
		// Branding is applied in the show listener, after the dialog's views exist.
		mAlert.setOnShowListener(dialog -> Branding.getInstance()
												   .applyBranding(mAlert));
		mAlert.show();
	}

  @Override
	void startPlaying() {
		// If the camera is already connecting or streaming, pending retries are cancelled and
		// nothing restarts.
		if (mCamera.isConnecting() || mCamera.isInLiveView()) {
			mReconnectRunner.cancel();
			return;
		}

		// Wait for the surface view to be ready without blocking the UI thread.
		if (!mSurfaceHolder.getSurface().isValid()) {
			// Checks again in 100 ms instead of blocking the thread.
			mReconnectRunner.executeSingular(100);
			return;
		}

		// The reply to this query re-enables the flip, mirror and level buttons and fills the rate
		// label.
		mCamera.getVideoParameters();
		mCamera.getVideoBrightness();

		mPlayToggle.setImageResource(R.drawable.exo_icon_stop);
		mPlayerStatus.setVisibility(View.GONE);
		mPanTilt.setEnabled(true);
		mTalkListen.setEnabled(true);
		mCapture.setEnabled(true);
		mRecord.setEnabled(true);
		// Each start resets listening to the mic setting.
		mListening.set(mIsMicOn.get());

		// Each start picks the quality again: LOW with a notice on a metered network, HIGH
		// otherwise. This replaces any level chosen earlier in the dialog.
		if (App.isOnMeteredConnection()) {
			mCamera.setVideoQuality(JswP2PCamera.VideoQuality.LOW);
			StyledSnackbar.make(mPlayerView, R.string.metered_network, Snackbar.LENGTH_LONG).show();
		} else {
			mCamera.setVideoQuality(JswP2PCamera.VideoQuality.HIGH);
		}

		mCamera.startLiveView(mIsMicOn.get(), 0, mSurfaceHolder);

		configureSoundToggle();
	}

  @Override
	void stopPlaying() {
		// The runner is cancelled first so a pending retry can't restart the stream after this
		// stop.
		mReconnectRunner.cancel();
		stopRecording();
		mPlayerStatus.setVisibility(View.GONE);
		if (mCamera.isInLiveView()) mCamera.stopLiveView(0);
		// Since live view has ended, configureSoundToggle disables the sound button and shows
		// volume_off.
		mListening.set(false);
		configureSoundToggle();
		mPlayToggle.setImageResource(R.drawable.exo_icon_play);
		mPanTilt.setEnabled(false);
		mFlipImage.setEnabled(false);
		mMirrorImage.setEnabled(false);
		mVideoLevelBtn.setEnabled(false);
		mTalkListen.setEnabled(false);
		mCapture.setEnabled(false);
		mRecord.setEnabled(false);
		// The rate label only changes when a video-parameters reply arrives, so it is reset here by hand.
		mFlowRate.setText("0.00 kb/s");

		mPanTiltBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
		mTalkBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
	}
}
