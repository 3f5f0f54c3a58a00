/*
 * Runs a PagingListView upward, for lists whose older items sit above the newer ones. The loading
 * view is a header, a new adapter opens scrolled to its last row, and more items are requested
 * when the first row comes into view. previouosVisiblePos is shared: setAdapter and the scroll
 * listener record it, and onFinishLoading scrolls past the newly loaded rows from it so the rows
 * the user was looking at stay in place. setHasMoreItems removes the header once nothing is left
 * to load.
 */
package callavel.ru.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.paging.listview.LoadingView;
import com.paging.listview.PagingListView;

import java.util.List;

public class PagingUpListView extends PagingListView{


    public PagingUpListView(Context context) {
        super(context);
    }

    public PagingUpListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PagingUpListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Below this many items the list counts as complete: a smaller first adapter turns paging off,
     * and the scroll trigger needs at least this many rows, header included.
     */
    public static final int MIN_ITEMS_COUNT = 9;
    private int previouosVisiblePos;
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        previouosVisiblePos = this.getFirstVisiblePosition();
        if(adapter != null) {
            // Starts at the last item, the newest end, because the list pages upward; the loading
            // header, while there, comes before the items.
            setSelection(adapter.getCount()-1+getHeaderViewsCount());
            // A first adapter with, for example, 5 items is taken as the whole history, so paging
            // stops and the loading header is removed right away.
            if (adapter.getCount() < MIN_ITEMS_COUNT)
                this.setHasMoreItems(false);
        }
    }

    @Override
    public void onFinishLoading(boolean hasMoreItems, List<? extends  Object> newItems, boolean atFirst) {

        // If the new rows go above the old ones, 20 new rows and a recorded position of 0 select
        // row 20, which puts the previously first row back at the top.
        super.onFinishLoading(hasMoreItems, newItems, atFirst);
        if(newItems != null)
            setSelection(previouosVisiblePos + newItems.size());
    }

    @Override
    protected void init() {
        isLoading.set(false);
        loadinView = new LoadingView(getContext());
        // The loading view is a header rather than a footer because new pages arrive at the top.
        addHeaderView(loadinView);
        this.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Don't take any action on this
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                Log.d("DEBUG", "firstVisibleItem="+String.valueOf(firstVisibleItem));
                Log.d("DEBUG", "visibleItemCount="+String.valueOf(visibleItemCount));
                Log.d("DEBUG", "totalItemCount="+String.valueOf(totalItemCount));
                synchronized(this) {
                    // Loads older items when the list is scrolled to the top
                    if (totalItemCount >= MIN_ITEMS_COUNT && !isLoading.get() && hasMoreItems
                            && firstVisibleItem == 0
                            && pagingableListener != null) {
                        isLoading.set(true);
                        // The outer class must be named, because inside the listener this refers
                        // to the listener itself.
                        previouosVisiblePos = PagingUpListView.this.getFirstVisiblePosition();
                        pagingableListener.onLoadMoreItems();
                    }
                }
            }
        });
    }

    @Override
    public void setHasMoreItems(boolean hasMoreItems) {
        // Only removes the header; passing true later does not add it back.
        this.hasMoreItems = hasMoreItems;
        if (!this.hasMoreItems)
            removeHeaderView(loadinView);
    }
}
