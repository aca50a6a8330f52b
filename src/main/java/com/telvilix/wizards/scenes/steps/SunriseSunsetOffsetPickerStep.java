/*
 * Shows a radio group for placing a scheduled time before, on, or after a sunrise or sunset event,
 * and writes the choice to the wizard's shared JSON under "offset". The show listener first
 * fetches the positive button and then checks the radio that matches the stored offset, hour and
 * minute. That check fires the radio listener, which relabels the button and gives it a handler
 * for the chosen option. "On schedule" also zeroes hour and minute and completes the wizard, while
 * before and after go on to the next step.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>A step class for allowing the user to pick whether a sunrise or sunset time
 * is offset before or after the event. Choosing "on schedule" finishes the wizard
 * with no offset.</p>
 */
public class SunriseSunsetOffsetPickerStep extends WizardStep {

	private AlertDialog mAlert;
	/**
	 * Null until the dialog is shown; the radio listener depends on it being set before any radio
	 * is checked.
	 */
	private Button mButton;

	public SunriseSunsetOffsetPickerStep(Context context) {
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
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		final View view = inflater.inflate(R.layout.dialog_sunrise_sunset_adjust, null, false);
		final RadioGroup adjust = view.findViewById(R.id.offset_adjust);
		adjust.setOnCheckedChangeListener((group, checkedId) -> {
			if(mButton == null) {
				return; // the positive button is only available once the dialog is shown
			}
			if(checkedId == R.id.radio_before) {
				mButton.setText(R.string.next_step);
				// Setting the button's own click listener replaces the dialog's handling, so the
				// dialog stays open until destroyStep dismisses it.
				mButton.setOnClickListener(v -> {
					final JSONObject jsonData = Wizard.getJsonData();
					try {
						jsonData.put("offset", "before");
					} catch(JSONException e) {
						e.printStackTrace();
					}
					if(mListener != null) {
						mListener.showNextWizardStep();
					}
					destroyStep();
				});
			} else if(checkedId == R.id.radio_on_schedule) {
				mButton.setText(R.string.finish_wizard);
				mButton.setOnClickListener(v -> {
					final JSONObject jsonData = Wizard.getJsonData();
					try {
						// A zero offset is stored as "before" with hour and minute 0, which the
						// show listener reads back as on schedule.
						jsonData.put("offset", "before");
						jsonData.put("hour", 0);
						jsonData.put("minute", 0);
					} catch(JSONException e) {
						e.printStackTrace();
					}
					if(mListener != null) {
						mListener.wizardComplete();
					}
					destroyStep();
				});
			} else if(checkedId == R.id.radio_after) {
				mButton.setText(R.string.next_step);
				mButton.setOnClickListener(v -> {
					final JSONObject jsonData = Wizard.getJsonData();
					try {
						jsonData.put("offset", "after");
					} catch(JSONException e) {
						e.printStackTrace();
					}
					if(mListener != null) {
						mListener.showNextWizardStep();
					}
					destroyStep();
				});
			}
		});
		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_offset_sunrise_sunset_title);
		builder.setView(view);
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
		// No handler here; the working one is attached by the radio listener once a radio is
		// checked.
		builder.setPositiveButton(R.string.finish_wizard, null);
		final DialogInterface.OnShowListener listener = dialog -> {
			// Must be fetched before adjust.check below, or the radio listener returns early and
			// the button keeps its default behavior.
			mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
			final JSONObject jsonData = Wizard.getJsonData();
			final String offset = jsonData.optString("offset");
			final int hour = jsonData.optInt("hour", 0);
			final int minute = jsonData.optInt("minute", 0);
			// Example: offset "after" with hour 0 and minute 0 is shown as on schedule, because a
			// zero offset has no direction.
			if(TextUtils.isEmpty(offset) || (hour == 0 && minute == 0)) {
				adjust.check(R.id.radio_on_schedule);
			} else if(offset.equals("before")) {
				adjust.check(R.id.radio_before);
			} else if(offset.equals("after")) {
				adjust.check(R.id.radio_after);
			}
			Branding.getInstance().applyBranding(mAlert);
		};
		mAlert = builder.create();
		mAlert.setOnShowListener(listener);
		mAlert.show();
	}
}
