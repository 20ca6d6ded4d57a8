/*
 * Form tag input that builds the definition for a form editor, carrying display and editing
 * settings such as width, CSS class, protected edit mode, dependencies, translations and input
 * visibility. getForm works out the form ID from the explicit formID first, then the tag value,
 * then the parameter named after the tag ID read in the stage context, and loads that form from
 * the service's form data set. It keeps the loaded form in a field. generateInputDefinition copies
 * the settings and the loaded form into the definition, and customCleanUp restores the field
 * defaults.
 */
package pt.bratevex.comquest.business.presentation.taglibs;

import pt.bratevex.comquest.business.presentation.taglibs.definition.FormEditorFieldDefinition;
import pt.bratevex.comquest.model.IComQuestService;
import pt.bratevex.comquest.model.data.Form;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.views.jsp.taglibs.form.AbstractFormInput;
import pt.bratevex.utils.common.StringUtils;

/**
 * Form Editor field
 */
public class FormEditorField extends AbstractFormInput<FormEditorFieldDefinition> {

	private static final long	serialVersionUID	= 2549529777224238434L;
	private String cssClass;
	private boolean				enableDependencies			= true;
	private boolean				enableTranslations			= true;
	/**
	 * Holds the last form loaded by getForm; customCleanUp clears it.
	 */
	private Form form;
	private Long				formID;

	private boolean protectedEditMode = false;
	private Boolean				showInput					= true;
	private String				width						= null;

	public FormEditorField() {
		super();
	}

	@Override
	protected void customCleanUp() {
		this.formID = null;
		this.enableDependencies = true;
		this.enableTranslations = true;
		this.protectedEditMode = false;
		this.showInput = true;
		this.cssClass = null;
		this.width = null;
		this.form = null;
	}

	@Override
	protected Object customClone(Object instance) {
		// All tag settings are copied; the cached form is not.
		FormEditorField clone = (FormEditorField) instance;
		clone.setFormID(this.getFormID());
		clone.setEnableDependencies(this.enableDependencies);
		clone.setEnableTranslations(this.enableTranslations);
		clone.setWidth(this.width);
		clone.setProtectedEditMode(this.protectedEditMode);
		clone.setCssClass(this.cssClass);
		clone.setShowInput(this.showInput);
		return clone;
	}

	@Override
	protected FormEditorFieldDefinition generateInputDefinition() {
		FormEditorFieldDefinition definition = new FormEditorFieldDefinition(this.getFormDefinition());
		definition.setWidth(this.getWidth());
		definition.setProtectedEditMode(this.isProtectedEditMode());
		definition.setEnableDependencies(this.isEnableDependencies());
		definition.setEnableTranslations(this.isEnableTranslations());
		// The input name holds two names separated by a comma: the tag ID, then the tag ID with
		// "desc" appended, e.g. "myForm,myFormdesc".
		definition.setFormHTMLInputName(this.getId() + "," + this.getId() + "desc");
		definition.setShowInput(this.getShowInput());
		definition.setCssClass(this.getCssClass());
		try {
				// getForm runs here and again on the next line, each time querying when an ID is
				// found. With no explicit formID, the ID is taken from the loaded form; e.g. tag
				// value "12" gives form 12 and form ID 12.
				definition.setForm(this.getForm());
				if ( this.getFormID()==null && getForm()!=null)
					definition.setFormID(this.getForm().getId());
				else
				definition.setFormID(this.getFormID());
		} catch (Exception e) {
			// If getForm throws, the error is printed and the definition is still returned,
			// without a form or form ID.
			e.printStackTrace();
		}
		return definition;
	}

	public String getCssClass() {
		return cssClass;
	}

	public Form getForm()   throws DataSetException, ParameterException  {

		String inferedFormID;
		// An explicit formID wins; e.g. formID 7 loads form 7 even when the tag value is "12".
		if (formID != null) {
			inferedFormID = formID.toString();
		} else if (StringUtils.isNotBlank(this.getValue())) {
			inferedFormID = this.getValue();
		} else {
			inferedFormID = this.getParameter(this.getId()).getValueAsString(this.getStageInstance().getContext());
		}

		// With no ID from any source the query is skipped and the form already held is returned,
		// which is null after cleanup.
		if (StringUtils.isNotBlank(inferedFormID)) {
			IComQuestService comQuestService = (IComQuestService) DIFIoCRegistry.getRegistry().getImplementation(
					IComQuestService.class);
			Query<Form> queryForm = comQuestService.getFormDataSet().query();
			queryForm.equals("id",inferedFormID);
			this.form = queryForm.singleValue();
		}
		return form;
	}

	public Long getFormID() {
		return formID;
	}
	public Boolean getShowInput() {
		return showInput;
	}
	public String getWidth() {
		return width;
	}
	public boolean isEnableDependencies() {
		return enableDependencies;
	}
	public boolean isEnableTranslations() {
		return enableTranslations;
	}
	public boolean isProtectedEditMode() {
		return protectedEditMode;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	public void setEnableDependencies(boolean enableDependencies) {
		this.enableDependencies = enableDependencies;
	}

	public void setEnableTranslations(boolean enableTranslations) {
		this.enableTranslations = enableTranslations;
	}

	public void setFormID(Long formID) {
		this.formID = formID;
	}

	public void setProtectedEditMode(boolean protectedEditMode) {
		this.protectedEditMode = protectedEditMode;
	}

	public void setShowInput(Boolean showInput) {
		this.showInput = showInput;
	}

	public void setWidth(String width) {
		this.width = width;
	}

}
