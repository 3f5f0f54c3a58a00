/*
 * Holds one wall entry: its id, message text, type, creation time and the profile of the user who
 * posted it. Equality and hashing go by id alone, with a null id hashing to 0.
 */
package callavel.ru.api;

/**
 * Single wall entry posted by a user
 *
 */
public class ApiWallItem {

    public String id;
    public String message;
    public String type;
    public String created;
    public ApiProfile userProfile;

    @Override
    public boolean equals(Object object) {
        if (object instanceof ApiWallItem) {
            ApiWallItem eq = (ApiWallItem) object;
            if (this.id.equals(eq.id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (id == null) ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        StringBuffer data = new StringBuffer();
        // Calls the poster's profile toString, so the result includes every profile field as well
        // as the entry's own.
        data.append("user: ").append(userProfile.toString()).append(" id: ").append(id).append(" town: ").append(message)
                .append(" created: ").append(created)
                .append(" type: ").append(type);
        return data.toString();
    }

}
