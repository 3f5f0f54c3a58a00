/*
 * Checks login against the server, with a fresh user created for each test. A clean start goes
 * from MainActivity to LoginActivity, and a correct login finishes it with RESULT_OK; that result
 * is handed back to MainActivity by hand so the profile can show the user's name. A wrong password
 * shows the login error toast and leaves the screen open. A correct login must appear in the
 * server log as a POST to the HTTPS login endpoint.
 */
package callavel.ru.features;

import static callavel.ru.Phone.follow;
import static callavel.ru.Phone.screen;
import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import callavel.ru.Phone;
import callavel.ru.R;
import callavel.ru.activities.LoginActivity;
import callavel.ru.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The start asks for a login; a login opens the profile, a wrong one is refused. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void freshStartShowsLoginAndLoginOpensProfileWithTheUsersName() {
        // A new account per test keeps each result independent of what other tests did on the
        // server.
        Phone.User user = Phone.newUser("Анна Логинова");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = follow(main, LoginActivity.class);
        assertTrue(login.findViewById(R.id.tvLogin).isShown());
        assertTrue(login.findViewById(R.id.btnRegister).isShown());

        ((EditText) login.findViewById(R.id.tvLogin)).setText(user.email);
        ((EditText) login.findViewById(R.id.tvPassword)).setText(user.password);
        login.findViewById(R.id.btnEnter).performClick();
        // The activity finishes only after the server has answered, so the test waits for
        // isFinishing instead of asserting straight after the click.
        waitFor("login answer", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Robolectric does not deliver activity results by itself. The test replays MainActivity's
        // pending for-result request with the login's result intent, so MainActivity handles the
        // result as it would on a device.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(login).getResultIntent());
        waitFor("profile", () -> screen(main).contains("Анна Логинова"));
    }

    @Test
    public void wrongPasswordShowsLoginError() {
        Phone.User user = Phone.newUser("Борис");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.tvLogin)).setText(user.email);
        ((EditText) login.findViewById(R.id.tvPassword)).setText("wrong");
        login.findViewById(R.id.btnEnter).performClick();
        // The toast appears only after the server refuses the login, so the test polls for it.
        waitFor("error toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.error_login_string), ShadowToast.getTextOfLatestToast());
        // The login screen stays open after a refused login so the user can try again.
        assertTrue(!login.isFinishing());
    }

    @Test
    public void loginSendsThePasswordOverHttpsInAPostBody() {
        Phone.User user = Phone.newUser("Вадим Шифров");
        // The log's length before the login is the offset to search from, so log lines from
        // earlier tests cannot satisfy the check.
        int from = Phone.serverLog(0).length();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.tvLogin)).setText(user.email);
        ((EditText) login.findViewById(R.id.tvPassword)).setText(user.password);
        login.findViewById(R.id.btnEnter).performClick();
        waitFor("login answer", login::isFinishing);
        // The expected line names both the method and the full https URL, so a GET request or a
        // plain-http request would not match.
        Phone.waitForServerLog(from, "POST https://www.api-host.example/api/1.2.1/user/login (");
    }
}
