/*
 * Offers every MobDevButton value as a single-choice list and writes the chosen value string under
 * "button" as soon as it is tapped. A stored value preselects its entry, and the positive button
 * stays disabled until an entry is selected. Since the tap writes the JSON at once, the navigation
 * buttons only notify the listener. The dialog is shown only when the context is an Activity that
 * is not finishing.
 */
package com.telvilix.wizards.scenes.steps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.enums.helix.MobDevButton;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

public class MobDevButtonPickerStep extends WizardStep {

    private AlertDialog mAlert;
    private int         mSelectedItem = -1;
    private Button      mButton;

    public MobDevButtonPickerStep(Context context) {
        super(context);
    }

    @Override
    public void destroyStep() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    @Override
    public void showStep() {
        JSONObject    jsonData      = Wizard.getJsonData();
        MobDevButton[] keyFobButtons = MobDevButton.values();
        CharSequence[] buttonLabels  = new CharSequence[keyFobButtons.length];
        // optString returns an empty string when the key is absent, which skips preselection.
        String        button        = jsonData.optString("button");

        for (int position = 0; position < buttonLabels.length; position++) {
            if (!TextUtils.isEmpty(button)) {
                // Matching ignores case; if several values match, the last one wins.
                if (keyFobButtons[position].getValueString()
                    .equalsIgnoreCase(button)) {
                    mSelectedItem = position;
                }
            }

            int stringResourceId = keyFobButtons[position].getStringResourceId();

            // Buttons without a label resource show their raw value
            if (stringResourceId != -1) {
                buttonLabels[position] = mContext.getString(stringResourceId);
            }
            else {
                buttonLabels[position] = keyFobButtons[position].getValueString();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_select_keypad_button_title);
        // The JSON is written on every tap, so the choice is kept even when the user goes back or
        // cancels.
        builder.setSingleChoiceItems(buttonLabels, mSelectedItem, (dialog, id) -> {
            try {
                jsonData.put("button", keyFobButtons[id].getValueString());
                mButton.setEnabled(true);
            }
            catch (JSONException exception) {
                exception.printStackTrace();
            }
        });
        if (!mIsFirstStep) {
            // Nothing is saved here because the tap handler has already written the selection.
            builder.setNegativeButton(R.string.previous_step, (dialog, id) -> {
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }
                mAlert = null;
            });
        }
        builder.setNeutralButton(android.R.string.cancel, (dialog, id) -> {
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }

        });
        if (mIsLastStep) {
            builder.setPositiveButton(R.string.finish_wizard, (dialog, id) -> {
                if (mListener != null) {
                    mListener.wizardComplete();
                }
                mAlert = null;
            });
        }
        else {
            builder.setPositiveButton(R.string.next_step, (dialog, id) -> {
                if (mListener != null) {
                    mListener.showNextWizardStep();
                }
                mAlert = null;
            });
        }

        mAlert = builder.create();

        // getButton only returns the buttons once the dialog is shown, so the positive button's
        // initial state is set here.
        mAlert.setOnShowListener((dialogInterface) -> {
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setEnabled(mSelectedItem != -1);
            Branding.getInstance().applyBranding(mAlert);
        });
        if (mContext == null) {
            return;
        }
        // Only show the dialog on a running activity
        if (mContext instanceof Activity) {
            // A finishing activity has no window to attach the dialog to, so the step is skipped.
            // With a context that is not an Activity the dialog is built but never shown.
            if (((Activity) mContext).isFinishing()) {
                return;
            }

            mAlert.show();
        }
    }

}
