/*
 * Shows the dealer contact screen in a single fragment, titled "contact dealer", with an up arrow.
 */
package com.telvilix.activities;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.fragments.DealerInfoFragment;

/**
 * Shows the dealer's contact details.
 */
public class DealerInfoActivity extends BaseActivity
{
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (isFinishing())
            return;

        setContentView(R.layout.activity_device_detail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is non-null here because the toolbar was installed on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.contact_dealer);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the existing fragment.
        if (fm.findFragmentById(R.id.content_detail) == null) {
            // The fragment is added only on the first creation; commitAllowingStateLoss avoids an
            // exception if state was already saved.
            fm.beginTransaction().replace(R.id.content_detail, new DealerInfoFragment(),
                    "dealer").commitAllowingStateLoss();
        }
    }
}
