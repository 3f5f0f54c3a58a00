/*
 * Holds one message in a chain, with its sender id, time and text, plus the other participant's
 * profile.
 */
package callavel.ru.api;

public class ApiMessage {
    public String id;
    public String uid;
    public String chain_id;
    public String created;
    public String message;
    public ApiProfile interlocutor;

    /**
     * The interlocutor profile is left out of the printed text.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(" " + "id:" + " " + id);
        sb.append(" " + "uid:" + " " + uid);
        sb.append(" " + "chain_id:" + " " + chain_id);
        sb.append(" " + "message:" + " " + message);
        sb.append(" " + "created:" + " " + created);

        return sb.toString();
    }
}
