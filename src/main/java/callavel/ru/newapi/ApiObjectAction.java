/*
 * Holds one object operation reply parsed from JSON, each @Key field filled from the JSON key with
 * the same name; every response value is kept as a string and the class adds no behaviour.
 */
package callavel.ru.newapi;

import com.google.api.client.util.Key;

public class ApiObjectAction {
    @Key
    public boolean success;
    @Key
    public String error;
    @Key
    public int error_code;
    @Key
    public ObjectActionResponse response;

    public static class ObjectActionResponse {
        @Key
        public String id;
        @Key
        public String uid;
        @Key
        public String pid;
        @Key
        public String type;
        @Key
        public String description;
        @Key
        public String created;
    }
}
