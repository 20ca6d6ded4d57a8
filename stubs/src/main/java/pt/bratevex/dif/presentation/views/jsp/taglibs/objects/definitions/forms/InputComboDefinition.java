/* Stand-in for the DIF framework, written from the ComQuest callers: a drop-down list of options. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;

public class InputComboDefinition extends AbstractInputDefinition {

	private List<Option<Object>> options = new ArrayList<Option<Object>>();
	/** With an empty first choice (the default: CustomForm turns it off only after drawing, and a combo must not answer for the respondent). */
	private boolean addNull = true;

	public InputComboDefinition(IFormDefinition formDefinition) {
		super(formDefinition);
	}

	@Override
	public String generateSpecificHTMLAfterContent(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText) {
		StringBuilder html = new StringBuilder("<select" + inputAttributes(false) + ">\n");
		if (addNull)
			html.append("<option value=\"\"></option>\n");
		for (Option<Object> option : options) {
			String key = String.valueOf(option.getKey());
			html.append("<option value=\"" + escape(key) + "\"" + (key.equals(getValue()) ? " selected=\"selected\"" : "") + ">" + option.getValue()
					+ "</option>\n");
		}
		return html.append("</select>\n").toString();
	}

	@Override
	public InputType getInputType() {
		return InputType.COMBO;
	}

	public void setOptions(List<Option<Object>> options) {
		this.options = options;
	}

	public void setAddNull(boolean addNull) {
		this.addNull = addNull;
	}
}
