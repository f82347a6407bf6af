package fi.brinotra.bbark.util;

import android.content.Context;
import android.util.Log;

import org.joda.time.format.ISODateTimeFormat;

/**
 * Wraps android.util.Log. Every call always reaches Log; with ENABLED set, it also goes to an
 * in-memory ring buffer.
 */
public class PublicLog {
	public static final boolean ENABLED = false;
	private static final int MAX_LOG_LINE = 250;

	public static void e(String tag, String message) {
		if(ENABLED) {
			log("E", tag, message);
		}
		Log.e(tag, message);
	}

	public static void w(String tag, String message) {
		if(ENABLED) {
			log("W", tag, message);
		}
		Log.w(tag, message);
	}

	public static void i(String tag, String message) {
		if(ENABLED) {
			log("I", tag, message);
		}
		Log.i(tag, message);
	}

	public static void v(String tag, String message) {
		if(ENABLED) {
			log("V", tag, message);
		}
		Log.v(tag, message);
	}

	public static void d(String tag, String message) {
		if(ENABLED) {
			log("D", tag, message);
		}
		Log.d(tag, message);
	}

	private static final int LOG_LENGTH = 250;
	private static int next = 0;
	/**
	 * Ring buffer of LOG_LENGTH lines. next is the slot to write and wraps to 0, so once full the
	 * oldest line is overwritten.
	 */
	private static String[] log = new String[LOG_LENGTH];

	private static synchronized void log(String type, String tag, String message) {
		String logLine = String.format("%1$s %2$s/%3$s: %4$s", Util.utcNow().toString(ISODateTimeFormat.dateTime()), type, tag, message);
		// The cut to MAX_LOG_LINE characters counts the timestamp, level and tag too.
		if(logLine.length() > MAX_LOG_LINE) {
			logLine = logLine.substring(0, MAX_LOG_LINE);
		}
		log[next++] = logLine;

		if(next >= LOG_LENGTH) {
			next = 0;
		}
	}

	public static synchronized void emailLogs(Context context) {
	}
}
