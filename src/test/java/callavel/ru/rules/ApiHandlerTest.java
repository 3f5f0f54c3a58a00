package callavel.ru.rules;

import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import callavel.ru.App;
import callavel.ru.Phone;
import callavel.ru.api.CallaVelAPI;
import callavel.ru.managers.NetworkManager;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * CallaVelAPI.ApiHandler, driven by a real request to the server: a body that is not JSON reaches
 * onError with a message (refusals and counters are checked through LoginTest and ProfileTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiHandlerTest {

    /** What a request's callback was given. */
    private static class Answer implements NetworkManager.NetworkResponse {
        /**
         * Set by whichever callback runs; done tells await to stop waiting.
         */
        Object result, error;
        boolean done;

        @Override
        public void onResponse(Object result) {
            this.result = result;
            done = true;
        }

        @Override
        public void onError(Object err) {
            error = err;
            done = true;
        }

        /**
         * Waits through waitFor until either callback has run, then returns itself so the call can
         * be chained.
         */
        Answer await(String what) {
            waitFor(what, () -> done);
            return this;
        }
    }

    @Test
    public void nonJsonBodyReachesOnErrorWithAMessage() throws Exception {
        Phone.User anna = Phone.newUser("Анна Счётова");
        Phone.signIn(anna);
        CallaVelAPI api = App.getCallaVelAPI();

        // a picture where JSON is expected (a 200 answer whose body is not JSON)
        String avatar = Phone.api("user/get", "app_token", anna.token, "id", String.valueOf(anna.id)).getAsJsonObject().get("avatar").getAsString();
        Answer garbage = new Answer();
        api.makeRequest(CallaVelAPI.siteUrl + avatar, new ArrayList<NameValuePair>(), NetworkManager.RequestMethod.GET, CallaVelAPI.PROFILE, garbage);
        garbage.await("answer to a non-JSON body");
        // onResponse must not run for such a body; the error must be a non-empty String, which the
        // failure message prints.
        assertNull(garbage.result);
        assertTrue(String.valueOf(garbage.error), garbage.error instanceof String && !((String) garbage.error).isEmpty());
    }
}
