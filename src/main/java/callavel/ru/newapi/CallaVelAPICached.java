/*
 * Sends requests to the server's API through RoboSpice and caches the parsed answers. Each static
 * request method builds or reuses a request object for one endpoint and keeps it in a static
 * field. It hands that object to the given SpiceManager with a cache key made of the endpoint name
 * and arguments, passing cachePolicy through unchanged. When a load runs, loadDataFromNetwork adds
 * the stored app_token and each non-empty argument to the query string. It then sends a GET, or a
 * multipart POST for object.add, and parses the JSON answer with Jackson into the result class.
 */
package callavel.ru.newapi;

import android.net.Uri;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.MultipartContent;
import com.google.api.client.json.jackson.JacksonFactory;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.request.googlehttpclient.GoogleHttpClientSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import callavel.ru.activities.SettingsActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Main class for cached retrieving API-responses
 * Each call with parameters builds its own request object (object.add reuses one with new parameters); it is launched via the RoboSpice library
 *
 */

public class CallaVelAPICached {
    /**
     * Each endpoint keeps its last request instance. A call with arguments builds a new instance, so
     * a request still running keeps its own; only object.add writes its arguments into its one
     * instance.
     */
    private static ObjectGetRequest objectGetRequest;
    private static ObjectAddRequest objectAddRequest;
    private static UserGetRequest userRequest;
    private static UserWallRequest userWallRequest;
    private static ObjectTypesRequest objectTypesRequest;
    private static ObjectGenusRequest objectGenusRequest;
    private static ObjectSpeciesRequest objectSpeciesRequest;


    /**
     * A new request object is built on each call; an empty id, which the request replaces with the
     * uid kept in settings, gives the plain key user.get.
     */
    public static void requestUserGet(SpiceManager manager, String id, boolean all, long cachePolicy, RequestListener<ApiProfile> responseListener) {
        userRequest = new UserGetRequest(id, all);
        // The cache key carries the id, so a cached profile is returned only for the same id.
        manager.execute(userRequest, "user.get" + id, cachePolicy, responseListener);
    }

    /**
     * The key joins uid, limit and offset with slashes, so each page is cached on its own: uid 7,
     * limit 20, offset 40 give user.getWall7/20/40, and uid 7 with empty limit and offset gives
     * user.getWall7//.
     */
    public static void requestUserWall(SpiceManager manager, String uid, String limit, String offset, long cachePolicy, RequestListener<ArrayList<ApiWallItem>> responseListener) {
        userWallRequest = new UserWallRequest(uid, limit, offset);
        manager.execute(userWallRequest, "user.getWall" + uid + "/" + limit + "/" + offset, cachePolicy, responseListener);
    }

    /**
     * All five arguments must be non-null, because the request calls isEmpty or equals on each of
     * them when it loads.
     */
    public static void requestObjectGet(SpiceManager manager, String uid, String object_id, String object_type, String object_vid, String counter, long cachePolicy, RequestListener<ApiObject> responseListener) {
        objectGetRequest = new ObjectGetRequest(uid, object_id, object_type, object_vid, counter);
        // The cache key carries every parameter, so a cached object is returned only for the same ones.
        manager.execute(objectGetRequest, "object.get" + uid + "/" + object_id + "/" + object_type + "/" + object_vid + "/" + counter, cachePolicy, responseListener);
    }

    /**
     * The cache key is the constant object.add and carries none of the arguments.
     */
    public static void requestObjectAdd(SpiceManager manager, String type, String genus, String species, String name, String info, byte[] bytesOfAvatar, File localDir, long cachePolicy, RequestListener<ApiObject> responseListener) {
        if (objectAddRequest == null) {
            objectAddRequest = new ObjectAddRequest(type, genus, species, name, info, bytesOfAvatar, localDir);
        } else {
            objectAddRequest.setParams(type, genus, species, name, info, bytesOfAvatar, localDir);
        }
        manager.execute(objectAddRequest, "object.add", cachePolicy, responseListener);
    }

    /**
     * The types list takes no arguments, so one request object is built on first use and reused
     * for every call under the constant key object.getObjectTypes.
     */
    public static void requestObjectTypes(SpiceManager manager, long cachePolicy, RequestListener<ApiObjectTypes> responseListener) {
        if (objectTypesRequest == null) {
            objectTypesRequest = new ObjectTypesRequest();
        }
        manager.execute(objectTypesRequest, "object.getObjectTypes", cachePolicy, responseListener);
    }

    /**
     * Key example: type 3 gives object.getGenus3; an empty type gives object.getGenus, and the
     * request then sends no type parameter.
     */
    public static void requestObjectGenus(SpiceManager manager, String type, long cachePolicy, RequestListener<ApiObjectGenus> responseListener) {
        objectGenusRequest = new ObjectGenusRequest(type);
        manager.execute(objectGenusRequest, "object.getGenus" + type, cachePolicy, responseListener);
    }

