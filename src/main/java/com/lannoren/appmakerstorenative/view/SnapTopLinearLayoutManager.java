/*
 * Lays rows out as LinearLayoutManager does, but a smooth scroll to a position ends with that
 * row's top aligned to the top of the list rather than at the scroller's default edge.
 */
package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;

/**
 * A smooth scroll to a position stops with that row at the top of the list.
 */
public class SnapTopLinearLayoutManager extends LinearLayoutManager {

    public SnapTopLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        // Each call makes a new scroller, and startSmoothScroll stops any smooth scroll still
        // running before this one starts.
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
