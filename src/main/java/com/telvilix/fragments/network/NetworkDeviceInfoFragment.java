/*
 * A dialog that shows and edits one stored network device, chosen by row id. Before the dialog is
 * shown, the caller passes that id to setRowId. onCreateDialog builds the Save/Cancel/Delete
 * dialog. onViewCreated then queries the row, using the MAC table below Android R and the IP table
 * from R, fills the edit boxes and registers this fragment as their TextWatcher. afterTextChanged
 * turns Save on only when something has changed. Save and the confirmed Delete each write to the
 * ContentResolver on a new background thread, using the same SDK-based table choice as the query.
 */
package com.telvilix.fragments.network;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.IPDevicesTable;
import com.telvilix.content.MACDevicesTable;
import com.telvilix.network.local.lan.NetworkScanner;

import java.util.Date;

public class NetworkDeviceInfoFragment extends DialogFragment
        implements TextWatcher {
    private static final String TAG = "NetworkDeviceInfoFragment";

    /**
     * Held as a field so the show listener can reach its buttons and onViewCreated can attach the
     * inflated view.
     */
    private AlertDialog mAlertDialog;
    private EditText    mDescriptionBox, mIpAddressBox, mLocationBox, mMacAddressBox, mManufacturerBox, mNameBox;
    private Button      mSave;
    private ContentResolver mResolver;
    /**
     * Defaults to 0 until setRowId is called; it must be set before onViewCreated, which queries
     * with it.
     */
    private long        mRowId;
    /**
     * Values loaded from the cursor, used as the baseline that afterTextChanged compares the boxes
     * against.
     */
    private String      mDescription, mIpAddress, mLocation, mMacAddress, mManufacturer, mName;

    @Override
    public void afterTextChanged(Editable editable) {
        // An empty MAC box disables Save whatever else changed, which is why updateDetails can
        // rely on a MAC being present. Otherwise the first box that differs from its loaded value
        // enables Save. For example, loaded name "Printer" typed as "Printer2" enables it, and
        // typing back to "Printer" with every other box unchanged disables it again.
        if (TextUtils.isEmpty(mMacAddressBox.getText().toString())) {
            mSave.setEnabled(false);
        } else if (!mNameBox.getText().toString().equals(mName)) {
            mSave.setEnabled(true);
        } else if (!mDescriptionBox.getText().toString().equals(mDescription)) {
            mSave.setEnabled(true);
        } else if (!mIpAddressBox.getText().toString().equals(mIpAddress)) {
            mSave.setEnabled(true);
        } else if (!mLocationBox.getText().toString().equals(mLocation)) {
            mSave.setEnabled(true);
        } else if (!mMacAddressBox.getText().toString().equals(mMacAddress)) {
            mSave.setEnabled(true);
        } else if (!mManufacturerBox.getText().toString().equals(mManufacturer)) {
            mSave.setEnabled(true);
        } else {
            mSave.setEnabled(false);
        }
    }

    /**
     * Only afterTextChanged does any work; this callback and onTextChanged exist because
     * TextWatcher requires them.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    private void deleteDevice() {
        // Both deletes run off the main thread because ContentResolver calls may block. The row
        // id belongs to the table the list reads from; from Android R the MAC row is keyed by the
        // MAC read as a hex number.
        new Thread() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    mResolver.delete(Uri.withAppendedPath(MACDevicesTable.CONTENT_URI, String.valueOf(mRowId)), null, null);
                } else {
                    if (!TextUtils.isEmpty(mMacAddress)) {
                        try {
                            // The colons are stripped and the rest is parsed as base 16, so
                            // "00:00:00:00:01:0f" becomes 271; a 12-digit MAC fits in a long. If
                            // parsing fails, only the MAC delete is skipped and the IP row below
                            // is still removed.
                            long macId = Long.parseLong(mMacAddress.replace(":", ""), 16);
                            mResolver.delete(Uri.withAppendedPath(MACDevicesTable.CONTENT_URI, String.valueOf(macId)), null, null);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    mResolver.delete(Uri.withAppendedPath(IPDevicesTable.CONTENT_URI, String.valueOf(mRowId)), null, null);
                }
            }
        }.start();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.device_details)
                .setCancelable(false)
                .setPositiveButton(R.string.contact_save, (dialog, which) -> updateDetails())
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.dialog_delete_device_btn, (dialog, which) -> showConfirmDeleteDialog()) //-- Delete Device
                .create();
        // The positive button exists only once the dialog is shown, so Save is fetched here and
        // starts disabled until an edit enables it.
        mAlertDialog.setOnShowListener(dialog -> {
            mSave = mAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            mSave.setEnabled(false);

            Branding.getInstance().applyBranding(mAlertDialog);
        });

        return mAlertDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is handed to the AlertDialog in onViewCreated.
        return inflater.inflate(R.layout.fragment_network_device_info, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // Retrieve the item details
        mResolver = getActivity().getContentResolver();
        Cursor c;
        
        // Below Android R the row id points into the MAC table; from R onward it points into the
        // IP table. deleteDevice and updateDetails use the same split.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            c = mResolver.query(Uri.withAppendedPath(MACDevicesTable.CONTENT_URI, String.valueOf(mRowId)), null, null, null, null);
        } else {
            c = mResolver.query(Uri.withAppendedPath(IPDevicesTable.CONTENT_URI, String.valueOf(mRowId)), null, null, null, null);
        }

        // Stays 0 when the cursor is null or has no row, and that hides the last-seen field below.
        long lastSeen = 0;
        if (c != null) {
            if (c.moveToFirst()) {
                // getColumnIndexOrThrow throws if the provider's cursor lacks any of these
                // columns.
                mName = c.getString(c.getColumnIndexOrThrow("name"));
                mDescription = c.getString(c.getColumnIndexOrThrow("description"));
                mIpAddress = c.getString(c.getColumnIndexOrThrow("ipAddress"));
                mMacAddress = c.getString(c.getColumnIndexOrThrow("macAddress"));
                mManufacturer = c.getString(c.getColumnIndexOrThrow("manufacturer"));
                mLocation = c.getString(c.getColumnIndexOrThrow("location"));

                lastSeen = c.getLong(c.getColumnIndexOrThrow("lastSeen"));
            }
            c.close();
        }

        mNameBox = view.findViewById(R.id.device_name);
        // Each listener is attached after setText, so filling the boxes does not run
        // afterTextChanged; Save stays in the state the show listener set.
        mNameBox.setText(mName);
        mNameBox.addTextChangedListener(this);

        mDescriptionBox = view.findViewById(R.id.device_description);
        mDescriptionBox.setText(mDescription);
        mDescriptionBox.addTextChangedListener(this);

        mIpAddressBox = view.findViewById(R.id.device_ip_address);
        mIpAddressBox.setText(mIpAddress);
        mIpAddressBox.addTextChangedListener(this);

        mMacAddressBox = view.findViewById(R.id.device_mac_address);
        mMacAddressBox.setText(mMacAddress);
        mMacAddressBox.addTextChangedListener(this);

        mManufacturerBox = view.findViewById(R.id.device_manufacturer);
        mManufacturerBox.setText(mManufacturer);
        mManufacturerBox.addTextChangedListener(this);

        mLocationBox = view.findViewById(R.id.device_location);
        mLocationBox.setText(mLocation);
        mLocationBox.addTextChangedListener(this);

        EditText seen = view.findViewById(R.id.last_seen);
        if (lastSeen > 0) {
            // The stored value is treated as epoch milliseconds and shown in Date's default text
            // form.
            seen.setText(new Date(lastSeen).toString());
            seen.setVisibility(View.VISIBLE);
        } else {
            seen.setVisibility(View.GONE);
        }

        // A known IP or MAC address is read-only; the box is editable only when the loaded value
        // is empty, so a missing address can be filled in.
        mIpAddressBox.setEnabled(TextUtils.isEmpty(mIpAddress));
        mMacAddressBox.setEnabled(TextUtils.isEmpty(mMacAddress));

        // Null when onCreateDialog has not built the dialog; the view is then left unattached.
        if (mAlertDialog == null) {
            return;
        }

        mAlertDialog.setView(view);
    }

    /**
     * Called by the list fragment before show(); the value is the row id from the list's cursor.
     */
    public void setRowId(long rowId) {
        mRowId = rowId;
    }

    private void showConfirmDeleteDialog() {
        // The Delete button in the main dialog opens this confirmation first. Only its positive
        // button calls deleteDevice, and Cancel leaves the row untouched.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_delete_device_confirm_title)
                .setMessage(R.string.dialog_delete_device_confirm_msg)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.dialog_delete_device_btn, ((dialog1, which) -> deleteDevice()))
                .create();
        dialog.setOnShowListener(dialog1 -> Branding.getInstance().applyBranding(dialog));
        dialog.show();
    }

    private void updateDetails() {
        // Runs on a new thread because it makes ContentResolver calls and, possibly, a
        // manufacturer lookup through NetworkScanner.
        new Thread() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();

                // For each box, empty text is stored as SQL NULL rather than as an empty string.
                String name = mNameBox.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    values.putNull("name");
                } else {
                    values.put("name", name);
                }

                String macAddress = mMacAddressBox.getText().toString();
                if (TextUtils.isEmpty(macAddress)) {
                    values.putNull("macAddress");
                } else {
                    values.put("macAddress", macAddress);
                }

                String location = mLocationBox.getText().toString();
                if (TextUtils.isEmpty(location)) {
                    values.putNull("location");
                } else {
                    values.put("location", location);
                }

                String description = mDescriptionBox.getText().toString();
                if (TextUtils.isEmpty(description)) {
                    values.putNull("description");
                } else {
                    values.put("description", description);
                }

                String manufacturer = mManufacturerBox.getText().toString();
                if (TextUtils.isEmpty(manufacturer)) {
                    // A blank manufacturer is looked up from the MAC through
                    // NetworkScanner.makeAPICall; it is stored as NULL only if the lookup also
                    // returns nothing.
                    if (!TextUtils.isEmpty(macAddress)) {
                        manufacturer = NetworkScanner.makeAPICall(macAddress);
                    }
                }
                if (TextUtils.isEmpty(manufacturer)) {
                    values.putNull("manufacturer");
                } else {
                    values.put("manufacturer", manufacturer);
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    // Below Android R every field is written to the single MAC row named by the
                    // row id.
                    mResolver.update(Uri.withAppendedPath(MACDevicesTable.CONTENT_URI, String.valueOf(mRowId)), values, null, null);
                } else {
                    // Update the MAC device row, inserting it when it doesn't exist yet
                    if (mResolver.update(Uri.withAppendedPath(MACDevicesTable.CONTENT_URI, macAddress), values, null, null) == 0) {
                        try {
                            // The MAC row's _id is the MAC read as hex, matching the key
                            // deleteDevice uses; "00:11:22:33:44:55" gives 73588229205. An
                            // unparseable or empty MAC returns here, before the IP row is touched.
                            values.put("_id", Long.parseLong(macAddress.replace(":", ""), 16));
                        } catch (NumberFormatException e) {
                            return;
                        }
                        mResolver.insert(MACDevicesTable.CONTENT_URI, values);
                    }

                    // The IP row receives only the link to the MAC row, so device details are kept
                    // only in the MAC table.
                    values.clear();
                    values.put("macAddress_fkey", macAddress);
                    mResolver.update(Uri.withAppendedPath(IPDevicesTable.CONTENT_URI, String.valueOf(mRowId)), values, null, null);
                }
            }
        }.start();
    }

    /**
     * Required by TextWatcher; unused.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
