package sk.elradex.nawi.trial.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;

/**
 * The drift rule of the anchor alarm: event 18 once a steady fix lies beyond the alarm distance, which the
 * preference holds in metres or, with metric units off, in feet.
 */
public class FixedPositionAlarmMapManagerTest extends NawiTestBase {

	private FixedPositionAlarmMapManager manager;

	@Test
	public void driftBeyondDistanceRaisesOneAlarmInMetresAndFeet() {
		PrefsValues prefs = Globals.getInstance().getPrefsValues();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("metric_units", true).commit();
		prefs.setAlarmWarningDistance("50");
		Globals.getInstance().setFixedLocationAlarmLocation(at(0, 5));
		manager = Globals.getInstance().getFixedPositionAlarmMapManager();
		manager.updateValuesFromPrefs();
		List<Integer> alarms = record(18);
		manager.onStartActivity();

		fixAndTick(at(45, 5));
		fixAndTick(at(55, 50)); // beyond, but the fix is not steady enough
		assertEquals(0, alarms.size());
		fixAndTick(at(55, 5));
		fixAndTick(at(60, 5)); // the check stays off until the preferences are read again
		assertEquals(1, alarms.size());

		// 100 ft is 30 m.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("metric_units", false).commit();
		prefs.setAlarmWarningDistance("100");
		fixAndTick(at(28, 5));
		manager.updateValuesFromPrefs();
		fixAndTick(at(28, 5));
		assertEquals(1, alarms.size());
		fixAndTick(at(32, 5));
		assertEquals(2, alarms.size());
	}

	@Test
	public void restartRegistersSensorsAgainAndKeepsOneUpdateLoop() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		manager = Globals.getInstance().getFixedPositionAlarmMapManager();
		List<Integer> ticks = record(8);
		manager.onStartActivity();
		assertEquals(1, shadowOf(sensors).getListeners().size());
		manager.onStopActivity();
		assertEquals(0, shadowOf(sensors).getListeners().size());
		manager.onStartActivity(); // within the 100 ms refresh interval
		assertEquals(1, shadowOf(sensors).getListeners().size());
		ticks.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(10, ticks.size()); // one update per 100 ms
	}

	/** Registers a listener with the manager that keeps each of its events of the given kind. */
	private List<Integer> record(final int kind) {
		final List<Integer> events = new ArrayList<Integer>();
		manager.registerOverlayListener(new IOSMapOverlayListener() {
			public void updateView() {
			}

			public void updateView(String text) {
			}

			public void updateView(int event) {
				if (event == kind) {
					events.add(event);
				}
			}
		});
		return events;
	}

	private void fixAndTick(Location fix) {
		manager.onLocationChanged(fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A GPS fix the given metres north of 44 N 15 E with the given accuracy. */
	private static Location at(double metresNorth, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(44 + metresNorth / 111141);
		location.setLongitude(15);
		location.setAccuracy(accuracy);
		return location;
	}
}
