/*
 * Reads the restore IDs stored in the action data of a device's thermostat setback actions and
 * puts one into the wizard's shared JSON under "restoreId". In SETTER mode showStep computes the
 * next free ID and finishes the wizard at once. In GETTER mode it lists the IDs in a single-choice
 * dialog, and updateJsonData copies the chosen row's ID out when the user moves on. The cursor
 * opened in showStep stays open while the dialog is up, because updateJsonData rereads the
 * selected row from it, and destroyStep closes it.
 */
package com.telvilix.wizards.scenes.steps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A step class to allow selection from a list of previously defined restore IDs</p>
 */
public class RestoreIdStep extends WizardStep {

	private AlertDialog mAlert;
	/**
	 * Kept open from showStep until destroyStep; picker indices match its row positions one to
	 * one.
	 */
	private Cursor mCursor;
	private final String mDeviceId;
	private Button mButton;
	/**
	 * Index of the chosen picker row, or -1 for none; -1 keeps the positive button disabled.
	 */
	private int mSelectedItem = -1;
	private final Mode mMode;
	
	/**
	 * 
	 * <p>Enumeration containing modes that may be used in this step</p>
	 *
	 */
	public enum Mode {
		/**
		 * <p>Assigns the next unused restore ID without showing a picker.</p>
		 */
		SETTER,
		/**
		 * <p>Lets the user pick from the restore IDs of existing setback actions.</p>
		 */
		GETTER;
	}
	
	public RestoreIdStep(Context context, String deviceId, Mode mode) {
		super(context);
		mDeviceId = deviceId;
		mMode = mode;
	}
	
	/**
	 * Shown in GETTER mode when the device has no setback action to pick from; its only button
	 * cancels the whole wizard rather than leaving this step.
	 */
	private void alertNoSetback() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_setback_not_defined_title);
		builder.setMessage(R.string.dialog_wizard_setback_not_defined_message);
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
			mAlert = null;
			if(mListener != null) {
				mListener.cancelWizard();
			}
			destroyStep();
		});
		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
		mAlert.show();
	}
	
	private void buildPicker(CharSequence[] values) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_restore_id_title);
		// Rows with an empty label come from actions with missing or unparsable data; choosing one
		// disables the positive button so no such row is carried forward.
		builder.setSingleChoiceItems(values, mSelectedItem, (dialog, which) -> {
			mSelectedItem = which;
			mButton.setEnabled(!TextUtils.isEmpty(values[which]));
		});
		if(!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
				// Must run before destroyStep, which closes the cursor this reads from.
				updateJsonData();
				if(mListener != null) {
					mListener.showPreviousWizardStep();
				}
				mAlert = null;
				destroyStep();
			});
		}
		builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
			mAlert = null;
			if(mListener != null) {
				mListener.cancelWizard();
			}
			destroyStep();
		});
		if(mIsLastStep) {
			builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
				updateJsonData();
				if(mListener != null) {
					mListener.wizardComplete();
				}
				mAlert = null;
				destroyStep();
			});
		} else {
			builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
				updateJsonData();
				if(mListener != null) {
					mListener.showNextWizardStep();
				}
				mAlert = null;
				destroyStep();
			});
		}
		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> {
			mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
			mButton.setEnabled(mSelectedItem != -1);
			Branding.getInstance().applyBranding(mAlert);
		});
		// The dialog is shown only when the context is an Activity that is not finishing;
		// otherwise it is built but never displayed.
		if(mContext == null) {
			return;
		}
		if(mContext instanceof Activity) {
			if(((Activity) mContext).isFinishing()) {
				return;
			}
			mAlert.show();
		}
	}
	
	@Override
	public void destroyStep() {
		if(mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
		if(mCursor != null) {
			mCursor.close();
		}
	}
	
	/**
	 * Writes the computed ID and then completes the wizard, so a SETTER step ends the wizard
	 * instead of advancing to another step.
	 */
	private void setWithoutShowingPicker(int nextRestoreId) {
		final JSONObject jsonData = Wizard.getJsonData();
		try {
			jsonData.put("restoreId", nextRestoreId);
			if(mListener != null) {
				mListener.wizardComplete();
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
		destroyStep();
	}
	
	@Override
	public void showStep() {
		// Both modes share this query, which reads only the action_data column of this device's
		// setback actions.
		mCursor = mContext.getContentResolver().query(HelixSceneActionsTable.CONTENT_URI, new String[]{"action_data"}, "device_id_fkey = ? AND action_type = ?", new String[]{mDeviceId, "zwThermostatSetpointSetback"}, null);
		if(mMode == Mode.SETTER) {
			if(mCursor != null) {
				if(mCursor.moveToFirst()) {
					// Starts at -1 so that rows with empty or bad data alone still yield ID 0.
					// optInt gives 0 when restoreId is missing. Example: IDs 0, 2 and 1 give maxId
					// 2 and a new ID of 3.
					int maxId = -1;
					do {
						final String actionData = mCursor.getString(mCursor.getColumnIndexOrThrow("action_data"));
						if(!TextUtils.isEmpty(actionData)) {
							try {
								final JSONObject jsonData = new JSONObject(actionData);
								maxId = Math.max(maxId, jsonData.optInt("restoreId"));
							} catch(JSONException e) {
								e.printStackTrace();
							}
						}
					} while(mCursor.moveToNext());
					setWithoutShowingPicker(maxId + 1);
				} else {
					setWithoutShowingPicker(0);
				}
			} else {
				setWithoutShowingPicker(0);
			}
		} else if(mCursor != null) {
			final JSONObject jsonData = Wizard.getJsonData();
			if(mCursor.moveToFirst()) {
				// -1 when no restoreId has been stored yet; row IDs are read with optInt, which
				// gives 0 for a missing key, so -1 preselects nothing.
				final int restoreId = jsonData.optInt("restoreId", -1);
				// Sized to the row count so each cursor position fills the same index in the list.
				final CharSequence[] values = new CharSequence[mCursor.getCount()];
				do {
					final String actionData = mCursor.getString(mCursor.getColumnIndexOrThrow("action_data"));
					if(TextUtils.isEmpty(actionData)) {
						values[mCursor.getPosition()] = "";
					} else {
						try {
							final int thisRestoreId = new JSONObject(actionData).optInt("restoreId");
							if(thisRestoreId == restoreId) {
								mSelectedItem = mCursor.getPosition();
							}
							values[mCursor.getPosition()] = String.valueOf(thisRestoreId);
						} catch(JSONException e) {
							e.printStackTrace();
							values[mCursor.getPosition()] = "";
						}
					}
				} while(mCursor.moveToNext());
				buildPicker(values);
			} else {
				alertNoSetback();
			}
		} else {
			alertNoSetback();
		}
	}
	
	@Override
	protected void updateJsonData() {
		final JSONObject jsonData = Wizard.getJsonData();
		// moveToPosition(-1) returns false, so with no selection the JSON is left unchanged;
		// otherwise the row's restoreId, or 0 if absent, is stored.
		if(mCursor != null && mCursor.moveToPosition(mSelectedItem)) {
			final String actionData = mCursor.getString(mCursor.getColumnIndexOrThrow("action_data"));
			try {
				jsonData.putOpt("restoreId", new JSONObject(actionData).optInt("restoreId"));
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
