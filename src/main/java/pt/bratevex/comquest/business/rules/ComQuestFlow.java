/*
 * Implements the survey workflow actions (surveys, survey instances, mailings and the revision
 * review) that the flow manager exposes, and persists each change through the data sets from
 * getComQuestService. Several actions start a Hibernate transaction only when none is active, and
 * commit or roll back only in that case, so they can also run inside a caller's transaction.
 * closeSurvey passes every open instance through updateSurveyInstance, which fires the
 * state-change notifications. createSurveyInstance inserts the instance, fills its answers and
 * then calls updateRevisorsForSurveyInstance, which links revisors using a static per-survey
 * cache. The revision actions move SurveyInstanceRevisor and SurveyRevisorInstance rows between
 * states, and submit and validate are gated by totals from ComQuestRules.
 */
package pt.bratevex.comquest.business.rules;

import java.beans.PropertyVetoException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.addons.SurveyStateChange;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileInstance;
import pt.bratevex.comquest.business.presentation.taglibs.objects.SurveyAnswers;
import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.business.utils.MailingListWorker;
import pt.bratevex.comquest.business.utils.ReportWorker;
import pt.bratevex.comquest.business.utils.SurveyInstanceRevisionState;
import pt.bratevex.comquest.business.utils.SurveyMailingInstanceState;
import pt.bratevex.comquest.business.utils.SurveyMailingState;
import pt.bratevex.comquest.business.utils.SurveyRevisionState;
import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.comquest.config.ComQuestConfiguration;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.SurveyInstanceRevisor;
import pt.bratevex.comquest.model.data.SurveyMailing;
import pt.bratevex.comquest.model.data.SurveyRevisor;
import pt.bratevex.comquest.model.data.SurveyRevisorInstance;
import pt.bratevex.comquest.model.data.SurveyState;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.dif.exception.BusinessException;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.presentation.views.jsp.objects.ajax.IServerProcessNotifier;
import pt.bratevex.dif.rgpd.api.exceptions.RGPDException;
import pt.bratevex.dif.rules.IFlowManager;
import pt.bratevex.dif.rules.annotations.Flow;
import pt.bratevex.dif.rules.annotations.FlowAction;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.flow.AbstractFlow;
import pt.bratevex.dif.rules.objects.flow.FlowActionResult;
import pt.bratevex.dif.rules.objects.flow.FlowActionResults;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryException;
import pt.bratevex.dif.utils.templates.TemplateUtils;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.crypto.exeption.CryptoException;
import pt.bratevex.utils.inspection.Named;

/**
 * The class is abstract and is not constructed directly: callers obtain the instance held by the
 * flow manager through getInstance.
 */
@Flow(name          = "ComQuestFlows"
)
public abstract class ComQuestFlow extends AbstractFlow {

	public static SurveyState           CANCELED      = null;
	public static SurveyState           CLOSED        = null;
	public static SurveyState           FILLED        = null;
	public static SurveyState           PENDING       = null;
	/**
	 * Resolved once, when the class loads, from the IoC registry; getInstance depends on it.
	 */
	private static IFlowManager         flowManager   = (IFlowManager) DIFIoCRegistry.getRegistry().getImplementation(IFlowManager.class);
	/**
	 * Maps a survey ID to its revisor list as first loaded. Entries never expire and are dropped
	 * only by invalidateSurveyRevisorsCache. An empty list is cached too, so a survey with no
	 * revisors at first lookup keeps reporting none until it is invalidated. Every access goes
	 * through static synchronized methods that share the class lock.
	 */
	private static Map<Long, List<SurveyRevisor>> surveyRevisorsCache = new HashMap<Long, List<SurveyRevisor>>();
	
	/**
	 * Resolved lazily by getComQuestService and kept for the life of this flow instance.
	 */
	private IComQuestService            comQuestService;
	
	/**
	 * Forces the next getSurveyRevisors call for this survey to reload from the database. Without
	 * it, surveyHasRevisors and updateRevisorsForSurveyInstance keep working from the revisor list
	 * loaded first.
	 */
	public static synchronized void invalidateSurveyRevisorsCache(Long surveyID) {
		surveyRevisorsCache.remove(surveyID);
	}
	
    public static ComQuestFlow getInstance() throws FlowException, MissingContextException {
        return (ComQuestFlow) flowManager.getFlowInstance(ComQuestFlow.class);
    }

    /**
     * Returns the cached list when present. Otherwise it queries the revisors of the survey and
     * caches the result. The account profile is joined with a left outer join so that revisors
     * without a profile (user-based ones) are still returned.
     */
    private static synchronized List<SurveyRevisor> getSurveyRevisors(Long surveyId) throws DataSetException {
    	if (!surveyRevisorsCache.containsKey(surveyId)) {
	    	List<SurveyRevisor> surveyRevisors = SurveyRevisor.getDataSetInstance().query().equals(SurveyRevisor.FK().survey().ID(), surveyId.toString())
	    		.addJoin(SurveyRevisor.FK().accountProfile(), JoinType.LEFT_OUTER_JOIN).asList();
	    	surveyRevisorsCache.put(surveyId, surveyRevisors);
	    	return surveyRevisors;
    	}
    	else
    		return surveyRevisorsCache.get(surveyId);
    }
    
