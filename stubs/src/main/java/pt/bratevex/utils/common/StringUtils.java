/* Stand-in for the DIF framework, written from the ComQuest callers: string helpers (commons-lang does most of the work). */
package pt.bratevex.utils.common;

import java.text.Normalizer;

public class StringUtils {

	public static boolean isBlank(String value) {
		return org.apache.commons.lang.StringUtils.isBlank(value);
	}

	public static boolean isNotBlank(String value) {
		return !isBlank(value);
	}

	public static String nvl(String value, String defaultValue) {
		return value == null ? defaultValue : value;
	}

	public static String toStringOrNull(Object value) {
		return value == null ? null : value.toString();
	}

	/** ("5", 3, "0") gives "005". */
	public static String fillStringLeft(String value, int length, String fill) {
		return org.apache.commons.lang.StringUtils.leftPad(value, length, fill);
	}

	/** "targetList" and "target_list" give "Target list". */
	public static String camelCaseToString(String value) {
		if (value == null)
			return null;
		String words = value.replace('_', ' ').replaceAll("([a-z0-9])([A-Z])", "$1 $2").trim().replaceAll(" +", " ").toLowerCase();
		return toUpperFirstChar(words);
	}

	/** "Relatório" gives "Relatorio". */
	public static String removeAccents(String value) {
		return value == null ? null : Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	public static String toUpperFirstChar(String value) {
		return org.apache.commons.lang.StringUtils.capitalize(value);
	}

	public static String toLowerFirstChar(String value) {
		return org.apache.commons.lang.StringUtils.uncapitalize(value);
	}
}
