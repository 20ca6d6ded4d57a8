/*
 * Abstract base for custom form field definitions: it keeps a form id and a survey id as plain
 * properties and reports its input type as CUSTOM. Concrete subclasses still have to generate the
 * markup placed before and after the field content.
 */
package pt.bratevex.comquest.business.presentation.taglibs.definition;

import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.AbstractInputDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.IFormDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.InputType;

/**
 * Both ids start as null and are only stored and returned here; nothing in this class reads them
 * to build markup.
 */
public abstract class AbstractFormFieldDefinition extends AbstractInputDefinition {
	
	private Long formID;
	private Long surveyID;
	
	/**
	 * @param formDefinition
	 */
	public AbstractFormFieldDefinition(IFormDefinition formDefinition) {
		super(formDefinition);
	}

	public Long getFormID() {
		return formID;
	}

	/* (non-Javadoc)
	 * @see pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms.AbstractInputDefinition#getInputType()
	 */
	@Override
	public InputType getInputType() {
		return InputType.CUSTOM;
	}
	
	public Long getSurveyID() {
		return surveyID;
	}
	
	public void setFormID(Long formID) {
		this.formID = formID;
	}
	/**
	 * @param surveyID the surveyID to set
	 */
	public void setSurveyID(Long surveyID) {
		this.surveyID = surveyID;
	}
	
}
