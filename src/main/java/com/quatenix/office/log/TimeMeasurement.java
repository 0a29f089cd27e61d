package com.quatenix.office.log;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * Start times of running measurements, by key. Each measurement takes a key of its own from
 * getTimeMeasurementKey.
 */
public class TimeMeasurement {
	private static final TimeMeasurement INSTANCE = new TimeMeasurement();

	private final HashMap<String, Long> startTimes = new HashMap<String, Long>();
	private int lastKey = 0;

	public static TimeMeasurement getInstance() {
		return INSTANCE;
	}

	public synchronized int getTimeMeasurementKey() {
		return ++lastKey;
	}

	public synchronized boolean containsKey(String key) {
		return startTimes.containsKey(key);
	}

	public synchronized void setStartTime(String key) {
		startTimes.put(key, SystemClock.elapsedRealtime());
	}

	/**
	 * Milliseconds since the key's start time, or -1 when the key has none.
	 */
	public synchronized long getDuration(String key) {
		Long start = startTimes.get(key);
		return start == null ? -1 : SystemClock.elapsedRealtime() - start;
	}
}
