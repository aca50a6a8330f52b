/*
 * Abstract base for list screens that show a RecyclerView in a vertical staggered grid inside a
 * pull-to-refresh wrapper, alongside a progress panel, an empty-state text and an add-button
 * panel. onViewCreated binds these views from the shared layout, lets the subclass build mAdapter
 * through createAdapter, attaches it, and registers for preference changes, which onDestroyView
 * undoes. Subclasses then drive what is visible through setListShown and updateEmptyStatus. The
 * column count comes from R.integer.columns both at creation and on configuration changes. Several
 * callbacks are empty hooks left for subclasses to override.
 */
package com.telvilix.fragments;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.util.Persistence;

/**
 * A list fragment that makes use of {@link StaggeredGridLayoutManager}
 * for a multi-column waterfall style.
 */
public abstract class CustomListFragment extends SocketAwareFragment implements OnItemClickListener,
        OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    protected RecyclerView.Adapter mAdapter;
    private Button mAddButton;
    private View mAddButtonWrapper;
    private TextView mEmptyView;
    /**
     * Read only in onViewCreated, where it runs maybeDisplayShowcase as soon as the view is built
     * instead of waiting for updateEmptyStatus.
     */
    private boolean mForceShowcase;
    protected boolean mHasBeenShowcased;
    private RecyclerView mList;
    protected StaggeredGridLayoutManager mLayoutManager;
    private View mListContainer;
    /**
     * Starts false, so a first setListShown(false) returns early and plays no animation.
     */
    private boolean mListShown;
    /**
     * Item count at or below which updateEmptyStatus treats the list as empty; with the default 0
     * only an empty adapter counts, while 1 makes a single item still show the empty state.
     */
    protected int mMinListCount;
    private View mProgressContainer;
    protected SwipeRefreshLayout mSwipe;
    private boolean mSupportsAdding;

    /**
     * Takes effect only if called before onViewCreated, since the flag is not read anywhere else.
     */
    protected void forceShowcase(boolean forced) {
        mForceShowcase = forced;
    }

    /**
     * Creates the list adapter.
     */
    protected abstract void createAdapter();


    public RecyclerView getListView() {
        return mList;
    }

    /**
     * Looks up the platform status_bar_height dimension by name; getIdentifier yields 0 when it is
     * not found, and then 0 pixels is returned.
     */
    protected int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Re-reads the column count so a configuration-qualified value such as a landscape one
        // applies after rotation; mLayoutManager only exists once onViewCreated has run.
        int columnCount = getResources().getInteger(R.integer.columns);
        mLayoutManager.setSpanCount(columnCount);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // No-op.
    }

    @Override
    public boolean onItemLongClick(View view, int position, long id) {
        // No-op.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_list, container, false);
    }

    @Override
    public void onDestroyView() {
        // Pairs with registerListener in onViewCreated so preference changes no longer touch mList
        // after its view is gone.
        Persistence.unregisterListener(this);

        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // No-op.
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the primary colour key matters; re-branding mList and setting the same adapter
        // again makes the RecyclerView rebuild its item views with the new colours.
        if ("user_primary_color".equalsIgnoreCase(key)) {
            Branding.getInstance().applyBranding(mList);
            mList.setAdapter(mAdapter);
        }
    }

    @Override
    protected void onSocketConnected() {
        // No-op.
    }

    @Override
    protected void onSocketDisconnected() {
        // No-op.
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mProgressContainer = view.findViewById(R.id.progressContainer);
        mListContainer = view.findViewById(R.id.listContainer);
        mEmptyView = view.findViewById(R.id.emptyText);
        mAddButtonWrapper = view.findViewById(R.id.addButton_wrapper);
        mAddButton = view.findViewById(R.id.addButton);

        final Resources resources = getResources();
        final int swipeDistance = resources.getDimensionPixelSize(R.dimen.pull_distance);
        mSwipe = view.findViewById(R.id.swiperefresh);
        mSwipe.setOnRefreshListener(this);
        mSwipe.setDistanceToTriggerSync(swipeDistance);
        // Pull-to-refresh starts disabled; subclasses switch it on with setSwipeEnabled, and a
        // pull then calls onRefresh.
        mSwipe.setEnabled(false);

        // Items fade in and out over 500 ms when the adapter reports insertions or removals.
        final RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(500);
        animator.setRemoveDuration(500);

        // Create our adapter implementation.
        createAdapter();

        int columnCount = getResources().getInteger(R.integer.columns);
        mLayoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);

        mList = view.findViewById(R.id.list);
        mList.setLayoutManager(mLayoutManager);
        mList.setItemAnimator(animator);
        // mAdapter comes from the createAdapter call above; if the subclass leaves it null the
        // list has no adapter and updateEmptyStatus treats it as empty.
        mList.setAdapter(mAdapter);
        mList.setVerticalScrollBarEnabled(true);
        mList.setHorizontalScrollBarEnabled(false);

        Branding.getInstance().applyBranding(mList);

        // Registered only after mList is assigned, because onSharedPreferenceChanged dereferences
        // it.
        Persistence.registerListener(this);

        if (mForceShowcase) {
            maybeDisplayShowcase();
        }
    }

    public void setAddButtonClickListener(View.OnClickListener listener) {
        mAddButton.setOnClickListener(listener);
    }

    public void setAddButtonText(CharSequence text) {
        mAddButton.setText(text);
    }

    public void setAddButtonText(int resId) {
        mAddButton.setText(resId);
    }

    public void setEmptyText(CharSequence text) {
        mEmptyView.setText(text);
    }

    public void setEmptyText(int resId) {
        mEmptyView.setText(resId);
    }

    /**
     * The early return keeps repeated calls with the same state from replaying the fade
     * animations; visibility switches immediately while the animations play.
     */
    public void setListShown(boolean shown) {
        if (mListShown == shown) {
            return;
        }

        mListShown = shown;

        if (shown) {
            mProgressContainer.startAnimation(
                    AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            mListContainer.startAnimation(
                    AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));

            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        } else {
            mProgressContainer.startAnimation(
                    AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            mListContainer.startAnimation(
                    AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));

            mProgressContainer.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.GONE);
        }
    }

    public void setRefreshing(boolean shown) {
        mSwipe.setRefreshing(shown);
    }

    public void setSupportsAdding(boolean enabled) {
        mSupportsAdding = enabled;
    }

    public void setSwipeEnabled(boolean enable) {
        mSwipe.setEnabled(enable);
    }

    public boolean supportsAdding() {
        return mSupportsAdding;
    }

    protected void updateEmptyStatus() {
        updateEmptyStatus(false);
    }

    protected void updateEmptyStatus(boolean maybeDisplayShowcase) {
        // Example: with mMinListCount 0, an adapter holding 0 items is empty and one holding 3 is
        // not.
        final boolean empty = (mAdapter == null) || (mAdapter.getItemCount() <= mMinListCount);

        // Three outcomes: without adding support an empty list shows the empty text, a non-empty
        // list hides both panels, and with adding support an empty list shows the add-button panel
        // instead of the text. The showcase hook runs only in the two empty cases, and the list
        // stays visible in all of them.
        if (!mSupportsAdding || !empty) {
            if (empty) {
                mEmptyView.setVisibility(View.VISIBLE);
                mAddButtonWrapper.setVisibility(View.GONE);

                if (maybeDisplayShowcase) {
                    maybeDisplayShowcase();
                }
            } else {
                mEmptyView.setVisibility(View.GONE);
                mAddButtonWrapper.setVisibility(View.GONE);
            }

            mList.setVisibility(View.VISIBLE);
            return;
        }

        mEmptyView.setVisibility(View.GONE);
        mAddButtonWrapper.setVisibility(View.VISIBLE);

        if (maybeDisplayShowcase) {
            maybeDisplayShowcase();
        }

        mList.setVisibility(View.VISIBLE);
    }

    /**
     * Hook for subclasses; nothing in this class calls it.
     */
    protected void calculateTarget() {
        // No-op.
    }

    /**
     * Hook called from onViewCreated when forced and from updateEmptyStatus(true) when the list is
     * empty.
     */
    protected void maybeDisplayShowcase() {
        // No-op.
    }
}
