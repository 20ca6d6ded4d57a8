/* Stand-in for the DIF framework, written from the ComQuest callers: a grid over a data set: GET lists (paging, sorting, filters from the request), POST/PUT/DELETE insert, update and delete through the data set. */
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.controller.interfaces.IDIFRequest;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.model.dataset.DataSetException;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.FilterType;
import pt.bratevex.dif.model.dataset.HibernateDataSet;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.model.dataset.Sort;
import pt.bratevex.dif.model.dataset.SortMode;
import pt.bratevex.dif.presentation.ajax.JSONRawData;
import pt.bratevex.dif.presentation.ajax.JSONUtils;
import pt.bratevex.dif.presentation.restfull.RESTfullResponse;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ICalcField;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.BeanInspector;
import pt.bratevex.utils.common.IBeanAttributes;

public class JSONResponseDataSetGrid<T> extends AbstractJSONResponseDataSet<T> {

	private String[] fields;
	private final List<Sort> defaultSorts = new ArrayList<Sort>();
	private final List<Sort> mandatorySorts = new ArrayList<Sort>();
	private boolean distinctEntities;
	private boolean handleInsert;
	private boolean handleUpdate;
	private boolean handleDelete;
	private Map<String, String> requestBody;
	private RESTfullResponse<T> actionResponse;
	private boolean actionDone;
	private final RESTfulExecutor executor = new RESTfulExecutor();

	public JSONResponseDataSetGrid(IDataSet<T> dataSet) {
		this(dataSet, null);
	}

	/** Fields: the attribute paths of each record (null: the data set's attributes, relations by id). */
	public JSONResponseDataSetGrid(IDataSet<T> dataSet, String[] fields) {
		super(dataSet);
		this.fields = fields;
	}

	public void setFields(String[] fields) {
		this.fields = fields;
	}

	/** Sorting used when the request asks for none. */
	public void addDefaultSort(Sort sort) {
		defaultSorts.add(sort);
	}

	/** Sorting always applied, before the requested one. */
	public void addMandatorySort(Sort sort) {
		mandatorySorts.add(sort);
	}

	public void setDistinctEntities(boolean distinctEntities) {
		this.distinctEntities = distinctEntities;
	}

	/** Which REST actions the grid runs itself; GET always lists (the read flag is kept for the callers' symmetry). */
	public void setHandleRESTActions(boolean read, boolean insert, boolean update, boolean delete, Object extra) {
		this.handleInsert = insert;
		this.handleUpdate = update;
		this.handleDelete = delete;
	}

	/** Attribute path to value from the request's JSON body; the same mutable map on every call. */
	public Map<String, String> getBeanAttributesFromJSONRequestBody(IDIFContext context) {
		if (requestBody == null)
			requestBody = JSONUtils.getRequestBodyAsMap(context);
		return requestBody;
	}

	public RESTfullResponse<T> getActionResponse() {
		return actionResponse;
	}

	/** Sets the REST action's outcome; the grid then runs no action of its own. */
	public void setActionResponse(RESTfullResponse<T> actionResponse) {
		this.actionResponse = actionResponse;
	}

	public RESTfulExecutor getRESTfulExecutor() {
		return executor;
	}

	/** All records matching the filters, in the grid's order. */
	@Override
	public JSONRawData getRawData(IDIFContext context) {
		List<T> records = listQuery(context).asList();
		return new JSONRawData(records, records.size());
	}

	/** Runs the pending REST action (once); answers its record, or the requested page of the list. */
	@Override
	public Object getResponse(IDIFContext context) {
		RESTAction action = context.getRequest().getRestAction();
		if (action == RESTAction.POST || action == RESTAction.PUT || action == RESTAction.DELETE) {
			runRESTAction(context, action);
			if (actionResponse == null) {
				return new JSONObject().element("success", false).element("message", action + " is not allowed here");
			}
			List<T> records = actionResponse.getData() == null ? Collections.<T> emptyList() : Collections.singletonList(actionResponse.getData());
			return JSONUtils.listResponse(toJSON(records, fieldList()), records.size()).element("success", actionResponse.getSuccess());
		}
		Query<T> query = listQuery(context);
		long total = query.count();
		IDIFRequest request = context.getRequest();
		int limit = toInt(request.getParameter("limit"), 0);
		if (limit > 0) {
			int page = toInt(request.getParameter("page"), 1);
			query.page(request.getParameter("start") != null ? toInt(request.getParameter("start"), 0) : (page - 1) * limit, limit);
		}
		return JSONUtils.listResponse(toJSON(query.asList(), fieldList()), total);
	}

