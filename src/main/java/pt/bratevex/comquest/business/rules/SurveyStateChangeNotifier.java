/*
 * Dispatches survey and survey-instance state changes to the add-ons registered for a survey,
 * loading the registrations from the data sets on first use and caching them per survey id in two
 * static maps. Each public notify method passes a SurveyStateChange value to one of the two
 * triggerAddOns overloads. Survey add-ons run first; for instances, question add-ons then run for
 * each answer whose question has registrations. Fill and generation also hand the instance to
 * MailingListWorker, and generation may reopen a parent survey instance, which notifies generation
 * again one level up. Cached entries stay until clearSurveyCache removes them.
 */
package pt.bratevex.comquest.business.rules;

import java.beans.PropertyVetoException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import pt.bratevex.comquest.business.api.addons.IAddOn;
import pt.bratevex.comquest.business.api.addons.ISurveyAddOn;
import pt.bratevex.comquest.business.api.addons.ISurveyQuestionAddOn;
import pt.bratevex.comquest.business.api.addons.SurveyStateChange;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.utils.MailingListWorker;
import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyAddon;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.SurveyQuestionAddon;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.crypto.exeption.CryptoException;

/**
 * @see pt.bratevex.comquest.business.api.addons.SurveyStateChange
 * @see pt.bratevex.comquest.business.api.addons.ISurveyAddOn
 * 
 */
public class SurveyStateChangeNotifier {

	/**
	 * Maps survey id to question id to add-on implementation to its registration row. A survey
	 * with no question registrations still gets an empty inner map, which hasQuestionAddOns relies
	 * on.
	 */
	private static Map<Long, Map<Long, Map<IAddOn, SurveyQuestionAddon>>>	questionAddOnsCache	= new HashMap<Long, Map<Long, Map<IAddOn, SurveyQuestionAddon>>>();

	/**
	 * Maps survey id to add-on implementation to its registration row; if two rows resolve to an
	 * equal add-on key, the later row replaces the earlier one.
	 */
	private static Map<Long, Map<IAddOn, SurveyAddon>>						surveyAddOnsCache	= new HashMap<Long, Map<IAddOn, SurveyAddon>>();

	/**
	 * Clears the add-ons cache for the specified survey
	 * 
	 * @param surveyId
	 * @throws DataSetException
	 */
	public static synchronized void clearSurveyCache(Long surveyId) throws DataSetException {
		// Both caches are cleared together so the next lookup reloads survey and question
		// registrations from the data sets; removing an id that is not cached does nothing.
		surveyAddOnsCache.remove(surveyId);
		questionAddOnsCache.remove(surveyId);
	}

