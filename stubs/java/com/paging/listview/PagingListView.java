/*
 * Stand-in for PagingListView (com.paging.listview.PagingListView, nicolasjafelle).
 * A small replacement written from the app's callers (PagingUpListView, NewsPagingListView, the
 * fragments and activities that page with it), not the library's code: a ListView with a
 * LoadingView footer that asks its Pagingable for more items when the last row is reached.
 */
package com.paging.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class PagingListView extends ListView {

    public interface Pagingable {
        void onLoadMoreItems();
    }

    protected AtomicBoolean isLoading = new AtomicBoolean(false);
    protected boolean hasMoreItems;
    protected Pagingable pagingableListener;
    protected LoadingView loadinView;

    public PagingListView(Context context) {
        super(context);
        init();
    }

    public PagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setIsLoading(boolean isLoading) {
        this.isLoading.set(isLoading);
    }

    public void setPagingableListener(Pagingable pagingableListener) {
        this.pagingableListener = pagingableListener;
    }

    /** Removes the loading footer when no more items exist, and adds it back when more are expected again. */
    public void setHasMoreItems(boolean hasMoreItems) {
        this.hasMoreItems = hasMoreItems;
        if (!this.hasMoreItems) {
            removeFooterView(loadinView);
        } else if (getFooterViewsCount() == 0) {
            addFooterView(loadinView);
        }
    }

    /**
     * Ends a load: stores whether more items exist and adds newItems to the wrapped
     * PagingBaseAdapter, at the top when atFirst, else at the end.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void onFinishLoading(boolean hasMoreItems, List<? extends Object> newItems, boolean atFirst) {
        setHasMoreItems(hasMoreItems);
        setIsLoading(false);
        if (newItems != null && newItems.size() > 0) {
            ListAdapter adapter = getAdapter();
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            }
            if (adapter instanceof PagingBaseAdapter) {
                if (atFirst) {
                    ((PagingBaseAdapter) adapter).addMoreItems(0, newItems);
                } else {
                    ((PagingBaseAdapter) adapter).addMoreItems(newItems);
                }
            }
        }
    }

    protected void init() {
        isLoading.set(false);
        loadinView = new LoadingView(getContext());
        addFooterView(loadinView);
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // the last row (the loading footer while more items exist) is on screen
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && hasMoreItems && !isLoading.get() && pagingableListener != null) {
                    isLoading.set(true);
                    pagingableListener.onLoadMoreItems();
                }
            }
        });
    }
}
