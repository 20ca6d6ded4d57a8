/* Stand-in for the DIF framework, written from the ComQuest callers: raw SQL whose {name} placeholders become the SQL columns of property paths. */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;

public class FilterExtendedSQL extends Filter {

	private final String[] placeholderPropertyPairs;

	/** Pairs {name, propertyPath, ...}: each {name} in the SQL is replaced by the column of propertyPath in the query. */
	public FilterExtendedSQL(String sql, String[] placeholderPropertyPairs) {
		super(null, FilterType.SQL, new ArrayList<String>(), sql, null);
		this.placeholderPropertyPairs = placeholderPropertyPairs;
	}

	public String[] getPlaceholderPropertyPairs() {
		return placeholderPropertyPairs;
	}
}