	/**
	 * Resolves the service from the IoC registry on every call instead of keeping a reference.
	 */
	private static IComQuestService getDBService() {

		return (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
	}

	/**
	 * On the first call for a survey, builds the map for all its questions in one query, then
	 * returns the inner map for questionID, which is null when that question has no registrations
	 * or questionID is null.
	 */
	private static synchronized Map<IAddOn, SurveyQuestionAddon> getQuestionAddOns(Long surveyID, Long questionID)
			throws DataSetException {

		Map<Long, Map<IAddOn, SurveyQuestionAddon>> questionAddOnsForSurvey = questionAddOnsCache.get(surveyID);

		if (questionAddOnsForSurvey == null) {

			questionAddOnsForSurvey = new HashMap<Long, Map<IAddOn, SurveyQuestionAddon>>();

			Query<SurveyQuestionAddon> query = getDBService().getSurveyQuestionAddonDataSet().query();
			query.equals(SurveyQuestionAddon.FK().survey().ID(), surveyID.toString());
			// The sort groups rows by question, which the previousQuestionID check relies on: a
			// new inner map is created only when the id changes, so rows for one question that
			// were not contiguous would replace the earlier map and lose its entries.
			query.sortBy(SurveyQuestionAddon.FK().question().ID());

			// Starting at -1 makes the first row open a new inner map, unless its question id is
			// itself -1.
			Long previousQuestionID = -1L;

			for (SurveyQuestionAddon surveyQuestionAddon : query.asList()) {

				// The cast throws ClassCastException if the registered class does not implement
				// ISurveyQuestionAddOn.
				ISurveyQuestionAddOn addOn = (ISurveyQuestionAddOn) DIFIoCRegistry.getRegistry().getImplementation(
						IAddOn.class, surveyQuestionAddon.getAddonClassId());

				if (!previousQuestionID.equals(surveyQuestionAddon.getQuestion().getId())) {

					questionAddOnsForSurvey.put(surveyQuestionAddon.getQuestion().getId(),
							new HashMap<IAddOn, SurveyQuestionAddon>());
					previousQuestionID = surveyQuestionAddon.getQuestion().getId();
				}

				// For example, rows for questions 5, 5 and 8 give {5: {a, b}, 8: {c}}.
				questionAddOnsForSurvey.get(surveyQuestionAddon.getQuestion().getId()).put(addOn, surveyQuestionAddon);
			}

			// Stored even when empty, so a survey without question registrations is not queried
			// again.
			questionAddOnsCache.put(surveyID, questionAddOnsForSurvey);
		}

		return questionAddOnsForSurvey.get(questionID);
	}

	private static synchronized boolean hasQuestionAddOns(Long surveyID) throws DataSetException {

		// Fills the survey's entry of the cache
		getQuestionAddOns(surveyID, null);

		// Both this method and clearSurveyCache lock the class, so the entry just filled cannot be
		// removed before this get; the result is true when at least one question has a
		// registration.
		return !questionAddOnsCache.get(surveyID).isEmpty();
	}

	/**
	 * Works like getQuestionAddOns for survey-level registrations and returns the cached map
	 * itself, so callers iterate the shared cache entry.
	 */
	private static synchronized Map<IAddOn, SurveyAddon> getSurveyAddOns(Long surveyID) throws DataSetException {

		Map<IAddOn, SurveyAddon> addOnsForSurvey = surveyAddOnsCache.get(surveyID);

		if (addOnsForSurvey == null) {

			addOnsForSurvey = new HashMap<IAddOn, SurveyAddon>();

			Query<SurveyAddon> query = getDBService().getSurveyAddonDataSet().query();
			query.equals(SurveyAddon.FK().survey().ID(), surveyID.toString());

			for (SurveyAddon surveyAddon : query.asList()) {

				// The cast throws ClassCastException if the registered class does not implement
				// ISurveyAddOn.
				ISurveyAddOn addOn = (ISurveyAddOn) DIFIoCRegistry.getRegistry().getImplementation(IAddOn.class,
						surveyAddon.getAddonClassId());

				addOnsForSurvey.put(addOn, surveyAddon);
			}

			surveyAddOnsCache.put(surveyID, addOnsForSurvey);
		}

		return addOnsForSurvey;
	}

	/**
	 * 
	 * @param survey
	 * @throws DataSetException
	 */
	public static void notifySurveyClose(Survey survey) throws DataSetException {

		// Survey-level changes only run survey add-ons; question add-ons run only for instance
		// changes.
		triggerAddOns(survey, SurveyStateChange.CLOSE);

	}

	/**
	 * 
	 * @param survey
	 * @throws DataSetException
	 */
	public static void notifySurveyGeneration(Survey survey) throws DataSetException {

		// Uses the same timing as instance generation, so an add-on with this timing runs here and
		// also once per generated instance.
		triggerAddOns(survey, SurveyStateChange.INSTANCE_CREATION_ON_EACH);

	}

	/**
	 * 
	 * @param surveyInstance
	 * @throws MissingContextException
	 * @throws DataSetException
	 * @throws RuleGroupException
	 * @throws SQLException
	 * @throws ParseException
	 * @throws DefinitionClassNotAnnotated
	 * @throws IdentityManagerException 
	 * @throws DocumentRepositoryException 
	 * @throws PropertyVetoException 
	 */
	public static void notifySurveyInstanceClosed(SurveyInstance surveyInstance) throws MissingContextException,
	DataSetException, RuleGroupException, ParseException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DocumentRepositoryException, IdentityManagerException {

		// Unlike fill and generation, closing an instance runs no mailing step.
		triggerAddOns(surveyInstance, SurveyStateChange.CLOSE);

	}

	/**
	 * 
	 * @param surveyInstance
	 * @throws MissingContextException
	 * @throws DataSetException
	 * @throws RuleGroupException
	 * @throws SQLException
	 * @throws ParseException
	 * @throws IdentityManagerException 
	 * @throws DocumentRepositoryException 
	 * @throws PropertyVetoException 
	 */
	public static void notifySurveyInstanceFilled(SurveyInstance surveyInstance) throws MissingContextException,
	DataSetException, RuleGroupException, DefinitionClassNotAnnotated, DocumentRepositoryException, IdentityManagerException, ParseException, SQLException, PropertyVetoException, InternalFrameworkException, CryptoException, UnsupportedEncodingException, RGPDException, ConfigurationException {

		// Add-ons run before the mailing, so an exception from an add-on stops the mailing.
		triggerAddOns(surveyInstance, SurveyStateChange.FILL);
		MailingListWorker.processMailingsForSurveyEvent(surveyInstance, SurveyStateChange.FILL);

	}

	/**
	 * 
	 * @param surveyInstance
	 * @throws MissingContextException
	 * @throws DataSetException
	 * @throws RuleGroupException
	 * @throws SQLException
	 * @throws DefinitionClassNotAnnotated
	 * @throws ParseException
	 * @throws IdentityManagerException 
	 * @throws DocumentRepositoryException 
	 * @throws PropertyVetoException 
	 */
	public static void notifySurveyInstanceGeneration(SurveyInstance surveyInstance) throws MissingContextException,
	DataSetException, RuleGroupException, ParseException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DocumentRepositoryException, IdentityManagerException, InternalFrameworkException, CryptoException, UnsupportedEncodingException, RGPDException, ConfigurationException {

		triggerAddOns(surveyInstance, SurveyStateChange.INSTANCE_CREATION_ON_EACH);
		MailingListWorker.processMailingsForSurveyEvent(surveyInstance, SurveyStateChange.INSTANCE_CREATION_ON_EACH);
		// Runs last, after add-ons and mailings for this instance have completed.
		checkParentSurveyState(surveyInstance);

	}

	/**
	 * When the instance is pending and its survey has a parent, finds the parent survey's instance
	 * for the same profile instance; if it exists and is not pending, it is set to REOPENED,
	 * saved, and notified as generated, which repeats this check for the next parent up.
	 */
	public static void checkParentSurveyState(SurveyInstance surveyInstance) throws DataSetException, DefinitionClassNotAnnotated, RuleGroupException, ConfigurationException, SQLException, PropertyVetoException, MissingContextException, RGPDException, ParseException, IdentityManagerException, UnsupportedEncodingException, CryptoException, InternalFrameworkException, DocumentRepositoryException {

		// Loads the survey entity if it is lazy, so getSurvey and getSurveyId can be read.
		Survey survey = (Survey) HibernateUtil.getOrLazyLoad(surveyInstance.getSurvey());

		if (SurveyStates.isPending(surveyInstance)) {
			if (survey.getSurvey() != null) {
				IComQuestService comQuestService = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(
						IComQuestService.class);
				// singleValue expects at most one instance per parent survey and profile instance.
				SurveyInstance parentSurveyInstance = comQuestService
						.getSurveyInstanceDataSet()
						.query()
						.equals(SurveyInstance.FK().survey().ID(), survey.getSurveyId().toString())
						.equals(SurveyInstance.FK().profileInstance().ID(),
								surveyInstance.getProfileInstanceId().toString()).singleValue();

				if (parentSurveyInstance != null && !SurveyStates.isPending(parentSurveyInstance)) {
					parentSurveyInstance.setSurveyState(SurveyStates.REOPENED);
					parentSurveyInstance = comQuestService.getSurveyInstanceDataSet().update(parentSurveyInstance);
					// Passes the object returned by update, not the one modified above.
					notifySurveyInstanceGeneration(parentSurveyInstance);
				}
			}
		}
	}

	/**
	 * 
	 * @param surveyInstance
	 * @throws MissingContextException
	 * @throws DataSetException
	 * @throws RuleGroupException
	 */
	public static void notifySurveyInstanceGenerationAfterAllGenreratorInstancesAreGenerated(SurveyInstance surveyInstance)
			throws MissingContextException, DataSetException, RuleGroupException {

		// Runs only survey and question add-ons whose timings include this change; no mailing is
		// sent.
		triggerAddOns(surveyInstance, SurveyStateChange.INSTANCE_CREATION_AFTER_ALL_GENERATOR_INSTANCES_ON_EACH);

	}

	/**
	 * 
	 * @param surveyInstance
	 * @throws MissingContextException
	 * @throws DataSetException
	 * @throws RuleGroupException
	 */
	public static void notifySurveyInstanceSaved(SurveyInstance surveyInstance) throws MissingContextException,
	DataSetException, RuleGroupException {

		// Saving runs add-ons only, without mailing or a parent check.
		triggerAddOns(surveyInstance, SurveyStateChange.SAVE);
	}

	/**
	 * 
	 * @param survey
	 * @throws DataSetException
	 */
	public static void notifySurveyOpen(Survey survey) throws DataSetException {

		triggerAddOns(survey, SurveyStateChange.START);

	}

	/**
	 * 
	 * @param survey
	 * @param change
	 * @throws DataSetException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void triggerAddOns(Survey survey, SurveyStateChange change) throws DataSetException {

		// Parameters are parsed with ';' and '=' as separators; unlike the instance overload, a
		// null result is passed to the add-on unchanged.
		Map<IAddOn, SurveyAddon> registeredAddOns = getSurveyAddOns(survey.getId());

		for (Entry<IAddOn, SurveyAddon> addOnPair : registeredAddOns.entrySet()) {

			// An add-on runs only if its timings contain this change, and only if it implements
			// ISurveyAddOn.
			if (addOnPair.getKey().getActionTimings().contains(change)) {
				if (addOnPair.getKey() instanceof ISurveyAddOn) {
					((ISurveyAddOn) addOnPair.getKey())
					.execute(
							survey,
							change,
							CollectionUtils.keyValueStringToMap(addOnPair.getValue().getParameterList(), ";", "="));
				}
			}
		}
	}

	/**
	 * 
	 * @param surveyInstance
	 * @param change
	 * @throws MissingContextException
	 * @throws DataSetException
	 * @throws RuleGroupException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void triggerAddOns(SurveyInstance surveyInstance, SurveyStateChange change)
			throws MissingContextException, DataSetException, RuleGroupException {

		// Uses the survey id of the instance, so all instances of a survey share one cache entry.
		Map<IAddOn, SurveyAddon> registeredAddOns = getSurveyAddOns(surveyInstance.getSurvey().getId());

		for (Entry<IAddOn, SurveyAddon> addOnPair : registeredAddOns.entrySet()) {

			if (addOnPair.getKey().getActionTimings().contains(change)) {

				// The instance is refreshed before each matching add-on, so each one sees what
				// earlier add-ons persisted; the reassigned variable also supplies the ids used
				// below.
				if (addOnPair.getKey() instanceof ISurveyAddOn) {

					// Refresh surveyInstance
					surveyInstance = (SurveyInstance) ((IComQuestService) DIFIoCRegistry.getRegistry()
							.getImplementation(IComQuestService.class)).getSurveyInstanceDataSet().refresh(surveyInstance);

					Map<String, String> parameterMap = CollectionUtils.keyValueStringToMap(addOnPair.getValue()
							.getParameterList(), ";", "=");

					// A null parse result is replaced by an empty map, so instance add-ons always
					// receive a map.
					if (parameterMap == null) {
						parameterMap = new HashMap<String, String>();
					}

					((ISurveyAddOn) addOnPair.getKey()).execute(surveyInstance, change, parameterMap);
				}
			}
		}

		// Without question add-ons the instance need not be reloaded
		if (!hasQuestionAddOns(surveyInstance.getSurvey().getId())) {
			// Survey add-ons have already run at this point, so returning early only skips the
			// reload and question dispatch.
			return;
		}

		// Question add-ons run once, whatever the number of survey add-ons. The instance is
		// reloaded after the survey add-ons run, so question add-ons see the answers as they left
		// them.
		SurveyInstance surveyInstanceEagerLoad = (SurveyInstance) ComQuestRules.getInstance()
				.getSurveyInstanceWithQuestionAnswers(surveyInstance.getId()).getResult();

		// Each answer is matched to its question's registrations; a null map means the question
		// has none.
		for (Answer answer : surveyInstanceEagerLoad.getAnswers()) {

			Map<IAddOn, SurveyQuestionAddon> registeredQuestionAddOns = getQuestionAddOns(surveyInstance
					.getSurvey().getId(), answer.getQuestion().getId());

			if (registeredQuestionAddOns != null) {

				for (Entry<IAddOn, SurveyQuestionAddon> innerAddOnPair : registeredQuestionAddOns.entrySet()) {

					// Question add-ons are filtered by timing just like survey add-ons.
					if (innerAddOnPair.getKey().getActionTimings().contains(change)) {

						// Each matching add-on is called twice per answer, first with the survey
						// and question, then with the instance, question and answer; several
						// answers to one question repeat both calls. Parameters are parsed here
						// without explicit separators.
						if (innerAddOnPair.getKey() instanceof ISurveyQuestionAddOn) {

							((ISurveyQuestionAddOn) innerAddOnPair.getKey()).execute(surveyInstanceEagerLoad
									.getSurvey(), change, answer.getQuestion(), CollectionUtils
									.keyValueStringToMap(innerAddOnPair.getValue().getParameterList()));

							((ISurveyQuestionAddOn) innerAddOnPair.getKey()).execute(surveyInstanceEagerLoad,
									change, answer.getQuestion(), answer, CollectionUtils
									.keyValueStringToMap(innerAddOnPair.getValue().getParameterList()));
						}
					}
				}
			}
		}
	}
}
