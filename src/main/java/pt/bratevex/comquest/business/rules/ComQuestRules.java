/*
 * Business rules for surveys, registered under one rule group: boolean evaluations decide which
 * actions a survey, survey instance or revision may take, and execution rules load, count, copy
 * and validate survey data. Copying goes from form to pages, questions, child questions and
 * dependencies, and from targets to filters and generators, with maps from source IDs to their
 * copies linking the steps. Totals and statistics come from native Oracle SQL or HQL run on the
 * session from ComQuestFactory. Methods that open a transaction commit it only when they opened
 * it, leaving any caller's transaction to the caller. A static synchronized list of form IDs whose
 * dependency rules passed lets later validations skip them until invalidateFormRulesValidation
 * clears it.
 */
package pt.bratevex.comquest.business.rules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.StatelessSession;

import pt.bratevex.comquest.business.api.ComQuestAPI;
import pt.bratevex.comquest.business.api.exceptions.CannotAccessSurvey;
import pt.bratevex.comquest.business.api.exceptions.ComQuestException;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.exceptions.SurveyDoesNotExist;
import pt.bratevex.comquest.business.api.exceptions.SurveyReportDoesNotExist;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.presentation.taglibs.objects.AutoNumberType;
import pt.bratevex.comquest.business.presentation.taglibs.objects.CustomFormAutoNumberController;
import pt.bratevex.comquest.business.presentation.taglibs.objects.SurveyAnswers;
import pt.bratevex.comquest.business.utils.ComQuestUtils;
import pt.bratevex.comquest.business.utils.SurveyInstanceRevisionState;
import pt.bratevex.comquest.business.utils.SurveyMailingInstanceState;
import pt.bratevex.comquest.business.utils.SurveyRevisionState;
import pt.bratevex.comquest.business.utils.SurveyStates;
import pt.bratevex.comquest.business.utils.SurveyType;
import pt.bratevex.comquest.model.ComQuestFactory;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Account;
import pt.bratevex.comquest.model.data.AccountProfile;
import pt.bratevex.comquest.model.data.Answer;
import pt.bratevex.comquest.model.data.Form;
import pt.bratevex.comquest.model.data.Lov;
import pt.bratevex.comquest.model.data.LovEntry;
import pt.bratevex.comquest.model.data.LovFieldAttributes;
import pt.bratevex.comquest.model.data.ProfileInstance;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.comquest.model.data.QuestionDepQuestion;
import pt.bratevex.comquest.model.data.QuestionDependency;
import pt.bratevex.comquest.model.data.QuestionPage;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyGeneratorQuestion;
import pt.bratevex.comquest.model.data.SurveyGroup;
import pt.bratevex.comquest.model.data.SurveyInstance;
import pt.bratevex.comquest.model.data.SurveyInstanceRevisor;
import pt.bratevex.comquest.model.data.SurveyMailing;
import pt.bratevex.comquest.model.data.SurveyMailingInstance;
import pt.bratevex.comquest.model.data.SurveyReport;
import pt.bratevex.comquest.model.data.SurveyReportInstance;
import pt.bratevex.comquest.model.data.SurveyRevisorInstance;
import pt.bratevex.comquest.model.data.Target;
import pt.bratevex.comquest.model.data.TargetFilter;
import pt.bratevex.comquest.model.data.TargetGenerator;
import pt.bratevex.comquest.model.data.TargetList;
import pt.bratevex.comquest.model.data.TargetListPerson;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.annotations.comquest.users.BackOfficeUserComQuest;
import pt.bratevex.dif.exception.InternalFrameworkException;
import pt.bratevex.dif.exception.security.IdentityManagerException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.CollectorListProcessor;
import pt.bratevex.dif.model.dataset.ConditionOperator;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.FilterExtendedSQL;
import pt.bratevex.dif.model.dataset.FilterSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.ListDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.model.sql.GenericBeanAttributes;
import pt.bratevex.dif.model.sql.SQLDataSet;
import pt.bratevex.dif.model.sql.SQLDialect;
import pt.bratevex.dif.rules.IRulesManager;
import pt.bratevex.dif.rules.annotations.RuleEvaluation;
import pt.bratevex.dif.rules.annotations.RuleExecution;
import pt.bratevex.dif.rules.annotations.RuleGroup;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;
import pt.bratevex.dif.rules.objects.rules.AbstractRuleGroup;
import pt.bratevex.dif.rules.objects.rules.RuleResult;
import pt.bratevex.dif.startup.DIFGeneralConfigurationParameters;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.common.CollectionUtils;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.NumericUtils;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.inspection.Named;

 /**
 * Business Rules Activity Class ComQuestRules for the Rules Group
 * 
 */
@RuleGroup(
         name = "ComQuestRules"
		)
public abstract class ComQuestRules extends AbstractRuleGroup {
  
	/**
	 * Shared by every instance and thread of the rule group: holds IDs of forms whose dependency
	 * validation found no problem, so validateFormRules returns an empty result for them without
	 * querying again. Only invalidateFormRulesValidation empties it; editing a form's rules does
	 * not remove its ID from here.
	 */
	private static List<Long> formsThatHavePassedRuleValidationWithSuccess = Collections.synchronizedList(new ArrayList<Long>());
	/**
	 * Resolved once, when the class loads, from the IoC registry; getInstance depends on it to
	 * hand out the rule group instance.
	 */
	private static IRulesManager ruleManager = (IRulesManager) DIFIoCRegistry.getRegistry().getImplementation(IRulesManager.class); 
	/**
	 * Cached service; getComQuestService fills it on first use.
	 */
	private IComQuestService comQuestService;
	
	/**
	 * The class is abstract, so callers obtain the working instance from the rule manager rather
	 * than constructing one; the manager can throw when no rule context is available.
	 */
	public static ComQuestRules getInstance() throws MissingContextException, RuleGroupException {
		return (ComQuestRules)ruleManager.getRuleGroupInstance(ComQuestRules.class);
	}
	
	/**
	 * Forgets the forms that passed the rule validation, so each one is validated again.
	 */
	public static void invalidateFormRulesValidation() {
		// Once emptied, the next validateFormRules call for any form runs the full dependency
		// check again and caches the form only if it then passes.
		formsThatHavePassedRuleValidationWithSuccess.clear();
	}
	
	/**
	 * This will validate if the survey can be cancelled
	 * 
	 * @param survey
	 * @return 
	 */
	@RuleEvaluation(name="canCancelSurvey", description="TODO")
	public Boolean canCancelSurvey(@Named("survey") Survey survey) {
		// Accepts any survey, null included: the argument is not inspected.
		return true;
	}
	
	/**
	 * This will validate if the survey can be cancelled
	 * 
	 * @param surveyID
	 * @return 
	 * @throws DataSetException
	 */
	@RuleEvaluation(name="canCancelSurveyById", description="TODO")
	public Boolean canCancelSurveyById(@Named("surveyID") Long surveyID) throws DataSetException {
		// Loads the survey by its ID string and applies canCancelSurvey to it; surveyID must not
		// be null, as toString is called on it.
		return canCancelSurvey(getComQuestService().getSurveyDataSet().get(surveyID.toString()));
	}
	
	/**
	 * This will validate if the survey can be closed
	 * 
	 * @param survey
	 * @return 
	 */
	@RuleEvaluation(name="canCloseSurvey", description="TODO")
	public Boolean canCloseSurvey(@Named("survey") Survey survey) {
		// Accepts any survey, null included: the argument is not inspected.
		return true;
	}
	
	/**
	 * This will validate if the survey can be closed
	 * 
	 * @param surveyID
	 * @return 
	 * @throws DataSetException
	 */
	@RuleEvaluation(name="canCloseSurveyById", description="TODO")
	public Boolean canCloseSurveyById(@Named("surveyID") Long surveyID) throws DataSetException {
		// Loads the survey by its ID string and applies canCloseSurvey; surveyID must not be null.
		return canCloseSurvey(getComQuestService().getSurveyDataSet().get(surveyID.toString()));
	}
	
	/**
	 * Will validate if the current survey can be filled. It can if the survey is in the data interval and active
	 * 
	 * @param survey
	 * @return 
	 */
	@RuleEvaluation(name="canFillSurvey", description="Will validate if the current survey can be filled. It can if the survey is in the data interval and active")
	public Boolean canFillSurvey(@Named("survey") Survey survey) {
		// The null test comes first so the getters are never reached for a null survey. The active
		// flag is compared with the character 'Y', and the date check drops the time part: a
		// survey whose end date is today at 09:00 can still be filled at 18:00, because both sides
		// become midnight of the same day.
		return survey != null && survey.getIsActive().equals('Y') && isDateInIntervalIgnoreTime(new Date(), survey.getStartDate(), survey.getEndDate());
	}
	
	/**
	 * Will validate if the current survey instance can be filled. It can if the survey is PENDING or IN_PROGRESS, in the data interval and active
	 * 
	 * @param surveyInstance
	 * @return 
	 */
	@RuleEvaluation(name="canFillSurveyInstance", description="Will validate if the current survey instance can be filled. It can if the survey is PENDING or IN_PROGRESS, in the data interval and active")
	public Boolean canFillSurveyInstance(@Named("surveyInstance") SurveyInstance surveyInstance) {
		// Besides the fillable survey, the instance's state ID must be PENDING, IN_PROGRESS or
		// REOPENED; any other state, such as a completed one, makes the result false even inside
		// the survey's dates.
		return surveyInstance != null && canFillSurvey(surveyInstance.getSurvey()) && 
				(SurveyStates.PENDING.getId().equals(surveyInstance.getSurveyState().getId()) ||
				 SurveyStates.IN_PROGRESS.getId().equals(surveyInstance.getSurveyState().getId()) ||
				 SurveyStates.REOPENED.getId().equals(surveyInstance.getSurveyState().getId()));
	}
	
	/**
	 * 
	 * @param survey
	 * @return
	 * @throws DataSetException
	 */
	@RuleEvaluation(name="canGenerateSurveyInstances", description="If we can generate the survey's instances. This means that there the survey has no configurations errors (invalid rules)")
	public Boolean canGenerateSurveyInstances(@Named("survey") Survey survey) throws DataSetException {
		// True only when validateSurveyRules finds no dependency problem in the survey's form. The
		// default language affects only the wording of problem messages, never whether the map is
		// empty; a form already cached as valid answers true without a query.
		return validateSurveyRules(survey, DIFGeneralConfigurationParameters.getInstance().getDefaultLanguage()).isEmpty();
	}
	
	/**
	 * This will validate if the survey instance can be excluded
	 * 
	 * @param surveyInstanceRevisor
	 * @return 
	 */
	@RuleEvaluation(name="canSurveyInstanceRevisionExclude", description="Can exclude a Survey Instance (as part of the survey revision)")
	public Boolean canSurveyInstanceRevisionExclude(@Named("surveyInstanceRevisor") SurveyInstanceRevisor surveyInstanceRevisor) throws DataSetException {
		// Two conditions must hold: the revision as a whole (the revisor instance) is still
		// PENDING or REOPENED, and this instance's own revision state is PENDING, ACCEPTED or
		// REEVALUATE, so an instance already EXCLUDED cannot be excluded again.
		return (SurveyRevisionState.PENDING.is(surveyInstanceRevisor.getSurveyRevisorInstance()) || SurveyRevisionState.REOPENED.is(surveyInstanceRevisor.getSurveyRevisorInstance())) &&
			   (SurveyInstanceRevisionState.PENDING.is(surveyInstanceRevisor) ||
				SurveyInstanceRevisionState.ACCEPTED.is(surveyInstanceRevisor) ||
				SurveyInstanceRevisionState.REEVALUATE.is(surveyInstanceRevisor));
	}
	
	/**
	 * This will validate if the survey instance can be included
	 * 
	 * @param surveyInstanceRevisor
	 * @return 
	 */
	@RuleEvaluation(name="canSurveyInstanceRevisionInclude", description="Can include a Survey Instance (as part of the survey revision)")
	public Boolean canSurveyInstanceRevisionInclude(@Named("surveyInstanceRevisor") SurveyInstanceRevisor surveyInstanceRevisor) throws DataSetException {
		// The revision must be PENDING or REOPENED, and the instance must be PENDING, EXCLUDED or
		// REEVALUATE, so an instance already ACCEPTED cannot be included again.
		return (SurveyRevisionState.PENDING.is(surveyInstanceRevisor.getSurveyRevisorInstance()) || SurveyRevisionState.REOPENED.is(surveyInstanceRevisor.getSurveyRevisorInstance())) &&
			   (SurveyInstanceRevisionState.PENDING.is(surveyInstanceRevisor) ||
				SurveyInstanceRevisionState.EXCLUDED.is(surveyInstanceRevisor) ||
				SurveyInstanceRevisionState.REEVALUATE.is(surveyInstanceRevisor));
	}
	
	/**
	 * This will validate if the survey instance revision can be invalidated
	 * 
	 * @param surveyInstanceRevisor
	 * @return 
	 */
	@RuleEvaluation(name="canSurveyInstanceRevisionInvalidate", description="Can invalidate a Survey Instance revision")
	public Boolean canSurveyInstanceRevisionInvalidate(@Named("surveyInstanceRevisor") SurveyInstanceRevisor surveyInstanceRevisor) throws DataSetException {
		// Allowed while the revision is PENDING, REVIEWED or REOPENED, and only for an instance
		// that already holds a decision, EXCLUDED or ACCEPTED; PENDING and REEVALUATE instances
		// have nothing to invalidate.
		return (SurveyRevisionState.PENDING.is(surveyInstanceRevisor.getSurveyRevisorInstance()) ||
				SurveyRevisionState.REVIEWED.is(surveyInstanceRevisor.getSurveyRevisorInstance()) ||
				SurveyRevisionState.REOPENED.is(surveyInstanceRevisor.getSurveyRevisorInstance())) &&
			   (SurveyInstanceRevisionState.EXCLUDED.is(surveyInstanceRevisor) ||
				SurveyInstanceRevisionState.ACCEPTED.is(surveyInstanceRevisor));
	}
	
	/**
	 * This will validate if the survey instance revision can be validated
	 * 
	 * @param surveyInstanceRevisor
	 * @return 
	 */
	@RuleEvaluation(name="canSurveyInstanceRevisionValidate", description="Can validate a Survey Instance revision")
	public Boolean canSurveyInstanceRevisionValidate(@Named("surveyInstanceRevisor") SurveyInstanceRevisor surveyInstanceRevisor) throws DataSetException {
		// Allowed while the revision is PENDING, REVIEWED or REOPENED, and only for instances
		// already marked EXCLUDED or ACCEPTED.
		return (SurveyRevisionState.PENDING.is(surveyInstanceRevisor.getSurveyRevisorInstance()) ||
				SurveyRevisionState.REVIEWED.is(surveyInstanceRevisor.getSurveyRevisorInstance()) ||
				SurveyRevisionState.REOPENED.is(surveyInstanceRevisor.getSurveyRevisorInstance())) &&
				(SurveyInstanceRevisionState.EXCLUDED.is(surveyInstanceRevisor) ||
				SurveyInstanceRevisionState.ACCEPTED.is(surveyInstanceRevisor));
	}
	
