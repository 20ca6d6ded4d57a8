/* Stand-in for the DIF framework, written from the ComQuest callers: data set over an in-memory list of beans. */
package pt.bratevex.dif.model.dataset;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.PropertyUtils;

import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.BeanInspector;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.StringUtils;
import pt.bratevex.utils.common.validation.FilterOperation;
import pt.bratevex.utils.common.validation.ValidationUtils;

public class ListDataSet<T> implements IDataSet<T> {

	private final Class<T> beanClass;
	private final String idAttribute;
	private final List<T> list;

	public ListDataSet(Class<T> beanClass, String idAttribute, List<T> list) {
		this.beanClass = beanClass;
		this.idAttribute = idAttribute;
		this.list = list;
	}

	/** A bean's attribute: through IBeanAttributes, else its (nested) getter; null when absent. */
	static Object attribute(Object bean, String path) {
		if (bean instanceof IBeanAttributes)
			return ((IBeanAttributes) bean).getAttribute(path);
		try {
			return PropertyUtils.getNestedProperty(bean, path);
		}
		catch (Exception e) {
			return null;
		}
	}

	private boolean hasId(T bean, Object id) {
		return id != null && id.toString().equals(BeanInspector.valueToString(attribute(bean, idAttribute)));
	}

	@Override
	public Query<T> query() {
		return new ListQuery();
	}

	@Override
	public T get(Object id) {
		return list.stream().filter(bean -> hasId(bean, id)).findFirst().orElse(null);
	}

	@Override
	public T insert(T bean) {
		list.add(bean);
		return bean;
	}

	@Override
	public T update(T bean) {
		Object id = attribute(bean, idAttribute);
		for (int i = 0; i < list.size(); i++)
			if (hasId(list.get(i), BeanInspector.valueToString(id))) {
				list.set(i, bean);
				return bean;
			}
		return insert(bean);
	}

	@Override
	public void delete(String id) {
		list.removeIf(bean -> hasId(bean, id));
	}

	/** The list is the store: the bean is already current. */
	@Override
	public T refresh(T bean) {
		return bean;
	}

	@Override
	public Map<String, AttributeDefinition> getAttributesDefinition() {
		Map<String, AttributeDefinition> definitions = new LinkedHashMap<String, AttributeDefinition>();
		for (PropertyDescriptor property : PropertyUtils.getPropertyDescriptors(beanClass))
			if (property.getReadMethod() != null && !"class".equals(property.getName())) {
				String label = StringUtils.camelCaseToString(property.getName());
				definitions.put(property.getName(), new AttributeDefinition(label, label, property.getPropertyType(), property.getName()));
			}
		return definitions;
	}

	/** Filters are evaluated on the attributes' text (ValidationUtils); SQL filters need a database. */
	static boolean matches(Object bean, Filter filter) {
		if (filter instanceof FilterSet) {
			FilterSet<?> set = (FilterSet<?>) filter;
			boolean or = set.getOperator() == ConditionOperator.OR;
			if (set.getFilters().isEmpty())
				return true;
			for (Filter member : set.getFilters())
				if (matches(bean, member) == or)
					return or;
			return !or;
		}
		if (filter.getType() == FilterType.SQL)
			throw new DataSetException("SQL filters cannot run on a list: " + filter);
		String value = BeanInspector.valueToString(attribute(bean, filter.getAttributeName()));
		FilterOperation operation = FilterOperation.valueOf(filter.getType().name());
		if (filter.getValue() == null && operation == FilterOperation.EQUALS)
			operation = FilterOperation.IS_NULL;
		if (filter.getValue() == null && operation == FilterOperation.NOT_EQUALS)
			operation = FilterOperation.IS_NOT_NULL;
		return ValidationUtils.isStringValid(value, operation, String.join(",", filter.getValues()));
	}

	/** In-memory query: filters, stable sorting by attribute value (nulls last), paging. */
	private class ListQuery extends Query<T> {

		ListQuery() {
			super(ListDataSet.this);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		private List<T> all() {
			List<T> rows = list.stream().filter(bean -> filters.stream().allMatch(filter -> matches(bean, filter))).collect(Collectors.toList());
			Comparator<T> order = null;
			for (Sort sort : sorts) {
				Comparator<Comparable> natural = Comparator.nullsLast(Comparator.naturalOrder());
				Comparator<T> comparator = Comparator.comparing(bean -> (Comparable) attribute(bean, sort.getAttribute()),
						sort.getMode() == SortMode.DESCENDING ? Comparator.nullsLast(natural.reversed()) : natural);
				order = order == null ? comparator : order.thenComparing(comparator);
			}
			if (order != null)
				rows.sort(order);
			return rows;
		}

		@Override
		public List<T> asList() {
			List<T> rows = all();
			if (maxResults < 0 && firstResult == 0)
				return rows;
			int from = Math.min(firstResult, rows.size());
			return new ArrayList<T>(rows.subList(from, maxResults < 0 ? rows.size() : Math.min(rows.size(), from + maxResults)));
		}

		@Override
		public T singleValue() {
			List<T> rows = asList();
			return rows.isEmpty() ? null : rows.get(0);
		}

		@Override
		public long count() {
			return all().size();
		}
	}
}
