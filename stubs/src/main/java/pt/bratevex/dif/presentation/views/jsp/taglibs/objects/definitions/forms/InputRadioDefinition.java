/* Stand-in for the DIF framework, written from the ComQuest callers: radio buttons (its own options, or its radio group's), optionally clearable. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;
import pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans.Option;

public class InputRadioDefinition extends AbstractInputDefinition {

	private List<Option<String>> options;
	private String layout = "horizontal";
	private boolean allowClear;
	private InputRadioGroupDefinition radioGroupDefinition;

	public InputRadioDefinition(IFormDefinition formDefinition) {
		super(formDefinition);
	}

	@Override
	public String generateSpecificHTMLAfterContent(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText) {
		List<Option<String>> choices = options != null ? options
				: radioGroupDefinition != null ? radioGroupDefinition.getOptions() : new ArrayList<Option<String>>();
		StringBuilder html = new StringBuilder("<span class=\"radioOptions " + layout + "\" id=\"" + getId() + "Options\">\n");
		int index = 0;
		for (Option<String> option : choices) {
			String optionID = getId() + "_" + index++;
			html.append("<span class=\"radioOption\"><input type=\"radio\"" + inputAttributes(false).replace(" id=\"" + getId() + "\"", " id=\"" + optionID + "\"")
					+ " value=\"" + escape(option.getKey()) + "\"" + (option.getKey() != null && option.getKey().equals(getValue()) ? " checked=\"checked\"" : "")
					+ "/><label for=\"" + optionID + "\">" + option.getValue() + "</label></span>" + ("vertical".equals(layout) ? "<br/>" : " ") + "\n");
		}
		if (allowClear && !isReadonly()) {
			String clear = parentTag == null ? null : parentTag.getTagMessage("clear");
			html.append("<a href=\"#\" class=\"radioClear\" onclick=\"var r = document.getElementsByName('" + getId()
					+ "'); for (var i = 0; i < r.length; i++) r[i].checked = false; return false;\">" + (clear == null ? "&#215;" : clear) + "</a>\n");
		}
		return html.append("</span>\n").toString();
	}

	@Override
	public InputType getInputType() {
		return InputType.RADIO;
	}

	public void setOptions(List<Option<String>> options) {
		this.options = options;
	}

	public void setLayout(String layout) {
		this.layout = layout;
	}

	public void setAllowClear(boolean allowClear) {
		this.allowClear = allowClear;
	}

	public void setRadioGroupDefinition(InputRadioGroupDefinition radioGroupDefinition) {
		this.radioGroupDefinition = radioGroupDefinition;
	}
}
