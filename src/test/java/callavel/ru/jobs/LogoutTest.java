package callavel.ru.jobs;

import static callavel.ru.Phone.follow;
import static callavel.ru.Phone.screen;
import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import callavel.ru.Phone;
import callavel.ru.R;
import callavel.ru.activities.LoginActivity;
import callavel.ru.activities.MainActivity;
import callavel.ru.activities.SettingsActivity;
import callavel.ru.fragments.MenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 15: back once warns before exiting; the menu's logout ends the session and shows the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void backWarnsOnceAndLogoutEndsSessionAndShowsLogin() {
        Phone.User user = Phone.newUser("Глеб Выходов");
        Phone.signIn(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("profile and menu", () -> screen(main).contains("Глеб Выходов")
                && main.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MenuFragment);

        // the first back press only warns (the second would end the process)
        main.onBackPressed();
        assertEquals(main.getString(R.string.pressBack), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.getSlidingMenu().showMenu();
        MenuFragment menu = (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        ListView list = menu.getListView();
        assertEquals(main.getString(R.string.menu_logout), ((MenuFragment.MenuItem) list.getItemAtPosition(MenuFragment.LOGOUT)).title);
        shadowOf(list).performItemClick(MenuFragment.LOGOUT);
        waitFor("token cleared", () -> SettingsActivity.getStringValue("app_token").isEmpty());
        assertEquals("", SettingsActivity.getStringValue("uid"));
        LoginActivity login = follow(main, LoginActivity.class);
        assertTrue(login.findViewById(R.id.btnEnter).isShown());

        // the old token no longer opens anything on the server
        String refused = null;
        try {
            Phone.api("user/get", "app_token", user.token);
        } catch (AssertionError e) {
            refused = e.getMessage();
        }
        assertTrue("server still accepts the token", refused != null && refused.contains("\"error_code\":12"));
    }
}
