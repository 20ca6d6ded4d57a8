/* Stand-in for the DIF framework, written from the ComQuest callers: combo options from a map of id to description. */
package pt.bratevex.dif.presentation.views.jsp.objects.ajax;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.dif.presentation.ajax.JSONRawData;
import pt.bratevex.dif.presentation.ajax.JSONUtils;
import pt.bratevex.dif.presentation.views.jsp.interfaces.IJSONResponseComboBox;

public class JSONResponseComboBox implements IJSONResponseComboBox {

	private Map<String, String> records = new LinkedHashMap<String, String>();

	public void setRecords(Map<String, String> records) {
		this.records = records;
	}

	@Override
	public String getDescValueForID(IDIFContext context, String id) {
		return records.get(id);
	}

	/** The map's entries. */
	@Override
	public JSONRawData getRawData(IDIFContext context) {
		return new JSONRawData(new ArrayList<Map.Entry<String, String>>(records.entrySet()), records.size());
	}

	/** {"success":true,"total":n,"data":[{"id":..,"desc":..}]} in the map's order. */
	@Override
	public Object getResponse(IDIFContext context) {
		JSONArray data = new JSONArray();
		for (Map.Entry<String, String> record : records.entrySet())
			data.add(new JSONObject().element("id", JSONUtils.toJSONValue(record.getKey())).element("desc", JSONUtils.toJSONValue(record.getValue())));
		return JSONUtils.listResponse(data, data.size());
	}
}
