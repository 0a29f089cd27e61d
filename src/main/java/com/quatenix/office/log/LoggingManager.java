package com.quatenix.office.log;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;

import com.nhncorp.nstatlog.StatLogClientFactory;
import com.nhncorp.nstatlog.ace.Ace;
import com.nhncorp.nstatlog.ace.AceClient;
import com.nhncorp.nstatlog.ace.TimeSaveTask;
import com.quatenix.office.Logger;
import com.quatenix.office.utils.ConfigUtil;

/**
 * Provides a static front for the Ace stats client that is active only when ConfigUtil reports
 * isNaver or isWorks. In other builds every method except getTimeMeasurementKey does nothing.
 * appInit creates the client and registers it with Ace.init, and the other methods fetch it
 * through Ace.client(). Timing works as a pair: take a key from getTimeMeasurementKey, call
 * setStartTime, then call sendTiming with the same screen, category, action and key to send the
 * elapsed time.
 */
public class LoggingManager
		implements ACEConstants {
	private static final String URL_REAL = "stats.example";
	private static final String URL_ALPHA = "alpha.stats.example";
	private static final String URL_TEST = "127.0.0.1";


	private static final String APP_ID_NAVER = "YOUR_STATS_APP_ID_1";
	private static final String APP_ID_WORKS = "YOUR_STATS_APP_ID_2";

	/**
	 * Computed once when the class loads, so configuration changes afterwards have no effect here.
	 */
	private static final boolean enableLogging = ConfigUtil.isNaver() || ConfigUtil.isWorks();

	public static void appInit(Context context) {
		if (enableLogging) {
			// Preview is checked before release, so a build reporting both gets the alpha host. A
			// build reporting neither keeps the test address.
			String url = URL_TEST;
			if (ConfigUtil.isPreview()) {
				url = URL_ALPHA;
			} else if (ConfigUtil.isRelease()) {
				url = URL_REAL;
			}

			String appId = "";
			if (ConfigUtil.isNaver()) {
				appId = APP_ID_NAVER;
			} else if (ConfigUtil.isWorks()) {
				appId = APP_ID_WORKS;
			}

			Logger.d("logging called : [%s] [%s]", appId, url);
			StatLogClientFactory clientFactory = new StatLogClientFactory(context, appId);
			AceClient client = clientFactory.createAceClient(url);
			Ace.init(client);
		}
	}

	public static void onCreateDocument(String type) {
		if (enableLogging) {
			Logger.d("logging called : %s", type);
			AceClient aceClient = Ace.client();
			aceClient.site(type);
		}
	}

	public static void onPause(Activity activity) {
		if (enableLogging) {
			Logger.d("logging called : %s", activity.getClass().getSimpleName());
			Runnable timeSaveTask = new TimeSaveTask(activity, Ace.client());
			// Posting queues the TimeSaveTask on the decor view, so it runs after onPause returns
			// rather than inside it.
			activity.getWindow().getDecorView().post(timeSaveTask);
		}
	}

	public static void appTrimMemory(Context context, int level) {
		if (enableLogging) {
			Logger.d("logging called : %s %d", context.getClass().getSimpleName(), level);
			// Only TRIM_MEMORY_UI_HIDDEN saves the last event time; other trim levels are only
			// logged.
			if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
				AceClient aceClient = Ace.client();
				aceClient.saveLastEventTime();
			}
		}
	}

	public static void onUserAction(String screen, String category, String action) {
		if (enableLogging) {
			Logger.d("logging called : %s %s %s", screen, category, action);
			AceClient aceClient = Ace.client();
			aceClient.nClick(screen, category, action, null);
		}
	}

	public static int getTimeMeasurementKey() {
		return TimeMeasurement.getInstance().getTimeMeasurementKey();
	}

	public static void setStartTime(String s, String category, String action, int countTimeKey) {
		if (enableLogging) {
			final String key;
			// Keys for the "document" category leave out the screen, so a timing started on one
			// screen can be closed from another. For example, ("edit","document","open",3) gives
			// "documentopen3", while ("main","file","open",3) gives "mainfileopen3".
			if (category.equals("document"))
				key = category + action + countTimeKey;
			else
				key = s + category + action + countTimeKey;
			// An existing start time is kept, so a repeated call does not restart a timer that is
			// already running.
			if (!TimeMeasurement.getInstance().containsKey(key))
				TimeMeasurement.getInstance().setStartTime(key);
		}
	}

	public static void sendTiming(String screen, String category, String action, int countTimeKey) {
		if (enableLogging) {
			Logger.d("logging called : %s %s %s %d", screen, category, action, countTimeKey);
			final String key;
			// Builds the key exactly as setStartTime does; getDuration can only find the start
			// time under the same key.
			if (category.equals("document")) {
				key = category + action + countTimeKey;
			} else {
				key = screen + category + action + countTimeKey;
			}
			long countTotalTime = TimeMeasurement.getInstance().getDuration(key);
			// Only non-negative durations are sent to the client.
			if (countTotalTime >= 0) {
				Ace.client().timing(screen, category, action, countTotalTime);
			}
		}
	}
}
