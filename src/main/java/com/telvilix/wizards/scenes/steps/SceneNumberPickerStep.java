/*
 * Lists the other scenes of the same device, sorted by name, in a single-choice dialog and records
 * the chosen scene's row ID under "sceneId" in the wizard's shared JSON. showStep runs the query
 * and keeps the cursor open. List indices equal cursor positions, so updateJsonData maps the
 * selected index back to a row with moveToPosition. Each navigation button writes the selection
 * before calling the listener and then calls destroyStep, which closes the cursor.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A step class to allow selection from a list of available scenes</p>
 */
public class SceneNumberPickerStep extends WizardStep {

	private AlertDialog mAlert;
	private Cursor mCursor;
	private final String mDeviceId;
	private final int mSceneId;
	private Button mButton;
	/**
	 * -1 means nothing is chosen and keeps the positive button disabled.
	 */
	private int mSelectedItem = -1;
	
	public SceneNumberPickerStep(Context context, String deviceId, int sceneId) {
		super(context);
		mDeviceId = deviceId;
		mSceneId = sceneId;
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
	
	@Override
	public void showStep() {
		final ArrayList<CharSequence> values = new ArrayList<>();
		// Leaves out the scene whose _id is mSceneId, so that scene never appears as a choice.
		mCursor = mContext.getContentResolver().query(HelixScenesTable.CONTENT_URI, new String[]{"_id", "scene_name"}, "device_id_fkey = ? AND _id != ?", new String[]{mDeviceId, String.valueOf(mSceneId)}, "scene_name");
		// With no cursor the step shows nothing at all.
		if(mCursor != null) {
			final JSONObject jsonData = Wizard.getJsonData();
			if(mCursor.moveToFirst()) {
				// Preselects the row whose _id equals a sceneId already present in the JSON; -1 is
				// used when the key is absent.
				final int jsonSceneId = jsonData.optInt("sceneId", -1);
				do {
					final int sceneId = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
					if(sceneId == jsonSceneId) {
						mSelectedItem = mCursor.getPosition();
					}
					values.add(mCursor.getString(mCursor.getColumnIndexOrThrow("scene_name")));
				} while(mCursor.moveToNext());
				if(mCursor.getCount() == 1) {
					// if there is only one option, just select it since choosing from a list of one is redundant
					mSelectedItem = 0;
				}
			}
			// When the query returns no rows, the dialog still opens with an empty list and the
			// positive button stays disabled.
			final CharSequence[] valuesList = new CharSequence[values.size()];
			values.toArray(valuesList);
			final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setSingleChoiceItems(valuesList, mSelectedItem, (dialog, which) -> {
				mSelectedItem = which;
				mButton.setEnabled(true);
			});
			builder.setCancelable(false);
			builder.setTitle(R.string.dialog_wizard_select_scene_title);
			if(!mIsFirstStep) {
				builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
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
			// The positive button exists only once the dialog is shown, so it is fetched here; any
			// later tap on an item enables it.
			mAlert.setOnShowListener(dialog -> {
				mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
				mButton.setEnabled(mSelectedItem != -1);
				Branding.getInstance().applyBranding(mAlert);
			});
			mAlert.show();
		}
	}
	
	@Override
	protected void updateJsonData() {
		final JSONObject jsonData = Wizard.getJsonData();
		try {
			// With no selection, moveToPosition(-1) fails and sceneId keeps its previous value.
			if(mCursor != null && mCursor.moveToPosition(mSelectedItem)) {
				jsonData.putOpt("sceneId", mCursor.getInt(mCursor.getColumnIndexOrThrow("_id")));
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
}
