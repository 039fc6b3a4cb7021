/*
 * Holds the date and time patterns used across the app, together with one shared FastDateFormat
 * per pattern. FastDateFormat instances are thread-safe and can be shared. Code that needs a
 * SimpleDateFormat, which is not thread-safe, gets a new one from getDateFormatServer on each
 * call.
 */
package sk.quadevia.taxiapp.messages;

import java.text.SimpleDateFormat;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Trieda obsahuje vzory (konstanty) na konverziu casov a datumov
 */
public class MyDateUtils {

	public static final String PATTERN_HH_MM = "HH:mm";
	/**
	 * 'S' is milliseconds, and "SS" pads it to at least two digits, so 5 ms prints as "05" and 123
	 * ms as "123".
	 */
	public static final String PATTERN_HH_MM_SS_SS = "HH:mm:ss:SS";
	public static final String PATTERN_DD_MM_YYYY = "dd.MM.yyyy";
	public static final String PATTERN_DD_MM_HH_MM = "dd.MM HH:mm";
	public static final String PATTERN_DD_MM_YYYY_HH_MM_SS = "dd.MM.yyyy HH:mm:ss";
	public static final String PATTERN_SERVER = "yyyy-MM-dd HH:mm:ss";
	
	public static final FastDateFormat dateFormatTime = FastDateFormat.getInstance(PATTERN_HH_MM);
	public static final FastDateFormat dateFormatTimeDetails = FastDateFormat.getInstance(PATTERN_HH_MM_SS_SS);
	public static final FastDateFormat dateFormatDate = FastDateFormat.getInstance(PATTERN_DD_MM_YYYY);
	public static final FastDateFormat dateFormatMessage = FastDateFormat.getInstance(PATTERN_DD_MM_HH_MM);
	public static final FastDateFormat dateFormat = FastDateFormat.getInstance(PATTERN_DD_MM_YYYY_HH_MM_SS);
	public static final FastDateFormat dateFormatServer = FastDateFormat.getInstance(PATTERN_SERVER);
	
	//vzdy novy SimpleDateFormat vo formate servera
	public static final SimpleDateFormat getDateFormatServer() {
		// A new instance per call, so callers may parse or format from different threads without
		// sharing state.
		return new SimpleDateFormat(PATTERN_SERVER);
	}
	
}
