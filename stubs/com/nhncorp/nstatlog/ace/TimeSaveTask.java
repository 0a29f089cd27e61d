/*
 * Stand-in for the statistics library's task (com.nhncorp.nstatlog.ace) that saves the client's
 * last event time when a screen pauses.
 */
package com.nhncorp.nstatlog.ace;

import android.app.Activity;
import android.util.Log;

public class TimeSaveTask implements Runnable {

	private final Activity activity;
	private final AceClient client;

	public TimeSaveTask(Activity activity, AceClient client) {
		this.activity = activity;
		this.client = client;
	}

	@Override
	public void run() {
		Log.d("TimeSaveTask", "paused : " + activity.getClass().getSimpleName());
		client.saveLastEventTime();
	}
}
