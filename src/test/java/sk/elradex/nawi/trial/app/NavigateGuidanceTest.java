/*
 * Drives the navigation screen end to end under Robolectric. startNavigation calculates a route
 * through the route map and route editor, opens NavigateActivity, and stores the activity and the
 * route's start, turn and destination in fields. Each test must call it first, because the helpers
 * read those fields. fix places a GPS fix part of the way along a leg, heading along it, and then
 * runs the main looper so route checks can react. assertGuidance derives the expected top-bar
 * texts from that fix and the target, and the tests compare them after mode switches, turn alerts,
 * waypoint changes and a wind recalculation.
 */
package sk.elradex.nawi.trial.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.triggertrap.seekarc.SeekArc;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.NavigateEcoLayout;
import sk.elradex.nawi.trial.views.NavigateMapLayout;

/** J16-J18 on an upwind route start - turn - destination calculated by the app; GPS fixes via Robolectric. */
public class NavigateGuidanceTest extends NawiTestBase {

	/**
	 * Set by startNavigation; text, confirm and assertGuidance all read views from it.
	 */
	private NavigateActivity navigate;
	/**
	 * Read back from the calculated optimal route rather than from the inputs, so they match what
	 * the guidance actually targets.
	 */
	private Location start, turn, dest;

	/** J16: the top bar from fixes in map, eco and logger mode; turn alerts, next target, arrival dialog. */
	@Test
	public void liveGuidanceInMapEcoAndLoggerMode() throws Exception {
		startNavigation();
		ViewGroup container = (ViewGroup) navigate.findViewById(R.id.myMapNavigatorLayout);
		assertTrue(container.getChildAt(0) instanceof NavigateMapLayout);
		// At part 0 the fix lies exactly on the start, and the 10 s idle lets the map screen
		// settle before the bar is read.
		assertGuidance(fix(start, turn, 0, 10000), turn, R.string.bearingToTurnLabel);
		// a position stored by an earlier visit of the route map; the eco and logger views follow the fixes instead
		Globals.getInstance().getPrefsValues().setCurrentLocation(start);
		navigate.onOptionsItemSelected(new RoboMenuItem(R.id.menu_eco_mode));
		assertTrue(container.getChildAt(0) instanceof NavigateEcoLayout);
		assertGuidance(fix(start, turn, 0.5, 1300), turn, R.string.bearingToTurnLabel);
		navigate.onOptionsItemSelected(new RoboMenuItem(R.id.menu_logger_mode));
		assertTrue(container.getChildAt(0) instanceof ScrollView);
		assertGuidance(fix(start, turn, 0.8, 1300), turn, R.string.bearingToTurnLabel);

		// From here sound[0] is expected to hold the player opened by the next alert.
		recordSounds();
		fix(start, turn, 0.95, 1300); // 470 m before the turn
		assertEquals(navigate.getString(R.string.msg_turn_point_approaching), toast());
		assertNotNull("the alert's sound was not opened", sound[0]);
		assertTrue(sound[0].isPlaying());
		// At 99 % of the first leg the turn itself is announced and the route switches to its next
		// target.
		fix(start, turn, 0.99, 1300);
		assertEquals(navigate.getString(R.string.msg_turn_left), toast());
		// A second fix at the same spot refreshes the bar, which must now aim at the destination
		// with the destination label.
		assertGuidance(fix(start, turn, 0.99, 1300), dest, R.string.bearingToDestinationLabel);
		// At 99 % of the second leg the arrival question is shown as a dialog.
		fix(turn, dest, 0.99, 1300);
		assertEquals(navigate.getString(R.string.mna_dialog_destin_question),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** J17: previous / next waypoint after their dialogs. */
	@Test
	public void previousAndNextWaypoint() throws Exception {
		startNavigation();
		// Kept so later checks can compare the bar against this position without sending another
		// fix.
		Location at = fix(start, turn, 0.5, 10000);
		confirm(R.id.btnMapNavToNext, R.string.mna_dialog_question_to_next);
		assertGuidance(at, dest, R.string.bearingToDestinationLabel);
		// Once the last target is active, the next button is hidden.
		assertEquals(View.GONE, navigate.findViewById(R.id.btnMapNavToNext).getVisibility());
		// The stored target must equal the destination to within 1 cm.
		assertEquals(0, Globals.getInstance().getPrefsValues().getTargetLocation(null).distanceTo(dest), 0.01);
		// Going back restores the turn as target; confirm's 1.3 s idle is enough for the bar to
		// update from the stored fix.
		confirm(R.id.btnMapNavToPrev, R.string.mna_dialog_question_to_prev);
		assertGuidance(at, turn, R.string.bearingToTurnLabel);
	}

	/** J18: new wind, the recalculated preview from here, its accept back to the same screen. */
	@Test
	public void recalculateFromNewWind() throws Exception {
		// The controller is kept so the navigation screen can be paused, stopped and later handed
		// the accept intent.
		ActivityController<NavigateActivity> controller = startNavigation();
		Location at = fix(start, turn, 0.5, 10000);
		SetterWindParamActivity wind = newWind(controller);
		wind.findViewById(R.id.btnRecalculate).performClick();
		RouteMapActivity preview = Robolectric.buildActivity(RouteMapActivity.class, recalculated(wind)).setup().get();
		// The preview shows its button row, which holds the accept action.
		assertEquals(View.VISIBLE, preview.findViewById(R.id.btnLayout).getVisibility());
		preview.findViewById(R.id.btnAccept).performClick();
		Intent back = shadowOf(preview).getNextStartedActivity();
		assertEquals(NavigateActivity.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		controller.newIntent(back).restart().resume(); // singleTop: the same NavigateActivity

		RouteData route = Globals.getInstance().getOptimalRouteData();
		// The recalculated route starts at the last reported position, to within 1 m.
		assertEquals(0, route.getStartLocationData().getLocation().distanceTo(at), 1);
		Location target = route.getTargetLocation().getLocation();
		assertEquals(0, Globals.getInstance().getPrefsValues().getTargetLocation(null).distanceTo(target), 0.01);
		// The new route's first target replaces the old turn, and the bar still labels it as a
		// turn.
		assertGuidance(fix(start, turn, 0.5, 1300), target, R.string.bearingToTurnLabel);
	}

	/** J18 through the wind screen's set action; the alternative of a straight optimum offers the new turn. */
	@Test
	public void setActionRecalculatesAndAlternativeOffersNewTurn() throws Exception {
		ActivityController<NavigateActivity> controller = startNavigation();
		fix(start, turn, 0.5, 10000);
		SetterWindParamActivity wind = newWind(controller);
		// Menu items are matched by string resource ids, so a bare item carrying that id stands in
		// for the set action.
		wind.onOptionsItemSelected(new ActionMenuItem(wind, 0, R.string.btn_set_wind_angle, 0, 0, ""));
		Intent intent = recalculated(wind);
		// Cleared after the calculation finished but before the preview reads it.
		Globals.getInstance().getOptimalSailData().setTurnLocation(null); // an optimum that sails straight
		ActivityController<RouteMapActivity> preview = Robolectric.buildActivity(RouteMapActivity.class, intent).setup();
		View newTurn = preview.get().findViewById(R.id.btnNewTurnLoc);
		assertEquals(View.GONE, newTurn.getVisibility());
		preview.get().findViewById(R.id.btnAlterRoute).performClick();
		// Each toggle of the alternative is checked only after the preview has been paused and
		// resumed.
		preview.pause().resume();
		assertEquals(View.VISIBLE, newTurn.getVisibility());
		preview.get().findViewById(R.id.btnAlterRoute).performClick();
		preview.pause().resume();
		assertEquals(View.GONE, newTurn.getVisibility());
	}

	/** The recalculate button's wind screen, set to 324 degrees (36 off the bow) and 16 kn. */
	private SetterWindParamActivity newWind(ActivityController<NavigateActivity> controller) {
		// Pausing and stopping the navigation screen reproduces the lifecycle of a real activity
		// start before the setter is built.
		navigate.findViewById(R.id.btnMapNavRecalculate).performClick();
		controller.pause().stop();
		SetterWindParamActivity wind = Robolectric.buildActivity(SetterWindParamActivity.class,
				shadowOf(navigate).getNextStartedActivity()).setup().get();
		((SeekArc) wind.findViewById(R.id.seekArc)).setProgress(90);
		((SeekBar) wind.findViewById(R.id.seekBar)).setProgress(10);
		return wind;
	}

	/** Waits for the recalculation and returns the preview it starts. */
	private static Intent recalculated(final SetterWindParamActivity wind) throws Exception {
		// waitFor polls until the recalculation has started the route preview; peek leaves the
		// intent in the queue.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(wind).peekNextStartedActivity();
				// Only a RouteMapActivity start counts, so any other intent keeps the wait going.
				return next != null && next.getComponent().getClassName().equals(RouteMapActivity.class.getName());
			}
		});
		// Now consumes the intent that was only peeked above.
		return shadowOf(wind).getNextStartedActivity();
	}

