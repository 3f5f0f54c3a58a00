/*
 * Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu, jfeinstein10).
 * A small replacement written from the app's callers (BaseActivity, MainActivity), not the
 * library's code: the content sits above a "behind" view (the menu); showMenu() slides the
 * content to the right and reveals the menu, showContent() covers it again. No dragging, no
 * animation: the state changes at once.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** Width of the content that stays visible at the right edge while the menu is shown. */
    private static final int BEHIND_OFFSET_DP = 60;

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private boolean mMenuShowing = false;
    private boolean mClosingTap = false;

    public SlidingMenu(Context context) {
        super(context);
        int offset = (int) (BEHIND_OFFSET_DP * context.getResources().getDisplayMetrics().density + 0.5f);

        mBehind = new FrameLayout(context);
        FrameLayout.LayoutParams behindParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT);
        behindParams.rightMargin = offset;
        mBehind.setVisibility(View.INVISIBLE);
        addView(mBehind, behindParams);

        mAbove = new FrameLayout(context);
        addView(mAbove, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Replaces the behind view (the menu) with the given layout. */
    public void setMenu(int res) {
        setMenu(LayoutInflater.from(getContext()).inflate(res, mBehind, false));
    }

    public void setMenu(View view) {
        mBehind.removeAllViews();
        mBehind.addView(view);
    }

    /** Replaces the above view (the content) with the given layout. */
    public void setContent(int res) {
        setContent(LayoutInflater.from(getContext()).inflate(res, mAbove, false));
    }

    public void setContent(View view) {
        mAbove.removeAllViews();
        mAbove.addView(view);
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    /** Slides the content aside and shows the menu behind it. */
    public void showMenu() {
        mMenuShowing = true;
        mBehind.setVisibility(View.VISIBLE);
        updateAbovePosition();
    }

    /** Puts the content back over the menu and hides the menu. */
    public void showContent() {
        mMenuShowing = false;
        mBehind.setVisibility(View.INVISIBLE);
        updateAbovePosition();
    }

    private void updateAbovePosition() {
        mAbove.setTranslationX(mMenuShowing ? mBehind.getWidth() : 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // the menu width is known only after layout
        updateAbovePosition();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // while the menu is shown, a tap on the visible strip of the content closes the menu
        if (mMenuShowing && ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && ev.getX() >= mAbove.getLeft() + mAbove.getTranslationX()) {
            mClosingTap = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mClosingTap) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            mClosingTap = false;
            showContent();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            mClosingTap = false;
        }
        return true;
    }
}
