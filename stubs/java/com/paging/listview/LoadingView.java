/*
 * Stand-in for PagingListView's LoadingView (com.paging.listview.LoadingView, nicolasjafelle).
 * A small replacement written from the app's callers (PagingListView, PagingUpListView), not the
 * library's code: a list row with a spinning progress bar, built in code.
 */
package com.paging.listview;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class LoadingView extends LinearLayout {

    public LoadingView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density + 0.5f);
        setPadding(padding, padding, padding, padding);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        addView(progressBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
