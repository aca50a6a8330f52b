package com.telvilix.fragments.panels.honeywell;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvilix.R;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.fragments.panels.PinPadFragment;
import com.telvilix.network.common.CommPathChooser;

/**
 * Pin pad fragment for Honeywell panels: the digits plus star and pound. The arming functions are
 * digit keys on these panels (1 off, 2 away, 3 stay), so no function keys are needed.
 */
public class HoneywellPinPadFragment extends PinPadFragment {

    private View mButtonPound;
    private View mButtonStar;

    @Override
    public void configureButtons(boolean enable) {
        super.configureButtons(enable);
        mButtonStar.setEnabled(enable);
        mButtonPound.setEnabled(enable);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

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
        } else {
            return;
        }

        // Digits are appended to the display; star and pound end the entry and clear it. Each
        // press is sent on its own over the path that is best at that moment.
        if (key == VirtualKeyStroke.STAR || key == VirtualKeyStroke.POUND) {
            mUserPin.setText(null);
        } else {
            mUserPin.append(key.getJsonString());
        }
        CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_honeywell_pin_pad, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mButtonStar = view.findViewById(R.id.buttonStar);
        mButtonPound = view.findViewById(R.id.buttonPound);
        mButtonStar.setOnClickListener(this);
        mButtonPound.setOnClickListener(this);
    }
}
