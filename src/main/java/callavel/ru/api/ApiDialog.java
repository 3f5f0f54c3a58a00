/*
 * Holds one dialog summary: its chain id, recipient, last message, unread marker, owner, creation
 * time, and the sender's id, avatar and name. toString prints every field as label and value pairs
 * for logging, and any null field appears as the text null.
 */
package callavel.ru.api;

public class ApiDialog {
    public String chain_id;
    public String to;
    public String last_message;
    public String owner;
    public String created;
    public String unread;
    public String from_id;
    public String from_avatar;
    public String from_name;

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(" " + "chain_id:" + " " + chain_id);
        sb.append(" " + "to:" + " " + to);
        sb.append(" " + "last_message:" + " " + last_message);
        sb.append(" " + "unread:" + " " + unread);
        sb.append(" " + "owner:" + " " + owner);
        sb.append(" " + "created:" + " " + created);
        sb.append(" " + "from_id:" + " " + from_id);
        sb.append(" " + "from_avatar:" + " " + from_avatar);
        sb.append(" " + "from_name:" + " " + from_name);

        return sb.toString();
    }
}
