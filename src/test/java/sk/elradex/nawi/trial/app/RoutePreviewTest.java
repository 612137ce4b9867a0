package sk.elradex.nawi.trial.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.data.LocationData;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.data.SailData;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.RouteMapLayout;
import sk.elradex.nawi.trial.views.overlays.ItemizedIconMapTurnSetterOverlay;

/**
 * J6-J8 on a route calculated in the route editor: the preview's title and alternative route, moving the turn
 * point, and starting navigation.
 */
public class RoutePreviewTest extends NawiTestBase {

	private static final String TITLE = "865.3 NM * 171 h 0 min | + 264.2 NM  *  Direct sailing impossible";

	@Test
	public void previewShowsDistanceTimeAndAlternative() throws Exception {
		RouteMapActivity routeMap = routePreview();
		// tacking 46 degrees off the wind at 5.06 kn; the direct course is head to wind
		assertEquals(TITLE, title(routeMap));
		// the alternative tacks the other way first, turning on the other side of the direct course
		Location turn = Globals.getInstance().getOptimalSailData().getTurnLocation();
		Location alter = Globals.getInstance().getAlterSailData().getTurnLocation();
		assertTrue(turn.getLatitude() * alter.getLatitude() < 0);
		shadowOf(routeMap).clickMenuItem(R.string.action_alter_route);
		assertEquals(alter, Globals.getInstance().getOptimalSailData().getTurnLocation());
		assertEquals(alter, firstTurn(Globals.getInstance().getAppStateList().getLast().getOptimalRouteData()));
		assertEquals(TITLE, title(routeMap));
	}

	@Test
	public void movedTurnPointIsRecalculated() throws Exception {
		RouteMapActivity routeMap = routePreview();
		Location turn = Globals.getInstance().getOptimalSailData().getTurnLocation();
		shadowOf(routeMap).clickMenuItem(R.string.action_set_turn_loc);
		// a small route-point pin on the second leg answers a tap with its details
		RouteMapLayout layout = (RouteMapLayout) routeMap.findViewById(R.id.myMapLayout);
		GeoPoint pin = new GeoPoint(turn.getLatitude() / 4, (turn.getLongitude() + 30) / 4);
		((ItemizedIconMapTurnSetterOverlay) layout.getIconOverlay()).createPointLocationItem(pin);
		// the pin stands on its point, so the tap goes 8 px above it
		double up = 8 * 360.0 / (256 << layout.getMapView().getZoomLevel());
		RouteEditTest.tapMap(routeMap, new GeoPoint(pin.getLatitude() + up, pin.getLongitude()));
		assertEquals("Turn location point", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// tap the turn pin, then a place halfway along the first leg
		RouteEditTest.tapMap(routeMap, new GeoPoint(turn));
		RouteEditTest.tapMap(routeMap, new GeoPoint(turn.getLatitude() / 2, turn.getLongitude() / 2));
		Location moved = Globals.getInstance().getPrefsValues().getTempTurnLocation(null);
		assertEquals(turn.getLongitude() / 2, moved.getLongitude(), 0.1);

		RouteData before = Globals.getInstance().getAppStateList().getLast().getOptimalRouteData();
		shadowOf(routeMap).clickMenuItem(R.string.action_confirm_turn_loc);
		waitFor(() -> Globals.getInstance().getAppStateList().getLast().getOptimalRouteData() != before
				&& !ShadowDialog.getLatestDialog().isShowing());
		// the route turns at the moved point, and again on the way from there to the destination
		RouteData route = Globals.getInstance().getAppStateList().getLast().getOptimalRouteData();
		assertEquals(2, route.getTurnLocationList().size());
		assertEquals(moved.getLatitude(), firstTurn(route).getLatitude(), 1e-6);
		assertEquals(moved.getLongitude(), firstTurn(route).getLongitude(), 1e-6);
		assertNotEquals(TITLE, title(routeMap));
	}

	@Test
	public void navigateStoresRouteAndOpensNavigation() throws Exception {
		RouteMapActivity routeMap = routePreview();
		Location turn = Globals.getInstance().getOptimalSailData().getTurnLocation();
		shadowOf(routeMap).clickMenuItem(R.string.action_navigate);
		Intent intent = shadowOf(routeMap).getNextStartedActivity();
		assertEquals(NavigateActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(routeMap.isFinishing());
		// the route and its first target, the turn point, are kept for navigation
		assertEquals(turn, firstTurn(Globals.getInstance().getOptimalRouteData()));
		assertEquals(turn.getLatitude(), Globals.getInstance().getPrefsValues().getTargetLocation(null).getLatitude(), 1e-9);
		assertFalse(Robolectric.buildActivity(NavigateActivity.class, intent).setup().get().isFinishing());
	}

	@Test
	public void recreatedAfterMapChoiceShowsFreshMap() throws Exception {
		RouteMapActivity first = startRouteMap();
		// restarted as the map chooser does it, then a route previewed there
		ActivityController<RouteMapActivity> chosen = Robolectric.buildActivity(RouteMapActivity.class,
				new Intent(first, RouteMapActivity.class).putExtra("state", 600)).setup();
		routePreview(chosen.get());
		assertEquals(TITLE, title(chosen.get()));
		chosen.recreate();
		RoboMenu menu = new RoboMenu(chosen.get());
		chosen.get().onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.string.action_route));
		assertNull(menu.findItem(R.string.action_navigate));
	}

