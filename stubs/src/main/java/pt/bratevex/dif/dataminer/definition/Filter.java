/* Stand-in for the DIF framework, written from the ComQuest callers: a dashboard filter, an SQL condition template on ":value". */
package pt.bratevex.dif.dataminer.definition;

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

	/** " and <template with the value>" (quotes doubled), or "" when there is no value nor default. */
	public String toSQL(String value) {
		if (value == null || value.isBlank())
			value = defaultValue;
		if (value == null || value.isBlank())
			return "";
		return " and " + sqlTemplate.replace(":value", value.replace("'", "''"));
	}
}
