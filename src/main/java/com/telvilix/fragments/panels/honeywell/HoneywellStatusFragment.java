package com.telvilix.fragments.panels.honeywell;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.loader.app.LoaderManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.LegacyStatusFragment;

/**
 * Status fragment for Honeywell panels, showing the armed and ready LEDs.
 */
public class HoneywellStatusFragment extends LegacyStatusFragment {

    /**
     * Armed and ready LEDs, shown as radio buttons. They are null until onViewCreated runs.
     */
    private RadioButton mArmed;
    private RadioButton mReady;

    /**
     * Enable / disable all buttons
     *
     * @param enable flag indicates of buttons should be enabled or not
     */
    private void configureButton(boolean enable) {
        // Uses the views found in onViewCreated, so this must not run before the view exists.
        mArmed.setEnabled(enable);
        mReady.setEnabled(enable);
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
        return inflater.inflate(R.layout.fragment_honeywell_status, container, false);
    }

    /**
     * This method must be called by inherited fragments after connecting to socket.
     * This method perform required activities such as enabling buttons.
     */
    @Override
    protected void onSocketConnected() {
        // The superclass handles the connection first; the LEDs are enabled only afterwards.
        super.onSocketConnected();
        configureButton(true);
    }

    /**
     * This method must be called by inherited fragments after disconnecting from socket.
     * This method perform required activities such as disabling buttons.
     */
    @Override
    protected void onSocketDisconnected() {
        // The LEDs are greyed out while there is no socket, so a stale state does not look live.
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

        // Both LEDs must be found before initLoader below, because loader results reach
        // processPanelStatus, which writes to them.
        mArmed = view.findViewById(R.id.buttonArmedLed);
        mReady = view.findViewById(R.id.buttonReadyLed);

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
        super.processPanelStatus(c);

        // The cursor must already be on a row. Only a stored 1 lights the LED; 0 or any other
        // value clears it. A missing column throws IllegalArgumentException instead of silently
        // reading 0.
        boolean armed = c.getInt(c.getColumnIndexOrThrow("led_armed")) == 1;
        mArmed.setChecked(armed);

        boolean ready = c.getInt(c.getColumnIndexOrThrow("led_ready")) == 1;
        mReady.setChecked(ready);
    }

}
