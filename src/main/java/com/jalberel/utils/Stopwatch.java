/*
 * Measures wall-clock milliseconds since the last reset and logs them with a message. reset must
 * be called first, and a negative difference, as after a clock change, is not logged.
 */
package com.jalberel.utils;

import android.util.Log;

public final class Stopwatch {

	private long startTime;

	public final void reset() {
		startTime = System.currentTimeMillis();
	}

	public final void logElapsed(String tag, String log) {
		long elapsedTime = System.currentTimeMillis() - startTime;
		if (elapsedTime >= 0) {
			Log.d(tag, log + " " + elapsedTime + "ms");
		}
	}

}
