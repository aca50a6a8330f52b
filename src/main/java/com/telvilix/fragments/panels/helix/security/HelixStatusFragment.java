package com.telvilix.fragments.panels.helix.security;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.BaseHelixActivity;
import com.telvilix.activities.DealerInfoActivity;
import com.telvilix.activities.HelixSettingsActivity;
import com.telvilix.activities.MainActivity;
import com.telvilix.activities.SystemEventsActivity;
import com.telvilix.activities.VirtualKeypadActivity;
import com.telvilix.adapters.ProtestingZonesCursorAdapter;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.BussType;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.network.remote.handlers.EventResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.users.HelixUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.util.EncryptionManager;
import com.telvilix.util.Features;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.Persistence;
import com.telvilix.util.SimpleReviewManager;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelixStatusFragment extends StatusFragment implements View.OnClickListener,
		HelixPinPadFragment.OnPinEntryListener {

	// Prevents navigating to the zone list more than once per alarm
	public static final AtomicBoolean sAlreadyNavigated = new AtomicBoolean();

	private static final SimpleDateFormat sDateFormat = new SimpleDateFormat("m:ss");

	static {
		sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private ImageView mAlarmIcon;
	private LinearLayout mAlarmRow;
	private TextView mAlarmTypeText;

	private AlertDialog mAlert;

	private boolean mArmNoEntryDelay;
	private boolean mArmSilent;
	private boolean mArmingProtest;
	private volatile CancelConfirmTask mCancelConfirmTask;
	private ImageButton mConfirmButton;

	private LinearLayout mConfirmButtonWrapper;

	private TextView mConfirmStatus;

	private ArmingLevel mCurrentArmingLevel;

	private TextView mDelayStatus;

	private ImageButton mDelayToggle;

	private boolean mDisarmSent;
	private Future<?> mFuture;

	private boolean mInEntryDelay;
	private boolean mInExitDelay;
	private int mLastDelayTime;
	private LinearLayout mArmingLevelsWrapper;
	private LinearLayout mLevel1Wrapper;
	private ImageButton mLevel1Button;
	private LinearLayout mLevel2Wrapper;
	private ImageButton mLevel2Button;
	private LinearLayout mLevel3Wrapper;
	private ImageButton mLevel3Button;
	private LinearLayout mLevel4Wrapper;
	private ImageButton mLevel4Button;
	private ProtestingZonesCursorAdapter mProtestAdapter;
	private SubPanelType mPanelType;
	private boolean mReadyToArm;
	private ArmingLevel mRequestedArmLevel;

	private ContentResolver mResolver;
	private Animation mShrinkPulse;
	private TextView mSoundStatus;
	private ImageButton mSoundToggle;
	private boolean mTimerRunning;
	private volatile AlertDialog mZoneAlert;
	private final AtomicBoolean mForceCancelConfirm = new AtomicBoolean();
	private boolean mHasInfoRunner;
	private final ConcurrentLinkedQueue<String> mInfoQueue = new ConcurrentLinkedQueue<String>();
	private HandledRunnable mInfoRowRunner;
	private final AtomicBoolean mShrinkPulseAnimating = new AtomicBoolean();
	private TextView mInfoText;
	private View mInfoTextRow;
	private View mInfoTextRowWrapper;
	private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();
	private final AtomicInteger mTimeRemaining = new AtomicInteger();
	private AlarmType mAlarmType = AlarmType.NO_ALARM;
	private BussType mBussType = BussType.NONE;
	private ImageView mTroublesChevron;

	/**
	 * Job for checking for a confirmation event after an alarm occurs and
	 * making the confirmation button visible when necessary and handling
	 * confirmations.
	 */
	private final Runnable mCancelConfirmRunner = new Runnable() {
		/**
		 * Number of times the confirmation check has been run. This is to
		 * prevent this job from running infinitely in the event of a panel
		 * error, network error or logic error in the job itself.
		 */
		private int mCounter;

		@Override
		public void run() {
			if (mCancelConfirmTask != null) {
				mCancelConfirmTask.execute(true);
			}
			mCancelConfirmTask = null;

			if (++mCounter >= 10) {
				mCounter = 0;
				return;
			}

			mConfirmButtonWrapper.postDelayed(this, 3000);
		}
	};

	/**
	 * Job for resetting the arming options of this panel
	 */
	private final Runnable mOptionsResetRunner = new Runnable() {
		@Override
		public void run() {
			ContentValues values = new ContentValues();
			values.put("arming_silent", false);
			values.put("arming_no_delay", false);
			mResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI,
				mDeviceId), values, null, null);
		}
	};

	/**
	 * Job for updating the delay timer on screen
	 */
	private final HandledRunnable mDelayTimerRunner = new HandledRunnable() {
		@Override
		public void run() {
			final int timeLeft = mTimeRemaining.getAndDecrement();

			if (timeLeft > 0) {
				if (isVisible()) {
					String formattedTimeRemaining = getFormattedTimeRemaining();
					String timeString = null;

					if (mInExitDelay) {
						timeString = getString(R.string.exit_delay_time, formattedTimeRemaining);
					} else if (mInEntryDelay) {
						timeString = getString(R.string.entry_delay_time, formattedTimeRemaining);
					}
					if (!TextUtils.isEmpty(timeString)) {
						mLine2.setText(timeString);
					}
				}

				executeDelayed(1000);
			} else {
				if (isVisible()) {
					mLine2.setText(null);
				}
				mTimerRunning = false;

				if (App.sDemoMode) {
					Demo.completeArmingSequence(mResolver);
				}
			}
		}
	};

	private boolean mBiometricCapable;
	private BiometricPrompt mBiometricPrompt;
	private boolean mBypassNotAllowed;
	private TextView mLevel1Text;
	private TextView mLevel2Text;
	private TextView mLevel3Text;
	private TextView mLevel4Text;

	/**
	 * Job for showing infoTextView text items. Displays one at a time for 2.5 sec
	 * then moves on to the next one in a continuous loop, until canceled
	 */
	private final HandledRunnable mInfoRunner = new HandledRunnable() {
		@Override
		public void run() {
			String current = null;
			if (mInfoQueue.isEmpty()) {
				// don't need to do anything
			} else if (mInfoQueue.size() == 1) {
				current = mInfoQueue.peek();
			} else {
				current = mInfoQueue.poll();
				if (!TextUtils.isEmpty(current)) {
					mInfoQueue.add(current);
				}
			}
			setInfoText(current);
			mHasInfoRunner = executeDelayed(2500);
		}
	};

	/**
	 * Receives local broadcasts about arming failures and alarm events for this panel.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");

			if (TextUtils.isEmpty(action) || TextUtils.isEmpty(deviceId)) {
				return;
			}
			if (!deviceId.equals(mDeviceId)) {
				// not for this panel
				return;
			}

			if (action.equals("ACTION_INVALID_ACCESS_CODE")) {
				mDisarmSent = false;
				if (!mHasInfoRunner) {
					mHasInfoRunner = mInfoRunner.executeSingular(500);
				}
				LoaderManager.getInstance(HelixStatusFragment.this).restartLoader(1, null, HelixStatusFragment.this);
				showInvalidAccessCode();
			} else if (action.equals("ACTION_PROTEST_OPEN_ZONES")) {
				// failed to arm because zones are open
				if (mRequestedArmLevel != ArmingLevel.LEVEL_1) {
					// force arm
					showForceArmDialog();
				}
			} else if (action.equals("ACTION_INVALID_USER_NUMBER")) {
				mDisarmSent = false;
				if (!mHasInfoRunner) {
					mHasInfoRunner = mInfoRunner.executeSingular(500);
				}
				LoaderManager.getInstance(HelixStatusFragment.this).restartLoader(1, null, HelixStatusFragment.this);
				showInvalidUserNumber();
			} else if (action.equals("ACTION_BYPASS_NOT_ALLOWED")) {
				showBypassNotAllowed();
			} else if (action.equals("ACTION_ALARM_CONFIRMED")) {
				maybeShowCancelConfirmArea();
			} else if (action.equals("ACTION_ALARM_EVENT_RECEIVED")) {
				// show the confirm area even without a matching alarm event
				mForceCancelConfirm.set(true);
				maybeShowCancelConfirmArea();
			}
		}
	};

	private void adjustArmingButtons() {

		mLevel1Button.setImageResource(ArmingLevel.LEVEL_1.getIconResourceId());
		if(mConfirmButtonWrapper.getVisibility() == View.VISIBLE) {
			mLevel1Text.setText(R.string.false_alarm);
		}else {
			mLevel1Text.setText(ArmingLevel.LEVEL_1.getButtonStringResourceId());
		}

		mLevel2Button.setImageResource(ArmingLevel.LEVEL_2.getIconResourceId());
		mLevel2Text.setText(ArmingLevel.LEVEL_2.getButtonStringResourceId());

		mLevel3Button.setImageResource(ArmingLevel.LEVEL_3.getIconResourceId());
		mLevel3Text.setText(ArmingLevel.LEVEL_3.getButtonStringResourceId());

		mLevel4Button.setImageResource(ArmingLevel.LEVEL_4.getIconResourceId());
		mLevel4Text.setText(ArmingLevel.LEVEL_4.getButtonStringResourceId());
	}

	/**
	 * Shows the arming option toggles allowed by the first shown arming level
	 * that makes either toggle visible.
	 */
	private void adjustArmingOptions() {
		mDelayToggle.setVisibility(View.GONE);
		mSoundToggle.setVisibility(View.GONE);
		for (ArmingLevel level : ArmingLevel.values()) {
			if (level.shouldHide()) continue;
			if (mDelayToggle.getVisibility() == View.VISIBLE || mSoundToggle.getVisibility() == View.VISIBLE)
				continue;
			if (level.allowsNoDelay()) mDelayToggle.setVisibility(View.VISIBLE);
			if (level.allowsArmSilent())	mSoundToggle.setVisibility(View.VISIBLE);
		}
	}


	private void checkForAlarms(Cursor cursor) {
		BaseHelixActivity activity = (BaseHelixActivity) getActivity();
		int backgroundColor;
		int statusBarColor;

		String alarmTypeValue = cursor.getString(cursor.getColumnIndexOrThrow("alarm_type"));
		AlarmType lastAlarm = mAlarmType;
		mAlarmType = AlarmType.getFromValue(alarmTypeValue);
		sInAlarm = mAlarmType != AlarmType.NO_ALARM;

		if (sInAlarm) {
			LoaderManager.getInstance(this).destroyLoader(4);
			LoaderManager.getInstance(this).restartLoader(5, null, this);

			mAlarmRow.setVisibility(View.VISIBLE);

			// Hide the delay toggle while alarming
			mDelayToggle.setVisibility(View.INVISIBLE);


			if (mAlarmType != lastAlarm
				&& AlarmType.NO_ALARM == lastAlarm) {
				Log.d("CancelConfirm", "Initial helix alarm indication.");
				maybeShowCancelConfirmArea();
			}

			backgroundColor = getResources().getColor(R.color.alarm_color);
			statusBarColor = getResources().getColor(R.color.alarm_color_sys_bar);
			activity.setSecurityFrameVisible(true);

			switch (mAlarmType) {
				case AUXILIARY:
					mAlarmIcon.setImageResource(R.drawable.ic_alarm_auxiliary);
					break;
				case CARBON_MONO:
					mAlarmIcon.setImageResource(R.drawable.ic_alarm_carbon_monoxide);
					break;
				case FIRE:
					mAlarmIcon.setImageResource(R.drawable.ic_alarm_fire);
					break;
				case HI_TEMP:
					mAlarmIcon.setImageResource(R.drawable.ic_alarm_hi_temp);
					break;
				case INTRUSION:
					mAlarmIcon.setImageResource(R.drawable.ic_alarm_intruder);
					break;
				case LOW_TEMP:
					mAlarmIcon.setImageResource(R.drawable.ic_alarm_low_temp);
					break;
				case PANIC:
					mAlarmIcon.setImageResource(R.drawable.ic_alarm_panic);
					break;
				case SILENT:
					mAlarmIcon.setImageResource(R.drawable.ic_alarm_silent_panic);
					break;
				case TAMPER:
					mAlarmIcon.setImageResource(R.drawable.ic_alarm_panel_tamper);
					break;
				case WATER_LEVEL:
					mAlarmIcon.setImageResource(R.drawable.ic_alarm_water_leak);
					break;
			}
			mAlarmTypeText.setText(mAlarmType.getStringResourceId());
			mLine2.setText(R.string.disarm_to_silence);

			stopTimer();
			maybeShowZones();
		} else {
			// Cancel the alarm before removing the state
			if (mLevel1Button.getTag() != null) {
				mTaskExecutor.execute(() -> AlulaRequest.cancelAlarm(mDeviceId));
			}

			mLevel1Button.setTag(null);

			// Reset the alarm cancel confirmation state
			mForceCancelConfirm.set(false);
			mConfirmButtonWrapper.removeCallbacks(mCancelConfirmRunner);
			mCancelConfirmTask = null;

			// If alarms are cleared, remove alarm state about the old alarm
			mAlarmRow.setVisibility(View.GONE);
			mConfirmButtonWrapper.setVisibility(View.GONE);
			mConfirmButton.setEnabled(true);
			mConfirmStatus.setVisibility(View.GONE);

			LoaderManager.getInstance(this).restartLoader(4, null, this);
			LoaderManager.getInstance(this).destroyLoader(5);

			// If alarms are cleared, allow re-opening of zones later.
			sAlreadyNavigated.set(false);

			backgroundColor = Branding.getInstance().getPrimaryColor();
			statusBarColor = Branding.getInstance().getPrimaryColorDark();
		}

		activity.setTopColors(backgroundColor, statusBarColor);
		setIconColors(backgroundColor);
		activity.lockSecurityFrame(sInAlarm);
	}

	/**
	 * Clears panel alarms when the device is not connected.
	 */
	private void clearAlarms() {
		// This only applies if there is no connection.  If there is a connection, alarm states will be updated when received.
		if(!CommPathChooser.getBestPath(mDeviceId).isConnected()) {
			sInAlarm = false;

			ContentValues values = new ContentValues();
			values.put("alarm_type", AlarmType.NO_ALARM.getJsonString());
			values.put("alarm_type_memory", AlarmType.NO_ALARM.getJsonString());
			mResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, this.mDeviceId), values, null, null);

			values.clear();
			values.put("alarm", 0);
			values.put("alarm_memory", 0);
			Uri uri2 = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
			mResolver.update(uri2, values, null, null);
		}
	}

	private void clearAnimations() {
		mLevel1Button.clearAnimation();
		mLevel2Button.clearAnimation();
		mLevel3Button.clearAnimation();
		mLevel4Button.clearAnimation();
	}

	private void configureButtons(boolean enabled) {
		mSoundToggle.setEnabled(enabled);
		mDelayToggle.setEnabled(enabled);
		mLevel1Button.setEnabled(enabled);
		mLevel2Button.setEnabled(enabled);
		mLevel3Button.setEnabled(enabled);
		mLevel4Button.setEnabled(enabled);
		setToggle(mLevel1Button, !enabled);
		setToggle(mLevel2Button, !enabled);
		setToggle(mLevel3Button, !enabled);
		setToggle(mLevel4Button, !enabled);

		mLevel1Text.setEnabled(enabled);
		mLevel2Text.setEnabled(enabled);
		mLevel3Text.setEnabled(enabled);
		mLevel4Text.setEnabled(enabled);

		setArmingOptionsButtons();
	}

	private void fadeOut(final View view) {
		final Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);

		slideUp.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.INVISIBLE);
				slideUp.setAnimationListener(null);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				view.setVisibility(View.VISIBLE);
			}
		});
		view.startAnimation(slideUp);
	}

	private String getFormattedTimeRemaining() {
		final int timeLeft = mTimeRemaining.get();
		final String formattedTimeLeft;

		if (timeLeft < 60) {
			formattedTimeLeft = String.valueOf(timeLeft);
		} else {
			formattedTimeLeft = sDateFormat.format(new Date(timeLeft * 1000));
		}

		return formattedTimeLeft;
	}

	private void getTroubles(Cursor cursor) {
		String tag = getString(R.string.trouble, "");
		for (Iterator<String>  it = mInfoQueue.iterator(); it.hasNext();) {
			String info = it.next();
			if(info.contains(tag)) {
				it.remove();
			}

		}

		boolean panelCoverTamper = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_panel_cover_tamper")) == 1;
		boolean panelWallTamper = cursor.getInt(cursor.getColumnIndexOrThrow("alarm_panel_wall_tamper")) == 1;
		boolean panelBatteryMissing = cursor.getInt(cursor.getColumnIndexOrThrow("battery_missing")) == 1;
		boolean panelBatteryLow = cursor.getInt(cursor.getColumnIndexOrThrow("low_battery")) == 1;
		boolean fireTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("fire_trouble")) == 1;
		boolean helipadTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("helipad_trouble")) == 1;
		boolean pinpadTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("pinpad_trouble")) == 1;
		boolean ethernetTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("onboard_ethernet_trouble")) == 1;
		boolean localSecurityAppTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("local_security_app_device_trouble")) == 1;
		boolean sirenTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("siren_trouble")) == 1;
		boolean expSlot1Trouble = cursor.getInt(cursor.getColumnIndexOrThrow("expansion_slot_1_trouble")) == 1;
		boolean expSlot2Trouble = cursor.getInt(cursor.getColumnIndexOrThrow("expansion_slot_2_trouble")) == 1;
		boolean expSlot3Trouble = cursor.getInt(cursor.getColumnIndexOrThrow("expansion_slot_3_trouble")) == 1;
		boolean acTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("ac_failure")) == 1;
		boolean csCommTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("cs_comm_fail")) == 1;
		boolean serverCommTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("server_comm_fail")) == 1;
		boolean keypfobBatteryTrouble = cursor.getInt(cursor.getColumnIndexOrThrow("keyfob_trouble")) == 1;
		boolean zoneTroubles = cursor.getInt(cursor.getColumnIndexOrThrow("trouble_zones")) == 1;
		boolean zoneBatteryLow = cursor.getInt(cursor.getColumnIndexOrThrow("low_battery_zones")) == 1;
		boolean zoneSupervisoryTroubles = cursor.getInt(cursor.getColumnIndexOrThrow("supervisory_zones")) == 1;
		boolean zoneTampers = cursor.getInt(cursor.getColumnIndexOrThrow("tamper_zones")) == 1;
		boolean keypadLockout = cursor.getInt(cursor.getColumnIndexOrThrow("keypad_lockout")) == 1;
		boolean keystrokeTamper = cursor.getInt(cursor.getColumnIndexOrThrow("keypad_tamper")) == 1;

		StringBuilder zoneTroubleString = new StringBuilder();
		if (zoneTroubles) {
			zoneTroubleString.append("(");
			zoneTroubleString.append(getString(R.string.zones));
		}
		if (zoneSupervisoryTroubles) {
			if (zoneTroubleString.length() > 0) {
				zoneTroubleString.append(", ");
			} else {
				zoneTroubleString.append("(");
			}
			zoneTroubleString.append(getString(R.string.trouble_zone_supervisory));
		}
		if (zoneBatteryLow) {
			if (zoneTroubleString.length() > 0) {
				zoneTroubleString.append(", ");
			} else {
				zoneTroubleString.append("(");
			}
			zoneTroubleString.append(getString(R.string.trouble_zone_low_battery));
		}
		if (zoneTampers) {
			if (zoneTroubleString.length() > 0) {
				zoneTroubleString.append(", ");
			} else {
				zoneTroubleString.append("(");
			}
			zoneTroubleString.append(getString(R.string.trouble_zone_tamper));
		}
		if (zoneTroubleString.length() > 0) {
			zoneTroubleString.append(")");
			zoneTroubleString.insert(0, " ");
			zoneTroubleString.insert(0, getString(R.string.trouble, getString(R.string.trouble_zones)));
			mInfoQueue.add(zoneTroubleString.toString());
		}
		if (acTrouble) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_ac_failure)));
		}
		if (keypadLockout) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_keypads_locked_out)));
		}
		if (keystrokeTamper) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_keystroke_tamper)));
		}
		if (csCommTrouble) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_cs_comm_failure)));
		}
		if (serverCommTrouble) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_server_comm_failure)));
		}
		if (panelCoverTamper) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_alarm_panel_cover_tamper)));
		}
		if (panelWallTamper) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_alarm_panel_wall_tamper)));
		}
		if (panelBatteryMissing) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_alarm_panel_battery_missing)));
		} else if (panelBatteryLow) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_alarm_panel_battery_low)));
		}
		if (fireTrouble) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_fire)));
		}
		if (helipadTrouble) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_helipad)));
		}
		if (keypfobBatteryTrouble) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_keyfob)));
		}
		if (pinpadTrouble) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_pinpad)));
		}
		if (ethernetTrouble) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_onboard_ethernet)));
		}
		if (localSecurityAppTrouble){
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_local_security_app_device)));
		}
		if (sirenTrouble) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_siren)));
		}
		if (expSlot1Trouble) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_exp_slot_1)));
		}
		if (expSlot2Trouble) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_exp_slot_2)));
		}
		if (expSlot3Trouble) {
			mInfoQueue.add(getString(R.string.trouble, getString(R.string.trouble_exp_slot_3)));
		}
	}

	private boolean isKeySwitch() {
		return mDeviceType == DeviceType.BAT_CONNECT &&
			(SubPanelType.isKeySwitch(mPanelType) ||
				mBussType == BussType.KEY_SWITCH_ONLY ||
				mBussType == BussType.VIRTUAL_KEYPAD_AND_KEY_SWITCH ||
				mBussType == BussType.ALL);
	}

	/**
	 * In certain circumstances, kick off a task to fetch event timestamps for
	 * the alarm confirmation area.
	 */
	private void maybeShowCancelConfirmArea() {
		if (sInAlarm && mAlarmType.supportsCancelConfirm()
			&& AccountUser.getSelf().isAccountUser()
			&& Features.getInstance().supportsCancelConfirm(mDeviceId)
			&& FirebaseRemoteConfig.getInstance().getBoolean("show_cancel_confirm")) {
			mCancelConfirmTask = new CancelConfirmTask();
			mConfirmButtonWrapper.removeCallbacks(mCancelConfirmRunner);
			mConfirmButtonWrapper.post(mCancelConfirmRunner);
		}
	}

	/**
	 * Automatically navigate to the zone list when an alarm first occurs.
	 * This happens only once per alarm.
	 */
	private void maybeShowZones() {
		if (sAlreadyNavigated.getAndSet(true)) {
			return;
		}

		// Go to the security screen
		final MainActivity mainActivity = (MainActivity) getActivity();
		if (mainActivity != null && !mainActivity.isFinishing()) {
			mainActivity.onNavigationItemSelected(mainActivity.getNavigationMenu().findItem(R.id.security));
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		HelixUser helixUser = HelixUser.getUser(mDeviceId);

		if (id == R.id.sound_toggle) {
			mArmSilent = !mArmSilent;
			setToggle(mSoundToggle, mArmSilent);
			if (mArmSilent) {
				mSoundStatus.setText(R.string.silently);
			} else {
				mSoundStatus.setText(R.string.audibly);
			}
			fadeOut(mSoundStatus);

			StyledSnackbar.make(mSoundToggle, R.string.arming_options_changed, Snackbar.LENGTH_SHORT).show();

			ContentValues values = new ContentValues();
			values.put("arming_silent", mArmSilent);
			mResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, "no_notice"),
				values, "device_id_fkey = ?", new String[]{mDeviceId});

			if (mFuture != null) {
				mFuture.cancel(true);
				mFuture = null;
				App.sScheduledExecutor.purge();
			}
			if (mArmSilent || mArmNoEntryDelay) {
				mFuture = App.sScheduledExecutor.schedule(mOptionsResetRunner, 30000L, TimeUnit.MILLISECONDS);
			}
		} else if (id == R.id.delay_toggle) {

			if (mCurrentArmingLevel == ArmingLevel.LEVEL_1) {
				mArmNoEntryDelay = !mArmNoEntryDelay;
				setToggle(mDelayToggle, mArmNoEntryDelay);
			}
			if (mArmNoEntryDelay) {
				mDelayStatus.setText(R.string.no_entry_delay);
			} else {
				mDelayStatus.setText(R.string.entry_delay);
			}
			fadeOut(mDelayStatus);

			if (mCurrentArmingLevel == ArmingLevel.LEVEL_1) {
				StyledSnackbar.make(mDelayToggle, R.string.arming_options_changed, Snackbar.LENGTH_SHORT).show();
				ContentValues values = new ContentValues();
				values.put("arming_no_delay", mArmNoEntryDelay);
				mResolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, "no_notice"),
					values, "device_id_fkey = ?", new String[]{mDeviceId});
			}

			if (mFuture != null) {
				mFuture.cancel(true);
				mFuture = null;
				App.sScheduledExecutor.purge();
			}
			if (mArmNoEntryDelay || mArmSilent) {
				mFuture = App.sScheduledExecutor.schedule(mOptionsResetRunner, 30000L, TimeUnit.MILLISECONDS);
			}
		} else if (id == R.id.level2Button) {
			if (helixUser.getPermissions().canArmLevel2()) {
				if (mBypassNotAllowed) {
					showArmingNotAllowedDialog();
				} else {
					sendArmingCommand(ArmingLevel.LEVEL_2);
				}
			} else {
				showNoPermission(getString(R.string.dialog_arming_permission_denied_msg,
					getString(ArmingLevel.LEVEL_2.getButtonStringResourceId())));
			}
		} else if (id == R.id.level4Button) {
			if (helixUser.getPermissions().canArmLevel4()) {
				if (mBypassNotAllowed) {
					showArmingNotAllowedDialog();
				} else {
					sendArmingCommand(ArmingLevel.LEVEL_4);
				}
			} else {
				showNoPermission(getString(R.string.dialog_arming_permission_denied_msg,
					getString(ArmingLevel.LEVEL_4.getButtonStringResourceId())));
			}
		} else if (id == R.id.level3Button) {
			if (helixUser.getPermissions().canArmLevel3()) {
				if (mBypassNotAllowed) {
					showArmingNotAllowedDialog();
				} else {
					sendArmingCommand(ArmingLevel.LEVEL_3);
				}
			} else {
				showNoPermission(getString(R.string.dialog_arming_permission_denied_msg,
					getString(ArmingLevel.LEVEL_3.getButtonStringResourceId())));
			}
		} else if (id == R.id.level1Button) {
			if (helixUser.getPermissions().canArmLevel1()) {
				if (Persistence.getValidateOnDisarm()) {
					if (mBiometricCapable) {
						useBiometrics();
					} else {
						if (SubPanelType.isKeySwitch(mPanelType)) {
							showPasswordDialog(false);
						} else {
							showPinpad();
						}
					}
				} else {
					sendArmingCommand(ArmingLevel.LEVEL_1);
				}
			} else {
				showNoPermission(getString(R.string.dialog_permission_denied_disarm_msg));
			}
		} else if (id == R.id.trouble_chevron) {

			String currentInfo = mInfoText.getText().toString();
			String troubleSearchTag = getString(R.string.trouble, "");

			if (currentInfo.contains(getString(R.string.zone))
				|| !currentInfo.contains(troubleSearchTag)) {
				((MainActivity) getActivity()).openSecurityScreen();
			} else {
				Intent openSystemEvents = new Intent(getActivity(), SystemEventsActivity.class);
				openSystemEvents.putExtra("EXTRA_DEVICE_ID", mDeviceId);
				startActivity(openSystemEvents);
			}

		} else if (id == R.id.confirmAlarmButton) {
			showConfirmAlarmDialog();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		final Uri baseUri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);

		switch (id) {
			case 0: // ONLINE STATE
				return new CursorLoader(getActivity(), baseUri,
					new String[]{"online"}, null, null, null);
			case 1: // PANEL STATE
				return new CursorLoader(getActivity(),
					Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
					null, null, null, null);
			case 2: // PROTESTING ZONES
				Uri zonesUri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);

				// Connect+ panels report protesting zones, others report open zones
				if (mDeviceType == DeviceType.CONNECT_PLUS) {
					return new CursorLoader(getActivity(), zonesUri,
						new String[]{"_id", "name"},
						"protesting = 1",
						null, "name , zone_index");
				} else {
					return new CursorLoader(getActivity(), zonesUri,
						new String[]{"_id", "name"},
						"open = 1",
						null, "name , zone_index");
				}
			case 3: // Does this zone allow bypass?
				Uri forceZonesUri = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
				final String activeColumn = "active_level_" + (mRequestedArmLevel.getByteCode() - 1);
				return new CursorLoader(getActivity(), forceZonesUri,
					new String[]{"_id", "bypass_allowed"},
					// filter by open, not bypassed, and active for the requested level
					"open = 1 AND bypassed = 0 AND " + activeColumn + " = 1", null, null);
			case 4: // Open zones
				Uri zonesUri2 = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
				return new CursorLoader(getActivity(),
					zonesUri2,
					new String[]{"name", "device_type", "input_index", "bypassed"},
					"open = 1 OR momentary_open = 1",
					null, "name , zone_index");
			case 5: // Alarmed zones
				Uri zonesUri3 = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
				final String activeColumn2 = "active_level_" + (mCurrentArmingLevel.getByteCode() -1);
				return new CursorLoader(getActivity(),
					zonesUri3,
					new String[]{"name"},
					"bypassed = 0 AND alarm = 1 AND " + activeColumn2 + " = 1",
					null, "name , zone_index");
			case 6: // Open, non-bypassed zones
			default:
				Uri zonesUri4 = Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId);
				return new CursorLoader(getActivity(),
					zonesUri4,
					new String[]{"zone_index"},
					"bypassed = 0 AND open = 1",
					null, null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.helix_status_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_helix_status, container, false);
		return view;
	}

	@Override
	public void onDestroy() {
		mTaskExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (!CommPathChooser.getBestPath(mDeviceId).isConnected()) {
			onSocketDisconnected();
			return;
		}

		final int loaderId = loader.getId();

		if (data == null || !data.moveToFirst()) {
			if (loaderId == 0) {
				// no device record
				mOnline = false;
				LoaderManager.getInstance(this).destroyLoader(1);
				LoaderManager.getInstance(this).destroyLoader(2);
				LoaderManager.getInstance(this).destroyLoader(3);
				LoaderManager.getInstance(this).destroyLoader(4);
				LoaderManager.getInstance(this).destroyLoader(5);
				LoaderManager.getInstance(this).destroyLoader(6);
				showOffline();
			} else if (loaderId == 3) {
				mBypassNotAllowed = false;
			} else if (loaderId == 4) {
				// clear open zone messages
				for (Iterator<String>  it = mInfoQueue.iterator(); it.hasNext();) {
					String info = it.next();
					if(info.startsWith("\u0000") && info.endsWith("\u0000")) {
						it.remove();
					}
				}
			} else if (loaderId == 5) {
				// clear alarmed zone messages
				for (Iterator<String>  it = mInfoQueue.iterator(); it.hasNext();) {
					String info = it.next();
					if(info.startsWith("\u0002") && info.endsWith("\u0003")) {
						it.remove();
					}
				}
			} else if (loaderId == 6) {
				// no open zones
				mReadyToArm = CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline;
				LoaderManager.getInstance(this).restartLoader(1, null, HelixStatusFragment.this);
				LoaderManager.getInstance(this).restartLoader(2, null, HelixStatusFragment.this);
			}
			return;
		}

		if (loaderId == 0) { // ONLINE STATE
			mOnline = data.getInt(data.getColumnIndexOrThrow("online")) == 1;
			if (mOnline) {
				configureButtons(App.isConnected() && SharedWebSocket.getInstance().isSubscribedToDevice(mDeviceId));
				LoaderManager.getInstance(this).restartLoader(1, null, HelixStatusFragment.this);
				LoaderManager.getInstance(this).restartLoader(2, null, HelixStatusFragment.this);
				LoaderManager.getInstance(this).restartLoader(4, null, HelixStatusFragment.this);
				LoaderManager.getInstance(this).restartLoader(6, null, HelixStatusFragment.this);
			} else {
				LoaderManager.getInstance(this).destroyLoader(1);
				LoaderManager.getInstance(this).destroyLoader(2);
				LoaderManager.getInstance(this).destroyLoader(3);
				LoaderManager.getInstance(this).destroyLoader(4);
				LoaderManager.getInstance(this).destroyLoader(5);
				LoaderManager.getInstance(this).destroyLoader(6);
				showOffline();
				configureButtons(false);
			}
		} else if (loaderId == 1) { // PANEL STATE
			mPanelType = SubPanelType.getFromValue(data.getString(data.getColumnIndexOrThrow("sub_panel_type")));
			mPanelType = SubPanelType.determineSubPanelType(mDeviceId);
			mBussType = BussType.getFromValue(data.getString(data.getColumnIndexOrThrow("buss_type")));

			getActivity().invalidateOptionsMenu();

			String armingLevelNames = null;
			String armingLevelOptions = null;

			// Key Switch Only Configuration
			if (isKeySwitch()) {
				mSoundToggle.setVisibility(View.GONE);
				mDelayToggle.setVisibility(View.GONE);
				armingLevelNames = "[{\"level\":1,\"name\":\"disarm\"},{\"level\":2,\"name\":\"arm\"}]";
			}
			else if (mBussType == BussType.VIRTUAL_KEYPAD_ONLY) {
				mSoundToggle.setVisibility(View.GONE);
				mDelayToggle.setVisibility(View.GONE);
			}
			else {
				armingLevelNames = data.getString(data.getColumnIndexOrThrow("arming_level_names"));
				armingLevelOptions = data.getString(data.getColumnIndexOrThrow("arming_level_options"));

				if (mPanelType == SubPanelType.HW_VISTA || mPanelType == SubPanelType.DSC) {
					mDelayToggle.setVisibility(View.VISIBLE);
					// No silent arming option for these panels
					mSoundToggle.setVisibility(View.GONE);
				} else if (mPanelType == SubPanelType.NETWORX) {
					// No "No Delay" option for NetworX panels
					mDelayToggle.setVisibility(View.GONE);
					mSoundToggle.setVisibility(View.VISIBLE);
				} else {
					mDelayToggle.setVisibility(View.VISIBLE);
					mSoundToggle.setVisibility(View.VISIBLE);
				}
				if (TextUtils.isEmpty(armingLevelNames)
					|| armingLevelNames.equals("[]")) {
					CommPathChooser.getBestPath(mDeviceId).requestArmingLevelNames(mDeviceId, 0, 7);
				}
			}

			// Hide the arming levels when only the virtual keypad is usable or no level names are known
			if (mBussType == BussType.VIRTUAL_KEYPAD_ONLY
				|| TextUtils.isEmpty(armingLevelNames)
				|| armingLevelNames.equals("[]")) {
				mArmingLevelsWrapper.setVisibility(View.GONE);
			} else {
				ArmingLevel.configureForPanel(armingLevelNames);
				ArmingLevel.setAvailableOptions(armingLevelOptions);
				adjustArmingButtons();
				mArmingLevelsWrapper.setVisibility(View.VISIBLE);
			}
			processPanelStatus(data);
		} else if (mProtestAdapter != null && loaderId == 2) { // PROTESTING ZONES
			mProtestAdapter.swapCursor(data);
		} else if (loaderId == 3) { // Does this zone allow bypass?
			mBypassNotAllowed = false;
			do {
				boolean disallowsBypass = data.getInt(data.getColumnIndexOrThrow("bypass_allowed")) == 0;
				mBypassNotAllowed = disallowsBypass;
			} while (!mBypassNotAllowed && data.moveToNext());

			// Only enforced for Connect+ panels
			mBypassNotAllowed &= mDeviceType == DeviceType.CONNECT_PLUS;
			if (!mBypassNotAllowed) {
				if (mAlert != null) {
					mAlert.dismiss();
					mAlert = null;
				}
			}

			LoaderManager.getInstance(this).restartLoader(1, null, this);
		} else if (loaderId == 4 && !sInAlarm) { // Open zones
			for (Iterator<String>  it = mInfoQueue.iterator(); it.hasNext();) {
				String info = it.next();
				if(info.startsWith("\0") && info.endsWith("\0")) {
					it.remove();
				}
			}
			boolean simon = mDeviceType == DeviceType.SIMON_CONNECT;
			do {
				String zoneType = data.getString(data.getColumnIndexOrThrow("device_type"));
				final int zoneIndex = data.getInt(data.getColumnIndexOrThrow("input_index"));
				final ZoneDeviceType zoneDeviceType = ZoneDeviceType.getFromValue(zoneType, zoneIndex);
				String zoneName = data.getString(data.getColumnIndexOrThrow("name"));
				if(simon) {
					zoneName = ZoneTextToken.getZoneName(getActivity(), zoneName);
				}
				if (TextUtils.isEmpty(zoneName)) {
					continue;
				}

				zoneName = zoneName + " - " + getString(zoneDeviceType.getDetectionStringResourceId(zoneIndex, true, simon));

				boolean bypassed = data.getInt(data.getColumnIndexOrThrow("bypassed")) == 1;
				if(bypassed) {
					zoneName = getString(R.string.zone_open_bypassed, zoneName);
				}

				// NUL marks the beginning and end of open zone messages
				mInfoQueue.add("\u0000" + zoneName + "\u0000");
			} while (data.moveToNext());
		} else if (loaderId == 5 && sInAlarm) { // Alarmed zones
			String zoneName;

			if(mHasInfoRunner) {
				mInfoRunner.cancel();
				mHasInfoRunner = false;
			}
			mInfoQueue.clear();
			mLine1.setText(null);
			if(mInfoText.getVisibility() == View.VISIBLE) {
				Drawable backgroundDrawable = mInfoText.getBackground();
				if(backgroundDrawable instanceof ColorDrawable) {
					int primaryDarkColor = getResources().getColor(R.color.yellow_highlight);
					if(((ColorDrawable) backgroundDrawable).getColor() == primaryDarkColor) {
						setInfoText(null);
					}
				}
			}

			do {
				zoneName = data.getString(data.getColumnIndexOrThrow("name"));

				if ((mDeviceType == DeviceType.SIMON_CONNECT)) {
					zoneName = ZoneTextToken.getZoneName(getActivity(), zoneName);
				}

				if (TextUtils.isEmpty(zoneName)) {
					continue;
				}

				if (TextUtils.isEmpty(mLine1.getText())) {
					mLine1.setText(zoneName);
				}

				// STX and ETX mark the beginning and end of alarmed zone messages
				final String msg = getString(R.string.zone_name_alarm, zoneName);
				mInfoQueue.add("\u0002" + msg + "\u0003");
			} while (data.moveToNext());

			mHasInfoRunner = mInfoRunner.executeSingular(500);
		} else if (loaderId == 6) { // Open, non-bypassed zones
			mReadyToArm = false;
			LoaderManager.getInstance(this).restartLoader(1, null, HelixStatusFragment.this);
			LoaderManager.getInstance(this).restartLoader(2, null, HelixStatusFragment.this);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		final int loaderId = loader.getId();

		if (mProtestAdapter != null && loaderId == 2) {
			mProtestAdapter.swapCursor(null);
		}  else if (loaderId == 4) {
			// clear open zone messages
			for (Iterator<String>  it = mInfoQueue.iterator(); it.hasNext();) {
				String info = it.next();
				if(info.startsWith("\u0000") && info.endsWith("\u0000")) {
					it.remove();
				}
			}
		} else if (loaderId == 5) {
			// clear alarmed zone messages
			for (Iterator<String>  it = mInfoQueue.iterator(); it.hasNext();) {
				String info = it.next();
				if(info.startsWith("\u0002") && info.endsWith("\u0003")) {
					it.remove();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		HelixUser helixUser = HelixUser.getUser(mDeviceId);
		if (id == R.id.silence_trouble) {
			if(isConnectedAndOnline(mDeviceId, mOnline)) {
				CommPathChooser.getBestPath(mDeviceId).requestSilenceTroubleBeeps(mDeviceId, helixUser.getUserNumber());
				StyledSnackbar.make(mInfoText, R.string.toast_troubles_silenced, Snackbar.LENGTH_LONG).show();
			}
			return true;
		} else if (id == R.id.keypad) {
			// launch the virtual keypad screen
			Intent intent = new Intent(getActivity(), VirtualKeypadActivity.class);
			intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		if (mBiometricPrompt != null) {
			mBiometricPrompt.cancelAuthentication();
			mBiometricPrompt = null;
		}

		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}

		super.onPause();
	}

	@Override
	public void onPinEntered(String enteredPin) {
		mInfoRunner.cancel();
		mHasInfoRunner = false;

		mRequestedArmLevel = ArmingLevel.LEVEL_1;
		if (mConfirmButtonWrapper.getVisibility() == View.VISIBLE) {
			mLevel1Button.setTag(new Object());
		}
		mLine1.setText(R.string.disarming);
		mDisarmSent = false;

		if (App.sDemoMode) {
			HelixUser user = HelixUser.getUser(mDeviceId, true);
			boolean success = enteredPin.equals(user.getUserPIN());

			if (!success) {
				showInvalidAccessCode();
			} else {
				Demo.setArmingLevel(mResolver, ArmingLevel.LEVEL_1);
			}
		} else {
			mDisarmSent = true;
			setButtonsForArmLevel(ArmingLevel.LEVEL_1);
			CommPathChooser.getBestPath(mDeviceId).requestDisarmWithPin(mDeviceId, mArmSilent, mArmNoEntryDelay, enteredPin);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem virtualKeypad = menu.findItem(R.id.keypad);
		virtualKeypad.setVisible((mDeviceType == DeviceType.BAT_CONNECT &&
			mBussType == BussType.FULL_CONTROL_AND_VIRTUAL_KEYPAD) ||
				mBussType == BussType.VIRTUAL_KEYPAD_AND_KEY_SWITCH ||
				mBussType == BussType.VIRTUAL_KEYPAD_ONLY ||
				mBussType == BussType.ALL);
	}

	/**
	 * Got connected event from websocket
	 */
	@Override
	protected void onSocketConnected() {
		if (!isVisible()) {
			return;
		}
		LoaderManager.getInstance(this).restartLoader(0, null, HelixStatusFragment.this);
	}

	/**
	 * Got disconnected event from websocket
	 */
	@Override
	protected void onSocketDisconnected() {
		LoaderManager.getInstance(this).destroyLoader(1);
		LoaderManager.getInstance(this).destroyLoader(2);
		LoaderManager.getInstance(this).destroyLoader(3);
		LoaderManager.getInstance(this).destroyLoader(4);
		LoaderManager.getInstance(this).destroyLoader(5);
		LoaderManager.getInstance(this).destroyLoader(6);

		super.onSocketDisconnected();

		if (mBiometricPrompt != null) {
			mBiometricPrompt.cancelAuthentication();
			mBiometricPrompt = null;
		}

		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}

		if (mZoneAlert != null) {
			mZoneAlert.dismiss();
			mZoneAlert = null;
			mProtestAdapter = null;
		}

		mInfoRunner.cancel();
		mHasInfoRunner = false;
		mInfoQueue.clear();
		setInfoText(null);

		int primaryColor = Branding.getInstance().getPrimaryColor();
		int primaryColorDark = Branding.getInstance().getPrimaryColorDark();

		BaseHelixActivity activity = (BaseHelixActivity) getActivity();
		activity.setTopColors(primaryColor, primaryColorDark);

		setIconColors(primaryColor);

		mAlarmRow.setVisibility(View.GONE);
		mConfirmButtonWrapper.setVisibility(View.GONE);

		configureButtons(false);
		clearAnimations();
	}

	@Override
	public void onStart() {
		super.onStart();

		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_BYPASS_NOT_ALLOWED");
		filter.addAction("ACTION_INVALID_ACCESS_CODE");
		filter.addAction("ACTION_INVALID_USER_NUMBER");
		filter.addAction("ACTION_PROTEST_OPEN_ZONES");
		filter.addAction("ACTION_ALARM_CONFIRMED");
		filter.addAction("ACTION_ALARM_EVENT_RECEIVED");
		mBroadcastMan.registerReceiver(mReceiver, filter);

		LoaderManager.getInstance(this).restartLoader(1, null, this);
	}

	@Override
	public void onStop() {
		if (mZoneAlert != null) {
			mZoneAlert.dismiss();
			mZoneAlert = null;
			mProtestAdapter = null;
		}

		if (mBroadcastMan != null) {
			mBroadcastMan.unregisterReceiver(mReceiver);
		}

		mConfirmButtonWrapper.removeCallbacks(mCancelConfirmRunner);
		mCancelConfirmTask = null;

		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mResolver = getActivity().getContentResolver();

		// Clear stale alarm state when there is no connection
		clearAlarms();
		super.onViewCreated(view, savedInstanceState);

		mShrinkPulse = AnimationUtils.loadAnimation(getActivity(), R.anim.shrink_pulse);
		mAlarmRow = view.findViewById(R.id.alarm_status_row);
		mAlarmIcon = view.findViewById(R.id.alarm_icon);
		mAlarmTypeText = view.findViewById(R.id.alarm_type);
		mSoundToggle = view.findViewById(R.id.sound_toggle);
		mSoundToggle.setOnClickListener(this);
		mSoundStatus = view.findViewById(R.id.sound_status);
		mDelayToggle = view.findViewById(R.id.delay_toggle);
		mDelayToggle.setOnClickListener(this);
		mDelayStatus = view.findViewById(R.id.delay_status);
		mArmingLevelsWrapper = view.findViewById(R.id.arming_levels_wrapper);
		mLevel1Wrapper = view.findViewById(R.id.level1_wrapper);
		mLevel1Button = view.findViewById(R.id.level1Button);
		mLevel1Text = view.findViewById(R.id.level1Text);
		mLevel2Wrapper = view.findViewById(R.id.level2_wrapper);
		mLevel2Button = view.findViewById(R.id.level2Button);
		mLevel2Text = view.findViewById(R.id.level2Text);
		mLevel3Wrapper = view.findViewById(R.id.level3_wrapper);
		mLevel3Button = view.findViewById(R.id.level3Button);
		mLevel3Text = view.findViewById(R.id.level3Text);
		mLevel4Wrapper = view.findViewById(R.id.level4_wrapper);
		mLevel4Button = view.findViewById(R.id.level4Button);
		mLevel4Text = view.findViewById(R.id.level4Text);
		mConfirmButtonWrapper = view.findViewById(R.id.confirm_alarm_wrapper);
		mConfirmButton = view.findViewById(R.id.confirmAlarmButton);
		mLevel1Button.setOnClickListener(this);
		mLevel2Button.setOnClickListener(this);
		mLevel3Button.setOnClickListener(this);
		mLevel4Button.setOnClickListener(this);
		mConfirmButton.setOnClickListener(this);
		mConfirmStatus = view.findViewById(R.id.confirm_status);

		mInfoTextRowWrapper = view.findViewById(R.id.infoTextRowWrapper);
		mInfoTextRow = view.findViewById(R.id.infoTextRow);
		mInfoText = view.findViewById(R.id.infoTextView);
		mTroublesChevron = view.findViewById(R.id.trouble_chevron);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mBiometricCapable = BiometricManager.from(getActivity())
				.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG
					| BiometricManager.Authenticators.BIOMETRIC_WEAK)
				== BiometricManager.BIOMETRIC_SUCCESS;
		}
	}

	/**
	 * @param cursor -
	 *		   contains Helix data
	 */
	@Override
	protected void processPanelStatus(Cursor cursor) {
		final ArmingLevel currentArmingLevel = ArmingLevel.getFromValue(cursor
			.getInt(cursor.getColumnIndexOrThrow("arming_level")));

		if (mCurrentArmingLevel == null) {
			mCurrentArmingLevel = currentArmingLevel;
		}

		if (mRequestedArmLevel == null) {
			mRequestedArmLevel = currentArmingLevel;
		}

		// Reset the arming options on disarm
		if (mCurrentArmingLevel != ArmingLevel.LEVEL_1
			&& currentArmingLevel == ArmingLevel.LEVEL_1) {
			if (mFuture != null) {
				mFuture.cancel(true);
				mFuture = null;
				App.sScheduledExecutor.purge();
			}
			App.sMainExecutor.execute(mOptionsResetRunner);
		}

		mCurrentArmingLevel = currentArmingLevel;

		// This state is mutually exclusive, and the app will prioritize the exit delay state.
		mInExitDelay = cursor.getInt(cursor.getColumnIndexOrThrow("in_exit_delay")) == 1;
		mInEntryDelay = cursor.getInt(cursor.getColumnIndexOrThrow("in_entry_delay")) == 1;
		mArmNoEntryDelay = cursor.getInt(cursor.getColumnIndexOrThrow("arming_no_delay")) == 1;
		mArmSilent = cursor.getInt(cursor.getColumnIndexOrThrow("arming_silent")) == 1;

		if (mInEntryDelay || mInExitDelay) {
			BaseHelixActivity activity = (BaseHelixActivity) getActivity();
			activity.setSecurityFrameVisible(true);
		}

		boolean currentArmingProtest = cursor.getInt(cursor.getColumnIndexOrThrow("arming_protest")) == 1;

		final int timeRemaining = cursor.getInt(cursor.getColumnIndexOrThrow("delay_timer"));

		if (timeRemaining != mLastDelayTime
			|| mDeviceType == DeviceType.SIMON_CONNECT && currentArmingProtest != mArmingProtest) {
			// Force an update because we got an update for it.
			mTimeRemaining.set(timeRemaining);
		}

		mLastDelayTime = timeRemaining;
		mArmingProtest = currentArmingProtest;

		// Start cycling info messages once the requested level is reached
		if (mCurrentArmingLevel == mRequestedArmLevel && !mHasInfoRunner) {
			mHasInfoRunner = mInfoRunner.executeSingular(500);
		}

		checkForAlarms(cursor);
		setButtonsForArmLevel(currentArmingLevel);

		if (sInAlarm) {
			return;
		}

		if (mDisarmSent && mCurrentArmingLevel == ArmingLevel.LEVEL_1) {
			SimpleReviewManager.maybePromptForReview(getActivity());
			mDisarmSent = false;
		}

		getTroubles(cursor);

		// Dismiss the now-irrelevant open zones dialog on disarm or change.
		if (mInExitDelay || mCurrentArmingLevel == mRequestedArmLevel) {
			if (mZoneAlert != null) {
				mZoneAlert.dismiss();
				mZoneAlert = null;
				mProtestAdapter = null;
			}
		}

		final String entryDelayTimeFormat = getString(R.string.entry_delay_time, getFormattedTimeRemaining());
		final String exitDelayTimeFormat = getString(R.string.exit_delay_time, getFormattedTimeRemaining());

		String line1Text;
		String line2Text = null;

		if (mBussType == BussType.VIRTUAL_KEYPAD_ONLY) {
			line1Text = getString(R.string.use_vkp);
		} else {
			switch (mCurrentArmingLevel) {
				case LEVEL_1:
					line1Text = getString(R.string.disarmed);

					if (mInExitDelay && mTimeRemaining.get() > 0) {
						line2Text = exitDelayTimeFormat;
						startTimer();
					} else if (mInEntryDelay && mTimeRemaining.get() > 0) {
						line2Text = entryDelayTimeFormat;
						startTimer();
					} else if (mInExitDelay) {
						line2Text = getString(R.string.exit_delay);
					} else if (mInEntryDelay) {
						line2Text = getString(R.string.entry_delay);
					} else {
						stopTimer();
						if (mReadyToArm) {
							line2Text = getString(R.string.ready_to_arm);
						}
					}
					break;
				case LEVEL_2: // Arm Partial
					if (mInExitDelay && mTimeRemaining.get() > 0) {
						line1Text = isKeySwitch() ? getString(R.string.arming) : getString(R.string.arming_stay);
						line2Text = isKeySwitch() ? null : exitDelayTimeFormat;;
						startTimer();
					} else if (mInEntryDelay && mTimeRemaining.get() > 0) {
						line1Text = isKeySwitch() ? getString(R.string.armed) : getString(R.string.armed_stay);
						line2Text = isKeySwitch() ? null : entryDelayTimeFormat;
						startTimer();
					} else if (mInExitDelay) {
						line1Text = isKeySwitch() ? getString(R.string.arming) : getString(R.string.arming_stay);
						line2Text = isKeySwitch() ? null : getString(R.string.exit_delay);
					} else if (mInEntryDelay) {
						line1Text = isKeySwitch() ? getString(R.string.armed) : getString(R.string.armed_stay);
						line2Text = isKeySwitch() ? null : getString(R.string.entry_delay);
					} else {
						line1Text = isKeySwitch() ? getString(R.string.armed) : getString(R.string.armed_stay);
						stopTimer();
					}
					break;
				case LEVEL_3: // Arm Motion (Simon XT) or Armed Night (all else)
					if (mInExitDelay && mTimeRemaining.get() > 0) {
						line1Text = isKeySwitch() ? getString(R.string.arming) : mDeviceType == DeviceType.SIMON_CONNECT
							? getString(R.string.arming_motion) : getString(R.string.arming_night);
						line2Text = isKeySwitch() ? null : exitDelayTimeFormat;;
						startTimer();
					} else if (mInEntryDelay && mTimeRemaining.get() > 0) {
						line1Text = isKeySwitch() ? getString(R.string.armed) : mDeviceType == DeviceType.SIMON_CONNECT
							? getString(R.string.armed_motion) : getString(R.string.armed_night);
						line2Text = isKeySwitch() ? null : entryDelayTimeFormat;

						startTimer();
					} else if (mInExitDelay) {
						line1Text = isKeySwitch() ? getString(R.string.arming) : mDeviceType == DeviceType.SIMON_CONNECT
							? getString(R.string.arming_motion) : getString(R.string.arming_night);
						line2Text = isKeySwitch() ? null : getString(R.string.exit_delay);
					} else if (mInEntryDelay) {
						line1Text = isKeySwitch() ? getString(R.string.armed) : mDeviceType == DeviceType.SIMON_CONNECT
							? getString(R.string.armed_motion) : getString(R.string.armed_night);
						line2Text = isKeySwitch() ? null : getString(R.string.entry_delay);
					} else {
						line1Text = isKeySwitch() ? getString(R.string.armed) : mDeviceType == DeviceType.SIMON_CONNECT
							? getString(R.string.armed_motion) : getString(R.string.armed_night);
						stopTimer();
					}
					break;
				case LEVEL_4: // Arm Away
					if (mInExitDelay && mTimeRemaining.get() > 0) {
						line1Text = isKeySwitch() ? getString(R.string.arming) : getString(R.string.arming_away);
						line2Text = isKeySwitch() ? null : exitDelayTimeFormat;;
						startTimer();
					} else if (mInEntryDelay && mTimeRemaining.get() > 0) {
						line1Text = isKeySwitch() ? getString(R.string.armed) : getString(R.string.armed_away);
						line2Text = isKeySwitch() ? null : entryDelayTimeFormat;

						startTimer();
					} else if (mInExitDelay) {
						line1Text = isKeySwitch() ? getString(R.string.arming) : getString(R.string.arming_away);
						line2Text = isKeySwitch() ? null : getString(R.string.exit_delay);
					} else if (mInEntryDelay) {
						line1Text = isKeySwitch() ? getString(R.string.armed) : getString(R.string.armed_away);
						line2Text = isKeySwitch() ? null : getString(R.string.entry_delay);
					} else {
						line1Text = isKeySwitch() ? getString(R.string.armed) : getString(R.string.armed_away);
						stopTimer();
					}
					break;
				case LEVEL_5: // All Off
					if (mInExitDelay && mTimeRemaining.get() > 0) {
						line1Text = isKeySwitch() ? getString(R.string.arming) : getString(R.string.arming_all_off);
						line2Text = isKeySwitch() ? null : exitDelayTimeFormat;;
						startTimer();
					} else if (mInEntryDelay && mTimeRemaining.get() > 0) {
						line1Text = isKeySwitch() ? getString(R.string.armed) : getString(R.string.all_off);
						line2Text = isKeySwitch() ? null : entryDelayTimeFormat;

						startTimer();
					} else if (mInExitDelay) {
						line1Text = isKeySwitch() ? getString(R.string.arming) : getString(R.string.arming_all_off);
						line2Text = isKeySwitch() ? null : getString(R.string.exit_delay);
					} else if (mInEntryDelay) {
						line1Text = isKeySwitch() ? getString(R.string.armed) : getString(R.string.all_off);
						line2Text = isKeySwitch() ? null : getString(R.string.entry_delay);
					} else {
						line1Text = isKeySwitch() ? getString(R.string.armed) : getString(R.string.all_off);
						stopTimer();
					}
					break;
				default:
					if (mInExitDelay && mTimeRemaining.get() > 0) {
						line1Text = isKeySwitch() ? getString(R.string.arming) : getString(R.string.arming_level, mCurrentArmingLevel.getByteCode());
						line2Text = isKeySwitch() ? null : exitDelayTimeFormat;;
						startTimer();
					} else if (mInEntryDelay && mTimeRemaining.get() > 0) {
						line1Text = isKeySwitch() ? getString(R.string.armed) : getString(R.string.armed_level, mCurrentArmingLevel.getByteCode());
						line2Text = isKeySwitch() ? null : entryDelayTimeFormat;

						startTimer();
					} else if (mInExitDelay) {
						line1Text = isKeySwitch() ? getString(R.string.arming) : getString(R.string.arming_level, mCurrentArmingLevel.getByteCode());
						line2Text = isKeySwitch() ? null : getString(R.string.exit_delay);
					} else if (mInEntryDelay) {
						line1Text = isKeySwitch() ? getString(R.string.armed) : getString(R.string.armed_level, mCurrentArmingLevel.getByteCode());
						line2Text = isKeySwitch() ? null : getString(R.string.entry_delay);
					} else {
						line1Text = isKeySwitch() ? getString(R.string.armed) : getString(R.string.armed_level, mCurrentArmingLevel.getByteCode());
						stopTimer();
					}
					break;
			}
		}

		// Update UI components (unless alarming)
		if (!sInAlarm) {
			mLine1.setText(line1Text);
			mLine2.setText(line2Text);
		}
	}

	private void sendArmingCommand(ArmingLevel armingLevel) {
		mRequestedArmLevel = armingLevel;
		if (mRequestedArmLevel != ArmingLevel.LEVEL_1) {// mBypassNotAllowed is all about arm states, no point in running in disarm case.
			LoaderManager.getInstance(this).restartLoader(3, null, this);
		}
		mInfoRunner.cancel();
		mHasInfoRunner = false;

		mDisarmSent = false;
		if (mRequestedArmLevel == ArmingLevel.LEVEL_1) { // Disarm
			// set status message
			if (mConfirmButtonWrapper.getVisibility() == View.VISIBLE) {
				mLevel1Button.setTag(new Object());
			}
			mLine1.setText(R.string.disarming);
			mDisarmSent = true;
		} else {
			if (isKeySwitch()) {
				mLine1.setText(R.string.arming);
			} else if (mRequestedArmLevel == ArmingLevel.LEVEL_2) { // Arm Partial
				mLine1.setText(R.string.arming_stay);
			} else if (mRequestedArmLevel == ArmingLevel.LEVEL_3) { // Arm Motion
				if (mDeviceType == DeviceType.SIMON_CONNECT) {
					mLine1.setText(R.string.arming_motion);
				} else {
					mLine1.setText(R.string.arming_night);
				}
			} else if (mRequestedArmLevel == ArmingLevel.LEVEL_4) { // Arm Away
				mLine1.setText(R.string.arming_away);
			} else if (mRequestedArmLevel == ArmingLevel.LEVEL_5) { // All off
				mLine1.setText(R.string.arming_all_off);
			} else {

				String loading = getString(R.string.arming_level, mRequestedArmLevel.getByteCode());
				mLine1.setText(loading);
			}
		}
		mLine2.setText(null);

		if (App.sDemoMode) {
			Demo.setArmingLevel(mResolver, mRequestedArmLevel);
		} else {
			HelixUser helixUser = HelixUser.getUser(mDeviceId);
			CommPathChooser.getBestPath(mDeviceId).requestSetArmingLevel(mDeviceId, mRequestedArmLevel,
				mArmSilent, mArmNoEntryDelay, helixUser.getUserNumber());
		}

		// Set (temporarily) the state of the buttons based on the desired arm state
		setButtonsForArmLevel(mRequestedArmLevel);
	}

	private void setArmingOptionsButtons() {
		setToggle(mSoundToggle, !mSoundToggle.isEnabled() || mArmSilent);
		setToggle(mDelayToggle, !mDelayToggle.isEnabled() || mArmNoEntryDelay);
	}

	/**
	 * Sets up the the buttons based on the current arming level.
	 */
	private void setButtonsForArmLevel(final ArmingLevel level) {
		if (sInAlarm || (level != ArmingLevel.LEVEL_1 && !mDisarmSent)) {
			mLevel2Wrapper.setVisibility(View.GONE);
			mLevel3Wrapper.setVisibility(View.GONE);
			mLevel4Wrapper.setVisibility(View.GONE);

			if (sInAlarm || mInExitDelay || mInEntryDelay) {
				if(!mShrinkPulseAnimating.getAndSet(true)){
					mLevel1Button.startAnimation(mShrinkPulse);
					mConfirmButton.startAnimation(mShrinkPulse);
				}
			}

			mLevel1Wrapper.setVisibility(View.VISIBLE);
		} else {
			/*
			 *  Handle "hidden" arm keys
			 */

			mLevel1Button.clearAnimation();
			mConfirmButton.clearAnimation();
			mShrinkPulseAnimating.set(false);
			mLevel1Wrapper.setVisibility(View.GONE);

			if (ArmingLevel.LEVEL_2.shouldHide()) {
				mLevel2Wrapper.setVisibility(View.GONE);
			} else {
				mLevel2Wrapper.setVisibility(View.VISIBLE);
			}

			if (ArmingLevel.LEVEL_3.shouldHide()) {
				mLevel3Wrapper.setVisibility(View.GONE);
			} else {
				mLevel3Wrapper.setVisibility(View.VISIBLE);
			}

			if (ArmingLevel.LEVEL_4.shouldHide()) {
				mLevel4Wrapper.setVisibility(View.GONE);
			} else {
				mLevel4Wrapper.setVisibility(View.VISIBLE);
			}

			mConfirmButtonWrapper.setVisibility(View.GONE);

			mConfirmButtonWrapper.removeCallbacks(mCancelConfirmRunner);
			mCancelConfirmTask = null;
			mConfirmStatus.setVisibility(View.GONE);
		}
	}

	private void setIconColors(int color) {
		if (!sInAlarm) {
			Drawable drawable = mLevel2Button.getDrawable();
			if (drawable != null) {
				drawable = DrawableCompat.wrap(drawable).mutate();
				DrawableCompat.setTint(drawable, color);
			}
			drawable = mLevel3Button.getDrawable();
			if (drawable != null) {
				drawable = DrawableCompat.wrap(drawable).mutate();
				DrawableCompat.setTint(drawable, color);
			}
			drawable = mLevel4Button.getDrawable();
			if (drawable != null) {
				drawable = DrawableCompat.wrap(drawable).mutate();
				DrawableCompat.setTint(drawable, color);
			}
		}

		setArmingOptionsButtons();
	}

	private void setInfoText(String infoMessage) {
		if (mInfoRowRunner != null) {
			mInfoRowRunner.cancel();
		}
		FragmentActivity activity = getActivity();
		boolean isExpanded = activity != null ? ((BaseHelixActivity) activity).isAppBarFullyExpanded() : false;

		if(isExpanded) {
			if (TextUtils.isEmpty(infoMessage)) {
				mInfoRowRunner = new HandledRunnable() {
					@Override
					public void run() {
						mInfoTextRowWrapper.setVisibility(View.GONE);
						mInfoText.setText(null);
					}
				};
			} else {

				int primaryTextColor;
				int secondaryColor;

				if(sInAlarm) {
					primaryTextColor = Color.WHITE;
					secondaryColor = getResources().getColor(R.color.alarm_color);
					mTroublesChevron.setVisibility(View.GONE);
					mTroublesChevron.setOnClickListener(null);
				} else {
					boolean containsTag = false;
					String tag = getString(R.string.trouble, "");
					for (Iterator<String> it = mInfoQueue.iterator(); it.hasNext(); ) {
						String info = it.next();
						if (info.contains(tag)) {
							containsTag = true;
							break;
						}
					}

					if(containsTag) {
						primaryTextColor = ContextCompat.getColor(getContext(),android.R.color.secondary_text_light);
						secondaryColor = ContextCompat.getColor(getContext(),R.color.yellow_highlight);
					} else {
						primaryTextColor = ContextCompat.getColor(getContext(), R.color.primary_text);
						secondaryColor = ContextCompat.getColor(getContext(), android.R.color.transparent);
					}
				}

				int argbValue = getResources().getColor(R.color.grey_600);

				// tint the chevron and show it
				Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.chevron_right);
				drawable = DrawableCompat.wrap(drawable).mutate();
				DrawableCompat.setTint(drawable, argbValue);
				mTroublesChevron.setImageDrawable(drawable);
				mTroublesChevron.setOnClickListener(this);
				mTroublesChevron.setVisibility(View.VISIBLE);
				mInfoTextRowWrapper.setVisibility(View.VISIBLE);

				int finalSecondaryColor = secondaryColor;
				mInfoRowRunner = new HandledRunnable() {
						@Override
						public void run() {
							mInfoText.setText(infoMessage);
							mInfoText.setTextColor(primaryTextColor);
							mInfoTextRow.setBackgroundColor(finalSecondaryColor);
							mInfoTextRowWrapper.setVisibility(View.VISIBLE);
						}
					};
			}
			mInfoRowRunner.executeSingular(500);
		}
	}

	private void setToggle(final ImageButton button, final boolean enabled) {
		FragmentActivity activity = getActivity();
		if( activity== null) return;

		Drawable drawable = button.getDrawable();
		if (drawable == null) return;
		final Drawable icon = DrawableCompat.wrap(drawable).mutate();
		final int newColor = enabled ? ContextCompat.getColor(activity, R.color.divider)
			: sInAlarm ? ContextCompat.getColor(activity, R.color.alarm_color)
			: Branding.getInstance().getAccentColor();

		new HandledRunnable() {
			@Override
			public void run() {
				DrawableCompat.setTint(icon, newColor);
			}
		}.execute();
	}

	private void showArmingNotAllowedDialog() {
		// the open zones can't be bypassed, so just disarm
		sendArmingCommand(ArmingLevel.LEVEL_1);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_non_bypassable_zones_open_title);
		builder.setMessage(R.string.force_arm_not_allowed);
		builder.setCancelable(false);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mAlert = null;
			}
		});

		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
		mAlert.show();
	}

	private void showBypassNotAllowed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_non_bypassable_zones_open_title);
		builder.setCancelable(false);
		builder.setMessage(R.string.force_arm_not_allowed);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// disarm since the panel can't be armed
				sendArmingCommand(ArmingLevel.LEVEL_1);
				mAlert = null;
			}
		});

		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
		mAlert.show();
	}

	private void showConfirmAlarmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.confirmed_alarm_dlg_title);
		builder.setCancelable(false);
		builder.setMessage(R.string.confirmed_alarm_dlg_msg);
		builder.setNeutralButton(R.string.close, null);
		builder.setPositiveButton(R.string.confirm_alarm, (dialog, which) -> {
			mConfirmButton.setEnabled(false);
			mTaskExecutor.execute(() -> AlulaRequest.confirmAlarm(mDeviceId));
		});
		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
		mAlert.show();
	}

	private void showForceArmDialog() {
		if (mZoneAlert != null && mZoneAlert.isShowing()) {
			return;
		}
		final HelixUser helixUser = HelixUser.getUser(mDeviceId);

		mProtestAdapter = new ProtestingZonesCursorAdapter(getActivity(), mDeviceId , null); // This will be set when loader finishes
		LoaderManager.getInstance(this).restartLoader(2, null, this);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_non_bypassed_zones_open_title);
		builder.setCancelable(false);
		builder.setAdapter(mProtestAdapter, null);
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
			// disarm since user elected to take no action
			sendArmingCommand(ArmingLevel.LEVEL_1);
			mProtestAdapter = null;
			mZoneAlert = null;
		});
		builder.setPositiveButton(R.string.force_arm, (dialog, which) -> {
			// arm despite the open zones
			mProtestAdapter = null;
			mZoneAlert = null;

			CommPathChooser.getBestPath(mDeviceId).requestForceArm(mDeviceId, mRequestedArmLevel, helixUser.getUserNumber());
		});

		mZoneAlert = builder.create();
		mZoneAlert.setOnShowListener(dialog -> {
			if (helixUser.getPermissions().canBypassZones()) {
				mZoneAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
			} else {
				mZoneAlert.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				StyledSnackbar.make(mInfoText, R.string.toast_no_auth_force_arm, Snackbar.LENGTH_LONG).show();
			}
			Branding.getInstance().applyBranding(mZoneAlert);
		});

		if (getActivity() != null && !getActivity().isFinishing()) {
			mZoneAlert.show();
		}
	}

	private void showInvalidAccessCode() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_invalid_access_code_title);
		builder.setMessage(R.string.dialog_invalid_access_code_msg);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, null);

		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
		mAlert.show();
	}

	private void showInvalidUserNumber() {
		String message = getString(R.string.dialog_invalid_user_msg, AccountUser.getSelf().getUsername());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_invalid_user_title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.contact_dealer, (dialog, which) -> {
			Intent dealerInfo = new Intent(getActivity(), DealerInfoActivity.class);
			startActivity(dealerInfo);
		});

		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
		mAlert.show();
	}

	private void showNoPermission(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_permission_denied_title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.verify, (dialog, which) -> verifyPermissions());
		builder.setNegativeButton(android.R.string.cancel, null);

		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
		mAlert.show();
	}

	private void showPasswordDialog(final boolean displayInvalid) {
		String token = EncryptionManager.decrypt(Persistence.getBiometricToken());
		if (TextUtils.isEmpty(token)) return;

		final String parts[] = TextUtils.split(token, "\\|\\|");
		if (parts.length != 2) return;

		final String username = parts[0];
		final String password = parts[1];
		final View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_resume_password, null);
		final CustomEditText usernameEditText = dialogView.findViewById(R.id.username);
		final CustomEditText passwordEditText = dialogView.findViewById(R.id.password);
		final TextView reminder = dialogView.findViewById(R.id.reminder);

		// Make the biometric reminder clickable
		String reminderText = getString(R.string.biometric_turn_this_off);

		ClickableSpan verificationClick = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// Launch settings menu for specified device (panel)
				Intent intent = new Intent(getActivity(), HelixSettingsActivity.class);
				intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
				startActivity(intent);
			}
		};

		SpannableString ss = new SpannableString(reminderText);
		ss.setSpan(verificationClick, 0, reminderText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		reminder.setText(ss);
		reminder.setMovementMethod(LinkMovementMethod.getInstance());
		reminder.setVisibility(View.VISIBLE);
		usernameEditText.setText(AccountUser.obscureUsername(username));
		usernameEditText.setEnabled(false);

		if (App.sDemoMode) {
			passwordEditText.setText("demo1234");
		}

		if (displayInvalid) {
			passwordEditText.setError(getString(R.string.error_incorrect_login));
		} else {
			passwordEditText.setError(null);
		}


		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(dialogView);
		builder.setCancelable(false);
		builder.setTitle(R.string.app_login_to_continue_title);
		if (mBiometricCapable) {
			builder.setNeutralButton(R.string.biometric_login_title, (dialog, which) -> {
				mBiometricPrompt = null;
				useBiometrics();
			});
		}
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
			mBiometricPrompt = null;
			final String attempt = passwordEditText.getText().toString();

			if (password.equals(attempt)) {
				sendArmingCommand(ArmingLevel.LEVEL_1);
			} else {
				showPasswordDialog(true);
			}
		});

		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> {
			passwordEditText.requestFocus();
			Branding.getInstance().applyBranding(mAlert);
		});
		mAlert.show();
	}

	private void showPinpad() {
		HelixPinPadFragment pinpad = new HelixPinPadFragment();
		pinpad.setListener(this);
		pinpad.setDeviceId(mDeviceId);
		pinpad.show(getChildFragmentManager(), "pin_entry");
	}

	private void startTimer() {
		if (mTimerRunning) {
			return;
		}

		mTimerRunning = true;
		mDelayTimerRunner.execute();
	}

	private void stopTimer() {
		mDelayTimerRunner.cancel();
		mTimerRunning = false;
	}

	private void useBiometrics() {
		Executor executor = ContextCompat.getMainExecutor(getActivity());
		mBiometricPrompt = new BiometricPrompt(this, executor,
			new BiometricPrompt.AuthenticationCallback() {
				@Override
				public void onAuthenticationError(int errorCode, CharSequence err) {
					super.onAuthenticationError(errorCode, err);
					if (errorCode == BiometricPrompt.ERROR_CANCELED) {
						return;
					} else if (SubPanelType.isKeySwitch(mPanelType)) {
						showPasswordDialog(false);
					} else {
						showPinpad();
					}
				}

				@Override
				public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
					super.onAuthenticationSucceeded(result);

					sendArmingCommand(ArmingLevel.LEVEL_1);
				}
			});

		BiometricPrompt.PromptInfo.Builder aBuilder = new BiometricPrompt.PromptInfo.Builder()
			.setTitle(getString(R.string.biometric_disarm_title))
			.setSubtitle(getString(R.string.biometric_disarm_prompt));

		if (SubPanelType.isKeySwitch(mPanelType)) {
			aBuilder.setNegativeButtonText(getString(R.string.biometric_login_use_credentials));
		} else {
			aBuilder.setNegativeButtonText(getString(R.string.biometric_disarm_use_pin));
		}

		BiometricPrompt.PromptInfo promptInfo = aBuilder.build();
		mBiometricPrompt.authenticate(promptInfo);
	}

	/**
	 * Deliberately verify permissions for this account.
	 */
	private void verifyPermissions() {
		if (App.sDemoMode) {
			return;
		}

		AsyncTask<Void, Void, Boolean> queryTask = new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {

			@Override
			protected Boolean doInBackground(Void... arg0) {
				String response = AlulaRequest.getHelixUsers(mDeviceId);

				if (TextUtils.isEmpty(response)) {
					return false;
				}

				AlulaResponse.handleHelixUsers(mResolver, mDeviceId, response, false);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					StyledSnackbar.make(mInfoTextRowWrapper, R.string.permissions_verified, Snackbar.LENGTH_LONG).show();
				} else {
					StyledSnackbar.make(mInfoTextRowWrapper, R.string.permissions_verify_failed, Snackbar.LENGTH_LONG).show();
				}
			}

			@Override
			protected void onPreExecute() {
				StyledSnackbar.make(mInfoTextRowWrapper, R.string.verifying_permissions, Snackbar.LENGTH_LONG).show();
			}
		};

		queryTask.execute(true);
	}

	private final class CancelConfirmTask extends AsyncTask<Void, Void, String> {

		// should the confirm area be made visible
		private boolean mShowCancelConfirm;

		CancelConfirmTask() {
			super(mTaskExecutor);
		}

		@Override
		protected String doInBackground(Void... args) {
			if (!sInAlarm || mAlarmType == null || !mAlarmType.supportsCancelConfirm() ||
				mDisarmSent || !isVisible()) {
				cancel(true);

				return null;
			}

			final String alarmTimeIso =
				AlulaRequest.getRecentAlarmEventTimestamp(mDeviceId, mAlarmType.getEventCodes(),
					EventResponse.sPanelEventTimestamps.get(mDeviceId), 10);

			if (TextUtils.isEmpty(alarmTimeIso)) {
				mShowCancelConfirm = false;
				return null;
			}

			mShowCancelConfirm = true;
			mForceCancelConfirm.set(false);
			JSONObject eventResponse =
				AlulaRequest.getRecentConfirmEvent(mDeviceId, alarmTimeIso);

			if (eventResponse == null) {
				return null;
			}

			try {
				final JSONArray eventData = eventResponse.optJSONArray("data");

				if (eventData != null && eventData.length() > 0) {
					final JSONObject event = eventData.optJSONObject(0);
					final JSONObject attributes = event.getJSONObject("attributes");
					final String code = attributes.getString("signalEventCode");

					if ("779".equals(code)) {
						return attributes.getString("signalUserZoneAlias");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onCanceled(String result) {
			mCancelConfirmTask = null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!isVisible()) {
				return;
			}

			if (!mShowCancelConfirm && !mForceCancelConfirm.get()) {
				mLevel1Text.setText(ArmingLevel.LEVEL_1.getButtonStringResourceId());
				mConfirmButtonWrapper.setVisibility(View.GONE);
			} else {
				mLevel1Text.setText(R.string.false_alarm);
				mConfirmButton.setEnabled(true);
				mConfirmButtonWrapper.setVisibility(View.VISIBLE);

				if (TextUtils.isEmpty(result)) {
					mConfirmStatus.setVisibility(View.GONE);
					mCancelConfirmTask = new CancelConfirmTask();
				} else {
					mLevel1Text.setText(ArmingLevel.LEVEL_1.getButtonStringResourceId());
					mConfirmButtonWrapper.setVisibility(View.GONE);

					mConfirmStatus.setText(getString(R.string.confirmed_by, result));
					mConfirmStatus.setVisibility(View.VISIBLE);

					mConfirmButtonWrapper.removeCallbacks(mCancelConfirmRunner);
					mCancelConfirmTask = null;

					setButtonsForArmLevel(mCurrentArmingLevel);
				}
			}
		}
	}
}
