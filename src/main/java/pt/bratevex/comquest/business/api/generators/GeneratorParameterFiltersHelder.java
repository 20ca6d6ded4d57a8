/*
 * Collects query filters grouped by key, where adding to a key either appends to its list or
 * replaces it, and then hands them all to a query or returns them as one flat list. A replace
 * mode, opened by startReplacePreviousFilterListOnFirstEntry and closed by
 * endReplacePreviousFilterListOnFirstEntry, makes the first non-overriding add for each key
 * already present replace that key's list, while later adds append.
 */
package pt.bratevex.comquest.business.api.generators;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pt.bratevex.comquest.business.api.objects.FilterParameter;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.sql.QuerySQLDataSet;

public class GeneratorParameterFiltersHelder {

	private Map<String, List<FilterParameter>>	filtersToApply						= new HashMap<String, List<FilterParameter>>();
	/**
	 * Keys present when replace mode started that have not yet been added to; null outside replace
	 * mode.
	 */
	private List<String>						frozenIDs							= null;
	private boolean								replacePreviousFilterListOnFirstEntry	= false;

	public void addFilter(String filterKey, FilterParameter filter) {
		addFilter(filterKey, filter, false);
	}

	public void addFilter(String filterKey, FilterParameter filter, boolean overridePreviousKeyList) {
		List<FilterParameter> tempFilterList;
		// Overriding always starts a new list, even in replace mode, and leaves frozenIDs
		// unchanged.
		if (overridePreviousKeyList) {
			tempFilterList = new ArrayList<FilterParameter>();
		}
		else {
			// In replace mode the first add for a key present at start gets a fresh list, dropping the
			// previous one.
			if (replacePreviousFilterListOnFirstEntry && frozenIDs.contains(filterKey)) {
				tempFilterList = new ArrayList<FilterParameter>();
				frozenIDs.remove(filterKey);
			}
			else {
				tempFilterList = filtersToApply.get(filterKey);
				if (tempFilterList == null) {
					tempFilterList = new ArrayList<FilterParameter>();
				}
			}
		}
		tempFilterList.add(filter);
		filtersToApply.put(filterKey, tempFilterList);
	}

	public void addFiltersToQuery(QuerySQLDataSet query) throws DataSetException {
		// Iteration follows HashMap order, so filters under different keys reach the query in no
		// fixed order.
		for (List<FilterParameter> filters : filtersToApply.values()) {
			for (FilterParameter filter : filters) {
				query.addFilter(filter.getModelFilter());
			}
		}
	}

	/**
	 * Leaves replace mode and frozenIDs as they are.
	 */
	public void clear() {
		filtersToApply.clear();
	}

	public void endReplacePreviousFilterListOnFirstEntry() {
		this.replacePreviousFilterListOnFirstEntry = false;
		this.frozenIDs = null;
	}

	public List<FilterParameter> getAllFilters() {
		List<FilterParameter> list = new ArrayList<FilterParameter>();
		for (List<FilterParameter> listForKey : filtersToApply.values()) {
			list.addAll(listForKey);
		}
		return list;
	}

	public List<FilterParameter> getFiltersForKey(String filterKey) {
		return filtersToApply.get(filterKey);
	}

	public void startReplacePreviousFilterListOnFirstEntry() {
		this.replacePreviousFilterListOnFirstEntry = true;
		this.frozenIDs = new ArrayList<String>(filtersToApply.keySet());
	}

}
