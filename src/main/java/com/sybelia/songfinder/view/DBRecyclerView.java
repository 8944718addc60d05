/*
 * Turns end-of-list scrolls into page requests, guarded by two flags. The owner sets allowAddPage
 * when more pages exist. startAddingPage is set here while a request is pending, and the owner
 * clears it when the request ends.
 */
package com.sybelia.songfinder.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that asks its listener for the next page when its end is reached.
 */
public class DBRecyclerView extends RecyclerView {

    public interface OnDBListViewListener {
        void onLoadMore();

        void hideLoadingFooter();

        void showLoadingFooter();
    }

    private OnDBListViewListener listener;
    private boolean allowAddPage;
    private boolean startAddingPage;

    public DBRecyclerView(Context context) {
        this(context, null);
    }

    public DBRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls that reach the bottom count; canScrollVertically(1) is
                // false once nothing is left below. A list too short to scroll never triggers
                // this.
                if (dy > 0 && !canScrollVertically(1)) {
                    loadMore();
                }
            }
        });
    }

    public void setOnDBListViewListener(OnDBListViewListener listener) {
        this.listener = listener;
    }

    public void setAllowAddPage(boolean allowAddPage) {
        this.allowAddPage = allowAddPage;
    }

    /** The owner passes false once the requested page has arrived. */
    public void setStartAddingPage(boolean startAddingPage) {
        this.startAddingPage = startAddingPage;
    }

    /** A full (re)load turns paging off until the owner allows it again. */
    public void setLoading(boolean loading) {
        // Passing false changes nothing; the owner resets the flags itself once data arrives.
        if (loading) {
            allowAddPage = false;
            startAddingPage = false;
        }
    }

    /** Requests one page at a time. */
    public void loadMore() {
        if (allowAddPage && !startAddingPage && listener != null) {
            // Set before the listener is called, so another scroll event during onLoadMore cannot
            // start a second request.
            startAddingPage = true;
            listener.showLoadingFooter();
            listener.onLoadMore();
        }
    }
}
