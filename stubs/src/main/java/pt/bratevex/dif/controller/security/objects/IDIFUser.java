/* Stand-in for the DIF framework, written from the ComQuest callers: a user (a JavaBean). */
package pt.bratevex.dif.controller.security.objects;

import java.util.Set;

import pt.bratevex.dif.exception.security.IdentityManagerException;

public interface IDIFUser {

	String getID();

	String getName();

	String getNick();

	String getEmail();

	String getProfileID();

	Set<String> getGroupIDs() throws IdentityManagerException;

	Object getAttribute(String name);

	void setAttribute(String name, Object value) throws IdentityManagerException;
}