	private void runRESTAction(IDIFContext context, RESTAction action) {
		if (actionDone || actionResponse != null)
			return;
		actionDone = true;
		Map<String, String> values = getBeanAttributesFromJSONRequestBody(context);
		String id = values.get("id") != null ? values.get("id") : requestId(context);
		if (action == RESTAction.POST && handleInsert)
			actionResponse = executor.insert(values);
		else if (action == RESTAction.PUT && handleUpdate)
			actionResponse = executor.update(id, values);
		else if (action == RESTAction.DELETE && handleDelete) {
			dataSet.delete(id);
			actionResponse = new RESTfullResponse<T>(true, null);
		}
	}

	private static String requestId(IDIFContext context) {
		Object id = context.getRequest().getParameter("id");
		return id == null ? null : id.toString();
	}

	/** The grid's query: joins, filters, the request's filters, then mandatory, requested (or default) sorting. */
	private Query<T> listQuery(IDIFContext context) {
		Query<T> query = newQuery(true);
		query.setDistinctEntities(distinctEntities);
		IDIFRequest request = context.getRequest();
		for (JSONObject filter : jsonList(request.getParameterRawValue("filter"))) {
			String property = filter.optString("property", null);
			Object value = filter.opt("value");
			if (property != null && value != null && !calcFields.containsKey(property) && (fieldList().contains(property) || "id".equals(property)))
				query.addFilter(new Filter(property, value instanceof String ? FilterType.LIKE : FilterType.EQUALS, value.toString()));
		}
		for (Sort sort : mandatorySorts)
			query.sortBy(sort.getAttribute(), sort.getMode());
		List<Sort> sorts = new ArrayList<Sort>();
		String sortParameter = request.getParameterRawValue("sort");
		if (sortParameter != null && sortParameter.trim().startsWith("["))
			for (JSONObject sort : jsonList(sortParameter))
				sorts.add(new Sort("DESC".equalsIgnoreCase(sort.optString("direction")) ? SortMode.DESCENDING : SortMode.ASCENDING, sort.optString("property")));
		else if (sortParameter != null && !sortParameter.isBlank())
			sorts.add(new Sort("DESC".equalsIgnoreCase(request.getParameterRawValue("dir")) ? SortMode.DESCENDING : SortMode.ASCENDING, sortParameter));
		for (Sort sort : sorts.isEmpty() ? defaultSorts : sorts) {
			ICalcField calcField = calcFields.get(sort.getAttribute());
			String attribute = calcField != null ? calcField.getOrderByField() : sort.getAttribute();
			if (attribute != null && !attribute.isBlank())
				query.sortBy(attribute, sort.getMode());
		}
		return query;
	}

