/*
 * Holds a reply whose response is a plain JSON array of strings, parsed into an ArrayList.
 */
package callavel.ru.newapi;

import com.google.api.client.util.Key;

import java.util.ArrayList;

public class ApiObjectGenus {
    @Key
    public boolean success;
    @Key
    public String error;
    @Key
    public int error_code;
    @Key
    public ArrayList<String> response;
}
