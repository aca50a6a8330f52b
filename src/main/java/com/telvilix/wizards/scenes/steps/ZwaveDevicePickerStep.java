/*
 * Shows a dialog that cannot be cancelled by tapping outside it, listing the Z-Wave devices stored
 * for one device, optionally narrowed by type substrings and an extra selection clause. The chosen
 * device's row id is stored under "nodeId" in the wizard's shared JSON, and "endpoint" is
 * sometimes stored as well. When the selected device reports multi-channel endpoints, an owned
 * ZwaveEndpointPickerStep is inserted into the wizard right after this step and given the channel
 * count; otherwise it is removed. The positive button's label switches between next and finish to
 * match. A trailing "any device" entry appears only when the step is used as a trigger. The cursor
 * stays open from showStep to destroyStep, so selected positions can be mapped back to rows.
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
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZwaveDevicePickerStep extends WizardStep {
    private AlertDialog mAlert;
    private Cursor mCursor;
    private Button mButton;
    private final String mDeviceId;
    /**
     * When true, an "any device" entry follows the rows, and a stored nodeId of 255 preselects it.
     */
    private final boolean mIsTrigger;
    private final String[] mDeviceTypes;
    /**
     * One instance is reused across selections, so each add or remove on the wizard refers to the
     * same step.
     */
    private final ZwaveEndpointPickerStep mEndpointStep;
    private int mSelectedItem = -1;
    /**
     * Endpoint count of the selected device, 0 when none is reported; written by getChannelCount.
     */
    private int mChannelCount;
    /**
     * Raw selection text added with AND in parentheses; it must be set through setAdditionalFilter
     * before showStep builds the query.
     */
    private String mFilter;

    public ZwaveDevicePickerStep(Context context, String deviceId, String[] deviceTypes, boolean isTrigger) {
        super(context);
        mDeviceId = deviceId;
        mDeviceTypes = deviceTypes;
        mIsTrigger = isTrigger;
        // Created up front, but added to the wizard only once a device with endpoints is selected.
        mEndpointStep = new ZwaveEndpointPickerStep(context);
    }

    @Override
    public void destroyStep() {
        // Button handlers set mAlert to null before calling this, so from there only the cursor is
        // closed.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        if (mCursor != null) {
            mCursor.close();
        }
    }

    /**
     * Reads static_state_data of the selected row as JSON and takes
     * multiChannelEndPointReport.individualEndPoints; for example, a report with
     * individualEndPoints 3 gives 3. An empty column is parsed as an empty object. A missing
     * report or key, a parse failure, or a position outside the rows (such as the any-device
     * entry) leaves 0. The count is passed to the endpoint step in every case.
     */
    private void getChannelCount() {
        mChannelCount = 0;
        if (mCursor.moveToPosition(mSelectedItem)) {
            String data = mCursor.getString(mCursor.getColumnIndexOrThrow("static_state_data"));
            if (TextUtils.isEmpty(data))
                data = "{}";

            try {
                JSONObject json = new JSONObject(data);
                json = json.optJSONObject("multiChannelEndPointReport");
                if (json != null) {
                    mChannelCount = json.optInt("individualEndPoints");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        mEndpointStep.setChannelCount(mChannelCount);
    }

    /**
     * Builds a fallback label from the lowercased, concatenated type strings by testing substrings
     * in a fixed order. "barrier" is tested before "thermostat", and "switchmulti" before the
     * broader "switch", so a multilevel switch gets the dimmer label rather than the light label.
     */
    private String getDefaultName(String genericType, String specificType, String commandClassData) {
        int knownType = 0;
        String name;

        String types = genericType + specificType + commandClassData;
        if (!TextUtils.isEmpty(types)) {
            types = types.toLowerCase();
            if (types.contains("barrier")) {
                knownType = 1;
            }
            else if (types.contains("thermostat")) {
                knownType = 5;
            }
            else if (types.contains("switchmulti")) {
                knownType = 2;
            }
            else if (types.contains("switch")) {
                knownType = 3;
            }
            else if (types.contains("sensor")) {
                knownType = 6;
            }
            else if (types.contains("lock")) {
                knownType = 4;
            }
        }

        // Maps the code chosen above to a string resource; anything without a case of its own gets
        // the unknown-type label.
        switch (knownType) {
            default:
                name = mContext.getString(R.string.unknown_type);
                break;
            case 1:
                name = mContext.getString(R.string.door_controller);
                break;
            case 2:
                name = mContext.getString(R.string.dimmer);
                break;
            case 3:
                name = mContext.getString(R.string.light);
                break;
            case 4:
                name = mContext.getString(R.string.lock);
                break;
            case 5:
                name = mContext.getString(R.string.thermostat);
                break;
        }

        return name;
    }

    public void setAdditionalFilter(String filter) {
        // Written into the selection as it stands, inside parentheses, when showStep next builds
        // the query.
        mFilter = filter;
    }

    /**
     * True when the selected device reports at least one endpoint, meaning the endpoint step must
     * follow this one.
     */
    private boolean showEndpointPicker() {
        return mChannelCount > 0;
    }

    @Override
    public void showStep() {
        Wizard wizard = getWizard();
        // This step's position in the wizard, captured once per showStep; the endpoint step is
        // inserted at the position after it.
        int currentIndex = wizard.getWizardStepIndex(this);
        List<CharSequence> list = new ArrayList<>();

        String[] projection = new String[]{
                "_id",
                "friendly_name",
                "generic_type",
                "specific_type",
                "command_data",
                "static_state_data"
        };
        String sortOrder = "friendly_name";
        ContentResolver cr = mContext.getContentResolver();
        StringBuilder selection = new StringBuilder();
        // The device id is the only bound argument; the type substrings and the extra filter are
        // written into the selection text.
        selection.append("device_id_fkey").append(" = ?");
        // Each type adds a three-way OR over generic_type, specific_type and command_data. For
        // example, "lock" gives device_id_fkey = ? AND (generic_type LIKE '%lock%' OR
        // specific_type LIKE '%lock%' OR command_data LIKE '%lock%'). All the ORs share one
        // parenthesised group, so they stay under the device-id condition.
        if (mDeviceTypes != null && mDeviceTypes.length > 0) {
            selection.append(" AND (");
            for (int x = 0; x < mDeviceTypes.length; x++) {
                String type = mDeviceTypes[x];
                if (x > 0)
                    selection.append(" OR ");
                selection.append("generic_type").append(" LIKE '%").append(type).append("%'");
                selection.append(" OR ");
                selection.append("specific_type").append(" LIKE '%").append(type).append("%'");
                selection.append(" OR ");
                selection.append("command_data").append(" LIKE '%").append(type).append("%'");
            }
            selection.append(")");
        }
        if (!TextUtils.isEmpty(mFilter)) {
            selection.append(" AND (");
            selection.append(mFilter);
            selection.append(")");
        }
        mCursor = cr.query(ZWaveDevicesTable.CONTENT_URI, projection, selection.toString(), new String[]{mDeviceId}, sortOrder);
        if (mCursor != null) {
            JSONObject rootJson = Wizard.getJsonData();
            // Add each device to the list, preselecting the previously chosen one.
            if (mCursor.moveToFirst()) {
                // Falls back to -1 when nothing was stored, so no row matches.
                int selectedNodeId = rootJson.optInt("nodeId", -1);
                do {
                    int nodeId = mCursor.getInt(mCursor.getColumnIndexOrThrow("_id"));
                    if (nodeId == selectedNodeId)
                        mSelectedItem = mCursor.getPosition();
                    String name = mCursor.getString(mCursor.getColumnIndexOrThrow("friendly_name"));
                    if (TextUtils.isEmpty(name)) {
                        String genericType = mCursor.getString(mCursor.getColumnIndexOrThrow("generic_type"));
                        String specificType = mCursor.getString(mCursor.getColumnIndexOrThrow("specific_type"));
                        String commandClasses = mCursor.getString(mCursor.getColumnIndexOrThrow("command_data"));
                        // A device without a friendly name is labelled by type plus its row id;
                        // for example, a lock with id 7 shows the lock label followed by " 7".
                        name = getDefaultName(genericType, specificType, commandClasses) + " " + nodeId;
                    }
                    list.add(name);
                } while (mCursor.moveToNext());

                if (mCursor.getCount() == 1) {
                    // A lone device is preselected, so the show listener evaluates its endpoints
                    // and enables the positive button at once.
                    mSelectedItem = 0;
                }
                // A stored "any device" (255) selects that entry, which follows the rows.
                if (mIsTrigger && selectedNodeId == 255) {
                    mSelectedItem = mCursor.getCount();
                }
            }

            // Without this entry, the last list position is simply the last device, and
            // updateJsonData's any-device branch can only match when nothing is chosen and there
            // are no rows.
            if (mIsTrigger) {
                list.add(mContext.getString(R.string.any_zwave_device));
            }

            final CharSequence[] items = new CharSequence[list.size()];
            list.toArray(items);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setSingleChoiceItems(items, mSelectedItem, (dialog, which) -> {
                // Any endpoint stored for the previous device is dropped before the new device is
                // evaluated.
                rootJson.remove("endpoint");
                mSelectedItem = which;
                mButton.setEnabled(true);
                getChannelCount();
                // With endpoints, the endpoint step is inserted after this one and the button
                // reads next, even if this step was flagged last. Without endpoints, the endpoint
                // step is removed and the label follows mIsLastStep.
                if (showEndpointPicker()) {
                    wizard.addWizardStep(currentIndex + 1, mEndpointStep);
                    mButton.setText(R.string.next_step);
                }
                else {
                    wizard.removeWizardStep(mEndpointStep);
                    if (mIsLastStep) {
                        mButton.setText(R.string.finish_wizard);
                    }
                    else {
                        mButton.setText(R.string.next_step);
                    }
                }
            });
            builder.setCancelable(false);
            builder.setTitle(R.string.dialog_wizard_select_zwave_device_title);
            if (!mIsFirstStep) {
                builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                    updateJsonData();
                    if (mListener != null)
                        mListener.showPreviousWizardStep();
                    mAlert = null;
                    destroyStep();
                });
            }

            builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
                mAlert = null;
                if (mListener != null)
                    mListener.cancelWizard();
                destroyStep();
            });

            // The label is set once the dialog is shown, depending on whether an endpoint step follows.
            builder.setPositiveButton("    ", (dialog, which) -> {
                // Finish or next is decided by mIsLastStep when the button is clicked, not when
                // the dialog was built.
                updateJsonData();
                if (mListener != null) {
                    if (mIsLastStep)
                        mListener.wizardComplete();
                    else
                        mListener.showNextWizardStep();
                }
                mAlert = null;
                destroyStep();
            });

            mAlert = builder.create();
            mAlert.setOnShowListener(alertDialog -> {
                mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
                mButton.setEnabled(mSelectedItem != -1);
                // A preselected device, whether from stored JSON or a single row, gets the same
                // endpoint handling as a click, so the wizard and the label are right before any
                // interaction.
                if (mSelectedItem > -1) {
                    getChannelCount();
                    if (showEndpointPicker()) {
                        wizard.addWizardStep(currentIndex + 1, mEndpointStep);
                        mButton.setText(R.string.next_step);
                    }
                    else {
                        wizard.removeWizardStep(mEndpointStep);
                        if (mIsLastStep) {
                            mButton.setText(R.string.finish_wizard);
                        }
                        else {
                            mButton.setText(R.string.next_step);
                        }
                    }
                }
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
                // A row position stores its _id as nodeId. It also stores endpoint 0, but only
                // when the device reported no endpoints; otherwise no endpoint is written here.
                // The position equal to the row count stores 255 for both keys, and -1 writes
                // nothing.
                if (mCursor.moveToPosition(mSelectedItem)) {
                    json.putOpt("nodeId", mCursor.getInt(mCursor.getColumnIndexOrThrow("_id")));
                    if (mChannelCount == 0)
                        json.putOpt("endpoint", 0);
                }
                else if (mSelectedItem == mCursor.getCount()) {
                    // The "any device" option was selected.
                    json.putOpt("nodeId", 255);
                    json.put("endpoint", 255);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
