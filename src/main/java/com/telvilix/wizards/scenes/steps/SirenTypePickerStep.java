/*
 * Offers every SirenType except the first enum constant in a single-choice dialog and keeps
 * "sirenType" in the wizard's shared JSON in step with the choice. The value is written as soon as
 * an item is tapped, so the navigation buttons only move the wizard along and need no separate
 * save. The dialog's standard buttons dismiss it themselves, so no handler calls destroyStep.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.enums.helix.SirenType;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A step class for picking the type of "siren" used for the rest 
 * of the wizard</p>
 */
public class SirenTypePickerStep extends WizardStep {

	private AlertDialog mAlert;
	/**
	 * Index into the shown list, one less than the enum index; defaults to the first shown item.
	 */
	private int mSelectedItem = 0;

	public SirenTypePickerStep(Context context) {
		super(context);
	}
	
	@Override
	public void destroyStep() {
		if(mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
	}
	
	@Override
	public void showStep() {
		final JSONObject jsonData = Wizard.getJsonData();
		final SirenType[] types = SirenType.values();
		// One entry shorter than the enum because index 0 is left out; list item i maps to types[i
		// + 1].
		final CharSequence[] values = new CharSequence[types.length - 1];
		String siren = jsonData.optString("sirenType");
		// With no saved type, INDOOR is written to the JSON and then matched below to choose the
		// preselected item.
		if(TextUtils.isEmpty(siren)) {
			siren = SirenType.INDOOR.getJsonString();
			try {
				jsonData.put("sirenType", siren);
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}
		for(int i = 1; i < types.length; i++) {
			// The comparison ignores case; if no type matches, item 0 stays selected.
			if(types[i].getJsonString().equalsIgnoreCase(siren)) {
				mSelectedItem = i - 1;
			}
			values[i - 1] = mContext.getString(types[i].getStringResourceId());
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_select_siren_type_title);
		builder.setSingleChoiceItems(values, mSelectedItem, (dialog, which) -> {
			try {
				// Example: tapping the second item (which is 1) stores the JSON string of
				// types[2].
				jsonData.put("sirenType", types[which + 1].getJsonString());
			} catch(JSONException e) {
				e.printStackTrace();
			}
		});
		if(!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
				if(mListener != null) {
					mListener.showPreviousWizardStep();
				}
				mAlert = null;
			});
		}
		builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
			mAlert = null;
			if(mListener != null) {
				mListener.cancelWizard();
			}
		});
		if(mIsLastStep) {
			builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
				if(mListener != null) {
					mListener.wizardComplete();
				}
				mAlert = null;
			});
		} else {
			builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
				if(mListener != null) {
					mListener.showNextWizardStep();
				}
				mAlert = null;
			});
		}
		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
		mAlert.show();
	}
	
}
