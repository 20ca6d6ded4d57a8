/* Stand-in for the DIF framework, written from the ComQuest callers: ends sessions. */
package pt.bratevex.dif.controller.security.managers;

public interface ISessionManager {

	void logOut(String sessionID);
}
