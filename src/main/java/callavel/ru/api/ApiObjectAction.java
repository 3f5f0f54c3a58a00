/*
 * Holds one action on an object: its ids, type, description and creation time.
 */
package callavel.ru.api;

public class ApiObjectAction {
	public String id;
	public String uid;
	public String pid;
	public String type;
	public String description;
	public String created;
	

}
