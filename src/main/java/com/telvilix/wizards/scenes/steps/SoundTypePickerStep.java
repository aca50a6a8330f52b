/*
 * Lets the user pick a SoundType in a single-choice dialog and writes its JSON string to
 * "soundType" in the wizard's shared JSON as soon as it is tapped. The choice also decides whether
 * this step ends the wizard. The selection listener flips mIsLastStep and relabels the positive
 * button, and the positive handler checks mIsLastStep at click time to either complete the wizard
 * or go on. Choosing WARNING makes updateJsonData set the siren type to outdoor.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.enums.helix.SoundType;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A step class for the type of sound to output</p>
 */
public class SoundTypePickerStep extends WizardStep {

	private AlertDialog mAlert;
	/**
	 * When false, WARNING is removed from the choices and every choice ends the wizard.
	 */
	private final boolean mHasOutdoorSiren;
	private Button mButton;
	private int mSelectedItem = -1;
	/**
	 * Read by updateJsonData; null until a stored sound is matched or an item is tapped.
	 */
	private SoundType mSelectedSound = null;

	public SoundTypePickerStep(Context context, boolean hasOutdoorSiren) {
		super(context);
		mHasOutdoorSiren = hasOutdoorSiren;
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
		final ArrayList<SoundType> allSounds = new ArrayList<>(Arrays.asList(SoundType.values()));
		if(!mHasOutdoorSiren) {
			allSounds.remove(SoundType.WARNING);
		}
		final int validLength = allSounds.size();
		final SoundType[] types = new SoundType[validLength];
		allSounds.toArray(types);
		final CharSequence[] values = new CharSequence[validLength];
		final String sound = jsonData.optString("soundType");
		// When the stored value matches no listed type, nothing is preselected and the positive
		// button starts disabled.
		for(int i = 0; i < validLength; i++) {
			if(types[i].getJsonString().equalsIgnoreCase(sound)) {
				mSelectedItem = i;
				mSelectedSound = types[i];
			}
			values[i] = mContext.getString(types[i].getStringResourceId());
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_select_sound_type_title);
		builder.setSingleChoiceItems(values, mSelectedItem, (dialog, which) -> {
			mSelectedSound = types[which];
			// Example: with an outdoor siren, WARNING finishes here while any other sound leads to
			// a further step; without one, WARNING is absent and every sound finishes.
			if(mSelectedSound == SoundType.WARNING) {
				mIsLastStep = true;
				mButton.setText(R.string.finish_wizard);
			} else if(mHasOutdoorSiren) {
				mIsLastStep = false;
				mButton.setText(R.string.next_step);
			} else {
				mIsLastStep = true;
				mButton.setText(R.string.finish_wizard);
			}
			try {
				jsonData.put("soundType", types[which].getJsonString());
				// mButton was fetched in the show listener, before any item can be tapped.
				mButton.setEnabled(true);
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
		// Only the initial label and handler depend on the starting mIsLastStep; both handlers
		// recheck it on click, so they follow any later selection.
		if(mIsLastStep) {
			builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
				if(mListener != null) {
					updateJsonData();
					if(mIsLastStep) {
						if(mSelectedSound == SoundType.WARNING) {
							updateJsonData();
						}
						mListener.wizardComplete();
					} else {
						mListener.showNextWizardStep();
					}
				}
				mAlert = null;
			});
		} else {
			builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
				// Without a listener nothing is saved and the wizard does not move, although the
				// dialog still closes.
				if(mListener != null) {
					updateJsonData();
					if(mIsLastStep) {
						mListener.wizardComplete();
					} else {
						mListener.showNextWizardStep();
					}
				}
				mAlert = null;
			});
		}
		mAlert = builder.create();
		mAlert.setOnShowListener(dialog -> {
			mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
			mButton.setEnabled(mSelectedItem != -1);
			Branding.getInstance().applyBranding(mAlert);
		});
		mAlert.show();
	}
	
	@Override
	protected void updateJsonData() {
		final JSONObject jsonData = Wizard.getJsonData();
		try {
			// Only WARNING changes anything here; any other sound leaves sirenType untouched.
			if(mSelectedSound == SoundType.WARNING) {
				jsonData.put("sirenType", "outdoor");
			}
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
}
