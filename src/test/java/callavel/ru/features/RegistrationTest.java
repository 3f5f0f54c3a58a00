/*
 * Walks from MainActivity to LoginActivity to RegistrationActivity, fills in the registration form
 * and submits it. Each finished screen's result is passed back by hand with receiveResult to the
 * screen that started it, and login then follows by itself. Afterwards the stored token and uid
 * are checked against user/get, and the server log is searched for the registration request.
 */
package callavel.ru.features;

import static callavel.ru.Phone.follow;
import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.google.gson.JsonObject;

import callavel.ru.Phone;
import callavel.ru.R;
import callavel.ru.activities.LoginActivity;
import callavel.ru.activities.MainActivity;
import callavel.ru.activities.RegistrationActivity;
import callavel.ru.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Registering from the login screen returns email and password, and the login follows by itself. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void registrationLogsTheNewUserIn() {
        // The nanosecond stamp keeps the address unique from one run to the next.
        String email = "reg" + System.nanoTime() + "@mail.example";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = follow(main, LoginActivity.class);
        login.findViewById(R.id.btnRegister).performClick();
        RegistrationActivity reg = follow(login, RegistrationActivity.class);

        ((EditText) reg.findViewById(R.id.regEmail)).setText(email);
        ((EditText) reg.findViewById(R.id.regPassword)).setText("pa55word");
        ((EditText) reg.findViewById(R.id.regName)).setText("Вера Новикова");
        ((EditText) reg.findViewById(R.id.regCountry)).setText("Россия");
        ((EditText) reg.findViewById(R.id.regCity)).setText("Псков");
        // The current log length marks where to search later, so earlier entries cannot match.
        int from = Phone.serverLog(0).length();
        reg.findViewById(R.id.regBtnRegister).performClick();
        waitFor("registration answer", reg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());
        assertEquals(email, shadowOf(reg).getResultIntent().getStringExtra("email"));

        // Delivers the registration result to the login screen as the answer to its started
        // request, which should make it log in by itself.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, shadowOf(reg).getResultIntent());
        waitFor("automatic login", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("Вера Новикова", shadowOf(login).getResultIntent().getStringExtra("name"));

        // the stored session is the new user's, as the server knows them
        JsonObject me = Phone.api("user/get", "app_token", SettingsActivity.getStringValue("app_token")).getAsJsonObject();
        assertEquals(email, me.get("email").getAsString());
        assertEquals("Псков", me.get("town").getAsString());
        // The saved uid must be the id the server gives the new user.
        assertEquals(me.get("id").getAsString(), SettingsActivity.getStringValue("uid"));
        // the password went in a POST body over HTTPS, not in an address
        Phone.waitForServerLog(from, "POST https://www.api-host.example/api/1.2.1/user/registration (");
    }
}
