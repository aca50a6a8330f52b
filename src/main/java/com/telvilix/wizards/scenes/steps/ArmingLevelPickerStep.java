/*
 * Lets the user pick an arming level in a single-choice dialog and stores the chosen level's byte
 * code under "armingLevelValue" in the shared wizard JSON. showStep filters the level list,
 * matches the stored value to preselect an entry, and labels entries by name for triggers or by
 * action otherwise. Choosing a different level in action mode clears "armSilent" and
 * "noEntryDelay". The navigation buttons forward to the listener, and the positive button is
 * enabled only once a level is selected.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ArmingLevelPickerStep extends WizardStep {

	private final String mDeviceId;

	/**
	 * True labels levels by their plain names; false labels them as actions and turns on the reset
	 * of option flags when the choice changes.
	 */
	private final boolean mIsTrigger;
	private AlertDialog mAlert;
	private Button mButton;

	private int mSelectedItem = -1;

	public ArmingLevelPickerStep(final Context context, final String deviceId,
	                             final boolean isTrigger) {
		super(context);

		mDeviceId = deviceId;
		mIsTrigger = isTrigger;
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
		final JSONObject jsonData = Wizard.getJsonData();

		final List<ArmingLevel> levels = new ArrayList<>();

		for (ArmingLevel level : ArmingLevel.values()) {
			if (!level.shouldHide()) {
				levels.add(level);
			}
		}

		// A BAT_CONNECT device on a DSC sub-panel never offers LEVEL_3.
		if ((DeviceType.determineDeviceType(mDeviceId) == DeviceType.BAT_CONNECT)
				&& (SubPanelType.determineSubPanelType(mDeviceId) == SubPanelType.DSC)) {
			levels.remove(ArmingLevel.LEVEL_3);
		}

		int size = levels.size();

		ArmingLevel[] availableArmingLevels = new ArmingLevel[size];
		levels.toArray(availableArmingLevels);

		final CharSequence[] optionValues = new CharSequence[size];

		for (int i = 0; i < size; ++i) {
			// A missing key yields -1, which is compared against each listed level's byte code to
			// find the preselected index.
			if (jsonData.optInt("armingLevelValue", -1) == availableArmingLevels[i].getByteCode()) {
				mSelectedItem = i;
			}

			if (mIsTrigger) {
				optionValues[i] = mContext.getString(availableArmingLevels[i].getStringResourceId());
			} else {
				optionValues[i] = mContext.getString(availableArmingLevels[i].getActionStringResourceId());
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_select_arming_levels_title);

		builder.setSingleChoiceItems(optionValues, mSelectedItem, (dialog, which) -> {
			try {
				// Something changed so reset the options
				if ((which != mSelectedItem) && !mIsTrigger) {
					jsonData.put("armSilent", false);
					jsonData.put("noEntryDelay", false);
				}

				// The index refers to availableArmingLevels, the filtered list, not
				// ArmingLevel.values(); mSelectedItem is updated so the next tap compares against
				// the latest choice.
				jsonData.put("armingLevelValue", availableArmingLevels[which].getByteCode());
				mSelectedItem = which;

				mButton.setEnabled(true);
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
		mAlert.setOnShowListener((dialog) -> {
			mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
			// On a revisit with a stored level the button starts enabled; otherwise it waits for
			// the first tap.
			mButton.setEnabled(mSelectedItem != -1);

			Branding.getInstance().applyBranding(mAlert);
		});
		mAlert.show();
	}
}
