/*
 * Shows a dialog where the user picks a month and day within the current year, as seen in a
 * device's time zone, and writes the choice into the shared wizard JSON. The constructor looks up
 * the device's stored time zone once. showStep seeds the picker from earlier JSON values and
 * limits it to that year. The positive button calls updateJsonData before handing control to the
 * listener, and destroyStep dismisses any dialog still open.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DatePickerStep extends WizardStep {

    private AlertDialog mAlert;
    private DatePicker mPicker;
    /**
     * Stays GMT when the cursor is null, the device row is missing or the stored zone is empty.
     */
    private TimeZone    mPanelTimeZone = TimeZone.getTimeZone("GMT");

    public DatePickerStep(Context context, String deviceId) {
        super(context);

        Cursor deviceCursor = mContext.getContentResolver().query(
                              Uri.withAppendedPath(DevicesTable.CONTENT_URI, deviceId),
                              new String[]{"timezone"},
                              null, null, null);

        if (deviceCursor != null) {
            if (deviceCursor.moveToFirst()) {
                String timezone = deviceCursor.getString(
                                      deviceCursor.getColumnIndexOrThrow("timezone"));

                if (!TextUtils.isEmpty(timezone)) {
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad
                    // stored value also ends up as GMT.
                    mPanelTimeZone = TimeZone.getTimeZone(timezone);
                }
            }

            // Closed whether or not a row was found, because the cursor is only needed inside the
            // constructor.
            deviceCursor.close();
        }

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
        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_date_picker_input, null, false);
        Calendar minDate = Calendar.getInstance();

        // The zone must be set before any field is read, so that today's year and day are the
        // panel's and not the phone's; at 23:30 on 31 December in the phone's zone the panel may
        // already be in 1 January of the next year.
        minDate.setTimeZone(mPanelTimeZone);

        JSONObject jsonData = Wizard.getJsonData();
        // Stored months are 1-based (1 to 12), and -1 marks that none was saved; a missing day
        // defaults to today's day of month.
        int        month    = jsonData.optInt("month", -1);

        int        day      = jsonData.optInt("dayOfMonth", minDate.get(Calendar.DAY_OF_MONTH));
        if (month == -1) {
            month = minDate.get(Calendar.MONTH) + 1;
        }
        int year       = minDate.get(Calendar.YEAR);

        // clear() zeroes every field, milliseconds included, but keeps the time zone, so the set()
        // calls below give exact day boundaries in the panel's zone.
        minDate.clear();

        mPicker = dialogView.findViewById(R.id.date_picker);

        Branding.getInstance().applyBranding(mPicker, false, true);

        // Limit the picker to the current year of the panel
        minDate.set(year, 0, 1, 0, 0, 0);
        mPicker.setMinDate(minDate.getTimeInMillis());
        // With year 2 values such as 2024 this gives the range 1 January 00:00:00 to 31 December
        // 23:59:59 of that year.
        minDate.set(year, 11, 31, 23, 59, 59);
        mPicker.setMaxDate(minDate.getTimeInMillis());
        // DatePicker months are 0-based, so a stored month 3 (March) becomes 2.
        mPicker.init(year, month - 1, day, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_select_date_title);
        builder.setView(dialogView);

        if (!mIsFirstStep) {
            // Going back does not save the picked date; only the positive button calls
            // updateJsonData.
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

        // Branding is applied in the show listener because the dialog's buttons and views only
        // exist once it is shown.
        mAlert.setOnShowListener((dialogInterface) -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    @Override
    protected void updateJsonData() {
        JSONObject jsonData = Wizard.getJsonData();

        try {
            // Converts the picker's 0-based month back to 1 to 12, matching what showStep reads.
            jsonData.put("month", mPicker.getMonth() + 1);
            jsonData.put("dayOfMonth", mPicker.getDayOfMonth());
        }
        catch (JSONException exception) {
            exception.printStackTrace();
        }

    }

}
