/* Stand-in for the DIF framework, written from the ComQuest callers: one bean graph answered as JSON, with per-class exclusions and added attributes. */
package pt.bratevex.dif.presentation.ajax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;
import pt.bratevex.dif.controller.interfaces.IDIFContext;

public class JSONResponseBean<T> implements IJSONResponse {

	private final T bean;
	private final Map<Class<?>, Set<String>> exclusions = new LinkedHashMap<Class<?>, Set<String>>();
	private final Map<Class<?>, List<String>> additional = new LinkedHashMap<Class<?>, List<String>>();

	public JSONResponseBean(T bean) {
		this.bean = bean;
	}

	/** Leaves the property out of every bean of that class. */
	public void addClassExclusions(Class<?> beanClass, String propertyPath) {
		addClassExclusions(beanClass, Collections.singletonList(propertyPath));
	}

	public void addClassExclusions(Class<?> beanClass, List<String> propertyPaths) {
		exclusions.computeIfAbsent(beanClass, c -> new HashSet<String>()).addAll(propertyPaths);
	}

	/** Adds "name=path" (e.g. "form_id=form.id") to every bean of that class. */
	public void addClassAditionalAttributes(Class<?> beanClass, String attribute) {
		additional.computeIfAbsent(beanClass, c -> new ArrayList<String>()).add(attribute);
	}

	@Override
	public JSONRawData getRawData(IDIFContext context) {
		List<Object> results = new ArrayList<Object>();
		if (bean != null)
			results.add(bean);
		return new JSONRawData(results, results.size());
	}

	/** {"success":true,"total":0|1,"data":bean or null}. */
	@Override
	public Object getResponse(IDIFContext context) {
		JSONObject json = new JSONObject();
		json.element("success", true);
		json.element("total", bean == null ? 0 : 1);
		json.element("data", JSONUtils.beanToJSON(bean, exclusions, additional));
		return json;
	}
}
