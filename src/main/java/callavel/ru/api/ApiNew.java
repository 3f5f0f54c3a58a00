/*
 * Holds one news feed entry about an action on an object. It keeps ids, action object, type and
 * id, description, creation time, and active and system flags, all as strings.
 */
package callavel.ru.api;

public class ApiNew {
    public String id;
    public String uid;
    public String pid;
    public String action_object;
    public String action_type;
    public String action_id;
    public String description;
    public String created;
    public String is_active;
    public String is_system;

    @Override
    public boolean equals(Object obj) {
        // Entries are equal when their id strings match. This entry's id must be non-null, or the
        // comparison throws.
        if (obj instanceof ApiNew) {
            ApiNew news = (ApiNew) obj;
            if (this.id.equals(news.id)) {
                return true;
            }

        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("id= ").append(this.id).append(", uid= ").append(this.uid).append(", pid= ").append(this.pid);
        sb.append(", action_object= ").append(this.action_object).append(", action_type= ").append(this.action_type);
        sb.append(", action_id= ").append(this.action_id).append(", description= ").append(this.description);
        sb.append(", created= ").append(this.created).append(", is_active= ").append(this.is_active);
        sb.append(", is_system= ").append(this.is_system);
        return sb.toString();
    }
}
