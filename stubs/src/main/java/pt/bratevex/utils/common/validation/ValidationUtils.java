/* Stand-in for the DIF framework, written from the ComQuest callers: evaluates a filter operation on strings in memory. */
package pt.bratevex.utils.common.validation;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Pattern;

import pt.bratevex.utils.common.DateUtils;
import pt.bratevex.utils.common.StringUtils;

public class ValidationUtils {

	/**
	 * Whether value passes "op reference": BETWEEN takes "a,b", IN a comma list, LIKE a pattern with % (a plain text
	 * matches as contained, ignoring case); comparisons are numeric when both sides are numbers, by date when both are
	 * dates, else textual. A null value passes only IS_NULL and the negated operations.
	 */
	public static boolean isStringValid(String value, FilterOperation op, String reference) {
		switch (op) {
		case IS_NULL:
			return StringUtils.isBlank(value);
		case IS_NOT_NULL:
			return StringUtils.isNotBlank(value);
		case NOT_EQUALS:
		case NOT_IN:
		case NOT_LIKE:
		case NOT_BETWEEN:
			return !isStringValid(value, FilterOperation.valueOf(op.name().substring(4)), reference);
		default:
		}
		if (value == null || reference == null)
			return false;
		switch (op) {
		case EQUALS:
			return compare(value, reference) == 0;
		case IN:
			return Arrays.stream(reference.split(",")).anyMatch(r -> compare(value, r.trim()) == 0);
		case LIKE:
			String pattern = reference.contains("%") ? reference : "%" + reference + "%";
			String regex = Arrays.stream(pattern.split("%", -1)).map(p -> p.isEmpty() ? "" : Pattern.quote(p)).reduce((a, b) -> a + ".*" + b).orElse("");
			return Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
		case BETWEEN:
			String[] limits = reference.split(",");
			return limits.length == 2 && compare(value, limits[0].trim()) >= 0 && compare(value, limits[1].trim()) <= 0;
		case GRATER_THAN:
			return compare(value, reference) > 0;
		case GRATER_OR_EQUALS_THAN:
			return compare(value, reference) >= 0;
		case LESSER_THAN:
			return compare(value, reference) < 0;
		case LESSER_OR_EQUALS_THAN:
			return compare(value, reference) <= 0;
		default:
			return false;
		}
	}

	private static int compare(String a, String b) {
		try {
			return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
		}
		catch (NumberFormatException e) {
			// not both numbers
		}
		try {
			Date x = DateUtils.stringToSimpleDate(a), y = DateUtils.stringToSimpleDate(b);
			return x.compareTo(y);
		}
		catch (Exception e) {
			return a.compareTo(b);
		}
	}
}
