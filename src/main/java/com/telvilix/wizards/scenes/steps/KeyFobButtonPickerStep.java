/*
 * Offers a single-choice list of key fob buttons, limited to those that fit the fob type chosen in
 * the previous step, and writes the chosen button's JSON string under "button" as soon as it is
 * tapped. The filter comes from the static sKeyFobType, which KeyFobPickerStep sets in its
 * updateJsonData. Because the tap writes the JSON at once, no updateJsonData is needed here. The
 * positive button stays disabled until an item is selected.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.enums.helix.KeyFobButton;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyFobButtonPickerStep extends WizardStep {

    /**
     * Set by KeyFobPickerStep.updateJsonData; null means every button is offered.
     */
    static ZoneDeviceType sKeyFobType;
    private AlertDialog   mAlert;
    /**
     * Index of the preselected or chosen list item, with -1 meaning no selection.
     */
    private int           mSelectedItem = -1;
    private Button        mButton;

    public KeyFobButtonPickerStep(Context context) {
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
        JSONObject      jsonData = Wizard.getJsonData();
        ArrayList<KeyFobButton> keyFobButtons = new ArrayList<>();

        // Only offer buttons that apply to the selected fob type
        for (KeyFobButton keyFobButton : KeyFobButton.values()) {
            // A button is kept when no type is set, when the button is not tied to any fob type,
            // or when its type equals the chosen one.
            if (sKeyFobType == null || keyFobButton.getFobType() == null
                    || sKeyFobType == keyFobButton.getFobType()) {
                keyFobButtons.add(keyFobButton);
            }
        }

        KeyFobButton[] buttonArray = new KeyFobButton[keyFobButtons.size()];

        keyFobButtons.toArray(buttonArray);

        CharSequence[] keyFobButtonLabels = new CharSequence[buttonArray.length];
        // optString returns an empty string when the key is missing, which skips preselection
        // below.
        String         button             = jsonData.optString("button");

        for (int position = 0; position < keyFobButtonLabels.length; position++) {
            if (!TextUtils.isEmpty(button)) {
                // Matching ignores case; if several buttons match, the last one wins.
                if (buttonArray[position].getJsonString()
                    .equalsIgnoreCase(button)) {
                    mSelectedItem = position;
                }
            }
            keyFobButtonLabels[position] = mContext.getString(buttonArray[position].getStringResourceId());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_select_keyfob_button_title);
        // The JSON is written on every tap, so a choice survives going back or cancelling. mButton
        // is assigned in the show listener, which runs before the user can tap an item.
        builder.setSingleChoiceItems(keyFobButtonLabels, mSelectedItem, (dialog, id) -> {
            try {
                jsonData.put("button", buttonArray[id].getJsonString());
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

        // getButton only returns the buttons once the dialog is shown, so the positive button is
        // fetched and its state set here; it starts enabled only when a stored button was matched.
        mAlert.setOnShowListener((dialogInterface) -> {
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setEnabled(mSelectedItem != -1);
            Branding.getInstance().applyBranding(mAlert);
        });
        mAlert.show();
    }

}
