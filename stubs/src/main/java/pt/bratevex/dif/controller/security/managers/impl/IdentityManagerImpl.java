/* Stand-in for the DIF framework, written from the ComQuest callers: in-memory identity manager (users and their passwords). */
package pt.bratevex.dif.controller.security.managers.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.DIFUserImpl;
import pt.bratevex.dif.controller.security.objects.IDIFUser;

public class IdentityManagerImpl implements IIdentityManager {

	private final Map<String, DIFUserImpl> users = new LinkedHashMap<String, DIFUserImpl>();
	private final Map<String, String> passwords = new LinkedHashMap<String, String>();

	@Override
	public synchronized IDIFUser getUser(String userID) {
		return users.get(userID);
	}

	@Override
	public synchronized List<IDIFUser> getAllUsers() {
		return new ArrayList<IDIFUser>(users.values());
	}

	@Override
	public synchronized int countAllUsers() {
		return users.size();
	}

	/** Any attribute may be set on a user here: the names are not kept. */
	@Override
	public void addManagedAttribute(String name) {
	}

	public synchronized void addUser(DIFUserImpl user, String password) {
		users.put(user.getID(), user);
		passwords.put(user.getID(), password);
	}

	/** A session copy of the user when the password matches, else null. */
	public synchronized DIFUserImpl authenticate(String userID, String password) {
		DIFUserImpl user = users.get(userID);
		if (user == null || password == null || !password.equals(passwords.get(userID)))
			return null;
		return user.copy();
	}
}
