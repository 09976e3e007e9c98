/*
 * Formats with a fresh SimpleDateFormat on each call, so no formatter is shared.
 */
package quararix.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormater {

	public static String dateToString(String pattern, Date date) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
