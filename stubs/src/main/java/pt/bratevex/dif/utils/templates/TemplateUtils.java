/* Stand-in for the DIF framework, written from the ComQuest callers: fills ${name} placeholders of a template. */
package pt.bratevex.dif.utils.templates;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pt.bratevex.utils.common.IBeanAttributes;

public class TemplateUtils {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

	public static String parseTemplateLine(String template, Map<String, String> values) {
		return parseTemplateLine(template, null, values);
	}

	public static String parseTemplateLine(String template, IBeanAttributes bean) {
		return parseTemplateLine(template, bean, null);
	}

	/** Map entries win over bean attributes; unresolved placeholders become empty. Null template gives null. */
	public static String parseTemplateLine(String template, IBeanAttributes bean, Map<String, String> values) {
		if (template == null)
			return null;

		Matcher m = PLACEHOLDER.matcher(template);
		StringBuffer result = new StringBuffer();
		while (m.find()) {
			String name = m.group(1).trim();
			String value = null;
			if (values != null && values.containsKey(name))
				value = values.get(name);
			else if (bean != null) {
				try {
					value = bean.getAttributeAsString(name);
				}
				catch (Exception e) {
					// not an attribute of the bean: left empty
				}
			}
			m.appendReplacement(result, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(result);
		return result.toString();
	}
}
