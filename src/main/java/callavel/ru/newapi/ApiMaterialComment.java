/*
 * Holds one material comment reply parsed from JSON, with every response value kept as a string;
 * toString prints only the nested response.
 */
package callavel.ru.newapi;

import com.google.api.client.util.Key;

public class ApiMaterialComment {
    @Key
    public boolean success;
    @Key
    public String error;
    @Key
    public int error_code;
    @Key
    public ApiMaterialComment.MaterialCommentResponse response;

    public static class MaterialCommentResponse {
        @Key
        public String id;
        @Key
        public String pid;
        @Key
        public String uid;
        @Key
        public String created;
        @Key
        public String comment;
    }

    @Override
    public String toString() {
        // Both response and its id must be non-null, since id is dereferenced by toString().
        return " id: " + response.id.toString()
                + " pid: " + response.pid
                + " uid: " + response.uid
                + " created: " + response.created
                + " comment: " + response.comment;
    }
}
