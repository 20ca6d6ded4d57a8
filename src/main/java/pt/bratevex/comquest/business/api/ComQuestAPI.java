package pt.bratevex.comquest.business.api;

import java.beans.PropertyVetoException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IIntegrator;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.api.interfaces.ITargetBusinessExecutor;
import pt.bratevex.comquest.business.api.interfaces.ITargetInstance;
import pt.bratevex.comquest.business.api.objects.BatchExecutionResult;
import pt.bratevex.comquest.business.api.objects.TargetBusinessExecutorSurveyGenerator;
import pt.bratevex.comquest.business.implementations.comquest.PublicResponderBean;
import pt.bratevex.comquest.business.rules.ComQuestFlow;
import pt.bratevex.comquest.business.rules.SurveyStateChangeNotifier;
import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.comquest.entities.calcfields.TargetConfigurationCalcField;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Account;
import pt.bratevex.comquest.model.data.Country;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.Target;
import pt.bratevex.dif.controller.security.objects.IDIFUser;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.crypto.exeption.CryptoException;

/**
 * Access to the ComQuest business logic through a Facade Interface.
 */
public class ComQuestAPI {

	static {
		// Runs once, when the class is first used, so the profile engine is initialised before any
		// facade method runs.
		CQProfilesManager.performEngineInitializations();
	}

	/**
	 * Filled lazily by getComQuestService and then reused for every later call.
	 */
	private static IComQuestService comQuestService;

	/**
	 * Creates an account with the specified information.
	 *
	 * @param name        Name of the account in question. This shall be a unique
	 *                    description for the account.
	 * @param description Full description of the account. This may be null.
	 * @param address     Address of the account. This may be null.
	 * @param email       The contactable e-mail of the account.
	 * @param countryCode Country code indicating the country associated with this
	 *                    account. This shall be an exiting Country.
	 * @return The created account.
	 * @throws DataSetException If there is an error creating the Account into the
	 *                          database.
	 */
	public static Account createAccount(String name, String description, String address, String email,
			String countryCode) throws DataSetException {

		IDataSet<Account> ds = getComQuestService().getAccountDataSet();

		// The country is looked up by its code; the account takes whatever single value this
		// returns.
		Country country = (Country) getComQuestService().getCountryDataSet().query().equals("code", countryCode)
				.singleValue();

		Account account = new Account();
		account.setName(name);
		account.setDescription(description);
		account.setAddress(address);
		account.setEmail(email);
		account.setCountry(country);

		// The inserted account is returned, not the local object built above.
		return ds.insert(account);
	}

	/**
	 * Generates the necessary survey instances for the specific Survey with the
	 * given ID
	 *
	 * @param surveyID ID of the survey this run is to target
	 * @return Information regarding the number of successfully processed user
	 *         targets and of the errors that occurred.
	 * @throws Exception If a database error occurs.
	 */
	public static BatchExecutionResult generateSurveyInstances(Long surveyID) throws Exception {
		TargetBusinessExecutorSurveyGenerator surveyGenerator = new TargetBusinessExecutorSurveyGenerator(surveyID);
		return generateSurveyInstances(surveyID, surveyGenerator);
	}

