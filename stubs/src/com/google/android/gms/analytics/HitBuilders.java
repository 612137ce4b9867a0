/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders of Google Play services, which no
 * registry serves. Written from the app's callers only.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders that collect a hit's fields into a map for {@link Tracker#send(Map)}.
 */
public class HitBuilders {

	private static class HitBuilder {
		final Map<String, String> mHit = new HashMap<String, String>();

		public Map<String, String> build() {
			return new HashMap<String, String>(mHit);
		}
	}

	/** An event: category, action, optional label and value. */
	public static class EventBuilder extends HitBuilder {
		public EventBuilder setCategory(String category) {
			mHit.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mHit.put("action", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			mHit.put("label", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			mHit.put("value", String.valueOf(value));
			return this;
		}
	}

	/** A timing: category, variable, label and value in milliseconds. */
	public static class TimingBuilder extends HitBuilder {
		public TimingBuilder setCategory(String category) {
			mHit.put("category", category);
			return this;
		}

		public TimingBuilder setVariable(String variable) {
			mHit.put("variable", variable);
			return this;
		}

		public TimingBuilder setLabel(String label) {
			mHit.put("label", label);
			return this;
		}

		public TimingBuilder setValue(long value) {
			mHit.put("value", String.valueOf(value));
			return this;
		}
	}
}
