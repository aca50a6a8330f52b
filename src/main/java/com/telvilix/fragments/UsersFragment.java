/*
 * Lists the sub-users under the signed-in account's parent id, read from the local users table
 * through a CursorLoader, and lets the user search, open, add, refresh or delete them. Loader 0
 * loads the full list and loader 1 a filtered one. maybeSearch picks between them from
 * mSearchTerms, which the search box updates on each edit. A swipe refresh and a delete both run
 * as tasks on one single-thread executor, so they run one after the other, and they share
 * mSnackbar for progress. A long-click stores the row's api_id in mSelectedUserId, which the popup
 * menu's delete later reads.
 */
package com.telvilix.fragments;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.AddUserActivity;
import com.telvilix.activities.ManageUserActivity;
import com.telvilix.adapters.UsersCursorAdapter;
import com.telvilix.branding.BrandablePopupMenu;
import com.telvilix.branding.Branding;
import com.telvilix.content.UsersTable;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

public class UsersFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener,
        OnItemClickListener, OnItemLongClickListener, PopupMenu.OnMenuItemClickListener
{
    /**
     * Row count at or above which the full list shows the search box; onCreate copies it into
     * mCount.
     */
    private static final int PROD_COUNT = 15;
    private static final int DEBUG_COUNT = 3;
    private static final String TAG = "UsersFragment";

    /**
     * One thread shared by RefreshTask and DeleteUserTask, so a refresh and a delete never
     * overlap; it is shut down in onDestroy.
     */
    final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();
    TextInputLayout mSearchWrapper;
    /**
     * api_id of the last long-clicked row, set before the popup menu appears and read when
     * deletion is confirmed.
     */
    private String mSelectedUserId;
    /**
     * Progress snackbar of whichever task is running; the task clears it, and so does
     * onDestroyView.
     */
    private Snackbar mSnackbar;
    private int mCount;
    /**
     * Latest text of the search box; onCreateLoader reads it whenever loader 1 is created or
     * restarted.
     */
    private String mSearchTerms;

    /**
     * With empty text the filtered loader 1 is dropped and the full list is reloaded by loader 0.
     * Otherwise loader 1 is restarted so onCreateLoader builds a fresh query with the new terms.
     * Called on each edit and on resume.
     */
    private void maybeSearch()
    {
        if (TextUtils.isEmpty(mSearchTerms)) {
            LoaderManager.getInstance(this).destroyLoader(1);
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        } else {
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        // Only the delete entry of the sub-user menu is handled; returning false lets any other
        // item fall through.
        if (item.getItemId() == R.id.delete_user) {
            showDeleteConfirmDialog();
            return true;
        }
        return false;
    }

    private void showDeleteConfirmDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_delete_user_confirm_title);
        builder.setMessage(R.string.dialog_delete_user_confirm_msg);
        builder.setNegativeButton(android.R.string.cancel, null);
        // Demo mode deletes the row from the local table only. Otherwise the server delete runs
        // first, and the local row is removed only if it succeeds. Nothing is sent while offline.
        builder.setPositiveButton(R.string.dialog_delete_user_btn, (dialogInterface, which) -> {
            if (App.sDemoMode) {
                getActivity().getContentResolver().delete(UsersTable.CONTENT_URI,
                    "api_id = ?", new String[] { mSelectedUserId });
            } else if (App.isConnected()) {
                new DeleteUserTask(mTaskExecutor).execute(Boolean.TRUE);
            } else {
                StyledSnackbar.make(mSwipe, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialogInterface -> Branding.getInstance().applyBranding(dialog));
        dialog.show();
    }

    @Override
    protected void createAdapter()
    {
        mAdapter = new UsersCursorAdapter(getActivity(), this, this);
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.add_user) {
            startActivity(new Intent(getActivity(), AddUserActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        // The fragment is shown embedded in the activity, not as a dialog, and mCount gets the
        // production threshold.
        setShowsDialog(false);
        mCount = PROD_COUNT;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle state)
    {
        final String apid = AccountUser.getSelf().getParentId();
        // Loader 0 always yields the full list whatever mSearchTerms holds, so restarting it after
        // a refresh drops any filter from the shown rows. Both queries keep only rows with updated
        // = 1 under the account's parent id and share one sort order.
        if (id == 0 || TextUtils.isEmpty(mSearchTerms)) {
            return new CursorLoader(getActivity(), UsersTable.CONTENT_URI, null,
                "parent_id = ? AND updated = 1", new String[] { apid },
                "user_type_alt DESC, user_type ASC, last_name, first_name");
        } else {
            // search terms are bound as arguments instead of being embedded in the SQL
            String select = new StringBuilder()
                .append("parent_id")
                .append(" = ? AND ")
                .append("updated")
                .append(" = 1")
                .append(" AND (")
                .append("user")
                .append(" LIKE ?")
                .append(" OR ")
                .append("first_name")
                .append(" LIKE ?")
                .append(" OR ")
                .append("last_name")
                .append(" LIKE ?)")
                .toString();
            // Wrapping in % makes each LIKE a substring match: the terms "an" give "%an%", which
            // matches a user, first or last name such as "Dana". A % or _ typed by the user also
            // acts as a wildcard.
            String pattern = "%" + mSearchTerms + "%";
            return new CursorLoader(getActivity(), UsersTable.CONTENT_URI, null, select,
                new String[] { apid, pattern, pattern, pattern },
                "user_type_alt DESC, user_type ASC, last_name, first_name");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state)
    {
        return inflater.inflate(R.layout.fragment_users, parent, false);
    }

    @Override
    public void onDestroy()
    {
        // Stops the shared executor from taking new tasks once the fragment is destroyed.
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
        // The indefinite progress snackbar is anchored to this view's swipe layout, so it is
        // dismissed together with the view.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(final View view, final int position, final long id)
    {
        // The position indexes straight into the adapter's cursor, which onLoadFinished swaps in.
        Cursor cursor = ((UsersCursorAdapter) mAdapter).getCursor();
        cursor.moveToPosition(position);

        String firstName = cursor.getString(cursor.getColumnIndexOrThrow("first_name"));
        String lastName = cursor.getString(cursor.getColumnIndexOrThrow("last_name"));
        String userName = cursor.getString(cursor.getColumnIndexOrThrow("user"));

        // Builds the title. "Ann" and "Lee" give "Ann Lee", and "Ann" with no last name gives
        // "Ann". An empty first name falls back to the user name even when a last name exists.
        if (TextUtils.isEmpty(firstName)) {
            firstName = null;
        }
        if (!TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(lastName)) {
            firstName = firstName + " " + lastName;
        }
        String title = (!TextUtils.isEmpty(firstName)) ? firstName : userName;

        String userId = cursor.getString(cursor.getColumnIndexOrThrow("api_id"));

        Intent intent = new Intent(getActivity(), ManageUserActivity.class);
        // ManageUserActivity receives the display title and the row's server-side api_id.
        intent.putExtra("title", title.trim());
        intent.putExtra("userId", userId);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(View view, int position, long id)
    {
        Cursor cursor = ((UsersCursorAdapter) mAdapter).getCursor();
        cursor.moveToPosition(position);
        mSelectedUserId = cursor.getString(cursor.getColumnIndexOrThrow("api_id"));

        // The signed-in user's own row gets no menu, so it can't be deleted from here; the event
        // is still consumed.
        if (AccountUser.getSelf().getApiUserId().equals(mSelectedUserId)) {
            return true; // swallow event
        }

        // The popup is anchored to the row's name view.
        BrandablePopupMenu popup = new BrandablePopupMenu(getActivity(), view.findViewById(R.id.name));
        popup.inflate(R.menu.subuser_menu);
        popup.setOnMenuItemClickListener(this);
        popup.show();
        return true;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        ((UsersCursorAdapter) mAdapter).swapCursor(null);
        // swapCursor dispatches no change for a null cursor; the list is told it is empty now
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        ((UsersCursorAdapter) mAdapter).swapCursor(cursor);

        // For the full list, the search box shows only when there are at least mCount rows: 14
        // rows hide it, 15 show it. During a search it stays visible, so the box the user is
        // typing in does not vanish when few rows match.
        if (loader.getId() == 0) {
            if (cursor == null || cursor.getCount() < mCount) {
                mSearchWrapper.setVisibility(View.GONE);
            } else if (cursor.getCount() >= mCount) {
                mSearchWrapper.setVisibility(View.VISIBLE);
            }
        } else {
            mSearchWrapper.setVisibility(View.VISIBLE);
        }

        // Ends the hidden-list state set in onViewCreated and the swipe spinner, then updates the
        // empty-text view.
        setListShown(true);
        mSwipe.setRefreshing(false);
        updateEmptyStatus();
    }

    @Override
    public void onRefresh()
    {
        // The swipe spinner stops at once; the task's snackbar shows progress instead.
        setRefreshing(false);
        if (App.isConnected()) {
            new RefreshTask().execute(Boolean.TRUE);
        } else {
            StyledSnackbar.make(mSwipe, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Starts or restarts the matching loader each time the fragment resumes.
        maybeSearch();
    }

    @Override
    public void onViewCreated(View view, Bundle state)
    {
        super.onViewCreated(view, state);

        mSearchWrapper = view.findViewById(R.id.search_wrapper);
        CustomEditText searchTerms = view.findViewById(R.id.search_terms);
        searchTerms.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                mSearchTerms = s.toString();
                maybeSearch();
            }
        });

        RecyclerSectionItemDecoration sectionItemDecoration =
            new RecyclerSectionItemDecoration(R.layout.list_item_section_header, false, (UsersCursorAdapter) mAdapter);
        getListView().addItemDecoration(sectionItemDecoration);
        // Swipe-to-refresh is turned off in demo mode, where no server is queried.
        mSwipe.setEnabled(!App.sDemoMode);

        // The list stays hidden until onLoadFinished shows it.
        setListShown(false);
        FloatingActionButton addUserButton = view.findViewById(R.id.add_user);
        addUserButton.setOnClickListener(this);
        setEmptyText(R.string.no_subusers);
    }

    /**
     * Fetches the account's users from the server and passes them to
     * AlulaResponse.handleAccountUsers, then reloads the full list with loader 0. It runs on
     * mTaskExecutor.
     */
    private final class RefreshTask extends AsyncTask<Void, String, Void>
    {
        public RefreshTask()
        {
            super(mTaskExecutor);
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            publishProgress(getString(R.string.getting_user_info));
            AlulaResponse.handleAccountUsers(AlulaRequest.getAccountUsers());
            return null;
        }

        @Override
        protected void onCanceled(Void v)
        {
            // Dismisses the progress snackbar. onPostExecute also calls this, so both endings
            // clean up the same way.
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(Void v)
        {
            onCanceled(v);
            LoaderManager.getInstance(UsersFragment.this).restartLoader(0, null, UsersFragment.this);
        }

        @Override
        protected void onPreExecute()
        {
            mSnackbar = StyledSnackbar.make(mSwipe, R.string.querying_account, Snackbar.LENGTH_INDEFINITE);
            // Cancel stops the task and restarts loader 0 right away, showing whatever the table
            // holds.
            mSnackbar.setAction(android.R.string.cancel, view -> {
                cancel(true);
                LoaderManager.getInstance(UsersFragment.this).restartLoader(0, null, UsersFragment.this);
            });
            mSnackbar.show();
        }

        @Override
        protected void onProgressUpdate(String... values)
        {
            // Replaces the snackbar text with the step published from doInBackground.
            mSnackbar.setText(values[0]);
        }
    }

    /**
     * Asks the server to delete the user. On success the local row with the same api_id is
     * removed; on failure a toast is shown.
     */
    private final class DeleteUserTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Copied from the fragment's field at construction, because a later long-click can
         * overwrite that field.
         */
        private final String mUserId = mSelectedUserId;

        public DeleteUserTask(ThreadPoolExecutor taskExecutor)
        {
            super(taskExecutor);
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Uses the user id captured when the task was created.
            return AlulaRequest.deleteUser(mUserId);
        }

        @Override
        protected void onCanceled(Boolean r)
        {
            if (mSnackbar != null) {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Clears the progress snackbar before the result is acted on.
            onCanceled(result);
            if (result) {
                getActivity().getContentResolver().delete(UsersTable.CONTENT_URI,
                    "api_id = ?", new String[] { mUserId });
            } else {
                Toast.makeText(getActivity(), R.string.toast_user_not_deleted, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute()
        {
            mSnackbar = StyledSnackbar.make(mSwipe, R.string.dialog_deleting_user, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }
    }
}
