/*
 * Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh
 * (uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh, chrisbanes).
 * A small replacement written from the app's callers (NewsFragment, ProfileFragment), not the
 * library's code: the builder that connects a PullToRefreshLayout to its listener.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        // The activity is ignored here, whereas the library attaches its refresh header to it.
        return new SetupWizard();
    }

    public static class SetupWizard {
        private boolean mAllChildrenArePullable = false;
        private OnRefreshListener mListener;

        private SetupWizard() {
        }

        /** Every child of the layout starts a refresh when pulled down from its top. */
        public SetupWizard allChildrenArePullable() {
            mAllChildrenArePullable = true;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(mAllChildrenArePullable, mListener);
        }
    }
}
