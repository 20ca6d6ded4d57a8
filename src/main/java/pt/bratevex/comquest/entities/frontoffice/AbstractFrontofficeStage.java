/*
 * Base front-office stage that holds the user supplied through the @InjectUser field and exposes
 * it through getUser.
 */
package pt.bratevex.comquest.entities.frontoffice;

import pt.bratevex.comquest.entities.AbstractComQuestStage;
import pt.bratevex.dif.dem.annotations.comquest.InjectUser;
import pt.bratevex.dif.dem.annotations.comquest.users.UserComQuest;

public class AbstractFrontofficeStage extends AbstractComQuestStage {
	@InjectUser
	protected UserComQuest	user;

	public UserComQuest getUser() {
		return user;
	}
}
