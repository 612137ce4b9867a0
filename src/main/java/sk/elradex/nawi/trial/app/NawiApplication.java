package sk.elradex.nawi.trial.app;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.analytics.HitBuilders;

import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;

import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.ArrowMapManager;
import sk.elradex.nawi.trial.views.FixedPositionAlarmMapManager;

/**
 * The application: sets up the shared objects {@link Globals} hands out and sends analytics
 * events and timings.
 */
public class NawiApplication extends Application {

	private static NawiApplication sInstance;

	public static synchronized NawiApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		AnalyticsTrackers.initialize(this);

		Globals globals = Globals.getInstance();
		// Set before anything reads getMySharedPrefs, which needs the context.
		globals.setApplicationContext(getApplicationContext());
		PrefsValues prefsValues = new PrefsValues(this);
		globals.setPrefsValues(prefsValues);
		globals.setGpsLocationProvider(new GpsMyLocationProvider(this));
		globals.setLocationManager((LocationManager)getSystemService(Context.LOCATION_SERVICE));
		globals.setArrowMapManager(new ArrowMapManager(this, prefsValues));
		globals.setFixedPositionAlarmMapManager(new FixedPositionAlarmMapManager(this, prefsValues));
	}

	/**
	 * Sends an event without a value.
	 * @param label may be null
	 */
	public void trackEvent(String category, String action, String label) {
		AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(
				new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
	}

	/**
	 * Sends an event with a value.
	 * @param label may be null
	 */
	public void trackEvent(String category, String action, String label, long value) {
		AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(
				new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label)
						.setValue(value).build());
	}

	/**
	 * Sends a timing.
	 * @param value the time in milliseconds
	 */
	public void trackTiming(String category, String variable, String label, long value) {
		AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(
				new HitBuilders.TimingBuilder().setCategory(category).setVariable(variable).setLabel(label)
						.setValue(value).build());
	}
}
