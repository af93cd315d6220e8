package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash-report service: an exception it is given goes to the log, and nowhere
 * else.
 */
public class Crashlytics {
	public static void logException(Throwable t) {
		Log.e("Crashlytics", Log.getStackTraceString(t));
	}
}
