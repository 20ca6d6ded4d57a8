/* Stand-in for the DIF framework, written from the ComQuest callers: the framework's date format (dd-MM-yyyy) and day differences. */
package pt.bratevex.utils.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateUtils {

	static final String SIMPLE_DATE = "dd-MM-yyyy";
	/** Formats read back, longest first; the first is the one dates with a time are written in. */
	static final String[] FORMATS = { "dd-MM-yyyy HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "dd-MM-yyyy HH:mm", "yyyy-MM-dd HH:mm",
			"dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy", SIMPLE_DATE, "yyyy-MM-dd" };

	public static String simpleDateToString(Date date) {
		return date == null ? null : new SimpleDateFormat(SIMPLE_DATE).format(date);
	}

	/** Reads dd-MM-yyyy, with or without a time, and the ISO forms. */
	public static Date stringToSimpleDate(String value) throws ParseException {
		if (value == null)
			return null;
		String text = value.trim();
		for (String pattern : FORMATS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			java.text.ParsePosition position = new java.text.ParsePosition(0);
			Date date = format.parse(text, position);
			if (date != null && position.getIndex() == text.length())
				return date;
		}
		throw new ParseException("Unparseable date: " + value, 0);
	}

	/** Whole days between the two dates' calendar days (1 Jan to 10 Jan gives 9). */
	public static long getDateDiffInDays(Date from, Date to) {
		return ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
	}

	private static LocalDate toLocalDate(Date date) {
		// getTime, not toInstant: java.sql.Date has no toInstant
		return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
	}
}
