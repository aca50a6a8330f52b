/*
 * Shows a dialog with a number picker of humidity percentages from 100 down to 30 in steps of 5
 * and stores the chosen percentage under "humidity" in the wizard JSON. showStep rebuilds the list
 * of values, seeds the wheel from the stored value and shows the dialog. The previous and next or
 * finish buttons save through updateJsonData before notifying the listener, while cancel does not
 * save.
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

import org.json.JSONException;
import org.json.JSONObject;

public class HumiditySettingStep extends WizardStep {

    private NumberPicker mHumidity;
    private String[]     mHumidityValues;
    private AlertDialog  mAlert;

    public HumiditySettingStep(Context context) {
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
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_humidity_setting_input, null, false);

        mHumidity = dialogView.findViewById(R.id.humidity);

        JSONObject jsonData = Wizard.getJsonData();
        ArrayList<String> humiditySet = new ArrayList<>();

        // Add the humidity percentage
        for (int humidity = 100; humidity >= 30; humidity -= 5) {
            humiditySet.add(String.valueOf(humidity));
        }
        mHumidityValues = humiditySet.toArray(new String[0]);

        // Figure out which index should be displayed
        int presetPosition = humiditySet.indexOf(String.valueOf(jsonData.optInt("humidity", 60)));
        if (presetPosition < 0) {
            // Falls back to 60 (index 8) when the stored value is not in the list.
            presetPosition = humiditySet.indexOf(String.valueOf(60));
        }

        // The picker's value is an index into mHumidityValues, running from the default minimum of
        // 0 to length - 1 = 14.
        mHumidity.setDisplayedValues(mHumidityValues);
        mHumidity.setMaxValue(mHumidityValues.length - 1);
        mHumidity.setValue(presetPosition);
        // Without wrapping the wheel stops at 100 and at 30 instead of cycling round.
        mHumidity.setWrapSelectorWheel(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_humidity_setting_title);
        builder.setView(dialogView);
        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialog, id) -> {
                // The back button saves too, so the chosen value is kept when the user returns to
                // this step.
                updateJsonData();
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
                updateJsonData();
                if (mListener != null) {
                    mListener.wizardComplete();
                }
                mAlert = null;
            });
        }
        else {
            builder.setPositiveButton(R.string.next_step, (dialog, id) -> {
                updateJsonData();
                if (mListener != null) {
                    mListener.showNextWizardStep();
                }
                mAlert = null;
            });
        }

        mAlert = builder.create();

        mAlert.setOnShowListener((dialogInterface) -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    @Override
    protected void updateJsonData() {
        JSONObject jsonData = Wizard.getJsonData();

        try {
            // Maps the index back to its percentage, for example index 8 to "60" to 60.
            jsonData.put("humidity", Integer.parseInt(mHumidityValues[mHumidity.getValue()]));
        }
        catch (JSONException exception) {
            exception.printStackTrace();
        }

    }

}
