package sk.elradex.nawi.trial.xmlparser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time formatting for GPX files and track names.
 */
public class Util {

	/**
	 * Formats a time in milliseconds since the epoch as ISO-8601 UTC, e.g. 2026-12-18T10:00:00Z.
	 */
	public static String convertTimestampToUTCString(long timestamp) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(timestamp));
	}
}
