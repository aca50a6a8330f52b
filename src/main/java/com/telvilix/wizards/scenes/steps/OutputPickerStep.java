/*
 * Lets the user tick any of four outputs in a multi-choice dialog and stores each as a boolean,
 * output0 to output3, in the wizard JSON. showStep loads the flags from the JSON into
 * mCheckedItems, and the dialog's listener keeps that array in step with the ticks. Previous, Next
 * and Finish copy the array back through updateJsonData before calling the wizard listener. Cancel
 * writes nothing.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to display a wizard step that allows users
 * to select which outputs apply to the scene.
 *
 *
 */
public class OutputPickerStep extends WizardStep
{
   private AlertDialog mAlert;
   /**
    * One flag per output, matched by position to R.array.outputLabels. Its length sets how many
    * JSON keys are read and written.
    */
   final boolean[] mCheckedItems = new boolean[4];


   /**
    * Constructs a new instance of a <code>OutputPickerStep</code> to allow
    * the user to select which outputs apply to a scene.
    *
    * @param context
    * The context in which this step will be visible.
    */
   public OutputPickerStep(Context context)
   {
      super(context);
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

      // Init the checkbox state.
      for (int i = 0; i < mCheckedItems.length; i++)
      {
         // optBoolean gives false for a missing key, so outputs never saved start unticked.
         mCheckedItems[i] = data.optBoolean("output" + i);
      }

      final AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
      dialog.setCancelable(false);
      dialog.setTitle(R.string.dialog_wizard_select_outputs_title);
      dialog.setMultiChoiceItems(R.array.outputLabels,
                                 mCheckedItems,
                                 (DialogInterface dialog1, int which, boolean isChecked) ->
      {
         // which is the tapped row's position, so it indexes mCheckedItems directly.
         mCheckedItems[which] = isChecked;
      });

      if (mIsFirstStep == false)
      {
         dialog.setNegativeButton(R.string.previous_step, (DialogInterface dialog12, int which) ->
         {
            updateJsonData();
            if (mListener != null)
            {
               mListener.showPreviousWizardStep();
            }
            mAlert = null;
         });
      }

      dialog.setNeutralButton(android.R.string.cancel, (DialogInterface dialog13, int which) ->
      {
         mAlert = null;
         if (mListener != null)
         {
            mListener.cancelWizard();
         }
      });

      if (mIsLastStep == true)
      {
         dialog.setPositiveButton(R.string.finish_wizard, (DialogInterface dialog14, int which) ->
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
         dialog.setPositiveButton(R.string.next_step, (DialogInterface dialog15, int which) ->
         {
            updateJsonData();
            if (mListener != null)
            {
               mListener.showNextWizardStep();
            }
            mAlert = null;
         });
      }

      // Apply branding and show the dialog.
      mAlert = dialog.create();
      mAlert.setOnShowListener((DialogInterface dialog16) ->
      {
         Branding.getInstance().applyBranding(mAlert);
      });
      mAlert.show();
   }


   @Override
   protected void updateJsonData()
   {
      final JSONObject data = Wizard.getJsonData();
      try
      {
         for (int i = 0; i < mCheckedItems.length; i++)
         {
            // Every flag is written, false ones included, so unticking an output overwrites an
            // earlier true.
            data.putOpt("output" + i, mCheckedItems[i]);
         }
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
   }
}
