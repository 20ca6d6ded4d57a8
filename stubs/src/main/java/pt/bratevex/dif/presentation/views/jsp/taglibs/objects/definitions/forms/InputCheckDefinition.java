/* Stand-in for the DIF framework, written from the ComQuest callers: a check box submitting "ON" when ticked, with its label after it. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;

public class InputCheckDefinition extends AbstractInputDefinition {

	public InputCheckDefinition(IFormDefinition formDefinition) {
		super(formDefinition);
	}

	@Override
	public String generateSpecificHTMLAfterContent(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText) {
		return "<input type=\"checkbox\"" + inputAttributes(false) + " value=\"ON\"" + (isChecked(getValue()) ? " checked=\"checked\"" : "") + "/>"
				+ (getLabel() == null ? "" : "<label for=\"" + getId() + "\">" + getLabel() + "</label>") + "\n";
	}

	@Override
	public InputType getInputType() {
		return InputType.CHECK;
	}
}
