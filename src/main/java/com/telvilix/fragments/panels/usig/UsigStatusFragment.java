/*
 * Shows a panel's two LCD text lines and an arm/disarm button from the status cursor delivered to
 * processPanelStatus, and sends a toggle keystroke when the button is pressed. onViewCreated must
 * run before any status arrives, since it binds mLine2 and mButton and then starts the loader that
 * feeds processPanelStatus. Socket connect and disconnect callbacks enable and disable the button.
 * Its label follows the wording on the top line.
 */
package com.telvilix.fragments.panels.usig;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;

import com.telvilix.R;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.network.common.CommPathChooser;

public class UsigStatusFragment extends StatusFragment
  implements View.OnClickListener {

    private Button mButton;
    private TextView mLine2;

    /**
     * Sends a TOGGLE keystroke for this device over whichever path CommPathChooser picks for
     * mDeviceId.
     */
    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.armingToggle:
                CommPathChooser.getBestPath(mDeviceId)
                    .requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.TOGGLE);
                break;
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_usig_status, container, false);
    }

    @Override
    protected void onSocketConnected() {
        mButton.setEnabled(true);
    }

    @Override
    protected void onSocketDisconnected() {
        super.onSocketDisconnected();
        mButton.setEnabled(false);
    }

    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLine2 = view.findViewById(R.id.line_2);
        mButton = view.findViewById(R.id.armingToggle);
        mButton.setOnClickListener(this);

        // Started after the views are bound, because the loader's results reach
        // processPanelStatus, which writes to mButton and mLine2.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    protected void processPanelStatus(@NonNull Cursor cursor) {
        String tempString;
        String topLineText = cursor.getString(cursor.getColumnIndexOrThrow("lcd_top"));
        // An empty top line hides the button, since its label comes only from this text.
        if (TextUtils.isEmpty(topLineText)) {
            mButton.setVisibility(View.INVISIBLE);
            mLine1.setText(null);
        } else {
            mLine1.setText(topLineText);
            // The label is picked by prefix after lowercasing and trimming. " Disarmed" gives the
            // arm label and "ARMED AWAY" gives the disarm label. Any other text keeps the previous
            // label but still shows the button.
            tempString = topLineText.toLowerCase().trim();
            if (tempString.startsWith("dis")) {
                mButton.setText(R.string.arm);
            } else if (tempString.startsWith("arm")) {
                mButton.setText(R.string.keypad_disarm);
            }
            mButton.setVisibility(View.VISIBLE);
        }

        String bottomLineText = cursor.getString(cursor.getColumnIndexOrThrow("lcd_bottom"));
        if (TextUtils.isEmpty(bottomLineText)) {
            mLine2.setText(null);
        } else {
            mLine2.setText(bottomLineText);
        }
    }
}
