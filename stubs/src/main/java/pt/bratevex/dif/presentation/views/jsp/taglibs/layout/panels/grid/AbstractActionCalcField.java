/* Stand-in for the DIF framework, written from the ComQuest callers: a column of action links: the first ones inline, the others in a menu. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

import java.util.List;

import pt.bratevex.utils.config.ConfigurationException;

public abstract class AbstractActionCalcField extends AbstractCalcField {

	/** How many actions are shown inline. */
	protected int totalVisibleActions = 3;

	/** The HTML of each action (usually links) of the record. */
	protected abstract List<String> getActions(Object record) throws ConfigurationException;

	@Override
	public String getOrderByField() {
		return null;
	}

	@Override
	public String getValue(Object record, String calcFieldID) throws ConfigurationException {
		List<String> actions = getActions(record);
		if (actions == null || actions.isEmpty())
			return "";
		int visible = Math.min(Math.max(totalVisibleActions, 0), actions.size());
		StringBuilder html = new StringBuilder("<span class=\"gridActions\">").append(String.join(" ", actions.subList(0, visible)));
		if (visible < actions.size()) {
			html.append(" <details class=\"gridActionsMenu\"><summary>&#8230;</summary>");
			for (String action : actions.subList(visible, actions.size()))
				html.append("<div>").append(action).append("</div>");
			html.append("</details>");
		}
		return html.append("</span>").toString();
	}
}
