/* Stand-in for the DIF framework, written from the ComQuest callers: bean values and bean graphs as json-lib JSON, and the JSON body of a request. */
package pt.bratevex.dif.presentation.ajax;

import java.beans.PropertyDescriptor;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Hibernate;
import org.hibernate.proxy.HibernateProxy;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import pt.bratevex.dif.controller.interfaces.IDIFContext;
import pt.bratevex.utils.common.BeanInspector;
import pt.bratevex.utils.common.IBeanAttributes;

public class JSONUtils {

	/** Raw request parameter holding the JSON body of a REST action (the dispatcher stores an application/json body under it). */
	public static final String REQUEST_BODY_PARAMETER = "json";

	/**
	 * Value at a dotted path of a bean (IBeanAttributes, Map or JavaBean); null when a step is null or missing. A step
	 * through a to-many relation gives its elements' value (one value, or the distinct values comma-separated).
	 */
	public static Object getValue(Object bean, String path) {
		Object current = bean;
		try {
			if (bean instanceof IBeanAttributes) {
				Object value = ((IBeanAttributes) bean).getAttribute(path);
				if (value != null || !path.contains("."))
					return value;
			}
			String[] steps = path.split("\\.");
			for (int i = 0; i < steps.length; i++) {
				String step = steps[i];
				if (current == null)
					return null;
				if (current instanceof Collection) {
					Set<Object> values = new LinkedHashSet<Object>();
					for (Object item : (Collection<?>) current)
						values.add(getValue(item, String.join(".", Arrays.copyOfRange(steps, i, steps.length))));
					values.remove(null);
					return values.isEmpty() ? null : values.size() == 1 ? values.iterator().next() : StringUtils.join(values, ",");
				}
				if (current instanceof IBeanAttributes)
					current = ((IBeanAttributes) current).getAttribute(step);
				else if (current instanceof Map)
					current = ((Map<?, ?>) current).get(step);
				else
					current = PropertyUtils.getSimpleProperty(current, step);
			}
			return current;
		}
		catch (Exception e) {
			return null;
		}
	}

	/** A plain value as JSON: numbers and booleans as such, dates and other values as text, beans as their id. */
	public static Object toJSONValue(Object value) {
		if (value == null)
			return JSONNull.getInstance();
		if (value instanceof Number || value instanceof Boolean || value instanceof JSON)
			return value;
		if (value instanceof IBeanAttributes || value instanceof HibernateProxy)
			return toJSONValue(getValue(value, "id"));
		if (value instanceof Enum)
			return ((Enum<?>) value).name();
		return value instanceof Date ? BeanInspector.valueToString(value) : value.toString();
	}

	private static boolean isPlain(Object value) {
		return value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character
				|| value instanceof Date || value instanceof Enum;
	}

	/**
	 * A bean graph as JSON: readable properties minus the ones excluded for the bean's class (or a superclass), plus the
	 * additional "name=path" attributes of that class. Uninitialised lazy relations, cycles and the getters of framework
	 * base classes are left out.
	 */
	public static Object beanToJSON(Object bean, Map<Class<?>, Set<String>> exclusions, Map<Class<?>, List<String>> additional) {
		return graphToJSON(bean, exclusions, additional, new IdentityHashMap<Object, Object>());
	}

	private static Object graphToJSON(Object value, Map<Class<?>, Set<String>> exclusions, Map<Class<?>, List<String>> additional,
			Map<Object, Object> path) {
		if (value == null || isPlain(value))
			return toJSONValue(value);
		if (value instanceof Collection) {
			JSONArray array = new JSONArray();
			for (Object item : (Collection<?>) value)
				if (Hibernate.isInitialized(item) && !path.containsKey(item))
					array.add(graphToJSON(item, exclusions, additional, path));
			return array;
		}
		if (value instanceof Map) {
			JSONObject map = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				map.element(String.valueOf(e.getKey()), graphToJSON(e.getValue(), exclusions, additional, path));
			return map;
		}
		Object bean = value instanceof HibernateProxy ? ((HibernateProxy) value).getHibernateLazyInitializer().getImplementation() : value;
		JSONObject json = new JSONObject();
		path.put(bean, bean);
		for (PropertyDescriptor property : PropertyUtils.getPropertyDescriptors(bean)) {
			if (property.getReadMethod() == null || property.getReadMethod().getParameterCount() > 0 || isExcluded(bean, property, exclusions))
				continue;
			Object propertyValue;
			try {
				propertyValue = property.getReadMethod().invoke(bean);
			}
			catch (Exception e) {
				continue;
			}
			if (!Hibernate.isInitialized(propertyValue) || (propertyValue != null && path.containsKey(propertyValue)))
				continue;
			json.element(property.getName(), graphToJSON(propertyValue, exclusions, additional, path));
		}
		for (Map.Entry<Class<?>, List<String>> e : additional.entrySet())
			if (e.getKey().isInstance(bean))
				for (String attribute : e.getValue()) {
					String[] nameAndPath = attribute.split("=", 2);
					json.element(nameAndPath[0].trim(), toJSONValue(getValue(bean, nameAndPath[nameAndPath.length - 1].trim())));
				}
		path.remove(bean);
		return json;
	}

	private static boolean isExcluded(Object bean, PropertyDescriptor property, Map<Class<?>, Set<String>> exclusions) {
		String declaringClass = property.getReadMethod().getDeclaringClass().getName();
		if ("class".equals(property.getName()) || declaringClass.startsWith("pt.bratevex.dif.") || declaringClass.startsWith("pt.bratevex.utils."))
			return true;
		for (Map.Entry<Class<?>, Set<String>> e : exclusions.entrySet())
			if (e.getKey().isInstance(bean) && e.getValue().contains(property.getName()))
				return true;
		return false;
	}

	/** The answer of a list: {"success":true,"total":n,"data":[records]}. */
	public static JSONObject listResponse(JSONArray records, long total) {
		JSONObject json = new JSONObject();
		json.element("success", true);
		json.element("total", total);
		json.element("data", records);
		return json;
	}

	/** The JSON body of the request as attribute path to value: nested objects give dotted keys, arrays stay JSON text. */
	public static Map<String, String> getRequestBodyAsMap(IDIFContext context) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		String body = context.getRequest() == null ? null : context.getRequest().getParameterRawValue(REQUEST_BODY_PARAMETER);
		if (body != null && !body.isBlank()) {
			JSON json = JSONSerializer.toJSON(body);
			if (json instanceof JSONArray && !((JSONArray) json).isEmpty())
				json = (JSON) ((JSONArray) json).get(0);
			if (json instanceof JSONObject)
				flatten("", (JSONObject) json, values);
		}
		return values;
	}

	private static void flatten(String prefix, JSONObject json, Map<String, String> into) {
		for (Object key : json.keySet()) {
			Object value = json.get(key);
			if (value instanceof JSONObject && !((JSONObject) value).isNullObject())
				flatten(prefix + key + ".", (JSONObject) value, into);
			else
				into.put(prefix + key, value == null || value instanceof JSONNull || (value instanceof JSONObject) ? null : value.toString());
		}
	}
}
