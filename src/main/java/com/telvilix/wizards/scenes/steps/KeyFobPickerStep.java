/*
 * Lets the user pick one of a device's key fobs, or an "any" entry placed after them, and records
 * the fob index under "number", with 255 for "any". It also sets
 * KeyFobButtonPickerStep.sKeyFobType so that the following button step only offers buttons for
 * that fob type. showStep opens a cursor that stays in mCursor, updateJsonData re-reads the chosen
 * row from it, and destroyStep closes it. The button handlers therefore call updateJsonData before
 * destroyStep.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyFobPickerStep extends WizardStep {

    private final String mDeviceId;
    /**
     * Distinct fob type strings seen in the rows, used to choose a type when "any" is selected.
     */
    private final HashSet<String> mTypes   = new HashSet<>();
    private       Cursor          mCursor;
    private       int             mSelectedItem = -1;
    private       AlertDialog     mAlert;
    private       Button          mButton;

    public KeyFobPickerStep(Context context, String deviceId) {
        super(context);

        mDeviceId = deviceId;
    }

    @Override
    public void destroyStep() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        if (mCursor != null) {
            mCursor.close();
        }

    }

    @Override
    public void showStep() {
        ArrayList<String> fobList = new ArrayList<>();

        // Rows for this device, ordered by _id; cursor positions equal dialog item positions,
        // which is how updateJsonData finds the chosen row again.
        mCursor = mContext.getContentResolver().query(HelixKeyFobsTable.CONTENT_URI,
                                                      new String[]{"_id", "fob_index", "fob_type"},
                                                      "device_id_fkey = ?",
                                                      new String[]{mDeviceId},
                                                      "_id");

        // With no cursor the step shows nothing and the wizard does not move on.
        if (mCursor == null) {
            return;
        }

        JSONObject jsonData = Wizard.getJsonData();

        if (mCursor.moveToFirst()) {
            int number = jsonData.optInt("number", -1);
            do {
                if (mCursor.getInt(mCursor.getColumnIndexOrThrow("fob_index")) == number) {
                    // A row whose fob_index equals the stored number is preselected by its cursor
                    // position.
                    mSelectedItem = mCursor.getPosition();
                }
                String type = mCursor.getString(mCursor.getColumnIndexOrThrow("fob_type"));

                mTypes.add(type);
                // The row's _id is the label shown for that fob.
                fobList.add(mCursor.getString(mCursor.getColumnIndexOrThrow("_id")));
            } while (mCursor.moveToNext());
            // With exactly one fob it is preselected even if a different number was stored.
            if (mCursor.getCount() == 1) {
                mSelectedItem = 0;
            }
            // A stored "any" (255) selects the "any" entry, which follows the rows.
            if (number == 255) {
                // The row count is the index of the "any" entry; with 3 fobs it sits at index 3.
                // This check runs last, so it overrides the single-fob case: one fob and a stored
                // 255 selects index 1.
                mSelectedItem = mCursor.getCount();
            }
        }
        // Last entry stands for any fob
        fobList.add(mContext.getString(R.string.keyfob_any));

        CharSequence[]          arrayElements = new CharSequence[fobList.size()];

        fobList.toArray(arrayElements);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // Only the index is recorded here; the JSON is written by updateJsonData when a navigation
        // button is pressed.
        builder.setSingleChoiceItems(arrayElements, mSelectedItem, (dialog, id) -> {
            mSelectedItem = id;
            mButton.setEnabled(true);
        });
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_select_a_fob_title);
        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialog, id) -> {
                updateJsonData();
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }
                mAlert = null;
                // mAlert is already null, so destroyStep only closes the cursor, and it runs after
                // updateJsonData has read from it.
                destroyStep();
            });
        }

        builder.setNeutralButton(android.R.string.cancel, (dialog, id) -> {
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }
            // Cancel closes the cursor without saving a selection.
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

        mAlert.setOnShowListener((dialogInterface) -> {
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            // Next or finish stays disabled until an item is selected, either by preselection or
            // by a tap.
            mButton.setEnabled(mSelectedItem != -1);
            Branding.getInstance().applyBranding(mAlert);
        });
        mAlert.show();
    }

    @Override
    protected void updateJsonData() {
        JSONObject jsonData = Wizard.getJsonData();

        try {
            if (mCursor != null) {
                // moveToPosition fails both for -1 (nothing chosen) and for the "any" index, which
                // equals the row count.
                if (mCursor.moveToPosition(mSelectedItem)) {
                    int number = mCursor.getInt(mCursor.getColumnIndexOrThrow("fob_index"));

                    KeyFobButtonPickerStep.sKeyFobType = ZoneDeviceType.getFromValue(mCursor.getString(mCursor.getColumnIndexOrThrow("fob_type")),
                                                                                     256);
                    jsonData.putOpt("number", number);
                }
                else {
                    // "Any" entry selected
                    if (mSelectedItem == mCursor.getCount()) {
                        // If every fob shares one type, the button step is still filtered to that
                        // type; with mixed types or no fobs it gets null and offers all buttons.
                        KeyFobButtonPickerStep.sKeyFobType = mTypes.size() == 1
                                ? ZoneDeviceType.getFromValue(mTypes.iterator()
                                                                  .next(), 256)
                                : null;
                        jsonData.putOpt("number", 255);
                    }
                }
            }

        }
        catch (JSONException exception) {
            exception.printStackTrace();
        }

    }

}
