package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixMobileDevicesTable;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to display a wizard step that allows users
 * to select which helipad or helitouch applies to the scene.
 *
 */
public class MobileDevicePickerStep extends WizardStep
{
   /**
    * ID of the panel whose mobile devices are listed, bound to device_id_fkey in the query.
    */
   private final String mDeviceId;
   private final String mDeviceType;

   /**
    * Dialog position of the choice, or -1 for none. Positions 0 to count-1 are cursor rows and
    * position count is "Any".
    */
   private int mSelectedItem = -1;
   private Button mButton;
   private AlertDialog mAlert;
   /**
    * Stays open after showStep so updateJsonData can map the chosen position back to a row;
    * destroyStep closes it.
    */
   private Cursor mCursor;


   /**
    * Constructs a new instance of a <code>MobileDevicePickerStep</code> to allow
    * the user to select a helipad or helitouch.
    *
    * @param context
    * The context in which this step will be visible.
    *
    * @param deviceId
    * The ID of the panel with which the step is associated.
    *
    * @param deviceType A string denoting which device type applies to this step.
    * This string should be one of the following:
    * <table>
    *   <tr><td>helipad</td><td>Show only helipads and "any helipad".</td></tr>
    *   <tr><td>helitouch</td><td>Show only helitouches and "any helitouch".</td></tr>
    * </table>
    */
   public MobileDevicePickerStep(Context context, String deviceId, String deviceType)
   {
      super(context);
      mDeviceId = deviceId;
      mDeviceType = deviceType;
   }


   @Override
   protected void updateJsonData()
   {
      final JSONObject data = Wizard.getJsonData();
      try
      {
         // With no cursor, showStep returned before building the dialog, so there is nothing to
         // store.
         if (mCursor != null)
         {
            // Store the index of the selected device, or 255 for "Any".
            if (mCursor.moveToPosition(mSelectedItem))
            {
               String indexColumn = "mob_dev_index";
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
      // Init the list of devices to display.
      final ArrayList<String> devices = new ArrayList<String>();

      // LIKE with %type% matches any device type containing mDeviceType, not only an exact match.
      String whereClause = "device_id_fkey = ? AND mob_dev_type LIKE ?";

      mCursor = mContext.getContentResolver().query(HelixMobileDevicesTable.CONTENT_URI,
                                                            new String[] { "mob_dev_index",
                                                                           "mob_dev_name",
                                                                           BaseColumns._ID,
                                                            },
                                                            whereClause,
                                                            new String[] { mDeviceId, "%" + mDeviceType + "%" },
                                                            "mob_dev_name");
      if (mCursor == null)
      {
         return;
      }

      final JSONObject data = Wizard.getJsonData();
      if (mCursor.moveToFirst() == true)
      {
         int index;
         // Holds the stored device index (255 for "Any"), or -1 when nothing is stored.
         int selectedIndex = data.optInt("number", -1);
         do
         {
            index = mCursor.getInt(mCursor.getColumnIndexOrThrow("mob_dev_index"));

            if (index == selectedIndex)
            {
               mSelectedItem = mCursor.getPosition();
            }

            devices.add(mCursor.getString(mCursor.getColumnIndexOrThrow("mob_dev_name")));

         } while(mCursor.moveToNext() == true);

         // A lone device is chosen even if the stored number matched nothing.
         if (mCursor.getCount() == 1)
         {
            // Automatically select this mobile device.
            mSelectedItem = 0;
         }
      }

      // A stored "Any" selects the "any" option, which follows the cursor rows.
      if (data.optInt("number", -1) == 255)
      {
         mSelectedItem = mCursor.getCount();
      }

      // Add the "any" option.
      devices.add(mContext.getString(R.string.keyfob_any));

      // Show the list of mobile devices from which to choose.
      final CharSequence[] array = new CharSequence[devices.size()];
      devices.toArray(array);

      AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
      dialog.setSingleChoiceItems(array, mSelectedItem, (DialogInterface dialog1, int which) ->
      {
         mSelectedItem = which;
         mButton.setEnabled(true);
      });

      // The dialog can only close through its buttons, so every exit goes through a listener
      // below.
      dialog.setCancelable(false);

      // Any other device type leaves the dialog without a title.
      if(mDeviceType.equalsIgnoreCase("helipad"))
      {
         dialog.setTitle(R.string.dialog_wizard_select_a_helipad_title);
      }
      else if(mDeviceType.equalsIgnoreCase("helitouch"))
      {
         dialog.setTitle(R.string.dialog_wizard_select_a_helitouch_title);
      }

      if (mIsFirstStep == false)
      {
         dialog.setNegativeButton(R.string.previous_step, (DialogInterface dialog1, int which) ->
         {
            // Saved before going back so the choice is restored if the step is shown again.
            updateJsonData();
            if (mListener != null)
            {
               mListener.showPreviousWizardStep();
            }
            // Cleared first so destroyStep skips dismiss on the closing dialog but still closes
            // the cursor.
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
         // Stays disabled until a choice exists.
         mButton.setEnabled((mSelectedItem != -1));

         // Apply the branding.
         Branding.getInstance().applyBranding(mAlert);
      });
      mAlert.show();
   }
}
