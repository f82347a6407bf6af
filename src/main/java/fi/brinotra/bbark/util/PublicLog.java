/*
 * Sends messages to the Android log and, when ENABLED is true, also keeps the newest lines in an
 * in-memory ring buffer. emailLogs writes that buffer to a text file and opens a chooser to share
 * it. Both buffer methods are synchronized on the class, so a dump never sees a half-written
 * entry.
 */
package fi.brinotra.bbark.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import fi.brinotra.bbark.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.joda.time.format.ISODateTimeFormat;

public class PublicLog {
	/**
	 * While this is false, each method only forwards to Log, and the buffer stays empty.
	 */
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
	 * A ring of LOG_LENGTH slots. next is the slot to overwrite, which is also the oldest entry
	 * once the ring has wrapped.
	 */
	private static String[] log = new String[LOG_LENGTH];

	private static synchronized void log(String type, String tag, String message) {
		String logLine = String.format("%1$s %2$s/%3$s: %4$s", Util.utcNow().toString(ISODateTimeFormat.dateTime()), type, tag, message);
		// Lines are cut to MAX_LOG_LINE characters, counting the timestamp and tag prefix.
		if(logLine.length() > MAX_LOG_LINE) {
			logLine = logLine.substring(0, MAX_LOG_LINE);
		}
		log[next++] = logLine;

		if(next >= LOG_LENGTH) {
			next = 0;
		}
	}

	/**
	 * Writes the buffered lines, oldest first, to log.txt in the info directory and offers it to
	 * an app that sends it (ACTION_SEND).
	 */
	public static synchronized void emailLogs(Context context) {
		File file = new File(FileStorage.getInfoDirectory(context), "log.txt");
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			try {
				for (int i = 0; i < LOG_LENGTH; i++) {
					// Starting at next reads from oldest to newest, and slots still null before
					// the first wrap are skipped.
					String line = log[(next + i) % LOG_LENGTH];
					if (line != null) {
						writer.write(line + "\n");
					}
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			// A write failure stops here, so no share intent is sent for a missing or partial
			// file.
			Log.e("bbark/Log", "Cannot write the log: " + e.getMessage());
			return;
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
		// From Android N a plain file URI cannot be handed to other apps, so the file goes through
		// FileProvider with a temporary read grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.b-bark.fileprovider", file));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		}
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.feedback_send_with)));
	}
}