	/**
	 * 
	 * @param revisorInstance
	 * @param comments
	 * @param language
	 * @return
	 */
	@RuleEvaluation(name="canSurveyRevisionInvalidateReview", description="Can invalidate a previously submitted review with all surveys to include previously selected")
	public Boolean canSurveyRevisionInvalidateReview(@Named("revisorInstance") SurveyRevisorInstance revisorInstance, @Named("comments") String comments, @Named("language") String language) {
		// Decided solely by the revisor instance's state: true when it is REVIEWED or VALIDATED;
		// comments and language do not affect the result.
		return SurveyRevisionState.REVIEWED.is(revisorInstance) || SurveyRevisionState.VALIDATED.is(revisorInstance);
	}
	
	/**
	 * 
	 * @param revisorInstance
	 * @param language
	 * @return
	 */
	@RuleEvaluation(name="canSurveyRevisionSubmitReview", description="Can submit a review with all surveys to include previously selected")
	public Boolean canSurveyRevisionSubmitReview(@Named("revisorInstance") SurveyRevisorInstance revisorInstance, @Named("language") String language) {
		// A review can be submitted only while the revision is PENDING or REOPENED; language does
		// not affect the result.
		return SurveyRevisionState.PENDING.is(revisorInstance) || SurveyRevisionState.REOPENED.is(revisorInstance);
	}
	
	/**
	 * 
	 * @param revisorInstance
	 * @param language
	 * @return
	 */
	@RuleEvaluation(name="canSurveyRevisionValidateReview", description="Can validate a previously submitted review with all surveys to include previously selected")
	public Boolean canSurveyRevisionValidateReview(@Named("revisorInstance") SurveyRevisorInstance revisorInstance, @Named("language") String language) {
		// Only a REVIEWED revision can be validated; language does not affect the result.
		return SurveyRevisionState.REVIEWED.is(revisorInstance);
	}
	
	/**
	 * This will validate if the survey can be updated
	 * 
	 * @param survey
	 * @return 
	 */
	@RuleEvaluation(name="canUpdateSurvey", description="TODO")
	public Boolean canUpdateSurvey(@Named("survey") Survey survey) {
		// Accepts any survey, null included: the argument is not inspected.
		return true;
	}
	
	/**
	 * This will validate if the survey instance can be updated
	 * 
	 * @param surveyInstance
	 * @return 
	 */
	@RuleEvaluation(name="canUpdateSurveyInstance", description="TODO")
	public Boolean canUpdateSurveyInstance(@Named("surveyInstance") SurveyInstance surveyInstance) {
		// Accepts any survey instance, null included: the argument is not inspected.
		return true;
	}
	
	/**
	 * Erases the stored auto-number results of a form, pages first and then the questions on those
	 * pages, with two HQL bulk updates; generateFormStaticNumbers fills them again. A null formID
	 * does nothing. openTransaction reports whether a transaction was already active, which
	 * decides who commits.
	 */
	public void clearFormStaticNumbers(Long formID) throws DataSetException {
		if (formID != null) {
			boolean wasActive = ComQuestFactory.openTransaction();
			
			Session session = ComQuestFactory.getSession();
			
			// Entity and property names come from the class simple name and the FK path helpers,
			// so the statement follows the mapped model; the form ID is bound as a named parameter
			// rather than concatenated.
			String sql = 	"update " + 
							QuestionPage.class.getSimpleName() + 
							" set " +
							"autoNumberResult" + " = null where " +
							QuestionPage.FK().form().ID() + " = :formID";
			
			session.createQuery(sql).setLong("formID", formID).executeUpdate();
			
			// Questions hold only a reference to their page, so they are matched through a
			// subquery over the pages of the form.
			sql = 	"update " + 
					Question.class.getSimpleName() + 
					" set " +
					"autoNumberResult" + " = null where " +
					Question.FK().questionPage().ID() + " in (select " + 
					"id" + " from " +
					QuestionPage.class.getSimpleName() + 
					" where " +
					QuestionPage.FK().form().ID() + " = :formID)";
			
			session.createQuery(sql).setLong("formID", formID).executeUpdate();

			// Commits only a transaction opened by this call; inside a caller's transaction the
			// updates stay uncommitted until the caller finishes.
			if(!wasActive)
				session.getTransaction().commit();
		}
	}
	
	/**
	 * Builds a new report for the given survey with the source's settings. hasBeenGenerated is
	 * forced to 'N' so the copy counts as never generated. With addCopySuffix, the title "Sales"
	 * becomes "Sales (x)", where x is the localized copySuffix message for the language.
	 */
	public SurveyReport copyReport(SurveyReport sourceReport,
			Survey survey,
			boolean useSameTarget,
			boolean addCopySuffix,
			String language) throws DataSetException {
		
		SurveyReport newReport = new SurveyReport();
		
		newReport.setSurvey(survey);
		newReport.setTitle(sourceReport.getTitle() + (addCopySuffix ? " (" + ComQuestUtils.getComQuestApplicationMessages(language).get("copySuffix") + ")" : ""));
		newReport.setTemplatePath(sourceReport.getTemplatePath());
		newReport.setWhenToGenerate(sourceReport.getWhenToGenerate());
		newReport.setScheduledDate(sourceReport.getScheduledDate());
		newReport.setIsNotifyUsers(sourceReport.getIsNotifyUsers());
		newReport.setEmailTitle(sourceReport.getEmailTitle());
		newReport.setEmailBody(sourceReport.getEmailBody());
		newReport.setEmailField(sourceReport.getEmailField());
		newReport.setIsActive(sourceReport.getIsActive());
		newReport.setHasBeenGenerated('N');
		newReport.setIsStatic(sourceReport.getIsStatic());
		newReport.setTemplateParameters(sourceReport.getTemplateParameters());
		newReport.setOutputFormat(sourceReport.getOutputFormat());
		newReport.setIsGlobal(sourceReport.getIsGlobal());
		newReport.setIsAttachFile(sourceReport.getIsAttachFile());
		
		// Three cases: no source target, the copy is inserted without one; useSameTarget, both
		// reports point at the same Target row; otherwise the report is inserted first, then
		// duplicateTarget copies the target, its filters and the generators bound to the source
		// report and points the new report at that copy.
		if (sourceReport.getTarget() != null) {
			if (useSameTarget) {
				newReport.setTarget(sourceReport.getTarget());
			} else {
				// The insert must come first: duplicateTarget updates the destination report and
				// creates generators that reference it, which needs a persisted report with an ID.
				newReport = getComQuestService().getSurveyReportDataSet().insert(newReport);
				newReport.setTarget(duplicateTarget(sourceReport, newReport));
				return newReport;
			}
		}
		
		return getComQuestService().getSurveyReportDataSet().insert(newReport);
	}
	
	/**
	 * 
	 * @param surveyMailing
	 * @param surveyInstance
	 * @param session
	 * @return
	 * @throws DataSetException
	 */
	public SurveyMailingInstance createMailingInstanance(SurveyMailing surveyMailing, 
														 SurveyInstance surveyInstance,
														 StatelessSession session) throws DataSetException {
		// The survey is reloaded by ID to read its type. For a composite survey a mailing instance
		// is created only if the same profile instance has instances of surveys whose parent
		// survey is this one; otherwise nothing is created and null is returned, so callers must
		// allow a null result.
		Survey survey = getComQuestService().getSurveyDataSet().get(surveyInstance.getSurvey().getId());
		boolean generateMailingInstance = true; 
		if(SurveyType.COMPOSITE.equals(survey.getSurveyType())) {

			// The count runs through SurveyInstance.survey.survey, that is, the parent of each
			// instance's survey, restricted to the given instance's profile instance.
			long totalChildInstances = getComQuestService().getSurveyInstanceDataSet().query()
					.equals(SurveyInstance.FK().survey().survey().ID(), survey.getId().toString())
					.equals(SurveyInstance.FK().profileInstance().ID(), surveyInstance.getProfileInstance().getId().toString())
					.count();
			generateMailingInstance = totalChildInstances > 0;
		}
		
		// Composite surveys only get a mailing instance when they have child instances
		if (generateMailingInstance) {
			SurveyMailingInstance surveyMailingInstance = new SurveyMailingInstance();
			
			surveyMailingInstance.setSurveyMailing(surveyMailing);
			surveyMailingInstance.setSurveyInstance(surveyInstance);
			// Every new mailing instance starts in the PENDING mailing state.
			surveyMailingInstance.setState(SurveyMailingInstanceState.PENDING.getId());
			
			// With a stateless session the row is inserted directly and read back by its generated
			// ID, with no first-level cache involved; without one, the regular dataset insert is
			// used.
			if (session != null) {
				Serializable newID = session.insert(surveyMailingInstance);
				return (SurveyMailingInstance)session.get(SurveyMailingInstance.class, newID);
			} else {
				return getComQuestService().getSurveyMailingInstanceDataSet().insert(surveyMailingInstance);
			}
		}
		return null;
	}
	
	/**
	 * 
	 * @param surveyMailing
	 * @param surveyInstance
	 * @return
	 * @throws DataSetException
	 */
	public SurveyMailingInstance createMailingInstanance(SurveyMailing surveyMailing, 
			 											 SurveyInstance surveyInstance) throws DataSetException {
		// Same as the three-argument form, with no stateless session, so the dataset insert path
		// is taken.
		return createMailingInstanance(surveyMailing, surveyInstance, null);
	}
	
