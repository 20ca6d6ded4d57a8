/* Stand-in for the DIF framework, written from the ComQuest callers: a multi-line text input. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;

public class InputMemoDefinition extends AbstractInputDefinition {

	private int cols = 80;
	private int rows = 3;
	private boolean richMode;

	public InputMemoDefinition(IFormDefinition formDefinition) {
		super(formDefinition);
	}

	@Override
	public String generateSpecificHTMLAfterContent(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText) {
		return "<textarea" + inputAttributes(true) + " cols=\"" + cols + "\" rows=\"" + rows + "\"" + (richMode ? " class=\"richMode\"" : "") + ">"
				+ escape(getValue()) + "</textarea>\n";
	}

	@Override
	public InputType getInputType() {
		return InputType.MEMO;
	}

	public void setCols(int cols) {
		this.cols = cols;
	}

	public void setRows(int rows) {
		this.rows = rows;
	}

	public void setRichMode(boolean richMode) {
		this.richMode = richMode;
	}
}
