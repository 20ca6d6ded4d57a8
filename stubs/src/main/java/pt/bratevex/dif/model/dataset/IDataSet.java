/* Stand-in for the DIF framework, written from the ComQuest callers: a queryable, editable set of beans (Hibernate entities, SQL rows, a list). */
package pt.bratevex.dif.model.dataset;

import java.util.Map;

import pt.bratevex.utils.common.AttributeDefinition;

public interface IDataSet<T> {

	/** A new query over the set. */
	Query<T> query();

	/** The bean with that id (a String, Long...), null when absent. */
	T get(Object id);

	/** Stores a new bean; returns it with its generated id. */
	T insert(T bean);

	/** Stores the changes of a bean; returns the stored instance. */
	T update(T bean);

	void delete(String id);

	/** Reloads the bean from the store (the given object itself). */
	T refresh(T bean);

	/** Attribute name to definition, in attribute order. */
	Map<String, AttributeDefinition> getAttributesDefinition();

	default AttributeDefinition getAttributeDefinition(String attribute) {
		return getAttributesDefinition().get(attribute);
	}

	/** Whether filter sets (AND/OR groups) are honoured. */
	default boolean isAllowFilterSets() {
		return true;
	}
}
