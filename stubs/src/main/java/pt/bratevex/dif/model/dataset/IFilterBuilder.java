/* Stand-in for the DIF framework, written from the ComQuest callers: the filter shortcuts shared by Query and FilterSet, each adding one Filter and returning the builder. */
package pt.bratevex.dif.model.dataset;

import java.util.List;

public interface IFilterBuilder<S> {

	S addFilter(Filter filter);

	default S equals(String attribute, String value) {
		return addFilter(new Filter(attribute, FilterType.EQUALS, value));
	}

	default S notEquals(String attribute, String value) {
		return addFilter(new Filter(attribute, FilterType.NOT_EQUALS, value));
	}

	default S in(String attribute, String commaSeparatedValues) {
		return addFilter(new Filter(attribute, FilterType.IN, commaSeparatedValues));
	}

	default S in(String attribute, List<?> values) {
		return addFilter(new Filter(attribute, FilterType.IN, Filter.strings(values), null, null));
	}

	default S notIn(String attribute, String commaSeparatedValues) {
		return addFilter(new Filter(attribute, FilterType.NOT_IN, commaSeparatedValues));
	}

	/** A pattern with % is used as is, a plain text matches as contained; case is ignored. */
	default S like(String attribute, String pattern) {
		return addFilter(new Filter(attribute, FilterType.LIKE, pattern));
	}

	default S isNull(String attribute) {
		return addFilter(new Filter(attribute, FilterType.IS_NULL));
	}

	default S isNotNull(String attribute) {
		return addFilter(new Filter(attribute, FilterType.IS_NOT_NULL));
	}

	default S graterOrEqualsThan(String attribute, String value) {
		return addFilter(new Filter(attribute, FilterType.GRATER_OR_EQUALS_THAN, value));
	}

	default S lesserThan(String attribute, String value) {
		return addFilter(new Filter(attribute, FilterType.LESSER_THAN, value));
	}
}
