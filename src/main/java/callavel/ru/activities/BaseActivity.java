package callavel.ru.activities;

import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;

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
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
