/* Stand-in for the DIF framework, written from the ComQuest callers: an HTML text input (a text area holding the HTML). */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;

public class InputHTMLEditorDefinition extends AbstractInputDefinition {

	private boolean basicToolbar;
	private String width;
	private int height = 200;

	public InputHTMLEditorDefinition(IFormDefinition formDefinition) {
		super(formDefinition);
	}

	@Override
	public String generateSpecificHTMLAfterContent(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText) {
		return "<textarea" + inputAttributes(true) + " class=\"htmlEditor" + (basicToolbar ? " basicToolbar" : "") + "\" style=\"height:" + height + "px"
				+ (width == null ? "" : ";width:" + (width.matches("\\d+") ? width + "px" : width)) + "\">" + escape(getValue()) + "</textarea>\n";
	}

	@Override
	public InputType getInputType() {
		return InputType.HTMLEDITOR;
	}

	public void setBasicToolbar(boolean basicToolbar) {
		this.basicToolbar = basicToolbar;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
