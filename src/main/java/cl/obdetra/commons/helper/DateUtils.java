package cl.obdetra.commons.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	/**
	 * Formats the date as dd/MM/yyyy HH:mm:ss, with a new format on each call.
	 */
	public static String parseDate(Date date) {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(date);
	}
}
