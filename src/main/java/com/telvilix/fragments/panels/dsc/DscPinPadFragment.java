/*
 * Pin pad for DSC panels: it adds star, pound, Stay, Exit and Chime keys to the base pin pad,
 * turns each pressed button into a virtual keystroke, shows typed digits in the pin field and
 * sends every press to the panel. The extra button fields are only set in onViewCreated, so
 * configureButtons needs the view to have been created first.
 */
package com.telvilix.fragments.panels.dsc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.fragments.panels.PinPadFragment;
import com.telvilix.network.common.CommPathChooser;

/**
 * Pin pad fragment for DSC panels: the digits, star and pound, and the Stay, Exit and Chime
 * function keys.
 */
public class DscPinPadFragment extends PinPadFragment {

    /**
     * The extra key views below stay null until onViewCreated looks them up.
     */
    private View mButtonChime;
    private View mButtonExit;
    private View mButtonPound;
    private View mButtonStar;
    private View mButtonStay;

    /**
     * Enables or disables the base buttons and then the five extra keys together, so every key on
     * the pad shares one state.
     */
    @Override
    public void configureButtons(boolean enable) {
        super.configureButtons(enable);
        mButtonChime.setEnabled(enable);
        mButtonExit.setEnabled(enable);
        mButtonStay.setEnabled(enable);
        mButtonStar.setEnabled(enable);
        mButtonPound.setEnabled(enable);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        // Maps the clicked view id to a keystroke; for example, buttonStay gives STAY and button7
        // gives SEVEN.
        int id = view.getId();
        VirtualKeyStroke key;
        if (id == R.id.button0) {
            key = VirtualKeyStroke.ZERO;
        } else if (id == R.id.button1) {
            key = VirtualKeyStroke.ONE;
        } else if (id == R.id.button2) {
            key = VirtualKeyStroke.TWO;
        } else if (id == R.id.button3) {
            key = VirtualKeyStroke.THREE;
        } else if (id == R.id.button4) {
            key = VirtualKeyStroke.FOUR;
        } else if (id == R.id.button5) {
            key = VirtualKeyStroke.FIVE;
        } else if (id == R.id.button6) {
            key = VirtualKeyStroke.SIX;
        } else if (id == R.id.button7) {
            key = VirtualKeyStroke.SEVEN;
        } else if (id == R.id.button8) {
            key = VirtualKeyStroke.EIGHT;
        } else if (id == R.id.button9) {
            key = VirtualKeyStroke.NINE;
        } else if (id == R.id.buttonStar) {
            key = VirtualKeyStroke.STAR;
        } else if (id == R.id.buttonPound) {
            key = VirtualKeyStroke.POUND;
        } else if (id == R.id.buttonStay) {
            key = VirtualKeyStroke.STAY;
        } else if (id == R.id.buttonExit) {
            key = VirtualKeyStroke.EXIT;
        } else if (id == R.id.buttonChime) {
            key = VirtualKeyStroke.CHIME;
        } else {
            // A view with none of these ids sends no keystroke and leaves the pin field as it is.
            return;
        }

        // Digits are appended to the display; every other key clears it. Each press is sent on
        // its own over the path that is best at that moment.
        switch (key) {
            case ZERO:
            case ONE:
            case TWO:
            case THREE:
            case FOUR:
            case FIVE:
            case SIX:
            case SEVEN:
            case EIGHT:
            case NINE:
                // Appends the key's JSON string, so the field collects the digits in the order
                // they are pressed.
                mUserPin.append(key.getJsonString());
                break;
            default:
                // Star, pound and the function keys clear the field before their keystroke is
                // sent.
                mUserPin.setText(null);
                break;
        }
        CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dsc_pin_pad, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // These lookups come after super.onViewCreated and register this fragment as the click
        // listener, so presses on the extra keys reach onClick.
        mButtonChime = view.findViewById(R.id.buttonChime);
        mButtonExit = view.findViewById(R.id.buttonExit);
        mButtonStay = view.findViewById(R.id.buttonStay);
        mButtonStar = view.findViewById(R.id.buttonStar);
        mButtonPound = view.findViewById(R.id.buttonPound);
        mButtonChime.setOnClickListener(this);
        mButtonExit.setOnClickListener(this);
        mButtonStay.setOnClickListener(this);
        mButtonStar.setOnClickListener(this);
        mButtonPound.setOnClickListener(this);
    }
}
