/*
 * Asks for a day of the month using a DatePicker limited to one February, so only days 1 to 28 can
 * be picked, and stores that day in the wizard JSON as dayOfMonth. The constructor looks up the
 * panel's timezone. showStep uses it only to find today's day and month for the default, and
 * builds the picker itself in the device's default timezone. Next and Finish write the picked day
 * through updateJsonData before notifying the wizard listener; Previous and Cancel write nothing.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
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

/**
 * Class to display a wizard step that allows users
 * to select a day of the month.
 *
 */
public class MonthDayPickerStep extends WizardStep
{
   /**
    * Stays GMT when the query returns no cursor or no row, or the timezone column is empty.
    */
   private TimeZone mPanelTimeZone = TimeZone.getTimeZone("GMT");

   private DatePicker mPicker;
   private AlertDialog mAlert;


   /**
    * Constructs a new instance of a <code>MonthDayPickerStep</code> to allow
    * the user to select which day of the month to use.
    *
    * @param context
    * The context in which this step will be visible.
    *
    * @param panelId
    * The ID of the panel with which the step is associated.
    */
   public MonthDayPickerStep(Context context, String panelId)
   {
      super(context);

      // Read the panel's timezone.
      Cursor cursor = mContext.getContentResolver().query(
            Uri.withAppendedPath(DevicesTable.CONTENT_URI, panelId),
            new String[] { "timezone" },
            null,
            null,
            null);

      if (cursor != null)
      {
         if (cursor.moveToFirst() == true)
         {
            String timezone = cursor.getString(cursor.getColumnIndexOrThrow(
                  "timezone"));
            // An empty column keeps GMT. TimeZone.getTimeZone also returns GMT for an ID it does
            // not recognise.
            if (TextUtils.isEmpty(timezone) == false)
            {
               mPanelTimeZone = TimeZone.getTimeZone(timezone);
            }
         }
         cursor.close();
      }
   }


   @Override
   protected void updateJsonData()
   {
      final JSONObject data = Wizard.getJsonData();
      // Reads mPicker directly, so this works only after showStep has inflated and initialised the
      // picker.
      try
      {
         // Update the JSON data object.
         data.put("dayOfMonth", mPicker.getDayOfMonth());
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
   }


   @Override
   public void destroyStep()
   {
      if (mAlert != null)
      {
         mAlert.dismiss();
         mAlert = null;
      }
   }


   @Override
   public void showStep()
   {
      // Init the date picker in a dialog.
      final LayoutInflater factory = LayoutInflater.from(mContext);
      final View datePickerDialog = factory.inflate(R.layout.dialog_date_picker_input, null, false);

      final Calendar calendar = Calendar.getInstance();
      calendar.setTimeZone(mPanelTimeZone);

      // Get the saved day of the month, if one exists.
      JSONObject data = Wizard.getJsonData();
      // A saved day takes priority over today's day in the panel timezone, and either is capped at
      // 28 to fit the February range. For example, a saved 31 becomes 28.
      int day = Math.min(data.optInt("dayOfMonth", calendar.get(Calendar.DAY_OF_MONTH)), 28);

      int year = calendar.get(Calendar.YEAR);
      // In January or February the previous year is used for the picker; from March onward the
      // current year is used.
      if (calendar.get(Calendar.MONTH) <= Calendar.FEBRUARY)
      {
         year--;
      }

      // Show the year-less date picker.
      calendar.clear();
      // clear() drops the fields read above. The default timezone makes the min and max millis
      // match the local dates the picker displays.
      calendar.setTimeZone(TimeZone.getDefault());
      mPicker = datePickerDialog.findViewById(R.id.date_picker);

      Branding.getInstance().applyBranding(mPicker, true, true);

      // The range starts at midnight on February 1 and ends at 23:59:59 on February 28, so a
      // leap-year 29th is never offered.
      calendar.set(year, Calendar.FEBRUARY, 1, 0, 0, 0);
      mPicker.setMinDate(calendar.getTimeInMillis());

      calendar.set(year, Calendar.FEBRUARY, 28, 23, 59, 59);
      mPicker.setMaxDate(calendar.getTimeInMillis());

      // init needs a day inside the range, which the cap at 28 guarantees. No change listener is
      // passed because updateJsonData reads the picker's current day directly.
      mPicker.init(year, Calendar.FEBRUARY, day, null);

      AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
      dialog.setCancelable(false);
      dialog.setTitle(R.string.dialog_wizard_select_monthday_title);

      dialog.setView(datePickerDialog);

      if (mIsFirstStep == false)
      {
         dialog.setNegativeButton(R.string.previous_step, (DialogInterface dialog1, int which) ->
         {
            if (mListener != null)
            {
               mListener.showPreviousWizardStep();
            }
            mAlert = null;
         });
      }

      dialog.setNeutralButton(android.R.string.cancel, (DialogInterface dialog1, int which) ->
      {
         mAlert = null;
         if (mListener != null)
         {
            mListener.cancelWizard();
         }
      });

      if (mIsLastStep == true)
      {
         dialog.setPositiveButton(R.string.finish_wizard, (DialogInterface dialog1, int which) ->
         {
            updateJsonData();
            if (mListener != null)
            {
               mListener.wizardComplete();
            }
            mAlert = null;
         });
      }
      else
      {
         dialog.setPositiveButton(R.string.next_step, (DialogInterface dialog1, int which) ->
         {
            updateJsonData();
            if (mListener != null)
            {
               mListener.showNextWizardStep();
            }
            mAlert = null;
         });
      }

      mAlert = dialog.create();
      mAlert.setOnShowListener((DialogInterface dialog1) ->
      {
         // Apply branding.
         Branding.getInstance().applyBranding(mAlert);
      });
      mAlert.show();
   }
}