	/** The top bar for a fix sailing at 5 m/s (9.7 kn) toward the target. */
	private void assertGuidance(Location fix, Location target, int label) {
		// The expected values are derived from the same Location methods, so they match the app's
		// figures only if it computes them the same way.
		float metres = fix.distanceTo(target);
		assertEquals(navigate.getString(label), text(R.id.textViewMapNavBearingLabel));
		assertEquals((int) CommonUtils.floatTo360(fix.bearingTo(target)) + navigate.getString(R.string.degree_symbol),
				text(R.id.textViewMapNavBearing));
		// Metres to nautical miles with one decimal and a trailing space, e.g. 9260 m gives "5.0
		// ".
		assertEquals(String.format("%.1f ", metres / 1852), text(R.id.textViewMapNavDistance));
		// Every fix sails at 5 m/s, and 5 × 3600 / 1852 = 9.72 kn.
		assertEquals("9.7", text(R.id.textViewMapNavSpeed));
		// Whole minutes at 5 m/s, truncated, e.g. 3000 m gives 600 s, which is "10".
		assertEquals(String.valueOf((int) (metres / 5 / 60)), text(R.id.textViewMapNavTime));
	}

	private String text(int id) {
		return ((TextView) navigate.findViewById(id)).getText().toString();
	}

