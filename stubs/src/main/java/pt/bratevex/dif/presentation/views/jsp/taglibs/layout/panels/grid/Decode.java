/* Stand-in for the DIF framework, written from the ComQuest callers: a column showing the text mapped to a record attribute's value. */
package pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid;

import java.util.Map;

import pt.bratevex.dif.presentation.ajax.JSONUtils;

public class Decode extends AbstractCalcField {

	private final String attributePath;
	private final Map<String, String> valueToText;

	public Decode(String attributePath, Map<String, String> valueToText) {
		this.attributePath = attributePath;
		this.valueToText = valueToText;
	}

	@Override
	public String getOrderByField() {
		return attributePath;
	}

	/** The text of the attribute's value; the value itself when it has none. */
	@Override
	public String getValue(Object record, String calcFieldID) {
		Object value = JSONUtils.getValue(record, attributePath);
		String key = value == null ? null : value.toString();
		return valueToText.containsKey(key) ? valueToText.get(key) : key;
	}
}
