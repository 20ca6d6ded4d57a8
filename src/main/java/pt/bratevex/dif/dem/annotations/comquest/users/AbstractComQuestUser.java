/*
 * Base class for injected ComQuest users. It holds the request context and fetches the
 * IComQuestService from the IoC registry on first use, then reuses it. isBackOfficeUser grants
 * back-office status to a logged-in user in any of the AccountAdministrators, BackOffice or
 * BackOfficeReadonly groups.
 */
package pt.bratevex.dif.dem.annotations.comquest.users;

import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;

public abstract class AbstractComQuestUser {

	protected IDIFContext     context;
	private IComQuestService dbService = null;
	
	/**
	 * Leaves context null, so the session-based methods need an instance built with a context.
	 */
	protected AbstractComQuestUser() {
	}
	
	public AbstractComQuestUser(IDIFContext context) {
		this.context = context;
	}
	
	/**
	 * @return the context
	 */
	protected IDIFContext getContext() {
		return context;
	}
	
	/**
	 * @return the dbService instance
	 */
	public IComQuestService getDBServiceInstance()
	{
		if (dbService==null)
			dbService = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);		
		
		return dbService;
	}
	
	public boolean isBackOfficeUser() throws IdentityManagerException {		
		return context.getSession().isLogged() && (context.getSession().getUser().getGroupIDs().contains("AccountAdministrators") || context.getSession().getUser().getGroupIDs().contains("BackOffice") || context.getSession().getUser().getGroupIDs().contains("BackOfficeReadonly"));	
	}
}
