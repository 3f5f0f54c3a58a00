package callavel.ru.rules;

import static callavel.ru.Phone.waitFor;
import static org.junit.Assert.assertEquals;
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
 * CallaVelAPI.ApiHandler, driven by real requests to the server: a refusal reaches onError with
 * its error code, a body that is not JSON reaches onError with a message, counters arrive as numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiHandlerTest {

    /** What a request's callback was given. */
    private static class Answer implements NetworkManager.NetworkResponse {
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

        Answer await(String what) {
            waitFor(what, () -> done);
            return this;
        }
    }

    @Test
    public void refusalsGarbageAndCountersReachTheRightCallback() throws Exception {
        Phone.User anna = Phone.newUser("Анна Счётова");
        Phone.User boris = Phone.newUser("Борис");
        Phone.signIn(anna);
        CallaVelAPI api = App.getCallaVelAPI();

        Answer wrongLogin = new Answer();
        api.requestUserLogin(anna.email, "wrong", "1", wrongLogin);
        wrongLogin.await("login refusal");
        assertNull(wrongLogin.result);
        assertEquals(11, wrongLogin.error);

        // a picture where JSON is expected (a 200 answer whose body is not JSON)
        String avatar = Phone.api("user/get", "app_token", anna.token, "id", String.valueOf(anna.id)).getAsJsonObject().get("avatar").getAsString();
        Answer garbage = new Answer();
        api.makeRequest(CallaVelAPI.siteUrl + avatar, new ArrayList<NameValuePair>(), NetworkManager.RequestMethod.GET, CallaVelAPI.PROFILE, garbage);
        garbage.await("answer to a non-JSON body");
        assertNull(garbage.result);
        assertTrue(String.valueOf(garbage.error), garbage.error instanceof String && !((String) garbage.error).isEmpty());

        Phone.upload(anna, Phone.jpeg(40, 30, 0x3366cc));
        Phone.upload(anna, Phone.jpeg(30, 40, 0xcc6633));
        Phone.api("follow/add", "app_token", boris.token, "uid", String.valueOf(anna.id));
        Answer materials = new Answer();
        api.requestMaterials(String.valueOf(anna.id), "1", materials);
        Answer followers = new Answer();
        api.requestGetFollowers(String.valueOf(anna.id), "1", followers);
        materials.await("materials counter");
        followers.await("followers counter");
        assertEquals(2, materials.result);
        assertEquals(1, followers.result);
    }
}
