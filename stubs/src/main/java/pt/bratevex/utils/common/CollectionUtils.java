/* Stand-in for the DIF framework, written from the ComQuest callers: joins lists and parses "k=v,k2=v2" strings. */
package pt.bratevex.utils.common;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CollectionUtils {

	public static String listToCommaSeparatedString(List<?> list) {
		return listToSeparatedString(list, ",");
	}

	public static String listToCommaSeparatedString(List<? extends IBeanAttributes> list, String attribute) {
		return listToSeparatedString(list, attribute, ",");
	}

	public static String listToSeparatedString(List<?> list, String separator) {
		return list == null ? "" : list.stream().map(String::valueOf).collect(Collectors.joining(separator));
	}

	/** The values of one attribute of each bean, joined. */
	public static String listToSeparatedString(List<? extends IBeanAttributes> list, String attribute, String separator) {
		return list == null ? "" : list.stream().map(b -> String.valueOf(b.getAttributeAsString(attribute))).collect(Collectors.joining(separator));
	}

	public static Map<String, String> keyValueStringToMap(String value) {
		return keyValueStringToMap(value, ",", "=");
	}

	/** "a=1,b=2" to an ordered map; blank gives an empty map, a pair without the separator maps to "". */
	public static Map<String, String> keyValueStringToMap(String value, String pairSeparator, String keyValueSeparator) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (StringUtils.isBlank(value))
			return map;
		for (String pair : value.split(java.util.regex.Pattern.quote(pairSeparator))) {
			if (pair.isEmpty())
				continue;
			int at = pair.indexOf(keyValueSeparator);
			if (at < 0)
				map.put(pair, "");
			else
				map.put(pair.substring(0, at), pair.substring(at + keyValueSeparator.length()));
		}
		return map;
	}

	public static Map<String, Object> keyValueStringToMapObject(String value) {
		return new LinkedHashMap<String, Object>(keyValueStringToMap(value));
	}

	public static Map<String, String> stringToKeyValueMap(String value) {
		return keyValueStringToMap(value);
	}

	public static Map<String, String> stringToKeyValueMap(String value, String pairSeparator, String keyValueSeparator) {
		return keyValueStringToMap(value, pairSeparator, keyValueSeparator);
	}

	public static String keyValueMapToString(Map<String, ?> map) {
		return keyValueMapToString(map, ",", "=");
	}

	/** "k=v,k2=v2" in the map's iteration order; null values give "k=". */
	public static String keyValueMapToString(Map<String, ?> map, String pairSeparator, String keyValueSeparator) {
		if (map == null)
			return "";
		return map.entrySet().stream().map(e -> e.getKey() + keyValueSeparator + (e.getValue() == null ? "" : e.getValue()))
				.collect(Collectors.joining(pairSeparator));
	}

	/** ("a", "1", "b", "2") to an ordered map. */
	public static Map<String, String> toMap(String... keyValuePairs) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2)
			map.put(keyValuePairs[i], keyValuePairs[i + 1]);
		return map;
	}
}
