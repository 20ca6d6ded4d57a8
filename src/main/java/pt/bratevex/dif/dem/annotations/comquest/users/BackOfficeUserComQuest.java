/*
 * Represents the logged-in back-office user and answers permission questions about surveys and
 * mailings. getAccountUser resolves the session user to exactly one AccountUser row and caches it
 * both on the instance and in the session. The permission checks combine that row with group
 * membership and with a per-survey map of SurveyUsers rows that is loaded once. Permission flags
 * are Character values where 'Y' means granted. newUser creates a fresh context-bound instance for
 * the IInjectUserCreator binding.
 */
package pt.bratevex.dif.dem.annotations.comquest.users;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.exceptions.ComQuestException;
import pt.bratevex.comquest.business.api.exceptions.InvalidUserException;
import pt.bratevex.comquest.model.data.AccountUser;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyMailing;
import pt.bratevex.comquest.model.data.SurveyUsers;
import pt.bratevex.dif.codegen.templates.IInjectUserCreator;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.utils.config.ConfigurationException;

public class BackOfficeUserComQuest extends AbstractComQuestUser implements IInjectUserCreator {

	/**
	 * Session attribute key under which the resolved AccountUser is kept, so other instances in
	 * the same session can reuse it.
	 */
	private static final String    USER_ACCOUNT = "UserAccount";
	/**
	 * Compared with equals against the Character flags, so a null flag counts as not granted.
	 */
	private static final Character YES          = new Character('Y');

	/**
	 * Built lazily by getSurveyUsersBySurveyID. It maps a survey ID to a map of user ID to
	 * SurveyUsers row, and once built it is never reloaded by this instance.
	 */
	private Map<Long, Map<String, SurveyUsers>> surveyUsersBySurveyID = null;

	/**
	 * Per-instance cache. It stays null for sessions that are not logged in or not back-office, so
	 * every later getAccountUser call checks again.
	 */
	AccountUser user = null;

	public BackOfficeUserComQuest() {
		super();
	}

	public BackOfficeUserComQuest(IDIFContext context) {
		super(context);
	}

	/**
	 * Returns null when no AccountUser is resolved. Any failure, including InvalidUserException,
	 * is rethrown wrapped in ComQuestException.
	 */
	public Long getAccountId() throws ComQuestException {
		try {
			AccountUser accountUser = this.getAccountUser();
			if (accountUser==null)
				return null;
			else
				return accountUser.getAccount().getId();
		} catch (Exception e) {
			throw new ComQuestException(e);
		}
	}

	/**
	 * Resolution order: first the instance cache. For a logged-in back-office user, the session
	 * cache is used next, but only when the user already carries an accountID attribute. Otherwise
	 * a query runs on AccountUser, joined to its account and filtered by user ID, and narrowed to
	 * that account when accountID is known.
	 */
	public AccountUser getAccountUser() throws DataSetException, InternalFrameworkException, IdentityManagerException, InvalidUserException, ConfigurationException {		
		if (user == null) {
			if (!getContext().getSession().isLogged()) {
				user = null;
			} else if (isBackOfficeUser()) {

				Query<AccountUser> query = getDBServiceInstance().getAccountUserDataSet().query();
				query.addJoin(AccountUser.FK().account(), JoinType.NORMAL);
				// The query is built up front but is only run when the session-cached row cannot
				// be used.
				query.equals("userId", getContext().getSession().getUser().getID());

				boolean hasAccountInUserAttribs = getContext().getSession().getUser().getAttribute("accountID") != null;

				// Reusing the session entry requires both the user's accountID attribute and the
				// USER_ACCOUNT session attribute.
				if (hasAccountInUserAttribs && getContext().getSession().getAttribute(USER_ACCOUNT) != null) {
					user = (AccountUser) getContext().getSession().getAttribute(USER_ACCOUNT);
				} else {
					if (hasAccountInUserAttribs) {
						query.equals(AccountUser.FK().account().ID(), getContext().getSession().getUser().getAttribute("accountID").toString());
					}

					List<AccountUser> userAccounts = query.asList();

					// Exactly one row must match. Zero rows, or several (for example a user linked
					// to two accounts with no accountID attribute), log the session out and throw
					// InvalidUserException.
					if (userAccounts.size() != 1) {
						if (userAccounts.size() == 0) {
							((ISessionManager) DIFIoCRegistry.getRegistry().getImplementation(ISessionManager.class)).logOut(context.getSession().getSessionID());
							throw new InvalidUserException(null);
						} else
						{
							((ISessionManager) DIFIoCRegistry.getRegistry().getImplementation(ISessionManager.class)).logOut(context.getSession().getSessionID());
							throw new InvalidUserException(null);
						}
					}
					user = userAccounts.get(0);
					// Caches the row in the session. When the user had no accountID attribute, its
					// account ID is copied there, so a later instance in this session takes the
					// session path.
					getContext().getSession().addAttribute(USER_ACCOUNT, user);
					if (user != null && !hasAccountInUserAttribs) {
						getContext().getSession().getUser().setAttribute("accountID", user.getAttributeAsString(AccountUser.FK().account().ID()));
					}
				}
			}
		}
		return user;
	}
	/**
	 * @return the surveyUsersBySurveyID
	 * @throws ConfigurationException 
	 * @throws DataSetException 
	 * @throws InvalidUserException 
	 * @throws IdentityManagerException 
	 * @throws InternalFrameworkException 
	 */
	public Map<Long, Map<String, SurveyUsers>> getSurveyUsersBySurveyID() throws InternalFrameworkException, IdentityManagerException, InvalidUserException, DataSetException, ConfigurationException {
		// Loaded once per instance. The query keeps only this account user's rows, so each inner
		// map holds at most one entry, keyed by that userId.
		if (surveyUsersBySurveyID == null) {
			Map<Long, Map<String, SurveyUsers>> surveyUsersBySurveyID = new HashMap<Long, Map<String, SurveyUsers>>();

			Query<SurveyUsers> query = this.getDBServiceInstance().getSurveyUsersDataSet().query().equals("userId", this.getAccountUser().getUserId());
			query.setCacheName("getSurveyUsersBySurveyID");

			for (SurveyUsers record : query.asList()) {
				// Groups rows by survey ID and creates the inner map on the first row seen for
				// each survey. A later row with the same survey and user replaces the earlier one.
				Map<String, SurveyUsers> surveyUsers = surveyUsersBySurveyID.get(record.getSurvey().getId());
				if (surveyUsers == null) {
					surveyUsers = new HashMap<String, SurveyUsers>();
					surveyUsersBySurveyID.put(record.getSurvey().getId(), surveyUsers);
				}
				surveyUsers.put(record.getUserId(), record);
			}
			// Assigned only after the loop, so a failure part-way leaves the field null and the
			// next call reloads.
			this.surveyUsersBySurveyID = surveyUsersBySurveyID;
		}

		return surveyUsersBySurveyID;
	}

