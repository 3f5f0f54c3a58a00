/*
 * Holds one message reply parsed from JSON; its nested response embeds the other party as a full
 * ApiProfile, parsed the same way.
 */
package callavel.ru.newapi;

import com.google.api.client.util.Key;

public class ApiMessage {
    @Key
    public boolean success;
    @Key
    public String error;
    @Key
    public int error_code;
    @Key
    public MessageResponse response;

    public static class MessageResponse {
        @Key
        public String id;
        @Key
        public String uid;
        @Key
        public String chain_id;
        @Key
        public String created;
        @Key
        public ApiProfile interlocutor;
        @Key
        public String message;
    }

    @Override
    public String toString() {
        // Prints the response without the interlocutor; response must be non-null or this throws
        // NullPointerException.
        return " id: " + response.id
                + " uid: " + response.uid
                + " chain_id: " + response.chain_id
                + " message: " + response.message
                + " created: " + response.created;
    }
}
