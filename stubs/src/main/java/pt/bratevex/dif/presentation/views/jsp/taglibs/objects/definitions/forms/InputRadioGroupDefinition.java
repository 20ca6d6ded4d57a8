/* Stand-in for the DIF framework, written from the ComQuest callers: radio rows sharing one set of options (a question matrix). */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;

public class InputRadioGroupDefinition extends InputFieldGroupDefinition {

	private List<Option<String>> options = new ArrayList<Option<String>>();
	private boolean border;
	private boolean legend;

	public InputRadioGroupDefinition(IFormDefinition formDefinition) {
		super(formDefinition);
	}

	@Override
	public InputType getInputType() {
		return InputType.RADIOGROUP;
	}

	public List<Option<String>> getOptions() {
		return options;
	}

	public void setOptions(List<Option<String>> options) {
		this.options = options;
	}

	public void setBorder(boolean border) {
		this.border = border;
	}

	public void setLegend(boolean legend) {
		this.legend = legend;
	}
}