	/**
	 * Generates the necessary survey instances for the specific Survey with the
	 * given ID
	 *
	 * @param surveyID ID of the survey this run is to target
	 * @param surveyGenerator -
	 *          TargetBussinessExecutorSurveyGenerator with the list of the users that
	 *          will be carried with this survey generation.
	 * @return Information regarding the number of successfully processed user
	 *         targets and of the errors that occurred.
	 * @throws Exception If a database error occurs.
	 */
	public static BatchExecutionResult generateSurveyInstances(Long surveyID,
			TargetBusinessExecutorSurveyGenerator surveyGenerator) throws Exception {
		Query<Survey> query = getComQuestService().getSurveyDataSet().query();
		// These joins load the account, target and account profile with the survey in one query,
		// as the lines below read the target and its account profile.
		query.addJoin(Survey.FK().account(), JoinType.NORMAL);
		query.addJoin(Survey.FK().target(), JoinType.NORMAL);
		query.addJoin(Survey.FK().target().accountProfile(), JoinType.NORMAL);
		// IDs are compared as strings; a null surveyID fails here with a NullPointerException.
		query.equals("id", surveyID.toString());
		// If no survey has this ID, the null result fails when its target is read below.
		Survey survey = (Survey) query.singleValue();

		IProfile<IBeanAttributes> profile = getProfile(
				survey.getTarget().getAccountProfile().getProfileClassId());
		ITargetInstance<IBeanAttributes, ?, ?> targetInstance = profile.getTargetInstance(survey.getTarget().getId());
		// Hands the generator's cache to the target instance so both work on the same survey
		// instances during this run.
		targetInstance.setSurveyInstancesByParameterListCache(surveyGenerator.getSurveyInstancesByParameterListCache());
		// The notification goes out before any instance is generated.
		SurveyStateChangeNotifier.notifySurveyGeneration(survey);
		// Limits processing to this survey; without it the target instance is not filtered to the
		// survey being generated.
		targetInstance.setFilterSurveyID(survey.getId());
		targetInstance.processList(surveyGenerator, false, true);
		// Reloads the survey after the target list has been processed, so the update below starts
		// from the row as stored after generation rather than from the copy read before it.
		survey = (Survey) getComQuestService().getSurveyDataSet().get(survey.getId().toString());
		// Stamps the end of this run, not its start, because it is set only after every target has
		// been processed.
		survey.setAutoRefreshLastRun(new Timestamp(new Date().getTime()));
		// A failure in processList above propagates before this point, so the last-run stamp moves
		// only for completed runs.
		getComQuestService().getSurveyDataSet().update(survey);

		// Counts and errors come from the generator, which gathered them while the target list was
		// processed.
		return new BatchExecutionResult(surveyGenerator.getGeneratedSurveys(), surveyGenerator.getErrors(),
				surveyGenerator.isMoreErrorsOccurred());
	}

	/**
	 * Generates a profile list for the given target that can be iterated
	 *
	 * @param targetID Target ID to for which to generate the profile list
	 * @return List of profile instances from the target solution
	 * @throws DataSetException
	 * @throws DefinitionClassNotAnnotated
	 * @throws IdentityManagerException
	 * @throws MissingContextException
	 * @throws PropertyVetoException
	 * @throws SQLException
	 * @throws RuleGroupException
	 * @throws ConfigurationException
	 */
	public static List<IBeanAttributes> generateTargetList(Long targetID)
			throws DataSetException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException,
			PropertyVetoException, SQLException, RuleGroupException, ConfigurationException {

		Query<Target> query = getComQuestService().getTargetDataSet().query();
		// Joins through the account profile to the account, as the profile class ID is read from
		// the account profile below.
		query.addJoin(Target.FK().accountProfile().account(), JoinType.NORMAL);
		query.equals("id", targetID.toString());
		// A target ID with no match gives null here, which fails when its account profile is read.
		Target target = (Target) query.singleValue();

		IProfile<IBeanAttributes> profile = getProfile(
				target.getAccountProfile().getProfileClassId());

		return profile.getTargetInstance(targetID).generateList();
	}

	/**
	 * Generates a profile instance list for the given target that can be iterated
	 *
	 * @param targetID Target ID to for which to generate the profile list
	 * @return List of profile instances from the target solution
	 * @throws DataSetException
	 * @throws DefinitionClassNotAnnotated
	 * @throws IdentityManagerException
	 * @throws MissingContextException
	 * @throws PropertyVetoException
	 * @throws SQLException
	 * @throws RuleGroupException
	 * @throws ConfigurationException
	 */
	public static List<IProfileInstance<IBeanAttributes>> generateTargetProfileInstancesList(Long targetID)
			throws Exception {

		Query<Target> query = getComQuestService().getTargetDataSet().query();
		// Same lookup as in generateTargetList; an unknown target ID fails on the account profile
		// access below.
		query.addJoin(Target.FK().accountProfile().account(), JoinType.NORMAL);
		query.equals("id", targetID.toString());
		Target target = (Target) query.singleValue();

		IProfile<IBeanAttributes> profile = getProfile(
				target.getAccountProfile().getProfileClassId());

		return profile.getTargetInstance(targetID).generateProfileInstanceList();
	}

