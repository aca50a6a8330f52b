/*
 * Asks whether to push a notification when one scene is triggered, as a single-checkbox dialog
 * titled with the scene's name. The box always starts unchecked, and its listener only records the
 * choice in mSelectedItems; nothing in this class writes it to the shared wizard JSON. The buttons
 * move the wizard the same way as in the zone and Z-Wave pickers.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.enums.helix.PushNoticeOptions;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.Arrays;

public class SceneTriggeredStep extends WizardStep {
    private final String mDeviceId;
    /**
     * Matched against the alt_id column of the scenes table.
     */
    private final int mSceneId;
    private AlertDialog mAlert;
    /**
     * The initial {true} is replaced by an all-false array each time showStep runs.
     */
    private boolean[] mSelectedItems = new boolean[]{true};

    public SceneTriggeredStep(Context pContext, final String pDeviceId, final int pSceneId) {
        super(pContext);
        this.mDeviceId = pDeviceId;
        this.mSceneId = pSceneId;
    }

    @Override
    public void destroyStep() {
        if (this.mAlert != null) {
            this.mAlert.dismiss();
            this.mAlert = null;
        }
    }

    @Override
    public void showStep() {

        // Prepare the scene name.
        String lSceneName = null;
        // Only the first matching row is read, and the cursor is closed either way.
        final Cursor lCursor = this.mContext.getContentResolver().query(HelixScenesTable.CONTENT_URI, new String[]{"scene_name"}, "device_id_fkey = ? AND alt_id = ?", new String[]{this.mDeviceId, String.valueOf(this.mSceneId)}, null);
        if (lCursor != null) {
            if (lCursor.moveToFirst()) {
                lSceneName = lCursor.getString(lCursor.getColumnIndexOrThrow("scene_name"));
            }
            lCursor.close();
        }
        // A missing or empty name falls back to the unknown-scene string formatted with the scene
        // id.
        if (TextUtils.isEmpty(lSceneName)) {
            lSceneName = this.mContext.getString(R.string.unknown_scene, String.valueOf(this.mSceneId));
        }

        Wizard.getJsonData();

        // One fixed option, so lLen is 1 and the dialog shows a single checkbox.
        final PushNoticeOptions[] lOptions = new PushNoticeOptions[]{PushNoticeOptions.SCENE_TRIGGERED};
        final int lLen = lOptions.length;
        final String[] lItems = new String[lLen];
        this.mSelectedItems = new boolean[lLen];
        Arrays.fill(this.mSelectedItems, false);
        for (int i = 0; i < lLen; i++) {
            lItems[i] = this.mContext.getString(lOptions[i].getStringResourceId());
        }

        final AlertDialog.Builder lBuilder = new AlertDialog.Builder(this.mContext);
        // Not cancelable: only the buttons close it.
        lBuilder.setCancelable(false);
        lBuilder.setTitle(this.mContext.getString(R.string.receive_push, lSceneName));
        lBuilder.setMultiChoiceItems(lItems, this.mSelectedItems, (dialog, which, isChecked) -> mSelectedItems[which] = isChecked);
        if (!this.mIsFirstStep) {
            lBuilder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }
                mAlert = null;
            });
        }
        // mAlert is cleared before cancelWizard, so its destroy step does not dismiss this dialog
        // again.
        lBuilder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }
        });
        if (this.mIsLastStep) {

            // When the listener is the Wizard, finishing hands the shared JSON to its complete
            // listener, then destroys every step and clears the data.
            lBuilder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
                if (mListener != null) {
                    mListener.wizardComplete();
                }
                mAlert = null;
            });

        } else {
            lBuilder.setPositiveButton(R.string.next_step, (dialog, which) -> {
                if (mListener != null) {
                    mListener.showNextWizardStep();
                }
                mAlert = null;
            });
        }
        this.mAlert = lBuilder.create();
        this.mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        this.mAlert.show();
    }

}
