/*
 * Handles taps and long presses on one Z-Wave node row that belongs to the Helix record named by
 * the device id given at construction. A tap opens DeviceDetailActivity with a detail code chosen
 * from the device type. A long press reads the record's controller flags and the node's row to
 * decide which popup menu entries to show, and stores the node id, name and tags in fields that
 * the menu actions read later. Menu actions rename, regroup, delete or replace the node, or run a
 * notification wizard whose result creates or toggles lock notifications. Network requests and
 * most provider writes run on a private cached thread pool that destroy() shuts down.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.DeviceDetailActivity;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.NotificationsTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.EventType;
import com.telvilix.enums.helix.GenericType;
import com.telvilix.enums.helix.PushNoticeType;
import com.telvilix.fragments.panels.helix.groups.GroupPickerDialogFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.HelixUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.StyledSnackbar;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardCompleteListener;
import com.telvilix.wizards.notifications.NotificationWizardFactory;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceClickHandler implements PopupMenu.OnMenuItemClickListener, WizardCompleteListener {
	private static final String TAG = "DeviceClickHandler";

	private final Context mContext;
	private final String mDeviceId;
	private final FragmentManager mFragMan;
	private final ContentResolver mResolver;
	private final View mView;
	/**
	 * Optional; it is null-checked before use and called after a delete is confirmed.
	 */
	private OnDeleteListener mDeleteListener;
	/**
	 * Holds the most recent rename or delete dialog so destroy() can dismiss it.
	 */
	private AlertDialog mAlert;
	/**
	 * The selected-node fields are filled by handleLongClick or the package-private setters and
	 * are read by every menu action, so one of these must run before a menu item is handled.
	 */
	private String mSelectedDeviceName;
	private int mSelectedNodeId;
	private String mSelectedDeviceTags;
	private Wizard mWizard;

	private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

	public DeviceClickHandler(Context context, FragmentManager fm, String deviceId, View view) {
		mContext = context;
		mDeviceId = deviceId;
		mFragMan = fm;
		mResolver = mContext.getContentResolver();
		mView = view;
	}

	/**
	 * Runs on the pool: posts the event to the server and inserts the returned notification
	 * locally under the server's id. An empty response, or a body without data or attributes,
	 * leaves the local table unchanged; parse errors are only printed.
	 */
	private void createNotification(JSONObject event) {
		mTaskExecutor.execute(() -> {
			String response = AlulaRequest.createNotification(mDeviceId, mSelectedNodeId, event, PushNoticeType.LOCKS);
			if (TextUtils.isEmpty(response)) {
				return;
			}
			try {
				JSONObject body = new JSONObject(response);
				JSONObject data = body.getJSONObject("data");
				JSONObject attributes = data.getJSONObject("attributes");
				ContentValues cv = new ContentValues();
				cv.put("device_id_fkey", attributes.getString("deviceId"));
				cv.put("device_type_id", attributes.getInt("nodeId"));
				// The notifications query in onMenuItemClick filters on event_type, device_id_fkey
				// and device_type_id, so the new row shows up in the wizard again only when the
				// server returns the type events-notifications-locks.
				cv.put("event_type", data.getString("type"));
				cv.put("event", event.toString());
				cv.put("_id", data.getString("id"));
				cv.put("push_enabled", attributes.getBoolean("pushEnabled"));
				mResolver.insert(NotificationsTable.CONTENT_URI, cv);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * ThreadPoolExecutor.shutdown() lets tasks that are already queued finish but takes no new
	 * ones.
	 */
	public void destroy() {
		mTaskExecutor.shutdown();
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
	}

	/**
	 * The server request's result is not checked; the local push_enabled column is updated after
	 * it returns in either case.
	 */
	private void enableNotification(final String id, final boolean enable) {
		AsyncTask<Void, Void, Void> enableNotification = new AsyncTask<Void, Void, Void>(mTaskExecutor) {
			@Override
			protected Void doInBackground(Void... params) {
				AlulaRequest.enableNotification(id, enable, PushNoticeType.LOCKS);
				ContentValues values = new ContentValues();
				values.put("push_enabled", enable);
				mResolver.update(NotificationsTable.CONTENT_URI, values, "_id = ?", new String[]{id});
				return null;
			}
		};
		enableNotification.execute(true);
	}

	/**
	 * Maps the device type to a detail code. For example, type 3 gives 2, type 4 gives 3, types 5
	 * and 6 give 5, and any type outside 1 to 6 returns without starting anything.
	 */
	public void handleClick(int deviceTypeId, long nodeId) {
		Intent intent = new Intent(mContext, DeviceDetailActivity.class);
		intent.putExtra("extra_device_id", mDeviceId);
		// The node id is narrowed from long to int.
		intent.putExtra("extra_node_id", (int) nodeId);
		if (deviceTypeId == 1) {
			intent.putExtra("extra_detail", 1);
		} else if (deviceTypeId == 2 || deviceTypeId == 3) {
			intent.putExtra("extra_detail", 2);
		} else if (deviceTypeId == 4) {
			intent.putExtra("extra_detail", 3);
		} else if (deviceTypeId == 5 || deviceTypeId == 6) {
			intent.putExtra("extra_detail", 5);
		} else {
			return;
		}
		mContext.startActivity(intent);
	}

	public boolean handleLongClick(View sourceView, long nodeId) {
		HelixUser user = HelixUser.getUser(mDeviceId);

		PopupMenu popupMenu = new BrandablePopupMenu(mContext, sourceView.findViewById(R.id.name));
		popupMenu.inflate(R.menu.device_popup_menu);
		popupMenu.setOnMenuItemClickListener(this);
		Menu menu = popupMenu.getMenu();
		// Hidden by default and shown only later for an ENTRY_CONTROL node. If no node row is
		// found, it stays hidden and delete and replace keep the visibility they were inflated
		// with.
		menu.findItem(R.id.notifications).setVisible(false);
		boolean showGroups = mContext.getResources().getBoolean(R.bool.show_groups);
		menu.findItem(R.id.groups).setVisible(showGroups);

		// Selection is reset before the queries, so the name stays null and the rename dialog
		// opens empty when the node row is missing.
		mSelectedNodeId = (int) nodeId;
		mSelectedDeviceName = null;

		boolean canModifyDevice = false;

		//see if zwave primary, zwave suc or suc present
		Cursor cursor = mResolver.query(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
			new String[]{"zwave_primary", "zwave_suc", "zwave_suc_present"}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int zwavePrimary = cursor.getInt(cursor.getColumnIndexOrThrow("zwave_primary"));
				int zwaveSuc = cursor.getInt(cursor.getColumnIndexOrThrow("zwave_suc"));
				int zwaveSucPresent = cursor.getInt(cursor.getColumnIndexOrThrow("zwave_suc_present"));
				// A value of 1 in any one of the three columns is enough to allow changes.
				canModifyDevice = (zwavePrimary == 1 || zwaveSuc == 1 || zwaveSucPresent == 1);
			}
			cursor.close();
		}

		cursor = mResolver.query(ZWaveDevicesTable.CONTENT_URI, new String[]{"_id", "friendly_name",
				"generic_type", "specific_type", "state_data",
				"error_data", "tags"}, "device_id_fkey = ? AND _id = ?",
			new String[]{mDeviceId, String.valueOf(mSelectedNodeId)}, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String eData = cursor.getString(cursor.getColumnIndexOrThrow("error_data"));
				// Case-insensitive substring match on the error text.
				boolean nodeOutOfRange = (!TextUtils.isEmpty(eData)) && eData.toLowerCase().contains("nodeoutofrange");
				String data = cursor.getString(cursor.getColumnIndexOrThrow("state_data"));
				boolean online = true;
				// A missing state_data counts as offline. State data without onlineStatusReport
				// throws JSONException, which is caught, so online stays true. A report without an
				// online key also defaults to true.
				if (TextUtils.isEmpty(data)) {
					online = false;
				} else {
					try {
						JSONObject state = new JSONObject(data).getJSONObject("onlineStatusReport");
						online = state.optBoolean("online", true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				mSelectedDeviceName = cursor.getString(cursor.getColumnIndexOrThrow("friendly_name"));
				// Example: an offline node, a master user and zwave_suc = 1 together make delete
				// and replace visible. An online, in-range node hides both.
				if ((nodeOutOfRange || !online) && user.isMasterUser() && canModifyDevice) {
					//show delete menu option
					menu.findItem(R.id.delete_device).setVisible(true);
					menu.findItem(R.id.replace_device).setVisible(true);
				} else {
					menu.findItem(R.id.delete_device).setVisible(false);
					menu.findItem(R.id.replace_device).setVisible(false);
				}
				mSelectedDeviceTags = cursor.getString(cursor.getColumnIndexOrThrow("tags"));
				if (TextUtils.isEmpty(mSelectedDeviceTags)) {
					// Defaults to an empty JSON array text so the group picker always gets an
					// array.
					mSelectedDeviceTags = "[]";
				}

				String generic = cursor.getString(cursor.getColumnIndexOrThrow("generic_type"));
				GenericType type = GenericType.getFromValue(generic);

				menu.findItem(R.id.notifications).setVisible(type == GenericType.ENTRY_CONTROL);
			}
			cursor.close();
			// The menu is shown only when the query returns a cursor, but true is returned either
			// way, so the long click counts as handled.
			popupMenu.show();
		}

		return true;
	}

	/**
	 * Changes the status in place: id and pushEnabled are removed so that only the event body is
	 * sent and stored. No id with push on creates a notification; no id with push off does
	 * nothing; an existing id is toggled.
	 */
	private void handleNotificationChange(JSONObject status) {
		String notificationId = status.optString("id");
		boolean pushEnabled = status.optBoolean("pushEnabled");

		status.remove("id");
		status.remove("pushEnabled");

		if (TextUtils.isEmpty(notificationId)) {
			if (pushEnabled) {
				createNotification(status);
			}
		} else {
			enableNotification(notificationId, pushEnabled);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.rename_device) {
			showRenameDialog();
			return true;
		} else if (id == R.id.groups) {
			GroupPickerDialogFragment dialog = new GroupPickerDialogFragment();
			dialog.setDeviceId(mDeviceId);
			dialog.setTags(mSelectedDeviceTags);
			dialog.setItemId(mSelectedNodeId);
			dialog.setUri(ZWaveDevicesTable.CONTENT_URI);
			dialog.show(mFragMan, "group_picker_dialog");
			return true;
		} else if (id == R.id.delete_device) {
			showDeleteConfirmDialog();
			return true;
		} else if (id == R.id.notifications) {
			// Builds {"statuses":[...]} from the stored lock notifications of this node. Each
			// entry gets its row id and push flag so handleNotificationChange can tell new entries
			// from existing ones.
			JSONObject data = new JSONObject();
			JSONArray statuses = new JSONArray();
			try {
				data.put("statuses", statuses);

				Cursor cursor = mResolver.query(NotificationsTable.CONTENT_URI,
					new String[]{"_id", "event", "push_enabled"},
					"event_type = ? AND device_id_fkey = ? AND device_type_id = ?",
					new String[]{"events-notifications-locks", mDeviceId, String.valueOf(mSelectedNodeId)}, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						do {
							String id1 = cursor.getString(cursor.getColumnIndexOrThrow("_id"));
							String event = cursor.getString(cursor.getColumnIndexOrThrow("event"));
							boolean pushEnabled = cursor.getInt(cursor.getColumnIndexOrThrow("push_enabled")) == 1;

							JSONObject status = new JSONObject(event);
							if (TextUtils.isEmpty(status.optString("name"))) {
								// In a do-while, continue jumps to the moveToNext() condition, so
								// an event without a name is skipped and the loop still moves on.
								continue;
							}

							status.put("id", id1);
							status.put("pushEnabled", pushEnabled);

							statuses.put(status);
						} while (cursor.moveToNext());
					}
					cursor.close();
				}
			} catch (JSONException e) {
				// A malformed event stops the loop; the statuses gathered before it are still
				// passed to the wizard.
				e.printStackTrace();
			}
			mWizard = NotificationWizardFactory.getWizardSteps(mContext, mDeviceId, EventType.ZWAVE, mSelectedNodeId);
			// The data is set through a static method, so it is shared by Wizard rather than held
			// by this wizard instance.
			Wizard.setJsonData(data);
			// With no steps, the wizard is completed at once instead of shown.
			if (mWizard.hasWizardSteps()) {
				mWizard.setWizardCompleteListener(this);
				mWizard.showNextWizardStep();
			} else {
				mWizard.wizardComplete();
			}
			return true;
		} else if(id == R.id.replace_device) {
			// Replacement is not done here; a local broadcast hands the device and node ids to
			// whatever receiver is registered for this action.
			Intent intent = new Intent("ACTION_ZWAVE_REPLACE_NODE");
			intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
			intent.putExtra("EXTRA_NODE_ID", mSelectedNodeId);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
			return true;
		} else {
			return false;
		}
	}

	public void setDeleteListener(OnDeleteListener listener) {
		mDeleteListener = listener;
	}

	/**
	 * Package-private setters let callers set the selection without going through a long press.
	 */
	void setSelectedDeviceName(String name) {
		mSelectedDeviceName = name;
	}

	void setSelectedDeviceTags(String tags) {
		mSelectedDeviceTags = tags;
	}

	void setSelectedNodeId(int nodeId) {
		mSelectedNodeId = nodeId;
	}

	private void showDeleteConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.dialog_delete_failed_node_confirm_title);
		builder.setMessage(R.string.dialog_delete_failed_node_confirm_msg);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.dialog_delete_failed_node_confirm_delete, (dialog, which) -> {
			mTaskExecutor.execute(() -> {
				// Inside the background task the remove request is sent first, then scene triggers
				// and then scene actions that refer to the node are deleted.
				CommPathChooser.getBestPath(mDeviceId).requestZwaveRemoveFailedDevice(mDeviceId, mSelectedNodeId);
				Cursor cursor = mResolver.query(HelixSceneTriggersTable.CONTENT_URI, new String[]{"_id"},
					"device_id_fkey= ? AND trigger_type LIKE 'zw%' AND " +
						"trigger_data GLOB '*\"nodeId\":" + mSelectedNodeId + "[^0-9]*'", new String[]{mDeviceId}, null);
				if (cursor != null) {
					JSONArray triggerIds = new JSONArray();
					if (cursor.moveToFirst()) {
						do {
							triggerIds.put(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
						} while (cursor.moveToNext());
					}
					cursor.close();
					if (triggerIds.length() > 0) {
						// A delete request is sent only when at least one matching id was found.
						CommPathChooser.getBestPath(mDeviceId).requestLocalSceneDeleteTriggers(mDeviceId, 255, triggerIds);
					}
				}

				cursor = mResolver.query(HelixSceneActionsTable.CONTENT_URI, new String[]{"_id"},
					"device_id_fkey= ? AND action_type LIKE 'zw%' AND " +
						"action_data GLOB '*\"nodeId\":" + mSelectedNodeId + "[^0-9]*'", new String[]{mDeviceId}, null);
				if (cursor != null) {
					JSONArray actionIds = new JSONArray();
					if (cursor.moveToFirst()) {
						do {
							actionIds.put(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
						} while (cursor.moveToNext());
					}
					cursor.close();
					if (actionIds.length() > 0) {
						CommPathChooser.getBestPath(mDeviceId).requestLocalSceneDeleteActions(mDeviceId, 255, actionIds);
					}
				}

			});

			// Called on the UI thread as soon as the task is submitted, before the removal or the
			// scene cleanup has finished.
			if (mDeleteListener != null) {
				mDeleteListener.onDeviceDeleted();
			}
		});
		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
		mAlert.show();
	}

	private void showRenameDialog() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View layout = inflater.inflate(R.layout.dialog_zwave_node_input, null);
		final EditText editText = layout.findViewById(R.id.text_input_box);
		if (!TextUtils.isEmpty(mSelectedDeviceName)) {
			editText.setText(mSelectedDeviceName);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setView(layout);
		builder.setTitle(R.string.dialog_rename_device_title);
		// Cancel asks again for the node's name, passing the selected node id as both arguments.
		builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> CommPathChooser.getBestPath(mDeviceId).requestZwaveDeviceNames(mDeviceId, mSelectedNodeId, mSelectedNodeId));
		builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
			String name = editText.getText().toString();
			// Empty, whitespace-only and unchanged names are ignored. The unchanged check runs
			// before characters are stripped, so typing Door< over the name Door passes the check,
			// becomes Door and is sent.
			if (TextUtils.isEmpty(name)) {
				return;
			}
			name = name.trim();
			if (TextUtils.isEmpty(name)) {
				return;
			}
			if (!TextUtils.isEmpty(mSelectedDeviceName) && name.equals(mSelectedDeviceName)) {
				return;
			}
			name = name.replace("\"", "");
			name = name.replace("<", "");
			name = name.replace(">", "");
			name = name.replace("^", "");
			name = name.replace("%", "");
			CommPathChooser.getBestPath(mDeviceId).requestZwaveRenameDevice(mDeviceId, mSelectedNodeId, name);
			ContentValues values = new ContentValues();
			values.put("friendly_name", name);
			// The local row is updated right away without waiting for the rename request, and this
			// runs on the dialog's click thread, not on the pool.
			mResolver.update(ZWaveDevicesTable.CONTENT_URI, values, "device_id_fkey = ? AND _id = ?", new String[]{mDeviceId, String.valueOf(mSelectedNodeId)});
		});
		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
		mAlert.show();
	}

	@Override
	public void wizardCanceled() {
		mWizard = null;
	}

	@Override
	public void wizardComplete(JSONObject wizardData) {
		mWizard = null;
		// In demo mode only a snackbar is shown and no notification is changed.
		if (App.sDemoMode) {
			StyledSnackbar.make(mView, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
			return;
		}
		JSONArray statuses = wizardData.optJSONArray("statuses");
		if (statuses == null || statuses.length() == 0) {
			return;
		}
		for (int i = 0; i < statuses.length(); i++) {
			JSONObject status = statuses.optJSONObject(i);
			if (status != null) {
				handleNotificationChange(status);
				// Waits 250 ms on the calling thread after each status, so four statuses block for
				// at least one second.
				SystemClock.sleep(250);
			}
		}
	}

	/**
	 * Implemented by whoever needs to react, for example by refreshing the list, once a
	 * failed-node delete is confirmed.
	 */
	public interface OnDeleteListener {
		void onDeviceDeleted();
	}
}
