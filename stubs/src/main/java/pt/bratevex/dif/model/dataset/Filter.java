/* Stand-in for the DIF framework, written from the ComQuest callers: one restriction of a query: attribute path, comparison and string value(s), or raw SQL. */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Filter {

	private String attributeName;
	private final FilterType type;
	private final List<String> values;
	private final String sql;
	private final String relation;

	/** Values are strings converted to the attribute's type when the query runs; IN/NOT_IN take a comma list. */
	public Filter(String attributeName, FilterType type, String value) {
		this(attributeName, type, type == FilterType.IN || type == FilterType.NOT_IN ? split(value) : Arrays.asList(value), null, null);
	}

	/** BETWEEN / NOT_BETWEEN. */
	public Filter(String attributeName, FilterType type, String value1, String value2) {
		this(attributeName, type, Arrays.asList(value1, value2), null, null);
	}

	/** IS_NULL / IS_NOT_NULL. */
	public Filter(String attributeName, FilterType type) {
		this(attributeName, type, new ArrayList<String>(), null, null);
	}

	/** Raw SQL restriction (type SQL); {alias} is the root's SQL alias. */
	public Filter(FilterType type, String sql) {
		this(null, type, new ArrayList<String>(), sql, null);
	}

	/** Raw SQL restriction where {alias} is the SQL alias of the joined relation (a path or a model relation object). */
	public Filter(FilterType type, String sql, Object relation) {
		this(null, type, new ArrayList<String>(), sql, relation == null ? null : relation.toString());
	}

	Filter(String attributeName, FilterType type, List<String> values, String sql, String relation) {
		this.attributeName = attributeName;
		this.type = type;
		this.values = values;
		this.sql = sql;
		this.relation = relation;
	}

	static List<String> split(String csv) {
		return csv == null ? new ArrayList<String>() : Arrays.asList(csv.split(","));
	}

	static List<String> strings(List<?> values) {
		List<String> list = new ArrayList<String>();
		for (Object value : values)
			list.add(value == null ? null : value.toString());
		return list;
	}

	public Filter setAttributeName(String attributeName) {
		this.attributeName = attributeName;
		return this;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public FilterType getType() {
		return type;
	}

	/** The first value (null for none). */
	public String getValue() {
		return values.isEmpty() ? null : values.get(0);
	}

	/** All values: the IN list, the two BETWEEN limits. */
	public List<String> getValues() {
		return values;
	}

	public String getSQL() {
		return sql;
	}

	/** The relation path whose SQL alias replaces {alias} in the SQL, or null for the root. */
	public String getRelation() {
		return relation;
	}

	@Override
	public String toString() {
		return sql != null ? sql : attributeName + " " + type + " " + values;
	}
}
