/* Stand-in for the DIF framework, written from the ComQuest callers: reads beans as strings and converts strings to property types. */
package pt.bratevex.utils.common;

import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

public class BeanInspector {

	/** Attribute (or POJO property) name to value as string; relations and collections are left out. */
	public static Map<String, String> getObjectFieldsAsMapOfStrings(Object bean) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		if (bean == null)
			return fields;
		if (bean instanceof IBeanAttributes) {
			IBeanAttributes attributes = (IBeanAttributes) bean;
			for (String id : attributes.getDefinitions().getAttributeIDs()) {
				try {
					Object value = attributes.getAttribute(id);
					if (isPlain(value))
						fields.put(id, valueToString(value));
				}
				catch (RuntimeException e) {
					// unreadable attribute (e.g. a lazy relation out of session): left out
				}
			}
			return fields;
		}
		for (PropertyDescriptor property : PropertyUtils.getPropertyDescriptors(bean.getClass())) {
			if (property.getReadMethod() == null || "class".equals(property.getName()))
				continue;
			try {
				Object value = property.getReadMethod().invoke(bean);
				if (isPlain(value))
					fields.put(property.getName(), valueToString(value));
			}
			catch (Exception e) {
				// unreadable property: left out
			}
		}
		return fields;
	}

	private static boolean isPlain(Object value) {
		return !(value instanceof IBeanAttributes || value instanceof Collection || value instanceof Map);
	}

	/** Plain text of a value: numbers without exponent, dates as dd-MM-yyyy (with HH:mm:ss when they have a time). */
	public static String valueToString(Object value) {
		if (value == null)
			return null;
		if (value instanceof BigDecimal)
			return ((BigDecimal) value).toPlainString();
		if (value instanceof Date) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime((Date) value);
			boolean midnight = calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND) == 0;
			return new SimpleDateFormat(midnight ? DateUtils.SIMPLE_DATE : DateUtils.FORMATS[0]).format((Date) value);
		}
		return value.toString();
	}

	/** Converts text to the given type (Long, Integer, BigDecimal, Character, Boolean, Date, enums...); blank gives null. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object stringToValue(String value, Class<?> type) {
		if (value == null || type == null || type == String.class || type == Object.class)
			return value;
		String text = value.trim();
		if (text.isEmpty())
			return type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? stringToValue("0", type) : null;
		try {
			if (type == Long.class || type == long.class)
				return new BigDecimal(text).longValue();
			if (type == Integer.class || type == int.class)
				return new BigDecimal(text).intValue();
			if (type == Short.class || type == short.class)
				return new BigDecimal(text).shortValue();
			if (type == Double.class || type == double.class)
				return Double.valueOf(text);
			if (type == Float.class || type == float.class)
				return Float.valueOf(text);
			if (type == BigDecimal.class || type == Number.class)
				return new BigDecimal(text);
			if (type == BigInteger.class)
				return new BigDecimal(text).toBigInteger();
			if (type == Character.class || type == char.class)
				return text.charAt(0);
			if (type == Boolean.class || type == boolean.class)
				return text.matches("(?i)true|y|yes|s|sim|on|1");
			if (Date.class.isAssignableFrom(type)) {
				Date date = DateUtils.stringToSimpleDate(text);
				if (type == java.sql.Timestamp.class)
					return new java.sql.Timestamp(date.getTime());
				if (type == java.sql.Date.class)
					return new java.sql.Date(date.getTime());
				return date;
			}
			if (type.isEnum())
				return Enum.valueOf((Class<Enum>) type, text);
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Cannot convert \"" + value + "\" to " + type.getSimpleName(), e);
		}
		return value;
	}
}
