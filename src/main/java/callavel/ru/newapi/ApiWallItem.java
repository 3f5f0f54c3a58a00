/*
 * Holds one wall post reply parsed from JSON, with the author embedded as a full ApiProfile.
 * Equality and hashing rest only on the response id string, while the nested WallItemResponse
 * keeps a separate field-sum hash.
 */
package callavel.ru.newapi;

import com.google.api.client.util.Key;

public class ApiWallItem {
    @Key
    public boolean success;
    @Key
    public String error;
    @Key
    public int error_code;
    @Key
    public WallItemResponse response;

    @Override
    public String toString() {
        // response, its userProfile and that profile's own response must all be non-null, since
        // the profile's toString is called here.
        return "user: " + response.userProfile.toString()
                + " id: " + response.id
                + " town: " + response.message
                + " created: " + response.created
                + " type: " + response.type;
    }

    /**
     * Equality uses the response id string only; hashCode is that string's, to match.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ApiWallItem) {
            ApiWallItem wallItem = (ApiWallItem) o;
            if (this.response.id.equals(wallItem.response.id)) return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // response and its id must be non-null, as in equals.
        return response.id.hashCode();
    }

    public static class WallItemResponse {
        @Key
        public String id;
        @Key
        public String message;
        @Key
        public String created;
        @Key
        public String type;
        @Key
        public ApiProfile userProfile;

        /**
         * Summing the field hashes can overflow and wrap; it includes the author profile's hash,
         * which is its id.
         */
        @Override
        public int hashCode() {
            int hash = 31;
            hash += this.userProfile == null ? 0 : this.userProfile.hashCode();
            hash += this.id == null ? 0 : this.id.hashCode();
            hash += this.message == null ? 0 : this.message.hashCode();
            hash += this.created == null ? 0 : this.created.hashCode();
            hash += this.type == null ? 0 : this.type.hashCode();
            return hash;
        }
    }
}
