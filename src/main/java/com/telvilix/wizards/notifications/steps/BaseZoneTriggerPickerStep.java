/*
 * Shows one zone's push-notification choices as a checkbox dialog and keeps the wizard's shared
 * "statuses" array in step with the boxes. Subclasses fill mPushOptions in configurePushOptions;
 * showStep reads the zone's name, resets each option's attached status, checks boxes from the
 * saved statuses and opens a non-cancelable dialog. Each toggle calls updateJsonData, which
 * rebuilds the array from the options, and the buttons move the wizard back, forward, to
 * completion or to cancellation.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.PushNoticeOptions;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class BaseZoneTriggerPickerStep extends WizardStep {
    private final String mDeviceId;
    private final DeviceType mDeviceType;
    /**
     * Package-private so subclasses can assign it; its order is the order of the dialog items and
     * of mSelectedItems.
     */
    PushNoticeOptions[] mPushOptions;
    private final int mZoneIndex;
    private AlertDialog mAlert;
    private boolean[] mSelectedItems;
    private JSONArray mZoneStatuses;

    BaseZoneTriggerPickerStep(Context pContext, final String pDeviceId, final int pZoneIndex) {
        super(pContext);
        this.mDeviceId = pDeviceId;
        this.mDeviceType = DeviceType.determineDeviceType(this.mDeviceId);
        this.mZoneIndex = pZoneIndex;
        // Runs inside the base constructor, before subclass field initializers, so
        // configurePushOptions must not depend on subclass instance fields.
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
        // inside its try and leaves every box unchecked.
        this.mZoneStatuses = Wizard.getJsonData().optJSONArray("statuses");

        // Prepare the zone name.
        String lZoneName = null;
        final Cursor lCursor = this.mContext.getContentResolver().query(HelixZonesTable.CONTENT_URI, new String[]{"name"}, "device_id_fkey = ? AND zone_index = ?", new String[]{this.mDeviceId, String.valueOf(this.mZoneIndex)}, null);
        if (lCursor != null) {
            if (lCursor.moveToFirst()) {
                lZoneName = lCursor.getString(lCursor.getColumnIndexOrThrow("name"));
            }
            lCursor.close();
        }
        if (this.mDeviceType == DeviceType.SIMON_CONNECT) {
            lZoneName = ZoneTextToken.getZoneName(this.mContext, lZoneName);
        }
        // A missing or empty name falls back to the unknown-zone string formatted with the zone
        // index, e.g. "5" for zone 5.
        if (TextUtils.isEmpty(lZoneName)) {
            lZoneName = this.mContext.getString(R.string.unknown_zone, String.valueOf(this.mZoneIndex));
        }

        final int lLen = this.mPushOptions.length;
        final String[] lItems = new String[lLen];
        this.mSelectedItems = new boolean[lLen];
        Arrays.fill(this.mSelectedItems, false);
        for (int i = 0; i < lLen; i++) {
            lItems[i] = this.mContext.getString(this.mPushOptions[i].getStringResourceId());
        }

        // A saved status matches every option whose Boolean value equals its "on" flag. A match
        // takes the saved pushEnabled and keeps the status object, so updateJsonData rewrites it
        // instead of adding a new one. An option no status matches holds none, whatever an
        // earlier wizard left in it.
        for (final PushNoticeOptions lOption : this.mPushOptions) {
            lOption.setJSONObject(null);
        }
        try { // pre-populate based on saved statuses.
            // A non-object entry gives a null status and a non-Boolean option value fails the
            // cast; either throws, and the catch stops the loop, keeping the matches made so far.
            for (int i = 0; i < this.mZoneStatuses.length(); i++) {
                final JSONObject lStatus = this.mZoneStatuses.optJSONObject(i);
                final boolean lPushEnabled = lStatus.optBoolean("pushEnabled");
                final boolean lState = lStatus.optBoolean("on");

                for (int j = 0; j < this.mPushOptions.length; j++) {
                    final PushNoticeOptions lOption = this.mPushOptions[j];
                    final boolean lOptionState = (Boolean) lOption.getValue();
                    // Example: a status {on: false, pushEnabled: true} checks every option whose
                    // value is false; a later matching status overrides an earlier one.
                    if ((lState && lOptionState) || (!lState && !lOptionState)) {
                        this.mSelectedItems[j] = lPushEnabled;
                        lOption.setJSONObject(lStatus);
                    }
                }
            }
        } catch (final Exception pE) {
            pE.printStackTrace();
        }

        final AlertDialog.Builder lBuilder = new AlertDialog.Builder(this.mContext);
        // Back presses and outside touches cannot close the dialog, so it ends only through its
        // buttons.
        lBuilder.setCancelable(false);
        lBuilder.setTitle(this.mContext.getString(R.string.receive_push, lZoneName));
        // Rebuilding the JSON on each toggle keeps the shared data current whichever button is
        // pressed next.
        lBuilder.setMultiChoiceItems(lItems, this.mSelectedItems, (dialog, which, isChecked) -> {
            mSelectedItems[which] = isChecked;

            // Update our JSON array.
            updateJsonData();
        });
        if (!this.mIsFirstStep) {
            lBuilder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }
                mAlert = null;
            });
        }
        lBuilder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            // Cleared before cancelWizard, whose destroy calls destroyStep on every step, so this
            // dialog, already closing from the button click, is not dismissed again.
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }
        });
        if (this.mIsLastStep) {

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
            // A fresh array each time: statuses that matched no option are dropped, and the
            // options' order sets the new order.
            this.mZoneStatuses = new JSONArray();
            for (int i = 0; i < this.mPushOptions.length; i++) {
                final PushNoticeOptions lOption = this.mPushOptions[i];

                // If we have an existing status, update that - otherwise add a new one.
                JSONObject lStatus = lOption.getJSONObject();

                // An option holding a saved status keeps it even when unchecked, written with
                // pushEnabled false; an unchecked option with none is left out.
                if (lStatus == null) {
                    if (this.mSelectedItems[i]) { // Only save object if it is selected.
                        lStatus = new JSONObject();
                    } else {
                        continue;
                    }
                }

                lStatus.put("name", lOption.getJsonString());
                lStatus.put("on", lOption.getValue());
                lStatus.put("pushEnabled", this.mSelectedItems[i]);
                this.mZoneStatuses.put(lStatus);
            }
            // Replaces the previous statuses array in the shared data.
            lJson.put("statuses", this.mZoneStatuses);
        } catch (final Exception pE) {
            pE.printStackTrace();
        }

    }

    abstract void configurePushOptions();

}
