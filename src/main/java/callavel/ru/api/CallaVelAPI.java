/*
 * Builds authenticated requests for a remote JSON API and turns its replies into model objects
 * delivered to a NetworkResponse callback. Each request method collects name/value pairs, usually
 * the stored app_token plus a uid that falls back to the logged-in user's stored uid when left
 * empty. It appends them as query parameters to a path under apiUrl and hands URL, pairs, HTTP
 * method, a request-type constant and the callback to the inherited makeRequest. The nested
 * ApiHandler receives finished results as Messages, checks the success flag, unwraps the response
 * member and switches on msg.what against the same constants to pick a parser. Server failures
 * reach onError as the integer error_code, and local parse or IO failures as a message string.
 */
package callavel.ru.api;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import callavel.ru.Utils;
import callavel.ru.activities.SettingsActivity;
import callavel.ru.managers.NetworkManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CallaVelAPI extends NetworkManager
{

    /**
     * Created lazily by getInstance. It holds the one client and, through the superclass, its
     * single ApiHandler.
     */
    private static CallaVelAPI m_instance;
    public static final String siteUrl = "https://www.api-host.example";
    /**
     * Base for every endpoint. Each method appends an encoded path such as user/get to it, so the
     * API version segment is fixed here for all calls.
     */
    public static final String apiUrl = siteUrl + "/api/1.2.1/";
    /**
     * ApiHandler handles SEND_PICTURE by passing the unwrapped response text straight to the
     * callback.
     */
    public static final int SEND_PICTURE = 222;
    public static final int PICTURE = 111;
    // user
    public static final int LOGIN = 0;
    /**
     * Request-type constants. Each request method passes one to makeRequest, and ApiHandler's
     * switch compares msg.what against the same values. Every value must stay unique across the
     * whole set, or two kinds of reply would be parsed the same way.
     */
    public static final int PROFILE = 1;
    public static final int OBJECT = 2;
    public static final int OBJECT_USER_TYPES = 3;
    public static final int MATERIAL = 4;
    public static final int LOGOUT = 5;
    /**
     * Counter types share an endpoint with their list request. The counter argument switches to
     * them so that the handler parses the reply as a single integer instead of a list.
     */
    public static final int MATERIAL_COUNTER = 42;
    public static final int OBJECT_COUNTER = 26;
    public static final int NEWS = 7;
    public static final int REGISTRATION = 8;
    public static final int DIALOGS = 9;
    public static final int DIALOGS_MESSAGES = 10;

    /**
     * Wall, like and rate types. The CHECK variants are chosen when a non-empty check argument is
     * given, and they yield a boolean instead of the toggle result.
     */
    public static final int PROFILE_WALL = 12;
    public static final int PROFILE_ADD_MESSAGE = 13;
    public static final int PROFILE_TOOGLE_LIKE = 14;
    public static final int PROFILE_CHECK_LIKE = 15;
    public static final int PROFILE_TOOGLE_RATE = 16;
    public static final int PROFILE_CHECK_RATE = 17;


    /**
     * Feed, watering and molting all decode to a single ApiObjectAction.
     */
    public static final int OBJECT_FEED = 22;
    public static final int OBJECT_WATERING = 23;
    public static final int OBJECT_MOLTING = 24;
    public static final int OBJECT_TOOGLE_LIKE = 25;
    public static final int MATERIAL_REMOVE = 41;
    /**
     * The _COUNTER values reuse the list endpoints with a counter parameter. IS_FOLLOW, ADD and
     * REMOVE yield a Boolean built from the response text.
     */
    public static final int FOLLOWERS = 61;
    public static final int FOLLOWERS_COUNTER = 611;
    public static final int FOLLOWINGS = 62;
    public static final int FOLLOWINGS_COUNTER = 621;
    public static final int FOLLOWINGS_IS_FOLLOW = 63;
    public static final int FOLLOWINGS_ADD = 64;
    public static final int FOLLOWINGS_REMOVE = 65;
    public static final int DIALOGS_SEND_MESSAGE = 101;


    /**
     * Synchronized so that concurrent first calls cannot build two clients. The first call
     * constructs ApiHandler with Handler's no-argument constructor, which binds it to the calling
     * thread's Looper. That first call must therefore come from a thread that has a Looper, and
     * every reply is then handled on that thread.
     */
    public static synchronized CallaVelAPI getInstance()
    {
        if (null == m_instance)
        {
            m_instance = new CallaVelAPI();
        }
        return m_instance;
    }

    /**
     * Private, so the singleton is the only instance. The handler given to the superclass is the
     * one whose handleMessage later parses every reply.
     */
    private CallaVelAPI()
    {
        super(new ApiHandler());
    }



    /**
     * Unfollows the given user. The pairs go both into the query string and into the list passed
     * to makeRequest. With the FOLLOWINGS_REMOVE type the handler delivers Boolean.valueOf of the
     * unwrapped response, so only the literal text true yields true.
     */
    public void requestRemoveFollowing(String uid, final NetworkResponse r)
    {
        try
        {
            // appendEncodedPath adds the segment without escaping, so the slash in follow/remove
            // stays a path separator. appendQueryParameter below does escape values, so a uid of a
            // b is sent as a%20b.
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("follow/remove");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("uid", uid));
            // The token is read from settings on every call rather than kept in a field, so a
            // token stored after login is used by the next request.
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            for (NameValuePair p : params)
            {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }

            // makeRequest is the only call here that can throw the checked IOException. Such a
            // failure is sent to r.onError with the exception message, so the caller learns of it
            // through the same callback as server errors.
            makeRequest(builder.build().toString(), params, RequestMethod.GET, FOLLOWINGS_REMOVE, r);
        }
        catch (IOException e)
        {
            r.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Follows the given user. It mirrors requestRemoveFollowing except for the follow/add path and
     * the FOLLOWINGS_ADD type, whose reply is also turned into a Boolean by comparing text.
     */
    public void requestAddFollowing(String uid, final NetworkResponse r)
    {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("follow/add");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("uid", uid));
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            for (NameValuePair p : params)
            {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }

            makeRequest(builder.build().toString(), params, RequestMethod.GET, FOLLOWINGS_ADD, r);
        }
        catch (IOException e)
        {
            r.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Asks whether the current user follows following_uid. The parameter is named following_uid
     * here, not uid as in add and remove. The reply becomes true only if the unwrapped response
     * text is true, ignoring case.
     */
    public void requestIsFollowing(String following_uid, final NetworkResponse r)
    {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("follow/isFollowing");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("following_uid", following_uid));
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            for (NameValuePair p : params)
            {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }

            makeRequest(builder.build().toString(), params, RequestMethod.GET, FOLLOWINGS_IS_FOLLOW, r);
        }
        catch (IOException e)
        {
            r.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the user's own followings: the empty uid makes the three-argument form substitute
     * the stored uid.
     */
    public void requestGetFollowings(final NetworkResponse r) {
        requestGetFollowings("", r);
    }

    /**
     * An empty counter keeps the type FOLLOWINGS, so a list is returned.
     */
    public void requestGetFollowings(String uid, final NetworkResponse r) {
        requestGetFollowings(uid, "", r);
    }

    /**
     * Lists the users that uid follows, or asks for their number when a counter is given. uid and
     * counter must be non-null: equals and isEmpty are called on them directly, and the resulting
     * NullPointerException is not an IOException, so it is not caught here.
     */
    public void requestGetFollowings(String uid, String counter, final NetworkResponse r)
    {
        try {
            int type = FOLLOWINGS;
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("follow/getFollowing");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            // An empty uid means the logged-in user. For example, uid "" with a stored uid of 42
            // sends uid=42.
            if (uid.equals(""))
                params.add(new BasicNameValuePair("uid", SettingsActivity.getStringValue("uid")));
            else
                params.add(new BasicNameValuePair("uid", uid));
            // Any non-empty counter switches the type, not only "1". A counter of "0" still sends
            // counter=0 and makes the handler parse the reply with Integer.parseInt instead of as
            // a people list.
            if (!counter.isEmpty()) {
                params.add(new BasicNameValuePair("counter", counter));
                type = FOLLOWINGS_COUNTER;
            }
            for (NameValuePair p: params) {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }

            String url = builder.build().toString();

            // The URL already carries every pair as query parameters, and the same list is also
            // handed over, so makeRequest receives the parameters in both forms.
            makeRequest(url, params, RequestMethod.GET, type, r);

        } catch (IOException e) {
            r.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fetches a page of the news feed. An empty limit or offset is left out of the request. The
     * argument order is offset before limit, the reverse of requestUserWall.
     */
    public void requestGetNews(String uid, String offset, String limit, final NetworkResponse r) {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("user/getNews");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if (!limit.isEmpty())
                params.add(new BasicNameValuePair("limit", limit));
            if (!offset.isEmpty())
                params.add(new BasicNameValuePair("offset", offset));
            // An empty uid falls back to the stored uid, so the feed is always requested for a
            // named user.
            if (!uid.isEmpty())
                params.add(new BasicNameValuePair("uid", uid));
            else
                params.add(new BasicNameValuePair("uid", SettingsActivity.getStringValue("uid")));
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            for (NameValuePair p: params) {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }

            // With the NEWS type the handler builds an ApiNewsArray from seven arrays in the
            // response.
            makeRequest(builder.build().toString(), params, RequestMethod.GET, NEWS, r);

        } catch (IOException e) {
            r.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Both uid and counter are empty: the followers of the logged-in user, returned as a list.
     */
    public void requestGetFollowers(final NetworkResponse r) {
        requestGetFollowers("", "", r);
    }

    public void requestGetFollowers(String uid, final NetworkResponse r) {
        requestGetFollowers(uid, "", r);
    }

    /**
     * Same shape as requestGetFollowings but against follow/getFollowers. Here uid is tested with
     * isEmpty rather than equals("") to the same effect, and any non-empty counter switches to
     * FOLLOWERS_COUNTER.
     */
    public void requestGetFollowers(String uid, String counter, final NetworkResponse r) {
        try
        {
            int type = FOLLOWERS;
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("follow/getFollowers");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            if (uid.isEmpty())
                params.add(new BasicNameValuePair("uid", SettingsActivity.getStringValue("uid")));
            else
                params.add(new BasicNameValuePair("uid", uid));
            if (!counter.isEmpty()) {
                params.add(new BasicNameValuePair("counter", counter));
                type = FOLLOWERS_COUNTER;
            }
            for (NameValuePair p: params) {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }

            String url = builder.build().toString();

            makeRequest(url, params, RequestMethod.GET, type, r);

        } catch (IOException e) {
            r.onError(e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Sends a private message to uid. The text travels as a query parameter of a GET, so
     * appendQueryParameter percent-escapes it into the URL. Success yields plain true without the
     * response body being read.
     */
    public void requestSendMessage(String uid, String message, final NetworkResponse r)
    {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("pm/send");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("uid", uid));
            params.add(new BasicNameValuePair("message", message));
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            for (NameValuePair p : params)
            {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }

            makeRequest(builder.build().toString(), params, RequestMethod.GET, DIALOGS_SEND_MESSAGE, r);
        }
        catch (IOException e)
        {
            r.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * No paging: empty offset and limit are left out of the request.
     */
    public void requestGetMessages(String uid, NetworkResponse r) {
        requestGetMessages(uid, "", "", r);
    }

    /**
     * Loads the conversation with uid. uid is sent as given, with no fallback to the stored uid,
     * so an empty uid goes out as an empty value. The handler attaches the returned partner
     * profile only to the first message of the list.
     */
    public void requestGetMessages(String uid, String offset, String limit, final NetworkResponse r) {
        try {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("pm/getMessages");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("uid", uid));
            if (!offset.isEmpty())
                params.add(new BasicNameValuePair("offset", offset));
            if (!limit.isEmpty())
                params.add(new BasicNameValuePair("limit", limit));
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            for (NameValuePair p : params) {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }

            makeRequest(builder.build().toString(), params, RequestMethod.GET, DIALOGS_MESSAGES, r);

        } catch (IOException e) {
            r.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Posts a comment to a wall; the text is sent under the name comment. An empty uid posts to
     * the logged-in user's own wall through the stored uid. Success yields true.
     */
    public void requestAddWallMessage(String message, String uid, final NetworkResponse r) {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("user/addMessage");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            params.add(new BasicNameValuePair("comment", message));
            if (!uid.isEmpty())
                params.add(new BasicNameValuePair("uid", uid));
            else
                params.add(new BasicNameValuePair("uid", SettingsActivity.getStringValue("uid")));

            for (NameValuePair p: params) {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }

            makeRequest(builder.build().toString(), params, RequestMethod.GET, PROFILE_ADD_MESSAGE, r);

        } catch (IOException e) {
            r.onError(e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * All three strings are empty, so no pid, limit or offset is sent, leaving only app_token.
     */
    public void requestUserWall(final NetworkResponse r) {
        requestUserWall("", "", "", r);
    }
    /**
     * In the four-argument form, uid becomes the pid parameter.
     */
    public void requestUserWall(String uid, final NetworkResponse r) {
        requestUserWall(uid, "", "", r);
    }
    /**
     * Lists message chains. Only app_token is sent, so the user is identified by the token alone.
     * The handler parses the reply into ApiDialog objects with the sender flattened into from_*
     * fields.
     */
    public void requestPmDialogs(final NetworkResponse r) {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("pm/getChainList");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            for (NameValuePair p : params)
                builder.appendQueryParameter(p.getName(), p.getValue());

            makeRequest(builder.build().toString(), params, RequestMethod.GET, DIALOGS, r);
        }
        catch (IOException e)
        {
            r.onError(e.getMessage());
            e.printStackTrace();
        }

    }


    /**
     * Fetches wall entries. Unlike the other profile calls, the target is sent as pid, and an
     * empty uid is left out rather than replaced by the stored uid. The argument order is limit
     * then offset, the reverse of requestGetNews and requestGetMessages.
     */
    public void requestUserWall(String uid, String limit, String offset, final NetworkResponse r) {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("user/getWall");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            if (!limit.isEmpty()) params.add(new BasicNameValuePair("limit", limit));
            if (!uid.isEmpty()) params.add(new BasicNameValuePair("pid", uid));
            if (!offset.isEmpty()) params.add(new BasicNameValuePair("offset", offset));
            for (NameValuePair p: params) {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }

            makeRequest(builder.build().toString(), params, RequestMethod.GET, PROFILE_WALL, r);

        } catch (IOException e) {
            r.onError(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Shorthand that sends an empty mark and no comment. With a non-empty check it becomes a rate
     * check.
     */
    public void requestUserToogleRate(String uid, String check, final NetworkResponse r) {
        requestUserToogleRate(uid, check, "", "", r);
    }

    /**
     * Rates a user, or asks whether they are already rated when check is non-empty. mark is always
     * sent, even when empty, while comment is added only when non-empty. A toggle reply becomes a
     * Pair of the type string and the rating float; a check reply becomes the is_rated boolean.
     */
    public void requestUserToogleRate(String uid, String check, String mark, String comment, final NetworkResponse r) {
        try
        {
            int type = PROFILE_TOOGLE_RATE;
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("user/toggleRate");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if (!uid.isEmpty()) params.add(new BasicNameValuePair("uid", uid));
            else params.add(new BasicNameValuePair("uid", SettingsActivity.getStringValue("uid")));
            params.add(new BasicNameValuePair("mark", mark));
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            // For example, check "1" adds check=1 and changes the type to PROFILE_CHECK_RATE, so
            // the handler reads is_rated instead of type and rating.
            if (!check.isEmpty()) {
                params.add(new BasicNameValuePair("check", check));
                type = PROFILE_CHECK_RATE;
            }
            if (!comment.isEmpty()) params.add(new BasicNameValuePair("comment", comment));

            for (NameValuePair p: params) {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }
            String url = builder.build().toString();
            makeRequest(url, params, RequestMethod.GET, type, r);

        } catch (IOException e) {
            r.onError(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Likes or unlikes a user, or asks whether they are liked when check is non-empty. The toggle
     * reply yields the response's type string and the check reply yields is_liked as a Boolean. An
     * empty uid targets the stored uid.
     */
    public void requestUserToogleLike(String uid, String check, final NetworkResponse r) {
        try
        {
            int type = PROFILE_TOOGLE_LIKE;
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("user/toggleLike");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if (!uid.isEmpty()) params.add(new BasicNameValuePair("uid", uid));
            else params.add(new BasicNameValuePair("uid", SettingsActivity.getStringValue("uid")));
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            if (!check.isEmpty()) {
                params.add(new BasicNameValuePair("check", check));
                type = PROFILE_CHECK_LIKE;
            }

            for (NameValuePair p: params) {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }
            String url = builder.build().toString();
            makeRequest(url, params, RequestMethod.GET, type, r);

        } catch (IOException e) {
            r.onError(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Creates an account. Unlike most calls this is a POST and sends no app_token. The pairs are
     * not appended to the URL, so they reach makeRequest only through the list. Success yields
     * true without the response being read.
     */
    public void requestUserRegistration(String email, String password, String name, String country, String city, final NetworkResponse r) {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("user/registration");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("name", name));
            params.add(new BasicNameValuePair("country", country));
            params.add(new BasicNameValuePair("city", city));

            makeRequest(builder.build().toString(), params, RequestMethod.POST, REGISTRATION, r);

        } catch (IOException e) {
            r.onError(e.getMessage());
            e.printStackTrace();
        }

    }
    /**
     * Logs in with credentials sent as POST pairs, with no app_token and nothing in the query
     * string. The handler turns the unwrapped response into an ApiProfile.
     */
    public void requestUserLogin(String email, String password, String all, final NetworkResponse r) {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("user/login");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("all", all));

            makeRequest(builder.build().toString(), params, RequestMethod.POST, LOGIN, r);

        } catch (IOException e) {
            r.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sets all to true, so the full profile is requested.
     */
    public void requestUserGet(String id, final NetworkResponse r) {
        requestUserGet(id, true, r);
    }
    /**
     * An empty id means the logged-in user.
     */
    public void requestUserGet(boolean all, final NetworkResponse r) { requestUserGet("", all, r); }
    public void requestUserGet(final NetworkResponse r) { requestUserGet("", true, r); }

    /**
     * Fetches a profile. The user is sent as id here, not uid, and an empty id falls back to the
     * stored uid. all=1 is added only when all is true; otherwise the parameter is absent rather
     * than set to 0. The reply is parsed into an ApiProfile.
     */
    public void requestUserGet(String id, boolean all, final NetworkResponse r)
    {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("user/get");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            if (id.isEmpty())
                params.add(new BasicNameValuePair("id", SettingsActivity.getStringValue("uid")));
            else
                params.add(new BasicNameValuePair("id", id));
            if (all)
                params.add(new BasicNameValuePair("all", "1"));
            for (NameValuePair p : params)
            {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }
            makeRequest(builder.build().toString(), params, RequestMethod.GET, PROFILE, r);
        }
        catch (IOException e)
        {
            r.onError(e.getMessage());
            e.printStackTrace();
        }

    }

    // objects
    public void requestObjectGet(String uid, final NetworkResponse r) {
        // No filters and no counter: all four optional strings are empty, so the type stays OBJECT
        // and a list is returned.
        requestObjectGet(uid, "", "", "", "", r);
    }

    /**
     * In this overload the third string is the counter, not object_type; object_type and
     * object_vid are left empty.
     */
    public void requestObjectGet(String uid, String object_id, String counter, final NetworkResponse r) {
        requestObjectGet(uid, object_id, "", "", counter, r);
    }

    /**
     * Filtered list with no counter.
     */
    public void requestObjectGet(String uid, String object_id, String object_type, String object_vid, final NetworkResponse r) {
        requestObjectGet(uid, object_id, object_type, object_vid, "", r);
    }

    /**
     * Here the second string is the counter. For example, requestObjectGet("", "1", r) asks for
     * the number of the logged-in user's objects.
     */
    public void requestObjectGet(String uid, String counter, final NetworkResponse r) {
        requestObjectGet(uid, "", "", "", counter, r);
    }

    /**
     * Fetches the objects of uid, optionally filtered by id, type and vid; empty filters are left
     * out. Only a counter of exactly "1" switches to OBJECT_COUNTER. Any other value, such as "0"
     * or "true", is ignored and the list is requested. List replies go through
     * getObjectsFromResponse, which also formats each object's last-operation time.
     */
    public void requestObjectGet(String uid, String object_id, String object_type, String object_vid,  String counter, final NetworkResponse r)
    {
            try
            {
                Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("object/get");
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                if (uid.isEmpty()) params.add(new BasicNameValuePair("uid", SettingsActivity.getStringValue("uid")));
                else params.add(new BasicNameValuePair("uid", uid));
                params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
                int type = OBJECT;
                if (!object_id.isEmpty()) params.add(new BasicNameValuePair("object_id", object_id));
                if( !object_type.isEmpty()) params.add(new BasicNameValuePair("object_type", object_type));
                if (!object_vid.isEmpty()) params.add(new BasicNameValuePair("object_vid", object_vid));
                if (counter.equals("1")) {
                    params.add(new BasicNameValuePair("counter", counter));
                    type = OBJECT_COUNTER;
                }
                for (NameValuePair p : params)
                {
                    builder.appendQueryParameter(p.getName(), p.getValue());
                }
                String url = builder.build().toString();
                makeRequest(url, params, RequestMethod.GET, type, r);
            }
            catch (IOException e)
            {
                r.onError(e.getMessage());
                e.printStackTrace();
            }

    }
    /**
     * Records a feeding of object_id for the stored uid. The description is always sent, even when
     * empty. The reply is decoded as one ApiObjectAction.
     */
    public void requestObjectFeed(String object_id, String description, final NetworkResponse r) {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("object/feed");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("uid", SettingsActivity.getStringValue("uid")));
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            params.add(new BasicNameValuePair("object_id", object_id));
            params.add(new BasicNameValuePair("description", description));
            for (NameValuePair p : params)
            {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }
            String url = builder.build().toString();
            makeRequest(url, params, RequestMethod.GET, OBJECT_FEED, r);
        }
        catch (IOException e)
        {
            r.onError(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Records a molting of object_id. Unlike feed and watering, it takes no description.
     */
    public void requestObjectMolting(String object_id, final NetworkResponse r) {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("object/molting");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("uid", SettingsActivity.getStringValue("uid")));
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            params.add(new BasicNameValuePair("object_id", object_id));
            for (NameValuePair p : params)
            {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }
            String url = builder.build().toString();
            makeRequest(url, params, RequestMethod.GET, OBJECT_MOLTING, r);
        }
        catch (IOException e)
        {
            r.onError(e.getMessage());
            e.printStackTrace();
        }

    }
    /**
     * Records a watering. Parameters and reply are the same as in requestObjectFeed, on the
     * object/watering path.
     */
    public void requestObjectWatering(String object_id, String description, final NetworkResponse r) {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("object/watering");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("uid", SettingsActivity.getStringValue("uid")));
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            params.add(new BasicNameValuePair("object_id", object_id));
            params.add(new BasicNameValuePair("description", description));
            for (NameValuePair p : params)
            {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }
            String url = builder.build().toString();
            makeRequest(url, params, RequestMethod.GET, OBJECT_WATERING, r);
        }
        catch (IOException e)
        {
            r.onError(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Toggles the current user's like on an object. No uid is sent, so the user is identified by
     * app_token alone. The reply yields the response's type string.
     */
    public void requestObjectToogleLike(String object_id, final NetworkResponse r) {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("object/toggleLike");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            params.add(new BasicNameValuePair("object_id", object_id));
            for (NameValuePair p : params)
            {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }

            String url = builder.build().toString();
            makeRequest(url, params, RequestMethod.GET, OBJECT_TOOGLE_LIKE, r);
        }
        catch (IOException e)
        {
            r.onError(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Fetches the logged-in user's object types as a list of plain strings.
     */
    public void requestObjectGetUserTypes(final NetworkResponse r) {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("object/getUserTypes");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("uid", SettingsActivity.getStringValue("uid")));
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            for (NameValuePair p : params)
            {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }
            String url = builder.build().toString();
            makeRequest(url, params, RequestMethod.GET, OBJECT_USER_TYPES, r);
        }
        catch (IOException e)
        {
            r.onError(e.getMessage());
            e.printStackTrace();
        }
    }

    // materials
    public void requestMaterials(String uid, String counter, final NetworkResponse r) {
        // Sets show_all to "1".
        requestMaterials(uid, "1", counter, r);
    }

    /**
     * Fetches the materials of uid, where an empty uid means the stored uid. show_all is left out
     * when empty. As with objects, only a counter of "1" selects MATERIAL_COUNTER and an integer
     * reply. The list is built before the Uri builder here, but the pairs are still appended in
     * list order, so the URL is the same.
     */
    public void requestMaterials(String uid, String show_all, String counter, final NetworkResponse r)
    {
        try
        {
            int type = MATERIAL;
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if (uid.isEmpty()) params.add(new BasicNameValuePair("uid", SettingsActivity.getStringValue("uid")));
            else params.add(new BasicNameValuePair("uid", uid));
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            if (!show_all.isEmpty()) params.add(new BasicNameValuePair("show_all", show_all));
            if (counter.equals("1")) {
                params.add(new BasicNameValuePair("counter", counter));
                type = MATERIAL_COUNTER;
            }

            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("material/get");
            for (NameValuePair p : params)
                builder.appendQueryParameter(p.getName(), p.getValue());
            String url = builder.build().toString();
            makeRequest(url, params, RequestMethod.GET, type, r);
        }
        catch (IOException e)
        {
            r.onError(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Deletes a material by id; success yields true.
     */
    public void requestMaterialsRemove(String material_id, final NetworkResponse r) {
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("material/remove");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            params.add(new BasicNameValuePair("material_id", material_id));
            for (NameValuePair p : params)
            {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }
            String url = builder.build().toString();
            makeRequest(url, params, RequestMethod.GET, MATERIAL_REMOVE, r);
        }
        catch (IOException e)
        {
            r.onError(e.getMessage());
            e.printStackTrace();
        }

    }

    // user/logout
    public void requestUserLogout(final NetworkResponse r) {
        // Ends the session identified by the stored token. Success yields true without the payload
        // being read.
        try
        {
            Uri.Builder builder = Uri.parse(apiUrl).buildUpon().appendEncodedPath("user/logout");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            for (NameValuePair p : params)
            {
                builder.appendQueryParameter(p.getName(), p.getValue());
            }
            String url = builder.build().toString();
            makeRequest(url, params, RequestMethod.GET, LOGOUT, r);
        }
        catch (IOException e)
        {
            r.onError(e.getMessage());
            e.printStackTrace();
        }

    }

    /**
     * Parses every API reply on the thread whose Looper the handler was created on. msg.obj must
     * be a RequestResult and msg.what one of the request-type constants. The result text must be a
     * JSON object with a boolean success member. On success the matching parser's output goes to
     * onResponse; otherwise the integer error_code goes to onError.
     */
    public static class ApiHandler extends Handler
    {
		/**
		 * One parser and one Gson are reused for every message this handler processes.
		 */
		private JsonParser parser = new JsonParser();
        private Gson m_gson = new Gson();

        /**
         * Throws when the text is not a JSON object, and also when it lacks success, because get
         * then returns null. handleMessage's catch reports either case as Unknown error!, and text
         * that is not JSON at all as Json syntax error!.
         */
        private boolean checkSuccess(String json) {
            return parser.parse(json).getAsJsonObject().get("success").getAsBoolean();
        }

        /**
         * Decodes an array of objects. Each element must contain last_operation, either null or an
         * object with created, type, description, id and pid. A missing key makes get return null,
         * and isJsonNull then throws. The nested fields are copied onto the Gson-built
         * lastOperation, and created, read as Unix seconds, is replaced by the text that
         * Utils.timePassed makes from the elapsed seconds.
         */
        private ArrayList<ApiObject> getObjectsFromResponse(String json) {
            JsonArray jarray = parser.parse(json).getAsJsonArray();
            Iterator<JsonElement> i = jarray.iterator();
            ArrayList<ApiObject> apiObjects = new ArrayList<ApiObject>();
            JsonObject last_operation;

            while(i.hasNext()) {
                JsonObject jsonObject = i.next().getAsJsonObject();
                if (jsonObject.get("last_operation").isJsonNull())
                    last_operation = null;
                else
                    last_operation = jsonObject.get("last_operation").getAsJsonObject();
                ApiObject Apiobject = m_gson.fromJson(jsonObject.toString(), ApiObject.class);
                if (last_operation != null) {
                    Apiobject.lastOperation.created = last_operation.get("created").getAsString();
                    Apiobject.lastOperation.type = last_operation.get("type").getAsString();
                    Apiobject.lastOperation.description = last_operation.get("description").getAsString();
                    Apiobject.lastOperation.id = last_operation.get("id").getAsString();
                    Apiobject.lastOperation.pid = last_operation.get("pid").getAsString();
                    // For example, created "1000" with the clock at 1600 seconds passes 600
                    // elapsed seconds to timePassed. A created value that is not a whole number
                    // makes parseLong throw, which is reported as Unknown error!.
                    long currentTime = System.currentTimeMillis() / 1000;
                    long lastOperationTime = Long.parseLong(Apiobject.lastOperation.created);
                    Log.d("DEBUG", "lastoperation time: " + String.valueOf(lastOperationTime));
                    Log.d("DEBUG", "current time: " + String.valueOf(currentTime));
                    Log.d("DEBUG", Apiobject.name + " last - current time: " + String.valueOf(currentTime - lastOperationTime));
                    Apiobject.lastOperation.created = Utils.timePassed(currentTime - lastOperationTime);
                }
                else Apiobject.lastOperation = null;
                apiObjects.add(Apiobject);

            }
            return apiObjects;
        }

        /**
         * Decodes message chains. Each element must have a from object with id, name and avatar
         * members, which are copied into flat from_* fields after Gson fills the rest of
         * ApiDialog. A JSON null in any of them makes getAsString throw.
         */
        private ArrayList<ApiDialog> getDialogsFromResponse(String json) {
            JsonArray jarray = parser.parse(json).getAsJsonArray();
            Iterator<JsonElement> i = jarray.iterator();
            ArrayList<ApiDialog> apiDialogs = new ArrayList<ApiDialog>();
            while(i.hasNext())
            {
                JsonElement jsonElement = i.next();
                JsonObject jsonObject = jsonElement.getAsJsonObject().get("from").getAsJsonObject();
                ApiDialog dialog = m_gson.fromJson(jsonElement.toString(), ApiDialog.class);
                dialog.from_id = jsonObject.get("id").getAsString();
                dialog.from_name = jsonObject.get("name").getAsString();
                dialog.from_avatar = jsonObject.get("avatar").getAsString();
                apiDialogs.add(dialog);
            }
            return apiDialogs;
        }

        /**
         * Decodes the news reply, an object holding seven arrays: list, infos, users, objects,
         * operations, overviews and info_comments. Each of them must be present, and the text is
         * parsed again for each array. Objects here are decoded by Gson alone, without the
         * last-operation handling in getObjectsFromResponse.
         */
        private ApiNewsArray getNewsFromResponce(String json)
        {
            Iterator<JsonElement> list_iter = parser.parse(json).getAsJsonObject().get("list").getAsJsonArray().iterator();
            Iterator<JsonElement> infos_iter = parser.parse(json).getAsJsonObject().get("infos").getAsJsonArray().iterator();
            Iterator<JsonElement> users_iter = parser.parse(json).getAsJsonObject().get("users").getAsJsonArray().iterator();
            Iterator<JsonElement> objects_iter = parser.parse(json).getAsJsonObject().get("objects").getAsJsonArray().iterator();
            Iterator<JsonElement> operations_iter = parser.parse(json).getAsJsonObject().get("operations").getAsJsonArray().iterator();
            Iterator<JsonElement> overviews_iter = parser.parse(json).getAsJsonObject().get("overviews").getAsJsonArray().iterator();
            Iterator<JsonElement> infocomments_iter = parser.parse(json).getAsJsonObject().get("info_comments").getAsJsonArray().iterator();

            ArrayList<ApiNew> news = new ArrayList<ApiNew>();
            ArrayList<ApiMaterial> materials = new ArrayList<ApiMaterial>();
            ArrayList<ApiObject> objects = new ArrayList<ApiObject>();
            ArrayList<ApiProfile> users = new ArrayList<ApiProfile>();
            ArrayList<ApiObjectAction> operations = new ArrayList<ApiObjectAction>();
            ArrayList<ApiObjectOverview> overviews = new ArrayList<ApiObjectOverview>();
            ArrayList<ApiMaterialComment> info_comments = new ArrayList<ApiMaterialComment>();

            while(list_iter.hasNext()) {
                news.add(m_gson.fromJson(list_iter.next().toString(), ApiNew.class));
            }
            while(infos_iter.hasNext()) {
                materials.add(m_gson.fromJson(infos_iter.next().toString(), ApiMaterial.class));
            }
            while(objects_iter.hasNext()) {
                objects.add(m_gson.fromJson(objects_iter.next().toString(), ApiObject.class));
            }
            while(users_iter.hasNext()) {
                users.add(m_gson.fromJson(users_iter.next().toString(),ApiProfile.class));
            }
            while(operations_iter.hasNext()) {
                operations.add(m_gson.fromJson(operations_iter.next().toString(),ApiObjectAction.class));
            }
            while(overviews_iter.hasNext()) {
                overviews.add(m_gson.fromJson(overviews_iter.next().toString(),ApiObjectOverview.class));
            }
            while(infocomments_iter.hasNext()) {
                info_comments.add(m_gson.fromJson(infocomments_iter.next().toString(),ApiMaterialComment.class));
            }

            // The constructor takes its arguments in the order news, users, operations, objects,
            // materials, overviews, comments, which differs from the decoding order above. Keep
            // this order matched to ApiNewsArray's parameters when editing.
            return new ApiNewsArray(news, users, operations, objects, materials, overviews, info_comments);
        }

        /**
         * Feed, watering and molting replies all use this single-object decoding.
         */
        private ApiObjectAction getObjectActionFromResponse(String json)
        {
            return m_gson.fromJson(json, ApiObjectAction.class);
        }

        private ArrayList<ApiMaterial> getMaterialsFromResponse(String json) {
            JsonArray jarray = parser.parse(json).getAsJsonArray();
            Iterator<JsonElement> i = jarray.iterator();
            ArrayList<ApiMaterial> apiMaterials = new ArrayList<ApiMaterial>();
            while(i.hasNext()) {
                apiMaterials.add(m_gson.fromJson(i.next().toString(), ApiMaterial.class));
            }
            return apiMaterials;
        }

	 	/**
	 	 * Each array element must be a JSON primitive. getAsString on an object element throws,
	 	 * which is reported as Unknown error!.
	 	 */
	 	private ArrayList<String> getObjectUserTypesFromResponse(String json) {
			JsonArray jarray = parser.parse(json).getAsJsonArray();
			Iterator<JsonElement> j = jarray.iterator();
			ArrayList<String> userTypes = new ArrayList<String>();
			while (j.hasNext()) {
				userTypes.add(j.next().getAsString());
			}
			return userTypes;
		 }

        private ApiProfile getProfileFromResponse(String json) {
            return m_gson.fromJson(json, ApiProfile.class);
        }

        /**
         * Each wall entry must include a user member. It is decoded separately into userProfile
         * after the entry itself is mapped, replacing whatever Gson set there. A missing user
         * makes toString throw on null.
         */
        private ArrayList<ApiWallItem> getProfileWallFromResponse(String json) {
            JsonArray jarray = parser.parse(json).getAsJsonArray();
            Iterator<JsonElement> i = jarray.iterator();
            ArrayList<ApiWallItem> apiWallItems = new ArrayList<ApiWallItem>();
            while(i.hasNext()) {
                JsonObject jsonObject = i.next().getAsJsonObject();
                String jsonWallItem = jsonObject.toString();
                String jsonWallItemUser = jsonObject.get("user").toString();
                ApiWallItem wallItem = m_gson.fromJson(jsonWallItem, ApiWallItem.class);
                wallItem.userProfile = m_gson.fromJson(jsonWallItemUser, ApiProfile.class);
                apiWallItems.add(wallItem);
            }
            return apiWallItems;
        }

        /**
         * Followers and followings both use this plain array-of-profiles decoding.
         */
        private ArrayList<ApiProfile> getPeopleFromResponse(String json) {
            JsonArray jarray = parser.parse(json).getAsJsonArray();
            Iterator<JsonElement> i = jarray.iterator();
            ArrayList<ApiProfile> profiles = new ArrayList<ApiProfile>();
            while(i.hasNext()) {
                profiles.add(m_gson.fromJson(i.next().toString(), ApiProfile.class));
            }
            return profiles;
        }

        /**
         * The reply is an object with user, the conversation partner, and list, the messages. Only
         * the first message receives the partner as interlocutor; later messages keep whatever
         * Gson set. An empty list gives an empty result, and the profile is discarded.
         */
        private ArrayList<ApiMessage> getMessagesFromResponce(String json) {
            JsonElement element = parser.parse(json);
            ApiProfile profile = m_gson.fromJson(element.getAsJsonObject().get("user"), ApiProfile.class);
            Iterator<JsonElement> i = element.getAsJsonObject().get("list").getAsJsonArray().iterator();
            ArrayList<ApiMessage> messages = new ArrayList<ApiMessage>();
            if (i.hasNext()) {
                ApiMessage mes = m_gson.fromJson(i.next(), ApiMessage.class);
                mes.interlocutor = profile;
                messages.add(mes);
            }
            while(i.hasNext()) {
                messages.add(m_gson.fromJson(i.next(), ApiMessage.class));
            }
            return messages;
        }

        @Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// The cast and getRequest run outside the try block. A msg.obj that is not a
			// RequestResult therefore throws out of handleMessage instead of reaching a callback.
			RequestResult result = (RequestResult) msg.obj;
            NetworkResponse request = result.getRequest();


            try {
                // The result must be the raw reply text. A result that is not a String throws
                // ClassCastException, which is reported as Unknown error!.
                String json = (String) result.getResult();
                if(checkSuccess(json)) {
                    // Replaces the text with the response member, so the parsers below see only
                    // the payload. For example, {"success":true,"response":5} leaves json as 5. A
                    // missing response member makes get return null, and toString then throws.
                    if (parser.parse(json).isJsonObject())
                        json = parser.parse(json).getAsJsonObject().get("response").toString();
                    else if (parser.parse(json).isJsonArray())
                        json = parser.parse(json).getAsJsonArray().toString();

                    // msg.what must equal the type the request method passed to makeRequest, since
                    // it alone selects the parser.
                    switch (msg.what) {
                        // user
                        case LOGIN:
                            request.onResponse(getProfileFromResponse(json));
                            break;
                        case REGISTRATION:
                            request.onResponse(true);
                            break;
                        case PROFILE:
                            request.onResponse(getProfileFromResponse(json));
                            break;
                        case NEWS:
                            request.onResponse(getNewsFromResponce(json));
                            break;
                        case OBJECT:
                            request.onResponse(getObjectsFromResponse(json));
                            break;
                        case OBJECT_USER_TYPES:
                            request.onResponse(getObjectUserTypesFromResponse(json));
                            break;
                        case LOGOUT:
                            request.onResponse(true);
                            break;
                        case MATERIAL:
                            request.onResponse(getMaterialsFromResponse(json));
                            break;
                        case OBJECT_COUNTER:
                            // Counters need a bare JSON number. A response of 5 gives the text "5"
                            // and the integer 5. A quoted "5" keeps its quotes after toString, so
                            // parseInt throws and the failure is reported as Unknown error!.
                            request.onResponse(Integer.parseInt(json));
                            break;
                        case MATERIAL_COUNTER:
                            request.onResponse(Integer.parseInt(json));
                            break;
                        case OBJECT_WATERING:
                            request.onResponse(getObjectActionFromResponse(json));
                            break;
                        case OBJECT_MOLTING:
                            request.onResponse(getObjectActionFromResponse(json));
                            break;
                        case OBJECT_FEED:
                            request.onResponse(getObjectActionFromResponse(json));
                            break;
                        case PROFILE_WALL:
                            request.onResponse(getProfileWallFromResponse(json));
                            break;
                        case OBJECT_TOOGLE_LIKE:
                            // Toggle replies are objects whose type string is passed on unchanged.
                            request.onResponse(parser.parse(json).getAsJsonObject().get("type").getAsString());
                            break;
                        case MATERIAL_REMOVE:
                            request.onResponse(true);
                            break;
                        case DIALOGS:
                            request.onResponse(getDialogsFromResponse(json));
                            break;
                        case DIALOGS_MESSAGES:
                            request.onResponse(getMessagesFromResponce(json));
                            break;
                        case PROFILE_ADD_MESSAGE:
                            request.onResponse(true);
                            break;
                        case PROFILE_CHECK_LIKE:
                            request.onResponse(parser.parse(json).getAsJsonObject().get("is_liked").getAsBoolean());
                            break;
                        case PROFILE_CHECK_RATE:
                            request.onResponse(parser.parse(json).getAsJsonObject().get("is_rated").getAsBoolean());
                            break;
                        case PROFILE_TOOGLE_LIKE:
                            request.onResponse(parser.parse(json).getAsJsonObject().get("type").getAsString());
                            break;
                        case PROFILE_TOOGLE_RATE:
                            // Builds the (type, rating) pair from the same response object,
                            // parsing the text once for each member.
                            Pair<String, Float> ratingPair = new Pair<String, Float>(parser.parse(json).getAsJsonObject().get("type").getAsString(), parser.parse(json).getAsJsonObject().get("rating").getAsFloat());
                            request.onResponse(ratingPair);
                            break;
                        case FOLLOWERS:
                            request.onResponse(getPeopleFromResponse(json));
                            break;
                        case FOLLOWERS_COUNTER:
                            request.onResponse(Integer.parseInt(json));
                            break;
                        case FOLLOWINGS:
                            request.onResponse(getPeopleFromResponse(json));
                            break;
                        case FOLLOWINGS_COUNTER:
                            request.onResponse(Integer.parseInt(json));
                            break;
                        case FOLLOWINGS_IS_FOLLOW:
                            // Boolean.valueOf compares the text ignoring case, so true or TRUE
                            // gives true and any other payload, such as 1, gives false.
                            request.onResponse(Boolean.valueOf(json));
                            break;
                        case FOLLOWINGS_ADD:
                            request.onResponse(Boolean.valueOf(json));
                            break;
                        case FOLLOWINGS_REMOVE:
                            request.onResponse(Boolean.valueOf(json));
                            break;
                        case DIALOGS_SEND_MESSAGE:
                            request.onResponse(true);
                            break;

                        case SEND_PICTURE:
                            // Delivers the unwrapped response text as it is.
                            request.onResponse(json);
                            break;

                        // Types not listed here produce no callback at all.
                        default:
                            break;
                    }
                }
                else {
                    // A failed reply must carry an integer error_code. It goes through the Integer
                    // overload of onError, while the local failures below use the String overload.
                    Integer error_code = parser.parse(json).getAsJsonObject().get("error_code").getAsInt();
                    request.onError(error_code);
                }
            }
            catch (JsonSyntaxException e)
            {
                // JsonSyntaxException is a subclass of JsonParseException. This clause must stay
                // above that one, or it would be unreachable and fail to compile. The null check
                // covers results that carry no callback; in that case the error is only printed.
                if (request != null)
                    request.onError("Json syntax error!");
                e.printStackTrace();
            }
            catch (JsonParseException e)
            {
                // Catches the Gson parse failures that are not syntax errors.
                if (request != null)
                    request.onError("Json parse error!");
                e.printStackTrace();
            }
            catch (Exception e)
            {
                // Everything else ends here. That includes NullPointerException from missing
                // members, IllegalStateException from getAsJsonObject on a non-object, and
                // NumberFormatException from counters.
                if (request != null)
                    request.onError("Unknown error!");
                e.printStackTrace();
            }
		}
	};

}
