/*
 * Keeps a mailing definition wizard's state between requests by placing itself in the session
 * under one fixed key, which persistToSession, getInstanceFromSession and clearSession share. It
 * carries the SurveyMailing being edited, the wizard step, the chosen mailing type and a
 * just-created flag. determineCurrentStepFromData picks the step from which mailing fields are
 * filled, and persistMailingToDatabase and update pass the mailing to ComQuestFlow to create or
 * change it.
 */
package pt.bratevex.comquest.entities.backoffice.beans;

import pt.bratevex.comquest.business.rules.ComQuestFlow;
import pt.bratevex.comquest.model.data.SurveyMailing;
import pt.bratevex.dif.controller.interfaces.IDIFSession;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.rules.exceptions.MissingContextException;
import pt.bratevex.dif.rules.exceptions.flow.FlowException;
import pt.bratevex.utils.common.StringUtils;

/** This class is a bean for the "Define Participant Mailing" wizard. */
public class MailingEditorMailingDefinition {
	
	/** {@value} */
	private static final String NEW_SURVEYMAILING_WIZARD_SESSION_ID = "NewSurveyMailingWizardSessionID";
		
	/**
	 * Overwrites the shared key with null instead of a stored wizard.
	 */
	public static void clearSession(IDIFSession session) {
		session.addAttribute(NEW_SURVEYMAILING_WIZARD_SESSION_ID, null);
	}
	
	public static MailingEditorMailingDefinition getInstanceFromSession(IDIFSession session) {
		return (MailingEditorMailingDefinition) session.getAttribute(NEW_SURVEYMAILING_WIZARD_SESSION_ID);
	}
	
	public enum Types {
		AVAILABILITY,
		CUSTOM,
		GENERAL_MESSAGE,
		REMEMBER_PENDING,
		THANK_YOU
	};
	
	/**
	 * Package-private, and also what isStep1Available returns.
	 */
	boolean isJustCreated = false;
	private Types mailingType;
	private SurveyMailing surveyMailing;
	
	private int currentStep = 1;

	public MailingEditorMailingDefinition(SurveyMailing surveyMailing) {
		this.surveyMailing = surveyMailing;
	}

	/**
	 * Checks fields in order and stops at the first gap: no mailing gives 1, a blank filter list
	 * gives 2, a blank title or body gives 3, otherwise 4. For example, a mailing with a filter
	 * list and a title but a blank body yields 3, which is also stored as the current step.
	 */
	public int determineCurrentStepFromData() {
		SurveyMailing surveyMailing = getSurveyMailing();
		if (surveyMailing == null) {
			setCurrentStep(1);
		} else if(StringUtils.isBlank(surveyMailing.getFilterList())) {
			setCurrentStep(2);
		} else if(StringUtils.isBlank(surveyMailing.getTitle()) || StringUtils.isBlank(surveyMailing.getBody())) {
			setCurrentStep(3);
		} else {
			setCurrentStep(4);
		}
		return getCurrentStep();
	}
	
	public int getCurrentStep() {
		return currentStep;
	}
	
	public Types getMailingType() {
		return mailingType;
	}
	
	public SurveyMailing getSurveyMailing() {
		return surveyMailing;
	}
		
	public boolean isJustCreated() {
		return isJustCreated;
	}
	
	public boolean isStep1Available() {
		return isJustCreated;
	}
	
	/**
	 * Creates the mailing in the database; the stored mailing, with its
	 * generated ID, replaces the current one and is returned
	 */
	public SurveyMailing persistMailingToDatabase() throws DataSetException, MissingContextException, FlowException {
		// The field is replaced, so a later update() works on the mailing returned by the flow.
		surveyMailing = (SurveyMailing) ComQuestFlow.getInstance().createSurveyMailing(this.surveyMailing).getValue();
		return surveyMailing;
	}
	
	public void persistToSession(IDIFSession session) {
		session.addAttribute(NEW_SURVEYMAILING_WIZARD_SESSION_ID, this);
	}
	
	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}

	public void setJustCreated(boolean isJustCreated) {
		this.isJustCreated = isJustCreated;
	}

	public void setMailingType(Types mailingType) {
		this.mailingType = mailingType;
	}
	
	/**
	 * Will persist the current instance and return it
	 */
	public SurveyMailing update() throws DataSetException, MissingContextException, FlowException {
		// The returned mailing is not stored back into the field.
		return (SurveyMailing) ComQuestFlow.getInstance().updateSurveyMailing(surveyMailing).getValue();
	}

}
