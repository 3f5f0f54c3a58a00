/*
 * Holds a reply whose response is a JSON array of entries, each with a name and an image string.
 */
package callavel.ru.newapi;

import com.google.api.client.util.Key;

import java.util.ArrayList;

public class ApiObjectSpecies {
    public static class ObjectSpecies {
        @Key
        public String name;
        @Key
        public String image;

        @Override
        public String toString() {
            // name and image run together with no separator: name a and image b give type: aimage:
            // b.
            return "type: " + name + "image: " + image;
        }

    }

    @Key
    public boolean success;
    @Key
    public String error;
    @Key
    public int error_code;
    @Key
    public ArrayList<ApiObjectSpecies.ObjectSpecies> response;
}
