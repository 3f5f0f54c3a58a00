/*
 * Extends PagingListView so that a finished news request can be handed over in one call. It
 * updates the paging flags, then adds the received news to the BaseNewsAdapter that ListView
 * wraps, either at the front or at the end.
 */
package callavel.ru.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.paging.listview.PagingListView;

import callavel.ru.adapters.BaseNewsAdapter;
import callavel.ru.api.ApiNewsArray;

public class NewsPagingListView extends PagingListView {

    public NewsPagingListView(Context context) {
        super(context);
    }

    public NewsPagingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NewsPagingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void onFinishLoading(boolean hasMoreItems, ApiNewsArray newItems, boolean atFirst) {

        // The flags are updated before the items are checked, so a null or empty result still ends
        // the loading state.
        setHasMoreItems(hasMoreItems);
        setIsLoading(false);
        if(newItems != null && newItems.news.size() > 0) {
            // The cast relies on the list having header or footer views, which makes ListView wrap
            // the real adapter in a HeaderViewListAdapter; the wrapped one is the news adapter.
            ListAdapter adapter = ((HeaderViewListAdapter)this.getAdapter()).getWrappedAdapter();
            if(adapter instanceof BaseNewsAdapter) {
                // atFirst inserts the new page at index 0, ahead of the existing news, instead of
                // appending it.
                if (atFirst)
                    ((BaseNewsAdapter) adapter).addMoreItems(0, newItems);
                else
                    ((BaseNewsAdapter) adapter).addMoreItems(newItems);
            }
        }
    }
}
