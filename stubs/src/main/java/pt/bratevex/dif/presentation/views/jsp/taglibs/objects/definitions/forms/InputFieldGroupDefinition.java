/* Stand-in for the DIF framework, written from the ComQuest callers: a group of fields (each drawn on its own) and the page elements belonging to it. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.definitions.forms;

import java.util.ArrayList;
import java.util.List;

import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IDIF2TagExecutionContext;
import pt.bratevex.dif.presentation.views.jsp.taglibs.interfaces.IFormComponent;

public class InputFieldGroupDefinition extends AbstractInputDefinition {

	private final List<AbstractInputDefinition> items = new ArrayList<AbstractInputDefinition>();
	private final List<String> htmlElementIds = new ArrayList<String>();

	public InputFieldGroupDefinition(IFormDefinition formDefinition) {
		super(formDefinition);
	}

	/** The items are drawn by themselves; the group only marks its place, listing its items and elements. */
	@Override
	public String generateFullHTML(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText) {
		StringBuilder ids = new StringBuilder(String.join(",", htmlElementIds));
		for (AbstractInputDefinition item : items)
			ids.append(ids.length() == 0 ? "" : ",").append(item.getId()).append("Field");
		return "<span class=\"difFieldGroup\" id=\"" + getId() + "Group\" data-elements=\"" + ids + "\"></span>\n";
	}

	@Override
	public String generateSpecificHTMLAfterContent(IDIF2TagExecutionContext parentTag, IFormComponent form, boolean insideFormText) {
		return "";
	}

	@Override
	public InputType getInputType() {
		return InputType.FIELDGROUP;
	}

	public void addHtmlElementId(String elementId) {
		htmlElementIds.add(elementId);
	}

	public List<AbstractInputDefinition> getItems() {
		return items;
	}
}