	private static List<JSONObject> jsonList(String text) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		if (text != null && text.trim().startsWith("["))
			for (Object item : (JSONArray) JSONSerializer.toJSON(text))
				if (item instanceof JSONObject)
					list.add((JSONObject) item);
		return list;
	}

	private static int toInt(Object value, int defaultValue) {
		try {
			return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** The record fields: the given ones, else the plain attributes of the data set and its relations' ids. */
	private List<String> fieldList() {
		if (fields != null)
			return Arrays.asList(fields);
		List<String> list = new ArrayList<String>();
		for (Map.Entry<String, AttributeDefinition> attribute : dataSet.getAttributesDefinition().entrySet()) {
			Class<?> type = attribute.getValue().getType();
			if (type != null && IBeanAttributes.class.isAssignableFrom(type))
				list.add(attribute.getKey() + ".id");
			else if (type == null || !(Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)))
				list.add(attribute.getKey());
		}
		list.remove("id");
		return list;
	}

	/** The REST operations of the grid on its data set. */
	public class RESTfulExecutor {

		/** The record re-read through the grid's query (joins loaded); the record itself when the query misses it. */
		public T getRecordFromQuery(T record) {
			Object id = JSONUtils.getValue(record, "id");
			T found = id == null ? null : getRecordFromQuery(id.toString());
			return found == null ? record : found;
		}

		public T getRecordFromQuery(String id) {
			return id == null ? null : newQuery(false).equals("id", id).singleValue();
		}

		public RESTfullResponse<T> get(String id) {
			T record = getRecordFromQuery(id);
			return new RESTfullResponse<T>(record != null, record);
		}

		/** Sets the values on the stored record and saves it. */
		public RESTfullResponse<T> update(String id, Map<String, String> values) {
			T record = id == null ? null : dataSet.get(id);
			if (record == null)
				return new RESTfullResponse<T>(false, null);
			applyValues(record, values);
			dataSet.update(record);
			return new RESTfullResponse<T>(true, getRecordFromQuery(id));
		}

		/** A new bean with the values, inserted through the data set. */
		public RESTfullResponse<T> insert(Map<String, String> values) {
			T record;
			try {
				record = newBeanClass().getDeclaredConstructor().newInstance();
			}
			catch (ReflectiveOperationException e) {
				throw new DataSetException("Cannot create a new record", e);
			}
			applyValues(record, values);
			return new RESTfullResponse<T>(true, getRecordFromQuery(dataSet.insert(record)));
		}
	}

	/** The class of the data set's beans (a getEntityClass() method or a Class field of the data set). */
	@SuppressWarnings("unchecked")
	private Class<T> newBeanClass() throws ReflectiveOperationException {
		try {
			return (Class<T>) dataSet.getClass().getMethod("getEntityClass").invoke(dataSet);
		}
		catch (NoSuchMethodException e) {
			for (Class<?> c = dataSet.getClass(); c != null; c = c.getSuperclass())
				for (Field field : c.getDeclaredFields())
					if (field.getType() == Class.class) {
						field.setAccessible(true);
						return (Class<T>) field.get(dataSet);
					}
			throw e;
		}
	}

	/**
	 * Sets the values of plain attributes ("title") and of relations by id ("account.id"; blank clears it). Unknown keys, deeper
	 * paths, calculated columns and "id" are skipped.
	 */
	private void applyValues(T record, Map<String, String> values) {
		Set<String> attributes = dataSet.getAttributesDefinition().keySet();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			String[] steps = entry.getKey().split("\\.");
			if ("id".equals(entry.getKey()) || !attributes.contains(steps[0]) || calcFields.containsKey(entry.getKey())
					|| (steps.length == 2 && !"id".equals(steps[1])) || steps.length > 2)
				continue;
			try {
				Class<?> type = PropertyUtils.getPropertyType(record, steps[0]);
				if (type == null || Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type))
					continue;
				Object value;
				if (steps.length == 1)
					value = BeanInspector.stringToValue(entry.getValue(), type);
				else if (entry.getValue() == null || entry.getValue().isBlank())
					value = null;
				else if (dataSet instanceof HibernateDataSet)
					value = ((HibernateDataSet<?>) dataSet).getSession().load(type,
							(Serializable) BeanInspector.stringToValue(entry.getValue(), PropertyUtils.getPropertyType(type.getDeclaredConstructor().newInstance(), "id")));
				else {
					value = type.getDeclaredConstructor().newInstance();
					PropertyUtils.setSimpleProperty(value, "id", BeanInspector.stringToValue(entry.getValue(), PropertyUtils.getPropertyType(value, "id")));
				}
				if (steps.length == 2 || !IBeanAttributes.class.isAssignableFrom(type))
					PropertyUtils.setSimpleProperty(record, steps[0], value);
			}
			catch (ReflectiveOperationException e) {
				throw new DataSetException("Cannot set " + entry.getKey(), e);
			}
		}
	}
}
