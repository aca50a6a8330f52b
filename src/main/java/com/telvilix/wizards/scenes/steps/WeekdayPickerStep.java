/*
 * Shows a dialog that cannot be cancelled by tapping outside it, listing weekday names from a
 * resource array, and stores the chosen day in the wizard's shared JSON under "dayOfWeek".
 * showStep turns any stored day string into a list index through Weekday, and the item listener
 * tracks the index. updateJsonData converts the index back to the day's JSON string. No cursor is
 * held, so destroyStep only dismisses the dialog.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.enums.helix.Weekday;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

public class WeekdayPickerStep extends WizardStep {
    private AlertDialog mAlert;
    private Button mButton;
    /**
     * -1 means no day chosen; otherwise it is an index into R.array.weekdays.
     */
    private int mSelectedIndex = -1;

    public WeekdayPickerStep(Context context) {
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
        JSONObject rootJson = Wizard.getJsonData();
        // optString gives an empty string when the key is missing, so a fresh wizard starts with
        // nothing selected and the positive button disabled.
        String day = rootJson.optString("dayOfWeek");
        if (TextUtils.isEmpty(day)) {
            mSelectedIndex = -1;
        }
        else {
            Weekday weekday = Weekday.getFromValue(day);
            // The list index is taken from the weekday's byte code, so the entries of
            // R.array.weekdays are expected in byte-code order.
            mSelectedIndex = weekday.getByteCode();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        // Any click enables the positive button, since a day is then chosen.
        builder.setSingleChoiceItems(R.array.weekdays, mSelectedIndex, (dialog, which) -> {
            mSelectedIndex = which;
            mButton.setEnabled(true);
        });
        builder.setTitle(R.string.dialog_wizard_select_weekday_title);

        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                // Saves the choice before going back, so it is preselected when this step is shown
                // again.
                updateJsonData();
                if (mListener != null)
                    mListener.showPreviousWizardStep();
                mAlert = null;
            });
        }

        // Cancel writes nothing and only notifies the listener.
        builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            mAlert = null;
            if (mListener != null)
                mListener.cancelWizard();

        });

        if (mIsLastStep) {
            builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
                updateJsonData();
                if (mListener != null)
                    mListener.wizardComplete();
                mAlert = null;
            });
        }
        else {
            builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
                updateJsonData();
                if (mListener != null)
                    mListener.showNextWizardStep();
                mAlert = null;
            });
        }

        mAlert = builder.create();
        // Dialog buttons exist only after show, so the positive button is fetched and enabled
        // here.
        mAlert.setOnShowListener(alertDialog -> {
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setEnabled(mSelectedIndex > -1);
            Branding.getInstance().applyBranding(mAlert);
        });
        mAlert.show();
    }

    @Override
    protected void updateJsonData() {
        // With no day chosen nothing is written, leaving any earlier value in place.
        if (mSelectedIndex == -1)
            return;

        // Reverses the mapping in showStep: the index goes back to a Weekday through
        // getFromValue(int), and its JSON string is stored.
        Weekday newDay = Weekday.getFromValue(mSelectedIndex);
        JSONObject json = Wizard.getJsonData();
        try {
            json.put("dayOfWeek", newDay.getJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