	/**
	 * Creates the link between a survey instance and a revisor instance, in PENDING revision state
	 * and not yet validated. When forced is false, an existing link for the same pair is counted
	 * first and nothing is inserted, so repeated calls do not duplicate links. Callers pass true
	 * only when the revisor instance was inserted just before, because no link to it can exist yet
	 * and the count query can be skipped.
	 */
	private void bindIfMissing(SurveyInstance surveyInstance, SurveyRevisorInstance surveyRevisorInstance, boolean forced) throws DataSetException {
		boolean dontBind = !forced && (SurveyInstanceRevisor.getDataSetInstance().query().equals(SurveyInstanceRevisor.FK().surveyInstance().ID(), surveyInstance.getId().toString())
				.equals(SurveyInstanceRevisor.FK().surveyRevisorInstance().ID(), surveyRevisorInstance.getId().toString()).count() > 0);
		
		if (!dontBind) {
			SurveyInstanceRevisor surveyInstanceRevisor = new SurveyInstanceRevisor();
			surveyInstanceRevisor.setSurveyInstance(surveyInstance);
			surveyInstanceRevisor.setSurveyRevisorInstance(surveyRevisorInstance);
			surveyInstanceRevisor.setState(SurveyInstanceRevisionState.PENDING.getId());
			surveyInstanceRevisor.setStateDate(new Date());
			surveyInstanceRevisor.setValidatorValidated('N');
			surveyInstanceRevisor = SurveyInstanceRevisor.getDataSetInstance().insert(surveyInstanceRevisor);
		}
	}
	
	@FlowAction(
			name = "cancelSurveyInstance",
			description = "Cancel a survey",
			conditionRule = "comQuestRules.canCancelSurveyById"
			)
	public FlowActionResult<SurveyInstance> cancelSurveyInstance(@Named(value = "surveyInstanceID") Long surveyInstanceID) throws DataSetException {
		return null;
	}

	@FlowAction(
			name = "cancelSurveyMailing",
			description = "Cancels a survey mailing"
			)
	public FlowActionResult<SurveyMailing> cancelSurveyMailing(@Named(value = "surveyMailingID") String surveyMailingID) throws DataSetException, InterruptedException {
		Session session = ComQuestFactory.getSession();
		boolean hasTransactionActive = session.getTransaction().isActive();
		if (!hasTransactionActive){
			session.beginTransaction();
		}
		// Looks up the running worker by mailing ID. After the stop request it waits at most five
		// seconds, and then drops the worker from the registry whether or not it has finished.
		MailingListWorker.SurveyMailingProcessorThread worker = MailingListWorker.getMailingProcessingThread(Long.parseLong(surveyMailingID));
		if (worker != null) {
			worker.stopProcess();
			// wait up to 5 seconds for the worker to stop
	        worker.join(5000);
			MailingListWorker.discardMailingProcessingThread(worker);
		}
				
		// Loaded by the string ID as received; the state is changed and written back through the
		// same data set.
		IDataSet<SurveyMailing> mailingDS = getComQuestService().getSurveyMailingDataSet();
		SurveyMailing surveyMailing = mailingDS.get(surveyMailingID);
		surveyMailing.setState(SurveyMailingState.CANCELED.getId());
		mailingDS.update(surveyMailing);
		
		// Only instances still PENDING become CANCELED; instances in any other state keep it. For
		// mailing 42 the statement reads "... where survey_mailing_id = 42 and state = " followed
		// by the pending state ID.
		StringBuffer buffer = new StringBuffer();
		buffer.append("update comquest.survey_mailing_instance ");
		buffer.append("set state = " + SurveyMailingInstanceState.CANCELED.getId().toString() + " ");
		buffer.append("where survey_mailing_id = " + surveyMailing.getId() + " ");
		buffer.append("and state = " + SurveyMailingInstanceState.PENDING.getId().toString());
		
		// The update runs as plain SQL on the JDBC connection of the current Hibernate session,
		// not through a data set.
		Connection hibernateConnection = ComQuestFactory.getSession().connection();
		try {
			Statement statement = hibernateConnection.createStatement();
			try {
				statement.execute(buffer.toString());
			} finally {
				statement.close();
			}
			hibernateConnection.close();
			
			// Flushes the pending mailing update before the commit below.
			session.flush();
		} catch (SQLException e) {
			// On SQL failure the transaction is rolled back only if this method began it, and the
			// error is rethrown as DataSetException. By then the worker has already been stopped.
			if (!hasTransactionActive){
				session.getTransaction().rollback();
			}
			throw new DataSetException(e);
		}
		
		if (!hasTransactionActive){
			session.getTransaction().commit();
		}
		return new FlowActionResult<SurveyMailing>(FlowActionResults.SUCCESS, surveyMailing);
	}
	
	@FlowAction(
			name = "closeSurvey",
			description = "Closes a survey",
			conditionRule = "comQuestRules.canCloseSurvey"
			)
	public FlowActionResult<Survey> closeSurvey(@Named(value = "survey") Survey survey, @Named(value="notifier") IServerProcessNotifier notifier) throws DataSetException, MissingContextException, FlowException, RuleGroupException, ParseException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DocumentRepositoryException, IdentityManagerException, InternalFrameworkException, CryptoException, UnsupportedEncodingException {
		Session session = ComQuestFactory.getSession();
		boolean hasTransactionActive = session.getTransaction().isActive();
		if (!hasTransactionActive){
			session.beginTransaction();
		}

		//deactivate the survey
		if(survey.getIsActive() == 'Y')
		{
			survey.setIsActive('N');
			survey = getComQuestService().getSurveyDataSet().update(survey);
		}

		//close or cancel the instances that are not yet canceled or closed
		Query<SurveyInstance> query = getComQuestService().getSurveyInstanceDataSet().query();
		query.equals(SurveyInstance.FK().survey().ID(), survey.getId().toString());
		// The excluded state IDs are passed as one comma-separated string.
		query.notIn(SurveyInstance.FK().surveyState().ID(), SurveyStates.CANCELED.getId() + "," + SurveyStates.CLOSED.getId());
		
		List<SurveyInstance> instances = query.asList();
				
		int count = 0, total = instances.size();
		
		// The notifier receives 0 of total first and then one call after each instance; a null
		// notifier turns progress reporting off.
		if (notifier!=null)
			notifier.notify(count, total);
		
		for (SurveyInstance surveyInstance : instances)
		{
			// FILLED always closes; IN_PROGRESS closes only when the response is flagged 'Y';
			// anything else is canceled. For example IN_PROGRESS with 'N' or no flag becomes
			// CANCELED, and PENDING becomes CANCELED. Comparing from the constant side means a
			// null flag counts as not valid instead of throwing.
			if(surveyInstance.getSurveyState().getId().equals(SurveyStates.FILLED.getId()) || (surveyInstance.getSurveyState().getId().equals(SurveyStates.IN_PROGRESS.getId()) && new Character('Y').equals(surveyInstance.getIsValidResponse()))){
				surveyInstance.setSurveyState(SurveyStates.CLOSED);
			}else{
				surveyInstance.setSurveyState(SurveyStates.CANCELED);
			}
			
			// Routing through updateSurveyInstance fires the closed notification for instances set
			// to CLOSED. Instances set to CANCELED change state without reaching either
			// notification branch there.
			this.updateSurveyInstance(surveyInstance);
			
			count++;
			
			if (notifier!=null)
				notifier.notify(count, total);
		}
		
		if (!hasTransactionActive){
			session.getTransaction().commit();
		}
		//report processor on close
		ReportWorker.processReportsForSurveyEvent(survey, SurveyStateChange.CLOSE, DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage());
		
		return new FlowActionResult<Survey>(FlowActionResults.SUCCESS, survey);
	}

