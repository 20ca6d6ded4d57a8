/* Stand-in for the DIF framework, written from the ComQuest callers: a bean of named values (an SQL row); names ignore case. */
package pt.bratevex.dif.model.sql;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import pt.bratevex.utils.common.BeanDefinitions;
import pt.bratevex.utils.common.IBeanAttributes;

public class GenericBeanAttributes implements IBeanAttributes {

	/** Lower-case name to value, in insertion order. */
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	private static String key(String name) {
		return name == null ? null : name.toLowerCase(Locale.ROOT);
	}

	/** The value of a name (quoted names too: "\"key\""); a dotted path goes into nested beans. */
	@Override
	public Object getAttribute(String attributeName) {
		if (attributeName == null)
			return null;
		String key = key(attributeName);
		if (values.containsKey(key))
			return values.get(key);
		if (key.length() > 1 && key.startsWith("\"") && key.endsWith("\""))
			return values.get(key.substring(1, key.length() - 1));
		int dot = attributeName.indexOf('.');
		if (dot > 0) {
			Object value = values.get(key.substring(0, dot));
			if (value instanceof IBeanAttributes)
				return ((IBeanAttributes) value).getAttribute(attributeName.substring(dot + 1));
		}
		return null;
	}

	@Override
	public void setAttribute(String attributeName, Object attributeValue) {
		values.put(key(attributeName), attributeValue);
	}

	@Override
	public void setAttributeFromString(String attributeName, String attributeValue) {
		values.put(key(attributeName), attributeValue);
	}

	/** The lower-case names. */
	@Override
	public BeanDefinitions getDefinitions() {
		return new BeanDefinitions(new ArrayList<String>(values.keySet()));
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
