/* Stand-in for the DIF framework, written from the ComQuest callers: a cached user. */
package pt.bratevex.dif.utils.identity;

import pt.bratevex.dif.controller.security.objects.IDIFUser;

public class UserBean {

	private final IDIFUser user;

	public UserBean(IDIFUser user) {
		this.user = user;
	}

	public IDIFUser getUser() {
		return user;
	}
}
