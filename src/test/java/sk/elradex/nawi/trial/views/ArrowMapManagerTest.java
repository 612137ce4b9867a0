package sk.elradex.nawi.trial.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View.MeasureSpec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.data.SailData;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;

/**
 * ArrowMapManager's route check on start - turn - destination: a missed turn makes the next point the target (in the
 * preferences too) once the boat heads for it; the arrival alert comes once per visit.
 */
public class ArrowMapManagerTest extends NawiTestBase implements IOSMapOverlayListener {

	private final Location dest = loc(43.60, 16.02);
	private final List<Integer> events = new ArrayList<Integer>();
	private ArrowMapManager manager;

	@Test
	public void missedTurnThenArrivalOncePerVisit() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_debug_gps_recalc_route_cache", "3")
				.commit();
		Globals.getInstance().setOptimalRouteData(new RouteData(new SailData(30, 2, 0.5f, 8, 1, 5, 5, 1, 1, 4, 4,
				loc(43.50, 16.00), loc(43.56, 16.09), dest)));
		manager = Globals.getInstance().getArrowMapManager();
		manager.registerArrowView(new CompassCircleView(app, true));
		manager.registerOverlayListener(this);
		manager.updateValuesFromPrefs();
		manager.onStartActivity();

		Location passed = loc(43.56, 16.08); // 800 m west of the turn, outside its warning area
		for (int i = 0; i < 8; i++) {
			fix(passed, i * 0.02);
		}
		assertTrue(events.contains(5)); // turn point missed
		assertTrue(Globals.getInstance().getOptimalRouteData().getTargetLocation().isDestinationLocation());
		assertEquals(0, Globals.getInstance().getPrefsValues().getTargetLocation(null).distanceTo(dest), 0.01);

		fix(passed, 0.99);
		fix(passed, 0.995);
		assertEquals(1, Collections.frequency(events, 7));
		fix(passed, 0.85); // 1 km off: out of the arrival area
		fix(passed, 0.99);
		assertEquals(2, Collections.frequency(events, 7));
	}

	@Test
	public void quickRestartKeepsOneUpdateLoopAndTheBeep() {
		recordSounds();
		manager = Globals.getInstance().getArrowMapManager();
		manager.registerOverlayListener(this);
		manager.onStartActivity();
		manager.startMediaPlayerBeep();
		manager.onStopActivity();
		manager.onStartActivity(); // within the 100 ms refresh interval
		events.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(10, Collections.frequency(events, 1)); // one display update per 100 ms
		sound[0] = null;
		manager.startMediaPlayerBeep();
		assertNotNull(sound[0]);
		assertTrue(sound[0].isPlaying());
	}

	@Test
	public void compassFollowsNewSize() {
		CompassCircleView compass = new CompassCircleView(RuntimeEnvironment.getApplication(), true);
		compass.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
		assertEquals(120, compass.getRadius());
		compass.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
		assertEquals(240, compass.getRadius()); // half the smaller side less the ring and the arrow
	}

	public void updateView() {
	}

	public void updateView(String text) {
	}

	public void updateView(int event) {
		events.add(event);
	}

	/** A fix part of the way from a point to the destination, heading for it, then at least one route check. */
	private void fix(Location from, double part) {
		Location fix = loc(from.getLatitude() + part * (dest.getLatitude() - from.getLatitude()),
				from.getLongitude() + part * (dest.getLongitude() - from.getLongitude()));
		fix.setSpeed(5);
		fix.setBearing(fix.bearingTo(dest));
		fix.setAccuracy(5);
		manager.onLocationChanged(fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
	}

	private static Location loc(double lat, double lon) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}
}
