/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics of Google Play services, which no
 * registry serves. Written from the app's callers only; it sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Hands out trackers.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null)
			sInstance = new GoogleAnalytics();
		return sInstance;
	}

	/**
	 * @param configResId tracker configuration resource, unused by the stand-in
	 * @return a new tracker
	 */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