	/**
	 * Obtains the Account with the specified name
	 *
	 * @param name The name of the account to search for.
	 * @return The account with this specified name.
	 * @throws DataSetException In case there is an error communicating with the
	 *                          database.
	 */
	public static Account getAccountByName(String name) throws DataSetException {

		IDataSet<Account> ds = getComQuestService().getAccountDataSet();

		Query<Account> query = ds.query();
		query.equals("name", name);
		// Returns the single account with this name.
		return query.singleValue();
	}

	/**
	 * Singleton to obtain access to the IComQuestService implementation
	 *
	 * @return
	 */
	protected static IComQuestService getComQuestService() {

		// The IoC registry is asked only while no service is cached.
		if (comQuestService == null)
			comQuestService = (IComQuestService) DIFIoCRegistry.getRegistry()
					.getImplementation(IComQuestService.class);

		return comQuestService;
	}

	/**
	 * Gets the IIntegrator class registered with the specified ID. The integrator
	 * can be retrieved administratively through the Settings section
	 *
	 * @param integratorId ID of the integrator to retrieve
	 * @return Implementation of the IIntegrator that is registered as specified
	 * @throws ConfigurationException
	 */
	public static <IntegratorClass extends IIntegrator> IntegratorClass getIntegrator(String integratorId)
			throws ConfigurationException {
		// Unchecked cast: a mismatch with the caller's expected type shows up as a
		// ClassCastException where the result is used, not here.
		return (IntegratorClass) CQProfilesManager.getInstance().getIntegrator(integratorId);
	}

	/**
	 * Fetches a list of the profiles available in an integrator
	 *
	 * @return
	 * @throws ConfigurationException
	 */
	public static List<IProfile<? extends IBeanAttributes>> getIntegratorProfiles(String integratorId)
			throws ConfigurationException {
		return CQProfilesManager.getInstance().getIntegratorProfiles(integratorId);
	}

	/**
	 * Returns a list of the configured integrators.
	 *
	 * @return List of the IIntegrator classes that are registered in ComQuest
	 */
	public static List<IIntegrator> getIntegrators() throws ConfigurationException {
		return CQProfilesManager.getInstance().getIntegrators();
	}

	/**
	 * Gets the specified IProfile class
	 *
	 * @param profileClass Profile class definition to the profile implementation
	 * @return A profile implementation reference
	 * @throws ConfigurationException
	 */
	public static <ProfileClass extends IProfile<? extends IBeanAttributes>> ProfileClass getProfile(
			Class<? extends IProfile<? extends IBeanAttributes>> profileClass) throws ConfigurationException {
		// Unchecked cast, as in getIntegrator.
		return (ProfileClass) CQProfilesManager.getInstance().getProfile(profileClass);
	}

	/**
	 * Gets the IProfile class registered with the specified ID. The profile can be
	 * retrieved administratively through the Settings section
	 *
	 * @param profileId Profile ID to retrieve
	 * @return An implementation of the IProfile class registered with the
	 *         specified. ID
	 * @throws ConfigurationException
	 */
	public static <ProfileClass extends IProfile<? extends IBeanAttributes>> ProfileClass getProfile(
			String profileId) throws ConfigurationException {
		// Unchecked cast, as in getIntegrator.
		return (ProfileClass) CQProfilesManager.getInstance().getProfile(profileId);
	}

	/**
	 * Returns a list of the configured profiles.
	 *
	 * @return List of the IProfile classes available in all integrators
	 * @throws ConfigurationException
	 */
	public static List<IProfile<? extends IBeanAttributes>> getProfiles() throws ConfigurationException {
		return CQProfilesManager.getInstance().getProfiles();
	}

