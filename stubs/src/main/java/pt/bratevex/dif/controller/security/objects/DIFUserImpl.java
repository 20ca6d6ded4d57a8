/* Stand-in for the DIF framework, written from the ComQuest callers: an in-memory user bean. */
package pt.bratevex.dif.controller.security.objects;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DIFUserImpl implements IDIFUser {

	private final String id;
	private final String name;
	private final String profileID;
	private String email;
	private final Set<String> groupIDs = new LinkedHashSet<String>();
	private final Map<String, Object> attributes = new LinkedHashMap<String, Object>();

	public DIFUserImpl(String id, String name, String profileID) {
		this.id = id;
		this.name = name;
		this.profileID = profileID;
	}

	/** A copy for one session, so attribute changes stay in that session. */
	public DIFUserImpl copy() {
		DIFUserImpl copy = new DIFUserImpl(id, name, profileID);
		copy.email = email;
		copy.groupIDs.addAll(groupIDs);
		copy.attributes.putAll(attributes);
		return copy;
	}

	@Override
	public String getID() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getNick() {
		return id;
	}

	@Override
	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String getProfileID() {
		return profileID;
	}

	@Override
	public Set<String> getGroupIDs() {
		return groupIDs;
	}

	@Override
	public synchronized Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public synchronized void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	@Override
	public String toString() {
		return name + " (" + id + ")";
	}
}
