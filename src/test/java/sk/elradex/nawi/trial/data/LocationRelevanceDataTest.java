package sk.elradex.nawi.trial.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.preference.PreferenceManager;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import sk.elradex.nawi.trial.NawiTestBase;

/**
 * The approach window: approached when over 60 % of the last readings (window size from the preferences) came closer
 * on a heading within the bearing limit; weak readings are skipped, a minute's gap restarts the window.
 */
public class LocationRelevanceDataTest extends NawiTestBase {

	private final LocationData point = new LocationData(at(0, 0), LocationTypeEnum.TURN, 0, 0, 0);

	@Test
	public void approachWindow() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_debug_gps_recalc_route_cache", "5").commit();
		assertNull(reading(3000, 0)); // baseline only
		assertNull(reading(2900, 0));
		assertNull(reading(2800, 0));
		assertNull(reading(2850, 0)); // away
		assertNull(reading(2700, 0)); // window not full yet
		assertTrue(reading(2600, 0)); // 1 1 0 1 1
		assertFalse(reading(2500, 90)); // closer but heading off: 0 1 0 1 1 is not above 60 %
		assertFalse(reading(2500, 0)); // same distance adds nothing

		Location weak = at(2000, 5);
		weak.setAccuracy(150);
		assertNull(point.isApproaching(weak));
		assertNull(point.isApproaching(at(2000, 0))); // drifting
		assertEquals(2500, point.getRelevanceData().getDistanceToCurrent(), 10); // skipped readings keep the baseline

		point.setLocationStatus(LocationStateEnum.TARGET); // drops the history; the target ignores the heading
		assertNull(reading(2500, 0));
		for (int m = 2400; m > 2000; m -= 100) {
			assertNull(reading(m, 90));
		}
		assertTrue(reading(2000, 90));

		point.getRelevanceData().setTime(new Date().getTime() - 61000); // a minute without readings
		assertNull(reading(1900, 0)); // the window starts again
	}

	private Boolean reading(int metresSouth, float headingOff) {
		Location fix = at(metresSouth, 5);
		fix.setBearing(headingOff);
		return point.isApproaching(fix);
	}

	/** A fix the given metres south of the point, at the given speed, with 5 m accuracy. */
	private static Location at(int metresSouth, float speed) {
		Location location = new Location("gps");
		location.setLatitude(43.6 - metresSouth / 111200.0);
		location.setLongitude(16);
		location.setSpeed(speed);
		location.setAccuracy(5);
		return location;
	}
}
