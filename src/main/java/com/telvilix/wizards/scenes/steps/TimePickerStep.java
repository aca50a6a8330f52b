/*
 * One wizard page that shows a TimePicker in a non-cancelable dialog. It presets the picker from
 * "hour" and "minute" in the shared wizard JSON and writes both back when Previous, Next or Finish
 * is pressed. The offset flag switches the title and the default hour and forces a 24-hour picker.
 * Cancel writes nothing.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.widget.TimePicker;
import androidx.appcompat.app.AlertDialog;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Step that picks a time of day, or the offset from sunrise or sunset, and stores it as ints under
 * "hour" and "minute".
 */
public class TimePickerStep extends WizardStep {

	private final boolean mIsOffset;
	private AlertDialog mAlert;
	private TimePicker mTime;

	public TimePickerStep(final Context context, final boolean isOffset) {
		super(context);
		mIsOffset = isOffset;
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

		mTime = new TimePicker(mContext);
		// An offset counts hours from the event, not hours of a day.
		mTime.setIs24HourView(mIsOffset || android.text.format.DateFormat.is24HourFormat(mContext));
		// When nothing is stored yet, the picker starts at 0:00 for an offset and 12:00 for a time
		// of day.
		mTime.setHour(data.optInt("hour", mIsOffset ? 0 : 12));
		mTime.setMinute(data.optInt("minute", 0));

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(mIsOffset ? R.string.dialog_wizard_select_offset_title : R.string.dialog_wizard_select_time_title);
		builder.setView(mTime);

		// The first step gets no Previous button.
		if (!mIsFirstStep) {
			builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
				updateJsonData();
				if (mListener != null) {
					mListener.showPreviousWizardStep();
				}

				mAlert = null;
			});
		}

		// Cancel skips updateJsonData, so the picker's current time is not saved.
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

				// The dialog dismisses itself after the press, and clearing the field leaves
				// destroyStep nothing to dismiss.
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
		// Branding is applied once the dialog is shown and its views exist.
		mAlert.setOnShowListener((dialog) -> Branding.getInstance().applyBranding(mAlert));
		mAlert.show();
	}

	@Override
	protected final void updateJsonData() {
		JSONObject data = Wizard.getJsonData();

		try {
			// getHour returns 0–23 whatever the view mode, so 2:30 PM picked in 12-hour view is
			// stored as hour 14, minute 30.
			data.put("hour", mTime.getHour());
			data.put("minute", mTime.getMinute());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
