/*
 * Stand-in for PagingListView's PagingBaseAdapter (com.paging.listview.PagingBaseAdapter,
 * nicolasjafelle). A small replacement written from the app's callers (WallAdapter,
 * MessagesAdapter, PagingListView), not the library's code: a BaseAdapter over a list of items
 * that pages add to.
 */
package com.paging.listview;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class PagingBaseAdapter<T> extends BaseAdapter {

    protected List<T> items;

    public PagingBaseAdapter() {
        this.items = new ArrayList<T>();
    }

    public PagingBaseAdapter(List<T> items) {
        this.items = items;
    }

    /** Appends newItems at the end. */
    public void addMoreItems(List<T> newItems) {
        this.items.addAll(newItems);
        notifyDataSetChanged();
    }

    /** Inserts newItems starting at location (0: at the top). */
    public void addMoreItems(int location, List<T> newItems) {
        this.items.addAll(location, newItems);
        notifyDataSetChanged();
    }

    public void removeAllItems() {
        this.items.clear();
        notifyDataSetChanged();
    }
}
