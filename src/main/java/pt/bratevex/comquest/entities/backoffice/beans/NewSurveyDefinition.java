/*
 * Holds a survey being defined through a wizard, kept between requests in the session under one
 * fixed key, and creates or updates it through ComQuestFlow. It also copies a survey tree:
 * copyInnerSurveys inserts a copy of each child of the source under the destination. copyForm then
 * duplicates the child's form and returns a map of question IDs to copied questions, and setTarget
 * uses that map to attach a target. The child is then updated, and copyReport optionally
 * duplicates its reports. copyTargetAction steers target and report handling, with "copy" and
 * "same" as the values acted on.
 */
package pt.bratevex.comquest.entities.backoffice.beans;

import java.util.HashMap;
import java.util.Map;

import pt.bratevex.comquest.business.rules.ComQuestFlow;
import pt.bratevex.comquest.business.rules.ComQuestRules;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Form;
import pt.bratevex.comquest.model.data.Question;
import pt.bratevex.comquest.model.data.Survey;
import pt.bratevex.comquest.model.data.SurveyReport;
import pt.bratevex.comquest.model.data.Target;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.dif.rules.exceptions.rules.RuleGroupException;

/** This class is a bean for the "Define New Survey" wizard.
 * <p>
 * See {@link #getInstanceFromSession(IDIFSession)} and
 * {@link #persistToSession(IDIFSession)}. */
public class NewSurveyDefinition {
	
	/** {@value} */
	private static final String NEW_SURVEY_WIZARD_SESSION_ID = "NewSurveyWizardSessionID";
		
	/**
	 * Overwrites the shared key with null, dropping the stored wizard.
	 */
	public static void clearSession(IDIFSession session) {
		session.addAttribute(NEW_SURVEY_WIZARD_SESSION_ID, null);
	}
	
	public static NewSurveyDefinition getInstanceFromSession(IDIFSession session) {
		return (NewSurveyDefinition) session.getAttribute(NEW_SURVEY_WIZARD_SESSION_ID);
	}
	
	private int currentStep = 1;
	
	private Survey survey;
	
	public NewSurveyDefinition(Survey survey) {
		this.survey = survey;
	}

	/**
	 * Returns the question map filled in by duplicateForm. If the source has no form, the map
	 * stays empty and the destination's form is left as it is. The copied form takes the
	 * destination survey's title.
	 */
	public Map<Long, Question> copyForm(Survey sourceSurvey, Survey survey, String copyTargetAction) throws RuleGroupException, MissingContextException, DataSetException {
		Map<Long, Question> questionEquivMap = new HashMap<Long, Question>();
		if(sourceSurvey.getForm() != null) {
			Form form = ComQuestRules.getInstance().duplicateForm(sourceSurvey.getForm().getId(), questionEquivMap);
			form.setTitle(survey.getTitle());
			survey.setForm(form);
		}
		return questionEquivMap;
	}
	
	public void copyInnerSurveys(Survey sourceSurvey, Survey destinationSurvey, String copyTargetAction,
			Boolean copyAnonymous, boolean copyReports, IDIFContext context) throws DataSetException, MissingContextException, RuleGroupException {
		IComQuestService comQuestDB = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		// Selects surveys whose parent survey ID equals the source's ID, compared as a string, so
		// only direct children are copied here.
		for(Survey sourceSurveyChild: comQuestDB.getSurveyDataSet().query().equals(Survey.FK().survey().ID(), sourceSurvey.getId().toString()).asList()){
			Survey newDestinationSurveyChild = new Survey();
			newDestinationSurveyChild.setAccount(destinationSurvey.getAccount());
			newDestinationSurveyChild.setSurvey(destinationSurvey);
			newDestinationSurveyChild.setTitle(sourceSurveyChild.getTitle());
			newDestinationSurveyChild.setBusinessUid(sourceSurveyChild.getBusinessUid());
			newDestinationSurveyChild.setSurveyGroup(sourceSurveyChild.getSurveyGroup());
			newDestinationSurveyChild.setDescription(sourceSurveyChild.getDescription());
			newDestinationSurveyChild.setIsMandatory(sourceSurveyChild.getIsMandatory());
			// Anonymity comes from the copyAnonymous argument, not from the source child; a null
			// copyAnonymous throws NullPointerException on unboxing.
			newDestinationSurveyChild.setIsAnonymous(copyAnonymous?'Y':'N');
			newDestinationSurveyChild.setSurveyType(sourceSurveyChild.getSurveyType());
			newDestinationSurveyChild.setAutoRefreshTime(sourceSurveyChild.getAutoRefreshTime());
			newDestinationSurveyChild.setStartDate(sourceSurveyChild.getStartDate());
			newDestinationSurveyChild.setEndDate(sourceSurveyChild.getEndDate());
			newDestinationSurveyChild.setInstanceEndDateExp(sourceSurveyChild.getInstanceEndDateExp());
			newDestinationSurveyChild.setInstanceEndDateIncExp(sourceSurveyChild.getInstanceEndDateIncExp());
			newDestinationSurveyChild.setPosition(sourceSurveyChild.getPosition());
			newDestinationSurveyChild.setIsRestricted(sourceSurveyChild.getIsRestricted());
			newDestinationSurveyChild.setIndexForGenerators(sourceSurveyChild.getIndexForGenerators());
			newDestinationSurveyChild.setGroupAsOne(sourceSurveyChild.getGroupAsOne());
			// Copies start unarchived, inactive and with no target; setTarget attaches the target
			// later.
			newDestinationSurveyChild.setIsArchived('N');
			newDestinationSurveyChild.setIsActive('N');
			newDestinationSurveyChild.setTarget(null);
			// Inserted before its form and target exist, then updated once both are set.
			comQuestDB.getSurveyDataSet().insert(newDestinationSurveyChild);
			
			// The question map is passed on so duplicateTarget can relate the source's questions
			// to their copies.
			Map<Long, Question> questionEquivMap = copyForm(sourceSurveyChild, newDestinationSurveyChild, copyTargetAction);
			setTarget(sourceSurveyChild, newDestinationSurveyChild, copyTargetAction, questionEquivMap);
			comQuestDB.getSurveyDataSet().update(newDestinationSurveyChild);
			if(copyReports) {
				copyReport(sourceSurveyChild, newDestinationSurveyChild, copyTargetAction, context.getLanguage());
			}
		}
	}

