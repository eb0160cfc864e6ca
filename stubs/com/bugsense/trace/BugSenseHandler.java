/*
 * Stand-in for the BugSense crash-report service, which can't be had here. It sends nothing: an
 * uncaught exception is written to the log under the given key, then handed on as before.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {
	private static String sApiKey;

	public static void initAndStartSession(Context context, final String apiKey) {
		if (sApiKey != null) {
			return;
		}
		sApiKey = apiKey;
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable error) {
				Log.e("BugSense", "crash reported for " + apiKey, error);
				if (previous != null) {
					previous.uncaughtException(thread, error);
				}
			}
		});
	}

	/**
	 * The key of the started session, or null before initAndStartSession.
	 */
	public static String getSessionKey() {
		return sApiKey;
	}
}
