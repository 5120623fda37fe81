package com.lannoren.appmakerstorenative.utils;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page when the list is scrolled near its end. In reverse mode the list starts
 * at the last page and asks for the previous page near its top, down to page 1.
 */
public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
    public static final int STARTING_PAGE_INDEX = 1;
    private static final int VISIBLE_THRESHOLD = 5;

    private RecyclerView.LayoutManager mLayoutManager;
    private int mTotalPagesCount = STARTING_PAGE_INDEX;
    private boolean mReverseMode;
    private int mHeadersCount;
    // The last page asked for, by the owner (the first one) or by this listener
    private int mCurrentPage = STARTING_PAGE_INDEX;
    private int mPreviousTotalItemCount;
    private boolean mLoading;

    public abstract void onLoadMore(int page, int totalItemsCount);

    // Resets paging before a new list
    public void init() {
        mCurrentPage = mReverseMode ? mTotalPagesCount : STARTING_PAGE_INDEX;
        mPreviousTotalItemCount = 0;
        mLoading = false;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (!(mLayoutManager instanceof LinearLayoutManager)) return;
        LinearLayoutManager layoutManager = (LinearLayoutManager) mLayoutManager;
        int totalItemCount = layoutManager.getItemCount();
        if (totalItemCount < mPreviousTotalItemCount) {
            mPreviousTotalItemCount = totalItemCount;
        }
        // The list grew, so the page asked for has arrived
        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
        }
        if (mLoading || isAllDataLoaded() || totalItemCount == 0) return;

        int threshold = VISIBLE_THRESHOLD;
        if (layoutManager instanceof GridLayoutManager) {
            threshold *= ((GridLayoutManager) layoutManager).getSpanCount();
        }
        boolean nearEdge = mReverseMode
                ? layoutManager.findFirstVisibleItemPosition() - mHeadersCount <= threshold
                : layoutManager.findLastVisibleItemPosition() + threshold >= totalItemCount;
        if (nearEdge) {
            mCurrentPage += mReverseMode ? -1 : 1;
            mLoading = true;
            mPreviousTotalItemCount = totalItemCount;
            onLoadMore(mCurrentPage, totalItemCount);
        }
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

    public void setTotalPagesCount(int totalPagesCount) {
        mTotalPagesCount = totalPagesCount;
    }

    public int getTotalPagesCount() {
        return mTotalPagesCount;
    }

    // Reverse mode starts from the last page
    public void setReverseMode(boolean reverseMode) {
        mReverseMode = reverseMode;
        init();
    }

    public boolean isReverseMode() {
        return mReverseMode;
    }

    // True once the last page in the current direction has been asked for
    public boolean isAllDataLoaded() {
        return mReverseMode ? mCurrentPage <= STARTING_PAGE_INDEX : mCurrentPage >= mTotalPagesCount;
    }

    public void setHeadersCount(int headersCount) {
        mHeadersCount = headersCount;
    }
}
