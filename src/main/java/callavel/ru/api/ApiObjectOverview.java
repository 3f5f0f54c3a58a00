/*
 * Holds one overview note for an object, with its text, type, creation time, geo value and geo
 * image.
 */
package callavel.ru.api;

public class ApiObjectOverview {
    public String id;
    public String pid;
    public String text;
    public String type;
    public String created;
    public String geo;
    public String geo_image;

    public String toString() {
        StringBuffer sb = new StringBuffer();
        // id must be non-null because toString is called on it; type is not printed.
        sb.append(" " + "id:" + " " + id.toString());
        sb.append(" " + "pid:" + " " + pid);
        sb.append(" " + "text:" + " " + text);
        sb.append(" " + "created:" + " " + created);
        sb.append(" " + "geo:" + " " + geo);
        sb.append(" " + "geo_image:" + " " + geo_image);

        return sb.toString();
    }
}
