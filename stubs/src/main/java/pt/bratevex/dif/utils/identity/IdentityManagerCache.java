/* Stand-in for the DIF framework, written from the ComQuest callers: cache of all users of the identity manager. */
package pt.bratevex.dif.utils.identity;

import java.util.LinkedHashMap;
import java.util.Map;

import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;

public class IdentityManagerCache {

	private static Map<String, UserBean> cache;

	/** User ID to user, for all users; rebuilt when asked or on first use. */
	public static synchronized Map<String, UserBean> getUsersCache(boolean refresh) throws IdentityManagerException, DataSetException {
		if (cache == null || refresh) {
			Map<String, UserBean> users = new LinkedHashMap<String, UserBean>();
			for (IDIFUser user : DIFIoCRegistry.getRegistry().getImplementation(IIdentityManager.class).getAllUsers())
				users.put(user.getID(), new UserBean(user));
			cache = users;
		}
		return cache;
	}
}
