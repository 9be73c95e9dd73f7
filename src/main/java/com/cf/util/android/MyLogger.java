/*
 * Formats and logs a debug message only when debuggable is true; otherwise it formats nothing and
 * returns 0.
 */
package com.cf.util.android;

import android.util.Log;

public class MyLogger {
	// call the logger
	public static int d(String tag, boolean debuggable, String format,
			Object... args) {
		return debuggable ? Log.d(tag, String.format(format, args)) : 0;
	}
}
