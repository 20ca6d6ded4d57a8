/* Stand-in for the DIF framework, written from the ComQuest callers: a one-line text input. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;

public class InputTextDefinition extends AbstractInputDefinition {

	private String width;
	private String placeHolder;
	private String cssClass;
	private String innerComponentContent;
	private boolean simpleText;

	public InputTextDefinition(IFormDefinition formDefinition) {
		super(formDefinition);
	}

	/** The input (or, in simple text mode, the value as HTML), then the inner content (e.g. links). */
	@Override
	public String generateSpecificHTMLAfterContent(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText) {
		String input = simpleText ? "<span id=\"" + getId() + "\" class=\"simpleText\">" + (getValue() == null ? "" : getValue()) + "</span>"
				: "<input type=\"" + getHTMLType() + "\"" + inputAttributes(true) + " value=\"" + escape(getValue()) + "\""
						+ (placeHolder == null ? "" : " placeholder=\"" + escape(placeHolder) + "\"") + (cssClass == null ? "" : " class=\"" + cssClass + "\"")
						+ (width == null ? "" : " style=\"width:" + (width.matches("\\d+") ? width + "px" : width) + "\"") + "/>";
		return input + (innerComponentContent == null ? "" : innerComponentContent) + "\n";
	}

	protected String getHTMLType() {
		return "text";
	}

	@Override
	public InputType getInputType() {
		return InputType.TEXT;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public void setPlaceHolder(String placeHolder) {
		this.placeHolder = placeHolder;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	public String getInnerComponentContent() {
		return innerComponentContent;
	}

	public void setInnerComponentContent(String innerComponentContent) {
		this.innerComponentContent = innerComponentContent;
	}

	public void setSimpleText(boolean simpleText) {
		this.simpleText = simpleText;
	}
}
