/*
 * Represents one user profile reply parsed from JSON and doubles as a name comparator for sorting
 * profiles. Identity rests on the integer response id: equals and hashCode both read it, so
 * profiles can be matched in lists and used as keys in hash-based sets and maps. The nested
 * ProfileResponce has its own field-sum hashCode, separate from the profile's. toString prints
 * every response field.
 */
package callavel.ru.newapi;

import com.google.api.client.util.Key;

import java.util.Comparator;

/**
 * Implements Comparator on itself, so any instance, even one with a null response, can be passed
 * to a sort; compare reads only its two arguments.
 */
public class ApiProfile  implements Comparator<ApiProfile>{
    @Key
    public boolean success;
    @Key
    public String error;
    @Key
    public int error_code;
    @Key
    public ProfileResponce response;

    /**
     * Equality compares the integer response ids, so both responses must be non-null. hashCode
     * is that id, to match.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ApiProfile) {
            ApiProfile profile = (ApiProfile) o;
            if (this.response.id == profile.response.id) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // response must be non-null, or this throws NullPointerException just as equals does.
        return response.id;
    }

    /**
     * Response body of a profile; the int counters and id hold 0 until set.
     */
    public static class ProfileResponce {
        @Key
        public int id;
        @Key
        public String name;
        @Key
        public String town;
        @Key
        public String status_text;
        @Key
        public String info;
        @Key
        public String other;
        @Key
        public String birthday;
        @Key
        public String email;
        @Key
        public String category;
        @Key
        public String avatar;
        @Key
        public String country;
        @Key
        public String app_token;
        @Key
        public String is_manager;
        @Key
        public String is_seller;
        @Key
        public String is_master_bio;
        @Key
        public String is_master_terra;
        @Key
        public String voices;
        @Key
        public String rating;
        @Key
        public String online;
        @Key
        public String last_login;
        @Key
        public int following;
        @Key
        public int followers;
        @Key
        public int creatures;
        @Key
        public int equipments;

        @Override
        public int hashCode() {
            // Starts from 31 and adds each int field and each non-null string's hash, with nulls
            // adding 0; the sum can overflow and wrap. Addition ignores order, so following 3 with
            // followers 5 hashes the same as following 5 with followers 3. This is not the hash
            // ApiProfile.hashCode returns.
            int hash = 31;
            hash += this.id;
            hash += this.following;
            hash += this.followers;
            hash += this.creatures;
            hash += this.equipments;
            hash += this.name == null ? 0 : this.name.hashCode();
            hash += this.town == null ? 0 : this.town.hashCode();
            hash += this.town == null ? 0 : this.town.hashCode();
            hash += this.country == null ? 0 : this.country.hashCode();
            hash += this.status_text == null ? 0 : this.status_text.hashCode();
            hash += this.category == null ? 0 : this.category.hashCode();
            hash += this.info == null ? 0 : this.info.hashCode();
            hash += this.other == null ? 0 : this.other.hashCode();
            hash += this.birthday == null ? 0 : this.birthday.hashCode();
            hash += this.email == null ? 0 : this.email.hashCode();
            hash += this.avatar == null ? 0 : this.avatar.hashCode();
            hash += this.app_token == null ? 0 : this.app_token.hashCode();
            hash += this.is_manager == null ? 0 : this.is_manager.hashCode();
            hash += this.is_seller == null ? 0 : this.is_seller.hashCode();
            hash += this.is_master_bio == null ? 0 : this.is_master_bio.hashCode();
            hash += this.is_master_terra == null ? 0 : this.is_master_terra.hashCode();
            hash += this.voices == null ? 0 : this.voices.hashCode();
            hash += this.rating == null ? 0 : this.rating.hashCode();
            hash += this.online == null ? 0 : this.online.hashCode();
            hash += this.last_login == null ? 0 : this.last_login.hashCode();
            return hash;
        }
    }

    @Override
    public String toString() {
        // Prints every response field, email and app_token included; response must be non-null.
        return "name: " + response.name
                + " id: " + response.id
                + " town: " + response.town
                + " status_text: " + response.status_text
                + " info: " + response.info
                + " other: " + response.other
                + " birthday: " + response.birthday
                + " email: " + response.email
                + " category: " + response.category
                + " avatar: " + response.avatar
                + " country: " + response.country
                + " app_token: " + response.app_token
                + " is_manager: " + response.is_manager
                + " is_seller: " + response.is_seller
                + " is_master_bio: " + response.is_master_bio
                + " is_master_terra: " + response.is_master_terra
                + " voices: " + response.voices
                + " rating: " + response.rating
                + " online: " + response.online
                + " last_login: " + response.last_login
                + " following: " + response.following
                + " followers: " + response.followers
                + " creatures: " + response.creatures
                + " equipments: " + response.equipments;
    }

    @Override
    public int compare(ApiProfile lhs, ApiProfile rhs) {
        // Orders by name ignoring case, so alpha sorts before Beta; both responses and names must
        // be non-null, and names differing only in case compare as 0 even when the ids differ.
        return lhs.response.name.compareToIgnoreCase(rhs.response.name);
    }
}
