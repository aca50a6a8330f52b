/*
 * Drives the long-press menu for one zone of a security panel. handleLongClick reads the zone's
 * row from the content provider, shows or enables menu items based on device type, connection,
 * arming level and the user's rights, and caches the zone's index, name, tags and options in
 * fields. onMenuItemClick then acts on that cache: it writes local rows and sends requests over
 * the best comm path, opens the rename, group or delete dialogs, or starts the notification
 * wizard. Notification and unenroll network calls run on the class's own pool, which destroy shuts
 * down along with the open dialog. setOnline and setArmingLevel should be called before
 * handleLongClick, and handleLongClick before any menu click.
 */
package com.telvilix.fragments.panels.helix.security;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.materialchips.ChipsInput;
import com.materialchips.model.Chip;
import com.materialchips.model.ChipInterface;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.EventType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.PushNoticeOptions;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.fragments.panels.helix.groups.GroupPickerDialogFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.HelixUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.telvilix.util.Features;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardCompleteListener;
import com.telvilix.wizards.notifications.NotificationWizardFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoneClickHandler implements PopupMenu.OnMenuItemClickListener, WizardCompleteListener {
	private static final String TAG = "ZoneClickHandler";
	/**
	 * Background pool for the notification and unenroll network calls, so they stay off the UI
	 * thread. It is owned by this handler and shut down in destroy.
	 */
	private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();
	private final Context mContext;
	private final String mDeviceId;
	private final FragmentManager mFragMan;
	private final HelixUser mHelixUser;
	private final ContentResolver mResolver;
	/**
	 * Holds the most recently shown dialog (delete or rename) so destroy can dismiss it.
	 */
	private AlertDialog mAlert;
	/**
	 * Supplied by setArmingLevel and read only by the bypass rules; while unset it is null, which
	 * those rules treat as "not LEVEL_1".
	 */
	private ArmingLevel mArmingLevel;
	/**
	 * Defaults to false, so bypass stays disabled until setOnline(true) is called.
	 */
	private boolean mOnline;
	/**
	 * The four mSelectedZone fields and mZoneValues are filled by handleLongClick and read by the
	 * menu, dialog and wizard callbacks for that same zone.
	 */
	private int mSelectedZoneIndex;
	private String mSelectedZoneName;
	private String mSelectedZoneTags;
	private View mView;
	private Wizard mWizard;
	/**
	 * Full option set of the selected zone, built only for zones with chime options; the chime
	 * handlers change one key and resend the whole object.
	 */
	private JSONObject mZoneValues;

	/**
	 * The HelixUser is looked up once per handler, so permission and master-user checks reflect
	 * the user at construction time.
	 */
	public ZoneClickHandler(Context context, FragmentManager fragMan, String deviceId) {
		mContext = context;
		mDeviceId = deviceId;
		mFragMan = fragMan;
		mHelixUser = HelixUser.getUser(mDeviceId);
		mResolver = mContext.getContentResolver();
	}

	/**
	 * Runs on mTaskExecutor. The server response's data.attributes are copied into a new
	 * notifications row, keyed by the server's id, so the local table mirrors what was created. An
	 * empty result adds nothing, and a JSON error is logged without inserting a row.
	 */
	private void createNotification(JSONObject params) {
		mTaskExecutor.execute(() -> {
			String result = AlulaRequest.createNotification(mDeviceId, mSelectedZoneIndex, params, PushNoticeType.ZONES);

			if (TextUtils.isEmpty(result)) {
				return;
			}

			try {
				JSONObject data = new JSONObject(result).getJSONObject("data");
				JSONObject attrs = data.getJSONObject("attributes");

				ContentValues values = new ContentValues();
				values.put("device_id_fkey", attrs.getString("deviceId"));
				values.put("device_type_id", attrs.getInt("zoneIndex"));
				values.put("event_type", data.getString("type"));
				values.put("event", attrs.getJSONObject("zoneStatus").toString());
				values.put("_id", data.getString("id"));
				values.put("push_enabled", attrs.getBoolean("pushEnabled"));

				mResolver.insert(NotificationsTable.CONTENT_URI, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	public void destroy() {
		// shutdown stops new tasks from being accepted but lets tasks already queued, such as a
		// pending unenroll, run to completion.
		mTaskExecutor.shutdown();

		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
	}

	/**
	 * Runs on mTaskExecutor. The local row is changed only when the request returns a non-empty
	 * result. On success push_enabled takes the new value and desired_push is cleared for the row
	 * with this id.
	 */
	private void enableNotification(String notificationId, boolean enabled) {
		mTaskExecutor.execute(() -> {
			String result = AlulaRequest.enableNotification(notificationId, enabled, PushNoticeType.ZONES);

			if (TextUtils.isEmpty(result)) {
				return;
			}

			ContentValues values = new ContentValues();
			values.put("push_enabled", enabled);
			values.putNull("desired_push");

			mResolver.update(NotificationsTable.CONTENT_URI, values, "_id = ?", new String[]{notificationId});
		});
	}

	/**
	 * Records the pressed zone and fills the popup from that zone's row. chimeModeEnabled comes from
	 * the caller and gates the chime items. When no row is found, the zone-specific items keep their
	 * inflated defaults.
	 */
	public void handleLongClick(boolean chimeModeEnabled, View view, long id) {
		// Kept so wizardComplete has a view to anchor its demo-mode snackbar.
		mView = view;
		DeviceType deviceType = DeviceType.determineDeviceType(mDeviceId);
		boolean isConnectPlus = (deviceType == DeviceType.CONNECT_PLUS);
		boolean isSimonConnect = (deviceType == DeviceType.SIMON_CONNECT);
		boolean isBatConnect = (deviceType == DeviceType.BAT_CONNECT);
		// Connection state is sampled once here; it gates rename, chime and bypass for this popup
		// only.
		boolean isConnected = CommPathChooser.getBestPath(mDeviceId).isConnected();

		// The list id is used directly as the zone index; later handlers rebuild the zone URI from
		// this value.
		mSelectedZoneIndex = (int) id;

		BrandablePopupMenu popup = new BrandablePopupMenu(mContext, view.findViewById(R.id.zone_options));

		popup.inflate(R.menu.zone_popup_menu);
		popup.setOnMenuItemClickListener(this);

		Menu menu = popup.getMenu();
		MenuItem chimeClose = menu.findItem(R.id.chime_on_close);

		menu.findItem(R.id.rename_zone).setEnabled(isConnected);
		menu.findItem(R.id.rename_zone).setVisible(mHelixUser.isMasterUser());
		chimeClose.setEnabled(isConnected && chimeModeEnabled && mHelixUser.isMasterUser());
		menu.findItem(R.id.chime_on_open).setEnabled(isConnected && chimeModeEnabled && mHelixUser.isMasterUser());

		menu.findItem(R.id.demo_toggle).setVisible(App.sDemoMode);
		menu.findItem(R.id.remove).setVisible(false);
		boolean showGroups = mContext.getResources().getBoolean(R.bool.show_groups);
		menu.findItem(R.id.groups).setVisible(showGroups);


		// Cleared first so a zone with no row does not inherit the previous zone's name.
		mSelectedZoneName = null;
		// Builds CONTENT_URI_DEVICE_ZONES/<deviceId>/zoneIndex/<id>, e.g. .../zoneIndex/3 for id
		// 3. The bypass, chime, rename and delete handlers rebuild the same path from
		// mSelectedZoneIndex.
		Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
		                                                                         mDeviceId),
		                                                    "zoneIndex"),
		                               String.valueOf(id));
		Cursor cursor = mResolver.query(uri, null, null, null, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				boolean isBypassed = cursor.getInt(cursor.getColumnIndexOrThrow("bypassed")) == 1;
				mSelectedZoneName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
				boolean hasChimeOnClose = cursor.getInt(cursor.getColumnIndexOrThrow("chime_close")) == 1;
				boolean hasChimeOnOpen = cursor.getInt(cursor.getColumnIndexOrThrow("chime_open")) == 1;
				String deviceTypeStr = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
				int inputIndex = cursor.getInt(cursor.getColumnIndexOrThrow("input_index"));
				boolean isZoneOpen = cursor.getInt(cursor.getColumnIndexOrThrow("open")) == 1;
				boolean isZoneInAlarm = cursor.getInt(cursor.getColumnIndexOrThrow("alarm")) == 1;
				boolean isMomentaryOpen = cursor.getInt(cursor.getColumnIndexOrThrow("momentary_open")) == 1;
				int desiredBypassValue = cursor.getInt(cursor.getColumnIndexOrThrow("desired_bypassed"));
				// newBypassState is the state a toggle would ask for. With desired_bypassed = -1
				// it falls back to !bypassed. A pending desired value of 0 makes it true, and any
				// other non-negative value makes it false.
				boolean newBypassState = !isBypassed;

				if (desiredBypassValue > -1) {
					newBypassState = (desiredBypassValue == 0);
				}

				boolean canBypass;

				// Base rule: not Simon Connect, connected, online, and the user may bypass zones.
				// The device-specific rules below can only narrow this, never widen it.
				if (!isSimonConnect && isConnected && mOnline && mHelixUser.getPermissions().canBypassZones()) {
					canBypass = true;
				} else {
					canBypass = false;
				}

				boolean isBypassAllowed = cursor.getInt(cursor.getColumnIndexOrThrow("bypass_allowed")) == 1;

				// Connect Plus needs bypass_allowed. Outside LEVEL_1 it also blocks any zone that
				// is open, momentarily open or in alarm, and blocks a toggle toward bypassed. For
				// example, at another level a closed, non-alarm zone that is currently bypassed
				// can still be unbypassed.
				if (isConnectPlus) {
					if (!isBypassAllowed) {
						canBypass &= false;
					} else if (mArmingLevel != ArmingLevel.LEVEL_1 && (isMomentaryOpen || isZoneOpen || newBypassState || isZoneInAlarm)) {
						canBypass &= false;
					}
				} else if (isBatConnect || isSimonConnect) {
					SubPanelType subPanelType = SubPanelType.determineSubPanelType(mDeviceId);
					boolean canBypass1 = false;

					// HW_VISTA allows only bypassing (newBypassState true) at LEVEL_1 with
					// bypass_allowed. CONCORD needs bypass_allowed at any level other than
					// LEVEL_1. Other sub-panels allow only bypassing at LEVEL_1.
					if (subPanelType == SubPanelType.HW_VISTA) {
						if (isBypassAllowed && mArmingLevel == ArmingLevel.LEVEL_1 && newBypassState) {
							canBypass1 = true;
						}
					} else if (subPanelType == SubPanelType.CONCORD) {
						canBypass1 = (isBypassAllowed & mArmingLevel != ArmingLevel.LEVEL_1);
					} else if (mArmingLevel == ArmingLevel.LEVEL_1 && newBypassState) {
						canBypass1 = true;
					}

					canBypass &= canBypass1;
				}

				menu.findItem(R.id.bypassed).setEnabled(canBypass);
				// The checkmark shows the stored bypassed column, not any pending desired value.
				menu.findItem(R.id.bypassed).setChecked(isBypassed);

				String tags = cursor.getString(cursor.getColumnIndexOrThrow("tags"));
				// An empty tags column becomes "[]", so the group picker always receives a JSON
				// array string.
				mSelectedZoneTags = TextUtils.isEmpty(tags) ? "[]" : tags;

				boolean isPir = false;
				boolean hasChimeOptions = true;
				ZoneDeviceType zoneDeviceType = ZoneDeviceType.getFromValue(deviceTypeStr, inputIndex);

				// PIR types keep the chime items but later relabel chime-on-open as motion. Door,
				// window, tilt and similar types keep both chime items. A repeater also loses
				// notifications and bypass, then falls into default, which hides the chime items
				// for every unlisted type.
				switch (zoneDeviceType) {
					case PIR:
					case INDOOR_PIR:
					case OUTDOOR_PIR:
					case OPTEX_360_PIR:
						isPir = true;
						break;
					case DWS:
					case LL_DWS:
					case OUTDOOR_DWS:
					case MICRO:
					case EIGHT_ZONE:
					case TILT:
					case MEMS_TILT:
						break;
					case REPEATER:
						menu.findItem(R.id.notifications).setVisible(false);
						menu.findItem(R.id.bypassed).setVisible(false);
						// fall through
					default:
						hasChimeOptions = false;
						chimeClose.setVisible(false);
						menu.findItem(R.id.chime_on_open).setVisible(false);
						break;
				}

				if (hasChimeOptions) {
					// Notifications visibility is set here only for chime-capable zones; for the
					// rest it keeps its inflated default unless the repeater case hid it.
					menu.findItem(R.id.notifications).setVisible(Features.getInstance().showSecurityNotifications(mDeviceId));
					menu.findItem(R.id.chime_on_open).setVisible(isConnectPlus);
					// Shown as checked only when the zone has chime on open and chimeModeEnabled is
					// true; the same rule applies to chime on close.
					menu.findItem(R.id.chime_on_open).setChecked(hasChimeOnOpen && chimeModeEnabled);

					// PIR zones have no close event, so chime-on-close is left hidden for them.
					if (isPir) {
						menu.findItem(R.id.chime_on_open).setTitle(R.string.zone_chime_on_motion);
					} else {
						chimeClose.setVisible(isConnectPlus);
						chimeClose.setChecked(hasChimeOnClose && chimeModeEnabled);
					}


					// Rebuilt only here, so the chime handlers, which are reachable only when the
					// chime items are shown, work from this zone's values.
					mZoneValues = new JSONObject();

					try {
						mZoneValues.put("alarmReportDelayEnabled", cursor.getInt(cursor.getColumnIndexOrThrow("alarm_report_delay_enabled")) == 1);
						mZoneValues.put("alarmType", cursor.getString(cursor.getColumnIndexOrThrow("alarm_type")));
						mZoneValues.put("autoBypassEnabled", cursor.getInt(cursor.getColumnIndexOrThrow("auto_bypass_enabled")) == 1);
						mZoneValues.put("bypassAllowed", cursor.getInt(cursor.getColumnIndexOrThrow("bypass_allowed")) == 1);
						mZoneValues.put("chimeClose", hasChimeOnClose);
						mZoneValues.put("chimeOpen", hasChimeOnOpen);
						mZoneValues.put("crossZoningEnabled", cursor.getInt(cursor.getColumnIndexOrThrow("cross_zoning_enabled")) == 1);
						mZoneValues.put("entryDelayType", cursor.getString(cursor.getColumnIndexOrThrow("entry_delay_type")));
						mZoneValues.put("fireAlarmVerify", cursor.getInt(cursor.getColumnIndexOrThrow("fire_alarm_verify")) == 1);
						mZoneValues.put("followerZone", cursor.getInt(cursor.getColumnIndexOrThrow("follower_zone")) == 1);
						mZoneValues.put("lowBatteryDetectionEnabled", cursor.getInt(cursor.getColumnIndexOrThrow("low_battery_detect_enabled")) == 1);
						mZoneValues.put("restoralReportNeeded", cursor.getInt(cursor.getColumnIndexOrThrow("restoral_report_needed")) == 1);
						mZoneValues.put("sirenType", cursor.getString(cursor.getColumnIndexOrThrow("siren_type")));
						mZoneValues.put("supervisionType", cursor.getString(cursor.getColumnIndexOrThrow("supervision_type")));
						mZoneValues.put("swingerBypassThreshold", cursor.getInt(cursor.getColumnIndexOrThrow("swinger_bypass_threshold")));
						mZoneValues.put("tamperAlarm", cursor.getInt(cursor.getColumnIndexOrThrow("tamper_alarm")) == 1);
						mZoneValues.put("tamperDetectionEnabled", cursor.getInt(cursor.getColumnIndexOrThrow("tamper_detection_enabled")) == 1);
						mZoneValues.put("zoneInactive", cursor.getInt(cursor.getColumnIndexOrThrow("zone_inactive")) == 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// The cursor is closed even when no row matched; the popup is still shown with its
			// defaults.
			cursor.close();
		}

		popup.show();
	}

	/**
	 * Mutates the passed status: id and pushEnabled are stripped so createNotification receives
	 * only the event fields. With no id, an enabled status creates a notification and a disabled
	 * one does nothing. With an id, the existing notification is enabled or disabled.
	 */
	private void handleNotificationChange(JSONObject values) {
		String id = values.optString("id");
		boolean enabled = values.optBoolean("pushEnabled");

		values.remove("id");
		values.remove("pushEnabled");

		if (TextUtils.isEmpty(id)) {
			if (enabled) {
				createNotification(values);
			}
		} else {
			enableNotification(id, enabled);
		}
	}

	/**
	 * Returns true for handled items. Remove and demo toggle return false even though they act.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = false;

		if (itemId == R.id.bypassed) {
			handled = true;
			// The checkmark is flipped first, and its new state is both written locally and sent
			// to the panel (or to Demo in demo mode).
			item.setChecked(!item.isChecked());
			ContentValues values = new ContentValues();
			values.put("bypassed", item.isChecked());
			Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
			                                                                         mDeviceId),
			                                                    "zoneIndex"),
			                               String.valueOf(mSelectedZoneIndex));
			// The local row is updated before the request is sent, so the list reflects the new
			// state right away.
			mResolver.update(uri, values, null, null);

			if (App.sDemoMode) {
				Demo.updateZoneBypass(mResolver, mSelectedZoneIndex, item.isChecked());
			} else {
				CommPathChooser.getBestPath(mDeviceId)
						.requestZoneBypass(mDeviceId, mSelectedZoneIndex, item.isChecked(), mHelixUser.getUserNumber());
			}
		} else if (itemId == R.id.rename_zone) {
			handled = true;
			DeviceType deviceType = DeviceType.determineDeviceType(mDeviceId);

			// Simon Connect zones are renamed from a fixed token vocabulary; all other devices use
			// free text.
			if (deviceType == DeviceType.SIMON_CONNECT) {
				showIGMRenameDialog();
			} else {
				showSimpleRenameDialog();
			}
		} else if (itemId == R.id.groups) {
			handled = true;
			GroupPickerDialogFragment dialog = new GroupPickerDialogFragment();
			dialog.setDeviceId(mDeviceId);
			dialog.setTags(mSelectedZoneTags);
			dialog.setItemId(mSelectedZoneIndex);
			// The group picker gets a deviceId/<deviceId> URI on HelixZonesTable plus the zone's
			// tags and index, and it handles the rest itself.
			dialog.setUri(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI, "deviceId/" + mDeviceId));
			dialog.show(mFragMan, "group_picker_dialog");
		} else if (itemId == R.id.notifications) {
			handled = true;
			// Builds {"statuses":[...]} from stored notifications for this zone, which the wizard
			// reads as its starting data.
			JSONObject statuses = new JSONObject();
			JSONArray statusList = new JSONArray();

			try {
				statuses.put("statuses", statusList);
				ZoneDeviceType zoneDeviceType = ZoneDeviceType.determineByZoneIndex(mContext, mDeviceId, mSelectedZoneIndex);

				PushNoticeOptions option = PushNoticeOptions.determineFromZoneType(zoneDeviceType);
				// Matches rows whose event JSON text contains the option's string in double
				// quotes. The query also filters on the zones event type, the device and the zone
				// index.
				String eventFilter = " event LIKE '%\"" + option + "\"%'";
				String where = "event_type = ? AND "
						+ "device_id_fkey = ? AND "
						+ "device_type_id = ? AND"
						+ eventFilter;
				String[] whereArgs = {"events-notifications-zones", mDeviceId, String.valueOf(mSelectedZoneIndex)};
				String[] projection = {"_id", "event", "push_enabled"};

				Cursor cursor = mResolver.query(NotificationsTable.CONTENT_URI, projection, where, whereArgs, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							String notificationId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
							String eventString = cursor.getString(cursor.getColumnIndexOrThrow("event"));
							boolean enabled = cursor.getInt(cursor.getColumnIndexOrThrow("push_enabled")) == 1;
							JSONObject statusObject = new JSONObject(eventString);

							// Events without a name are skipped. Each kept event gets its row id
							// and push flag added, which handleNotificationChange later uses to
							// choose between create and enable.
							if (!TextUtils.isEmpty(statusObject.optString("name"))) {
								statusObject.put("id", notificationId);
								statusObject.put("pushEnabled", enabled);
								statusList.put(statusObject);
							}
						} while (cursor.moveToNext());
					}

					cursor.close();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			mWizard = NotificationWizardFactory.getWizardSteps(mContext, mDeviceId, EventType.ZONE, mSelectedZoneIndex);
			// setJsonData is static, so the statuses are shared with the wizard through Wizard,
			// not through this instance.
			Wizard.setJsonData(statuses);

			// With no steps, wizardComplete() is called at once; with steps, this handler is
			// registered to receive the completion or cancel callback.
			if (mWizard.hasWizardSteps()) {
				mWizard.setWizardCompleteListener(this);
				mWizard.showNextWizardStep();
			} else {
				mWizard.wizardComplete();
			}
		} else if (itemId == R.id.remove) {
			handled = false;
			showDeleteConfirmation();
		} else if (itemId == R.id.chime_on_close) {
			handled = true;
			// Same flow as bypass, but the change goes to the panel as a full options update built
			// from mZoneValues.
			item.setChecked(!item.isChecked());
			ContentValues values = new ContentValues();
			values.put("chime_close", item.isChecked());
			Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
			                                                                         mDeviceId),
			                                                    "zoneIndex"),
			                               String.valueOf(mSelectedZoneIndex));
			mResolver.update(uri, values, null, null);

			try {
				mZoneValues.put("chimeClose", item.isChecked());
				CommPathChooser.getBestPath(mDeviceId)
						.requestZoneOptionsUpdate(mDeviceId, mSelectedZoneIndex, mZoneValues);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (itemId == R.id.chime_on_open) {
			handled = true;
			// Mirror of the chime-on-close branch for the chime_open column and the chimeOpen key.
			item.setChecked(!item.isChecked());
			ContentValues values = new ContentValues();
			values.put("chime_open", item.isChecked());
			Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
			                                                                         mDeviceId),
			                                                    "zoneIndex"),
			                               String.valueOf(mSelectedZoneIndex));
			mResolver.update(uri, values, null, null);

			try {
				mZoneValues.put("chimeOpen", item.isChecked());
				CommPathChooser.getBestPath(mDeviceId)
						.requestZoneOptionsUpdate(mDeviceId, mSelectedZoneIndex, mZoneValues);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (itemId == R.id.demo_toggle) {
			handled = false;
			Demo.toggleZone(mResolver, mSelectedZoneIndex);
		}

		return handled;
	}

	/**
	 * Read only when the next popup is built; changing it does not refresh a popup that is already
	 * open.
	 */
	public void setArmingLevel(ArmingLevel level) {
		mArmingLevel = level;
	}

	public void setOnline(boolean online) {
		mOnline = online;
	}

	/**
	 * Only on OK does the work move to mTaskExecutor: read the row, unenroll the sensor remotely,
	 * then delete the local row only if the request succeeded.
	 */
	private void showDeleteConfirmation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setTitle(R.string.dialog_delete_zone_title);
		builder.setMessage(R.string.dialog_delete_zone_msg);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
			mTaskExecutor.execute(() -> {
				Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
				                                                                         mDeviceId),
				                                                    "zoneIndex"),
				                               String.valueOf(mSelectedZoneIndex));
				Cursor cursor = mResolver.query(uri, new String[]{"_id",
						                                "device_type",
						                                "input_index"}, null, null, null);
				// With no matching row these defaults stay, so the id formats as 00000000 and type
				// stays null.
				int appId = 0;
				int zoneId = 0;
				int inputIndex = -1;
				String zoneInputJsonType = null;
				String type = null;

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						appId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
						zoneId |= appId;
						zoneId &= ~0;
						inputIndex = cursor.getInt(cursor.getColumnIndexOrThrow("input_index"));
						type = cursor.getString(cursor.getColumnIndexOrThrow("device_type"));
					}

					cursor.close();
				}

				// The type is resolved with input index -1; the stored input_index is matched
				// separately below.
				ZoneDeviceType zoneType = ZoneDeviceType.getFromValue(type, -1);

				// Only types with more than one input index send an input type, chosen by matching
				// the stored input_index byte code; otherwise it stays null.
				if (zoneType != null && zoneType.getInputIndices().size() > 1) {
					ZoneDeviceType.InputIndex zoneInputIndex = zoneType.getInputIndexByByteCode(inputIndex);

					if (zoneInputIndex != null) {
						zoneInputJsonType = zoneInputIndex.getJsonString();
					}
				}

				// The bit operations leave zoneId equal to the row's _id. Formatting gives eight
				// uppercase hex digits, e.g. _id 26 becomes "0000001A".
				zoneId = appId | zoneId;
				String appIdHex = String.format("%08X", zoneId);
				boolean isSuccess = AlulaRequest.unenrollSensor(mDeviceId, appIdHex, zoneInputJsonType);

				if (isSuccess) {
					mResolver.delete(uri, null, null);
				}
			});
		});

		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
		mAlert.show();
	}

	/**
	 * The name is built from ZoneTextToken chips whose value strings are joined with "^". Editing
	 * enforces at most 16 tokens, no leading SPACE token, and at most 40 characters after
	 * validateIGMName. mSelectedZoneName must be non-null here, since it is split without a check.
	 */
	private void showIGMRenameDialog() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View layout = inflater.inflate(R.layout.dialog_igm_zone_name, null);
		ChipsInput chipsInput;
		ZoneTextToken[] textTokens = ZoneTextToken.values();

		// Tokens are sorted by their localized display text, so the suggestion order follows the
		// current language.
		Arrays.sort(textTokens, (o1, o2) -> {
			String s1 = mContext.getString(o1.getStringResourceId());
			String s2 = mContext.getString(o2.getStringResourceId());

			return s1.compareTo(s2);
		});

		List<Chip> chipList = new ArrayList<>();

		for (ZoneTextToken token : textTokens) {
			chipList.add(new Chip(token, mContext.getString(token.getStringResourceId()), null));
		}

		chipsInput = layout.findViewById(R.id.zone_name);
		chipsInput.setScrollingEnabled(true);
		chipsInput.setFilterableList(chipList);
		chipsInput.setChipValidator((chip, chipList1) -> false);

		// The current name is split on "^", and only parts that map to a known token become chips;
		// other parts are dropped.
		String[] zoneStrings = mSelectedZoneName.split("\\^");

		for (String s : zoneStrings) {
			ZoneTextToken zoneTextToken = ZoneTextToken.getFromValueString(s);

			if (zoneTextToken != null) {
				chipsInput.addChip(new Chip(zoneTextToken, mContext.getString(zoneTextToken.getStringResourceId()), null));
			}
		}

		chipsInput.addChipsListener(new ChipsInput.ChipsListener() {
			@Override
			public void onChipAdded(ChipInterface chip, int newSize) {
				// Check to make sure the first token is not a space.
				if (newSize == 1) {
					ZoneTextToken token = (ZoneTextToken) chip.getId();

					if (token == ZoneTextToken.SPACE) {
						chipsInput.removeChip(chip);
						return;
					}
				}

				// Make sure that the number of tokens entered does not exceed 16
				if (newSize > 16) {
					StyledSnackbar.make(chipsInput, R.string.token_length_limit, Snackbar.LENGTH_LONG).show();
					chipsInput.removeChip(chip);
				} else {
					// Make sure that the current name is still valid.
					List<ChipInterface> chips = new ArrayList<>(chipsInput.getSelectedChipList());
					String[] words = new String[chips.size()];

					for (int i = 0; i < chips.size(); i++) {
						ZoneTextToken token = (ZoneTextToken) chips.get(i).getId();
						words[i] = token.getValueString();
					}

					String name = TextUtils.join("^", words);
					String validatedName = validateIGMName(name);

					// The limit is checked on the validated form, which can be longer than the raw
					// join because of inserted "^ " pieces, and the chip just added is removed if
					// it exceeds 40.
					if (validatedName.length() > 40) {
						StyledSnackbar.make(chipsInput, R.string.token_length_limit, Snackbar.LENGTH_LONG).show();
						chipsInput.removeChip(chip);
					}
				}

				chipsInput.fullScroll(View.FOCUS_DOWN);
			}

			@Override
			public void onChipRemoved(ChipInterface chip, int newSize) {
			}

			@Override
			public void onTextChanged(CharSequence text) {
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setView(layout);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_rename_zone_title);
		builder.setNegativeButton(android.R.string.cancel, null);

		// The rename request is sent first and the local row is written after it. Then 3000 ms
		// later, on the shared scheduler, the zone's name is requested from the panel again.
		builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
			List<? extends ChipInterface> chipInterfaces = chipsInput.getSelectedChipList();
			String[] words = new String[chipInterfaces.size()];

			for (int j = 0; j < chipInterfaces.size(); j++) {
				ZoneTextToken token = (ZoneTextToken) chipInterfaces.get(j).getId();
				words[j] = token.getValueString();
			}

			String name = TextUtils.join("^", words);
			name = validateIGMName(name);

			CommPathChooser.getBestPath(mDeviceId).requestZoneRename(mDeviceId, mSelectedZoneIndex, name);

			ContentValues values = new ContentValues();
			values.put("name", name);
			Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
			                                                                         mDeviceId),
			                                                    "zoneIndex"),
			                               String.valueOf(mSelectedZoneIndex));
			mContext.getContentResolver().update(uri, values, null, null);

			App.sScheduledExecutor.schedule(() -> {
				CommPathChooser.getBestPath(mDeviceId).requestZoneName(mDeviceId, mSelectedZoneIndex);
			}, 3000, TimeUnit.MILLISECONDS);
		});

		mAlert = builder.create();
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

		mAlert.setOnShowListener(dialog -> {
			chipsInput.requestFocus();
			Branding.getInstance().applyBranding(mAlert);
		});

		// The full-screen width and height are applied after show, once the dialog's window
		// exists.
		mAlert.show();
		//noinspection ConstantConditions
		mAlert.getWindow().setAttributes(layoutParams);
	}

	/**
	 * Whitespace-only input is ignored, and the trimmed name is saved and sent only when it
	 * differs from the current name or there was none. The local row is written before the rename
	 * request, and the name is requested again 3000 ms later.
	 */
	private void showSimpleRenameDialog() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View layout = inflater.inflate(R.layout.dialog_zone_input, null);
		final EditText editText = layout.findViewById(R.id.text_input_box);

		if (!TextUtils.isEmpty(mSelectedZoneName)) {
			editText.setText(mSelectedZoneName);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setView(layout);
		builder.setTitle(R.string.dialog_rename_zone_title);
		builder.setNegativeButton(android.R.string.cancel, null);

		builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
			String name = editText.getText().toString();

			if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(name.trim())) {
				name = name.trim();

				if (TextUtils.isEmpty(mSelectedZoneName) || !name.equals(mSelectedZoneName)) {
					ContentValues values = new ContentValues();
					values.put("name", name);
					Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES,
					                                                                         mDeviceId),
					                                                    "zoneIndex"),
					                               String.valueOf(mSelectedZoneIndex));
					mResolver.update(uri, values, null, null);
					CommPathChooser.getBestPath(mDeviceId).requestZoneRename(mDeviceId, mSelectedZoneIndex, name);

					App.sScheduledExecutor.schedule(() -> {
						CommPathChooser.getBestPath(mDeviceId).requestZoneName(mDeviceId, mSelectedZoneIndex);
					}, 3000, TimeUnit.MILLISECONDS);
				}
			}
		});

		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
		mAlert.show();
	}

	/**
	 * After each word longer than one character, unless the next word is already " ", "^ " is
	 * appended so a space token follows. For example, "AB^CD" becomes "AB^ ^CD", while "A^B" and
	 * "AB^ ^CD" stay unchanged. The last word never gets one.
	 */
	private String validateIGMName(String name) {
		String[] words = name.split("\\^");

		for (int j = 0; j < words.length - 1; j++) {
			if (words[j].length() > 1 && !words[j + 1].equals(" ")) {
				words[j] += "^ ";
			}
		}

		return TextUtils.join("^", words);
	}

	@Override
	public void wizardCanceled() {
		// Dropping the reference is the only cleanup; nothing is sent.
		mWizard = null;
	}

	@Override
	public void wizardComplete(JSONObject values) {
		mWizard = null;

		// In demo mode no notification changes are sent; only a snackbar on mView is shown.
		if (App.sDemoMode) {
			StyledSnackbar.make(mView, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
			return;
		}

		JSONArray statuses = values.optJSONArray("statuses");

		if (statuses != null && statuses.length() != 0) {
			// Null entries are skipped. The 250 ms sleep runs on the calling thread between
			// statuses, so four statuses block it for about one second while their requests are
			// queued on mTaskExecutor.
			for (int i = 0; i < statuses.length(); i++) {
				JSONObject status = statuses.optJSONObject(i);

				if (status != null) {
					handleNotificationChange(status);
					SystemClock.sleep(250);
				}
			}
		}
	}
}
