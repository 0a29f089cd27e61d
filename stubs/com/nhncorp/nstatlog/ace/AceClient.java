/*
 * Stand-in for the statistics library's client (com.nhncorp.nstatlog.ace), whose server can't be
 * had. Each event is built into the request it would send to its host, logged and kept:
 * getEvents() lists them, oldest first. The time of the last event is kept too, and
 * saveLastEventTime() stores it in the app's SharedPreferences file "nstatlog", key
 * "last_event_time", where getSavedLastEventTime() reads it.
 */
package com.nhncorp.nstatlog.ace;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AceClient {

	private static final String TAG = "AceClient";
	private static final String PREFS_NAME = "nstatlog";
	private static final String KEY_LAST_EVENT_TIME = "last_event_time";

	/**
	 * One event: kind is "site", "nclick" or "timing". A site event holds its site in screen.
	 * duration is the timing in ms (0 for other kinds); request is what would be sent.
	 */
	public static final class Event {
		public final String kind;
		public final String screen;
		public final String category;
		public final String action;
		public final String extra;
		public final long duration;
		public final String request;

		Event(String kind, String screen, String category, String action, String extra, long duration, String request) {
			this.kind = kind;
			this.screen = screen;
			this.category = category;
			this.action = action;
			this.extra = extra;
			this.duration = duration;
			this.request = request;
		}
	}

	private final Context context;
	private final String appId;
	private final String url;
	private final List<Event> events = new ArrayList<Event>();
	private long lastEventTime = 0;

	public AceClient(Context context, String appId, String url) {
		this.context = context;
		this.appId = appId;
		this.url = url;
	}

	public void site(String site) {
		add("site", site, null, null, null, 0);
	}

	public void nClick(String screen, String category, String action, String extra) {
		add("nclick", screen, category, action, extra, 0);
	}

	public void timing(String screen, String category, String action, long duration) {
		add("timing", screen, category, action, null, duration);
	}

	public synchronized void saveLastEventTime() {
		getPreferences().edit().putLong(KEY_LAST_EVENT_TIME, lastEventTime).apply();
		Log.d(TAG, "last event time saved : " + lastEventTime);
	}

	public long getSavedLastEventTime() {
		return getPreferences().getLong(KEY_LAST_EVENT_TIME, 0);
	}

	public synchronized List<Event> getEvents() {
		return new ArrayList<Event>(events);
	}

	private SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Null values are left out of the request.
	 */
	private synchronized void add(String kind, String screen, String category, String action, String extra, long duration) {
		Uri.Builder builder = new Uri.Builder().scheme("http").encodedAuthority(url).appendPath(kind)
				.appendQueryParameter("app", appId);
		appendIfSet(builder, "screen", screen);
		appendIfSet(builder, "category", category);
		appendIfSet(builder, "action", action);
		appendIfSet(builder, "extra", extra);
		if (kind.equals("timing")) {
			builder.appendQueryParameter("duration", String.valueOf(duration));
		}
		final String request = builder.build().toString();
		events.add(new Event(kind, screen, category, action, extra, duration, request));
		lastEventTime = System.currentTimeMillis();
		Log.d(TAG, "would send " + request);
	}

	private static void appendIfSet(Uri.Builder builder, String name, String value) {
		if (value != null) {
			builder.appendQueryParameter(name, value);
		}
	}
}
