/* Stand-in for the DIF framework, written from the ComQuest callers: a grid of plain beans read through their getters. */
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.presentation.ajax.JSONRawData;
import pt.bratevex.dif.presentation.ajax.JSONUtils;

public class JSONResponseGrid implements IJSONResponse {

	private List<?> records = new ArrayList<Object>();
	private String idField = "id";
	private String[] fields = new String[0];

	/** The beans, the attribute giving each record's "id", and the attributes of each record. */
	public void setRecords(List<?> records, String idField, String[] fields) {
		this.records = records;
		this.idField = idField;
		this.fields = fields;
	}

	@Override
	public JSONRawData getRawData(IDIFContext context) {
		return new JSONRawData(records, records.size());
	}

	@Override
	public Object getResponse(IDIFContext context) {
		JSONArray data = new JSONArray();
		for (Object record : records) {
			JSONObject json = new JSONObject().element("id", JSONUtils.toJSONValue(JSONUtils.getValue(record, idField)));
			for (String field : fields)
				json.element(field, JSONUtils.toJSONValue(JSONUtils.getValue(record, field)));
			data.add(json);
		}
		return JSONUtils.listResponse(data, records.size());
	}
}
