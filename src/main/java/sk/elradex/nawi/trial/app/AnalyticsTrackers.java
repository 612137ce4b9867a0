/*
 * Lazily creates and caches Google Analytics trackers per Target behind a process-wide singleton.
 * initialize must be called exactly once, before any getInstance. A second initialize, or a
 * getInstance before it, throws IllegalStateException. get builds the APP tracker from
 * R.xml.app_tracker on its first request and returns the cached one afterwards. Every method is
 * synchronized.
 */
package sk.elradex.nawi.trial.app;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps references to trackers and maintains responsibility for app. Include in
 * your root Application only.
 * 
 */
public final class AnalyticsTrackers {
	public enum Target {
		APP,
	}

	private static AnalyticsTrackers sInstance;

	public static synchronized void initialize(Context context) {
		if (sInstance != null)
			throw new IllegalStateException("Extra call to initialize analytics trackers");

		sInstance = new AnalyticsTrackers(context);
	}

	public static synchronized AnalyticsTrackers getInstance() {
		if (sInstance == null)
			throw new IllegalStateException("Call initialize() before getInstance()");

		return sInstance;
	}

	private final Map<Target, Tracker> mTrackers = new HashMap<Target, Tracker>();

	private final Context mContext;

	private AnalyticsTrackers(Context context) {
		// The application context is kept so the singleton does not hold on to an Activity.
		mContext = context.getApplicationContext();
	}

	public synchronized Tracker get(Target target) {
		if (!mTrackers.containsKey(target)) {
			Tracker tracker;
			switch (target) {
			case APP:
				tracker = GoogleAnalytics.getInstance(mContext).newTracker(R.xml.app_tracker);
				mTrackers.put(target, tracker);
				break;
			// Reached only for a Target constant that has no case in the switch.
			default:
				throw new IllegalArgumentException("Unhandled analytics target " + target);
			}
		}
		return mTrackers.get(target);
	}
}
