/*
 * Holds one care entry reply parsed from JSON, with every response value kept as a string,
 * including the paired value and unit, value2 and unit2, and the onoff flag. toString is the only
 * behaviour and reads the nested response.
 */
package callavel.ru.newapi;

import com.google.api.client.util.Key;

public class ApiObjectCare {
    @Key
    public boolean success;
    @Key
    public String error;
    @Key
    public int error_code;
    @Key
    public ObjectCareResponse response;

    public static class ObjectCareResponse {
        @Key
        public String id;
        @Key
        public String pid;
        @Key
        public String uid;
        @Key
        public String name;
        @Key
        public String description;
        @Key
        public String type;
        @Key
        public String enddate;
        @Key
        public String value;
        @Key
        public String value2;
        @Key
        public String unit;
        @Key
        public String unit2;
        @Key
        public String onoff;
        @Key
        public String created;
    }

    @Override
    public String toString() {
        // Both response and response.id must be non-null, since id.toString() is called directly;
        // the other fields may be null and print as null.
        return " id: " + response.id.toString()
                + " pid: " + response.pid
                + " name: " + response.name
                + " type: " + response.type
                + " onoff: " + response.onoff
                + " value: " + response.value
                + " unit: " + response.unit
                + " value: " + response.value
                + " value2: " + response.value2
                + " unit2: " + response.unit2
                + " description: " + response.description
                + " enddate: " + response.enddate
                + " created: " + response.created;
    }
}
