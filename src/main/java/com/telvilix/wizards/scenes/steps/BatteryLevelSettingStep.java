/*
 * Collects a battery level threshold from 80 down to 10 with a number picker in a dialog and saves
 * it under "level" in the shared wizard JSON. showStep fills the picker and preselects the stored
 * value, or 40 when none is stored. updateJsonData reads the picker back and is called by the
 * Previous and Next or Finish buttons, while Cancel leaves the JSON as it was.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryLevelSettingStep extends WizardStep {

	private AlertDialog mAlert;
	private NumberPicker mBatteryLevel;
	/**
	 * Picker labels; the picker's value is an index into this array, not the level itself.
	 */
	private String[] mBatteryLevelValues;

	public BatteryLevelSettingStep(final Context context) {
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
		View view = LayoutInflater.from(mContext)
		                          .inflate(R.layout.dialog_battery_level_setting_input, null, false);
		mBatteryLevel = view.findViewById(R.id.batt_level);

		final JSONObject data = Wizard.getJsonData();

		List<String> levelStrings = new ArrayList<>();

		// Descending order gives 71 entries, so index 0 is "80" and index 70 is "10".
		for (int i = 80; i >= 10; --i) {
			levelStrings.add(String.valueOf(i));
		}

		mBatteryLevelValues = levelStrings.toArray(new String[0]);

		// The index is 80 minus the level, so the default 40 gives index 40; indexOf returns -1
		// for a level outside 10 to 80.
		int selection = levelStrings.indexOf(String.valueOf(data.optInt("level", 40)));

		mBatteryLevel.setDisplayedValues(mBatteryLevelValues);
		// The minimum stays at the picker's default of 0, so the range 0 to 70 covers every label.
		mBatteryLevel.setMaxValue(mBatteryLevelValues.length - 1);
		mBatteryLevel.setValue(selection);
		mBatteryLevel.setWrapSelectorWheel(false);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_battery_level_setting_title);
		builder.setView(view);

		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
				updateJsonData();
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

		mAlert.setOnShowListener(
				(dialog) -> {
					Branding.getInstance().applyBranding(mAlert);
				});
		mAlert.show();
	}

	@Override
	protected final void updateJsonData() {
		JSONObject data = Wizard.getJsonData();

		try {
			// Converts the selected label back to a number: index 30 gives "50", and 50 is stored.
			data.put("level", Integer.parseInt(mBatteryLevelValues[mBatteryLevel.getValue()]));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
