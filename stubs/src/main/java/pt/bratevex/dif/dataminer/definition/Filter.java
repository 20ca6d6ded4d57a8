/* Stand-in for the DIF framework, written from the ComQuest callers: a dashboard filter, an SQL condition template on ":value". */
package pt.bratevex.dif.dataminer.definition;

import java.util.List;

public class Filter {

	private final String id;
	private final FilterType type;
	private final String title;
	private final String localizedTitle;
	private final String sqlTemplate;
	private final String defaultValue;

	public Filter(String id, FilterType type, String title, String localizedTitle, String sqlTemplate, String defaultValue) {
		this.id = id;
		this.type = type;
		this.title = title;
		this.localizedTitle = localizedTitle;
		this.sqlTemplate = sqlTemplate;
		this.defaultValue = defaultValue;
	}

	public String getId() {
		return id;
	}

	public FilterType getType() {
		return type;
	}

	public String getTitle() {
		return localizedTitle != null ? localizedTitle : title;
	}

	/** " and <template>" with "?" for each ':value' (quoted or not), the value added to parameters for each; "" when there is no value nor default. */
	public String toSQL(String value, List<String> parameters) {
		if (value == null || value.isBlank())
			value = defaultValue;
		if (value == null || value.isBlank())
			return "";
		String[] parts = sqlTemplate.replace("':value'", ":value").split(":value", -1);
		for (int i = 1; i < parts.length; i++)
			parameters.add(value);
		return " and " + String.join("?", parts);
	}
}
