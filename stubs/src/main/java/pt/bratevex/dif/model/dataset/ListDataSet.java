/* Stand-in for the DIF framework, written from the ComQuest callers: data set over an in-memory list of beans, sorted by its query. */
package pt.bratevex.dif.model.dataset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.IBeanAttributes;

public class ListDataSet<T> implements IDataSet<T> {

	private final List<T> list;

	public ListDataSet(Class<T> beanClass, String idAttribute, List<T> list) {
		this.list = list;
	}

	@Override
	public Query<T> query() {
		return new ListQuery();
	}

	@Override
	public T get(Object id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public T insert(T bean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public T update(T bean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void delete(String id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public T refresh(T bean) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, AttributeDefinition> getAttributesDefinition() {
		throw new UnsupportedOperationException();
	}

	/** In-memory query: stable sorting by attribute value (nulls last); filters and paging are not applied. */
	private class ListQuery extends Query<T> {

		ListQuery() {
			super(ListDataSet.this);
		}

		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public List<T> asList() {
			List<T> rows = new ArrayList<T>(list);
			Comparator<T> order = null;
			for (Sort sort : sorts) {
				Comparator<Comparable> natural = Comparator.nullsLast(Comparator.naturalOrder());
				Comparator<T> comparator = Comparator.comparing(bean -> (Comparable) ((IBeanAttributes) bean).getAttribute(sort.getAttribute()),
						sort.getMode() == SortMode.DESCENDING ? Comparator.nullsLast(natural.reversed()) : natural);
				order = order == null ? comparator : order.thenComparing(comparator);
			}
			if (order != null)
				rows.sort(order);
			return rows;
		}

		@Override
		public T singleValue() {
			throw new UnsupportedOperationException();
		}

		@Override
		public long count() {
			throw new UnsupportedOperationException();
		}
	}
}
