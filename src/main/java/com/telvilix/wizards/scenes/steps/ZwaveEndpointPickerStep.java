/*
 * Shows a dialog that cannot be dismissed by tapping outside it, in which the user picks one
 * channel for the Z-Wave node named in the wizard's shared JSON data, and writes the pick back as
 * "endpoint". List position 0 stands for endpoint 255 and position n for endpoint n-1, so showStep
 * and updateJsonData must keep the same mapping. Picks are remembered per nodeId, so returning to
 * this step restores the earlier choice. setChannelCount has to be called before showStep, because
 * the count sizes the list.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ZwaveEndpointPickerStep extends WizardStep {
	private AlertDialog mAlert;
	private Button mButton;
	/**
	 * Maps nodeId to list position, not to endpoint value.
	 */
	private final HashMap<Integer,Integer> mNodeChannelSelections = new HashMap<>();
	/**
	 * Number of numbered channels; the list adds two fixed rows above them.
	 */
	private int mChannelCount;
	private int mSelectedItem = -1;

	public ZwaveEndpointPickerStep(final Context context) {
		super(context);
	}

	@Override
	public void destroyStep() {
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}
	}

	public void setChannelCount(final int count) {
		mChannelCount = count;
	}

	@Override
	public void showStep() {
		final JSONObject data = Wizard.getJsonData();
		final int nodeId = data.optInt("nodeId");

		// Each node keeps its own selection
		if ((mNodeChannelSelections.get(nodeId) == null)) {
			final int endpoint = data.optInt("endpoint", -1);

			switch (endpoint) {
				// 255 is shown as "any channel"
				case 255: {
					mSelectedItem = 0;
				} break;

				default: {
					// Maps an endpoint to a list position, e.g. endpoint 0 gives 1 ("main") and 2
					// gives 3; a missing endpoint (-1) gives 0, the "any channel" row.
					mSelectedItem = endpoint + 1;
				} break;
			}

			mNodeChannelSelections.put(nodeId, mSelectedItem);
		}
		else {
			mSelectedItem = mNodeChannelSelections.get(nodeId);
		}

		// With a count of 3 this gives 5 rows: any, main, then channels 1 to 3, since row index 2
		// is labelled 1.
		final String[] items = new String[mChannelCount + 2];

		items[0] = mContext.getString(R.string.any_channel);
		items[1] = mContext.getString(R.string.main_channel);

		for (int index = 2; index < items.length; index++) {
			items[index] = mContext.getString(R.string.channel_number, index - 1);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		builder.setSingleChoiceItems(items, mSelectedItem, (dialog, which) -> {
			mSelectedItem = which;
			mButton.setEnabled(true);
			mNodeChannelSelections.put(nodeId, which);
		});
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_wizard_select_channel_title);
		builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
			// Dialog buttons close the dialog themselves, so clearing mAlert first turns
			// destroyStep into a no-op instead of a second dismiss.
			mAlert = null;

			if (mListener != null) {
				mListener.cancelWizard();
			}

			destroyStep();
		});
		builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
			updateJsonData();

			if (mListener != null) {
				mListener.showPreviousWizardStep();
			}

			mAlert = null;
			destroyStep();
		});

		if (mIsLastStep) {
			builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
				updateJsonData();

				if (mListener != null) {
					mListener.wizardComplete();
				}

				mAlert = null;
				destroyStep();
			});
		}
		else {
			builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
				updateJsonData();

				if (mListener != null) {
					mListener.showNextWizardStep();
				}

				mAlert = null;
				destroyStep();
			});
		}

		mAlert = builder.create();

		// Dialog buttons exist only once the dialog is shown, so the positive button is fetched
		// here rather than after create().
		mAlert.setOnShowListener(dialog -> {
			mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
			mButton.setEnabled(mSelectedItem != -1);

			Branding.getInstance().applyBranding(mAlert);
		});

		mAlert.show();
	}

	@Override
	protected void updateJsonData() {
		JSONObject data = Wizard.getJsonData();

		try {
			if (mSelectedItem == -1) {
				// Reverses the list mapping: no pick becomes 0, row 0 becomes 255, and row 3
				// becomes endpoint 2.
				data.put("endpoint", 0);
			}
			else if (mSelectedItem == 0) {
				data.put("endpoint", 255);
			}
			else {
				data.put("endpoint", mSelectedItem - 1);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
