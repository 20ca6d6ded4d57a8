/*
 * Finds the account record of the logged-in back-office user and keeps it on the instance and in
 * the session, and answers two group-membership checks. getAccountUser queries account users
 * joined to their account and filtered by the session user's ID, and narrows by the user's
 * "accountID" attribute when it is set. Unless exactly one row matches, it logs the session out
 * and throws. When one row matches, it stores the record in the session and writes its account id
 * back to the user's attributes, so later lookups can reuse the session copy.
 */
package pt.bratevex.dif.dem.annotations.comquest.users;

import java.util.List;

import pt.bratevex.comquest.business.api.exceptions.InvalidUserException;
import pt.bratevex.comquest.model.data.AccountUser;
import pt.bratevex.dif.codegen.templates.IInjectUserCreator;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;

public class BackOfficeUser extends AbstractComQuestUser implements IInjectUserCreator {

	/**
	 * Session attribute key under which the resolved account user is kept, so new instances for
	 * the same session can skip the query.
	 */
	private static final String USER_ACCOUNT    = "UserAccount";

	/**
	 * Instance cache: while it stays null, each call to getAccountUser runs the lookup again.
	 */
	AccountUser user = null;
	
	/**
	 * Leaves the context unset; newUser creates instances through the context constructor.
	 */
	public BackOfficeUser(){
		
	}
	
	public BackOfficeUser(IDIFContext context) {
		super(context);
	}

	public AccountUser getAccountUser() throws DataSetException, InternalFrameworkException,
			IdentityManagerException, InvalidUserException {
		if (this.user == null) {

			// A session that is not logged in gets null and runs no query.
			if (!getContext().getSession().isLogged()) {
				this.user = null;
			} else if (isBackOfficeUser()) {

				Query<AccountUser> query = getDBServiceInstance()
						.getAccountUserDataSet().query();
				query.addJoin("account", JoinType.NORMAL);

				query.equals("userId", getContext().getSession().getUser()
						.getID());

				// The session copy is trusted only when the user also has an "accountID"
				// attribute; without that attribute the query runs again.
				boolean hasAccountInUserAttribs = getContext().getSession()
						.getUser().getAttribute("accountID") != null;

				if (hasAccountInUserAttribs
						&& getContext().getSession().getAttribute(
								USER_ACCOUNT) != null) {
					this.user = (AccountUser) getContext().getSession()
							.getAttribute(USER_ACCOUNT);
				} else {

					// Narrows the result to the selected account; otherwise a user linked to
					// several accounts returns several rows.
					if (hasAccountInUserAttribs) {
						query
								.equals(
										"account.id",
										getContext().getSession().getUser()
												.getAttribute("accountID")
												.toString());
					}

					List<AccountUser> userAccounts = query.asList();

					// Exactly one row is required. For example, two accounts and no "accountID"
					// attribute give 2 rows, and zero rows also fails: both end the session and
					// throw.
					if (userAccounts.size() != 1) {

						if (userAccounts.size() == 0) {
							((ISessionManager) DIFIoCRegistry.getRegistry()
									.getImplementation(ISessionManager.class))
									.logOut(context.getSession().getSessionID());
							throw new InvalidUserException(null);
						} else {
							((ISessionManager) DIFIoCRegistry.getRegistry()
									.getImplementation(ISessionManager.class))
									.logOut(context.getSession().getSessionID());
							throw new InvalidUserException(null);
						}
					} else {
						this.user = userAccounts.get(0);

						getContext().getSession().addAttribute(USER_ACCOUNT,
								this.user);

						// Records the account id on the user, so the next lookup takes the
						// session-cache path or filters by that id.
						if (this.user != null && !hasAccountInUserAttribs) {
							getContext()
									.getSession()
									.getUser()
									.setAttribute(
											"accountID",
											this.user
													.getAttributeAsString("account.id"));
						}
					}

				}
			}

		}
		return this.user;
	}

	public boolean isAccountAdmin() throws IdentityManagerException {
		
		return context.getSession().isLogged() && context.getSession().getUser().getGroupIDs().contains("AccountAdministrators");
		
	}

	public boolean isReadonlyUser() throws IdentityManagerException {
		
		// A session that is not logged in counts as read-only, unlike isAccountAdmin, which needs
		// a login.
		return !context.getSession().isLogged() || context.getSession().getUser().getGroupIDs().contains("BackOfficeReadonly");
		
	}

	@Override
	public Object newUser(IDIFContext context) {
		return new BackOfficeUser(context);
	}
	

}
