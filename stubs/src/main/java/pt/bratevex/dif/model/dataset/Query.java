/* Stand-in for the DIF framework, written from the ComQuest callers: fluent query over a data set: filters, filter sets, joins, sorting, distinct, paging; subclasses run it. */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Query<T> implements IFilterBuilder<Query<T>> {

	protected final IDataSet<T> dataSet;
	protected final List<Filter> filters = new ArrayList<Filter>();
	/** Join path to join type, in call order. */
	protected final Map<String, JoinType> joins = new LinkedHashMap<String, JoinType>();
	protected final List<Sort> sorts = new ArrayList<Sort>();
	protected boolean distinctEntities;
	protected int firstResult;
	protected int maxResults = -1;

	protected Query(IDataSet<T> dataSet) {
		this.dataSet = dataSet;
	}

	public IDataSet<T> getDataSet() {
		return dataSet;
	}

	/** The live list of the query's filters (filter sets included). */
	public List<Filter> getFilters() {
		return filters;
	}

	@Override
	public Query<T> addFilter(Filter filter) {
		filters.add(filter);
		return this;
	}

	public Query<T> addFilters(List<Filter> filters) {
		this.filters.addAll(filters);
		return this;
	}

	/** A new group, ANDed with the other filters, whose members combine by the operator. */
	public FilterSet<T> filterSet(ConditionOperator operator) {
		FilterSet<T> set = new FilterSet<T>(operator);
		filters.add(set);
		return set;
	}

	/** Joins (and loads) a relation, given as a path or a model relation object; its prefixes are joined too. */
	public Query<T> addJoin(Object path, JoinType joinType) {
		joins.put(path.toString(), joinType);
		return this;
	}

	public Query<T> sortBy(String attribute) {
		return sortBy(attribute, SortMode.ASCENDING);
	}

	/** Appends an ordering. */
	public Query<T> sortBy(String attribute, SortMode mode) {
		sorts.add(new Sort(mode, attribute));
		return this;
	}

	/** Distinct root beans when collection joins repeat them; count() then counts distinct roots. */
	public Query<T> setDistinctEntities(boolean distinctEntities) {
		this.distinctEntities = distinctEntities;
		return this;
	}

	/** Query cache region: results are not cached here. */
	public Query<T> setCacheName(String cacheName) {
		return this;
	}

	/** Limits asList() to maxResults rows from firstResult (0-based); maxResults < 0 means all. */
	public Query<T> page(int firstResult, int maxResults) {
		this.firstResult = firstResult;
		this.maxResults = maxResults;
		return this;
	}

	public abstract List<T> asList();

	/** The first row in sort order, null if none. */
	public abstract T singleValue();

	public abstract long count();

	/** Hands the rows to the processor page by page (getFetchPageSize rows a page). */
	public void processList(IListProcessor<?> processor) {
		int size = processor.getFetchPageSize() == null || processor.getFetchPageSize() <= 0 ? 100 : processor.getFetchPageSize();
		int first = firstResult, max = maxResults;
		try {
			for (int page = 0;; page += size) {
				page(page, size);
				List<T> rows = asList();
				if (!rows.isEmpty())
					processor.processAllRecords(rows);
				if (rows.size() < size)
					break;
			}
		}
		catch (DataSetException e) {
			throw e;
		}
		catch (Exception e) {
			throw new DataSetException(e);
		}
		finally {
			page(first, max);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[filters=" + filters + ", joins=" + joins.keySet() + "]";
	}
}
