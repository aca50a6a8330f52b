/*
 * Shows a dialog that cannot be cancelled by tapping outside it, listing the users stored for one
 * device plus a trailing "any user" entry, and writes the chosen user's number into the wizard's
 * shared JSON under "userNumber". showStep queries the users table and keeps the cursor open, so
 * that updateJsonData can map the selected list position back to a row. Each button handler
 * notifies the listener and then calls destroyStep to close the cursor; back and next/finish also
 * save the choice first. The positive button stays disabled until some entry is selected.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPickerStep extends WizardStep {
    private AlertDialog mAlert;
    /**
     * Held open from showStep until destroyStep, because updateJsonData reads the selected row
     * from it by position.
     */
    private Cursor mCursor;
    /**
     * Fetched only once the dialog is shown, since dialog buttons do not exist before then; the
     * item click listener uses it.
     */
    private Button mButton;
    private final String mDeviceId;
    /**
     * List position of the chosen entry: -1 means nothing chosen, 0 to count-1 are cursor rows,
     * and count itself is the trailing "any user" entry.
     */
    private int mSelectedItem = -1;

    public UserPickerStep(Context context, String deviceId) {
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
        List<CharSequence> list = new ArrayList<>();

        String[] projection = new String[]{"user_number", "username", "first_name"};
        String selection = "device_id_fkey = ?";
        String[] selectionArgs = new String[]{mDeviceId};
        String sortOrder = "username";
        ContentResolver cr = mContext.getContentResolver();
        // Users are restricted to this device and sorted by username, so list positions line up
        // with cursor positions, which updateJsonData relies on.
        mCursor = cr.query(HelixUsersTable.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
        if (mCursor != null) {
            JSONObject rootJson = Wizard.getJsonData();
            // Add each user to the list, preselecting the previously chosen one.
            if (mCursor.moveToFirst()) {
                // Falls back to -1 when nothing was stored, so no row matches and no entry is
                // preselected unless the rules below apply.
                int selectedUserNumber = rootJson.optInt("userNumber", -1);
                do {
                    int userNumber = mCursor.getInt(mCursor.getColumnIndexOrThrow("user_number"));
                    if (userNumber == selectedUserNumber)
                        mSelectedItem = mCursor.getPosition();
                    String userName = mCursor.getString(mCursor.getColumnIndexOrThrow("username"));
                    String firstName = mCursor.getString(mCursor.getColumnIndexOrThrow("first_name"));
                    if (!TextUtils.isEmpty(firstName)) {
                        // A user with a first name is shown as "username (first name)"; a user
                        // without one is shown by username alone.
                        userName += " (" + firstName + ")";
                    }
                    list.add(userName);
                } while (mCursor.moveToNext());

                // A lone user is preselected so the positive button is enabled at once.
                if (mCursor.getCount() == 1) {
                    mSelectedItem = 0;
                }
                // A stored "any user" (255) selects that entry, which follows the rows.
                if (selectedUserNumber == 255) {
                    // This runs after the single-row rule and overrides it; with three rows, for
                    // example, position 3 is chosen.
                    mSelectedItem = mCursor.getCount();
                }
            }

            // Appended whether or not the query returned rows, so the list has at least this
            // entry.
            list.add(mContext.getString(R.string.any_user_code));

            final CharSequence[] items = new CharSequence[list.size()];
            list.toArray(items);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // Any click enables the positive button, because a valid entry is then chosen.
            builder.setSingleChoiceItems(items, mSelectedItem, (dialog, which) -> {
                mSelectedItem = which;
                mButton.setEnabled(true);
            });
            builder.setCancelable(false);
            builder.setTitle(R.string.dialog_wizard_select_a_user_title);
            if (!mIsFirstStep) {
                builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                    // Saves the current choice before going back, so showStep can preselect it
                    // when this step is shown again.
                    updateJsonData();
                    if (mListener != null)
                        mListener.showPreviousWizardStep();
                    mAlert = null;
                    destroyStep();
                });
            }

            // Cancel writes nothing to the JSON; it only notifies the listener and closes the
            // cursor.
            builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
                mAlert = null;
                if (mListener != null)
                    mListener.cancelWizard();
                destroyStep();
            });

            if (mIsLastStep) {
                builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
                    updateJsonData();
                    if (mListener != null)
                        mListener.wizardComplete();
                    mAlert = null;
                    destroyStep();
                });
            }
            else {
                builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
                    updateJsonData();
                    if (mListener != null)
                        mListener.showNextWizardStep();
                    mAlert = null;
                    destroyStep();
                });
            }

            mAlert = builder.create();
            // The positive button starts disabled when nothing is preselected; branding is applied
            // here because the dialog views exist only after show.
            mAlert.setOnShowListener(alertDialog -> {
                mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
                mButton.setEnabled(mSelectedItem != -1);
                Branding.getInstance().applyBranding(mAlert);
            });
            mAlert.show();
        }
    }

    @Override
    protected void updateJsonData() {
        JSONObject json = Wizard.getJsonData();
        try {
            if (mCursor != null) {
                // A row position stores that row's user_number. The position equal to the row
                // count stores 255. For -1, moveToPosition fails and -1 never equals a count, so
                // nothing is written.
                if (mCursor.moveToPosition(mSelectedItem)) {
                    json.putOpt("userNumber", mCursor.getInt(mCursor.getColumnIndexOrThrow("user_number")));
                }
                else if (mSelectedItem == mCursor.getCount()) {
                    // The "any user" option was selected.
                    json.putOpt("userNumber", 255);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
