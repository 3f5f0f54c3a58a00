/*
 * Bundles one news response: the entries together with the users, operations, objects, materials,
 * overviews and material comments they refer to. The constructor stores the given lists as they
 * are, so a change made through either reference is seen through both.
 */
package callavel.ru.api;

import java.util.ArrayList;

public class ApiNewsArray {
    public ArrayList<ApiNew> news;
    public ArrayList<ApiProfile> users;
    public ArrayList<ApiObjectAction> operations;
    public ArrayList<ApiObject> objects;
    public ArrayList<ApiMaterial> infos;
    public ArrayList<ApiObjectOverview> overviews;
    public ArrayList<ApiMaterialComment> info_comments;

    public ApiNewsArray(ArrayList<ApiNew> news, ArrayList<ApiProfile> users, ArrayList<ApiObjectAction> operations, ArrayList<ApiObject> objects, ArrayList<ApiMaterial> infos,
                        ArrayList<ApiObjectOverview> overviews, ArrayList<ApiMaterialComment> info_comments) {
        this.news = news;
        this.users = users;
        this.operations = operations;
        this.objects = objects;
        this.infos = infos;
        this.overviews = overviews;
        this.info_comments = info_comments;
    }
}
