/*
 * Stand-in for ActionBar-PullToRefresh's OnRefreshListener
 * (uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener, chrisbanes).
 * A small replacement written from the app's callers (NewsFragment, ProfileFragment).
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    /** Called when the user has pulled the view far enough; view is the child that was pulled. */
    void onRefreshStarted(View view);
}
