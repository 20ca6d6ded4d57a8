/* Stand-in for the DIF framework, written from the ComQuest callers: a key and its text (combo, radio and list options). */
package pt.bratevex.dif.presentation.views.jsp.taglibs.objects.beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Option<T> {

	private final T key;
	private final String value;
	private final String description;

	public Option(T key, String value) {
		this(key, value, null);
	}

	public Option(T key, String value, String description) {
		this.key = key;
		this.value = value;
		this.description = description;
	}

	public T getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	/** One option per entry, in the map's order. */
	public static List<Option<String>> mapToOptions(Map<String, String> map) {
		List<Option<String>> options = new ArrayList<Option<String>>();
		for (Map.Entry<String, String> e : map.entrySet())
			options.add(new Option<String>(e.getKey(), e.getValue()));
		return options;
	}

	public static List<Option<Object>> mapToObjectOptions(Map<String, String> map) {
		List<Option<Object>> options = new ArrayList<Option<Object>>();
		for (Map.Entry<String, String> e : map.entrySet())
			options.add(new Option<Object>(e.getKey(), e.getValue()));
		return options;
	}
}
