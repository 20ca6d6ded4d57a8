/* Stand-in for the DIF framework, written from the ComQuest callers: a group of filters combined by AND or OR, itself a filter of its query. */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.List;

public class FilterSet<T> extends Filter implements IFilterBuilder<FilterSet<T>> {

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

	@Override
	public FilterSet<T> addFilter(Filter filter) {
		filters.add(filter);
		return this;
	}

	/** Declared again so that callers holding a raw FilterSet can chain it. */
	@Override
	public FilterSet<T> like(String attribute, String pattern) {
		return IFilterBuilder.super.like(attribute, pattern);
	}

	@Override
	public String toString() {
		return operator.name() + filters;
	}
}
