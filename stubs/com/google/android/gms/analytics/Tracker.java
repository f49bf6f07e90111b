/*
 * Stand-in for Google Analytics' Tracker: writes its settings and each hit (with the tracking id
 * and the screen name set last) to the Android log, tag "GoogleAnalytics".
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setSessionTimeout(long seconds) {
		Log.i(GoogleAnalytics.TAG, trackingId + " sessionTimeout " + seconds);
	}

	public void enableExceptionReporting(boolean enable) {
		Log.i(GoogleAnalytics.TAG, trackingId + " exceptionReporting " + enable);
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Log.i(GoogleAnalytics.TAG, trackingId + " send screen=" + screenName + " " + new TreeMap<String, String>(params));
	}
}