	/**
	 * @return the isAccountAdminUser
	 * @throws IdentityManagerException 
	 */
	public boolean isAccountAdmin() throws IdentityManagerException {
		// Unlike isBackOfficeUser, only the AccountAdministrators group counts here.
		return context.getSession().isLogged() && context.getSession().getUser().getGroupIDs().contains("AccountAdministrators");
	}

	/**
	 * @return the isCanChangeInstStatus
	 * @throws ConfigurationException 
	 * @throws DataSetException 
	 * @throws InvalidUserException 
	 * @throws IdentityManagerException 
	 * @throws InternalFrameworkException 
	 */
	public boolean isCanChangeInstStatus() throws InternalFrameworkException, IdentityManagerException, InvalidUserException, DataSetException, ConfigurationException {
		// Like the other flag checks, this goes through getAccountUser, so it can trigger the
		// account lookup and raise its exceptions.
		return YES.equals(this.getAccountUser().getCanChangeInstStatus());
	}

	/**
	 * @return the isCanCreateMailings
	 * @throws ConfigurationException 
	 * @throws DataSetException 
	 * @throws InvalidUserException 
	 * @throws IdentityManagerException 
	 * @throws InternalFrameworkException 
	 */
	public boolean isCanCreateMailings() throws InternalFrameworkException, IdentityManagerException, InvalidUserException, DataSetException, ConfigurationException {
		return YES.equals(this.getAccountUser().getCanCreateMailings());
	}

	/**
	 * @return the isCanDelete
	 * @throws ConfigurationException 
	 * @throws DataSetException 
	 * @throws InvalidUserException 
	 * @throws IdentityManagerException 
	 * @throws InternalFrameworkException 
	 */
	public boolean isCanDelete() throws InternalFrameworkException, IdentityManagerException, InvalidUserException, DataSetException, ConfigurationException {
		return YES.equals(this.getAccountUser().getCanDelete());
	}

	/**
	 * @param surveyMailing
	 * @return the isCanEditMailing
	 * @throws ConfigurationException 
	 * @throws DataSetException 
	 * @throws InvalidUserException 
	 * @throws InternalFrameworkException 
	 * @throws IdentityManagerException 
	 */
	public boolean isCanEditMailing(SurveyMailing surveyMailing) throws IdentityManagerException, InternalFrameworkException, InvalidUserException, DataSetException, ConfigurationException {
		// A null mailing stands for a new one, which needs only the create-mailings flag. For an
		// existing mailing, read-only users may edit only the mailings they created.
		if (surveyMailing == null)
			return isCanCreateMailings();
		else
		{
			if (this.isReadonlyUser())
				return isCanCreateMailings() && isCanViewMailings(surveyMailing.getSurvey()) && this.getAccountUser().getUserId().equals(surveyMailing.getCreatedBy());
			else
				return isCanCreateMailings() && isCanViewMailings(surveyMailing.getSurvey());
		}
	}