	@FlowAction(
			name = "closeSurveyByID",
			description = "Closes a survey",
			conditionRule = "comQuestRules.canCloseSurveyById"
			)
	public FlowActionResult<Survey> closeSurveyByID(@Named(value = "surveyID") Long surveyID, @Named(value="notifier") IServerProcessNotifier notifier) throws DataSetException, MissingContextException, FlowException, RuleGroupException, ParseException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DocumentRepositoryException, IdentityManagerException, InternalFrameworkException, CryptoException, UnsupportedEncodingException {
		// Loads the survey by ID and delegates to closeSurvey, under its own condition rule.
		return closeSurvey(getComQuestService().getSurveyDataSet().get(surveyID.toString()), notifier);
	}
	
	
	@FlowAction(
	        name = "createSurvey",
	        description = "Create a survey"
			)
	public FlowActionResult<Survey> createSurvey(@Named(value = "survey") Survey survey) throws DataSetException {
		// The entity returned by the insert replaces the argument and is what the result carries.
		survey  = getComQuestService().getSurveyDataSet().insert(survey);
		return new FlowActionResult<Survey>(FlowActionResults.SUCCESS, survey);
	}
	
    @FlowAction(
            name = "createSurveyInstance",
            description = "Create a survey instance"
    	)
	public FlowActionResult<SurveyInstance> createSurveyInstance(@Named(value = "surveyInstance") SurveyInstance surveyInstance) throws DataSetException, MissingContextException, RuleGroupException, DefinitionClassNotAnnotated, IdentityManagerException, SQLException, PropertyVetoException, ParseException, DocumentRepositoryException, InternalFrameworkException, CryptoException, UnsupportedEncodingException, RGPDException, ConfigurationException {	
		// Delegates with no profile instance and no generator bean, so the answers are initialized
		// without either.
		return createSurveyInstance(surveyInstance, null, null);
	}

    
    @FlowAction(
            name = "createSurveyInstance",
            description = "Create a survey instance"
    	)
	public FlowActionResult<SurveyInstance> createSurveyInstance(@Named(value = "surveyInstance") SurveyInstance surveyInstance, @Named(value = "profileInstance") IProfileInstance<IBeanAttributes> profileInstance, @Named(value = "generatorBeanInstance") IBeanAttributes generatorBeanInstance) throws DataSetException, MissingContextException, RuleGroupException, DefinitionClassNotAnnotated, IdentityManagerException, SQLException, PropertyVetoException, ParseException, DocumentRepositoryException, InternalFrameworkException, CryptoException, UnsupportedEncodingException, RGPDException, ConfigurationException {
		// The insert comes first so that the instance has an ID before answers and revisor links
		// refer to it.
		surveyInstance = getComQuestService().getSurveyInstanceDataSet().insert(surveyInstance);
		
		SurveyAnswers surveyAnswers = new SurveyAnswers(surveyInstance, true);
		// Profile instance and generator bean may be null here, as in the one-argument overload.
		surveyAnswers.initializeAnswers(profileInstance, generatorBeanInstance);
		
		// Must follow answer initialization: updateRevisorsForSurveyInstance reads this instance's
		// answers to find business keys for profile-based revisors.
		updateRevisorsForSurveyInstance(surveyInstance);
		
		// The generation notification is sent only after the instance, answers and revisor links
		// exist.
		SurveyStateChangeNotifier.notifySurveyInstanceGeneration(surveyInstance);
		
		return new FlowActionResult<SurveyInstance>(FlowActionResults.SUCCESS, surveyInstance);
	}

	@FlowAction(
			name = "createSurveyMailing",
			description = "Create a survey mailing"
			)
	public FlowActionResult<SurveyMailing> createSurveyMailing(@Named(value = "surveyMailing") SurveyMailing surveyMailing) throws DataSetException {   	
		// After the insert the mailing is read again by ID with the survey and its target joined,
		// so the returned object carries both.
		surveyMailing  = getComQuestService().getSurveyMailingDataSet().insert(surveyMailing);
        surveyMailing = (SurveyMailing)getComQuestService().getSurveyMailingDataSet().query().equals("id", surveyMailing.getId().toString())
        		.addJoin(SurveyMailing.FK().survey(), JoinType.NORMAL)
        		.addJoin(SurveyMailing.FK().survey().target(), JoinType.NORMAL).singleValue();
        return new FlowActionResult<SurveyMailing>(FlowActionResults.SUCCESS, surveyMailing);
	}
	
