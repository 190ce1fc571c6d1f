/*
 * Static helper that sends a throwable's full stack trace to the Android log at error level.
 */
package ac.mm.android.exception;

import android.util.Log;

public class StackTraceLogger {

	/**
	 * Writes the throwable and its stack trace to the log as an error under the tag.
	 */
	public static void logStackTrace(Throwable throwable, String tag) {
		Log.e(tag, Log.getStackTraceString(throwable));
	}

}
