package com.telvilix.fragments.panels.networx;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.loader.app.LoaderManager;

import com.telvilix.R;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.fragments.panels.LegacyStatusFragment;
import com.telvilix.network.common.CommPathChooser;

/**
 * Status fragment for Networx panels, showing the panel LEDs and the up / down keys.
 */
public class NetworxStatusFragment extends LegacyStatusFragment implements View.OnClickListener {

    /**
     * The up and down keys plus four LEDs. All of these are null until onViewCreated runs.
     */
    private RadioButton mArmed;
    private View mButtonDown;
    private View mButtonUp;
    private RadioButton mFire;
    private RadioButton mPower;
    private RadioButton mReady;

    /**
     * Enable / disable all buttons
     *
     * @param enable flag indicates of buttons should be enabled or not
     */
    private void configureButton(boolean enable) {
        // The LEDs are enabled and disabled together with the keys, so the whole panel greys out
        // while disconnected.
        mButtonUp.setEnabled(enable);
        mButtonDown.setEnabled(enable);
        mArmed.setEnabled(enable);
        mFire.setEnabled(enable);
        mPower.setEnabled(enable);
        mReady.setEnabled(enable);
    }

    /**
     * Called when a view has been clicked.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // This does not call any superclass handler, so only the up and down keys are acted on.
        // Each press sends one keystroke over the comm path that is best at that time.
        int id = view.getId();
        if (id == R.id.buttonUp) {
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId,
                    VirtualKeyStroke.UP);
        } else if (id == R.id.buttonDown) {
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId,
                    VirtualKeyStroke.DOWN);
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
        return inflater.inflate(R.layout.fragment_networx_status, container, false);
    }

    /**
     * This methods must be called by inherited fragments after connecting to socket.
     * This methods perform required activities such as enabling buttons.
     */
    @Override
    protected void onSocketConnected() {
        // The superclass handles the connection first; then the keys become usable.
        super.onSocketConnected();
        configureButton(true);
    }

    /**
     * This method must be called by inherited fragments after disconnecting from socket.
     * This method perform required activities such as disabling buttons.
     */
    @Override
    protected void onSocketDisconnected() {
        super.onSocketDisconnected();
        configureButton(false);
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
        super.onViewCreated(view, savedInstanceState);

        // Listeners are attached as soon as each view is found, before the loader can start
        // delivering status.
        mButtonDown = view.findViewById(R.id.buttonDown);
        mButtonUp = view.findViewById(R.id.buttonUp);
        mButtonDown.setOnClickListener(this);
        mButtonUp.setOnClickListener(this);

        // All four LEDs must exist before initLoader, because processPanelStatus writes to them.
        mArmed = view.findViewById(R.id.buttonArmedLed);
        mReady = view.findViewById(R.id.buttonReadyLed);
        mFire = view.findViewById(R.id.buttonFireLed);
        mPower = view.findViewById(R.id.buttonPowerLed);

        // Loader id 0 with no arguments. This fragment is passed as the callbacks for the panel
        // status cursor.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Process panel status including panel up/panel down messages
     *
     * @param c Cursor containing all the panel messages
     */
    @Override
    protected void processPanelStatus(Cursor c) {
        // The superclass handles its own status first. Only a stored 1 lights an LED; any other
        // value clears it.
        super.processPanelStatus(c);

        boolean armed = c.getInt(c.getColumnIndexOrThrow("led_armed")) == 1;
        mArmed.setChecked(armed);

        boolean ready = c.getInt(c.getColumnIndexOrThrow("led_ready")) == 1;
        mReady.setChecked(ready);

        boolean fire = c.getInt(c.getColumnIndexOrThrow("led_fire")) == 1;
        mFire.setChecked(fire);

        boolean power = c.getInt(c.getColumnIndexOrThrow("led_power")) == 1;
        mPower.setChecked(power);

        // The same cursor row is passed on so the pin pad LEDs stay in step with this view. The
        // cast throws ClassCastException if the attached pin pad is not a NetworxPinPadFragment.
        if (mPinPadFrag != null) {
            ((NetworxPinPadFragment) mPinPadFrag).processPanelStatus(c);
        }
    }

}
