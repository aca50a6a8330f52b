/*
 * Shows a wizard step as a non-cancelable single-choice dialog that picks an alarm type and writes
 * its JSON string under "alarmType" in the shared wizard JSON data. showStep builds the option
 * labels and the preselection from that data, and the choice listener writes the value back on
 * every tap. The Previous, Cancel and Next or Finish buttons hand control to the listener. The
 * positive button stays disabled until an item is selected, and destroyStep dismisses a dialog
 * that is still showing.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.AlarmType;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmTypePickerStep extends WizardStep {

	private final String mDeviceId;

	private AlertDialog mAlert;
	private Button mButton;
	/**
	 * Index of the preselected option, or -1 for none; -1 leaves the dialog with nothing checked
	 * and the positive button disabled.
	 */
	private int mSelectedItem = -1;

	public AlarmTypePickerStep(final Context context, final String deviceId) {
		super(context);

		mDeviceId = deviceId;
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
		JSONObject data = Wizard.getJsonData();

		DeviceType type = DeviceType.determineDeviceType(mDeviceId);

		final AlarmType[] options = AlarmType.values();
		final CharSequence[] optionValues;
		// Special case for hard-defined type
		if (type == DeviceType.BAT_CONNECT) {
			optionValues = new CharSequence[]{
					mContext.getString(AlarmType.ANY_ALARM.getStringResourceId())};
			// The single ANY_ALARM entry is checked and stored at once, so the step can be passed
			// without a tap.
			mSelectedItem = 0;

			// Set it in JSON
			try {
				data.put("alarmType", AlarmType.ANY_ALARM.getJsonString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			optionValues = new CharSequence[options.length];
			String value = data.optString("alarmType");

			for (int i = 0; i < options.length; ++i) {
				// Matching ignores case; if no option matches or the key is absent, mSelectedItem
				// keeps its earlier value, which is -1 on first show.
				if (options[i].getJsonString().equalsIgnoreCase(value)) {
					mSelectedItem = i;
				}

				optionValues[i] = mContext.getString(options[i].getStringResourceId());
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_select_alarm_type_title);

		builder.setSingleChoiceItems(optionValues, mSelectedItem,
				(dialog, which) -> {
					try {
						if (type == DeviceType.BAT_CONNECT) {
							data.put("alarmType", AlarmType.ANY_ALARM.getJsonString());
						} else {
							data.put("alarmType", options[which].getJsonString());
						}

						// mButton is only set once the dialog is shown, and that always happens
						// before any tap can reach this listener.
						mButton.setEnabled(true);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				});

		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step,
					(dialog, which) -> {
						if (mListener != null) {
							mListener.showPreviousWizardStep();
						}

						// Clearing mAlert after the button has closed the dialog keeps destroyStep
						// from dismissing it a second time.
						mAlert = null;
					});
		}

		builder.setNeutralButton(android.R.string.cancel,
		                         (dialog, which) -> {
			                         mAlert = null;
			                         if (mListener != null) {
				                         mListener.cancelWizard();
			                         }
		                         });

		if (mIsLastStep) {
			builder.setPositiveButton(
					R.string.finish_wizard,
					(dialog, which) -> {
						if (mListener != null) {
							mListener.wizardComplete();
						}

						mAlert = null;
					});
		} else {
			builder.setPositiveButton(
					R.string.next_step,
					(dialog, which) -> {
						if (mListener != null) {
							mListener.showNextWizardStep();
						}

						mAlert = null;
					});
		}

		mAlert = builder.create();
		mAlert.setOnShowListener((dialog) -> {
			mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
			mButton.setEnabled(mSelectedItem != -1);

			Branding.getInstance().applyBranding(mAlert);
		});
		mAlert.show();
	}
}