	/**
	 * Creates a duplicate of an existing form
	 * 
	 * @param sourceFormID
	 * @param questionEquivMap
	 * @return 
	 */
	@RuleExecution(name="duplicateForm", description="Creates a duplicate of an existing form")
	public Form duplicateForm(@Named("sourceFormID") Long sourceFormID,
			@Named("questionEquivMap") Map<Long, Question> questionEquivMap) throws DataSetException {
		// Loads the source form in one query with pages, questions, dependencies, their question
		// links, LOVs and parent questions joined, so the copying loops below read a loaded graph.
		// When no form matches, null is returned and nothing is written.
		Query<Form> query = getComQuestService().getFormDataSet().query();
		query.addJoin(Form.FK().questionPages(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().questionDependencies(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().questionDependencies().questionDepQuestions(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().lov(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().question(), JoinType.LEFT_OUTER_JOIN);
		query.equals("id", sourceFormID.toString());
		
		Form sourceForm = query.singleValue();
		Form newForm = null;
		
		if (sourceForm != null) {
			// Only form-level presentation and numbering settings are copied; the new form is
			// inserted before any page because pages must reference a persisted form.
			newForm = new Form();
			newForm.setTitle(sourceForm.getTitle());
			newForm.setPageMode(sourceForm.getPageMode());
			newForm.setAutoNumber(sourceForm.isAutoNumber());	
			newForm.setAutoNumberType(sourceForm.getAutoNumberType());
			newForm.setAutoNumberTemplate(sourceForm.getAutoNumberTemplate());
			newForm.setAutoNumberDynamic(sourceForm.isAutoNumberDynamic());
			
			
			//persiste ou novo form
			newForm = getComQuestService().getFormDataSet().insert(newForm);
			
			// All three maps are keyed by source IDs; newQuestionsByOldID resolves parent
			// questions and dependency targets to their copies in the later passes, and its
			// contents are what the caller receives through questionEquivMap.
			Map<Long, QuestionPage> newPagesByOldID = new HashMap<Long, QuestionPage>();
			Map<Long, Question> oldQuestionsByOldID = new HashMap<Long, Question>();
			Map<Long, Question> newQuestionsByOldID = new HashMap<Long, Question>();
			
			//copia as paginas
			for (QuestionPage page : sourceForm.getQuestionPages()) {
				QuestionPage newPage = new QuestionPage();
				newPage.setForm(newForm);
				newPage.setTitle(page.getTitle());
				newPage.setDescription(page.getDescription());
				newPage.setPosition(page.getPosition());
				newPage.setAutoNumber(page.isAutoNumber());	
				newPage.setAutoNumberIndentQuestions(page.isAutoNumberIndentQuestions());
				newPage.setAutoNumberType(page.getAutoNumberType());
				// The stored page number result is copied as is, so the copy shows the same static
				// numbers without running generateFormStaticNumbers.
				newPage.setAutoNumberResult(page.getAutoNumberResult());
				
				
				newPage = getComQuestService().getQuestionPageDataSet().insert(newPage);
				
				newPagesByOldID.put(page.getId(), newPage);
				
				for (Question question : page.getQuestions()) {
					Question newQuestion = new Question();
					
					newQuestion.setQuestionPage(newPage);
					newQuestion.setAutoFillExpression(question.getAutoFillExpression());
					newQuestion.setDescription(question.getDescription());
					newQuestion.setHelp(question.getHelp());
					newQuestion.setIsActive(question.getIsActive());
					newQuestion.setIsMandatory(question.getIsMandatory());
					newQuestion.setBusinessUid(question.getBusinessUid());
					newQuestion.setIsReadonly(question.getIsReadonly());
					newQuestion.setPosition(question.getPosition());
					newQuestion.setTip(question.getTip());
					newQuestion.setTitle(question.getTitle());
					newQuestion.setType(question.getType());
					newQuestion.setTypeConfig(question.getTypeConfig());
					// The LOV is shared with the source question, not duplicated.
					newQuestion.setLov(question.getLov());
					newQuestion.setLovClassId(question.getLovClassId());
					newQuestion.setIsValidateResponse(question.getIsValidateResponse());
					newQuestion.setAutoNumber(question.isAutoNumber());	
					newQuestion.setAutoNumberIndentNext(question.isAutoNumberIndentNext());
					newQuestion.setAutoNumberUnIndentNext(question.isAutoNumberUnIndentNext());
					newQuestion.setAutoNumberIndentQuestions(question.isAutoNumberIndentQuestions());
					newQuestion.setAutoNumberReset(question.isAutoNumberReset());
					newQuestion.setAutoNumberResetTo(question.getAutoNumberResetTo());
					newQuestion.setAutoNumberType(question.getAutoNumberType());
					newQuestion.setAutoNumberShowParent(question.isAutoNumberShowParent());
					newQuestion.setAutoNumberUnindentLevels(question.getAutoNumberUnindentLevels());
					// Copying autoNumberResult keeps the source's computed question number on the
					// copy.
					newQuestion.setAutoNumberResult(question.getAutoNumberResult());
					newQuestion.setStyle(question.getStyle());

					// A child question cannot be inserted yet: its parent's copy may not exist,
					// because pages and questions are walked in collection order. Children are
					// kept in the map unsaved and inserted in the second pass.
					if (question.getQuestion() == null) {
						newQuestion = getComQuestService().getQuestionDataSet().insert(newQuestion);
					}
					
					// Both maps get an entry for every question, inserted or not, so later lookups
					// by source ID find every copy.
					oldQuestionsByOldID.put(question.getId(), question);
					newQuestionsByOldID.put(question.getId(), newQuestion);
				}
			}
			
			//second run - gerir as qeustoes filhas
			for (QuestionPage page : sourceForm.getQuestionPages()) {
				for (Question question : page.getQuestions()) {
					if (question.getQuestion() != null) {
						Question newQuestion = newQuestionsByOldID.get(question.getId());
						newQuestion.setQuestion(newQuestionsByOldID.get(question.getQuestion().getId()));
						
						newQuestion = getComQuestService().getQuestionDataSet().insert(newQuestion);
						newQuestionsByOldID.put(question.getId(), newQuestion);
					}
				}
			}
			
			
			//copia dependencias
			for (QuestionPage page : sourceForm.getQuestionPages()) {
				for (Question question : page.getQuestions()) {
					for (QuestionDependency dependency : question.getQuestionDependencies()) {
						QuestionDependency newDependency = new QuestionDependency();
						newDependency.setType(dependency.getType());
						newDependency.setAction(dependency.getAction());
						newDependency.setAnswerValue(dependency.getAnswerValue());
						newDependency.setQuestion(newQuestionsByOldID.get(question.getId()));

						// The dependency is inserted before its question links, which reference
						// it.
						newDependency = getComQuestService().getQuestionDependencyDataSet().insert(newDependency);
						
						for (QuestionDepQuestion depQuestion : dependency.getQuestionDepQuestions()) {
							QuestionDepQuestion newDepQuestion = new QuestionDepQuestion();
							newDepQuestion.setAnswerValue(depQuestion.getAnswerValue());
							newDepQuestion.setQuestionDependency(newDependency);
							newDepQuestion.setQuestion(newQuestionsByOldID.get(depQuestion.getQuestion().getId()));
							
							newDepQuestion = getComQuestService().getQuestionDepQuestionDataSet().insert(newDepQuestion);
						}
					}
				}

				// Gives the caller the mapping from source question ID to copied question, in the
				// same shape duplicateTarget(Survey, Survey, Map) uses to remap generator
				// questions; a null map is left alone.
				if (questionEquivMap != null && !newQuestionsByOldID.isEmpty()) {
					questionEquivMap.putAll(newQuestionsByOldID);
				}
			}
		}
		
		return newForm;
	}

	/**
	 * Creates a duplicate of an existing List of Values (LOV)
	 * 
	 * @param lovID
	 * @return 
	 */
	@RuleExecution(name="duplicateLOV", description="Creates a duplicate of an existing List of Values (LOV)")
	public Lov duplicateLOV(@Named("lovID") Long lovID) throws DataSetException {
		// Copies an LOV and all its entries under a new description. The source is loaded through
		// Lov.getInstance; when it is not found, null is returned and nothing is written.
		Lov sourceLov = Lov.getInstance(lovID);
		Lov newLov = null;
		
		if (sourceLov != null) {
			String newDescription = sourceLov.getDescription();
			
			// Keeps the description within the column's maximum size once " copy" (5 characters)
			// is added. With a maximum of 100, a 98-character description exceeds 95, so it is cut
			// to 92 characters plus "..." giving 95, then " copy" makes 100; a 95-character
			// description is kept whole and also ends at 100.
			if (newDescription.length() > LovFieldAttributes.description.getMaxSize().intValue() - 5) {
				newDescription = newDescription.substring(0, LovFieldAttributes.description.getMaxSize().intValue() - 8) + "...";
			}
			
			newDescription += " copy";
			
			newLov = new Lov();
			newLov.setDescription(newDescription);
			newLov.setAccount(sourceLov.getAccount());
			// The copy is always active, whatever the source's flag.
			newLov.setIsActive('Y');
			newLov = Lov.getDataSetInstance().insert(newLov);
			
			// Entries are read by the source LOV ID and copied with the same key and value,
			// attached to the new LOV.
			Query<LovEntry> entries = LovEntry.getDataSetInstance().query().equals(LovEntry.FK().lov().ID(), lovID.toString());
			
			for (LovEntry entry : entries.asList()) {
				LovEntry newEntry = new LovEntry();
				
				newEntry.setLov(newLov);
				newEntry.setKey(entry.getKey());
				newEntry.setValue(entry.getValue());
				
				LovEntry.getDataSetInstance().insert(newEntry);
			}
		}
		
		return newLov;
	}
	
	/**
	 * Duplicates a survey target with its associated question generators target filters
	 * 
	 * @param sourceSurvey
	 * @param destinationSurvey
	 * @param questionEquivMap - equivalence map between source form questions and destination form questions
	 * @return
	 * @throws DataSetException
	 */
	public Target duplicateTarget(Survey sourceSurvey, Survey destinationSurvey, Map<Long, Question> questionEquivMap) throws DataSetException {
		// Copies the survey's target and filters, points the destination survey at the copy and
		// saves it, then copies the target's generators. Without a source survey or source target
		// nothing is written and null is returned.
		if (sourceSurvey != null && sourceSurvey.getTarget() != null) {
			Target newTarget = duplicateTarget(sourceSurvey.getTarget());
			
			destinationSurvey.setTarget(newTarget);
			
			comQuestService.getSurveyDataSet().update(destinationSurvey);
			
			// A target can be reached from several surveys, so only generators attached to both
			// the source target and the source survey are copied.
			Query<TargetGenerator> generatorsToCopyQuery = getComQuestService().getTargetGeneratorDataSet().query()
					.equals(TargetGenerator.FK().target().ID(), sourceSurvey.getTarget().getId().toString()) //duplicate filters only for generators that belong to the duplicated survey
					.equals(TargetGenerator.FK().survey().ID(), sourceSurvey.getId().toString())
					.addJoin(TargetGenerator.FK().surveyGeneratorQuestions(), JoinType.LEFT_OUTER_JOIN);
			
			// The left join to generator questions returns one row per associated question;
			// distinct entities keep each generator once, so it is not copied several times.
			generatorsToCopyQuery.setDistinctEntities(true);
			
			for (TargetGenerator generator : generatorsToCopyQuery.asList()) {
				TargetGenerator newGenerator = new TargetGenerator();
				
				newGenerator.setTarget(newTarget);
				newGenerator.setGeneratorClassId(generator.getGeneratorClassId());
				newGenerator.setGeneratorPurpose(generator.getGeneratorPurpose());
				newGenerator.setParameterList(generator.getParameterList());
				newGenerator.setTitleTemplate(generator.getTitleTemplate());
				newGenerator.setSurvey(destinationSurvey);
				
				newGenerator = getComQuestService().getTargetGeneratorDataSet().insert(newGenerator);
				
				// An associated question is copied only when questionEquivMap maps its source
				// question to a copy; unmapped questions are dropped. The map must be non-null
				// whenever a copied generator has associated questions.
				for (SurveyGeneratorQuestion associatedQuestion : generator.getSurveyGeneratorQuestions()) {
					if (questionEquivMap.containsKey(associatedQuestion.getQuestion().getId())) {
						SurveyGeneratorQuestion newAssociatedQuestion = new SurveyGeneratorQuestion();
						
						newAssociatedQuestion.setTargetGenerator(newGenerator);
						newAssociatedQuestion.setSurvey(destinationSurvey);
						newAssociatedQuestion.setQuestion(questionEquivMap.get(associatedQuestion.getQuestion().getId()));
						
						newAssociatedQuestion = getComQuestService().getSurveyGeneratorQuestionDataSet().insert(newAssociatedQuestion);
					}
				}
			}
			
			return newTarget;
		} else {
			return null;
		}
	}
	

	/**
	 * Duplicates a survey report target with its associated target generators and target filters
	 * 
	 * @param sourceSurveyReport
	 * @param destinationSurveyReport - Target of this survey report will be updated with the duplicated one!
	 * @return
	 * @throws DataSetException
	 */
	public Target duplicateTarget(SurveyReport sourceSurveyReport, SurveyReport destinationSurveyReport) throws DataSetException {
		// Same steps as the survey variant: copy target and filters, attach the copy to the
		// destination report and save it; generators are then copied by report, with no question
		// remapping. Null is returned when the source report or its target is missing.
		if (sourceSurveyReport != null && sourceSurveyReport.getTarget() != null) {
			Target newTarget = duplicateTarget(sourceSurveyReport.getTarget());
			
			destinationSurveyReport.setTarget(newTarget);

			comQuestService.getSurveyReportDataSet().update(destinationSurveyReport);
			
			// Must run after the destination report has the new target set and saved, because the
			// copied generators take their target from the destination report.
			duplicateTargetGenerators(sourceSurveyReport, destinationSurveyReport);
			
			return newTarget;
		} else {
			return null;
		}
	}

	/**
	 * Duplicates a survey target with its associated target filters
	 * 
	 * @param sourceTarget
	 * @return
	 * @throws DataSetException
	 */
	public Target duplicateTarget(Target sourceTarget) throws DataSetException {
		// Copies description, internal key and account profile, inserts the new target, then
		// copies each filter of the source target with its class and parameter list. Generators
		// are not copied here; the report and survey variants do that.
		Target newTarget = new Target();
		
		newTarget.setDescription(sourceTarget.getDescription());
		newTarget.setInternalKey(sourceTarget.getInternalKey());
		newTarget.setAccountProfile(sourceTarget.getAccountProfile());
		
		newTarget = getComQuestService().getTargetDataSet().insert(newTarget);
		
		for (TargetFilter filter : getComQuestService().getTargetFilterDataSet().query().equals(TargetFilter.FK().target().ID(), sourceTarget.getId().toString()).asList()) {
			TargetFilter newFilter = new TargetFilter();
			
			newFilter.setTarget(newTarget);
			newFilter.setFilterClassId(filter.getFilterClassId());
			newFilter.setParameterList(filter.getParameterList());
			
			getComQuestService().getTargetFilterDataSet().insert(newFilter);
		}
		
		return newTarget;
	}
	
	/**
	 * 
	 * @param sourceSurveyReport
	 * @param destinationSurveyReport
	 * @throws DataSetException
	 */
	private void duplicateTargetGenerators(SurveyReport sourceSurveyReport, SurveyReport destinationSurveyReport) throws DataSetException {
		// The destination target is read from the destination report, so the caller must have
		// assigned the new target before calling.
		Target sourceTarget = sourceSurveyReport.getTarget();
		Target destinationTarget = destinationSurveyReport.getTarget();
		
		// Only generators bound to both the source target and the source report are copied.
		for (TargetGenerator generator : getComQuestService().getTargetGeneratorDataSet().query()
				.equals(TargetGenerator.FK().target().ID(), sourceTarget.getId().toString())
				.equals(TargetGenerator.FK().surveyReport().ID(), sourceSurveyReport.getId().toString())
				.asList()) {
			
			TargetGenerator newGenerator = new TargetGenerator();
			
			newGenerator.setTarget(destinationTarget);
			newGenerator.setGeneratorClassId(generator.getGeneratorClassId());
			newGenerator.setGeneratorPurpose(generator.getGeneratorPurpose());
			newGenerator.setParameterList(generator.getParameterList());
			newGenerator.setTitleTemplate(generator.getTitleTemplate());
			newGenerator.setSurveyReport(destinationSurveyReport);
			
			getComQuestService().getTargetGeneratorDataSet().insert(newGenerator);
		}
	}
	
	/**
	 * Creates a duplicate of an existing target list
	 * 
	 * @param sourceTargetListID
	 * @return
	 */
	@RuleExecution(name="duplicateTargetList", description="Creates a duplicate of an existing target list")
	public TargetList duplicateTargetList(@Named("sourceTargetListID") Long sourceTargetListID) throws DataSetException {
		// Copies a target list and its persons under a new title; when the source is not found,
		// null is returned and nothing is written.
		TargetList sourceTarget = getComQuestService().getTargetListDataSet().get(sourceTargetListID.toString());
		TargetList newTarget = null;
		
		if (sourceTarget != null) {
			String newTitle = sourceTarget.getTitle();
			
			// Caps the final title at 500 characters: a title over 495 becomes 492 characters plus
			// "..." (495) and then " copy" (500). A 600-character title ends at 500; a
			// 495-character title is kept whole and ends at 500 too.
			if (newTitle.length() > 495) {
				newTitle = newTitle.substring(0, 492) + "...";
			}
			
			newTitle += " copy";
			
			newTarget = new TargetList();
			newTarget.setTitle(newTitle);
			newTarget.setDescription(sourceTarget.getDescription());
			newTarget.setAccount(sourceTarget.getAccount());
			newTarget = getComQuestService().getTargetListDataSet().insert(newTarget);
			
			// Each person's type is joined into the query so it can be copied onto the new person.
			Query<TargetListPerson> persons = getComQuestService().getTargetListPersonDataSet().query().addJoin(TargetListPerson.FK().personType(), JoinType.NORMAL)
					.equals(TargetListPerson.FK().targetList().ID(), sourceTargetListID.toString());
			
			for (TargetListPerson person : persons.asList()) {
				TargetListPerson newPerson = new TargetListPerson();
				
				newPerson.setTargetList(newTarget);
				newPerson.setName(person.getName());
				newPerson.setEmail(person.getEmail());
				newPerson.setContacts(person.getContacts());
				newPerson.setNotes(person.getNotes());
				newPerson.setPersonType(person.getPersonType());
				getComQuestService().getTargetListPersonDataSet().insert(newPerson);
			}
		}
		
		return newTarget;
	}
	
	/**
	 * Computes and stores the static auto-number text for pages and questions of a form, walking
	 * pages and then their questions in position order and carrying one numbering controller
	 * through them. A null ID or a form that cannot be loaded does nothing. The controller starts
	 * from the form's numbering switch, number type and HTML template.
	 */
	public void generateFormStaticNumbers(Long formID) throws DataSetException {
		Form form = null;
		
		if (formID != null) {
			form = getForm(formID.toString(), null);
		}
		
		if (form != null) {
			boolean wasActive = ComQuestFactory.openTransaction();
			CustomFormAutoNumberController controllerBeforeLastPage = null;
			CustomFormAutoNumberController currentController = new CustomFormAutoNumberController();
			
			currentController.setActive(form.isAutoNumber());
			currentController.setNumberType(AutoNumberType.fromDBRepresentation(form.getAutoNumberType()));
			currentController.setNumberHTMLTemplate(form.getAutoNumberTemplate());
			
			// The form's pages are loaded with no guaranteed order, so they are sorted by position
			// in memory through a ListDataSet before numbering.
			List<QuestionPage> orderedPages = new ListDataSet<QuestionPage>(QuestionPage.class, "id", new ArrayList<QuestionPage>(form.getQuestionPages())).query().sortBy("position").asList();
			
			for (QuestionPage questionPage : orderedPages) {
				// Once a numbered page has been seen, each following page starts from the
				// controller that numbered that page, so indentation added for the previous page's
				// questions is dropped and page numbers continue at one level. With two numbered
				// pages that indent questions, the second page draws its number from the same
				// controller as the first.
				if (controllerBeforeLastPage != null) {
					currentController = controllerBeforeLastPage;
				}
				
				if (questionPage.isAutoNumber()) {
					controllerBeforeLastPage = currentController;
					
					// The page's number is drawn and saved before its questions, so the questions
					// come after it in the sequence.
					questionPage.setAutoNumberResult(currentController.getNextNumberFormatedInType(true, null));
					
					getComQuestService().getQuestionPageDataSet().update(questionPage);
					
					// When the page indents its questions, they are numbered one level deeper,
					// optionally with the page's own number type; a blank type keeps the inherited
					// one.
					if (questionPage.isAutoNumberIndentQuestions()) {
						currentController = currentController.nextIndentLevel();
						
						if (StringUtils.isNotBlank(StringUtils.toStringOrNull(questionPage.getAutoNumberType()))) {
							currentController.setNumberType(AutoNumberType.fromDBRepresentation(questionPage.getAutoNumberType()));
						}
					}
				}

				// Question numbering may return a controller at another indent level; it carries
				// on unless a numbered page was seen before, in which case the next page resets
				// it.
				currentController = processQuestionsNumbering(null, questionPage.getQuestions(), currentController);
			}
			
			// Finalize, if we opened the transaction, lets close it
			if (!wasActive) {
				// Commits only when this call opened the transaction; the page and question
				// updates otherwise stay in the caller's transaction.
				ComQuestFactory.getSession().getTransaction().commit();
			}
		}
	}
	
	/**
	 * Retrieves an account profile
	 * 
	 * @param accountID
	 * @param profileID
	 * @return
	 * @throws DataSetException
	 */
	@RuleExecution(name="getAccountProfile", description="Retrieves an account profile")
	public AccountProfile getAccountProfile(@Named("accountID") Long accountID, @Named("profileID") String profileID) throws DataSetException {
		// Needs both arguments; with either null the result is null without a query. The profile
		// is matched by account ID and exact profileClassId, expecting at most one row.
		if (accountID != null && profileID != null) {

			Query<AccountProfile> query = getComQuestService().getAccountProfileDataSet().query()
					.equals(AccountProfile.FK().account().ID(), accountID.toString())
					.equals("profileClassId", profileID);
			
			return query.singleValue();
		} else {
			return null;
		}
	}
	
	/**
	 * Retrieves the list of profiles of a given account ID
	 * 
	 * @param accountID
	 * @return
	 */
	@RuleExecution(name="getAccountProfiles", description="Retrieves the list of profiles of a given account ID")
	public List<IProfile<? extends IBeanAttributes>> getAccountProfiles(@Named("accountID") Long accountID) throws DataSetException, DefinitionClassNotAnnotated, ConfigurationException {
		// Null when accountID is null, an empty list when the account has no profiles. Each stored
		// profile class ID, in sorted order, is resolved through ComQuestAPI.getProfile and turned
		// into that profile's instance for the account.
		if (accountID == null) {
			return null;
		} else {
			List<IProfile<? extends IBeanAttributes>> list = new ArrayList<IProfile<? extends IBeanAttributes>>();
			
			Query<AccountProfile> query = getComQuestService().getAccountProfileDataSet().query()
					.equals(AccountProfile.FK().account().ID(), accountID.toString())
					.sortBy("profileClassId");
			
			for (AccountProfile accountProfile : query.asList()) {
				list.add(ComQuestAPI.getProfile(accountProfile.getProfileClassId()).getAccountInstance(accountID));
			}
			
			return list;
		}
	}
	
	/**
	 * Retrieves the list of Survey Groups of a given account ID
	 * 
	 * @param accountID
	 * @return
	 */
	@RuleExecution(name="getAccountSurveyGroups", description="Retrieves the list of Survey Groups of a given account ID")
	public List<SurveyGroup> getAccountSurveyGroups(@Named("accountID") Long accountID) throws DataSetException {
		// Null for a null accountID; otherwise the account's groups sorted by description.
		if (accountID == null) {
			return null;
		} else {
			
			return getComQuestService().getSurveyGroupDataSet().query()
					.equals(SurveyGroup.FK().account().ID(), accountID.toString())
					.sortBy("description")
					.asList();
		}
	}
	
	/**
	 * 
	 * @return
	 * @throws DataSetException
	 */
	public Query<SurveyInstance> getActiveSurveyInstancesQuery() throws DataSetException  {
		
		// Base query shared by the pending-survey checks, which add their own filters to the
		// returned query. The survey must have the active flag 'Y', a start date that is null or
		// not later than now, and an end date that is null or not before midnight today, so a
		// survey ending today stays active all day. The {end_date} placeholder is mapped to the
		// survey's end date path.
		return getComQuestService().getSurveyInstanceDataSet().query()
				.equals(SurveyInstance.FK().survey().ISACTIVE(), "Y")
				.addFilter(new FilterExtendedSQL("nvl(start_date,sysdate) <= sysdate and nvl({end_date},sysdate) >= trunc(sysdate)",
					new String[] {"end_date", SurveyInstance.FK().survey().ENDDATE()}
				));
	}
	
	/**
	 * 
	 * @return
	 */
	protected IComQuestService getComQuestService() {
		// Resolved from the IoC registry on first call and reused after that.
		if (comQuestService == null) {
			this.comQuestService = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		}
		
		return this.comQuestService;
	}
	
	/**
	 * Loads one form with pages, questions, child questions, their LOVs, generator questions with
	 * their generators and dependencies on two levels, all as left outer joins so a form with no
	 * pages still loads. The service is looked up here directly instead of through
	 * getComQuestService.
	 */
	public Form getForm(String formID, String surveyID) throws DataSetException {
		IComQuestService comQuestService = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		
		Query<Form> query = comQuestService.getFormDataSet().query();
		query.addJoin(Form.FK().questionPages(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().lov(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().questions(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().questions().lov(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().surveyGeneratorQuestions(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().surveyGeneratorQuestions().targetGenerator(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().questionDependencies(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().questionDependencies().questionDepQuestions(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().questions().questionDependencies(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(Form.FK().questionPages().questions().questions().questionDependencies().questionDepQuestions(), JoinType.LEFT_OUTER_JOIN);
		query.equals("id", formID);
		
		// With a survey ID, joined generator-question rows are restricted to those with no survey
		// or with that survey, so generator settings of other surveys that share the form are not
		// loaded.
		if (surveyID != null) {
			FilterSet<Form> filters = query.filterSet(ConditionOperator.OR);
			
			filters.isNull(Form.FK().questionPages().questions().surveyGeneratorQuestions().survey().ID())
					.equals(Form.FK().questionPages().questions().surveyGeneratorQuestions().survey().ID(), surveyID);
		}
		
		// Se tiver paginas ordena
		query.sortBy(Form.FK().questionPages().POSITION(), SortMode.ASCENDING);
		// Se tiver questoes ordena
		query.sortBy(Form.FK().questionPages().questions().POSITION(), SortMode.ASCENDING);
		query.sortBy(Form.FK().questionPages().questions().question().POSITION(), SortMode.ASCENDING);

		return query.singleValue();
	}
	
	/**
	 * 
	 * 
	 * @param withFilledAnswers
	 * @param accountRestrictionList
	 * @param surveyIDRestrictionList
	 * @return
	 * @throws DataSetException
	 */
	public List<Long> getOpenSurveyIDs(boolean withFilledAnswers, String accountRestrictionList, String surveyIDRestrictionList) throws DataSetException {
		// Returns only the numeric survey IDs of getOpenSurveys' rows, under the same three
		// filters, in the same order.
		List<Long> result = new ArrayList<Long>();
		
		for (GenericBeanAttributes surveyData : getOpenSurveys(withFilledAnswers, accountRestrictionList, surveyIDRestrictionList).getResult()) {
			result.add(new Long(surveyData.getAttributeAsString("id")));
		}
		
		return result;
	}	

	/**
	 * 
	 * 
	 * @param withFilledAnswers
	 * @param accountRestrictionList
	 * @param surveyIDRestrictionList
	 * @return
	 * @throws DataSetException
	 */
	@RuleExecution(name="getOpenSurveys", description="Queries the database for the total survey instances of a given survey")
	public RuleResult<List<GenericBeanAttributes>> getOpenSurveys(@Named("withFilledAnswers") boolean withFilledAnswers, @Named("accountRestrictionList") String accountRestrictionList, @Named("surveyIDRestrictionList") String surveyIDRestrictionList) throws DataSetException {
		// Lists active surveys that have instances, with answered and total counts and a
		// percentage: 3 answered of 12 gives 25. Instances whose state_id is 4 or 5 count as
		// answered. A survey is listed while its start date is null or not after today and its end
		// date plus 30 days is not before today, so one that ended 20 days ago is still listed and
		// one that ended 31 days ago is not.
		StringBuilder sqlBuffer = new StringBuilder();
		
		sqlBuffer.append("select id, title, start_date, end_date, answered, total, answered/total*100 pct\n");
		sqlBuffer.append("  from (select s.id,\n");
		sqlBuffer.append("               s.title,\n");
		// Reported dates span both the configured dates and the fill dates: the start is the
		// earlier of the first fill date and the start date, the end the later of the last fill
		// date and the end date, with a missing configured date replaced by the fill date.
		sqlBuffer.append("               least(min(si.fill_date),nvl(s.start_date,min(si.fill_date))) start_date,\n");
		sqlBuffer.append("               greatest(max(si.fill_date),nvl(s.end_date,max(si.fill_date))) end_date,\n");
		sqlBuffer.append("               count(*) total,\n");
		sqlBuffer.append("               sum(decode(state_id, 4, 1, 5, 1, 0)) answered\n");
		sqlBuffer.append("          from COMQUEST.SURVEY s, comquest.survey_instance si\n");
		sqlBuffer.append("         where s.id = si.survey_id\n");
		sqlBuffer.append("           and s.IS_ACTIVE = 'Y'\n");
		sqlBuffer.append("           and nvl(start_date, trunc(sysdate)) <= trunc(sysdate)\n");
		sqlBuffer.append("           and nvl(s.end_date, trunc(sysdate)) + 30 >= (trunc(sysdate))\n");
		
		// Both restriction strings are placed verbatim inside IN (...), so they must already be
		// comma-separated SQL values such as "1,2,3"; blank strings add no restriction.
		if (StringUtils.isNotBlank(accountRestrictionList)) {
			sqlBuffer.append("           and s.account_id in (" + accountRestrictionList + ")\n");
		}

		if (StringUtils.isNotBlank(surveyIDRestrictionList)) {
			sqlBuffer.append("           and s.id in (" + surveyIDRestrictionList + ")\n");
		}
		
		sqlBuffer.append("         group by s.id, s.title, start_date, s.end_date)\n");
		// Removes surveys with no answered instance; the filter applies to the grouped subquery,
		// after the counts are computed.
		if (withFilledAnswers) {
			sqlBuffer.append("         where answered > 0\n");
		}
		sqlBuffer.append(" order by answered desc, title\n");
		
		// The SQL uses Oracle functions (nvl, decode, least, greatest, trunc, sysdate), hence the
		// Oracle dialect on the current session.
		SQLDataSet ds = new SQLDataSet(ComQuestFactory.getSession(), sqlBuffer.toString(), SQLDialect.ORACLE);
		
		return new RuleResult<List<GenericBeanAttributes>>(true, ds.query().asList());
	}
	
	/**
	 * Determines if any pending survey instances exist for this survey.
	 * 
	 * @param surveyId
	 * @param profileFilter
	 * @param surveyInstancesFilters
	 * @param comquestBaseURL
	 * @return
	 * @throws DataSetException
	 * @throws InternalFrameworkException
	 */
	@RuleExecution(name="getPendingSurveyInstances", description="Determines if any pending survey instances exist for this survey.")
	public RuleResult<PendingSurveyStatus> getPendingSurveyInstances(@Named("surveyId") Long surveyId,
													       			 @Named("profileFilter") String profileFilter,													       			 
													       			 @Named("surveyInstancesFilters") List<String> surveyInstancesFilters,
													       			 @Named("comquestBaseURL") String comquestBaseURL) throws DataSetException, InternalFrameworkException {
		
		// Counts in one aggregate query over the survey's instances: total_pending counts state_id
		// 1 or 3, total_instances counts all, and total_given_user counts instances whose profile
		// instance parameter list equals profileFilter.
		StringBuilder   sqlBuffer = new StringBuilder();
		
		sqlBuffer.append("select count(decode(si.state_id, 1, 1, 3, 1, null)) total_pending,\n");
		sqlBuffer.append("       count(*) total_instances,\n");
		// Single quotes are doubled so the value stays inside the SQL literal
		sqlBuffer.append("       count(decode(pi.parameter_list, '" + (profileFilter == null ? null : profileFilter.replace("'", "''")) + "', 1, null)) total_given_user\n");
		sqlBuffer.append("  from comquest.survey_instance si\n");
		sqlBuffer.append(" inner join comquest.profile_instance pi\n");
		sqlBuffer.append("    on pi.id = si.profile_instance_id\n");
		sqlBuffer.append(" where si.survey_id = " + surveyId + "\n");
		
		// Each filter is "key=value" or "key:value": '=' becomes ':' and the text is split there,
		// so surveyInstancesFilters must be non-null and every entry must contain a separator. In
		// "a:b:c" only "b" is used as the value.
		for (String surveyInstancesFilter : surveyInstancesFilters) {
			String[] surveyInstancesFilterParts = surveyInstancesFilter.replace('=', ':').split(":");
			String filterKey = surveyInstancesFilterParts[0].replace("'", "''");
			String filterValue = toSQLFilterValue(surveyInstancesFilterParts[1]);
			
			// REGEXP_substr finds "key:VALUE" in business_key (or "key=VALUE" in business_data),
			// VALUE being digits and capital letters, and substr starts after the key and
			// separator. For key "unit" and business_key holding "unit:42", the match is "unit:42"
			// and substr from position 6 yields "42", compared with the value from
			// toSQLFilterValue.
			sqlBuffer.append("   and ((substr(REGEXP_substr(si.business_key, '" + filterKey + ":[0-9A-Z]+'), " + (surveyInstancesFilterParts[0].length() + 2) + ") = " + filterValue + ") or \n");
			sqlBuffer.append("        (substr(REGEXP_substr(si.business_data, '" + filterKey + "=[0-9A-Z]+'), " + (surveyInstancesFilterParts[0].length() + 2) + ") = " + filterValue + "))\n");
		}
		
		// The SQL runs on the session's raw JDBC connection, so a transaction is opened first and
		// committed at the end only when this call opened it.
		boolean wasActive = ComQuestFactory.openTransaction();
		SQLDataSet     ds = new SQLDataSet(ComQuestFactory.getSession().connection(), sqlBuffer.toString(), SQLDialect.ORACLE);
		
		GenericBeanAttributes result = (GenericBeanAttributes)ds.query().singleValue();
		// The counts arrive as string attributes and are parsed into Longs; the aggregate always
		// returns one row, zeros when nothing matches.
		Long totalPending 			 = Long.parseLong(result.getAttributeAsString("total_pending"));
		Long totalInstances 		 = Long.parseLong(result.getAttributeAsString("total_instances"));
		Long totalGivenUser	 	     = Long.parseLong(result.getAttributeAsString("total_given_user"));		
		
		Survey survey = getComQuestService().getSurveyDataSet().get(surveyId.toString());
		// The profile instance is matched on the exact parameter list and may be null when none
		// exists.
		ProfileInstance profileInstance = getComQuestService().getProfileInstanceDataSet().query()
				.equals("parameterList", profileFilter)
				.singleValue();
		
		// totalGivenUser is reduced to a flag for whether any instance belongs to the given
		// profile, and the blank test on comquestBaseURL is passed as its own flag.
		PendingSurveyStatus pendingSurveyStatus = new PendingSurveyStatus(profileInstance, survey, totalInstances, totalPending, totalGivenUser > 0, profileFilter, surveyInstancesFilters, comquestBaseURL, StringUtils.isBlank(comquestBaseURL));
		
		// Finalize, if we opened the transaction, lets close it
		if (!wasActive) {
			ComQuestFactory.getSession().getTransaction().commit();
		}
		
		return new RuleResult<PendingSurveyStatus>(true, pendingSurveyStatus);
	}
	
	/**
	 * Converts a survey instance filter value to a SQL value: numbers are kept as is, anything else becomes a string literal
	 * 
	 * @param value
	 * @return
	 */
	private static String toSQLFilterValue(String value) {
		// Numbers, with an optional minus and decimal part, are kept unquoted: " 42 " becomes 42
		// and "-3.5" stays -3.5. Anything else becomes a quoted literal with inner quotes doubled:
		// O'Neil becomes 'O''Neil'. "1e3" does not match the pattern and becomes '1e3'.
		String trimmed = value.trim();
		
		if (trimmed.matches("-?[0-9]+(\\.[0-9]+)?")) {
			return trimmed;
		}
		
		// An already quoted value is unwrapped and its doubled quotes undone first, so re-escaping
		// does not double them twice: 'ab''c' becomes ab'c and then returns as 'ab''c'.
		if (trimmed.length() >= 2 && trimmed.startsWith("'") && trimmed.endsWith("'")) {
			trimmed = trimmed.substring(1, trimmed.length() - 1).replace("''", "'");
		}
		
		return "'" + trimmed.replace("'", "''") + "'";
	}
	
	/**
	 * Returns any pending surveys exist for this account profile. It is irrelevant if the survey is mandatory or not. All will be considered
	 * 
	 * @param accountId
	 * @param parameterList
	 * @return
	 * @throws DataSetException
	 */
	@RuleExecution(name="getPendingSurveys", description = "Returns any pending surveys exist for this account profile. It is irrelevant if the survey is mandatory or not. All will be considered")
	public RuleResult<List<SurveyInstance>> getPendingSurveys(@Named("accountId") Long accountId, @Named("parameterList") String parameterList) throws DataSetException {

		// Active pending instances of one account and one exact parameter list, sorted by survey
		// title and then instance title; accountId must not be null.
		List<SurveyInstance> results = getActiveSurveyInstancesQuery()
				    .addJoin(SurveyInstance.FK().survey(), JoinType.NORMAL)
				    .equals(SurveyInstance.FK().profileInstance().accountProfile().account().ID(), accountId.toString())
						.equals(SurveyInstance.FK().profileInstance().PARAMETERLIST(), parameterList)
						.in(SurveyInstance.FK().surveyState().ID(), SurveyStates.PENDING_STATES)
						.sortBy(SurveyInstance.FK().survey().TITLE())
						.sortBy("title")
						.asList();
		
		return new RuleResult<List<SurveyInstance>>(true, results);
	}
	
	/**
	 * Counts a revision's instance decisions per revision state with one grouped HQL query.
	 */
	public Map<SurveyInstanceRevisionState, Long> getRevisionTotals(SurveyRevisorInstance surveyRevisorInstance) {
		Map<SurveyInstanceRevisionState, Long> result = new HashMap<SurveyInstanceRevisionState, Long>();
		
		boolean wasActive = ComQuestFactory.openTransaction();
		Session session = ComQuestFactory.getSession();
		StringBuilder hql = new StringBuilder();
		
		hql.append("   select state, count(*)");
		hql.append("     from " + SurveyInstanceRevisor.class.getSimpleName());
		hql.append("    where " + SurveyInstanceRevisor.FK().surveyRevisorInstance().ID() + "=" + surveyRevisorInstance.getId());
		hql.append(" group by state");
		
		// The list is fully read before the commit, so the loop below needs no open transaction.
		List list = session.createQuery(hql.toString()).list();
		
		if(!wasActive) {
			session.getTransaction().commit();
		}
		
		// Zero entries are added first so the four states are present even when no row has them:
		// with 3 accepted and 1 excluded the map reads PENDING 0, ACCEPTED 3, EXCLUDED 1,
		// REEVALUATE 0.
		result.put(SurveyInstanceRevisionState.PENDING, (long) 0);
		result.put(SurveyInstanceRevisionState.ACCEPTED, (long) 0);
		result.put(SurveyInstanceRevisionState.EXCLUDED, (long) 0);
		result.put(SurveyInstanceRevisionState.REEVALUATE, (long) 0);
		
		for (Object item : list) {
			Object[] fields = (Object[])item;
			
			// The state column is mapped by its first character through fromId and the count
			// converted to Long, replacing the preset zero.
			result.put(SurveyInstanceRevisionState.fromId(fields[0].toString().charAt(0)), NumericUtils.toLong(fields[1]));
		}
		
		return result;
	}

	/**
	 * 
	 * @param accountID
	 * @return
	 * @throws DataSetException
	 */
	public Map<String, String> getStats(Long accountID) throws DataSetException {
		
		// Computes account statistics as strings, each count with a shortFormat variant, from two
		// native queries over non-archived surveys.
		Map<String, String> results = new HashMap<String, String>();
		StringBuffer surveyStatQuery = new StringBuffer();
		
		// A survey counts as active when its flag is 'Y', MONTHS_BETWEEN(start, today) is not
		// positive and MONTHS_BETWEEN(today, end) is not positive; missing dates are taken as
		// today. A start date of tomorrow gives a positive difference, so GREATEST returns it
		// instead of 0 and the survey is not active.
		surveyStatQuery.append("select count(*) totalSurveys, nvl(sum(active),0) totalActive\n");
		surveyStatQuery.append("  from (select id,\n");
		surveyStatQuery.append("               decode(is_active,\n");
		surveyStatQuery.append("                      'Y',\n");
		surveyStatQuery.append("                      DECODE(GREATEST(MONTHS_BETWEEN(nvl(start_date,\n");
		surveyStatQuery.append("                                                         trunc(sysdate)),\n");
		surveyStatQuery.append("                                                     trunc(sysdate)),\n");
		surveyStatQuery.append("                                      0),\n");
		surveyStatQuery.append("                             0,\n");
		surveyStatQuery.append("                             DECODE(GREATEST(MONTHS_BETWEEN(trunc(sysdate),\n");
		surveyStatQuery.append("                                                            nvl(end_date,\n");
		surveyStatQuery.append("                                                                trunc(sysdate))),\n");
		surveyStatQuery.append("                                             0),\n");
		surveyStatQuery.append("                                    0,\n");
		surveyStatQuery.append("                                    1,\n");
		surveyStatQuery.append("                                    0),\n");
		surveyStatQuery.append("                             0),\n");
		surveyStatQuery.append("                      0) active\n");
		surveyStatQuery.append("          from comquest.survey\n");
		surveyStatQuery.append("         where account_id = " + accountID + " and is_archived = 'N')\n");
		
		SQLDataSet ds = new SQLDataSet(ComQuestFactory.getSession(), surveyStatQuery.toString(), SQLDialect.ORACLE); 
		GenericBeanAttributes surveyStat = (GenericBeanAttributes) ds.query().singleValue();
		
		results.put("total", surveyStat.getAttributeAsString("totalSurveys"));
		results.put("totalShort", NumericUtils.shortFormat(Double.parseDouble(surveyStat.getAttributeAsString("totalSurveys"))));
		results.put("active", surveyStat.getAttributeAsString("totalActive"));
		results.put("activeShort", NumericUtils.shortFormat(Double.parseDouble(surveyStat.getAttributeAsString("totalActive"))));
		
		long totalSurveys = Long.parseLong(surveyStat.getAttributeAsString("totalSurveys")); 
		
		// Integer percentage with a divisor of at least 1: 3 active of 8 gives 300 / 8 = 37, and
		// an account with no surveys gives 0 instead of a division by zero.
		results.put("activePercent", Long.toString(100 * Long.parseLong(surveyStat.getAttributeAsString("totalActive")) / (totalSurveys == 0 ? 1 : totalSurveys)));
		
		surveyStatQuery = new StringBuffer();
		
		// Instance totals: closed counts state_id 5 or 2, answered counts every state_id other
		// than 1 and 3.
		surveyStatQuery.append("select count(*) totalSurveys,\n");
		surveyStatQuery.append("       nvl(sum(decode(si.state_id, 5, 1, 2, 1, 0)),0) closed,\n");
		surveyStatQuery.append("       nvl(sum(decode(si.state_id, 1, 0, 3, 0, 1)),0) answered\n");
		surveyStatQuery.append("  from comquest.survey_instance  si,\n");
		surveyStatQuery.append("       comquest.profile_instance pi,\n");
		surveyStatQuery.append("       comquest.account_profile  ap,\n");
		surveyStatQuery.append("       comquest.survey           s\n");
		surveyStatQuery.append(" where pi.id = si.profile_instance_id\n");
		surveyStatQuery.append("   and ap.id = pi.account_profile_id\n");
		surveyStatQuery.append("   and s.id  = si.survey_id\n");
		surveyStatQuery.append("   and ap.account_id = " + accountID + " and s.is_archived = 'N'\n");
		
		ds = new SQLDataSet(ComQuestFactory.getSession(), surveyStatQuery.toString(), SQLDialect.ORACLE); 
		surveyStat = (GenericBeanAttributes) ds.query().singleValue();
		totalSurveys = Long.parseLong(surveyStat.getAttributeAsString("totalSurveys"));
		results.put("totalInstances", surveyStat.getAttributeAsString("totalSurveys"));
		results.put("totalInstancesShort", NumericUtils.shortFormat(Double.parseDouble(surveyStat.getAttributeAsString("totalSurveys"))));
		results.put("answered", surveyStat.getAttributeAsString("answered"));
		results.put("answeredShort", NumericUtils.shortFormat(Double.parseDouble(surveyStat.getAttributeAsString("answered"))));
		// Unanswered is total minus answered and appears only in short form.
		results.put("unansweredShort", NumericUtils.shortFormat(Long.parseLong(surveyStat.getAttributeAsString("totalSurveys")) - Long.parseLong(surveyStat.getAttributeAsString("answered"))));
		results.put("closed", surveyStat.getAttributeAsString("closed"));
		results.put("closedShort", NumericUtils.shortFormat(Double.parseDouble(surveyStat.getAttributeAsString("closed"))));
		results.put("answeredPercent", Long.toString(100 * Long.parseLong(surveyStat.getAttributeAsString("answered")) / (totalSurveys == 0 ? 1 : totalSurveys)));
		results.put("closedPercent", Long.toString(100 * Long.parseLong(surveyStat.getAttributeAsString("closed")) / (totalSurveys == 0 ? 1 : totalSurveys)));
	
		return results;
	}
	
	/**
	 * Queries the database for the account of a given survey
	 * 
	 * @param surveyID
	 * @return
	 * @throws DataSetException
	 */
	@RuleExecution(name="getSurveyAccount", description="Queries the database for the account of a given survey")
	public RuleResult<Account> getSurveyAccount(@Named("surveyID") Long surveyID) throws DataSetException {
		// Loads the survey with its account joined; surveyID must not be null and the survey must
		// exist, as the account is read from the result directly.
		Query<Survey> query = getComQuestService().getSurveyDataSet().query();
		
		query.addJoin(Survey.FK().account(), JoinType.NORMAL);
		query.equals("id", surveyID.toString());

		return new RuleResult<Account>(true, query.singleValue().getAccount());
	}
	
	/**
	 * Queries the database for the target filters list of a given survey
	 * 
	 * @param surveyID
	 * @return
	 * @throws DataSetException
	 */
	@RuleExecution(name="getSurveyFiltersSurveyId", description="Queries the database for the target filters list of a given survey")
	public RuleResult<List<TargetFilter>> getSurveyFilters(@Named("surveyID") Long surveyID) throws DataSetException {
		// The survey must exist and have a target; filters are then read by the target's ID.
		Target target = getComQuestService().getSurveyDataSet().get(surveyID.toString()).getTarget();
		
		return getTargetFilters(target.getId());
	}
	
	/**
	 * Queries the database for the target filters list of a given survey
	 * 
	 * @param survey
	 * @return
	 * @throws DataSetException
	 */
	@RuleExecution(name="getSurveyFilters", description="Queries the database for the target filters list of a given survey")
	public RuleResult<List<TargetFilter>> getSurveyFilters(@Named("survey") Survey survey) throws DataSetException {
		// The survey must have a target; its filters are returned by target ID.
		return getTargetFilters(survey.getTarget().getId());
	}
	
	/**
	 * Get a given survey for the given user. Validates if the user has access to the survey
	 * 
	 * @param surveyID
	 * @param user
	 * @param context
	 * @return
	 * @throws DataSetException
	 * @throws ConfigurationException 
	 * @throws IdentityManagerException 
	 * @throws InternalFrameworkException 
	 * @throws ComQuestException 
	 */
	@RuleExecution(name="getSurveyForUser", description="Get a given survey for the given user. Validates if the user has access to the survey")
	public RuleResult<Survey> getSurveyForUser(@Named("surveyID") Long surveyID, @Named("user") BackOfficeUserComQuest user, @Named("context") IDIFContext context) throws DataSetException, ComQuestException, InternalFrameworkException, IdentityManagerException, ConfigurationException {
		// Loads the survey with account and form joined. A missing survey throws
		// SurveyDoesNotExist, and a survey whose account ID differs from the user's account ID
		// throws CannotAccessSurvey, both with messages in the context language.
		Survey survey = getComQuestService().getSurveyDataSet().query()
				.equals("id", surveyID.toString())
				.addJoin(Survey.FK().account(), JoinType.NORMAL)
				.addJoin(Survey.FK().form(), JoinType.NORMAL)
				.singleValue();
		
		if (survey == null) {
			throw new SurveyDoesNotExist(surveyID, context.getLanguage());
		}
		
		if (!survey.getAccount().getId().equals(user.getAccountUser().getAccount().getId())) {
			throw new CannotAccessSurvey(survey, context.getLanguage());
		}
		
		return new RuleResult<Survey>(true, survey);
	}
	
	/**
	 * Load a survey instance definition from the database with all inner objects (answers, questions...)
	 * 
	 * @param surveyInstanceID
	 * @return
	 * @throws DataSetException
	 */
	@RuleEvaluation(name="getSurveyInstanceWithQuestionAnswers", description="Load a survey instance definition from the database with all inner objects (answers, questions...)")
	public RuleResult<SurveyInstance> getSurveyInstanceWithQuestionAnswers(@Named("surveyInstanceID") Long surveyInstanceID) throws DataSetException {
		// Loads one instance with profile, account profile, survey, form, group, state and
		// answers. Answers, their LOV entries, questions and pages are left outer joins, so an
		// instance with no answers still loads; the others are required joins. A missing instance
		// gives a successful result holding null.
		IComQuestService comQuestService = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		Query<SurveyInstance> query = comQuestService.getSurveyInstanceDataSet().query();
		
		query.addJoin(SurveyInstance.FK().profileInstance(), JoinType.NORMAL);
		query.addJoin(SurveyInstance.FK().profileInstance().accountProfile(), JoinType.NORMAL);
		query.addJoin(SurveyInstance.FK().survey(), JoinType.NORMAL);
		query.addJoin(SurveyInstance.FK().survey().form(), JoinType.NORMAL);
		query.addJoin(SurveyInstance.FK().survey().surveyGroup(), JoinType.NORMAL);
		query.addJoin(SurveyInstance.FK().surveyState(), JoinType.NORMAL);
		query.addJoin(SurveyInstance.FK().answers(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(SurveyInstance.FK().answers().lovEntry(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(SurveyInstance.FK().answers().question(), JoinType.LEFT_OUTER_JOIN);
		query.addJoin(SurveyInstance.FK().answers().question().questionPage(), JoinType.LEFT_OUTER_JOIN);
		query.equals("id", surveyInstanceID.toString());
		
		// Se tiver paginas ordena
		query.sortBy(SurveyInstance.FK().answers().question().questionPage().POSITION(), SortMode.ASCENDING);
		// Se tiver questoes ordena
		query.sortBy(SurveyInstance.FK().answers().question().POSITION(), SortMode.ASCENDING);
		
		return new RuleResult<SurveyInstance>(true, query.singleValue());
	}
	
	/**
	 * Queries the database for the total survey instances of a given survey
	 * 
	 * @param surveyID
	 * @return
	 * @throws DataSetException
	 */
	@RuleExecution(name="getSurveyInstancesCount", description="Queries the database for the total survey instances of a given survey")
	public RuleResult<Long> getSurveyInstancesCount(@Named("surveyID") Long surveyID) throws DataSetException {
		
		// surveyID must not be null; the count covers every instance of the survey, whatever its
		// state.
		return new RuleResult<Long>(true, getComQuestService().getSurveyInstanceDataSet().query()
				.equals(SurveyInstance.FK().survey().ID(), surveyID.toString())
				.count());
	}
	
	/**
	 * Get a given survey report for the given user. Validates if the user has access to the survey
	 * 
	 * @param reportID
	 * @param user
	 * @param context
	 * @return
	 * @throws DataSetException
	 * @throws ConfigurationException 
	 * @throws IdentityManagerException 
	 * @throws InternalFrameworkException 
	 * @throws ComQuestException 
	 */
	@RuleExecution(name="getSurveyReportForUser", description="Get a given survey report for the given user. Validates if the user has access to the survey")
	public RuleResult<SurveyReport> getSurveyReportForUser(@Named("reportID") Long reportID, @Named("user") BackOfficeUserComQuest user, @Named("context") IDIFContext context) throws DataSetException, ComQuestException, InternalFrameworkException, IdentityManagerException, ConfigurationException {
		// Target, account profile and account are left outer joins because a report may have no
		// target. Access is granted by the survey's account, not the target's, and the same
		// exceptions as for surveys apply.
		SurveyReport surveyReport = getComQuestService().getSurveyReportDataSet().query()
				.equals("id", reportID.toString())
				.addJoin(SurveyReport.FK().survey(), JoinType.NORMAL)
				.addJoin(SurveyReport.FK().survey().account(), JoinType.NORMAL)
				.addJoin(SurveyReport.FK().target(), JoinType.LEFT_OUTER_JOIN)
				.addJoin(SurveyReport.FK().target().accountProfile(), JoinType.LEFT_OUTER_JOIN)
				.addJoin(SurveyReport.FK().target().accountProfile().account(), JoinType.LEFT_OUTER_JOIN)
				.singleValue();
		
		if (surveyReport == null) {
			throw new SurveyReportDoesNotExist(reportID, context.getLanguage());
		}
		
		if (!surveyReport.getSurvey().getAccount().getId().equals(user.getAccountUser().getAccount().getId())) {
			throw new CannotAccessSurvey(surveyReport.getSurvey(), context.getLanguage());
		}
		
		return new RuleResult<SurveyReport>(true, surveyReport);
	}
	
	/**
	 * Queries the database for the total survey report instances of a given report
	 * 
	 * @param reportID
	 * @return
	 * @throws DataSetException
	 */
	@RuleExecution(name="getSurveyReportInstancesCount", description="Queries the database for the total survey report instances of a given report")
	public RuleResult<Long> getSurveyReportInstancesCount(@Named("reportID") Long reportID) throws DataSetException {
		
		// reportID must not be null; counts every instance of the report.
		return new RuleResult<Long>(true, getComQuestService().getSurveyReportInstanceDataSet().query()
				.equals(SurveyReportInstance.FK().surveyReport().ID(), reportID.toString())
				.count());
	}

	/**
	 * Queries the database for the account of a given target
	 * 
	 * @param targetID
	 * @return
	 * @throws DataSetException
	 */
	@RuleExecution(name="getTargetAccount", description="Queries the database for the account of a given target")
	public RuleResult<Account> getTargetAccount(@Named("targetID") Long targetID) throws DataSetException {
		// The target must exist and have an account profile; the account is reached through that
		// profile.
		Query<Target> query = getComQuestService().getTargetDataSet().query();
		
		query.addJoin(Target.FK().accountProfile().account(), JoinType.NORMAL);
		query.equals("id", targetID.toString());

		return new RuleResult<Account>(true, query.singleValue().getAccountProfile().getAccount());
	}
	
	/**
	 * Queries the database for the account of a given target
	 * 
	 * @param targetID
	 * @return
	 * @throws DataSetException
	 */
	@RuleExecution(name="getTargetAccountProfile", description="Queries the database for the account of a given target")
	public RuleResult<AccountProfile> getTargetAccountProfile(@Named("targetID") Long targetID) throws DataSetException {
		// Same lookup as getTargetAccount, returning the account profile itself.
		Query<Target> query = getComQuestService().getTargetDataSet().query();
		
		query.addJoin(Target.FK().accountProfile().account(), JoinType.NORMAL);
		query.equals("id", targetID.toString());

		return new RuleResult<AccountProfile>(true, query.singleValue().getAccountProfile());
	}
	
	/**
	 * Queries the database for the target filters list of a given survey
	 * 
	 * @param targetID
	 * @return
	 * @throws DataSetException
	 */
	@RuleExecution(name="getTargetFilters", description="Queries the database for the target filters list of a given survey")
	public RuleResult<List<TargetFilter>> getTargetFilters(@Named("targetID") Long targetID) throws DataSetException {
		// targetID must not be null; the filters come in the dataset's default order.
		Query<TargetFilter> query = getComQuestService().getTargetFilterDataSet().query();
		
		query.equals(TargetFilter.FK().target().ID(), targetID.toString());

		return new RuleResult<List<TargetFilter>>(true, query.asList());
	}
	
	/**
	 * 
	 * @param surveyRevisorInstance
	 * @return
	 */
	public Map<String, Long> getTotalByGeneratorGroup(SurveyRevisorInstance surveyRevisorInstance) {
		// For one revision, sums per survey instance title the rows whose state is ACCEPTED; a
		// title with no accepted rows still appears with 0. The LinkedHashMap keeps the title
		// order from ORDER BY: titles A (2 accepted, 1 excluded) and B (none accepted) give {A=2,
		// B=0}.
		Map<String, Long> result = new LinkedHashMap<String, Long>();

		boolean wasActive = ComQuestFactory.openTransaction();
		Session session = ComQuestFactory.getSession();
		StringBuilder hql = new StringBuilder();
		
		hql.append("   select " + SurveyInstanceRevisor.FK().surveyInstance().TITLE() + ",");
		hql.append("       SUM(CASE WHEN state = '" + SurveyInstanceRevisionState.ACCEPTED.getId() + "' THEN 1 ELSE 0 END)");
		hql.append("     from " + SurveyInstanceRevisor.class.getSimpleName());
		hql.append("    where " + SurveyInstanceRevisor.FK().surveyRevisorInstance().ID() + "=" + surveyRevisorInstance.getId());
		hql.append(" group by " + SurveyInstanceRevisor.FK().surveyInstance().TITLE());
		hql.append(" order by " + SurveyInstanceRevisor.FK().surveyInstance().TITLE());
		
		List list = session.createQuery(hql.toString()).list();
		
		// The list is already read, so committing before the loop is fine.
		if(!wasActive) {
			session.getTransaction().commit();
		}
		
		for (Object item : list) {
			Object[] fields = (Object[])item;
			
			result.put(StringUtils.toStringOrNull(fields[0]), NumericUtils.toLong(fields[1]));
		}

		return result;
	}

	/**
	 * 
	 * @param accountID
	 * @return
	 * @throws DataSetException
	 */
	public Map<String, GenericBeanAttributes> getTotalItemsForLOVByAccount(Long accountID) throws DataSetException {
		
		// Maps each LOV ID, as a string, to its row holding id and total; because of the inner
		// join, LOVs without entries have no key.
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("select le.lov_id id, count(*) total\n");
		buffer.append("  from comquest.lov_entry le,\n");
		buffer.append("       comquest.lov l\n\n");
		buffer.append(" where l.id = le.lov_id\n");
		buffer.append("   and l.account_id = " + accountID + "\n");
		buffer.append("group by lov_id");
		
		SQLDataSet ds = new SQLDataSet(ComQuestFactory.getSession(), buffer.toString(), SQLDialect.ORACLE);
			
		// The collector receives each row through processList and keys it by its id attribute.
		MapCollector collector = new MapCollector();
		
		ds.query().processList(collector);
		
		return collector.getResultMap();
	}
	
	/**
	 * 
	 * @param accountID
	 * @return
	 * @throws DataSetException
	 */
	public Map<String, GenericBeanAttributes> getTotalPersonsForTargetListsByAccount(Long accountID) throws DataSetException {
		
		// Maps each target list ID, as a string, to its row holding id and total persons; lists
		// with no persons have no key.
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("select tlp.target_list_id id, count(*) total\n");
		buffer.append("  from comquest.target_list_person tlp,\n");
		buffer.append("       comquest.target_list tl\n\n");
		buffer.append(" where tl.id = tlp.target_list_id\n");
		buffer.append("   and tl.account_id = " + accountID + "\n");
		buffer.append("group by target_list_id");
		
		SQLDataSet ds = new SQLDataSet(ComQuestFactory.getSession(), buffer.toString(), SQLDialect.ORACLE);
			
		MapCollector collector = new MapCollector();
		
		ds.query().processList(collector);
		
		return collector.getResultMap();
	}
	
	/**
	 * 
	 * @param accountID
	 * @param surveyIDList
	 * @return
	 * @throws DataSetException
	 */
	private Map<String, GenericBeanAttributes> getTotalsForSurveys(Long accountID, String surveyIDList) throws DataSetException {
		
		// Per survey ID: instance count, answered count (any state_id other than 1 and 3) and
		// latest instance end date. Each restriction is added only when given, so with neither
		// every survey with instances is returned; surveyIDList goes verbatim inside IN (...).
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("select si.survey_id id, count(*) total,\n");
		buffer.append("       sum(decode(si.state_id, 1, 0, 3, 0, 1)) answered,");
		buffer.append("       max(si.end_date) maxEndDate\n");
		buffer.append("  from comquest.survey_instance  si,\n");
		buffer.append("       comquest.profile_instance pi,\n");
		buffer.append("       comquest.account_profile  ap\n");
		buffer.append(" where pi.id = si.profile_instance_id\n");
		buffer.append("   and ap.id = pi.account_profile_id\n");
		
		if (StringUtils.isNotBlank(surveyIDList)) {
			buffer.append("   and si.survey_id in (" + surveyIDList + ")\n");
		}
		
		if (accountID != null) {
			buffer.append("   and ap.account_id = " + accountID + "\n");
		}
		
		buffer.append("group by survey_id");
		
		SQLDataSet ds = new SQLDataSet(ComQuestFactory.getSession(), buffer.toString(), SQLDialect.ORACLE);
			
		MapCollector collector = new MapCollector();
		
		ds.query().processList(collector);
		
		return collector.getResultMap();
	}
	
	/**
	 * Retrieve totals for surveys
	 * 
	 * @param accountID
	 * @return
	 * @throws DataSetException
	 */
	public Map<String, GenericBeanAttributes> getTotalsForSurveysByAccount(Long accountID) throws DataSetException {
		// Totals for every survey with instances in the account.
		return getTotalsForSurveys(accountID, null);
	}
	
	/**
	 * Retrieve totals for surveys
	 * 
	 * @param surveyIDList
	 * @return
	 * @throws DataSetException
	 */
	public Map<String, GenericBeanAttributes> getTotalsForSurveysBySurveyIDList(String surveyIDList) throws DataSetException {
		// Totals for the listed survey IDs, in any account.
		return getTotalsForSurveys(null, surveyIDList);
	}

	/**
	 * Determines if any pending mandatory surveys exist for this account profile. Only mandatory surveys will be considered
	 * 
	 * @param profileInstanceID
	 * @return
	 * @throws DataSetException
	 */
	@RuleEvaluation(name="hasPendingMandatorySurveysProfileInstanceID", description="Determines if any pending mandatory surveys exist for this account profile. Only mandatory surveys will be considered")
	public Boolean hasPendingMandatorySurveys(@Named("profileInstanceID") Long profileInstanceID) throws DataSetException {
		// True when the profile instance has at least one active, mandatory ('Y') instance in a
		// pending state; a count above zero is enough.
		return getActiveSurveyInstancesQuery()
				.equals(SurveyInstance.FK().profileInstance().ID(), profileInstanceID.toString())
				.equals(SurveyInstance.FK().survey().ISMANDATORY(), "Y")
				.in(SurveyInstance.FK().surveyState().ID(), SurveyStates.PENDING_STATES)
				.count() > 0;
	}
	
	/**
	 * Determines if any pending mandatory surveys exist for this account profile. Only mandatory surveys will be considered
	 * 
	 * @param accountId
	 * @param parameterList
	 * @return
	 * @throws DataSetException
	 */
	@RuleEvaluation(name="hasPendingMandatorySurveys", description="Determines if any pending mandatory surveys exist for this account profile. Only mandatory surveys will be considered")
	public Boolean hasPendingMandatorySurveys(@Named("accountId") Long accountId, @Named("parameterList") String parameterList) throws DataSetException {
		// Same test, selecting the profile by account and exact parameter list instead of by ID.
		return getActiveSurveyInstancesQuery().equals(SurveyInstance.FK().profileInstance().accountProfile().account().ID(), accountId.toString())
				.equals(SurveyInstance.FK().profileInstance().PARAMETERLIST(), parameterList)
				.equals(SurveyInstance.FK().survey().ISMANDATORY(), "Y")
				.in(SurveyInstance.FK().surveyState().ID(), SurveyStates.PENDING_STATES)
				.count() > 0;
	}
	
	/**
	 * Determines if any pending optional surveys exist for this account profile. Only mandatory surveys will be considered
	 * 
	 * @param profileInstanceID
	 * @return
	 * @throws DataSetException
	 */
	@RuleEvaluation(name="hasPendingOptionalSurveysProfileInstanceId", description="Determines if any pending optional surveys exist for this account profile. Only mandatory surveys will be considered")
	public Boolean hasPendingOptionalSurveys(@Named("profileInstanceID")Long profileInstanceID) throws DataSetException {
		// Counts only surveys whose mandatory flag is 'N'; otherwise the same active and pending
		// filters apply.
		return getActiveSurveyInstancesQuery()
				.equals(SurveyInstance.FK().profileInstance().ID(), profileInstanceID.toString())
				.equals(SurveyInstance.FK().survey().ISMANDATORY(), "N")
				.in(SurveyInstance.FK().surveyState().ID(), SurveyStates.PENDING_STATES)
				.count() > 0;
	}
	
	/**
	 * Determines if any pending surveys exist for this account profile. Only mandatory surveys will be considered
	 * 
	 * @param accountId
	 * @param parameterList
	 * @return
	 * @throws DataSetException
	 */
	@RuleEvaluation(name="hasPendingOptionalSurveys", description="Determines if any pending surveys exist for this account profile. Only mandatory surveys will be considered")
	public Boolean hasPendingOptionalSurveys(@Named("accountId") Long accountId, @Named("parameterList") String parameterList) throws DataSetException {
		// Optional ('N') surveys, selected by account and exact parameter list.
		return getActiveSurveyInstancesQuery().equals(SurveyInstance.FK().profileInstance().accountProfile().account().ID(), accountId.toString())
				.equals(SurveyInstance.FK().profileInstance().PARAMETERLIST(), parameterList)
				.equals(SurveyInstance.FK().survey().ISMANDATORY(), "N")
				.in(SurveyInstance.FK().surveyState().ID(), SurveyStates.PENDING_STATES)
				.count() > 0;
	}
	
	/**
	 * Determines if any pending surveys exist for this account profile. It is irrelevant if the survey is mandatory or not. All will be considered
	 * 
	 * @param profileInstanceID
	 * @return
	 * @throws DataSetException
	 */
	@RuleEvaluation(name="hasPendingSurveysProfileInstanceID", description="Determines if any pending surveys exist for this account profile. It is irrelevant if the survey is mandatory or not. All will be considered")
	public Boolean hasPendingSurveys(@Named("profileInstanceID") Long profileInstanceID) throws DataSetException {
		// Any pending active instance of the profile instance, mandatory or not.
		return getActiveSurveyInstancesQuery()
				.equals(SurveyInstance.FK().profileInstance().ID(), profileInstanceID.toString())
				.in(SurveyInstance.FK().surveyState().ID(), SurveyStates.PENDING_STATES)
				.count() > 0;
	}
	
	/**
	 * Determines if any pending surveys exist for this account profile. It is irrelevant if the survey is mandatory or not. All will be considered
	 * 
	 * @param accountId
	 * @param parameterList
	 * @return
	 * @throws DataSetException
	 */
	@RuleEvaluation(name="hasPendingSurveys", description="Determines if any pending surveys exist for this account profile. It is irrelevant if the survey is mandatory or not. All will be considered")
	public Boolean hasPendingSurveys(@Named("accountId") Long accountId, @Named("parameterList") String parameterList) throws DataSetException {
		// Any pending active instance, selected by account and exact parameter list.
		return getActiveSurveyInstancesQuery().equals(SurveyInstance.FK().profileInstance().accountProfile().account().ID(), accountId.toString())
				.equals(SurveyInstance.FK().profileInstance().PARAMETERLIST(), parameterList)
				.in(SurveyInstance.FK().surveyState().ID(), SurveyStates.PENDING_STATES)
				.count() > 0;
	}
	
	/**
	 * Determines if a survey has ended (end date exceded or no end date and is inactive)
	 * 
	 * @param survey
	 * @return
	 */
	@RuleEvaluation(name="hasSurveyEnded", description="Determines if a survey has ended (end date exceded or no end date and is inactive)")
	public Boolean hasSurveyEnded(@Named("survey") Survey survey) {
		// Without an end date the survey has ended exactly when isSurveyActive is false. With one,
		// the current moment is compared including time: an end date set to midnight today counts
		// as ended all day, while isSurveyActive, which ignores time, still counts it as active
		// today.
		boolean hasActiveDateInterval = survey.getEndDate() != null;
		
		if (!hasActiveDateInterval) {
			return !isSurveyActive(survey);
		} else {
			return new Date().after(survey.getEndDate());
		}
	}

	/**
	 * Checks if a date is within the given interval, ignoring the time part. Null limits are open ended
	 * 
	 * @param dateToValidate
	 * @param startDate
	 * @param endDate
	 * @return
	 */
	public boolean isDateInIntervalIgnoreTime(Date dateToValidate, Date startDate, Date endDate) {
		// Both limits are inclusive and a null limit is open. Each date is truncated to midnight
		// in the default time zone, so a start at 15:00 and a check at 08:00 on the same day
		// compare equal and the check passes. dateToValidate must not be null.
		dateToValidate = truncDate(dateToValidate);
		
		if (startDate != null) {
			startDate = truncDate(startDate);
		}
		
		if (endDate != null) {
			endDate = truncDate(endDate);
		}
		
		return (startDate == null || startDate.equals(dateToValidate) || startDate.before(dateToValidate))
				&& (endDate == null || endDate.equals(dateToValidate) || endDate.after(dateToValidate));
	}
	
	/**
	 * Determines if a survey is currently active (by the active status the active date interval)
	 * 
	 * @param survey
	 * @return
	 */
	@RuleEvaluation(name="isSurveyActive", description="Determines if a survey is currently active (by the active status the active date interval)")
	public Boolean isSurveyActive(@Named("survey") Survey survey) {
		// Comparing from the constant side makes a null flag give false instead of an exception.
		return new Character('Y').equals(survey.getIsActive())
				&& isDateInIntervalIgnoreTime(new Date(), survey.getStartDate(), survey.getEndDate());
	}

	/**
	 * 
	 * @param question
	 * @param currentController
	 * @return
	 * @throws DataSetException
	 */
	private CustomFormAutoNumberController processQuestionNumbering(Question question, CustomFormAutoNumberController currentController) throws DataSetException {
		
		// The order matters: remember or restore the current number, apply a reset value, draw and
		// save this question's number, number its children, then adjust the level for the
		// questions that follow. A reset value of null or 0 is ignored.
		if (question.isAutoNumber()) {
			if (question.isAutoNumberReset()) {
				currentController.rememberOrRestoreCurrentNumberForID(question.getId());
			}
			
			if (question.getAutoNumberResetTo() != null && question.getAutoNumberResetTo() != 0) {
				currentController.resetNumberTo(question.getAutoNumberResetTo().intValue());
			}
			
			question.setAutoNumberResult(currentController.getNextNumberFormatedInType(question.isAutoNumberShowParent(), null));
			
			getComQuestService().getQuestionDataSet().update(question);
		}
		
		// Children are numbered with the controller after this question's number, and the
		// controller they return is kept.
		currentController = processQuestionsNumbering(question, question.getQuestions(), currentController);
		
		// Unindenting goes back the configured number of levels before any further indent, and
		// both affect only the following sibling questions.
		if (question.isAutoNumber()) {
			if (question.isAutoNumberUnIndentNext()) {
				currentController = currentController.previousIndentLevel(question.getAutoNumberUnindentLevels());
			}
			
			if (question.isAutoNumberIndentNext()) {
				currentController = currentController.nextIndentLevel();
			}
		}
		
		return currentController;
	}
	
	/**
	 * 
	 * @param parentQuestion
	 * @param questions
	 * @param currentController
	 * @return
	 * @throws DataSetException
	 */
	private CustomFormAutoNumberController processQuestionsNumbering(Question parentQuestion, Set<Question> questions, CustomFormAutoNumberController currentController) throws DataSetException {
		// Numbers a set of questions in position order and returns the controller at the level
		// where numbering should continue. An empty set returns the controller unchanged.
		boolean isProcessingParent = parentQuestion != null;
		
		if (!questions.isEmpty()) {
			
			// A parent that indents its children numbers them one level deeper, optionally with
			// its own number type; after the children the level goes back by one, so siblings
			// continue at the parent's level.
			if (parentQuestion != null && parentQuestion.isAutoNumberIndentQuestions()) {
				currentController = currentController.nextIndentLevel();
				
				if (StringUtils.isNotBlank(StringUtils.toStringOrNull(parentQuestion.getAutoNumberType()))) {
					currentController.setNumberType(AutoNumberType.fromDBRepresentation(parentQuestion.getAutoNumberType()));
				}
			}
			
			List<Question> orderedQuestions = new ListDataSet<Question>(Question.class, "id", new ArrayList<Question>(questions)).query().sortBy("position").asList();
			
			for (Question question : orderedQuestions) {
				// At page level (no parent) only top-level questions are numbered; if the page's
				// set also holds child questions, they are skipped here and reached once through
				// their parent, so none is numbered twice.
				if (isProcessingParent || question.getQuestion() == null) {
					currentController = processQuestionNumbering(question, currentController);
				}
			}
			
			if (parentQuestion != null && parentQuestion.isAutoNumberIndentQuestions()) {
				currentController = currentController.previousIndentLevel(1L);
			}
		}
		
		return currentController;
	}
	
	/**
	 * Returns the given date at zero hours, minutes, seconds and milliseconds
	 * @param date
	 * @return
	 */
	public Date truncDate(Date date) {
	   // Uses a Calendar in the default time zone and returns a new Date; the argument is not
	   // modified.
	   Calendar cal = Calendar.getInstance(); 
	   cal.setTime(date);
	   cal.set(Calendar.HOUR_OF_DAY, 0);
	   cal.set(Calendar.MINUTE, 0);
	   cal.set(Calendar.SECOND, 0);
	   cal.set(Calendar.MILLISECOND, 0);
	   
	   return cal.getTime();
	}
	
	/**
	 * 
	 * @param question
	 * @param answer
	 * @param questionTitle
	 * @return
	 */
	protected List<String> validateAnswer(Question question, Answer answer, String questionTitle) {
		// Returns the problems of one answer, or an empty list when the question does not validate
		// responses. CheckList and Radio answers are checked against the options in typeConfig; a
		// Check answered "false" counts as unfilled; any other type fails only when blank.
		List<String> result = new ArrayList<String>();
		
		if (question.getIsValidateResponse().equals('Y')) {
			if (question.getType().equals("CheckList") || question.getType().equals("Radio")) {
				result = validateAnswerFromOptionList(question, questionTitle, answer.getValue(), question.getTypeConfig());
			} else if (question.getType().equals("Check") && "false".equalsIgnoreCase(answer.getValue())) {
				result.add(questionTitle + ": must be filled");
			} else if (StringUtils.isBlank(answer.getValue())) {
				result.add(questionTitle + ": must be filled");
			}
		}
		
		return result;
	}

	
	/**
	 * 
	 * @param question
	 * @param questionTitle
	 * @param answerValue
	 * @param optionList
	 * @return
	 */
	protected List<String> validateAnswerFromOptionList(Question question, String questionTitle, String answerValue, String optionList) {
		// Option lists separate options with "|||" and each option's label from a validity flag
		// with "###"; no flag or "true" makes an option valid. For
		// "Yes###true|||No###false|||Maybe" the options are Yes, No and Maybe and the valid ones
		// are Yes and Maybe. A blank answer is reported as unfilled before any parsing.
		List<String> result = new ArrayList<String>();
		
		if (StringUtils.isBlank(answerValue)) {
			result.add(questionTitle + ": must be filled");
		} else {
			List<String> validOptions = new ArrayList<String>();
			List<String> allOptions = new ArrayList<String>();
			
			for (String optionDef : optionList.split("\\|\\|\\|")) {
				String[] optionDefParams = optionDef.split("###");
				
				allOptions.add(optionDefParams[0]);
				
				if (optionDefParams.length <= 1 || optionDefParams[1].equals("true")) {
					validOptions.add(optionDefParams[0]);
				}
			}
			
			// A CheckList answer lists its selected labels separated by "|||" and only valid ones
			// are counted: "Yes|||No" counts 1, so a minimum of 2 reports "total valid 1 < 2
			// (minimum)". A null minimum means 0, and a null or 0 maximum means no upper bound.
			if ("CheckList".equals(question.getType())) {
				String value = StringUtils.nvl(answerValue, "");
				List<String> selectedValues = Arrays.asList(value.split("\\|\\|\\|"));
				int validResponsesSelected = 0;
				
				for (String response : selectedValues) {
					if (validOptions.contains(response)) {
						validResponsesSelected++;
					}
				}
				
				if (validResponsesSelected < (Long)NumericUtils.nvl(question.getMinValidResponses(), 0L)) {
					result.add(question.getTitle() + ": total valid " + validResponsesSelected + " < " + question.getMinValidResponses() + " (minimum)");
				}
				
				if (question.getMaxValidResponses() != null && question.getMaxValidResponses() != 0 && validResponsesSelected > question.getMaxValidResponses()) {
					result.add(question.getTitle() + ": total valid " + validResponsesSelected + " > " + question.getMaxValidResponses() + " (maximum)");
				}
			} else {
				// Other types store a 1-based position in the full list: "2" selects
				// allOptions[1], "No", which is not valid, so a problem listing the valid options
				// is reported. The answer must be a number within the list.
				String selectedOption = allOptions.get(Integer.parseInt(answerValue) - 1);
				
				if (!validOptions.contains(selectedOption)) {
					result.add(questionTitle + ": answer (" + selectedOption + ") is not within the list of valid answers (" + CollectionUtils.listToCommaSeparatedString(validOptions) + ")");
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 
	 * 
	 * @param formID
	 * @param language
	 * @return
	 * @throws DataSetException
	 */
	@SuppressWarnings("serial")
	public Map<QuestionDependency, String> validateFormRules(Long formID, String language) throws DataSetException {
		// Checks a form's question dependency rules and maps each faulty dependency to its
		// messages. A null formID and a form already cached as valid both return an empty map.
		// Otherwise every dependency of the form is loaded with its question, page, parent
		// question and question links; a form is cached only when nothing is found.
		if (formID == null) {
			DIFLogger.getLogger().warn("Called validateFormRules with no formID!");
			
			return new HashMap<QuestionDependency, String>();
		} else {
			HashMap<QuestionDependency, String> problemsFound = new LinkedHashMap<QuestionDependency, String>();
			
			if (!formsThatHavePassedRuleValidationWithSuccess.contains(formID)) {
				Map<String, String> messages = ComQuestUtils.getComQuestApplicationMessages(language);
				
				Query<QuestionDependency> queryDependencies = getComQuestService().getQuestionDependencyDataSet().query()
					.equals(QuestionDependency.FK().question().questionPage().form().ID(), formID.toString())
					.addJoin(QuestionDependency.FK().question(), JoinType.NORMAL)
					.addJoin(QuestionDependency.FK().question().questionPage(), JoinType.NORMAL)
					.addJoin(QuestionDependency.FK().question().question(), JoinType.LEFT_OUTER_JOIN)
					.addJoin(QuestionDependency.FK().questionDepQuestions(), JoinType.LEFT_OUTER_JOIN)
					.addJoin(QuestionDependency.FK().questionDepQuestions().question(), JoinType.LEFT_OUTER_JOIN);
				
				// The left outer joins to the question links return one row per link; distinct
				// entities keep each dependency once.
				queryDependencies.setDistinctEntities(true);
				
				List<QuestionDependency> listDependencies = queryDependencies.asList(); 

				// order by (parent) question position, then question position, with the page position as the least significant key
				Collections.sort(listDependencies, new Comparator<QuestionDependency>() {
					public int compare(QuestionDependency o1, QuestionDependency o2) {
						Question question1 = o1.getQuestion();
						Question question2 = o2.getQuestion();
						
						Question parentQuestion1 = question1.getQuestion();
						Question parentQuestion2 = question2.getQuestion();
						
						Long orderField1 = (parentQuestion1 == null ? question1.getPosition() * 1000L : (parentQuestion1.getPosition() * 1000L + question1.getPosition()));
						Long orderField2 = (parentQuestion2 == null ? question2.getPosition() * 1000L : (parentQuestion2.getPosition() * 1000L + question2.getPosition()));
						
						orderField1 = orderField1 * 100 + question1.getQuestionPage().getPosition();
						orderField2 = orderField2 * 100 + question2.getQuestionPage().getPosition();
						
						return orderField1.compareTo(orderField2);
					}
				});
				
				// Index from each referenced question ID to every dependency that references it,
				// used to find questions targeted by more than one other question.
				Map<Long, List<QuestionDependency>> questionsReferencecedInDependencies = new HashMap<Long, List<QuestionDependency>>();
				
				for (QuestionDependency currentDependency : listDependencies) {
					DIFLogger.getLogger().debug("Dependências para a pergunta: " + currentDependency.getQuestion().getId() + "-" + currentDependency.getQuestion().getTitle());
					
					for (QuestionDepQuestion dependentQuestion : currentDependency.getQuestionDepQuestions()) {
						DIFLogger.getLogger().debug(" - Pergunta: " + dependentQuestion.getQuestion().getId() + "-" + dependentQuestion.getQuestion().getTitle());
						
						List<QuestionDependency> list = questionsReferencecedInDependencies.get(dependentQuestion.getQuestion().getId());
						
						if (list == null) {
							list = new ArrayList<QuestionDependency>();
							
							questionsReferencecedInDependencies.put(dependentQuestion.getQuestion().getId(), list);
							
							DIFLogger.getLogger().debug(" => Primeira vez que aparece a pergunta " + dependentQuestion.getQuestion().getId() + "-" + dependentQuestion.getQuestion().getTitle());
						} else {
							DIFLogger.getLogger().debug(" => Nova entrada para a pergunta " + dependentQuestion.getQuestion().getId() + "-" + dependentQuestion.getQuestion().getTitle());
						}
						
						list.add(currentDependency);
					}
				}
				
				// A dependency with no linked questions cannot be faulty and is skipped.
				for (QuestionDependency currentDependency : listDependencies) {
					if (!currentDependency.getQuestionDepQuestions().isEmpty()) {
						List<String> problemsBuffer = new ArrayList<String>();
						
						for (QuestionDepQuestion dependency : currentDependency.getQuestionDepQuestions()) {
							
							// A dependency that links its own question is reported as depending on
							// itself.
							if (dependency.getQuestion().getId().equals(currentDependency.getQuestion().getId())) {
								problemsBuffer.add(messages.get("ruleErrors.cannotDependOnItself"));
							}
							
							List<QuestionDependency> listReferencesForQuestion = questionsReferencecedInDependencies.get(dependency.getQuestion().getId());
							
							// A question referenced several times is reported only when some of
							// those dependencies belong to another question. If question 5 is
							// referenced by dependencies of questions 2 and 7, the message for 2
							// lists 7's title and the one for 7 lists 2's; two dependencies both
							// owned by question 2 raise nothing.
							if (listReferencesForQuestion != null && listReferencesForQuestion.size() > 1) {
								List<String> otherDependants = new ArrayList<String>();
								
								for (QuestionDependency dependant : listReferencesForQuestion) {
									if (!dependant.getQuestion().getId().equals(currentDependency.getQuestion().getId())) {
										otherDependants.add(dependant.getQuestion().getTitle());
									}
								}
								
								if (!otherDependants.isEmpty()) {
									// %1 receives the referenced question's title and %2 the
									// comma-separated titles of the other owning questions.
									problemsBuffer.add(messages.get("ruleErrors.questionIsAlreadyADependantOfAnother").replace("%1", dependency.getQuestion().getTitle()).replace("%2", CollectionUtils.listToSeparatedString(otherDependants, ",")));
								}
							}
						}
						
						if (!problemsBuffer.isEmpty()) {
							// All of a dependency's messages are joined with HTML line breaks into
							// one entry, kept in sort order by the LinkedHashMap.
							problemsFound.put(currentDependency, CollectionUtils.listToSeparatedString(problemsBuffer, "<br/><br/>"));
						}
					}
				}
				
				// Only a form with no problem is cached; a faulty form is checked again on every
				// call until it passes.
				if (problemsFound.isEmpty()) {
					formsThatHavePassedRuleValidationWithSuccess.add(formID);
				}
			}
			
			return problemsFound;
		}
	}
	
	/**
	 * 
	 * Validates if the given survey instance's answers are a valid responde according to the survey validation rules
	 * 
	 * @param surveyInstance
	 * @param answers
	 * @return
	 * @throws DataSetException
	 * @throws RuleGroupException 
	 * @throws MissingContextException 
	 */
	@RuleEvaluation(name="validateSurveyInstanceAnswers", description="Validates if the given survey instance's answers are a valid responde according to the survey validation rules")
	public Boolean validateSurveyInstanceAnswers(@Named("surveyInstance") SurveyInstance surveyInstance, @Named("answers") SurveyAnswers answers) throws DataSetException, MissingContextException, RuleGroupException {
		// True only when validateSurveyInstanceAnswersList reports no problem.
		return validateSurveyInstanceAnswersList(surveyInstance, answers).isEmpty();
	}
	
	/**
	 * 
	 * Validates if the given survey instance's answers are a valid responde according to the survey validation rules
	 * Inactive questions will be ignored
	 * 
	 * @param surveyInstance
	 * @param answers
	 * @return
	 * @throws DataSetException
	 * @throws RuleGroupException 
	 * @throws MissingContextException 
	 */
	@RuleEvaluation(name="validateSurveyInstanceAnswersList", description="Validates if the given survey instance's answers are a valid responde according to the survey validation rules. Inactive questions will be ignored")
	public List<String> validateSurveyInstanceAnswersList(@Named("surveyInstance") SurveyInstance surveyInstance, @Named("answers") SurveyAnswers answers) throws DataSetException, MissingContextException, RuleGroupException {
		// The form is loaded with the generator settings of this instance's survey; when answers
		// are not supplied they are built from the instance.
		Form form = getForm(surveyInstance.getSurvey().getForm().getId().toString(), surveyInstance.getSurvey().getId().toString());
		List<String> invalidQuestions = new ArrayList<String>();
		
		if (answers == null) {
			answers = new SurveyAnswers(surveyInstance);
		}
		
		for (QuestionPage questionPage : form.getQuestionPages()) {
			for (Question mainQuestion : questionPage.getQuestions()) {
				
				// Each answer of each page question is passed through the answer dataset's refresh
				// before validation.
				List<Answer> answerList = answers.getAnswers(mainQuestion);
				
				if (answerList != null) {
					for (Answer answer : answerList) {
						answer = getComQuestService().getAnswerDataSet().refresh(answer);
					}
				}
			}
		}
		
		for (QuestionPage questionPage : form.getQuestionPages()) {
			for (Question mainQuestion : questionPage.getQuestions()) {
				// Child questions are skipped here, as their group validates them, and so are
				// inactive questions and questions that do not validate responses.
				if (mainQuestion.getQuestion() != null || !mainQuestion.getIsActive().equals('Y') || !mainQuestion.getIsValidateResponse().equals('Y')) {
					continue;
				}
				
				// Group types validate their active inner questions: RadioGroup checks each answer
				// against the group's own option list, Group checks each inner question as a plain
				// answer. Messages carry "group title»»»»»inner title".
				if (mainQuestion.getType().equals("RadioGroup") || mainQuestion.getType().equals("Group")) {
					Map<String, Integer> validCounters = new HashMap<String, Integer>();
					
					for (Question innerQuestion : mainQuestion.getQuestions()) {
						if (innerQuestion.getIsActive().equals('Y')) {
							for (Answer answer : answers.getAnswers(innerQuestion)) {
								List<String> innerInvalidErrors;
								
								if (mainQuestion.getType().equals("RadioGroup")) {
									innerInvalidErrors = validateAnswerFromOptionList(innerQuestion, mainQuestion.getTitle() + "»»»»»" + innerQuestion.getTitle(), answer.getValue(), mainQuestion.getTypeConfig());
								} else {
									innerInvalidErrors = validateAnswer(innerQuestion, answer, mainQuestion.getTitle() + "»»»»»" + innerQuestion.getTitle());
								}
								
								// An inner answer counts as valid only when it has no problem and
								// is not blank.
								boolean innerIsValid = (innerInvalidErrors == null || innerInvalidErrors.isEmpty()) && StringUtils.isNotBlank(answer.getValue());
								
								// Valid answers are counted per answer group (business key)
								String answerGroupID = StringUtils.nvl(answer.getBusinessKey(), "«none»");
								// Counters are kept per business key, with "«none»" for answers
								// without one, so each answer set is checked on its own: with sets
								// A holding 2 valid answers and B holding 0, a minimum of 1
								// reports only B.
								Integer currentValue = (Integer)NumericUtils.nvl(validCounters.get(answerGroupID), 0);
								
								if (innerIsValid) {
									currentValue++;
								}
								
								validCounters.put(answerGroupID, currentValue);
								
								// Inner problems are reported only for inner questions that
								// validate responses; the check above still decides validity for
								// the counter either way.
								if (innerInvalidErrors != null && innerQuestion.getIsValidateResponse().equals('Y')) {
									invalidQuestions.addAll(innerInvalidErrors);
								}
							}
						}
					}
					
					// Minimum and maximum apply per answer set; a group with no answers at all
					// creates no counter, so no minimum is reported for it. A null or 0 maximum
					// means no upper bound.
					for (Integer totalValid : validCounters.values()) {
						if (totalValid < (Long)NumericUtils.nvl(mainQuestion.getMinValidResponses(), 0L)) {
							invalidQuestions.add(mainQuestion.getTitle() + "»»»»» total valid " + totalValid + " < " + NumericUtils.nvl(mainQuestion.getMinValidResponses(), 0L) + " (minimum)");
						}
						
						if (mainQuestion.getMaxValidResponses() != null && mainQuestion.getMaxValidResponses() != 0 && totalValid > mainQuestion.getMaxValidResponses()) {
							invalidQuestions.add(mainQuestion.getTitle() + "»»»»» total valid " + totalValid + " > " + mainQuestion.getMaxValidResponses() + " (maximum)");
						}
					}
				} else {
					// Other types report every problem of each of the question's answers.
					for (Answer answer : answers.getAnswers(mainQuestion)) {
						List<String> invalidMessages = validateAnswer(mainQuestion, answer, mainQuestion.getTitle());
						
						if (invalidMessages != null) {
							invalidQuestions.addAll(invalidMessages);
						}
					}
				}
			}
		}
		
		return invalidQuestions;
	}
	
	/**
	 * 
	 * @param surveyID
	 * @param language
	 * @return
	 * @throws DataSetException
	 */
	public Map<QuestionDependency, String> validateSurveyRules(Long surveyID, String language) throws DataSetException {
		// A null ID logs a warning and returns an empty map; otherwise the survey is loaded and
		// validated through its form.
		if (surveyID == null) {
			DIFLogger.getLogger().warn("Called validateFormRules with no surveyID!");
			
			return new HashMap<QuestionDependency, String>();
		} else {
			return validateSurveyRules(getComQuestService().getSurveyDataSet().get(surveyID.toString()), language);
		}
	}
	
	/**
	 * 
	 * @param survey
	 * @param language
	 * @return
	 * @throws DataSetException
	 */
	public Map<QuestionDependency, String> validateSurveyRules(Survey survey, String language) throws DataSetException {
		// A null survey logs a warning and returns an empty map; otherwise the rules of its form
		// are checked, through the same cache validateFormRules uses.
		if (survey == null) {
			DIFLogger.getLogger().warn("Called validateFormRules with no survey!");
			
			return new HashMap<QuestionDependency, String>();
		} else {
			return this.validateFormRules(survey.getForm().getId(), language);
		}
	}
	
	/**
	 * Collects query rows into a map keyed by each row's id attribute as a string; a later row
	 * with the same id would replace an earlier one. The queries that use it group by id, so each
	 * key has one row.
	 */
	private class MapCollector extends CollectorListProcessor {
		
		Map<String, GenericBeanAttributes> resultMap = new HashMap<String, GenericBeanAttributes>();
		
		public Map<String, GenericBeanAttributes> getResultMap() {
			return resultMap;
		}
		@Override
		public void processRecord(Object record) {
			GenericBeanAttributes bean = (GenericBeanAttributes)record;
			
			resultMap.put(bean.getAttributeAsString("id"), bean);		
		}
		
	}
}
