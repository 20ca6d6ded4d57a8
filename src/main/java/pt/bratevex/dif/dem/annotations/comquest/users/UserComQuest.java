package pt.bratevex.dif.dem.annotations.comquest.users;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.comquest.business.api.CQProfilesManager;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.comquest.model.data.SurveyRevisorInstance;
import pt.bratevex.dif.codegen.templates.IInjectUserCreator;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.model.dataset.ConditionOperator;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;

/**
 * Extends {@link AbstractComQuestUser} to provide a {@link IInjectUserCreator} implementation as an application internal user
 */
public class UserComQuest extends AbstractComQuestUser implements IInjectUserCreator {

	private List<String>	profileIDs					= null;
	private List<ProfileInstance>
							profiles					= null;
	private final static String
							USER_AUTO_BIND_HAS_RUN		= "CQUserAutoBindHasRun";

	private final static String
							USER_PROFILES				= "CQUserProfiles";

	public UserComQuest() {
	}

	/**
	 * Main constructor
	 * 
	 * @param ctx
	 * @throws ConfigurationException 
	 */
	public UserComQuest(IDIFContext ctx) throws ConfigurationException {
		super(ctx);

		// This flag makes the profile load and auto-bind run once per session at construction. On
		// a load failure the stack trace is printed and the flag stays unset, so the next
		// construction in the session tries again.
		Boolean init = (Boolean) ctx.getSession().getAttribute( "ComQuestUserInitialized" );
		
		if( init == null || !init ) {
			try {
				getProfileInstances();
				ctx.getSession().addAttribute( "ComQuestUserInitialized", true );
			} catch (DefinitionClassNotAnnotated e) {	
				e.printStackTrace();
			} catch (DataSetException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Get current user profile instances
	 * 
	 * @return list of user profile instances
	 * @throws DataSetException
	 * @throws DefinitionClassNotAnnotated 
	 * @throws ConfigurationException 
	 */
	public List<ProfileInstance> getProfileInstances() throws DataSetException, DefinitionClassNotAnnotated, ConfigurationException {

		// Profiles are cached on this instance. Once loaded, later calls return the same list
		// without checking the session again.
		if (profiles == null) {
			// With nobody logged in, the method returns null and caches nothing, so a call after
			// login does the load.
			if (!getContext().getSession().isLogged()) {
				profiles = null;
				profileIDs = null;
			} else {
				Query<ProfileInstance> query = getDBServiceInstance().getProfileInstanceDataSet().query();

				query.addJoin(ProfileInstance.FK().accountProfile(), JoinType.NORMAL);
				query.addJoin(ProfileInstance.FK().accountProfile().account(), JoinType.NORMAL);

				query.addFilter(new Filter("userId", FilterType.EQUALS, getContext().getSession().getUser().getID()));
				
				// The session cache key carries the user ID, e.g. user "u1" gives
				// "CQUserProfiles:u1". A list already stored for that user is reused instead of
				// querying the database.
				List<ProfileInstance> sessionProfiles = (List<ProfileInstance>) context.getSession().getAttribute( USER_PROFILES + ":" + context.getSession().getUser().getID() );
				
				profiles = sessionProfiles;

				if( profiles == null ) {
					profiles = query.asList();
					context.getSession().addAttribute( USER_PROFILES + ":" + context.getSession().getUser().getID(), profiles );
				}					
				
				profileIDs = new ArrayList<String>();

				// The IDs list keeps each profile class ID only once, even when the user holds
				// several instances of the same class.
				for (ProfileInstance instance : profiles)
					if (!profileIDs.contains(instance.getAccountProfile().getProfileClassId())) {
						profileIDs.add(instance.getAccountProfile().getProfileClassId());
					}

				/*
				 * Check if an auto bind has already run for this user
				 */
				String sessionKeyValue = context.getSession().getUser().getID() + ":Yes";
				
				// The marker holds the user ID, e.g. "u1:Yes", so a different user in the same
				// session runs auto-bind again. The comparison ignores case.
				if( ! sessionKeyValue.equalsIgnoreCase( StringUtils.toStringOrNull(context.getSession().getAttribute( USER_AUTO_BIND_HAS_RUN )) ) ) {
					
					boolean newBinds = false;
					
					for( IProfile<?> profile : CQProfilesManager.getInstance().getProfiles() ) {
						if( profile.hasAutoBindToUserCapability() ) {
							try {
								// A failing profile only prints its error, and the remaining
								// profiles are still tried.
								boolean binded = profile.attemptUserBind( getContext().getSession().getUser() );
								
								newBinds = newBinds || binded;
							} catch( Exception e ) {
								e.printStackTrace();
							}
						}
					}
					
					// Any successful bind re-runs the same query. The fresh list replaces both the
					// field and the session cache, so the new instances are visible.
					if( newBinds ) {
						profiles = query.asList();
						profileIDs = new ArrayList<String>();
		
						for( ProfileInstance instance : profiles ) {
							profileIDs.add( instance.getAccountProfile().getProfileClassId() );
						}
						context.getSession().addAttribute( USER_PROFILES + ":" + context.getSession().getUser().getID(), profiles );
					}
					
					// The marker is set even when nothing was bound, so auto-bind is not retried
					// in this session.
					context.getSession().addAttribute( USER_AUTO_BIND_HAS_RUN, sessionKeyValue );
					
				}
				
			}
		}

		return profiles;
	}

	/**
	 * Check if an user profile instance of the specified class id exists
	 *
	 * @param profileID
	 * 			the searched profile class id
	 * @return true if the profile exists in user instances
	 * @throws DataSetException 
	 * @throws DefinitionClassNotAnnotated 
	 * @throws ConfigurationException 
	 */
	public boolean hasProfile(String profileID) throws DataSetException, DefinitionClassNotAnnotated, ConfigurationException {

		List<ProfileInstance> instances = getProfileInstances();

		if (instances != null)
			for (ProfileInstance profileInstance : instances)
				if (profileInstance.getAccountProfile().getProfileClassId().equals(profileID))
					return true;

		return false;
	}

	/**
	 * Check if user is able to validate a revision of the given survey
	 * 
	 * @param surveyID
	 * 				given survey id
	 * 
	 * @return true if user is able to validate a survey's revision, false otherwise
	 * 
	 * @throws DataSetException
	 * @throws DefinitionClassNotAnnotated 
	 * @throws ConfigurationException 
	 */
	public boolean isSurveyRevisionValidator(Long surveyID) throws DataSetException, DefinitionClassNotAnnotated, ConfigurationException {

		String userID = getContext().getSession().getUser().getID();
		// The result is a comma-separated list of the user's profile instance IDs. The user
		// qualifies either directly by user ID or through one of these instances.
		String profileIDList = CollectionUtils.listToSeparatedString(getProfileInstances(), "id", ",");

		Query<SurveyRevisorInstance> query = SurveyRevisorInstance.getDataSetInstance().query();

		query.equals(SurveyRevisorInstance.FK().surveyRevisor().survey().ID(), surveyID.toString());
		// The left outer join keeps revisor rows with no validator profile instance, so they can
		// still match on the user ID. surveyID must not be null.
		query.addJoin(SurveyRevisorInstance.FK().profileInstanceByValidatorProfileInstanceId(), JoinType.LEFT_OUTER_JOIN);

		query.filterSet(ConditionOperator.OR)
				.equals(SurveyRevisorInstance.FK().surveyRevisor().VALIDATORUSERID(), userID)
				.in(SurveyRevisorInstance.FK().profileInstanceByValidatorProfileInstanceId().ID(), profileIDList);

		return query.count() > 0 ? true : false;
	}

	/**
	 * Check if user is able to revise a revision of the given survey
	 * 
	 * @param surveyID
	 * 				given survey id
	 * 
	 * @return true if user is able to revise a survey's revision, false otherwise
	 * 
	 * @throws DataSetException
	 * @throws DefinitionClassNotAnnotated 
	 * @throws ConfigurationException 
	 */
	public boolean isSurveyRevisor(Long surveyID) throws DefinitionClassNotAnnotated, DataSetException, ConfigurationException {

		String userID = getContext().getSession().getUser().getID();
		String profileIDList = CollectionUtils.listToSeparatedString(getProfileInstances(), "id", ",");

		Query<SurveyRevisorInstance> query = SurveyRevisorInstance.getDataSetInstance().query();

		query.equals(SurveyRevisorInstance.FK().surveyRevisor().survey().ID(), surveyID.toString());
		// The join is left outer for the same reason as in the validator check, here on the
		// revisor profile instance.
		query.addJoin(SurveyRevisorInstance.FK().profileInstanceByRevisorProfileInstanceId(), JoinType.LEFT_OUTER_JOIN);

		query.filterSet(ConditionOperator.OR)
				.equals(SurveyRevisorInstance.FK().surveyRevisor().USERID(), userID)
				.in(SurveyRevisorInstance.FK().profileInstanceByRevisorProfileInstanceId().ID(), profileIDList);

		return query.count() > 0 ? true : false;
	}
	
	/**
	 * Check if current user is an instance of the given <code>profileInstanceID</code>
	 * 
	 * @param profileInstanceID
	 * 			the given profile instance id
	 * @return true if it's an instance, false otherwise
	 * 
	 * @throws DefinitionClassNotAnnotated
	 * @throws DataSetException
	 * @throws ConfigurationException 
	 */
	public boolean isThisProfileInstance(Long profileInstanceID) throws DefinitionClassNotAnnotated, DataSetException, ConfigurationException {

		List<ProfileInstance> instances = getProfileInstances();

		if (instances != null)
			for (ProfileInstance profileInstance : instances)
				if (profileInstance.getId().equals( profileInstanceID ))
					return true;

		return false;
	}

	@Override
	public UserComQuest newUser(IDIFContext ctx) throws ConfigurationException {
		return new UserComQuest(ctx);
	}

	/**
	 * This clears both the field and the session cache so the next load queries the database. The
	 * auto-bind marker is left alone, so binding does not run again.
	 */
	public List<ProfileInstance> refreshProfiles(IDIFContext ctx) throws DataSetException, DefinitionClassNotAnnotated, ConfigurationException {
		
		profiles = null;
		if( ctx.getSession().isLogged() )
			ctx.getSession().addAttribute( USER_PROFILES + ":" + ctx.getSession().getUser().getID(), null );
		
		return getProfileInstances();
		
	}
}
