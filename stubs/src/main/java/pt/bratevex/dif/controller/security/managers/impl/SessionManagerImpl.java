/* Stand-in for the DIF framework, written from the ComQuest callers: keeps the sessions by ID. */
package pt.bratevex.dif.controller.security.managers.impl;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import pt.bratevex.dif.controller.impl.DIFSessionImpl;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;

public class SessionManagerImpl implements ISessionManager {

	private final Map<String, DIFSessionImpl> sessions = new ConcurrentHashMap<String, DIFSessionImpl>();

	/** The session with that ID, or a new one (with a new ID) when there is none. */
	public DIFSessionImpl getOrCreateSession(String sessionID) {
		DIFSessionImpl session = sessionID == null ? null : sessions.get(sessionID);
		if (session == null) {
			session = new DIFSessionImpl(UUID.randomUUID().toString(), DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage());
			sessions.put(session.getSessionID(), session);
		}
		return session;
	}

	@Override
	public void logOut(String sessionID) {
		DIFSessionImpl session = sessions.remove(sessionID);
		if (session != null)
			session.invalidate();
	}
}
