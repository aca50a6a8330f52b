/*
 * Shows a searchable list of other systems so the user can pick one. It lists non-suspended
 * systems, excluding mDeviceId and program 4096. A pick is reported to an
 * OnSystemSelectedListener, and the fragment closes itself when shown as a dialog. Each edit of
 * the search box stores the text in mSearchTerms and restarts loader 0 (all systems) or loader 1
 * (LIKE match). onLoadFinished accepts only the loader that fits the current text. When the full
 * list has fewer than mCount rows, the search box is hidden. A socket disconnect closes the
 * dialog.
 */
package com.telvilix.fragments;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.R;
import com.telvilix.adapters.SystemsCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.util.Features;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

public class SystemListDialogFragment extends CustomListFragment
implements LoaderManager.LoaderCallbacks<Cursor>, DevicesTable {

    public interface OnSystemSelectedListener {
        void onSystemSelected(String deviceId);
    }

    private static final int DEBUG_COUNT = 3;
    /**
     * Row count at which the search box is shown for the full list.
     */
    private static final int PROD_COUNT = 15;

    /**
     * Set to PROD_COUNT in onCreate and compared with loader 0's row count.
     */
    private int mCount;
    /**
     * Becomes true only when onCreateDialog runs, that is, when the fragment is shown as a dialog.
     */
    private boolean mIsDialog;
    private OnSystemSelectedListener mListener;

    /**
     * Package-private so the SystemListFragment subclass can build its search pattern from it.
     */
    String mSearchTerms;
    private TextInputLayout mSearchWrapper;

    @Override
    protected void createAdapter() {
        mAdapter = new SystemsCursorAdapter(getActivity(), this);
    }

    /**
     * An empty or null text reloads the full list; any other text runs the search loader.
     */
    private void maybeSearch() {
        if (TextUtils.isEmpty(mSearchTerms)) {
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        } else {
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        }
    }

    @Override
    public void onCreate(Bundle extras) {
        super.onCreate(extras);

        mCount = PROD_COUNT;
    }

    @Override
    public Dialog onCreateDialog(Bundle extras) {
        mIsDialog = true;
        setStyle(STYLE_NORMAL, R.style.CustomDialog);

        final Dialog dialog = super.onCreateDialog(extras);
        dialog.setTitle(R.string.select_security_system);

        return dialog;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle extras) {
        final Loader<Cursor> loader;

        // A restart of loader 1 with empty text falls back to the full query.
        if ((id == 0) || TextUtils.isEmpty(mSearchTerms)) {
            loader = new CursorLoader(getContext(), CONTENT_URI, new String[] {
                "_id",
                "device_id",
                "name",
                "mac",
                "online",
                "program_id"
            },
            "device_id != ? AND suspended = 0 AND program_id != 4096",
            new String[] {
                mDeviceId
            },
            "accessed DESC, name");

            return loader;
        }

        // Search terms are bound as arguments rather than concatenated into the SQL
        final String pattern = "%" + mSearchTerms + "%";
        loader = new CursorLoader(getContext(), CONTENT_URI, new String[] {
            "_id",
            "device_id",
            "name",
            "mac",
            "online",
            "program_id"
        },
        "device_id != ? AND suspended = 0 AND program_id != 4096 AND ("
                + "device_id LIKE ?"
                + " OR mac LIKE ?"
                + " OR ip_address LIKE ?"
                + " OR name LIKE ?)",
        new String[] {
            mDeviceId, pattern, pattern, pattern, pattern
        },
        "accessed DESC, name");

        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle extras) {
        // The layout must contain search_wrapper and search_terms, because onViewCreated and
        // onLoadFinished look them up.
        return inflater.inflate(R.layout.fragment_searchable_list, container, false);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        final SystemsCursorAdapter adapter = (SystemsCursorAdapter) mAdapter;
        final Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);

        final String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
        if (mListener != null) {
            mListener.onSystemSelected(deviceId);
        }

        // When embedded rather than shown as a dialog, the fragment stays open after a pick.
        if (mIsDialog) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Only the loader matching the current search text may fill the list.
        if ((loader.getId() == 1) == TextUtils.isEmpty(mSearchTerms)) {
            return;
        }
        ((SystemsCursorAdapter) mAdapter).swapCursor(cursor);

        if (loader.getId() == 0) {
            // With mCount at 15, a list of 14 systems hides the search box and a list of 15 shows
            // it.
            if (cursor == null || cursor.getCount() < mCount) {
                mSearchWrapper.setVisibility(View.GONE);
            } else {
                if (cursor.getCount() >= mCount) {
                    mSearchWrapper.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Search results keep the box visible so the text can still be edited or cleared.
            mSearchWrapper.setVisibility(View.VISIBLE);
        }

        setListShown(true);
        updateEmptyStatus();
        mSwipe.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((SystemsCursorAdapter) mAdapter).swapCursor(null);
        setListShown(true);
        updateEmptyStatus();
        mSwipe.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // The spinner stops when the asynchronous feature update calls back.
        Features.getInstance().updateAsync(() -> mSwipe.setRefreshing(false));
        StyledSnackbar.make(mSwipe, R.string.getting_systems, Snackbar.LENGTH_LONG).show();
    }

    @Override
    protected void onSocketDisconnected() {
        if (mIsDialog) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is only used when shown as a dialog; embedded use skips the window sizing.
        if (!mIsDialog) {
            return;
        }

        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams params = window.getAttributes();
        // The dialog spans the full screen width and sizes its height to its content.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onViewCreated(View view, Bundle extras) {
        super.onViewCreated(view, extras);

        mSearchWrapper = view.findViewById(R.id.search_wrapper);

        final CustomEditText searchInput = view.findViewById(R.id.search_terms);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke restarts a loader.
                mSearchTerms = s.toString();
                maybeSearch();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });

        final SystemsCursorAdapter adapter = (SystemsCursorAdapter) mAdapter;
        final RecyclerSectionItemDecoration sectionHeader = new RecyclerSectionItemDecoration(R.layout.list_item_section_header,
                false, adapter);
        getListView().addItemDecoration(sectionHeader);

        mSwipe.setEnabled(true);
        setEmptyText(R.string.no_systems);
        // initLoader reuses an existing loader 0 instead of querying again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    public void setOnSystemSelectedListener(OnSystemSelectedListener listener) {
        mListener = listener;
    }
}
