/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout
 * (uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout, chrisbanes).
 * A small replacement written from the app's callers (news_layout / profile_wall_layout,
 * NewsFragment, ProfileFragment), not the library's code: a FrameLayout whose pullable children
 * start a refresh when dragged down while scrolled to their top. Pulling further than half of
 * the layout's height calls the OnRefreshListener and shows an indeterminate progress bar along
 * the top edge (the layout's last child) until setRefreshComplete().
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    /** Part of the layout's height a pull has to cover to start a refresh. */
    private static final float REFRESH_PULL_FRACTION = 0.5f;

    private final int mTouchSlop;
    private boolean mAllChildrenArePullable = false;
    private OnRefreshListener mListener;
    private ProgressBar mProgress;
    private boolean mRefreshing = false;

    /** Child under the current touch that is scrolled to its top, or null. */
    private View mPulledChild;
    private float mInitialX;
    private float mInitialY;
    private boolean mPulling = false;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setup(boolean allChildrenArePullable, OnRefreshListener listener) {
        mAllChildrenArePullable = allChildrenArePullable;
        mListener = listener;
        if (mProgress == null) {
            mProgress = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            mProgress.setIndeterminate(true);
            mProgress.setVisibility(View.GONE);
            // The progress bar becomes the layout's last child, so getChildCount() includes it;
            // the library shows its progress in a header over the action bar instead.
            addView(mProgress, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
    }

    /** Ends the refresh started by a pull: hides the progress bar, pulls are accepted again. */
    public void setRefreshComplete() {
        mRefreshing = false;
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    private void startRefresh(View view) {
        mRefreshing = true;
        mPulling = false;
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }
        if (mListener != null) {
            mListener.onRefreshStarted(view);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mPulledChild != null && !mRefreshing) {
                    if (isDownwardDrag(ev)) {
                        // a downward drag from the top: the pull is ours from now on
                        mPulling = true;
                        pulledTo(ev.getY());
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPulledChild = null;
                mPulling = false;
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // no child took the touch: go on receiving it when a pull can start here
                touchDown(ev);
                return mPulledChild != null && !mRefreshing;
            case MotionEvent.ACTION_MOVE:
                if (mPulledChild != null && !mRefreshing) {
                    if (!mPulling && isDownwardDrag(ev)) {
                        mPulling = true;
                    }
                    if (mPulling) {
                        pulledTo(ev.getY());
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mPulling && !mRefreshing) {
                    pulledTo(ev.getY());
                }
                mPulledChild = null;
                mPulling = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mPulledChild = null;
                mPulling = false;
                return true;
        }
        return false;
    }

    private void touchDown(MotionEvent ev) {
        mInitialX = ev.getX();
        mInitialY = ev.getY();
        mPulling = false;
        mPulledChild = mRefreshing ? null : findPullableChildAt(ev.getX(), ev.getY());
    }

    /** Moved down past the touch slop, more down than sideways, since the touch went down. */
    private boolean isDownwardDrag(MotionEvent ev) {
        float dy = ev.getY() - mInitialY;
        return dy > mTouchSlop && dy > Math.abs(ev.getX() - mInitialX);
    }

    private void pulledTo(float y) {
        if (mPulledChild != null && y - mInitialY >= getHeight() * REFRESH_PULL_FRACTION) {
            startRefresh(mPulledChild);
        }
    }

    /** The pullable child under (x, y) when nothing under that point can scroll further up. */
    private View findPullableChildAt(float x, float y) {
        if (!mAllChildrenArePullable) {
            return null;
        }
        float px = x + getScrollX();
        float py = y + getScrollY();
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child == mProgress || !isUnder(child, px, py)) {
                continue;
            }
            return canScrollUpAt(child, px - child.getLeft(), py - child.getTop()) ? null : child;
        }
        return null;
    }

    /** x, y: the point in the parent's coordinates (scroll included). */
    private static boolean isUnder(View child, float x, float y) {
        return child.getVisibility() == View.VISIBLE
                && x >= child.getLeft() && x < child.getRight()
                && y >= child.getTop() && y < child.getBottom();
    }

    /** x, y: the point in view's own coordinates (before its scroll). */
    private static boolean canScrollUpAt(View view, float x, float y) {
        if (view.canScrollVertically(-1)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            float px = x + view.getScrollX();
            float py = y + view.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View child = group.getChildAt(i);
                if (isUnder(child, px, py)) {
                    return canScrollUpAt(child, px - child.getLeft(), py - child.getTop());
                }
            }
        }
        return false;
    }
}
