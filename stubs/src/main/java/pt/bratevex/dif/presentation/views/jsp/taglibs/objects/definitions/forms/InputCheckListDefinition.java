/* Stand-in for the DIF framework, written from the ComQuest callers: a list of check boxes with a minimum and maximum of ticked ones. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.presentation.views.jsp.taglibs.AbstractDIFTag;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;
import pt.bratevex.utils.config.ConfigurationException;

public class InputCheckListDefinition extends AbstractInputDefinition {

	private final List<InputCheckDefinition> checks = new ArrayList<InputCheckDefinition>();
	private Number minimumSelections;
	private Number maximumSelections;

	public InputCheckListDefinition(IFormDefinition formDefinition) {
		super(formDefinition);
	}

	/** Each check box, then the script enforcing the limits. */
	@Override
	public String generateSpecificHTMLAfterContent(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText)
			throws ConfigurationException {
		StringBuilder html = new StringBuilder();
		for (InputCheckDefinition check : checks)
			html.append(check.generateFullHTML(parentTag, form, insideFormText));
		return html.append(AbstractDIFTag.getWebUIHTMLGenerator().getCheckList(parentTag, form, this)).toString();
	}

	@Override
	public InputType getInputType() {
		return InputType.CHECKLIST;
	}

	public void addCheck(InputCheckDefinition check) {
		checks.add(check);
	}

	public List<InputCheckDefinition> getChecks() {
		return checks;
	}

	public Number getMinimumSelections() {
		return minimumSelections;
	}

	public void setMinimumSelections(Number minimumSelections) {
		this.minimumSelections = minimumSelections;
	}

	public Number getMaximumSelections() {
		return maximumSelections;
	}

	public void setMaximumSelections(Number maximumSelections) {
		this.maximumSelections = maximumSelections;
	}
}