	/**
	 * Retrieves a Target with the specified ID
	 *
	 * @param targetId The ID of the target to retrieve
	 * @return A Target object from the database with the specified ID. Errors if
	 *         more than one target is found with this unique ID.
	 * @throws DataSetException In case of error in communication with the database.
	 */
	public static Target getTarget(Long targetId) throws DataSetException {
		// Only the account profile is joined here.
		Target target = getComQuestService().getTargetDataSet().query()
				.addJoin(Target.FK().accountProfile(), JoinType.NORMAL).equals("id", targetId.toString())
				.singleValue();

		return target;
	}

	/**
	 * Gets a started-localized string description of the target and of the profile
	 * associated in question. Useful for presentation in the front-end.
	 *
	 * @param targetId The ID of the target to retrieve
	 * @param language The language to localize
	 * @return The description of the profile and targets. Includes profile type and
	 *         configuration description.
	 * @throws DefinitionClassNotAnnotated
	 * @throws DataSetException
	 * @throws ConfigurationException
	 */
	public static String getTargetDescription(Long targetId, String language)
			throws DefinitionClassNotAnnotated, DataSetException, ConfigurationException {
		Target target = getTarget(targetId);

		StringBuffer description = new StringBuffer();
		description.append(getProfile(
				target.getAccountProfile().getProfileClassId()).getDescription());
		// Separates the profile description from the target configuration description.
		description.append("\n");

		// The configuration description is built for the target's account in the requested
		// language.
		description.append(new TargetConfigurationCalcField(target.getAccountProfile().getAccount().getId(), language)
				.getValue(target, null));

		return description.toString();
	}

	/**
	 * Gets the target instance for the Target with the specified ID. The target
	 * instance can be used to generate the list of users to be targeted.
	 *
	 * @param targetID The ID of the target to retrieve
	 * @return The generated target instance
	 * @throws DataSetException
	 * @throws DefinitionClassNotAnnotated
	 * @throws IdentityManagerException
	 * @throws MissingContextException
	 * @throws PropertyVetoException
	 * @throws SQLException
	 * @throws RuleGroupException
	 * @throws ConfigurationException
	 */
	public static ITargetInstance<IBeanAttributes, IProfile<IBeanAttributes>, IProfileInstance<IBeanAttributes>> getTargetInstance(
			Long targetID) throws DataSetException, DefinitionClassNotAnnotated, IdentityManagerException,
					MissingContextException, PropertyVetoException, SQLException, RuleGroupException, ConfigurationException {

		Query<Target> query = getComQuestService().getTargetDataSet().query();
		// Same lookup as in generateTargetList; the target instance returned is built by the
		// target's profile.
		query.addJoin(Target.FK().accountProfile().account(), JoinType.NORMAL);
		query.equals("id", targetID.toString());
		Target target = (Target) query.singleValue();

		IProfile<IBeanAttributes> profile = getProfile(
				target.getAccountProfile().getProfileClassId());
		return profile.getTargetInstance(targetID);
	}

	/**
	 * Obtains the profile associated with a target.
	 *
	 * @param targetID The ID of the target to retrieve
	 * @return The profile of the target, or null if the target ID is null, the
	 *         target is not found or it has no account profile
	 * @throws DataSetException In case of error in communication with the database.
	 * @throws ConfigurationException
	 */
	public static IProfile<IBeanAttributes> getTargetProfile(Long targetID)
			throws DataSetException, ConfigurationException {
		IProfile<IBeanAttributes> profile = null;

		// With a null ID no query is made and null is returned.
		if (targetID != null) {
			Query<Target> query = getComQuestService().getTargetDataSet().query();
			query.addJoin(Target.FK().accountProfile().account(), JoinType.NORMAL);
			query.equals("id", StringUtils.toStringOrNull(targetID));
			Target target = (Target) query.singleValue();
			// A missing target or a target without an account profile gives null instead of
			// failing.
			if ((target != null) && (target.getAccountProfile() != null)) {
				profile = getProfile(target.getAccountProfile().getProfileClassId());
			}
		}

		return profile;
	}

