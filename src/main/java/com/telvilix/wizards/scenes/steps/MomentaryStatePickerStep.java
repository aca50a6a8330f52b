/*
 * Shows a non-cancelable single-choice dialog of three momentary options and writes the choice
 * into the shared wizard JSON under startFromCurrentState and type. showStep first maps the stored
 * JSON back to a list position in mSelectedItem. The list listener updates that position. The
 * Previous, Next or Finish buttons call updateJsonData to write it back before handing control to
 * the wizard listener. Cancel leaves the JSON untouched.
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
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to display a wizard step that allows users
 * to select a momentary type and state, where appropriate.
 *
 */
public class MomentaryStatePickerStep extends WizardStep
{
   /**
    * Position in R.array.momentary_choices, or -1 when nothing is chosen. -1 keeps the positive
    * button disabled and makes updateJsonData write nothing.
    */
   private int mSelectedItem = -1;

   /**
    * Positive button, fetched once the dialog is shown so that the list listener can enable it on
    * the first click.
    */
   private Button mButton;
   private AlertDialog mAlert;


   /**
    * Constructs a new instance of a <code>MomentaryStatePickerStep</code> to allow
    * the user to select the momentary type and corresponding state.
    *
    * @param context
    * The context in which this step will be visible.
    */
   public MomentaryStatePickerStep(Context context)
   {
      super(context);
   }


   @Override
   protected void updateJsonData()
   {
      final JSONObject data = Wizard.getJsonData();
      try
      {
         // Update the JSON data object.
         if (mSelectedItem == 0)
         {
            data.putOpt("startFromCurrentState", true);
            data.putOpt("type", "highLowHigh");
         }
         else if (mSelectedItem == 1)
         {
            data.putOpt("startFromCurrentState", false);
            data.putOpt("type", "highLowHigh");
         }
         else if (mSelectedItem == 2)
         {
            data.putOpt("startFromCurrentState", false);
            data.putOpt("type", "lowHighLow");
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
   }


   @Override
   public void showStep()
   {
      final JSONObject data = Wizard.getJsonData();
      // optBoolean yields false when the key is absent, so a fresh wizard falls through to the
      // type checks below.
      final boolean from = data.optBoolean("startFromCurrentState");
      final String momentaryType = data.optString("type");
      if (TextUtils.isEmpty(momentaryType))
      {
         // No selection.
         mSelectedItem = -1;
      }
      else if (from == true)
      {
         // A true startFromCurrentState picks position 0 whatever the stored type, since
         // updateJsonData only writes true together with highLowHigh.
         mSelectedItem = 0;
      }
      else if (momentaryType.equalsIgnoreCase("highLowHigh"))
      {
         mSelectedItem = 1;
      }
      else if (momentaryType.equalsIgnoreCase("lowHighLow"))
      {
         mSelectedItem = 2;
      }
      else
      {
         mSelectedItem = -1;
      }

      // Show the list of momentary choices.
      final AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
      // The entries of R.array.momentary_choices are matched by position to 0, 1 and 2 as used
      // above and in updateJsonData.
      dialog.setSingleChoiceItems(R.array.momentary_choices, mSelectedItem, (DialogInterface dialog1, int which) ->
      {
         mSelectedItem = which;
         mButton.setEnabled(true);
      });

      dialog.setCancelable(false);
      dialog.setTitle(R.string.dialog_wizard_momentary_state_title);

      if (mIsFirstStep == false)
      {
         dialog.setNegativeButton(R.string.previous_step, (DialogInterface dialog1, int which) ->
         {
            updateJsonData();
            if (mListener != null)
            {
               mListener.showPreviousWizardStep();
            }
            // The dialog closes itself after a button click, so the reference is only dropped here
            // rather than dismissed again by destroyStep.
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
         // Enable the positive button only when an item is selected.
         mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
         // Enables the button at once when a stored choice was restored. Otherwise the first list
         // click enables it through mButton.
         mButton.setEnabled((mSelectedItem != -1));

         // Apply the branding.
         Branding.getInstance().applyBranding(mAlert);
      });
      if (mContext == null)
      {
         return;
      }
      // The dialog is shown only when mContext is an Activity that is not finishing. Otherwise
      // showStep returns with the dialog built but not shown.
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
