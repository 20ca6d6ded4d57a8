/* Stand-in for the DIF framework, written from the ComQuest callers: a user session (usable outside requests). */
package pt.bratevex.dif.controller.interfaces;

import pt.bratevex.dif.controller.security.objects.IDIFUser;

public interface IDIFSession {

	Object getAttribute(String name);

	/** A null value clears the key. */
	void addAttribute(String name, Object value);

	boolean isLogged();

	IDIFUser getUser();

	String getSessionID();

	String getLanguage();
}
