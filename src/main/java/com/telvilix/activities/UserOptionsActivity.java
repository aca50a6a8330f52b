/*
 * Hosts the user options editor. On first creation it builds the fragment from the intent's
 * device, user, parent and master extras; after recreation it reuses the restored fragment. On
 * back it asks the fragment for unsaved changes and, if there are any, shows a confirmation dialog
 * that closes the activity only when discard is chosen. The dialog is held in a field so onDestroy
 * can dismiss it.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.fragments.UserOptionsFragment;

public class UserOptionsActivity extends BaseActivity
{
    /**
     * Null if onCreate returned early because the activity was finishing, in which case back falls
     * through to the default.
     */
    private UserOptionsFragment mFragment;
    /**
     * Holds the dialog from the latest confirmDiscard call so onDestroy can dismiss it while it is
     * still showing.
     */
    private AlertDialog mAlert;

    private void confirmDiscard()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick a button: abandon finishes the activity, while
        // cancel only closes the dialog.
        builder.setCancelable(false);
        builder.setMessage(R.string.abandon_changes);
        builder.setTitle(R.string.abandon_changes_title);
        builder.setPositiveButton(R.string.abandon, (d, i) -> finish());
        builder.setNegativeButton(android.R.string.cancel, null);

        mAlert = builder.create();
        // Branding is applied in the show listener, once the dialog's views exist.
        mAlert.setOnShowListener(d -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    @Override
    public void onBackPressed()
    {
        if (mFragment == null)
        {
            super.onBackPressed();
            return;
        }

        if (mFragment.hasChanges())
            confirmDiscard();
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (isFinishing())
            return;

        setContentView(R.layout.activity_device_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment here, so the extras below
        // are not applied again. The cast assumes content_detail holds a UserOptionsFragment.
        mFragment = (UserOptionsFragment) fm.findFragmentById(R.id.content_detail);

        final Intent intent = getIntent();

        if (mFragment == null)
        {
            mFragment = new UserOptionsFragment();
            mFragment.setDeviceId(intent.getStringExtra("deviceId"));
            mFragment.setUserId(intent.getStringExtra("userId"));
            mFragment.setParentId(intent.getStringExtra("parentId"));
            // Master defaults to false, and missing string extras arrive as null.
            mFragment.setNewMaster(intent.getBooleanExtra("master", false));
            fm.beginTransaction()
                    .replace(R.id.content_detail, mFragment, "user_options")
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (mAlert != null)
            mAlert.dismiss();

        // Clears the reference so a later onDestroy does not dismiss a stale dialog.
        mAlert = null;
        super.onDestroy();
    }
}