	@Test
	public void turnsGoInRouteOrderAndTheTargetStaysOnTheRoute() throws Exception {
		RouteData route = new RouteData(new SailData(0, 2, 0, 3, 0, 5, 5, 1, 1, 1.5f, 1.5f, at(0, 0), at(1, 1), at(0, 2)));
		LocationData first = route.getTurnLocationList().iterator().next();
		route.addLocation(first, at(1, 2), 1, 1, 1, 1, 1, 1);
		// a turn added after the first turn goes before the later one
		route.addLocation(first, at(2, 1), 1, 1, 1, 1, 1, 1);
		LocationData second = route.getNextLocation(first);
		assertEquals(2, second.getLocation().getLatitude(), 0);
		assertEquals(2, route.getNextLocation(second).getLocation().getLongitude(), 0);

		// the start leads to the first turn
		route.recalculateDataOnNoTurn(route.getStartLocationData());
		assertEquals(at(0, 0).distanceTo(at(1, 1)), route.getStartLocationData().getDistToNext(), 1);

		// moving a turn before the target drops the target with the later turns: the moved turn is the target
		route.setTargetLocation(route.getNextLocation(second));
		route.replaceTurnLocation(first.getLocation(), at(1, 1.5));
		assertSame(first, route.getTargetLocation());
	}

	private static Location at(double lat, double lon) {
		Location location = new Location("");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}

	private static RouteMapActivity routePreview() throws Exception {
		return routePreview(startRouteMap());
	}

	/** Stores a route 10 degrees east along the equator against a 12 kn wind and calculates it in the editor. */
	private static RouteMapActivity routePreview(RouteMapActivity routeMap) throws Exception {
		PrefsValues prefs = Globals.getInstance().getPrefsValues();
		prefs.setStartPoint(new GeoPoint(0.0, 0.0));
		prefs.setDestPoint(new GeoPoint(0.0, 10.0));
		prefs.setTauV(90);
		prefs.setWindSpeed(12);
		prefs.setLeeway(5);
		RouteEditActivity editor = RouteEditTest.openEditor(routeMap);
		editor.findViewById(R.id.btnCalculate).performClick();
		RouteEditTest.answer(routeMap, editor);
		return routeMap;
	}

	private static String title(RouteMapActivity routeMap) {
		return routeMap.getSupportActionBar().getTitle() + " | " + routeMap.getSupportActionBar().getSubtitle();
	}

	private static Location firstTurn(RouteData route) {
		return route.getTurnLocationList().iterator().next().getLocation();
	}
}
