/*
 * Shows one wizard page as a non-cancelable dialog holding a 1–99 number picker, preset from the
 * shared wizard JSON and written back to it. Previous, Next and Finish save the picked value
 * before they call the listener, while Cancel leaves the stored value as it was.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.widget.NumberPicker;
import androidx.appcompat.app.AlertDialog;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step that picks a dimmer level from 1 to 99 (the Z-Wave multilevel switch range, in percent) and
 * stores it as an int under "level".
 */
public class SwitchLevelSettingStep extends WizardStep {

	private AlertDialog mAlert;
	private NumberPicker mLevel;

	public SwitchLevelSettingStep(final Context context) {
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
		final JSONObject data = Wizard.getJsonData();

		mLevel = new NumberPicker(mContext);
		mLevel.setMinValue(1);
		mLevel.setMaxValue(99);
		// With no stored "level" the picker starts at 50; otherwise it shows the last saved choice
		// when the user returns to this step.
		mLevel.setValue(data.optInt("level", 50));
		mLevel.setWrapSelectorWheel(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		// Back presses and outside taps cannot dismiss the dialog, so the user leaves it only
		// through its buttons.
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_select_switch_level_title);
		builder.setView(mLevel);

		// The first step gets no Previous button.
		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
				updateJsonData();
				if (mListener != null) {
					mListener.showPreviousWizardStep();
				}

				// The dialog dismisses itself after a button press; clearing the field stops
				// destroyStep from dismissing it again.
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
				updateJsonData();
				if (mListener != null) {
					mListener.wizardComplete();
				}

				mAlert = null;
			});
		} else {
			builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
				updateJsonData();
				if (mListener != null) {
					mListener.showNextWizardStep();
				}

				mAlert = null;
			});
		}

		mAlert = builder.create();
		// Branding runs once the dialog is showing and its buttons exist.
		mAlert.setOnShowListener((dialog) -> Branding.getInstance().applyBranding(mAlert));
		mAlert.show();
	}

	@Override
	protected final void updateJsonData() {
		JSONObject data = Wizard.getJsonData();

		try {
			data.put("level", mLevel.getValue());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