	/**
	 * Copies every report of the source, using a left outer join on target so that reports lacking
	 * one are still returned. The flag passed on is true only when copyTargetAction equals "same"
	 * exactly and case-sensitively, unlike the case-insensitive check in setTarget.
	 */
	public void copyReport(Survey sourceSurvey, Survey survey, String copyTargetAction, String language) throws DataSetException, RuleGroupException, MissingContextException {
		IComQuestService comQuestDB = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		for(SurveyReport sourceReport : comQuestDB.getSurveyReportDataSet().query().addJoin(SurveyReport.FK().target(), JoinType.LEFT_OUTER_JOIN).equals(SurveyReport.FK().survey().ID(), sourceSurvey.getId().toString()).asList()) {
			ComQuestRules.getInstance().copyReport(sourceReport, survey, copyTargetAction.equals("same"), false, language);
		}
	}
	
	public int getCurrentStep() {
		return currentStep;
	}
	
	public Survey getSurvey() {
		return survey;
	}
	
	/**
	 * Creates the survey in the database; the stored survey, with its
	 * generated ID, replaces the current one and is returned
	 */
	public Survey persistNewSurveyToDatabase() throws DataSetException, MissingContextException, FlowException {
		// The field is replaced, so later update() calls act on the stored survey.
		survey = (Survey) ComQuestFlow.getInstance().createSurvey(this.survey).getValue();
		return survey;
	}

	public void persistToSession(IDIFSession session) {
		session.addAttribute(NEW_SURVEY_WIZARD_SESSION_ID, this);
	}
	
	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}

	/**
	 * Acts only when the source has a target. "copy" (case-sensitive) duplicates it with the
	 * question map, renames it to the survey title and saves it. "same" in any case, such as
	 * "SAME", reuses the source's target reloaded by ID. Any other value leaves the survey's
	 * target unchanged.
	 */
	public void setTarget(Survey sourceSurvey, Survey survey, String copyTargetAction, Map<Long, Question> questionEquivMap) throws RuleGroupException, MissingContextException, DataSetException {
		IComQuestService comQuestDB = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(IComQuestService.class);
		
		if(copyTargetAction.equals("copy") && sourceSurvey.getTarget() != null) {
			Target target = ComQuestRules.getInstance().duplicateTarget(sourceSurvey, survey, questionEquivMap);
			target.setDescription(survey.getTitle());
			comQuestDB.getTargetDataSet().update(target);
			survey.setTarget(target);
		} else if(copyTargetAction.equalsIgnoreCase("same") && sourceSurvey.getTarget() != null) {
			survey.setTarget((Target) comQuestDB.getTargetDataSet().get(sourceSurvey.getTarget().getId().toString()));
		}
	}

	/**
	 * Will persist the current instance and return it
	 */
	public Survey update() throws DataSetException, MissingContextException, FlowException {
		// The returned survey is not stored back into the field.
		return (Survey) ComQuestFlow.getInstance().updateSurvey(survey).getValue();
	}

}
