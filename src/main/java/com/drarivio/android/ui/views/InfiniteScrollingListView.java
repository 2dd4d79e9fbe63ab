package com.drarivio.android.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * ListView that asks its listener for the next page when scrolling nears the end, showing a
 * progress footer while a page loads.
 */
public class InfiniteScrollingListView extends ListView implements AbsListView.OnScrollListener {
    public interface LoadMoreListener {
        boolean onLoadMore( int page, int totalItemsCount );
    }

    public static class NoMoreLoadListener implements LoadMoreListener {
        @Override
        public boolean onLoadMore( int page, int totalItemsCount ) {
            return false;
        }
    }

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int                 mVisibleThreshold = 5;

    private LoadMoreListener    mListener;

    // The current offset index of data you have loaded
    private int                 mCurrentPage = 0;

    // The total number of items in the dataset after the last load
    private int                 mPreviousTotalItemCount = 0;

    // True if we are still waiting for the last set of data
    // to load.
    private boolean             mLoading = true;

    private ProgressBar         mProgressBar;


    public InfiniteScrollingListView( Context context ) {
        super(context);

        mListener = new NoMoreLoadListener();
    }
    public InfiniteScrollingListView( Context context, AttributeSet attrs ) {
        super(context, attrs);

        mListener = new NoMoreLoadListener();
    }

    public InfiniteScrollingListView( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);

        mListener = new NoMoreLoadListener();
    }

    public InfiniteScrollingListView( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes ) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mListener = new NoMoreLoadListener();
    }


    /**
     * The progress bar and scroll listening exist only once a listener is set here. The default
     * listener never loads. A later listener keeps the bar, so a footer shown for a load in
     * progress is still removed when the load ends.
     */
    public void setLoadMoreListener( LoadMoreListener listener ) {
        mListener = listener;

        if( mProgressBar == null ) {
            mProgressBar = new ProgressBar( getContext() );
            mProgressBar.setIndeterminate( true );
        }

        setOnScrollListener( this );
    }

    public void setVisibleThreshold( int visibleThreshold ) {
        mVisibleThreshold = visibleThreshold;
    }

    @Override
    public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {

        // Find out if this is a new dataset
        int realTotalItemCount = totalItemCount - getFooterViewsCount();

        // A shrinking count means the data was replaced, so paging restarts. An empty list waits
        // for its first load, which then counts as page 1.
        if( realTotalItemCount < mPreviousTotalItemCount ) {
            mCurrentPage = 0;
            mPreviousTotalItemCount = realTotalItemCount;

            if( realTotalItemCount == 0 ) {
                mLoading = true;
            }
        }

        // If its still waiting for last set of data to load then
        // check if the data has been loaded. If it has then update
        // current page number (since a new load has occurred) and total.
        if( mLoading && ( realTotalItemCount > mPreviousTotalItemCount ) ) {
            mLoading = false;
            mPreviousTotalItemCount = realTotalItemCount;
            ++mCurrentPage;

            // The footer may not have been added, and removal failures are ignored.
            try {
                removeFooterView(mProgressBar);
            } catch( Exception e ) {
                // We don't care about errors here
            }
        }

        // If its not loading, we have not loaded the whole
        // dataset and there are not enough items after the
        // last visible item to load more, then load more
        if( !mLoading && ((realTotalItemCount - visibleItemCount) <= (firstVisibleItem + mVisibleThreshold))) {
            // The listener returns true if a load started. False stops scroll listening until a
            // listener is set again.
            mLoading = mListener.onLoadMore(mCurrentPage + 1, realTotalItemCount);

            if( !mLoading ) {
                // No more results, so we should not listen for scrolling to the end of the list.
                setOnScrollListener(null);
            } else {
                addFooterView( mProgressBar );
            }
        }
    }

    @Override
    public void onScrollStateChanged( AbsListView view, int scrollState ) {
    }
}