	private static String toast() {
		// The toast's text is read from its own view, so only the latest toast is seen.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	private void confirm(int button, int question) {
		navigate.findViewById(button).performClick();
		assertEquals(navigate.getString(question), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The 1.3 s idle gives the screen time to apply the new target before the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
	}

	/** A GPS fix part of the way from one point to another, sailing toward it, then time for route checks (1.2 s). */
	private static Location fix(Location from, Location to, double part, long millis) {
		// Latitude and longitude are interpolated linearly in degrees, so part 0.5 is the midpoint
		// in coordinates.
		Location fix = loc(from.getLatitude() + part * (to.getLatitude() - from.getLatitude()),
				from.getLongitude() + part * (to.getLongitude() - from.getLongitude()));
		fix.setSpeed(5);
		// The heading points along the leg from its start, so every fix on a leg reports the same
		// bearing.
		fix.setBearing(from.bearingTo(to));
		fix.setAccuracy(5);
		// Delivered through the shadow LocationManager, then the main looper is advanced by millis
		// so timed checks can run.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return fix;
	}

	private static Location loc(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}

	/** Behind the licence check: route inputs stored as the editor does, calculated from it, then navigate. */
	private ActivityController<NavigateActivity> startNavigation() throws Exception {
		// startRouteMap passes the licence check and opens the route map, on which the route is
		// then built.
		RouteMapActivity routeMap = startRouteMap();
		PrefsValues prefs = Globals.getInstance().getPrefsValues();
		// Destination about 0.1° north and slightly east of the start, with wind direction 0 and
		// 12 kn.
		prefs.setStartLocation(loc(43.50, 16.00));
		prefs.setDestLocation(loc(43.60, 16.02));
		prefs.setTauV(0);
		prefs.setWindSpeed(12);
		// The Route action opens the editor for a result, as the real menu does.
		routeMap.onOptionsItemSelected(new ActionMenuItem(routeMap, 0, R.string.action_route, 0, 0, ""));
		Intent editIntent = shadowOf(routeMap).getNextStartedActivityForResult().intent;
		final RouteEditActivity edit = Robolectric.buildActivity(RouteEditActivity.class, editIntent).setup().get();
		edit.findViewById(R.id.btnCalculate).performClick();
		// Calculation finishes asynchronously, and the editor finishing is the signal that its
		// result is set.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		// Hands the editor's result to the route map so that the map takes up the calculated
		// route.
		shadowOf(routeMap).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		routeMap.onOptionsItemSelected(new ActionMenuItem(routeMap, 0, R.string.action_navigate, 0, 0, ""));
		ActivityController<NavigateActivity> controller = Robolectric.buildActivity(NavigateActivity.class,
				shadowOf(routeMap).getNextStartedActivity()).setup();
		navigate = controller.get();
		RouteData route = Globals.getInstance().getOptimalRouteData();
		start = route.getStartLocationData().getLocation();
		// The route's first target, which the tests treat as the turn.
		turn = route.getTargetLocation().getLocation();
		dest = route.getDestinationLocationData().getLocation();
		return controller;
	}
}