    /**
     * Key example: type 3 and genus 12 give object.getSpecies3/12; an empty part, as in
     * object.getSpecies3/, is also left out of the query.
     */
    public static void requestObjectSpecies(SpiceManager manager, String type, String genus, long cachePolicy, RequestListener<ApiObjectSpecies> responseListener) {
        objectSpeciesRequest = new ObjectSpeciesRequest(type, genus);
        manager.execute(objectSpeciesRequest, "object.getSpecies" + type + "/" + genus, cachePolicy, responseListener);
    }

    /**
     * Server API request methods
     * <p>
     * Создает get-запрос к серверному API API-версии 1.2.1
     * последовательно добавляя к URL'у get-параметры,
     * преобразуя json-ответ от сервера в POJO-объект
     */

    private static class UserGetRequest extends GoogleHttpClientSpiceRequest<ApiProfile> {
        /**
         * Profile id to load; an empty string makes the request use the uid kept in settings
         * instead.
         */
        private String id;
        private boolean all;

        public UserGetRequest(String id, boolean all) {
            super(ApiProfile.class);
            setParams(id, all);
        }

        /**
         * In the code shown only the constructor calls this, since requestUserGet builds a fresh
         * instance each time.
         */
        public void setParams(String id, boolean all) {
            this.id = id;
            this.all = all;
        }

