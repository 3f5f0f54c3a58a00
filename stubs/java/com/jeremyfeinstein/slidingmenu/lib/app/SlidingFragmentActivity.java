/*
 * Stand-in for SlidingMenu's SlidingFragmentActivity
 * (com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity, the ActionBarSherlock
 * variant). A small replacement written from the app's callers (BaseActivity, MainActivity), not
 * the library's code: the activity's content view is placed above the SlidingMenu's behind view,
 * which setBehindContentView fills.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

    private SlidingMenu mSlidingMenu;
    private boolean mSlidingMenuAttached = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSlidingMenu = new SlidingMenu(this);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    /** Sets the view shown behind the content (the menu). */
    public void setBehindContentView(int layoutResID) {
        mSlidingMenu.setMenu(layoutResID);
    }

    @Override
    public void setContentView(int layoutResID) {
        mSlidingMenu.setContent(layoutResID);
        attachSlidingMenu();
    }

    /**
     * The library throws without setBehindContentView; this stub never checks it.
     */
    private void attachSlidingMenu() {
        if (!mSlidingMenuAttached) {
            mSlidingMenuAttached = true;
            super.setContentView(mSlidingMenu);
        }
    }
}
