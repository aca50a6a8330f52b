/*
 * Shows the arming options for the level chosen earlier as a multi-choice dialog, and writes each
 * check straight into the shared wizard JSON under that option's JSON string. showStep first gives
 * every option an explicit boolean, then builds labels and checked states, showing only the first
 * option when the level is LEVEL_1. The first option is labelled as the level's action done
 * silently. No selection is required, so the positive button is never disabled.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.enums.helix.ArmingOptions;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ArmingOptionsPickerStep extends WizardStep {

	private AlertDialog mAlert;

	public ArmingOptionsPickerStep(final Context context) {
		super(context);
	}

	@Override
	public final void destroyStep() {
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
	}

	@Override
	public final void showStep() {
		JSONObject jsonData = Wizard.getJsonData();

		ArmingLevel level =
				ArmingLevel.getFromValue(jsonData.optInt("armingLevelValue"));

		boolean isLevelOne = level == ArmingLevel.LEVEL_1;

		final ArmingOptions[] options = ArmingOptions.values();

		// Store an explicit value for every option, keeping any value already set
		// and defaulting the rest to false.
		for (int option = 0; option < options.length; ++option) {
			try {
				jsonData.put(options[option].getJsonString(),
				             jsonData.optBoolean(options[option].getJsonString(), false));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		final List<String> localizedArmingOptions = new ArrayList<>();
		// Checked state of each shown option
		final List<Boolean> alarmOptions = new ArrayList<>();

		for (int option = 0; option < options.length; ++option) {
			// Shown options always form a prefix of options: either all of them, or only index 0
			// for LEVEL_1. A dialog index therefore equals the options index the listener below
			// writes to.
			if (!isLevelOne || (option <= 0)) {
				alarmOptions.add(jsonData.optBoolean(options[option].getJsonString(), false));
				// The first option is shown as the arming level's action done silently
				if (option == 0) {
					String actionString =
							mContext.getString(
									level.getActionStringResourceId());
					localizedArmingOptions.add(
							mContext.getString(R.string.action_silently, actionString));
				} else {
					localizedArmingOptions.add(mContext.getString(options[option].getStringResourceId()));
				}
			}
		}

		// defaultValues and displayValues are parallel to alarmOptions and localizedArmingOptions,
		// which grow together in the loop above.
		boolean[] defaultValues = new boolean[localizedArmingOptions.size()];
		CharSequence[] displayValues = new CharSequence[localizedArmingOptions.size()];

		for (int i = 0; i < alarmOptions.size(); i++) {
			defaultValues[i] = alarmOptions.get(i);
		}

		localizedArmingOptions.toArray(displayValues);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_select_arming_options_title);

		builder.setMultiChoiceItems(displayValues, defaultValues, (dialog, which, isChecked) -> {
			try {
				// For example, when all options are shown, unchecking the second row writes false
				// under options[1]'s JSON string; no Next tap is needed to save it.
				jsonData.put(options[which].getJsonString(), isChecked);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		});

		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
				if (mListener != null) {
					mListener.showPreviousWizardStep();
				}

				mAlert = null;
			});
		}

		builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
			mAlert = null;
			if (mListener != null) {
				mListener.cancelWizard();
			}
		});

		if (mIsLastStep) {
			builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
				if (mListener != null) {
					mListener.wizardComplete();
				}

				mAlert = null;
			});
		} else {
			builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
				if (mListener != null) {
					mListener.showNextWizardStep();
				}

				mAlert = null;
			});
		}

		mAlert = builder.create();
		mAlert.setOnShowListener(
				(dialog) -> {
					Branding.getInstance().applyBranding(mAlert);
				});
		mAlert.show();
	}
}
