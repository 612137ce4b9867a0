/*
 * Feeds fixes straight into GpsTracker.onLocationChanged and checks after each one whether
 * addLocation returns a point. The first fix is kept despite 500 m accuracy, a moving fix at 150 m
 * and a standing accurate fix are skipped, and accurate moving fixes are kept. After saving twice,
 * the database holds one trip, "New Trip", whose three points read back in recording order.
 */
package sk.elradex.nawi.trial.gpstracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.base.GpsLocation;
import sk.elradex.nawi.trial.base.Trip;
import sk.elradex.nawi.trial.db.DatabaseUtils;
import sk.elradex.nawi.trial.db.PDADatabaseHelperORM;

/**
 * J25: the tracker keeps the first fix and later accurate moving fixes, skips inaccurate and standing ones, and
 * saving the trip (again after more points) stores one trip whose points read back from the database in order.
 */
public class GpsTrackerTest extends NawiTestBase {

	@Test
	public void recordedTripIsStoredAndReadBackInOrder() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		GpsTracker tracker = new GpsTracker();
		tracker.onLocationChanged(fix(48.10, 17.10, 500, 0));
		assertNotNull(tracker.addLocation());
		tracker.onLocationChanged(fix(48.20, 17.20, 150, 3));
		assertNull(tracker.addLocation());
		tracker.onLocationChanged(fix(48.30, 17.30, 10, 0));
		assertNull(tracker.addLocation());
		tracker.onLocationChanged(fix(48.40, 17.40, 10, 3));
		assertNotNull(tracker.addLocation());
		tracker.saveTrip(context);
		tracker.onLocationChanged(fix(48.50, 17.50, 10, 2));
		assertNotNull(tracker.addLocation());
		// The second save follows one more kept point; the test then expects one trip with three
		// points, not a second trip.
		tracker.saveTrip(context);

		// The helper is released before the read-back, so findAllTrips starts after the helper in
		// use while saving has been let go.
		PDADatabaseHelperORM.releaseHelper();
		List<Trip> trips = DatabaseUtils.findAllTrips(context);
		assertEquals(1, trips.size());
		assertEquals("New Trip", trips.get(0).getName());
		List<GpsLocation> points = new ArrayList<GpsLocation>(trips.get(0).getLocation());
		assertEquals(3, points.size());
		// Each fixture's longitude is its latitude minus 31, for example 48.40 and 17.40, and its
		// altitude is the latitude times ten, so every field can be checked from the latitude
		// alone.
		double[] latitudes = { 48.10, 48.40, 48.50 };
		for (int i = 0; i < 3; i++) {
			assertEquals(latitudes[i], points.get(i).getLatitude(), 1e-9);
			assertEquals(latitudes[i] - 31, points.get(i).getLongitude(), 1e-9);
			assertEquals(latitudes[i] * 10, points.get(i).getAltitude(), 1e-9);
		}
	}

	private static Location fix(double lat, double lon, float accuracy, float speed) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAltitude(lat * 10);
		location.setAccuracy(accuracy);
		location.setSpeed(speed);
		return location;
	}
}