	/**
	 * Gets the total number of records generated by the target solution
	 *
	 * @param targetID The ID of the target to retrieve
	 * @return The total record count of the target solution
	 * @throws DataSetException
	 * @throws DefinitionClassNotAnnotated
	 * @throws IdentityManagerException
	 * @throws MissingContextException
	 * @throws PropertyVetoException
	 * @throws SQLException
	 * @throws RuleGroupException
	 * @throws ConfigurationException
	 */
	public static Long getTargetTotal(Long targetID) throws DataSetException, DefinitionClassNotAnnotated,
			IdentityManagerException, MissingContextException, PropertyVetoException, SQLException, RuleGroupException,
			ConfigurationException {
		Query<Target> query = getComQuestService().getTargetDataSet().query();
		query.addJoin(Target.FK().accountProfile().account(), JoinType.NORMAL);
		query.equals("id", targetID.toString());
		Target target = (Target) query.singleValue();

		IProfile<IBeanAttributes> profile = getProfile(
				target.getAccountProfile().getProfileClassId());
		// Counts the records the target's list would generate.
		return profile.getTargetInstance(targetID).countGeneratedList(null);
	}

	/**
	 * <p>
	 * Processes the target indicated using the ITargetExecutor implementation
	 * provided for each user in the list generated by the profile Generator.
	 * </p>
	 * <p>
	 * This function is only executable while the target and source account locks
	 * can be obtained.
	 * </p>
	 *
	 * @param targetID         The ID of the target to be processed
	 * @param businessExecutor The implementation to handle the generator return. It
	 *                         will receive calls to its process method with a
	 *                         iterated element and corresponding IProfileInstance
	 *                         returned by the generator
	 * @throws DataSetException
	 * @throws DefinitionClassNotAnnotated
	 * @throws IdentityManagerException
	 * @throws MissingContextException
	 * @throws PropertyVetoException
	 * @throws SQLException
	 * @throws RuleGroupException
	 * @throws ConfigurationException
	 */
	public static void processTargetList(Long targetID, ITargetBusinessExecutor<IBeanAttributes> businessExecutor)
			throws DataSetException, DefinitionClassNotAnnotated, IdentityManagerException, MissingContextException,
			PropertyVetoException, SQLException, RuleGroupException, ConfigurationException {
		// Defaults processGenerators to true.
		processTargetList(targetID, businessExecutor, true);
	}

	/**
	 * <p>
	 * Processes the target indicated using the ITargetExecutor implementation
	 * provided for each user in the list generated by the profile Generator.
	 * </p>
	 * <p>
	 * This function is only executable while the target and source account locks
	 * can be obtained.
	 * </p>
	 *
	 * @param targetID          The ID of the target to be processed
	 * @param businessExecutor  The implementation to handle the generator return. It
	 *                          will receive calls to its process method with a
	 *                          iterated element and corresponding IProfileInstance
	 *                          returned by the generator
	 * @param processGenerators Defines whether the generators should process only
	 *                          generators or static data
	 * @throws DataSetException
	 * @throws DefinitionClassNotAnnotated
	 * @throws IdentityManagerException
	 * @throws MissingContextException
	 * @throws PropertyVetoException
	 * @throws SQLException
	 * @throws RuleGroupException
	 * @throws ConfigurationException
	 */
	public static void processTargetList(Long targetID, ITargetBusinessExecutor<IBeanAttributes> businessExecutor,
			boolean processGenerators) throws DataSetException, DefinitionClassNotAnnotated, IdentityManagerException,
					MissingContextException, PropertyVetoException, SQLException, RuleGroupException, ConfigurationException {

		Query<Target> query = getComQuestService().getTargetDataSet().query();
		query.addJoin(Target.FK().accountProfile().account(), JoinType.NORMAL);
		query.equals("id", targetID.toString());
		Target target = (Target) query.singleValue();

		IProfile<IBeanAttributes> profile = getProfile(
				target.getAccountProfile().getProfileClassId());

		// The profile class ID read from the target selects which profile builds the target
		// instance.
		profile.getTargetInstance(targetID).processProfileInstanceList(businessExecutor, false, processGenerators);
	}

