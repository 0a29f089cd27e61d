package com.quatenix.office;

import android.util.Log;

/**
 * Debug log of the app. The message is formatted only when arguments are given, so a whole
 * message that holds '%' is logged as it is.
 */
public class Logger {
	private static final String TAG = "QuatenixOffice";

	public static void d(String format, Object... args) {
		String message = (args == null || args.length == 0) ? format : String.format(format, args);
		Log.d(TAG, String.valueOf(message));
	}
}
