/*
 * Form tag input that carries a form ID and a survey ID into an embedded-form field definition.
 * customCleanUp resets both IDs to null, customClone copies them onto the given instance, and
 * generateInputDefinition passes them, together with the form component, into a new definition.
 */
package pt.bratevex.comquest.business.presentation.taglibs;

import pt.bratevex.comquest.business.presentation.taglibs.definition.EmbededFormFieldDefinition;
import pt.bratevex.dif.presentation.views.jsp.taglibs.form.AbstractFormInput;

/**
 * Embedded form field
 */
public class EmbededFormField extends AbstractFormInput<EmbededFormFieldDefinition> {

	private static final long	serialVersionUID	= -4206239081771825863L;

	private Long				formID;
	private Long				surveyID;

	public EmbededFormField() {
		super();
	}

	@Override
	protected void customCleanUp() {
		this.formID = null;
		this.surveyID = null;
	}

	@Override
	protected Object customClone(Object instance) {
		// The instance is cast without a check, so it must be an EmbededFormField.
		EmbededFormField clone = (EmbededFormField) instance;
		clone.setFormID(this.getFormID());
		clone.setSurveyID(this.getSurveyID());
		return clone;
	}

	@Override
	protected EmbededFormFieldDefinition generateInputDefinition() {
		EmbededFormFieldDefinition definition = new EmbededFormFieldDefinition(this.getFormComponent());
		definition.setSurveyID(this.getSurveyID());
		definition.setFormID(this.getFormID());
		return definition;
	}

	public Long getFormID() {
		return formID;
	}

	public Long getSurveyID() {
		return surveyID;
	}

	public void setFormID(Long formID) {
		this.formID = formID;
	}

	public void setSurveyID(Long surveyID) {
		this.surveyID = surveyID;
	}

}
