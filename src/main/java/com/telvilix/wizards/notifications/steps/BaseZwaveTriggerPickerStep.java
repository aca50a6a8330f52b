/*
 * Runs the same checkbox flow as the zone picker, for one Z-Wave device: showStep names the device
 * from friendly_name, marks boxes from the saved statuses and opens a non-cancelable dialog, and
 * each toggle rebuilds the shared "statuses" array through updateJsonData. Options are matched to
 * statuses by comparing "on" as a String rather than a Boolean. Subclasses supply mPushOptions
 * from configurePushOptions, which runs in the base constructor before their own fields are
 * initialized.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.helix.PushNoticeOptions;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class BaseZwaveTriggerPickerStep extends WizardStep {
    private final String mDeviceId;
    /**
     * Matched against the _id column of the Z-Wave devices table.
     */
    private final int mNodeId;
    PushNoticeOptions[] mPushOptions;
    private AlertDialog mAlert;
    private boolean[] mSelectedItems;
    private JSONArray mDeviceStatuses;

    BaseZwaveTriggerPickerStep(final Context pContext, final String pDeviceId, final int pNodeId) {
        super(pContext);
        this.mDeviceId = pDeviceId;
        this.mNodeId = pNodeId;
        this.configurePushOptions();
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

        // Null when the shared data has no statuses array; the loop below then throws on length()
        // and the catch leaves every box unchecked.
        this.mDeviceStatuses = Wizard.getJsonData().optJSONArray("statuses");

        // Prepare the device name.
        String lDeviceName = null;
        final Cursor lCursor = this.mContext.getContentResolver().query(ZWaveDevicesTable.CONTENT_URI, new String[]{"friendly_name"}, "device_id_fkey = ? AND _id = ?", new String[]{this.mDeviceId, String.valueOf(this.mNodeId)}, null);
        if (lCursor != null) {
            if (lCursor.moveToFirst()) {
                lDeviceName = lCursor.getString(lCursor.getColumnIndexOrThrow("friendly_name"));
            }
            lCursor.close();
        }
        // A missing or empty name falls back to the unknown-device string formatted with the node
        // id.
        if (TextUtils.isEmpty(lDeviceName)) {
            lDeviceName = this.mContext.getString(R.string.unknown_device, String.valueOf(this.mNodeId));
        }

        final int lLen = this.mPushOptions.length;
        final String[] lItems = new String[lLen];
        this.mSelectedItems = new boolean[lLen];
        Arrays.fill(this.mSelectedItems, false);
        for (int i = 0; i < lLen; i++) {
            lItems[i] = this.mContext.getString(this.mPushOptions[i].getStringResourceId());
        }
        // Each option's attached status is cleared first, so a status object attached by an
        // earlier showStep is reused only if it matches again.
        for (final PushNoticeOptions lOption : this.mPushOptions) {
            lOption.setJSONObject(null);
        }

        try { // pre-populate based on saved statuses.
            for (int i = 0; i < this.mDeviceStatuses.length(); i++) {
                final JSONObject lStatus = this.mDeviceStatuses.optJSONObject(i);
                final boolean lPushEnabled = lStatus.optBoolean("pushEnabled");
                // Values are compared as strings, so a status matches every option whose String
                // value equals its "on"; a later match overrides an earlier one.
                final String lState = lStatus.optString("on");

                for (int j = 0; j < this.mPushOptions.length; j++) {
                    final PushNoticeOptions lOption = this.mPushOptions[j];
                    // Option values are cast to String; a non-String value throws, and the catch
                    // ends pre-population with the matches made so far.
                    if (lState.equals((String) lOption.getValue())) {
                        this.mSelectedItems[j] = lPushEnabled;
                        lOption.setJSONObject(lStatus);
                    }
                }
            }
        } catch (final Exception pE) {
            pE.printStackTrace();
        }

        final AlertDialog.Builder lBuilder = new AlertDialog.Builder(this.mContext);
        // Not cancelable, so only the buttons close the dialog.
        lBuilder.setCancelable(false);
        lBuilder.setTitle(this.mContext.getString(R.string.receive_push, lDeviceName));
        lBuilder.setMultiChoiceItems(lItems, this.mSelectedItems, (dialog, which, isChecked) -> {
            mSelectedItems[which] = isChecked;

            // Update our JSON array.
            updateJsonData();
        });
        // Hidden on the first step, so the wizard index cannot drop below zero.
        if (!this.mIsFirstStep) {
            lBuilder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }
                mAlert = null;
            });
        }
        lBuilder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            // Cleared first, so cancelWizard's destroy does not dismiss this already-closing
            // dialog a second time.
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }
        });
        if (this.mIsLastStep) {

            // On the last step the positive button finishes; wizardComplete hands the shared JSON
            // to the listener and then tears the wizard down.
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

    @Override
    public void updateJsonData() {
        try {
            final JSONObject lJson = Wizard.getJsonData();
            // Rebuilt from the options alone; statuses that match no option are not carried over.
            this.mDeviceStatuses = new JSONArray();
            for (int i = 0; i < this.mPushOptions.length; i++) {
                final PushNoticeOptions lOption = this.mPushOptions[i];

                // If we have an existing status, update that - otherwise add a new one.
                JSONObject lStatus = lOption.getJSONObject();

                // A new object is made only for a checked option; an option with a saved status is
                // always written back, with pushEnabled following its box.
                if (lStatus == null) {
                    if (this.mSelectedItems[i]) {
                        lStatus = new JSONObject();
                    } else {
                        continue;
                    }
                }

                lStatus.put("name", lOption.getJsonString());
                lStatus.put("on", lOption.getValue());
                lStatus.put("pushEnabled", this.mSelectedItems[i]);
                this.mDeviceStatuses.put(lStatus);
            }
            // Overwrites the "statuses" key of the shared object.
            lJson.put("statuses", this.mDeviceStatuses);
        } catch (final Exception pE) {
            pE.printStackTrace();
        }

    }

    abstract void configurePushOptions();

}
