/*
 * Stand-in for the Facebook SDK's AppEventsLogger: nothing leaves the device; app activation and
 * deactivation are written to the Android log, tag "AppEventsLogger".
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	private AppEventsLogger() {
	}

	public static void activateApp(Context context) {
		Log.i(TAG, "activateApp " + context.getClass().getSimpleName());
	}

	public static void deactivateApp(Context context) {
		Log.i(TAG, "deactivateApp " + context.getClass().getSimpleName());
	}
}
