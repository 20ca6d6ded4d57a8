/* Stand-in for the DIF framework, written from the ComQuest callers: combo options read from a data set (id, description attribute, calculated columns). */
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.Collections;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.model.dataset.IDataSet;
import pt.bratevex.dif.model.dataset.Query;
import pt.bratevex.dif.presentation.ajax.JSONRawData;
import pt.bratevex.dif.presentation.ajax.JSONUtils;
import pt.bratevex.dif.presentation.views.jsp.interfaces.IJSONResponseComboBox;

public class JSONResponseDataSetComboBox<T> extends AbstractJSONResponseDataSet<T> implements IJSONResponseComboBox {

	private final String descriptionField;

	public JSONResponseDataSetComboBox(IDataSet<T> dataSet, String descriptionField) {
		super(dataSet);
		this.descriptionField = descriptionField;
	}

	/** The filtered records by description; the request's "query" text narrows them (type-ahead). */
	private List<T> records(IDIFContext context) {
		Query<T> query = newQuery(true);
		Object typed = context == null || context.getRequest() == null ? null : context.getRequest().getParameter("query");
		if (typed != null && !typed.toString().isBlank())
			query.like(descriptionField, typed.toString());
		return query.sortBy(descriptionField).asList();
	}

	@Override
	public String getDescValueForID(IDIFContext context, String id) {
		T record = id == null ? null : newQuery(true).equals("id", id).singleValue();
		Object description = record == null ? null : JSONUtils.getValue(record, descriptionField);
		return description == null ? null : description.toString();
	}

	@Override
	public JSONRawData getRawData(IDIFContext context) {
		List<T> records = records(context);
		return new JSONRawData(records, records.size());
	}

	/** {"success":true,"total":n,"data":[{"id":..,"desc":..,<calculated>..}]}. */
	@Override
	public Object getResponse(IDIFContext context) {
		List<T> records = records(context);
		JSONArray data = toJSON(records, Collections.<String> emptyList());
		for (int i = 0; i < records.size(); i++)
			((JSONObject) data.get(i)).element("desc", JSONUtils.toJSONValue(JSONUtils.getValue(records.get(i), descriptionField)));
		return JSONUtils.listResponse(data, records.size());
	}
}
