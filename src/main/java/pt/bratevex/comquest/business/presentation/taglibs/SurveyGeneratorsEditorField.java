package pt.bratevex.comquest.business.presentation.taglibs;

import pt.bratevex.comquest.business.presentation.taglibs.definition.SurveyGeneratorsEditorFieldDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.form.AbstractFormInput;

public class SurveyGeneratorsEditorField extends AbstractFormInput<SurveyGeneratorsEditorFieldDefinition> {


	private static final long serialVersionUID = -8106369219722706291L;
	private Long accountID;
	private Long surveyID;
	private Long surveyReportID;
	private Long targetID;
	private String width = null;

	protected void customCleanUp() {
		surveyID = null;
		surveyReportID = null;
		targetID = null;
		width = null;
	}

	protected Object customClone(Object instance) {
		SurveyGeneratorsEditorField clone = (SurveyGeneratorsEditorField) instance;
		clone.setSurveyID(surveyID);
		clone.setTargetID(targetID);
		clone.setWidth(width);
		return clone;
	}

	@Override
	protected SurveyGeneratorsEditorFieldDefinition generateInputDefinition() {
		SurveyGeneratorsEditorFieldDefinition definition = new SurveyGeneratorsEditorFieldDefinition(getFormComponent());
		definition.setWidth(getWidth());
		definition.setAccountID(accountID);
		// An ID of 0 is treated as not set
		definition.setSurveyID(surveyID != null && surveyID != 0l ? getSurveyID() : null);
		definition.setSurveyReportID(surveyReportID != null && surveyReportID != 0l ? getSurveyReportID() : null);
		definition.setTargetID(targetID != null && targetID != 0l ? getTargetID() : null);
		definition.setFormHTMLInputName(getId()+","+ getId() + "desc");
		return definition;
	}

	/**
	 * @return the accountID
	 */
	public Long getAccountID() {
		return accountID;
	}


	/**
	 * @param accountID the accountID to set
	 */
	public void setAccountID(Long accountID) {
		this.accountID = accountID;
	}


	/**
	 * @return the surveyID
	 */
	public Long getSurveyID() {
		return surveyID;
	}


	/**
	 * @param surveyID the surveyID to set
	 */
	public void setSurveyID(Long surveyID) {
		this.surveyID = surveyID;
	}


	/**
	 * @return the surveyReportID
	 */
	public Long getSurveyReportID() {
		return surveyReportID;
	}


	/**
	 * @param surveyReportID the surveyReportID to set
	 */
	public void setSurveyReportID(Long surveyReportID) {
		this.surveyReportID = surveyReportID;
	}

	/**
	 * @return the targetID
	 */
	public Long getTargetID() {
		return targetID;
	}

	/**
	 * @param targetID the targetID to set
	 */
	public void setTargetID(Long targetID) {
		this.targetID = targetID;
	}

	/**
	 * @return the width
	 */
	public String getWidth() {
		return width;
	}


	/**
	 * @param width the width to set
	 */
	public void setWidth(String width) {
		this.width = width;
		if(inputDefinition != null){
			getInputDefinition().setWidth(width);	
		}
	}
}
