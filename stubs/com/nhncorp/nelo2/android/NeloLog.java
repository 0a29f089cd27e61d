/*
 * Stand-in for the crash-report client library (com.nhncorp.nelo2.android), whose collector server
 * can't be had. It keeps what a crash report would carry (collector, project, version, user id,
 * custom messages), logs each change, and sends nothing.
 */
package com.nhncorp.nelo2.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class NeloLog {

	private static final String TAG = "NeloLog";

	private static final Map<String, String> customMessages = new LinkedHashMap<String, String>();
	private static String userID = null;

	public static synchronized void init(Context context, String server, int port, String projectId, String version) {
		Log.d(TAG, "reports of " + context.getPackageName() + " would go to " + server + ":" + port
				+ " (project " + projectId + ", version " + version + ")");
	}

	public static synchronized void putCustomMessage(String key, String value) {
		customMessages.put(key, value);
		Log.d(TAG, "custom message " + key + " = " + value);
	}

	public static synchronized void clearCustomMessage() {
		customMessages.clear();
		Log.d(TAG, "custom messages cleared");
	}

	public static synchronized void setUserID(String id) {
		userID = id;
		Log.d(TAG, "user id " + id);
	}

	/**
	 * The custom messages a report would carry now.
	 */
	public static synchronized Map<String, String> getCustomMessages() {
		return new LinkedHashMap<String, String>(customMessages);
	}

	/**
	 * The user id a report would carry now.
	 */
	public static synchronized String getUserID() {
		return userID;
	}
}
