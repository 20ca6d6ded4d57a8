/* Stand-in for the DIF framework, written from the ComQuest callers: a session kept in memory. */
package pt.bratevex.dif.controller.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.controller.security.objects.IDIFUser;

public class DIFSessionImpl implements IDIFSession {

	private final String sessionID;
	private final String language;
	private volatile IDIFUser user;
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	public DIFSessionImpl(String sessionID, String language) {
		this.sessionID = sessionID;
		this.language = language;
	}

	@Override
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	@Override
	public void addAttribute(String name, Object value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	@Override
	public boolean isLogged() {
		return user != null;
	}

	@Override
	public IDIFUser getUser() {
		return user;
	}

	public void setUser(IDIFUser user) {
		this.user = user;
	}

	@Override
	public String getSessionID() {
		return sessionID;
	}

	@Override
	public String getLanguage() {
		return language;
	}

	/** Logs out and forgets every attribute. */
	public void invalidate() {
		user = null;
		attributes.clear();
	}
}
