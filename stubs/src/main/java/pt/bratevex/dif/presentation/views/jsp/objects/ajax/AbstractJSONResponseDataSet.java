/* Stand-in for the DIF framework, written from the ComQuest callers: common part of the JSON responses read from a data set (filters, joins, calculated columns). */
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import pt.bratevex.dif.model.dataset.Filter;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.JoinType;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.ajax.JSONUtils;
import pt.bratevex.dif.presentation.views.jsp.taglibs.layout.panels.grid.ICalcField;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.config.ConfigurationException;

abstract class AbstractJSONResponseDataSet<T> implements IJSONResponse {

	protected final IDataSet<T> dataSet;
	protected final List<Filter> filters = new ArrayList<Filter>();
	protected final Map<String, JoinType> joins = new LinkedHashMap<String, JoinType>();
	protected final Map<String, ICalcField> calcFields = new LinkedHashMap<String, ICalcField>();

	protected AbstractJSONResponseDataSet(IDataSet<T> dataSet) {
		this.dataSet = dataSet;
	}

	public void addFilter(Filter filter) {
		filters.add(filter);
	}

	/** Joins (and loads) a relation: a dotted path or a model relation object. */
	public void addJoin(Object path, JoinType joinType) {
		joins.put(path.toString(), joinType);
	}

	public void addCalculatedField(String id, ICalcField calcField) {
		calcFields.put(id, calcField);
	}

	/** A query of the data set with the joins and, when asked, the filters. */
	protected Query<T> newQuery(boolean withFilters) {
		Query<T> query = dataSet.query();
		for (Map.Entry<String, JoinType> join : joins.entrySet())
			query.addJoin(join.getKey(), join.getValue());
		if (withFilters)
			for (Filter filter : filters)
				query.addFilter(filter);
		return query;
	}

	/** Records as JSON: each record's id and fields, then the calculated columns (each calculated field prepared once with all records). */
	@SuppressWarnings("unchecked")
	protected JSONArray toJSON(List<T> records, List<String> fields) {
		Set<ICalcField> prepared = Collections.newSetFromMap(new IdentityHashMap<ICalcField, Boolean>());
		for (ICalcField calcField : calcFields.values())
			if (prepared.add(calcField))
				calcField.prepareData((List<IBeanAttributes>) (List<?>) records);
		JSONArray array = new JSONArray();
		for (T record : records) {
			JSONObject json = new JSONObject();
			json.element("id", JSONUtils.toJSONValue(JSONUtils.getValue(record, "id")));
			for (String field : fields)
				json.element(field, JSONUtils.toJSONValue(JSONUtils.getValue(record, field)));
			for (Map.Entry<String, ICalcField> calcField : calcFields.entrySet())
				try {
					json.element(calcField.getKey(), JSONUtils.toJSONValue(calcField.getValue().getValue(record, calcField.getKey())));
				}
				catch (ConfigurationException e) {
					throw new IllegalStateException("Calculated field " + calcField.getKey() + " failed", e);
				}
			array.add(json);
		}
		return array;
	}
}