	@FlowAction(
			name = "deleteSurveyInstance",
			description = "Deletes a survey instance"
			)
	public FlowActionResult<Boolean> deleteSurveyInstance(@Named(value = "surveyInstanceID") Long surveyInstanceID) {
		// A transaction is begun here only when none is active, and only then is it committed or
		// rolled back.
		boolean wasTransactionActive = ComQuestFactory.getSession().getTransaction() != null && ComQuestFactory.getSession().getTransaction().isActive();
		if (!wasTransactionActive)
			ComQuestFactory.getSession().beginTransaction();
		
		Connection hibernateConnection = ComQuestFactory.getSession().connection();
		
		try {
			// Answers are removed by SQL on the session connection before the instance, since they
			// refer to it through survey_instance_id.
			Statement statement = hibernateConnection.createStatement();
			try {
				statement.execute("delete comquest.answer where survey_instance_id = " + surveyInstanceID);
			} finally {
				statement.close();
			}
			hibernateConnection.close();
		
			getComQuestService().getSurveyInstanceDataSet().delete(surveyInstanceID.toString());
			
			if (!wasTransactionActive)
				ComQuestFactory.getSession().getTransaction().commit();
		} catch (SQLException e) {
			// SQL and data set failures are not thrown: after any rollback this method owns, they
			// come back as a FAILED result carrying the exception.
			if (!wasTransactionActive)
				ComQuestFactory.getSession().getTransaction().rollback();
			return new FlowActionResult<Boolean>(FlowActionResults.FAILED, false, e);
		} catch (DataSetException e) {
			if (!wasTransactionActive)
				ComQuestFactory.getSession().getTransaction().rollback();
			return new FlowActionResult<Boolean>(FlowActionResults.FAILED, false, e);
		}
		
		return new FlowActionResult<Boolean>(FlowActionResults.SUCCESS, true);
	}

	/**
	 * Builds the canonical parameter string that identifies a profile instance from the given bean
	 * fields, or returns null when any profile key cannot be resolved.
	 */
	private String extractParameterKeysString(IProfile<? extends IBeanAttributes> profile, IBeanAttributes bean, String... fieldsNames) {
		Map<String, Object> allKeyValues = new HashMap<String, Object>();
		// A LinkedHashMap keeps the profile's key order, so the same values always give the same
		// string; that string is matched against ProfileInstance parameterList.
		Map<String, Object> profileKeyValues = new LinkedHashMap<String, Object>();
		for(String fieldName : fieldsNames) {
			String fieldValue = bean.getAttributeAsString(fieldName);
			// Blank fields are skipped. A value containing "CG-" is cut after its first "CG-" and
			// parsed with "," and ":" as separators; other values use the generic parser. Later
			// fields overwrite keys from earlier ones. For example "CG-a:1,b:2" yields a=1 and
			// b=2.
			if(StringUtils.isNotBlank(fieldValue)) {
				if(fieldValue.contains("CG-")) {
					fieldValue = fieldValue.substring(fieldValue.indexOf("CG-") + 3);
					allKeyValues.putAll(CollectionUtils.keyValueStringToMap(fieldValue, ",", ":"));
				}
				else {
					allKeyValues.putAll(CollectionUtils.keyValueStringToMapObject(fieldValue));
				}
			}
		}
		// Starts true, so a profile with no parameter keys produces the string of an empty map
		// rather than null.
		boolean validKey = true;
		List<String> keyAliases;
		String keyAlias;
		for(String key : profile.getParameterKeys()) {
			validKey = allKeyValues.containsKey(key);
			Object keyValue = null;
			if(validKey) {
				keyValue = allKeyValues.get(key);
			}
			else {
				// When a key is absent, its aliases are tried in order and the first one present
				// supplies the value, which is stored under the profile key. For example key "c"
				// missing and alias "d" present puts d's value under "c".
				keyAliases = profile.getPrimaryKeyAliases(key);
				
				if(keyAliases != null && !keyAliases.isEmpty()) {
					for (Iterator iterator = keyAliases.iterator(); iterator.hasNext();) {
						keyAlias = (String) iterator.next();

						validKey = allKeyValues.containsKey(keyAlias);
						if(validKey) {
							keyValue = allKeyValues.get(keyAlias);
							break;
						}
					}
				}
			}
			// Stops at the first key that neither its name nor any alias resolves.
			if(!validKey) {
				break;
			}
			else {
				profileKeyValues.put(key, keyValue);
			}
		}
		if(!validKey) {
			return null;
		}
		else {
			return CollectionUtils.keyValueMapToString(profileKeyValues);
		}
	}
	
	/**
	 * Resolved on first use from the IoC registry and cached in the field.
	 */
	protected IComQuestService getComQuestService() {
		if (comQuestService == null)
			comQuestService = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		return comQuestService;
	}

	
	/*
	 * General utility functions
	 */
	public boolean surveyHasRevisors(Long surveyID) throws DataSetException {
		// Reads through the static revisor cache, so the answer reflects the revisors as first
		// loaded.
		List<SurveyRevisor> surveyRevisors = getSurveyRevisors(surveyID);
		return surveyRevisors != null && !surveyRevisors.isEmpty();
	}

	
	/*
	 * Survey Instances
	 */
    @FlowAction(
            name = "surveyInstanceRevisionExclude",
            description = "Exclude a Survey Instance (as part of the survey revision)",
            conditionRule = "comQuestRules.canSurveyInstanceRevisionExclude"
    	)
	public FlowActionResult<SurveyInstanceRevisor> surveyInstanceRevisionExclude(
			@Named(value = "surveyInstanceRevisor") SurveyInstanceRevisor surveyInstanceRevisor,
			@Named(value = "comment") String comment
		) throws DataSetException, BusinessException {
    	// A non-blank comment is required. The link becomes EXCLUDED and its validation flag is
    	// reset, so it has to be validated again.
    	if (StringUtils.isBlank(comment)) 
    		throw new BusinessException("Tem que fornecer uma justificação para excluir");
    	surveyInstanceRevisor.setState(SurveyInstanceRevisionState.EXCLUDED.getId());
		surveyInstanceRevisor.setValidatorValidated('N');
		surveyInstanceRevisor.setStateDate(new Date());
		surveyInstanceRevisor.setComments(comment);
		return new FlowActionResult<SurveyInstanceRevisor>(FlowActionResults.SUCCESS, (SurveyInstanceRevisor) SurveyInstanceRevisor.getDataSetInstance().update(surveyInstanceRevisor));		
	}	

