/* Stand-in for the DIF framework, written from the ComQuest callers: a group of filters combined by AND or OR, itself a filter of its query. */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.List;

public class FilterSet<T> extends Filter {

	private final ConditionOperator operator;
	private final List<Filter> filters = new ArrayList<Filter>();

	FilterSet(ConditionOperator operator) {
		super(null, null, new ArrayList<String>(), null, null);
		this.operator = operator;
	}

	public ConditionOperator getOperator() {
		return operator;
	}

	public List<Filter> getFilters() {
		return filters;
	}

	/** A nested group. */
	public FilterSet<T> filterSet(ConditionOperator operator) {
		FilterSet<T> set = new FilterSet<T>(operator);
		filters.add(set);
		return set;
	}

	public FilterSet<T> addFilter(Filter filter) {
		filters.add(filter);
		return this;
	}

	public FilterSet<T> equals(String attribute, String value) {
		return addFilter(new Filter(attribute, FilterType.EQUALS, value));
	}

	public FilterSet<T> notEquals(String attribute, String value) {
		return addFilter(new Filter(attribute, FilterType.NOT_EQUALS, value));
	}

	public FilterSet<T> in(String attribute, String commaSeparatedValues) {
		return addFilter(new Filter(attribute, FilterType.IN, commaSeparatedValues));
	}

	public FilterSet<T> in(String attribute, List<?> values) {
		return addFilter(new Filter(attribute, FilterType.IN, strings(values), null, null));
	}

	public FilterSet<T> notIn(String attribute, String commaSeparatedValues) {
		return addFilter(new Filter(attribute, FilterType.NOT_IN, commaSeparatedValues));
	}

	public FilterSet<T> notIn(String attribute, List<?> values) {
		return addFilter(new Filter(attribute, FilterType.NOT_IN, strings(values), null, null));
	}

	public FilterSet<T> like(String attribute, String pattern) {
		return addFilter(new Filter(attribute, FilterType.LIKE, pattern));
	}

	public FilterSet<T> isNull(String attribute) {
		return addFilter(new Filter(attribute, FilterType.IS_NULL));
	}

	public FilterSet<T> isNotNull(String attribute) {
		return addFilter(new Filter(attribute, FilterType.IS_NOT_NULL));
	}

	public FilterSet<T> graterOrEqualsThan(String attribute, String value) {
		return addFilter(new Filter(attribute, FilterType.GRATER_OR_EQUALS_THAN, value));
	}

	public FilterSet<T> lesserThan(String attribute, String value) {
		return addFilter(new Filter(attribute, FilterType.LESSER_THAN, value));
	}

	@Override
	public String toString() {
		return operator.name() + filters;
	}
}
