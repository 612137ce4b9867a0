package sk.elradex.nawi.trial.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.app.RouteEditActivity;
import sk.elradex.nawi.trial.data.SailData;

/**
 * The route calculation as the route editor's Calculate runs it (CalculatorProgressDialog driving
 * TurnLocNewCalculator) with the shipped Cruiser 50' diagram, on a route of one degree due north, no leeway.
 */
public class TurnLocNewCalculatorTest extends NawiTestBase {

	private static final Location START = CommonUtils.convertGeoPointToLocation(new GeoPoint(0.0, 0.0));
	private static final Location DEST = CommonUtils.convertGeoPointToLocation(new GeoPoint(1.0, 0.0));

	@Test
	public void tacksUpwindWithTimeGainAndSailsDirectOnABeamWind() throws Exception {
		startRouteMap();
		// 36 degrees off the wind (4.36 kn direct): both legs close-hauled at 41 degrees (4.71 kn) are faster
		SailData sail = calculate(36, 12);
		assertEquals(4.71f, sail.getSpeedToTurn(), 1e-4);
		assertEquals(4.71f, sail.getSpeedTurnToDest(), 1e-4);
		assertEquals(nm(START.distanceTo(DEST)) / 4.36f, sail.getTime() + sail.getTimeDiff(), 1e-3);
		assertTrue(sail.getTimeDiff() > 0.05f);
		assertEquals(sail.getDistToTurn(), nm(START.distanceTo(sail.getTurnLocation())), 0.1);
		assertEquals(sail.getDistTurnToDest(), nm(sail.getTurnLocation().distanceTo(DEST)), 0.1);

		// wind on the beam: straight to the destination at 7.17 kn
		sail = calculate(90, 12);
		assertNull(sail.getTurnLocation());
		assertNull(Globals.getInstance().getAlterSailData());
		assertEquals(nm(START.distanceTo(DEST)) / 7.17f, sail.getTime(), 1e-3);
		assertEquals(0f, sail.getTimeDiff(), 0f);
	}

	@Test
	public void apparentWindIsTurnedIntoTrueWind() throws Exception {
		startRouteMap();
		// a boat heading north at 5 kn feels 10 kn from 60 degrees: the true wind is 8.66 kn from the beam
		PrefsValues prefs = Globals.getInstance().getPrefsValues();
		prefs.setTrueWindType(false);
		prefs.setCurrentSpeed(5);
		prefs.setCurrentBearing(0);
		SailData sail = calculate(60, 10);
		assertNull(sail.getTurnLocation());
		assertEquals(6.19f, sail.getSpeedTurnToDest(), 1e-4);
		// heading west, the same wind on the left side is true from the south
		assertEquals(8.66, CommonUtils.convertToTrueWindSpeed(10, 210, 5, 270), 0.01);
		assertEquals(180, CommonUtils.convertToTrueWindDirection(210, 10, 5, 8.66f, 270));
		// a true wind reading is kept
		prefs.setTrueWindType(true);
		assertEquals(60, CommonUtils.convertToTrueWindDirection(60, 10, 5, 8.66f, 0));
	}

	/** Stores the route and the wind and presses Calculate in the route editor. */
	private static SailData calculate(int tauV, int windSpeed) throws Exception {
		PrefsValues prefs = Globals.getInstance().getPrefsValues();
		prefs.setStartLocation(START);
		prefs.setDestLocation(DEST);
		prefs.setTauV(tauV);
		prefs.setWindSpeed(windSpeed);
		prefs.setLeeway(0);
		RouteEditActivity editor = Robolectric.buildActivity(RouteEditActivity.class).setup().get();
		editor.findViewById(R.id.btnCalculate).performClick();
		waitFor(() -> editor.isFinishing());
		return Globals.getInstance().getOptimalSailData();
	}

	private static float nm(float meters) {
		return CommonUtils.convertMetersToNauticalMiles(meters);
	}
}
