/*
 * Modal PIN dialog for a Helix panel: digit buttons append keystroke strings to the PIN field, and
 * Send is enabled only while the PIN is 4 to 10 characters long. The dialog's own Send, Clear and
 * Cancel buttons are looked up when it is shown, which is also when their initial disabled state
 * is set. A loader watches the device's "online" column and passes the result to the parent
 * through setOnline. When Send is pressed, the entered text goes to the listener set through
 * setListener.
 */
package com.telvilix.fragments.panels.helix.security;

import android.app.Dialog;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.fragments.panels.PinPadFragment;

/**
 * Modal dialog that lets users enter a Helix PIN.
 */
@SuppressWarnings("unused")
public class HelixPinPadFragment extends PinPadFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Taken from the dialog when it is shown; stays null until then.
     */
    private Button mButtonSend;
    private Button mButtonClear;
    /**
     * Receives the entered PIN on Send; it must be set before the user can press Send, because the
     * click handler calls it directly.
     */
    private OnPinEntryListener mListener;

    @Override
    public void configureButtons(boolean hasFocus) {
        // With focus lost, Send is disabled whatever the length; with focus, a 3-digit PIN keeps
        // it disabled and a 4-digit one enables it.
        super.configureButtons(hasFocus);

        if (mButtonSend != null) {
            // The null check covers calls made before the dialog is shown and the button fetched.
            mButtonSend.setEnabled(hasFocus && mUserPin.length() >= 4 && mUserPin.length() <= 10);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // The parent's handling runs first; here each digit button's id maps to the keystroke
        // string appended to the PIN, and any other id appends nothing.
        int key = v.getId();

        if (key == R.id.button0) {
            mUserPin.append(VirtualKeyStroke.ZERO.getJsonString());
        }
        else if(key == R.id.button1) {
            mUserPin.append(VirtualKeyStroke.ONE.getJsonString());
        }
        else if(key == R.id.button2) {
            mUserPin.append(VirtualKeyStroke.TWO.getJsonString());
        }
        else if(key == R.id.button3) {
            mUserPin.append(VirtualKeyStroke.THREE.getJsonString());
        }
        else if(key == R.id.button4) {
            mUserPin.append(VirtualKeyStroke.FOUR.getJsonString());
        }
        else if(key == R.id.button5) {
            mUserPin.append(VirtualKeyStroke.FIVE.getJsonString());
        }
        else if(key == R.id.button6) {
            mUserPin.append(VirtualKeyStroke.SIX.getJsonString());
        }
        else if(key == R.id.button7) {
            mUserPin.append(VirtualKeyStroke.SEVEN.getJsonString());
        }
        else if(key == R.id.button8) {
            mUserPin.append(VirtualKeyStroke.EIGHT.getJsonString());
        }
        else if(key == R.id.button9) {
            mUserPin.append(VirtualKeyStroke.NINE.getJsonString());
        }

        // Any click enables Clear and rechecks the length, so an 11th digit disables Send again.
        mButtonClear.setEnabled(true);
        mButtonSend.setEnabled(mUserPin.length() >= 4 && mUserPin.length() <= 10);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());

        // With setCancelable(false), Cancel is the only way out besides Send.
        ad.setCancelable(false);
        ad.setTitle(R.string.enter_pin);
        // The null listener is replaced in the show listener, because the dialog's buttons exist
        // only once it is shown.
        ad.setNeutralButton(R.string.keypad_clear, null);
        ad.setNegativeButton(android.R.string.cancel, null);
        // The PIN is read at the moment Send is pressed, so it reflects the latest edits.
        ad.setPositiveButton(R.string.keypad_send, (dialog, whichButton) -> {
            String pin = mUserPin.getText().toString();
            mListener.onPinEntered(pin);
        });

        AlertDialog dialog = ad.create();

        dialog.setOnShowListener(dialog1 -> {
            mButtonSend = ((AlertDialog)dialog1).getButton(AlertDialog.BUTTON_POSITIVE);
            // Send starts disabled because the PIN starts empty.
            mButtonSend.setEnabled(false);

            mButtonClear = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_NEUTRAL);
            mButtonClear.setEnabled(false);
            // Setting our own click listener on the button replaces the dialog's default handler,
            // so Clear empties the field without closing the dialog.
            mButtonClear.setOnClickListener(v -> {
                mUserPin.setText(null);
                mButtonClear.setEnabled(false);
                mButtonSend.setEnabled(false);
            });

            Branding.getInstance().applyBranding(dialog);
        });

        return dialog;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries only the "online" column of this device's row, which onLoadFinished reads.
        return new CursorLoader(getActivity(),
                Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                new String[]{"online"}, null, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_helix_pin_pad, container, false);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // A null cursor, an empty cursor or a value other than 1 all count as offline.
        mOnline = cursor != null && cursor.moveToFirst() &&
                (cursor.getInt(cursor.getColumnIndexOrThrow("online")) == 1);

        setOnline(mOnline);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }

    @Override
    public void onStart() {
        super.onStart();

        // Restarting rather than initialising re-queries on every start, so the online state is
        // fresh each time the dialog comes back.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getDialog returns null when the fragment is not shown as a dialog; only then is the
        // inflated keypad skipped as dialog content.
        AlertDialog dialog = (AlertDialog) getDialog();

        if (dialog != null) {
            dialog.setView(view);
            // The fragment's own cancelable flag and the touch-outside flag are both cleared, so
            // neither back nor a tap outside dismisses the PIN entry.
            setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    public void setListener(OnPinEntryListener listener) {
        mListener = listener;
    }

    /**
     * Implemented by whoever opens the dialog to receive the entered PIN string.
     */
    public interface OnPinEntryListener {
        void onPinEntered(String pin);
    }
}
