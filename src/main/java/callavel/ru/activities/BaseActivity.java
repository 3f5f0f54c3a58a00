package callavel.ru.activities;

import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

import callavel.ru.R;

/**
 * Sliding-menu base of MainActivity: the menu (R.layout.menu_frame, filled with MenuFragment by
 * MainActivity) lies behind the content, and the action bar's home button opens it
 * (MainActivity.onOptionsItemSelected calls getSlidingMenu().showMenu()).
 */
public class BaseActivity extends SlidingFragmentActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The menu_frame container has to exist from the start: after a recreation the fragment
        // manager puts the restored menu fragment back into it.
        setBehindContentView(R.layout.menu_frame);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
