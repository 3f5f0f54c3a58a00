/*
 * Holds one news entry parsed from JSON, with every response value kept as a string. Instances are
 * equal by response id, so ArrayList methods that rely on equals, such as contains or indexOf,
 * match entries by that id.
 */
package callavel.ru.newapi;

import com.google.api.client.util.Key;

public class ApiNew {
    @Key
    public boolean success;
    @Key
    public String error;
    @Key
    public int error_code;
    @Key
    public NewResponse response;

    @Override
    public boolean equals(Object o) {
        if (o instanceof ApiNew) {
            ApiNew newsObj = ((ApiNew) o);
            // Uses String.equals, so this response and its id must be non-null, and the other
            // object's response must be non-null too.
            if (this.response.id.equals(newsObj.response.id))
                return true;
        }

        return false;
    }

    public static class NewResponse {
        @Key
        public String id;
        @Key
        public String uid;
        @Key
        public String pid;
        @Key
        public String action_object;
        @Key
        public String action_type;
        @Key
        public String action_id;
        @Key
        public String description;
        @Key
        public String created;
        @Key
        public String is_active;
        @Key
        public String is_system;
    }

    @Override
    public String toString() {
        // Lists every response field as name= value pairs separated by commas; response must be
        // non-null.
        return "id= " + response.id
                + ", uid= " + response.uid
                + ", pid= " + response.pid
                + ", action_object= " + response.action_object
                + ", action_type= " + response.action_type
                + ", action_id= " + response.action_id
                + ", description= " + response.description
                + ", created= " + response.created
                + ", is_active= " + response.is_active
                + ", is_system= " + response.is_system;
    }
}
