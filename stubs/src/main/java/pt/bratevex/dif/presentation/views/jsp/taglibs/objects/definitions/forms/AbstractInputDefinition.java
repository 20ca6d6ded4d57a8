/* Stand-in for the DIF framework, written from the ComQuest callers: a form field (id, value, label, flags) drawn as plain HTML named by its id. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.dem.interfaces.IStageInstance;
import pt.bratevex.dif.dem.objects.parameters.IParameter;
import pt.bratevex.dif.dem.objects.parameters.errors.ParameterError;
import pt.bratevex.dif.exception.objects.ParameterException;
import pt.bratevex.dif.presentation.views.jsp.taglibs.AbstractDIFTag;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;
import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractInputDefinition {

	private final IFormDefinition formDefinition;
	private String id;
	private String value;
	private String label;
	private boolean readonly;
	private String formContainerLayout;
	private String formHTMLInputName;
	private IParameter<?> parameter;
	private boolean autoSubmit;
	private boolean mandatoryField;
	private int tabIndex;
	private String description;
	private String tip;
	private String labelCSSClass;
	private String helpItemId;

	public AbstractInputDefinition(IFormDefinition formDefinition) {
		this.formDefinition = formDefinition;
	}

	/** HTML after the field's content (the input itself for the framework's fields). */
	public abstract String generateSpecificHTMLAfterContent(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText)
			throws ConfigurationException;

	/** HTML before the field's content (none for the framework's fields). */
	public String generateSpecificHTMLBeforeContent(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText)
			throws ConfigurationException {
		return "";
	}

	public abstract InputType getInputType();

	/** Takes the value from the field's parameter, else from the request parameter of the same name. */
	public void initializeValueField(IDIF2TagExecutionContext tag, IDIFContext context, IFormComponent form)
			throws ParameterException, IllegalAccessException, InstantiationException {
		String newValue = parameter == null ? null : parameter.getValueAsString(context);
		if (newValue == null && context != null && context.getRequest() != null && id != null) {
			Object requestValue = context.getRequest().getParameter(id);
			newValue = requestValue == null ? null : requestValue.toString();
		}
		if (newValue != null)
			value = newValue;
	}

	/** The whole field: label, help link, description, the before/after HTML (null: none), tip and the errors of its parameter. */
	public String generateFullHTML(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText) throws ConfigurationException {
		StringBuilder html = new StringBuilder("<div class=\"difField" + (mandatoryField ? " mandatory" : "") + (isReadonly() ? " readonly" : "")
				+ "\" id=\"" + id + "Field\">\n");
		if (label != null && getInputType() != InputType.CHECK && getInputType() != InputType.CUSTOM)
			html.append("<label for=\"" + id + "\"" + (labelCSSClass == null ? "" : " class=\"" + labelCSSClass + "\"") + ">" + label
					+ (mandatoryField ? " <span class=\"mandatoryMark\">*</span>" : "") + "</label>\n");
		if (helpItemId != null)
			html.append("<a class=\"helpLink\" href=\"#help_" + helpItemId + "\">?</a>\n");
		if (description != null)
			html.append("<div class=\"fieldDescription\">" + description + "</div>\n");
		String before = generateSpecificHTMLBeforeContent(parentTag, form, insideFormText);
		String after = generateSpecificHTMLAfterContent(parentTag, form, insideFormText);
		html.append(before == null ? "" : before).append(after == null ? "" : after);
		if (tip != null)
			html.append(AbstractDIFTag.getWebUIHTMLGenerator().getTip(tip, null, id));
		html.append("<span class=\"fieldError\" id=\"" + id + "Error\">");
		IStageInstance stage = parentTag instanceof AbstractDIFTag ? ((AbstractDIFTag) parentTag).getStageInstance() : null;
		List<ParameterError> errors = stage == null || stage.getParameterErrors() == null || id == null ? null
				: stage.getParameterErrors().getErrors().get(id.toLowerCase());
		if (errors != null)
			for (ParameterError error : errors)
				html.append(error.getMessage()).append(' ');
		return html.append("</span>\n</div>\n").toString();
	}

	/** Common attributes of an input: id, name (the id), tab index, read-only (disabled when not a text input). */
	protected String inputAttributes(boolean textInput) {
		return " id=\"" + id + "\" name=\"" + id + "\"" + (tabIndex > 0 ? " tabindex=\"" + tabIndex + "\"" : "")
				+ (isReadonly() ? textInput ? " readonly=\"readonly\"" : " disabled=\"disabled\"" : "")
				+ (autoSubmit ? " onchange=\"this.form.submit()\"" : "");
	}

	protected static String escape(String text) {
		return text == null ? "" : StringEscapeUtils.escapeHtml(text);
	}

	/** Whether a value means a ticked check box. */
	protected static boolean isChecked(String value) {
		return value != null && value.trim().matches("(?i)true|on|y|yes|s|sim|1");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/** Read-only by itself or because its form is. */
	public boolean isReadonly() {
		return readonly || (formDefinition != null && formDefinition.isReadonly());
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public IFormDefinition getFormDefinition() {
		return formDefinition;
	}

	public String getFormContainerLayout() {
		return formContainerLayout;
	}

	public void setFormContainerLayout(String formContainerLayout) {
		this.formContainerLayout = formContainerLayout;
	}

	/** The HTML input names the field submits, comma separated (default: its id). */
	public String getFormHTMLInputName() {
		return formHTMLInputName != null ? formHTMLInputName : id;
	}

	public void setFormHTMLInputName(String formHTMLInputName) {
		this.formHTMLInputName = formHTMLInputName;
	}

	public IParameter<?> getParameter() {
		return parameter;
	}

	public void setParameter(IParameter<?> parameter) {
		this.parameter = parameter;
	}

	public void setAutoSubmit(boolean autoSubmit) {
		this.autoSubmit = autoSubmit;
	}

	public boolean isMandatoryField() {
		return mandatoryField;
	}

	public void setMandatoryField(boolean mandatoryField) {
		this.mandatoryField = mandatoryField;
	}

	public void setTabIndex(int tabIndex) {
		this.tabIndex = tabIndex;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setTip(String tip) {
		this.tip = tip;
	}

	public void setLabelCSSClass(String labelCSSClass) {
		this.labelCSSClass = labelCSSClass;
	}

	public void setHelpItemId(String helpItemId) {
		this.helpItemId = helpItemId;
	}

	/** The group the field is drawn in (not kept: the group draws its fields); returns this field. */
	public AbstractInputDefinition setFieldGroupDefinition(InputFieldGroupDefinition fieldGroupDefinition) {
		return this;
	}
}
