/* Stand-in for the DIF framework, written from the ComQuest callers: number helpers. */
package pt.bratevex.utils.common;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumericUtils {

	/** Number or numeric text to Long; null or blank gives null. */
	public static Long toLong(Object value) {
		if (value == null)
			return null;
		if (value instanceof Number)
			return ((Number) value).longValue();
		String text = value.toString().trim();
		return text.isEmpty() ? null : new BigDecimal(text).longValue();
	}

	public static <T> T nvl(T value, T defaultValue) {
		return value == null ? defaultValue : value;
	}

	/** Short totals: 950 gives "950", 1234 gives "1.2K", 2500000 gives "2.5M". */
	public static String shortFormat(double value) {
		DecimalFormat format = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
		String[] units = { "", "K", "M", "G", "T" };
		int unit = 0;
		while (Math.abs(value) >= 1000 && unit < units.length - 1) {
			value /= 1000;
			unit++;
		}
		return format.format(value) + units[unit];
	}

	public static String toRoman(Integer value) {
		if (value == null || value <= 0)
			return "";
		int[] numbers = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
		String[] letters = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
		StringBuilder roman = new StringBuilder();
		int rest = value;
		for (int i = 0; i < numbers.length; i++)
			for (; rest >= numbers[i]; rest -= numbers[i])
				roman.append(letters[i]);
		return roman.toString();
	}
}
