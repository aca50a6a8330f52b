/*
 * Shows the details of one user, picked by a user id passed in the launching intent, and offers to
 * delete that user. The delete menu item appears only when the signed-in account has a parent id
 * and the viewed user is not that parent. After the user confirms, demo mode removes the local
 * UsersTable row at once. Otherwise, when connected, a background task asks the server to delete
 * the user, and the local row is removed only on success before the screen closes. onDestroy shuts
 * the executor and dismisses any dialog or snackbar still held.
 */
package com.telvilix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.UsersTable;
import com.telvilix.fragments.ManageUserFragment;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

public class ManageUserActivity extends BaseActivity
{
    private Toolbar mToolbar;
    private String mUserId;
    /**
     * Refreshed from the signed-in account in each onStart and read by onPrepareOptionsMenu to
     * decide whether delete is shown.
     */
    private String mParentId;
    private AlertDialog mAlert;
    private Snackbar mProgress;
    /**
     * One single-thread executor per activity, so delete tasks run one at a time; onDestroy shuts
     * it down.
     */
    private final ThreadPoolExecutor mTaskExecutor;

    public ManageUserActivity()
    {
        mTaskExecutor = AsyncTask.newSingleThreadExecutor();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (isFinishing())
            return;

        setContentView(R.layout.activity_device_detail);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        mUserId = intent.getStringExtra("userId");
        actionBar.setTitle(intent.getStringExtra("title"));
        actionBar.setSubtitle(R.string.nav_system_access);

        FragmentManager fm = getSupportFragmentManager();
        ManageUserFragment fragment = (ManageUserFragment)fm.findFragmentById(R.id.content_detail);
        // After recreation the manager returns the existing fragment, so a new one is added only
        // on first creation; the user id is set only on that new instance.
        if (fragment == null) {
            fragment = new ManageUserFragment();
            fragment.setUserId(mUserId);
            fm.beginTransaction().replace(R.id.content_detail, fragment,
                    "user_detail").commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.subuser_menu, menu);
        return true;
    }

    @Override
    public void onDestroy()
    {
        // Shutting down stops new tasks from being accepted, while a task already submitted still
        // runs.
        mTaskExecutor.shutdown();
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.delete_user) {
            showDeleteConfirmDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Visible only with a non-empty parent id that differs from the viewed user; for example,
        // parent "p1" and user "u2" show it, but user "p1" or an empty parent hide it.
        menu.findItem(R.id.delete_user).setVisible(
                !TextUtils.isEmpty(mParentId) && !mUserId.equals(mParentId));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (isFinishing())
            return;
        mParentId = AccountUser.getSelf().getParentId();
        // Forces onPrepareOptionsMenu to run again with the parent id just read.
        invalidateOptionsMenu();
    }

    private void showDeleteConfirmDialog()
    {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.dialog_delete_user_confirm_title);
        b.setMessage(R.string.dialog_delete_user_confirm_msg);
        b.setNegativeButton(android.R.string.cancel, null);
        b.setPositiveButton(R.string.dialog_delete_user_btn, (dialog, which) -> {
            if (App.sDemoMode) {
                // Demo mode deletes only the local row whose api_id matches, with no server call.
                getContentResolver().delete(UsersTable.CONTENT_URI,
                        "api_id = ?", new String[]{ mUserId });
                finish();
            } else {
                if (App.isConnected())
                    new DeleteUserTask().execute(true);
                else
                    Toast.makeText(ManageUserActivity.this,
                            R.string.not_connected_to_service, Toast.LENGTH_LONG).show();
            }
        });
        mAlert = b.create();
        // Branding is applied once the dialog is shown, when its views exist.
        mAlert.setOnShowListener(dlg -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    private final class DeleteUserTask extends AsyncTask<Void, Void, Boolean>
    {
        public DeleteUserTask()
        {
            super(mTaskExecutor);
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // Runs on the executor's thread; true means the server reported the delete as done.
            return AlulaRequest.deleteUser(mUserId);
        }

        @Override
        protected void onCanceled(Boolean success)
        {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // Reuses the cancel path to dismiss the progress snackbar before handling the result.
            onCanceled(success);
            if (success) {
                // The local row is removed only after the server confirms, so a failed request
                // leaves the list unchanged.
                getContentResolver().delete(UsersTable.CONTENT_URI,
                        "api_id = ?", new String[]{ mUserId });
                finish();
            } else {
                // The failure snackbar is stored in mProgress so that onDestroy or a later task
                // can dismiss it.
                mProgress = StyledSnackbar.make(mToolbar,
                        R.string.toast_user_not_deleted, Snackbar.LENGTH_LONG);
                mProgress.show();
            }
        }

        @Override
        protected void onPreExecute()
        {
            // An indefinite snackbar stays up until onPostExecute or onCanceled dismisses it.
            mProgress = StyledSnackbar.make(mToolbar,
                    R.string.dialog_deleting_user, Snackbar.LENGTH_INDEFINITE);
            mProgress.show();
        }
    }
}
