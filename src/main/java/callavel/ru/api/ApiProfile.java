/*
 * Holds one user profile as parsed from a server response, with every field except the numeric id
 * kept as a string. Identity is by id alone: equals and hashCode both look only at id, so two
 * instances with different names or towns but one id count as the same profile in sets and maps.
 * As a Comparator it orders profiles by name instead, and toString lists every field for logging.
 */
package callavel.ru.api;

import com.google.api.client.util.Key;

import java.util.Comparator;

/**
 * Wrapper for server response that contain user profile
 *
 */
public class ApiProfile implements Comparator<ApiProfile> {
    @Key
    public String name;

    @Key
    public int id;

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
    public String following;

    @Key
    public String followers;

    @Key
    public String creatures;

    @Key
    public String equipments;


    @Override
    public int hashCode() {
        // Returns 31 plus the id, so id 5 gives 36; equal ids always give equal hashes, which
        // keeps it consistent with equals.
        int result = 31;
        result += id;

        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ApiProfile) {
            ApiProfile up = (ApiProfile) o;
            if (this.id == up.id)
                return true;
        }

        return false;
    }

    @Override
    public String toString() {

        StringBuffer data = new StringBuffer();
        data.append("name: ").append(name).append(" id: ").append(id).append(" town: ").append(town)
                .append(" status_text: ").append(status_text)
                .append(" info: ").append(info).append(" other: ").append(other)
                .append(" birthday: ").append(birthday).append(" email: ")
                .append(email).append(" category: ").append(category)
                .append(" avatar: ").append(avatar).append(" country: ")
                .append(country).append(" app_token: ").append(app_token)
                .append(" is_manager: ").append(is_manager).append(" is_seller: ")
                .append(is_seller).append(" is_master_bio: ").append(is_master_bio)
                .append(" is_master_terra: ").append(is_master_terra).append(" voices: ")
                .append(voices).append(" rating: ").append(rating).append(" online: ")
                .append(online).append(" last_login: ").append(last_login).append(" following: ")
                .append(following).append(" followers: ").append(followers)
                .append(" creatures: ").append(creatures)
                .append(" equipments: ").append(equipments);

        return data.toString();
    }

    @Override
    public int compare(ApiProfile object1, ApiProfile object2) {
        // Compares names ignoring case, so "anna" and "Anna" give 0 even when their ids differ; a
        // null name on either side throws NullPointerException.
        return object1.name.compareToIgnoreCase(object2.name);
    }

}