    @FlowAction(
            name = "surveyInstanceRevisionInclude",
            description = "Include a Survey Instance (as part of the survey revision)",
            conditionRule = "comQuestRules.canSurveyInstanceRevisionInclude"
    	)
	public FlowActionResult<SurveyInstanceRevisor> surveyInstanceRevisionInclude(@Named(value = "surveyInstanceRevisor") SurveyInstanceRevisor surveyInstanceRevisor) throws DataSetException {
    	// No comment is needed; the link becomes ACCEPTED and its validation flag is reset.
    	surveyInstanceRevisor.setState(SurveyInstanceRevisionState.ACCEPTED.getId());
    	surveyInstanceRevisor.setValidatorValidated('N');
		surveyInstanceRevisor.setStateDate(new Date());
		return new FlowActionResult<SurveyInstanceRevisor>(FlowActionResults.SUCCESS, (SurveyInstanceRevisor) SurveyInstanceRevisor.getDataSetInstance().update(surveyInstanceRevisor));		
	}
	
    @FlowAction(
            name = "surveyInstanceRevisionInvalidate",
            description = "Invalidate a Survey Instance review",
            conditionRule = "comQuestRules.canSurveyInstanceRevisionInvalidate"
    	)
	public FlowActionResult<SurveyInstanceRevisor> surveyInstanceRevisionInvalidate(
			@Named(value = "surveyInstanceRevisor") SurveyInstanceRevisor surveyInstanceRevisor,
			@Named(value = "comment") String comment
		) throws DataSetException, BusinessException {
    	// A non-blank comment is required. REEVALUATE links block both submitting and validating
    	// the review until they are resolved.
    	if (StringUtils.isBlank(comment)) 
    		throw new BusinessException("Tem que fornecer uma justificação para invalidar");
		surveyInstanceRevisor.setState(SurveyInstanceRevisionState.REEVALUATE.getId());
		surveyInstanceRevisor.setStateDate(new Date());
		surveyInstanceRevisor.setValidatorValidated('N');
		surveyInstanceRevisor.setComments(comment);
		return new FlowActionResult<SurveyInstanceRevisor>(FlowActionResults.SUCCESS, (SurveyInstanceRevisor) SurveyInstanceRevisor.getDataSetInstance().update(surveyInstanceRevisor));		
	}
	
    @FlowAction(
            name = "surveyInstanceRevisionValidate",
            description = "Validate a Survey Instance revision",
            conditionRule = "comQuestRules.canSurveyInstanceRevisionValidate"
    	)
	public FlowActionResult<SurveyInstanceRevisor> surveyInstanceRevisionValidate(@Named(value = "surveyInstanceRevisor") SurveyInstanceRevisor surveyInstanceRevisor) throws DataSetException {
		// Only the validation flag and date change; the revision state is kept as it is.
		surveyInstanceRevisor.setStateDate(new Date());
		surveyInstanceRevisor.setValidatorValidated('Y');
		return new FlowActionResult<SurveyInstanceRevisor>(FlowActionResults.SUCCESS, (SurveyInstanceRevisor) SurveyInstanceRevisor.getDataSetInstance().update(surveyInstanceRevisor));		
	}

	/*
	 * Survey review
	 */
    @FlowAction(
            name = "surveyRevisionInvalidateReview",
            description = "Invalidate a survey review with all surveys to include previously selected",
            conditionRule = "comQuestRules.canSurveyRevisionInvalidateReview"
    	)        
	public FlowActionResult<SurveyRevisorInstance> surveyRevisionInvalidateReview(
			@Named(value = "revisorInstance") SurveyRevisorInstance revisorInstance, 
			@Named(value = "comments") String comments,
			@Named(value = "language") String language
		) throws RuleGroupException, MissingContextException, BusinessException, DataSetException {
		ComQuestRules.getInstance().getRevisionTotals(revisorInstance); // check rules, throws exceptions

    	if (StringUtils.isBlank(comments)) 
    		throw new BusinessException(ComQuestUtils.getComQuestApplicationMessages(language).get("mustProvideReason"));
		// Runs only after the rule check and the comment check have both passed; the comment is
		// kept as the validator comment.
		revisorInstance.setState(SurveyRevisionState.REOPENED.getId());
		revisorInstance.setStateDate(new Date());
		revisorInstance.setValidatorComment(comments);
    	revisorInstance = (SurveyRevisorInstance) SurveyRevisorInstance.getDataSetInstance().update(revisorInstance);
	    return new FlowActionResult<SurveyRevisorInstance>(FlowActionResults.SUCCESS, revisorInstance);
	}
	
