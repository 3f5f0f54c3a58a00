/*
 * Holds one care setting for an object: its name, type, on-off state, up to two values with units,
 * description, end date, creation time and ids, all kept as strings.
 */
package callavel.ru.api;

public class ApiObjectCare {
    public String id;
    public String pid;
    public String name;
    public String type;
    public String onoff;
    public String value;
    public String unit;
    public String value2;
    public String unit2;
    public String description;
    public String enddate;
    public String created;
    public String uid;

    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Calls toString on id, so id must be non-null; the other fields print as null when unset.
        sb.append(" " + "id:" + " " + id.toString());
        sb.append(" " + "pid:" + " " + pid);
        sb.append(" " + "name:" + " " + name);
        sb.append(" " + "type:" + " " + type);
        sb.append(" " + "onoff:" + " " + onoff);
        sb.append(" " + "value:" + " " + value);
        sb.append(" " + "unit:" + " " + unit);
        sb.append(" " + "value:" + " " + value);
        sb.append(" " + "value2:" + " " + value2);
        sb.append(" " + "unit2:" + " " + unit2);
        sb.append(" " + "description:" + " " + description);
        sb.append(" " + "enddate:" + " " + enddate);
        sb.append(" " + "created:" + " " + created);

        return sb.toString();
    }
}
