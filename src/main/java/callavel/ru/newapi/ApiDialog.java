/*
 * Holds one dialog reply parsed from JSON: a success flag, error text and code sit beside a nested
 * DialogResponse, and each @Key field takes the value of the JSON key with the same name. toString
 * reads only the nested response.
 */
package callavel.ru.newapi;

import com.google.api.client.util.Key;

public class ApiDialog {
    @Key
    public boolean success;
    @Key
    public String error;
    @Key
    public int error_code;
    @Key
    public DialogResponse response;

    public static class DialogResponse {
        @Key
        public String chain_id;
        @Key
        public String to;
        @Key
        public String last_message;
        @Key
        public String unread;
        @Key
        public String owner;
        @Key
        public String created;
        @Key
        public String from_id;
        @Key
        public String from_avatar;
        @Key
        public String from_name;
    }

    @Override
    public String toString() {
        // Prints only the response fields; response must be non-null or this throws
        // NullPointerException.
        return " chain_id: " + response.chain_id
                + " to: " + response.to
                + " last_message: " + response.last_message
                + " unread: " + response.unread
                + " owner: " + response.owner
                + " created: " + response.created
                + " from_id: " + response.from_id
                + " from_avatar: " + response.from_avatar
                + " from_name: " + response.from_name;
    }
}
