/*
 * Offers a single-choice list of the pads stored for one device plus an Any entry. The choice is
 * saved in the wizard JSON as number: the chosen row's pin_pad_index, or 255 for Any. showStep
 * opens a cursor over those pads and keeps it in mCursor, because updateJsonData later maps the
 * list position back to a row through it. Previous, Next and Finish write the JSON first, and
 * every button then notifies the listener and calls destroyStep, which closes the cursor.
 */
package com.telvilix.wizards.scenes.steps;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixPinpadsTable;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to display a wizard step that allows users
 * to select which pad applies to the scene.
 *
 */
public class PinPadPickerStep extends WizardStep
{
   private final String mDeviceId;

   /**
    * List position. 0 to count-1 are cursor rows, count is the Any entry, and -1 means no choice,
    * which keeps the positive button disabled.
    */
   private int mSelectedItem = -1;
   private Button mButton;
   private AlertDialog mAlert;
   /**
    * Open from showStep until destroyStep closes it. Positions in the list equal positions in this
    * cursor.
    */
   private Cursor mCursor;


   /**
    * Constructs a new instance of a <code>PinPadPickerStep</code> to allow
    * the user to select a pad.
    *
    * @param context
    * The context in which this step will be visible.
    *
    * @param deviceId
    * The ID of the device with which the step is associated.
    */
   public PinPadPickerStep(Context context, String deviceId)
   {
      super(context);
      mDeviceId = deviceId;
   }


   @Override
   protected void updateJsonData()
   {
      final JSONObject data = Wizard.getJsonData();
      try
      {
         // moveToPosition fails both for -1 and for count, so the else branch catches the Any
         // entry. For example, with 3 pads, position 3 stores 255 and -1 stores nothing.
         if (mCursor != null)
         {
            // Store the index of the selected pad, or 255 for "Any".
            if (mCursor.moveToPosition(mSelectedItem))
            {
               String indexColumn = "pin_pad_index";
               int index = mCursor.getInt(mCursor.getColumnIndexOrThrow(indexColumn));
               data.putOpt("number", index);
            }
            else if (mSelectedItem == mCursor.getCount())
            {
               // The option for "Any".
               int all = 255;
               data.putOpt("number", all);
            }
         }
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

      if (mCursor != null)
      {
         mCursor.close();
      }
   }


   @Override
   public void showStep()
   {
      final ArrayList<String> pads = new ArrayList<String>();


      String whereClause = "device_id_fkey = ?";

      // Rows are sorted by _ID, so list order matches the cursor positions that updateJsonData
      // reads back.
      mCursor = mContext.getContentResolver().query(
            HelixPinpadsTable.CONTENT_URI,
            new String[]{
                  BaseColumns._ID,
                  "pin_pad_index",
            },
            whereClause,
            new String[]{
                  mDeviceId
            },
            BaseColumns._ID);
      if (mCursor == null)
      {
         return;
      }

      final JSONObject data = Wizard.getJsonData();
      if (mCursor.moveToFirst() == true)
      {
         int index;
         // Saved pin_pad_index to preselect, or -1 when none is stored.
         int selectedIndex = data.optInt("number", -1);
         do
         {
            index = mCursor.getInt(mCursor.getColumnIndexOrThrow("pin_pad_index"));

            if (index == selectedIndex)
            {
               mSelectedItem = mCursor.getPosition();
            }

            // Each pad is labelled in the list by its row _ID string.
            pads.add(mCursor.getString(mCursor.getColumnIndexOrThrow(BaseColumns._ID)));

         }
         while (mCursor.moveToNext() == true);

         // A lone pad is preselected even if a different index was saved.
         if (mCursor.getCount() == 1)
         {
            // Automatically select this pad.
            mSelectedItem = 0;
         }

         // Checked last so that a saved Any overrides the single-pad default. With no rows this
         // whole block is skipped, and nothing is preselected.
         if (selectedIndex == 255)
         {
            // The stored choice is "Any", which follows the cursor rows.
            mSelectedItem = mCursor.getCount();
         }
      }

      // Add the "any" option.
      pads.add(mContext.getString(R.string.any_pinpad));

      // Show the list of pads from which to choose.
      final CharSequence[] array = new CharSequence[pads.size()];
      pads.toArray(array);

      AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
      dialog.setSingleChoiceItems(array, mSelectedItem, (DialogInterface dialog1, int which) ->
      {
         mSelectedItem = which;
         mButton.setEnabled(true);
      });

      dialog.setCancelable(false);
      dialog.setTitle(R.string.dialog_wizard_select_a_pinpad_title);

      if (mIsFirstStep == false)
      {
         dialog.setNegativeButton(R.string.previous_step, (DialogInterface dialog1, int which) ->
         {
            updateJsonData();
            if (mListener != null)
            {
               mListener.showPreviousWizardStep();
            }
            // The clicked dialog dismisses itself. Nulling the reference first makes destroyStep
            // skip the dismiss and only close the cursor.
            mAlert = null;
            destroyStep();
         });
      }

      dialog.setNeutralButton(android.R.string.cancel, (DialogInterface dialog1, int which) ->
      {
         mAlert = null;
         if (mListener != null)
         {
            mListener.cancelWizard();
         }
         destroyStep();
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
            destroyStep();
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
            destroyStep();
         });
      }

      mAlert = dialog.create();
      mAlert.setOnShowListener((DialogInterface dialog1) ->
      {
         // Enable the positive button only when an item is selected.
         mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
         mButton.setEnabled((mSelectedItem != -1));

         // Apply the branding.
         Branding.getInstance().applyBranding(mAlert);
      });
      
      // The dialog is shown only for an Activity context that is not finishing. Otherwise showStep
      // returns with the dialog built but not shown.
      if (mContext == null)
      {
         return;
      }
      if (mContext instanceof Activity)
      {
         if (((Activity)mContext).isFinishing())
         {
            return;
         }
         mAlert.show();
      }
   }
}