    @FlowAction(
            name = "surveyRevisionSubmitReview",
            description = "Submit a survey review with all surveys to include previously selected",
            conditionRule = "comQuestRules.canSurveyRevisionSubmitReview"
    	)        
	public FlowActionResult<SurveyRevisorInstance> surveyRevisionSubmitReview(
			@Named(value = "revisorInstance") SurveyRevisorInstance revisorInstance, 
			@Named(value = "language") String language
		) throws RuleGroupException, MissingContextException, BusinessException, DataSetException, ConfigurationException {
		// Counts of the revisor instance's links per revision state. Submission is refused while
		// any are PENDING or REEVALUATE, and the message lists each non-zero count on its own HTML
		// line.
		Map<SurveyInstanceRevisionState, Long> totals = ComQuestRules.getInstance().getRevisionTotals(revisorInstance);

		if (totals.get(SurveyInstanceRevisionState.PENDING)>0 || totals.get(SurveyInstanceRevisionState.REEVALUATE)>0) {
			Map<String, String> messages = ComQuestUtils.getComQuestApplicationMessages(language); 
			StringBuilder b = new StringBuilder();
			b.append(messages.get("cannotSubmitSurveyRevision"));
			if (totals.get(SurveyInstanceRevisionState.PENDING)>0)
				b.append("<br/>" + messages.get("totalPending") + ": " + totals.get(SurveyInstanceRevisionState.PENDING));
			if (totals.get(SurveyInstanceRevisionState.REEVALUATE)>0)
				b.append("<br/>" + messages.get("totalReevaluate") + ": " + totals.get(SurveyInstanceRevisionState.REEVALUATE));
			throw new BusinessException(b.toString());
		}
		
		// Applies only when a minimum is configured. For example, with a minimum of 5 and 3
		// accepted, the templated message receives "minimo" as 5.
		if ( ComQuestConfiguration.getInstance().getMinimumIncludedAnswersInRevision() != null && totals.get(SurveyInstanceRevisionState.ACCEPTED) < ComQuestConfiguration.getInstance().getMinimumIncludedAnswersInRevision() )
    		throw new BusinessException(
    				TemplateUtils.parseTemplateLine(
    						ComQuestUtils.getComQuestApplicationMessages(language).get("belowMinimumIncludedAnswers"),
    						CollectionUtils.toMap("minimo", ComQuestConfiguration.getInstance().getMinimumIncludedAnswersInRevision().toString())
    				)
    		);

		// The per-group rule applies only when both settings are configured and the survey has
		// target generators with purpose "S".
		Long minimumValidGroups = ComQuestConfiguration.getInstance().getMinimumIncludedAnswersInRevisionMinimumValidGroups();
		Long minimumIncludedToValidateGroup = ComQuestConfiguration.getInstance().getMinimumIncludedAnswersInRevisionToValidateGroup();
		if (minimumIncludedToValidateGroup!=null && minimumValidGroups!=null) {
			Long surveyID = revisorInstance.getSurveyRevisor().getSurveyId();
			boolean hasGenerators =  TargetGenerator.getDataSetInstance().query().equals(TargetGenerator.FK().survey().ID(), surveyID.toString())
														.equals("generatorPurpose", "S")
														.count() > 0; 
			if (hasGenerators) {
				// Counts the groups whose included total reaches the per-group minimum. For
				// example, with groups A=4, B=1, C=3, a per-group minimum of 3 and a required 3
				// groups, only A and C count, 2 < 3, and the error lists every group with a
				// positive or negative icon.
				Map<String, Long> totalByGeneratorGroup = ComQuestRules.getInstance().getTotalByGeneratorGroup(revisorInstance);
				int totalValid = 0;
				for (Long totalForGroup : totalByGeneratorGroup.values())
					if (totalForGroup>=minimumIncludedToValidateGroup)
						totalValid++;
				if (totalValid<minimumValidGroups) {
					StringBuilder b = new StringBuilder();
					b.append(
							TemplateUtils.parseTemplateLine(
									ComQuestUtils.getComQuestApplicationMessages(language).get("belowMinimumGruposIncludedAnswers"),
									CollectionUtils.toMap(
											"minimoGrupos", minimumValidGroups.toString(),
											"minimoIncluidas", minimumIncludedToValidateGroup.toString()
											)
									)
							);
					b.append("<ul class=\"paddingtop10\">");
					for (Map.Entry<String, Long> groupEntry : totalByGeneratorGroup.entrySet()) {
						b.append("<li style=\"white-space: nowrap; padding-bottom: 3px;\">");
						b.append("<img align=\"left\" height=\"16px\" src=\"img/");
						b.append(groupEntry.getValue()>=minimumIncludedToValidateGroup ? "positive" : "negative");
						b.append(".png\"/>&nbsp;");
						b.append(groupEntry.getKey()+": <b>"+groupEntry.getValue()+"</b>");
						b.append("</li>");
					}
					b.append("</ul>");
					throw new BusinessException(b.toString());
				}
			}
		}
		
    	// Reached only when every gate above passes.
    	revisorInstance.setState(SurveyRevisionState.REVIEWED.getId());
    	revisorInstance.setStateDate(new Date());
    	revisorInstance = (SurveyRevisorInstance) SurveyRevisorInstance.getDataSetInstance().update(revisorInstance);
	    return new FlowActionResult<SurveyRevisorInstance>(FlowActionResults.SUCCESS, revisorInstance);
	}
	