	/**
	 * Obtains a survey instance for a survey whose target has a public profile,
	 * reusing an existing one for the same responder when an e-mail is given, or
	 * creating a new one otherwise.
	 * 
	 * @param survey
	 * @param user
	 * @param email
	 * @param name
	 * @return The survey instance, or null if the target profile is not public
	 * @throws DataSetException
	 * @throws ConfigurationException
	 * @throws DefinitionClassNotAnnotated
	 * @throws PropertyVetoException
	 * @throws SQLException
	 * @throws IdentityManagerException
	 * @throws MissingContextException
	 * @throws FlowException
	 * @throws InternalFrameworkException
	 * @throws UnsupportedEncodingException
	 * @throws ParseException
	 * @throws CryptoException
	 * @throws DocumentRepositoryException
	 * @throws RGPDException
	 * @throws RuleGroupException
	 */
	public static SurveyInstance generateSurveyInstanceForPublicProfile(Survey survey, IDIFUser user, String email,
			String name)
			throws DataSetException, ConfigurationException, DefinitionClassNotAnnotated, PropertyVetoException,
			SQLException, IdentityManagerException, MissingContextException, FlowException, InternalFrameworkException,
			UnsupportedEncodingException, ParseException, CryptoException, DocumentRepositoryException, RGPDException, RuleGroupException {
		SurveyInstance surveyInstance = null;

		// getTargetProfile returns null for a null target ID, a missing target or one without an
		// account profile.
		IProfile<IBeanAttributes> targetProfile = getTargetProfile(survey.getTargetId());

		// For a missing or non-public target profile nothing is created and null is returned.
		if ((targetProfile != null) && (targetProfile.isPublicProfile())) {
			IProfileInstance<IBeanAttributes> profileInstance = null;

			// A logged-in user is used as the responder; otherwise an anonymous responder is built
			// from the given e-mail and name.
			if (user != null) {
				profileInstance = targetProfile.getInstance(survey.getAccountId(), user);
			} else {
				profileInstance = targetProfile.getInstance(survey.getAccountId(),
						new PublicResponderBean(email, name));
			}
			// Runs before the cached database record is read below, so the record's ID used in the
			// query and the new instance comes after this update.
			profileInstance.updateProfileInstance();

			// The returned string is discarded; only the call itself is kept before the cache is
			// read.
			profileInstance.getParametersAsString();
			ProfileInstance profileInstanceDBObject = profileInstance.getProfileInstanceCache();
			boolean createNewRecord = true;

			// Reuse happens only when an e-mail is given; with a blank or null e-mail a new survey
			// instance is always created, even for the same responder.
			if (StringUtils.isNotBlank(email)) {
				Query<SurveyInstance> query = getComQuestService().getSurveyInstanceDataSet().query();
				query.equals(SurveyInstance.FK().survey().ID(), survey.getId().toString());
				query.equals(SurveyInstance.FK().profileInstance().ID(), profileInstanceDBObject.getId().toString());
				// Looks for an instance of this survey already tied to the same profile instance.
				surveyInstance = query.singleValue();

				// A match found here is returned as it is, whatever its state.
				createNewRecord = (surveyInstance == null);
			}

			if (createNewRecord) {
				surveyInstance = new SurveyInstance();
				surveyInstance.setSurvey(survey);
				surveyInstance.setProfileInstance(profileInstanceDBObject);
				// A new instance starts pending, marked as not a valid response, and dated now.
				surveyInstance.setSurveyState(SurveyStates.PENDING);
				surveyInstance.setIsValidResponse('N');
				surveyInstance.setCreationDate(new Date());
				// Created through the flow rather than inserted directly, and the flow's returned
				// object replaces the local one.
				surveyInstance = (SurveyInstance) ComQuestFlow.getInstance().createSurveyInstance(surveyInstance).getValue();
			}
		}

		return surveyInstance;
	}
}
