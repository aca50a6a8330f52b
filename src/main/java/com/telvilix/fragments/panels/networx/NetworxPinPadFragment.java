package com.telvilix.fragments.panels.networx;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.telvilix.R;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.fragments.panels.PinPadFragment;
import com.telvilix.network.common.CommPathChooser;

/**
 * Pin pad fragment for Networx panels, with the extra function keys and their LEDs.
 */
public class NetworxPinPadFragment extends PinPadFragment {

    /**
     * Function keys plus star and pound. Only these are wired and enabled in this class; the rest
     * are handled by the superclass.
     */
    private View mButtonBypass;
    private View mButtonCancel;
    private View mButtonChime;
    private View mButtonExit;
    private View mButtonPound;
    private View mButtonStar;
    private View mButtonStay;
    /**
     * Display-only LEDs for the function keys. No click listener is set on them, and they are
     * driven only by processPanelStatus.
     */
    private RadioButton mLedBypass;
    private RadioButton mLedCancel;
    private RadioButton mLedChime;
    private RadioButton mLedExit;
    private RadioButton mLedStay;

    /**
     * Enable / disable buttons.
     *
     * @param enable flag indicating if the button should be enabled or disabled.
     */
    @Override
    public void configureButtons(boolean enable) {
        // The superclass call comes first, then the keys this layout adds. A new key must be added
        // here too, or it stays enabled while disconnected.
        super.configureButtons(enable);
        mButtonBypass.setEnabled(enable);
        mButtonCancel.setEnabled(enable);
        mButtonChime.setEnabled(enable);
        mButtonExit.setEnabled(enable);
        mButtonStay.setEnabled(enable);
        mButtonStar.setEnabled(enable);
        mButtonPound.setEnabled(enable);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // The superclass sees every click first. The branches below then send exactly one
        // keystroke per press.
        super.onClick(view);

        int id = view.getId();
        // Function keys clear the local PIN display before sending, so digits typed earlier do not
        // appear to carry over into the command.
        if (id == R.id.buttonStay) {
            mUserPin.setText(null);
            // The comm path is looked up again on every press, so each keystroke goes over
            // whichever path is best at that moment.
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.STAY);
        } else if (id == R.id.buttonBypass) {
            mUserPin.setText(null);
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.BYPASS);
        } else if (id == R.id.buttonExit) {
            mUserPin.setText(null);
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.EXIT);
        } else if (id == R.id.buttonCancel) {
            // The cancel key is sent to the panel as a DISARM keystroke.
            mUserPin.setText(null);
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.DISARM);
        } else if (id == R.id.buttonChime) {
            mUserPin.setText(null);
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.CHIME);
        } else if (id == R.id.button0) {
            // Digits are appended to the display and also sent to the panel one at a time, never
            // batched.
            mUserPin.append("0");
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.ZERO);
        } else if (id == R.id.button1) {
            mUserPin.append("1");
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.ONE);
        } else if (id == R.id.button2) {
            mUserPin.append("2");
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.TWO);
        } else if (id == R.id.button3) {
            mUserPin.append("3");
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.THREE);
        } else if (id == R.id.button4) {
            mUserPin.append("4");
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.FOUR);
        } else if (id == R.id.button5) {
            mUserPin.append("5");
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.FIVE);
        } else if (id == R.id.button6) {
            mUserPin.append("6");
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.SIX);
        } else if (id == R.id.button7) {
            mUserPin.append("7");
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.SEVEN);
        } else if (id == R.id.button8) {
            mUserPin.append("8");
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.EIGHT);
        } else if (id == R.id.button9) {
            mUserPin.append("9");
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.NINE);
        } else if (id == R.id.buttonStar) {
            // Star and pound clear the display just as the function keys do.
            mUserPin.setText(null);
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.STAR);
        } else if (id == R.id.buttonPound) {
            mUserPin.setText(null);
            CommPathChooser.getBestPath(mDeviceId).
                    requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.POUND);
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null.
     * This will be called between [onCreate} and [onActivityCreated].
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment
     *                           to the parent view.
     * @param container          if non-null, this is the parent view that the fragment's UI will be attached to.
     *                           The fragment
     * @param savedInstanceState if non-null, this fragment is being re-constructed from a previous saved state
     *                           as given here
     * @return the view for the fragment UI, or null
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_networx_pin_pad, container, false);
    }

    /**
     * Called immediately after onCreateView has returned, but before any saved state has been
     * restored in to the view.  This gives subclasses a chance to initialize themselves once they
     * know
     * their view hierarchy has been completely created.
     *
     * @param view               the view returned by onCreateView
     * @param savedInstanceState if non-null, this fragment is being re-constructed from a previous
     *                           saved state as given here
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The superclass sets up the shared views first. The lookups below assume the networx
        // layout, which was inflated in onCreateView.
        super.onViewCreated(view, savedInstanceState);
        mButtonBypass = view.findViewById(R.id.buttonBypass);
        mButtonCancel = view.findViewById(R.id.buttonCancel);
        mButtonChime = view.findViewById(R.id.buttonChime);
        mButtonExit = view.findViewById(R.id.buttonExit);
        mButtonStay = view.findViewById(R.id.buttonStay);
        mLedBypass = view.findViewById(R.id.ledBypass);
        mLedCancel = view.findViewById(R.id.ledCancel);
        mLedChime = view.findViewById(R.id.ledChime);
        mLedExit = view.findViewById(R.id.ledExit);
        mLedStay = view.findViewById(R.id.ledStay);

        mButtonStar = view.findViewById(R.id.buttonStar);
        mButtonPound = view.findViewById(R.id.buttonPound);

        // Only keys listed here reach onClick through this class. The LED radio buttons are left
        // without listeners on purpose.
        mButtonBypass.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);
        mButtonChime.setOnClickListener(this);
        mButtonExit.setOnClickListener(this);
        mButtonStay.setOnClickListener(this);
        mButtonStar.setOnClickListener(this);
        mButtonPound.setOnClickListener(this);

        // The pin pad always starts with an empty display.
        mUserPin.setText(null);
    }

    /**
     * Process panel status including panel up/panel down messages
     *
     * @param c Cursor containing all the panel messages
     */
    void processPanelStatus(Cursor c) {
        // Package-private and not an override. NetworxStatusFragment calls this with its own
        // cursor, already on a row. The cursor is only read here, never moved. A value of 1 lights
        // an LED; anything else clears it. A missing column throws.
        boolean selected = c.getInt(c.getColumnIndexOrThrow("led_chime")) == 1;
        mLedChime.setChecked(selected);

        selected = c.getInt(c.getColumnIndexOrThrow("led_bypass")) == 1;
        mLedBypass.setChecked(selected);

        selected = c.getInt(c.getColumnIndexOrThrow("led_exit")) == 1;
        mLedExit.setChecked(selected);

        selected = c.getInt(c.getColumnIndexOrThrow("led_cancel")) == 1;
        mLedCancel.setChecked(selected);

        selected = c.getInt(c.getColumnIndexOrThrow("led_stay")) == 1;
        mLedStay.setChecked(selected);
    }
}
