/*
 * Subclasses implement onLoadMore to fetch the next page, and this class only decides when.
 * onScrolled compares the layout manager's item count with the count saved when the last page
 * arrived. mLoading blocks new requests until that count grows, and a shrinking count restarts
 * paging from page 0.
 */
package com.telvilix.listeners;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Calls onLoadMore when the list has been scrolled to within VISIBLE_THRESHOLD items of its end,
 * once per page, until the item count grows again.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    private final RecyclerView.LayoutManager mLayoutManager;
    private int mVisibleThreshold = VISIBLE_THRESHOLD;
    private int mCurrentPage;
    private int mPreviousTotalItemCount;
    /**
     * Starts true, so no page is asked for before the first items arrive and raise the count above
     * 0.
     */
    private boolean mLoading = true;

    public EndlessRecyclerViewScrollListener(RecyclerView.LayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        if (layoutManager instanceof GridLayoutManager) {
            // Scaled so the threshold counts rows: 3 spans give 15 items, which is five rows.
            mVisibleThreshold = VISIBLE_THRESHOLD * ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            mVisibleThreshold = VISIBLE_THRESHOLD * ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
    }

    private int getLastVisibleItemPosition() {
        if (mLayoutManager instanceof StaggeredGridLayoutManager) {
            // Passing null makes the layout manager allocate the array, one position per span; the
            // largest is taken as the last visible item.
            final int[] positions = ((StaggeredGridLayoutManager) mLayoutManager).findLastVisibleItemPositions(null);
            int max = 0;
            for (int position : positions) {
                max = Math.max(max, position);
            }
            return max;
        } else if (mLayoutManager instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) mLayoutManager).findLastVisibleItemPosition();
        }
        // Other layout managers report 0, so a page is asked for only while the list holds fewer
        // items than the threshold.
        return 0;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
        final int totalItemCount = mLayoutManager.getItemCount();
        final int lastVisibleItemPosition = getLastVisibleItemPosition();

        // The list was emptied (for example by a refresh), so paging starts over.
        if (totalItemCount < mPreviousTotalItemCount) {
            mCurrentPage = 0;
            mPreviousTotalItemCount = totalItemCount;
            // A list emptied to zero waits for its first page; a list that shrank but is not empty
            // may request again at once.
            mLoading = totalItemCount == 0;
        }

        // The previous page has arrived once the count has grown.
        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
        }

        // Example with threshold 5 and 40 items: last visible 36 gives 41 > 40 and requests a
        // page; 35 gives 40 and does not.
        if (!mLoading && lastVisibleItemPosition + mVisibleThreshold > totalItemCount) {
            mCurrentPage++;
            onLoadMore(mCurrentPage, totalItemCount, view);
            // Set after the call, so later scroll events send nothing until the count grows.
            mLoading = true;
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
