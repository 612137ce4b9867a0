package sk.elradex.nawi.trial.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.location.Location;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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

	@Test
	public void searchAcrossNorthFindsTheSameTack() throws Exception {
		startRouteMap();
		// wind from 10, destination at -10 or 350: the tack legs on 51 and 329 degrees are found either way, by the
		// whole search and by single offsets
		for (boolean single : new boolean[] { false, true }) {
			TurnLocNewCalculator below = search(-10, single);
			TurnLocNewCalculator above = search(350, single);
			assertEquals(below.getOptimalTime(), above.getOptimalTime(), 1e-3);
			assertEquals(below.getOptimalAlpha(), above.getOptimalAlpha());
		}
	}

	@Test
	public void failedSearchClosesProgressDialog() throws Exception {
		startRouteMap();
		// a diagram with no tack angle at 4 kn: the search fails
		Path table = Paths.get(CommonUtils.getStorageDirectory() + "/Nawi/Boats/Cruiser/50'.txt");
		Files.write(table, new String(Files.readAllBytes(table), UTF_8).replace("GAMA_1,82", "GAMA_1,0").getBytes(UTF_8));
		Globals.getInstance().getPolarDiagram().initDiagram();
		pressCalculate(36, 4);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && "Gama value not set"
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	private static TurnLocNewCalculator search(float tau0, boolean single) throws Exception {
		TurnLocNewCalculator calculator = new TurnLocNewCalculator();
		if (!single) {
			calculator.findOptimalBearing(10, 82, tau0, 10, 12);
		}
		for (int i = -82; single && i <= 82; i++) {
			calculator.findOptimalBearing2(i, 10, 82, tau0, 10, 12);
		}
		return calculator;
	}

	/** Presses Calculate and waits for the route editor to close with the result. */
	private static SailData calculate(int tauV, int windSpeed) throws Exception {
		RouteEditActivity editor = pressCalculate(tauV, windSpeed);
		waitFor(() -> editor.isFinishing());
		return Globals.getInstance().getOptimalSailData();
	}

	/** Stores the route and the wind and presses Calculate in the route editor. */
	private static RouteEditActivity pressCalculate(int tauV, int windSpeed) throws Exception {
		PrefsValues prefs = Globals.getInstance().getPrefsValues();
		prefs.setStartLocation(START);
		prefs.setDestLocation(DEST);
		prefs.setTauV(tauV);
		prefs.setWindSpeed(windSpeed);
		prefs.setLeeway(0);
		RouteEditActivity editor = Robolectric.buildActivity(RouteEditActivity.class).setup().get();
		editor.findViewById(R.id.btnCalculate).performClick();
		return editor;
	}

	private static float nm(float meters) {
		return CommonUtils.convertMetersToNauticalMiles(meters);
	}
}