        @Override
        public ApiProfile loadDataFromNetwork() throws IOException {
            // appendEncodedPath adds the endpoint path as written after the base, which ends in a
            // slash. The values added below go through appendQueryParameter, which escapes them,
            // so an id or token containing & or a space does not break the URL.
            Uri.Builder builder = Uri.parse("https://api-host.example/api/1.2.1/").buildUpon().appendEncodedPath("user/get");

            List<NameValuePair> params = new ArrayList<>();
            // The token is read from settings at load time rather than when the request is built,
            // so a token changed in between is still the one sent.
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            if (id.isEmpty()) {
                params.add(new BasicNameValuePair("id", SettingsActivity.getStringValue("uid")));
            } else {
                params.add(new BasicNameValuePair("id", id));
            }
            if (all)
                params.add(new BasicNameValuePair("all", "1"));

            // Parameters are appended in list order, so the query reads app_token, id, then all=1
            // when all is true.
            for (NameValuePair param : params) {
                builder.appendQueryParameter(param.getName(), param.getValue());
            }

            // The request factory comes from the RoboSpice base class; the JSON parser set on the
            // request is what lets parseAs map the body onto the result class.
            HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(builder.build().toString()));
            JacksonFactory jsonFactory = new JacksonFactory();
            request.setParser(jsonFactory.createJsonObjectParser());
            ApiProfile apiProfile = request.execute().parseAs(getResultType());
            // A parsed answer whose success flag is false becomes an IOException carrying the
            // server's error text. RoboSpice then reports it to the listener as a failure instead
            // of a result; the other requests in this class return the parsed answer without this
            // check.
            if (!apiProfile.success)
                throw new IOException(apiProfile.error);
            return apiProfile;
        }
    }

    /**
     * Loads one page of a user's wall as a list of items; an empty uid, limit or offset is left
     * out of the query rather than sent blank.
     */
    private static class UserWallRequest extends GoogleHttpClientSpiceRequest<ArrayList<ApiWallItem>> {
        private String uid;
        private String limit;
        private String offset;

        @SuppressWarnings("unchecked")
        public UserWallRequest(String uid, String limit, String offset) {
            // The double cast works around erasure. The result class is ApiWallItemList, whose
            // superclass names the element type, so the parser and the cache build ApiWallItem objects.
            super((Class<ArrayList<ApiWallItem>>) (Class<?>) ApiWallItemList.class);
            this.uid = uid;
            this.limit = limit;
            this.offset = offset;
        }

        @Override
        public ArrayList<ApiWallItem> loadDataFromNetwork() throws IOException {
            Uri.Builder builder = Uri.parse("https://api-host.example/api/1.2.1/").buildUpon().appendEncodedPath("user/getWall");
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            if (!limit.isEmpty())
                params.add(new BasicNameValuePair("limit", limit));
            // The uid argument is sent under the query name pid.
            if (!uid.isEmpty())
                params.add(new BasicNameValuePair("pid", uid));
            if (!offset.isEmpty())
                params.add(new BasicNameValuePair("offset", offset));

            for (NameValuePair param : params) {
                builder.appendQueryParameter(param.getName(), param.getValue());
            }

            HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(builder.build().toString()));
            JacksonFactory jsonFactory = new JacksonFactory();
            request.setParser(jsonFactory.createJsonObjectParser());
            // The answer is parsed as it comes, without a success check, into an ApiWallItemList
            // of ApiWallItem entries.
            return request.execute().parseAs(getResultType());
        }
    }

    /**
     * The wall's result class: an ArrayList whose superclass names its element type.
     */
    public static class ApiWallItemList extends ArrayList<ApiWallItem> {
    }

    /**
     * Loads one object; the uid falls back to the stored one as in the profile request, and every
     * other filter is optional.
     */
    private static class ObjectGetRequest extends GoogleHttpClientSpiceRequest<ApiObject> {
        private String uid;
        private String object_id;
        private String object_type;
        private String object_vid;
        private String counter;

        public ObjectGetRequest(String uid, String object_id, String object_type, String object_vid, String counter) {
            super(ApiObject.class);
            setParams(uid, object_id, object_type, object_vid, counter);
        }

        private void setParams(String uid, String object_id, String object_type, String object_vid, String counter) {
            this.uid = uid;
            this.object_id = object_id;
            this.object_type = object_type;
            this.object_vid = object_vid;
            this.counter = counter;
        }

        @Override
        public ApiObject loadDataFromNetwork() throws Exception {
            Uri.Builder builder = Uri.parse("https://api-host.example/api/1.2.1/").buildUpon().appendEncodedPath("object/get");
            List<NameValuePair> params = new ArrayList<>();
            // Here uid is added before app_token, so the query starts with uid, unlike the other
            // requests.
            if (uid.isEmpty()) {
                params.add(new BasicNameValuePair("uid", SettingsActivity.getStringValue("uid")));
            } else {
                params.add(new BasicNameValuePair("uid", uid));
            }
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));

            if (!object_id.isEmpty())
                params.add(new BasicNameValuePair("object_id", object_id));
            if (!object_type.isEmpty())
                params.add(new BasicNameValuePair("object_type", object_type));
            if (!object_vid.isEmpty())
                params.add(new BasicNameValuePair("object_vid", object_vid));
            // counter is sent only when it equals "1"; any other value, whether "0", "2" or empty,
            // leaves it out of the query.
            if (counter.equals("1"))
                params.add(new BasicNameValuePair("counter", counter));

            for (NameValuePair param : params) {
                builder.appendQueryParameter(param.getName(), param.getValue());
            }
            HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(builder.build().toString()));
            JacksonFactory jsonFactory = new JacksonFactory();
            request.setParser(jsonFactory.createJsonObjectParser());
            return request.execute().parseAs(getResultType());
        }
    }

    /**
     * Uploads a new object with a POST: its text fields travel in the query string and the avatar
     * bytes in a multipart body.
     */
    private static class ObjectAddRequest extends GoogleHttpClientSpiceRequest<ApiObject> {
        private String type;
        private String genus;
        private String species;
        private String name;
        private String info;
        private byte[] bytesOfAvatar;
        private File localDir;

        public ObjectAddRequest(String type, String genus, String species, String name, String info, byte[] bytesOfAvatar, File localDir) {
            super(ApiObject.class);
            setParams(type, genus, species, name, info, bytesOfAvatar, localDir);
        }

        public void setParams(String type, String genus, String species, String name, String info, byte[] bytesOfAvatar, File localDir) {
            this.type = type;
            this.genus = genus;
            this.species = species;
            this.name = name;
            this.info = info;
            this.bytesOfAvatar = bytesOfAvatar;
            this.localDir = localDir;
        }

        @Override
        public ApiObject loadDataFromNetwork() throws IOException {
            Uri.Builder builder = Uri.parse("https://api-host.example/api/1.2.1/").buildUpon().appendEncodedPath("object/add");
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            // Each empty text field is left out, so only the filled ones reach the server; none
            // may be null, because isEmpty is called on each.
            if (!type.isEmpty())
                params.add(new BasicNameValuePair("type", type));
            if (!genus.isEmpty())
                params.add(new BasicNameValuePair("genus", genus));
            if (!species.isEmpty())
                params.add(new BasicNameValuePair("species", species));
            if (!name.isEmpty())
                params.add(new BasicNameValuePair("name", name));
            if (!info.isEmpty())
                params.add(new BasicNameValuePair("info", info));

            for (NameValuePair param : params) {
                builder.appendQueryParameter(param.getName(), param.getValue());
            }
            // The avatar bytes become one part of the multipart body, named avatar with file name
            // test.jpg and content type image/jpeg, whatever format the bytes hold.
            ByteArrayContent content = new ByteArrayContent("image/jpeg", bytesOfAvatar);
            MultipartFormDataContent multipartContent = new MultipartFormDataContent();
            multipartContent.addPart(new MultipartContent.Part(content), "avatar", "test.jpg");

            // The multipart content becomes the POST body while the fields stay in the URL, so the
            // endpoint gets both in one request.
            HttpRequest request = getHttpRequestFactory().buildPostRequest(new GenericUrl(builder.build().toString()), multipartContent);
            JacksonFactory jsonFactory = new JacksonFactory();
            request.setParser(jsonFactory.createJsonObjectParser());
            // These two custom headers repeat the part's content type and file name; setHeaders
            // puts this header object in place of the request's own.
            HttpHeaders headers = new HttpHeaders();
            headers.set("mimeType", "image/jpeg");
            headers.set("fileName", "test.jpg");

            request.setHeaders(headers);
            // The field is cleared once the answer has come, so a retry of a failed load still has
            // the avatar bytes and this request object no longer holds them between calls. The next
            // upload gets its bytes through setParams.
            ApiObject object = request.execute().parseAs(getResultType());
            bytesOfAvatar = null;
            return object;
        }
    }

    /**
     * Has no fields, which is why requestObjectTypes can keep one instance for every call.
     */
    private static class ObjectTypesRequest extends GoogleHttpClientSpiceRequest<ApiObjectTypes> {
        public ObjectTypesRequest() {
            super(ApiObjectTypes.class);
        }

        @Override
        public ApiObjectTypes loadDataFromNetwork() throws IOException {
            Uri.Builder builder = Uri.parse("https://api-host.example/api/1.2.1/").buildUpon().appendEncodedPath("object/getObjectTypes");
            List<NameValuePair> params = new ArrayList<>();
            // The token is the only parameter, so every load of this endpoint sends the same
            // query.
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));

            for (NameValuePair param : params) {
                builder.appendQueryParameter(param.getName(), param.getValue());
            }
            HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(builder.build().toString()));
            JacksonFactory jsonFactory = new JacksonFactory();
            request.setParser(jsonFactory.createJsonObjectParser());
            return request.execute().parseAs(getResultType());
        }
    }

    /**
     * Loads the genus list; type is sent as a filter only when it is non-empty.
     */
    private static class ObjectGenusRequest extends GoogleHttpClientSpiceRequest<ApiObjectGenus> {
        private String type;

        public ObjectGenusRequest(String type) {
            super(ApiObjectGenus.class);
            setParams(type);
        }

        /**
         * Called only from the constructor in the code shown, because requestObjectGenus builds a
         * fresh instance each time.
         */
        public void setParams(String type) {
            this.type = type;
        }

        @Override
        public ApiObjectGenus loadDataFromNetwork() throws IOException {
            Uri.Builder builder = Uri.parse("https://api-host.example/api/1.2.1/").buildUpon().appendEncodedPath("object/getGenus");
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            if (!type.isEmpty())
                params.add(new BasicNameValuePair("type", type));

            for (NameValuePair param : params) {
                builder.appendQueryParameter(param.getName(), param.getValue());
            }
            HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(builder.build().toString()));
            JacksonFactory jsonFactory = new JacksonFactory();
            request.setParser(jsonFactory.createJsonObjectParser());
            return request.execute().parseAs(getResultType());
        }
    }

    /**
     * Loads the species list; type and genus are each sent only when non-empty, so with both empty
     * the query carries just the token.
     */
    private static class ObjectSpeciesRequest extends GoogleHttpClientSpiceRequest<ApiObjectSpecies> {
        private String type;
        private String genus;

        public void setParams(String type, String genus) {
            this.type = type;
            this.genus = genus;
        }

        public ObjectSpeciesRequest(String type, String genus) {
            super(ApiObjectSpecies.class);
            setParams(type, genus);
        }

        @Override
        public ApiObjectSpecies loadDataFromNetwork() throws IOException {
            Uri.Builder builder = Uri.parse("https://api-host.example/api/1.2.1/").buildUpon().appendEncodedPath("object/getSpecies");
            List<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("app_token", SettingsActivity.getStringValue("app_token")));
            if (!type.isEmpty())
                params.add(new BasicNameValuePair("type", type));
            if (!genus.isEmpty())
                params.add(new BasicNameValuePair("genus", genus));

            for (NameValuePair param : params) {
                builder.appendQueryParameter(param.getName(), param.getValue());
            }
            HttpRequest request = getHttpRequestFactory().buildGetRequest(new GenericUrl(builder.build().toString()));
            JacksonFactory jsonFactory = new JacksonFactory();
            request.setParser(jsonFactory.createJsonObjectParser());
            // As in the other list requests, the answer is returned as parsed, without checking a
            // success flag.
            return request.execute().parseAs(getResultType());
        }
    }
}
