/*
 * Shows a dialog that cannot be cancelled by tapping outside it, listing one device's zones plus a
 * trailing "any zone" entry; the zones can be narrowed to certain device types. The zone index of
 * the chosen entry is written into the wizard's shared JSON under "zoneNumber". showStep queries
 * the zones and keeps the cursor open, so that updateJsonData can turn the selected list position
 * back into a zone_index. The dialog buttons save where needed, notify the listener and close the
 * cursor through destroyStep. For SIMON_CONNECT devices, zone names are translated through
 * ZoneTextToken before display.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZonePickerStep extends WizardStep {
    private AlertDialog mAlert;
    private Cursor mCursor;
    private Button mButton;
    private final String mDeviceId;
    /**
     * Substrings matched against the zone's device_type column; when null or empty, no selection
     * text is passed.
     */
    private final String[] mDeviceTypes;
    /**
     * Derived once from the device id; it decides whether zone names are translated for display.
     */
    private final DeviceType mDeviceType;
    /**
     * List position of the chosen entry: -1 means none, 0 to count-1 are cursor rows, and count is
     * the trailing "any zone" entry.
     */
    private int mSelectedItem = -1;

    public ZonePickerStep(Context context, String deviceId, String[] deviceTypes) {
        super(context);
        mDeviceId = deviceId;
        mDeviceType = DeviceType.determineDeviceType(mDeviceId);
        mDeviceTypes = deviceTypes;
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

    @Override
    public void showStep() {
        List<CharSequence> list = new ArrayList<>();

        String[] projection = new String[]{"zone_index", "name"};
        String sortOrder = "name";
        ContentResolver cr = mContext.getContentResolver();
        StringBuilder selections = new StringBuilder();
        // Joins one LIKE clause per type with OR. For example, types "motion" and "door" give
        // device_type LIKE '%motion%' OR device_type LIKE '%door%'.
        if (mDeviceTypes != null && mDeviceTypes.length > 0) {
            for (int x = 0; x < mDeviceTypes.length; x++) {
                String zoneType = mDeviceTypes[x];
                if (x > 0)
                    selections.append(" OR ");
                selections.append("device_type").append(" LIKE '%").append(zoneType).append("%'");
            }
        }
        // The device id goes into the URI path rather than into a selection argument. Sorting by
        // name keeps list positions in line with cursor positions for updateJsonData.
        mCursor = cr.query(Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId), projection,
                selections.toString(), null, sortOrder);
        if (mCursor != null) {
            JSONObject rootJson = Wizard.getJsonData();
            // Add each zone to the list, preselecting the previously chosen one.
            if (mCursor.moveToFirst()) {
                // Falls back to -1 when nothing was stored, so no row matches.
                int selectedZoneNumber = rootJson.optInt("zoneNumber", -1);
                do {
                    int zoneNumber = mCursor.getInt(mCursor.getColumnIndexOrThrow("zone_index"));
                    if (zoneNumber == selectedZoneNumber)
                        mSelectedItem = mCursor.getPosition();
                    String zoneName = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));
                    if (mDeviceType == DeviceType.SIMON_CONNECT) {
                        // Only the displayed text is translated; the stored name in the row is
                        // left unchanged.
                        zoneName = ZoneTextToken.getZoneName(mContext, zoneName);
                    }
                    list.add(zoneName);
                } while (mCursor.moveToNext());

                if (mCursor.getCount() == 1) {
                    // A lone zone is preselected, so the positive button is enabled as soon as the
                    // dialog shows.
                    mSelectedItem = 0;
                }
                // A stored "any zone" (255) selects that entry, which follows the rows.
                if (selectedZoneNumber == 255) {
                    // This runs after the single-row rule and overrides it; with two zones, for
                    // example, position 2 is chosen.
                    mSelectedItem = mCursor.getCount();
                }
            }
            // Appended whether or not the query returned rows.
            list.add(mContext.getString(R.string.any_zone));

            final CharSequence[] items = new CharSequence[list.size()];
            list.toArray(items);

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // Any click enables the positive button, because an entry is then chosen.
            builder.setSingleChoiceItems(items, mSelectedItem, (dialog, which) -> {
                mSelectedItem = which;
                mButton.setEnabled(true);
            });
            builder.setCancelable(false);
            builder.setTitle(R.string.dialog_wizard_select_security_zone_title);
            if (!mIsFirstStep) {
                builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                    // Saves the choice before going back, so it can be preselected when this step
                    // is shown again.
                    updateJsonData();
                    if (mListener != null)
                        mListener.showPreviousWizardStep();
                    mAlert = null;
                    destroyStep();
                });
            }

            // Cancel writes nothing to the JSON.
            builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
                mAlert = null;
                if (mListener != null)
                    mListener.cancelWizard();
                destroyStep();
            });

            if (mIsLastStep) {
                builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
                    updateJsonData();
                    if (mListener != null)
                        mListener.wizardComplete();
                    mAlert = null;
                    destroyStep();
                });
            }
            else {
                builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
                    updateJsonData();
                    if (mListener != null)
                        mListener.showNextWizardStep();
                    mAlert = null;
                    destroyStep();
                });
            }

            mAlert = builder.create();
            // The positive button starts disabled when nothing is preselected; it and the branding
            // need the views that exist only after show.
            mAlert.setOnShowListener(alertDialog -> {
                mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
                mButton.setEnabled(mSelectedItem != -1);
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
                // A row position stores that row's zone_index. The position equal to the row count
                // stores 255. -1 matches neither, so nothing is written.
                if (mCursor.moveToPosition(mSelectedItem)) {
                    json.putOpt("zoneNumber", mCursor.getInt(mCursor.getColumnIndexOrThrow("zone_index")));
                }
                else if (mSelectedItem == mCursor.getCount()) {
                    // The "any zone" option was selected.
                    json.putOpt("zoneNumber", 255);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