    @FlowAction(
            name = "surveyRevisionValidateReview",
            description = "Validate a survey review with all surveys to include previously selected",
            conditionRule = "comQuestRules.canSurveyRevisionValidateReview"
    	)        
	public FlowActionResult<SurveyRevisorInstance> surveyRevisionValidateReview(@Named(value = "revisorInstance") SurveyRevisorInstance revisorInstance, @Named(value = "language") String language) throws RuleGroupException, MissingContextException, BusinessException, DataSetException {
		// The same PENDING and REEVALUATE gate as for submission, with its own message key.
		Map<SurveyInstanceRevisionState, Long> totals = ComQuestRules.getInstance().getRevisionTotals(revisorInstance);

		if (totals.get(SurveyInstanceRevisionState.PENDING)>0 || totals.get(SurveyInstanceRevisionState.REEVALUATE)>0) {
			Map<String, String> messages = ComQuestUtils.getComQuestApplicationMessages(language); 
			StringBuilder b = new StringBuilder();
			b.append(messages.get("cannotValidateSurveyRevision"));
			if (totals.get(SurveyInstanceRevisionState.PENDING)>0)
				b.append("<br/>" + messages.get("totalPending") + ": " + totals.get(SurveyInstanceRevisionState.PENDING));
			if (totals.get(SurveyInstanceRevisionState.REEVALUATE)>0)
				b.append("<br/>" + messages.get("totalReevaluate") + ": " + totals.get(SurveyInstanceRevisionState.REEVALUATE));
			throw new BusinessException(b.toString());
		}
		// The returned flag is used as whether a transaction was already active; the commit below
		// happens only when it was not.
		boolean wasActive = ComQuestFactory.openTransaction();
		Session session = ComQuestFactory.getSession();
		
		// One HQL bulk update marks every link of this revisor instance as validated, built from
		// the entity name and the foreign key path. For ID 17 it reads "update
		// SurveyInstanceRevisor set validatorValidated='Y' where <key path>=17".
		StringBuilder hql = new StringBuilder();
		hql.append("update " + SurveyInstanceRevisor.class.getSimpleName());
		hql.append("   set validatorValidated='Y'");
		hql.append(" where "+SurveyInstanceRevisor.FK().surveyRevisorInstance().ID()+"="+revisorInstance.getId());
		
		session.createQuery(hql.toString()).executeUpdate();
		
    	// The revisor instance becomes VALIDATED in the same transaction as the bulk update.
    	revisorInstance.setState(SurveyRevisionState.VALIDATED.getId());
    	revisorInstance.setStateDate(new Date());
    	revisorInstance = (SurveyRevisorInstance) SurveyRevisorInstance.getDataSetInstance().update(revisorInstance);
		if (!wasActive)
			session.getTransaction().commit();
	    return new FlowActionResult<SurveyRevisorInstance>(FlowActionResults.SUCCESS, revisorInstance);
	}	
	/**
	 * Links a survey instance to every revisor of its survey. User-based revisors share one
	 * revisor instance with no profile instance. Profile-based revisors get one revisor instance
	 * per profile instance matched from the business keys of the survey instance and its answers,
	 * and missing profile instances are created.
	 */
	public void updateRevisorsForSurveyInstance(SurveyInstance surveyInstance) throws DataSetException, ConfigurationException, DefinitionClassNotAnnotated {
		SurveyRevisorInstance surveyRevisorInstance;
		
		List<SurveyRevisor> surveyRevisors = getSurveyRevisors(surveyInstance.getSurveyId());
		if (surveyRevisors!=null && !surveyRevisors.isEmpty()) {
			// The survey may be a lazy proxy; it is loaded to get the account that scopes the
			// profile instance lookup.
			Long accountID = ((Survey) HibernateUtil.getOrLazyLoad(surveyInstance.getSurvey(), Survey.class)).getAccountId();
			boolean forceBindToSurveyInstance;
			
			for (SurveyRevisor surveyRevisor : surveyRevisors) {
				if (StringUtils.isNotBlank(surveyRevisor.getUserId())) {
					// Looks for the single revisor instance of this revisor that has no profile
					// instance, and creates it in PENDING state when absent.
					surveyRevisorInstance = SurveyRevisorInstance.getDataSetInstance().query().equals(SurveyRevisorInstance.FK().surveyRevisor().ID(), surveyRevisor.getId().toString())
							.addFilter(new Filter(FilterType.SQL, "REVISOR_PROFILE_INSTANCE_ID is null"))
							.singleValue();
					forceBindToSurveyInstance = false;
					
					if (surveyRevisorInstance==null) {
						surveyRevisorInstance = new SurveyRevisorInstance();
						surveyRevisorInstance.setSurveyRevisor(surveyRevisor);
						surveyRevisorInstance.setState(SurveyRevisionState.PENDING.getId());
						surveyRevisorInstance.setStateDate(new Date());
						surveyRevisorInstance = SurveyRevisorInstance.getDataSetInstance().insert(surveyRevisorInstance);
						forceBindToSurveyInstance = true;
					}
					bindIfMissing(surveyInstance, surveyRevisorInstance, forceBindToSurveyInstance);
				}
				else if (surveyRevisor.getAccountProfileId() != null) {
					String profileClassID = surveyRevisor.getAccountProfile().getProfileClassId();	
					IProfile<? extends IBeanAttributes> profile = ComQuestAPI.getProfile(profileClassID);
					List<String> profileInstanceKeyStrings = new ArrayList<String>();
					// Key strings come from the survey instance itself and then from each of its
					// answers, without duplicates; fields that do not resolve every profile key
					// add nothing.
					String profileInstanceIDString = extractParameterKeysString(profile, surveyInstance, "businessKey", "businessData");
					if (StringUtils.isNotBlank(profileInstanceIDString))
						profileInstanceKeyStrings.add(profileInstanceIDString);
					
					for (Answer answer : Answer.getDataSetInstance().query().equals(Answer.FK().surveyInstance().ID(), surveyInstance.getId().toString()).asList()) {
						profileInstanceIDString = extractParameterKeysString(profile, answer, "businessKey", "businessData");
						if (StringUtils.isNotBlank(profileInstanceIDString) && !profileInstanceKeyStrings.contains(profileInstanceIDString))
							profileInstanceKeyStrings.add(profileInstanceIDString);
					}
					if (!profileInstanceKeyStrings.isEmpty()) {
						List<Long> profileInstanceIDs = new ArrayList<Long>();
						// The collected key strings are joined into one comma-separated value for
						// the in filter.
						String profileInstanceKeyStringsInFilterString = CollectionUtils.listToCommaSeparatedString(profileInstanceKeyStrings);
						
						List<String> duplicateParameterKeyFinder = new ArrayList<String>();
	
						// several profile instances may share the same parameter list; only the first one is used
						for (ProfileInstance profileInstance : ProfileInstance.getDataSetInstance().query()
								.equals(ProfileInstance.FK().accountProfile().account().ID(), accountID.toString())
								.equals(ProfileInstance.FK().accountProfile().PROFILECLASSID(), profileClassID)
								.in("parameterList", profileInstanceKeyStringsInFilterString)
								.sortBy("id")
								.asList()
								) {
							
							// Sorted by ID, so when several profile instances share a parameter
							// list, the lowest ID is the one linked.
							if (!duplicateParameterKeyFinder.contains(profileInstance.getParameterList())) {
								duplicateParameterKeyFinder.add(profileInstance.getParameterList());
								forceBindToSurveyInstance = false;
								profileInstanceIDs.add(profileInstance.getId());
								// Removing the matched string leaves in the list only the keys
								// with no profile instance, and those are created below.
								profileInstanceKeyStrings.remove(profileInstance.getParameterList());
								
								Query<SurveyRevisorInstance> surveyRevisorInstanceQuery = SurveyRevisorInstance.getDataSetInstance().query(); 
								surveyRevisorInstanceQuery.equals(SurveyRevisorInstance.FK().surveyRevisor().ID(), surveyRevisor.getId().toString());
								surveyRevisorInstanceQuery.equals(SurveyRevisorInstance.FK().profileInstanceByRevisorProfileInstanceId().ID(), profileInstance.getId().toString());
								
								surveyRevisorInstance = surveyRevisorInstanceQuery.singleValue();
								if (surveyRevisorInstance==null) {
									surveyRevisorInstance = new SurveyRevisorInstance();
									surveyRevisorInstance.setSurveyRevisor(surveyRevisor);
									surveyRevisorInstance.setProfileInstanceByRevisorProfileInstanceId(profileInstance);
									surveyRevisorInstance.setState(SurveyRevisionState.PENDING.getId());
									surveyRevisorInstance.setStateDate(new Date());
									surveyRevisorInstance = SurveyRevisorInstance.getDataSetInstance().insert(surveyRevisorInstance);
									forceBindToSurveyInstance = true;
								}
								bindIfMissing(surveyInstance, surveyRevisorInstance, forceBindToSurveyInstance);
							}
						}
						
						/*
						 * create the profile instances for the keys that have none yet
						 */
						for (String profileKeyString : profileInstanceKeyStrings) {
							// The new profile instance is stored under the revisor's account
							// profile with the key string as its parameter list.
							ProfileInstance profileInstance = new ProfileInstance();
							profileInstance.setAccountProfileProxyFromId(surveyRevisor.getAccountProfileId());
							profileInstance.setParameterList(profileKeyString);
							profileInstance = ProfileInstance.getDataSetInstance().insert(profileInstance);
							profileInstanceIDs.add(profileInstance.getId());
							
							surveyRevisorInstance = new SurveyRevisorInstance();
							surveyRevisorInstance.setSurveyRevisor(surveyRevisor);
							surveyRevisorInstance.setProfileInstanceByRevisorProfileInstanceId(profileInstance);
							surveyRevisorInstance.setState(SurveyRevisionState.PENDING.getId());
							surveyRevisorInstance.setStateDate(new Date());
							surveyRevisorInstance = SurveyRevisorInstance.getDataSetInstance().insert(surveyRevisorInstance);
							// The revisor instance was just created, so the link is inserted
							// directly without the existence check in bindIfMissing.
							SurveyInstanceRevisor surveyInstanceRevisor = new SurveyInstanceRevisor();
							surveyInstanceRevisor.setSurveyInstance(surveyInstance);
							surveyInstanceRevisor.setSurveyRevisorInstance(surveyRevisorInstance);
							surveyInstanceRevisor.setState(SurveyInstanceRevisionState.PENDING.getId());
							surveyInstanceRevisor.setStateDate(new Date());
							surveyInstanceRevisor = SurveyInstanceRevisor.getDataSetInstance().insert(surveyInstanceRevisor);
						}
					}
				}
			}
		}
	}
	
    
	@FlowAction(
			name = "updateSurvey",
			description = "Update a survey",
			conditionRule = "comQuestRules.canUpdateSurvey"
			)
	public FlowActionResult<Survey> updateSurvey(@Named(value = "survey") Survey survey) throws DataSetException {
		Survey oldSurvey = getComQuestService().getSurveyDataSet().get(survey.getId().toString());
		getComQuestService().getSurveyDataSet().refresh(oldSurvey);
		survey = getComQuestService().getSurveyDataSet().update(survey);
		return new FlowActionResult<Survey>(FlowActionResults.SUCCESS, survey);
	}
	
