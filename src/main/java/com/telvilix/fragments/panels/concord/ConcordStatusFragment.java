package com.telvilix.fragments.panels.concord;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.LegacyStatusFragment;

/**
 * Status fragment for Concord panels: the two LCD lines and the pin pad.
 */
public class ConcordStatusFragment extends LegacyStatusFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_concord_status, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loader id 0 with no arguments: the device row with the LCD lines.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }
}
