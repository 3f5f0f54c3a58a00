/*
 * Follows one session from the profile to logout and on to a second login. A first back press only
 * shows the exit warning. The menu's logout clears the stored app_token and uid and opens the
 * login screen. The server then refuses the old token with error code 12. Logging in as a new user
 * through the same screen, with the result handed back to MainActivity by hand, shows that user's
 * own profile and their name in the rebuilt menu.
 */
package callavel.ru.features;

import static callavel.ru.Phone.follow;
import static callavel.ru.Phone.screen;
import static callavel.ru.Phone.texts;
import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

/** Back once warns before exiting; the menu's logout ends the session and shows the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void backWarnsOnceAndLogoutEndsSessionAndShowsLogin() {
        Phone.User user = Phone.newUser("Глеб Выходов");
        // The user signs in before MainActivity is built, so the activity opens on the profile,
        // which is what the wait below expects.
        Phone.signIn(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both conditions are needed because the menu fragment is attached separately from the
        // profile content, and the menu is used below.
        waitFor("profile and menu", () -> screen(main).contains("Глеб Выходов")
                && main.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MenuFragment);

        // the first back press only warns (the second would end the process)
        main.onBackPressed();
        assertEquals(main.getString(R.string.pressBack), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.getSlidingMenu().showMenu();
        MenuFragment menu = (MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        ListView list = menu.getListView();
        // the news were the screen used last
        shadowOf(list).performItemClick(MenuFragment.NEWS);
        // The news progress bar exists but is hidden once the news page has finished loading.
        waitFor("news", () -> main.findViewById(R.id.pbarNews) != null && !main.findViewById(R.id.pbarNews).isShown());
        // The title at the LOGOUT position is checked first, because the click that follows picks
        // the row by position alone.
        assertEquals(main.getString(R.string.menu_logout), ((MenuFragment.MenuItem) list.getItemAtPosition(MenuFragment.LOGOUT)).title);
        shadowOf(list).performItemClick(MenuFragment.LOGOUT);
        // Logout clears the session asynchronously, so the test polls for the empty app_token and
        // then checks that uid was cleared as well.
        waitFor("token cleared", () -> SettingsActivity.getStringValue("app_token").isEmpty());
        assertEquals("", SettingsActivity.getStringValue("uid"));
        LoginActivity login = follow(main, LoginActivity.class);
        assertTrue(login.findViewById(R.id.btnEnter).isShown());

        // the old token no longer opens anything on the server
        String refused = null;
        try {
            // A server error surfaces here as an AssertionError. Its message must contain
            // error_code 12 to count as a refusal; a call that succeeds leaves refused null, and
            // the assertion below fails.
            Phone.api("user/get", "app_token", user.token);
        } catch (AssertionError e) {
            refused = e.getMessage();
        }
        assertTrue("server still accepts the token", refused != null && refused.contains("\"error_code\":12"));

        // another user logging in there gets their own profile, and the menu shows their name
        Phone.User next = Phone.newUser("Нина Входова");
        ((EditText) login.findViewById(R.id.tvLogin)).setText(next.email);
        ((EditText) login.findViewById(R.id.tvPassword)).setText(next.password);
        login.findViewById(R.id.btnEnter).performClick();
        waitFor("login", login::isFinishing);
        // As in the login flow, Robolectric needs the login's result replayed into MainActivity's
        // pending request.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        // The wait checks the profile name and the menu's text for the new name, because both are
        // rebuilt after the second login and could still show the old user for a while.
        waitFor("the new user's profile and menu", () -> main.findViewById(R.id.tvName) != null
                && "Нина Входова".equals(((TextView) main.findViewById(R.id.tvName)).getText().toString())
                && main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView() != null
                && texts(((MenuFragment) main.getSupportFragmentManager().findFragmentById(R.id.menu_frame)).getListView()).contains("Нина Входова"));
        // These buttons apply only to other users' profiles, so they stay hidden on the user's own
        // profile.
        assertFalse("message/follow buttons on the own profile", main.findViewById(R.id.profileBtnLayout).isShown());
    }
}
