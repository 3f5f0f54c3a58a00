/*
 * Holds one comment on a material, with its ids, creation time and text.
 */
package callavel.ru.api;

public class ApiMaterialComment {
	    public String id;
	    public String pid;
	    public String uid;
	    public String created;
	    public String comment;

	    public String toString() {
	        StringBuffer sb = new StringBuffer();
	        // Calls toString on id, so id must be non-null; the other fields print as null when
	        // unset.
	        sb.append(" " + "id:" + " " + id.toString());
	        sb.append(" " + "pid:" + " " + pid);
	        sb.append(" " + "uid:" + " " + uid);
	        sb.append(" " + "created:" + " " + created);
	        sb.append(" " + "comment:" + " " + comment);

	        return sb.toString();
	    }
	}