	/**
	 * @return the isCanEditSurvey
	 * @throws ConfigurationException 
	 * @throws DataSetException 
	 * @throws InvalidUserException 
	 * @throws IdentityManagerException 
	 * @throws InternalFrameworkException 
	 */
	public boolean isCanEditSurvey(Survey survey) throws InternalFrameworkException, IdentityManagerException, InvalidUserException, DataSetException, ConfigurationException {
		// The admin check comes first, so a user in both AccountAdministrators and
		// BackOfficeReadonly may still edit. Read-only users get false without any data lookup.
		if (this.isAccountAdmin()) {
			return true;
		}else
			if (this.isReadonlyUser())
			{
				return false;
			}
			else
			{
				Map<String, SurveyUsers> surveyUsersForSurvey = this.getSurveyUsersBySurveyID().get(survey.getId());

				SurveyUsers surveyUser = null;
				if (surveyUsersForSurvey != null) {
					surveyUser = surveyUsersForSurvey.get(this.getAccountUser().getUserId());
				}

				// Example: for a restricted survey, having a SurveyUsers row is enough, whatever
				// its flags. For an unrestricted survey, the result depends only on
				// canSeeUnrestSurveys.
				if (YES.equals(survey.getIsRestricted())) {
					return surveyUser != null;
				}

				return isCanSeeUnrestSurveys();
			}
	}

	/**
	 * @return the isCanSeeUnrestSurveys
	 * @throws ConfigurationException 
	 * @throws DataSetException 
	 * @throws InvalidUserException 
	 * @throws IdentityManagerException 
	 * @throws InternalFrameworkException 
	 */
	public boolean isCanSeeUnrestSurveys() throws InternalFrameworkException, IdentityManagerException, InvalidUserException, DataSetException, ConfigurationException {
		return YES.equals(this.getAccountUser().getCanSeeUnrestSurveys());
	}

	/**
	 * @param survey
	 * @return the isCanViewMailings
	 * @throws ConfigurationException 
	 * @throws DataSetException 
	 * @throws InvalidUserException 
	 * @throws IdentityManagerException 
	 * @throws InternalFrameworkException 
	 */
	public boolean isCanViewMailings(Survey survey) throws InternalFrameworkException, IdentityManagerException, InvalidUserException, DataSetException, ConfigurationException {
		Map<String, SurveyUsers> surveyUsersForSurvey = this.getSurveyUsersBySurveyID().get(survey.getId());

		SurveyUsers surveyUser = null;
		if (surveyUsersForSurvey != null) {
			surveyUser = surveyUsersForSurvey.get(this.getAccountUser().getUserId());
		}

		// Granted to account admins, on any survey not flagged 'Y' as restricted, or when this
		// user's row for the survey has canViewMailings set to 'Y'.
		return isAccountAdmin() || !YES.equals(survey.getIsRestricted()) || (surveyUser != null && YES.equals(surveyUser.getCanViewMailings()));
	}

	/**
	 * @param survey
	 * @return the isCanViewReports
	 * @throws ConfigurationException 
	 * @throws DataSetException 
	 * @throws InvalidUserException 
	 * @throws IdentityManagerException 
	 * @throws InternalFrameworkException 
	 */
	public boolean isCanViewReports(Survey survey) throws InternalFrameworkException, IdentityManagerException, InvalidUserException, DataSetException, ConfigurationException {
		Map<String, SurveyUsers> surveyUsersForSurvey = this.getSurveyUsersBySurveyID().get(survey.getId());

		SurveyUsers surveyUser = null;
		if (surveyUsersForSurvey != null) {
			surveyUser = surveyUsersForSurvey.get(this.getAccountUser().getUserId());
		}

		// Same rule as isCanViewMailings, but checks the row's canViewReports flag.
		return isAccountAdmin() || !YES.equals(survey.getIsRestricted()) || (surveyUser != null && YES.equals(surveyUser.getCanViewReports()));
	}

	/**
	 * @param survey
	 * @return the isCanViewResponses
	 * @throws ConfigurationException 
	 * @throws DataSetException 
	 * @throws InvalidUserException 
	 * @throws IdentityManagerException 
	 * @throws InternalFrameworkException 
	 */
	public boolean isCanViewResponses(Survey survey) throws InternalFrameworkException, IdentityManagerException, InvalidUserException, DataSetException, ConfigurationException {
		Map<String, SurveyUsers> surveyUsersForSurvey = this.getSurveyUsersBySurveyID().get(survey.getId());

		SurveyUsers surveyUser = null;
		if (surveyUsersForSurvey != null) {
			surveyUser = surveyUsersForSurvey.get(this.getAccountUser().getUserId());
		}

		// Same rule as isCanViewMailings, but checks the row's canViewResponses flag.
		return isAccountAdmin() || !YES.equals(survey.getIsRestricted()) || (surveyUser != null && YES.equals(surveyUser.getCanViewResponses()));
	}
	/**
	 * @return the isReadonlyUser
	 * @throws IdentityManagerException 
	 */
	public boolean isReadonlyUser() throws IdentityManagerException {
		// A session that is not logged in counts as read-only, so for example isCanEditSurvey
		// returns false for it.
		return !context.getSession().isLogged() || context.getSession().getUser().getGroupIDs().contains("BackOfficeReadonly");
	}
	/**
	 * Returns a new instance bound to the given context, with empty account and survey caches.
	 */
	@Override
	public Object newUser(IDIFContext context) {
		return new BackOfficeUserComQuest(context);
	}
}
