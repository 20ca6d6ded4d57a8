/* Stand-in for the DIF framework, written from the ComQuest callers: users, groups and managed user attributes. */
package pt.bratevex.dif.controller.security.managers;

import java.util.List;

import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;

public interface IIdentityManager {

	IDIFUser getUser(String userID) throws IdentityManagerException;

	List<IDIFUser> getAllUsers() throws IdentityManagerException;

	int countAllUsers();

	void addManagedAttribute(String name);
}
