/*
 * Holds one object overview reply parsed from JSON, with its text, geo and geo_image values kept
 * as strings.
 */
package callavel.ru.newapi;

import com.google.api.client.util.Key;

public class ApiObjectOverview {
    @Key
    public boolean success;
    @Key
    public String error;
    @Key
    public int error_code;
    @Key
    public ObjectOverviewResponse response;

    public static class ObjectOverviewResponse {
        @Key
        public String id;
        @Key
        public String pid;
        @Key
        public String type;
        @Key
        public String text;
        @Key
        public String geo;
        @Key
        public String geo_image;
        @Key
        public String created;
    }

    @Override
    public String toString() {
        // response and its id must be non-null; type is not printed.
        return " id: " + response.id.toString()
                + " pid: " + response.pid
                + " text: " + response.text
                + " created: " + response.created
                + " geo: " + response.geo
                + " geo_image: " + response.geo_image;
    }
}
