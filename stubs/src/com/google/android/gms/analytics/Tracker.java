/*
 * Stand-in for com.google.android.gms.analytics.Tracker of Google Play services, which no registry
 * serves. Written from the app's callers only; it sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Takes hits built by {@link HitBuilders} and drops them.
 */
public class Tracker {

	Tracker() {
	}

	/**
	 * @param hit the hit's fields; the stand-in drops them
	 */
	public void send(Map<String, String> hit) {
	}
}
