/* Stand-in for the DIF framework, written from the ComQuest callers: query of an SQL data set, wrapping its SQL in a filtered, sorted, paged select. */
package pt.bratevex.dif.model.sql;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pt.bratevex.dif.model.dataset.ConditionOperator;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterExtendedSQL;
import pt.bratevex.dif.model.dataset.FilterSet;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.Sort;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.BeanInspector;

public class QuerySQLDataSet extends Query<GenericBeanAttributes> {

	private final SQLDataSet sqlDataSet;

	QuerySQLDataSet(SQLDataSet sqlDataSet) {
		super(sqlDataSet);
		this.sqlDataSet = sqlDataSet;
	}

	/** The SQL of an attribute: a known column label quoted exactly, anything else (pre-quoted, expressions) as given. */
	private String column(String attribute) {
		if (attribute.matches("[A-Za-z_][A-Za-z0-9_$#]*")) {
			AttributeDefinition definition = sqlDataSet.getAttributeDefinition(attribute);
			if (definition != null)
				return "\"" + definition.getDatabaseId() + "\"";
		}
		return attribute;
	}

	/** A filter value typed as its column: numbers as BigDecimal, dates as Timestamp, else text. */
	private Object value(String attribute, String value) {
		AttributeDefinition definition = sqlDataSet.getAttributeDefinition(attribute);
		Class<?> type = definition == null ? String.class : definition.getType();
		if (Number.class.isAssignableFrom(type))
			return BeanInspector.stringToValue(value, BigDecimal.class);
		if (Date.class.isAssignableFrom(type))
			return BeanInspector.stringToValue(value, Timestamp.class);
		return value;
	}

	private String condition(Filter filter, List<Object> parameters) {
		if (filter instanceof FilterSet) {
			FilterSet<?> set = (FilterSet<?>) filter;
			List<String> conditions = new ArrayList<String>();
			for (Filter member : set.getFilters()) {
				String condition = condition(member, parameters);
				if (condition != null)
					conditions.add(condition);
			}
			return conditions.isEmpty() ? null : "(" + String.join(set.getOperator() == ConditionOperator.OR ? " or " : " and ", conditions) + ")";
		}
		if (filter instanceof FilterExtendedSQL) {
			String sql = filter.getSQL();
			String[] pairs = ((FilterExtendedSQL) filter).getPlaceholderPropertyPairs();
			for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2)
				sql = sql.replace("{" + pairs[i] + "}", column(pairs[i + 1]));
			return "(" + sql.replace("{alias}", "q") + ")";
		}
		if (filter.getType() == FilterType.SQL)
			return "(" + filter.getSQL().replace("{alias}", "q") + ")";
		String attribute = filter.getAttributeName();
		String column = column(attribute);
		List<Object> values = new ArrayList<Object>();
		for (String value : filter.getValues())
			if (value != null)
				values.add(value(attribute, value));
		String operator;
		switch (filter.getType()) {
		case IS_NULL:
			return column + " is null";
		case IS_NOT_NULL:
			return column + " is not null";
		case EQUALS:
			operator = "=";
			break;
		case NOT_EQUALS:
			operator = "<>";
			break;
		case GRATER_THAN:
			operator = ">";
			break;
		case GRATER_OR_EQUALS_THAN:
			operator = ">=";
			break;
		case LESSER_THAN:
			operator = "<";
			break;
		case LESSER_OR_EQUALS_THAN:
			operator = "<=";
			break;
		case LIKE:
		case NOT_LIKE:
			String pattern = filter.getValue() == null ? "%" : filter.getValue().contains("%") ? filter.getValue() : "%" + filter.getValue() + "%";
			parameters.add(pattern.toLowerCase());
			return (filter.getType() == FilterType.NOT_LIKE ? "not " : "") + "lower(" + column + ") like ?";
		case IN:
		case NOT_IN:
			if (values.isEmpty())
				return filter.getType() == FilterType.IN ? "1=0" : null;
			parameters.addAll(values);
			return column + (filter.getType() == FilterType.NOT_IN ? " not" : "") + " in (" + String.join(",", java.util.Collections.nCopies(values.size(), "?")) + ")";
		case BETWEEN:
		case NOT_BETWEEN:
			parameters.addAll(values);
			return column + (filter.getType() == FilterType.NOT_BETWEEN ? " not" : "") + " between ? and ?";
		default:
			throw new DataSetException("Unsupported filter " + filter);
		}
		if (values.isEmpty())
			return column + (filter.getType() == FilterType.NOT_EQUALS ? " is not null" : filter.getType() == FilterType.EQUALS ? " is null" : " = null");
		parameters.add(values.get(0));
		return column + " " + operator + " ?";
	}

	/** select * from (sql) q where ... [order by ...] */
	private String select(List<Object> parameters, boolean sorted) {
		StringBuilder statement = new StringBuilder("select * from (").append(sqlDataSet.getSQL()).append(") q");
		List<String> conditions = new ArrayList<String>();
		for (Filter filter : filters) {
			String condition = condition(filter, parameters);
			if (condition != null)
				conditions.add(condition);
		}
		if (!conditions.isEmpty())
			statement.append(" where ").append(String.join(" and ", conditions));
		if (sorted && !sorts.isEmpty()) {
			List<String> orders = new ArrayList<String>();
			for (Sort sort : sorts)
				orders.add(column(sort.getAttribute()) + (sort.getMode() == SortMode.DESCENDING ? " desc" : ""));
			statement.append(" order by ").append(String.join(", ", orders));
		}
		return statement.toString();
	}

	private List<GenericBeanAttributes> list(int first, int max) {
		List<Object> parameters = new ArrayList<Object>();
		String statement = select(parameters, true);
		if (max >= 0 || first > 0) {
			statement += " offset ? rows fetch next ? rows only";
			parameters.add(first);
			parameters.add(max < 0 ? Integer.MAX_VALUE : max);
		}
		return sqlDataSet.run(statement, parameters);
	}

	@Override
	public List<GenericBeanAttributes> asList() {
		return list(firstResult, maxResults);
	}

	@Override
	public GenericBeanAttributes singleValue() {
		List<GenericBeanAttributes> rows = list(firstResult, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	@Override
	public long count() {
		List<Object> parameters = new ArrayList<Object>();
		List<GenericBeanAttributes> rows = sqlDataSet.run("select count(*) total from (" + select(parameters, false) + ") c", parameters);
		return ((Number) rows.get(0).getAttribute("total")).longValue();
	}
}
