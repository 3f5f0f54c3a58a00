/*
 * Holds a reply whose response is a JSON array of types, each with a type and an icon string.
 */
package callavel.ru.newapi;

import com.google.api.client.util.Key;

import java.util.ArrayList;

public class ApiObjectTypes {
    @Key
    public boolean success;
    @Key
    public String error;
    @Key
    public int error_code;
    @Key
    public ArrayList<ObjectType> response;

    public static class ObjectType {
        @Key
        public String type;
        @Key
        public String icon;

        @Override
        public String toString() {
            // type and icon run together with no separator: type x and icon y give type: xicon: y.
            return "type: " + type + "icon: " + icon;
        }
    }
}
