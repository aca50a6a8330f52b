/*
 * Shows a multi-choice dialog of three lock operations (manual, keypad and remote) and stores each
 * as a boolean under that operation's JSON key. mSelectedItems is handed to the builder as the
 * initial checked state and updated by the click listener, so it always mirrors the checkboxes.
 * The positive button is enabled only while at least one box is checked. Previous, next and finish
 * save through updateJsonData, and cancel does not.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.enums.helix.LockOperation;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

public class LockOperationPickerStep extends WizardStep {

    /**
     * Index 0 is manual, 1 is keypad and 2 is remote; the same order is used for the labels and in
     * updateJsonData.
     */
    private final boolean[] mSelectedItems = new boolean[3];
    /**
     * True while at least one operation is checked; it sets the positive button's initial state in
     * the show listener.
     */
    private       boolean   mButtonEnable;
    private       AlertDialog mAlert;
    private       Button      mButton;

    public LockOperationPickerStep(Context context, String deviceId) {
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
        JSONObject jsonData = Wizard.getJsonData();

        // Missing keys default to true, so on a first visit all three boxes start checked.
        mSelectedItems[0] = jsonData.optBoolean(LockOperation.MANUAL.getJsonString(), true);
        mSelectedItems[1] = jsonData.optBoolean(LockOperation.KEYPAD.getJsonString(), true);
        mSelectedItems[2] = jsonData.optBoolean(LockOperation.REMOTE.getJsonString(), true);
        mButtonEnable     = mSelectedItems[0] || mSelectedItems[1] || mSelectedItems[2];
        // Nothing selected: fall back to all operations
        if (!mButtonEnable) {
            mSelectedItems[0] = true;
            mSelectedItems[1] = true;
            mSelectedItems[2] = true;
            mButtonEnable     = true;
        }
        CharSequence[] lockOperations = {
                mContext.getString(LockOperation.MANUAL.getStringResourceId()),
                mContext.getString(LockOperation.KEYPAD.getStringResourceId()),
                mContext.getString(LockOperation.REMOTE.getStringResourceId())
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setMultiChoiceItems(lockOperations, mSelectedItems, (dialog, which, isChecked) -> {
            mSelectedItems[which] = isChecked;

            // Recomputed from all three flags on every click, so unchecking the last ticked box
            // disables the positive button and ticking any box enables it.
            mButtonEnable = false;

            for (boolean b : mSelectedItems) {
                if (b) {
                    mButtonEnable = true;
                    break;
                }
            }
            mButton.setEnabled(mButtonEnable);
        });
        builder.setCancelable(false);
        builder.setTitle(R.string.select_lock_trigger_events);
        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialog, id) -> {
                // The back button also saves, which can store all three as false; showStep turns
                // that back into all checked.
                updateJsonData();
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }
                mAlert = null;
                destroyStep();
            });
        }
        builder.setNeutralButton(android.R.string.cancel, (dialog, id) -> {
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }
            destroyStep();
        });
        if (mIsLastStep) {
            builder.setPositiveButton(R.string.finish_wizard, (dialog, id) -> {
                updateJsonData();
                if (mListener != null) {
                    mListener.wizardComplete();
                }
                mAlert = null;
                destroyStep();
            });
        }
        else {
            builder.setPositiveButton(R.string.next_step, (dialog, id) -> {
                updateJsonData();
                if (mListener != null) {
                    mListener.showNextWizardStep();
                }
                mAlert = null;
                destroyStep();
            });
        }

        mAlert = builder.create();

        mAlert.setOnShowListener((dialog) -> {
            // The positive button only exists once the dialog is shown, which is also before any
            // click can reach the listener that uses mButton.
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setEnabled(mButtonEnable);
            Branding.getInstance().applyBranding(mAlert);
        });
        mAlert.show();
    }

    @Override
    protected void updateJsonData() {
        JSONObject jsonData = Wizard.getJsonData();

        try {
            // All three keys are always written, so the JSON holds the full set of flags after
            // this step.
            jsonData.put(LockOperation.MANUAL.getJsonString(), mSelectedItems[0]);
            jsonData.put(LockOperation.KEYPAD.getJsonString(), mSelectedItems[1]);
            jsonData.put(LockOperation.REMOTE.getJsonString(), mSelectedItems[2]);
        }
        catch (JSONException exception) {
            exception.printStackTrace();
        }

    }

}