    @FlowAction(
            name = "updateSurveyInstance",
            description = "Update a survey instance",
            conditionRule = "comQuestRules.canUpdateSurveyInstance"
    	)
	public FlowActionResult<SurveyInstance> updateSurveyInstance(@Named(value = "surveyInstance") SurveyInstance surveyInstance) throws DataSetException, MissingContextException, RuleGroupException, ParseException, DefinitionClassNotAnnotated, SQLException, PropertyVetoException, DocumentRepositoryException, IdentityManagerException, InternalFrameworkException, CryptoException, UnsupportedEncodingException {
		// The stored copy is loaded and refreshed before the update so that its state can be
		// compared with the new one. Same state sends the saved notification; a change to CLOSED
		// sends the closed notification; any other change sends neither. For example FILLED to
		// CLOSED is closed, FILLED to FILLED is saved, and IN_PROGRESS to CANCELED sends nothing.
		SurveyInstance oldSurveyInstance = getComQuestService().getSurveyInstanceDataSet().get(surveyInstance.getId().toString());
		getComQuestService().getSurveyInstanceDataSet().refresh(oldSurveyInstance);
		surveyInstance = getComQuestService().getSurveyInstanceDataSet().update(surveyInstance);
		
		if (oldSurveyInstance.getSurveyState().getId().equals(surveyInstance.getSurveyState().getId())) {
			SurveyStateChangeNotifier.notifySurveyInstanceSaved(surveyInstance);
		} else if (surveyInstance.getSurveyState().getId().equals(SurveyStates.CLOSED.getId())) {
			SurveyStateChangeNotifier.notifySurveyInstanceClosed(surveyInstance);
		}

		return new FlowActionResult<SurveyInstance>(FlowActionResults.SUCCESS, surveyInstance);
	}
	
	@FlowAction(
			name = "updateSurveyMailing",
			description = "Updates a survey mailing"
			)
	public FlowActionResult<SurveyMailing> updateSurveyMailing(@Named(value = "surveyMailing") SurveyMailing surveyMailing) throws DataSetException {
		// As in createSurveyMailing, the updated mailing is read again with its survey and target
		// joined.
		surveyMailing  = getComQuestService().getSurveyMailingDataSet().update(surveyMailing);
        surveyMailing = (SurveyMailing)getComQuestService().getSurveyMailingDataSet().query().equals("id", surveyMailing.getId().toString())
        		.addJoin(SurveyMailing.FK().survey(), JoinType.NORMAL)
        		.addJoin(SurveyMailing.FK().survey().target(), JoinType.NORMAL).singleValue();
        return new FlowActionResult<SurveyMailing>(FlowActionResults.SUCCESS, surveyMailing);
	}
	
}
