/*
 * Holds a news feed reply whose response groups several lists: news entries alongside users,
 * operations, objects, materials, overviews and material comments. The constructor builds such a
 * reply from existing lists; success, error and error_code stay at their defaults.
 */
package callavel.ru.newapi;

import com.google.api.client.util.Key;

import java.util.ArrayList;

public class ApiNewsArray {
    @Key
    public boolean success;
    @Key
    public String error;
    @Key
    public int error_code;
    @Key
    public NewsArrayResponse response;

    public ApiNewsArray(ArrayList<ApiNew> news, ArrayList<ApiProfile> users, ArrayList<ApiObjectAction> operations, ArrayList<ApiObject> objects, ArrayList<ApiMaterial> infos, ArrayList<ApiObjectOverview> overviews, ArrayList<ApiMaterialComment> info_comments) {
        // The given lists are stored by reference, not copied, so later changes the caller makes
        // to them show through this response.
        this.response = new NewsArrayResponse();
        this.response.news = news;
        this.response.users = users;
        this.response.operations = operations;
        this.response.objects = objects;
        this.response.infos = infos;
        this.response.overviews = overviews;
        this.response.info_comments = info_comments;
    }

    public static class NewsArrayResponse {
        @Key
        public ArrayList<ApiNew> news;
        @Key
        public ArrayList<ApiProfile> users;
        @Key
        public ArrayList<ApiObjectAction> operations;
        @Key
        public ArrayList<ApiObject> objects;
        @Key
        public ArrayList<ApiMaterial> infos;
        @Key
        public ArrayList<ApiObjectOverview> overviews;
        @Key
        public ArrayList<ApiMaterialComment> info_comments;
    }
}
