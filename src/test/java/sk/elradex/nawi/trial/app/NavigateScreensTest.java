/*
 * Tests the screens around live guidance: screen saver, augmented reality, man overboard, track
 * recording with GPX export, and leaving navigation. Each test first calls the static
 * startNavigation, which calculates an upwind route through the route map and editor and opens
 * NavigateActivity. fix reports a GPS fix and runs only pending work. sail advances the
 * main-looper clock so periodic updates and recording happen. answer presses a dialog button.
 * Shared state lives in the Globals singleton, which holds the route, the alternative route and
 * the man-overboard location that the leaving tests expect to be cleared.
 */
package sk.elradex.nawi.trial.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.base.GpsLocation;
import sk.elradex.nawi.trial.base.Trip;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.utils.GpxReader;
import sk.elradex.nawi.trial.views.NavigateMapLayout;

/**
 * J19-J23: the screens around the guidance: screen saver, augmented reality, man overboard, track recording with
 * GPX export, and leaving navigation.
 */
public class NavigateScreensTest extends NawiTestBase {

	/**
	 * The lock button starts the screen saver, and a fix inside the turn warning area closes it.
	 */
	@Test
	public void lockButtonOpensScreenSaverThatTurnApproachCloses() throws Exception {
		NavigateActivity navigate = startNavigation();
		navigate.findViewById(R.id.btnMapNavLockScreen).performClick();
		Intent saverIntent = shadowOf(navigate).getNextStartedActivity();
		assertEquals(ScreenSaverActivity.class.getName(), saverIntent.getComponent().getClassName());
		ScreenSaverActivity saver = Robolectric.buildActivity(ScreenSaverActivity.class, saverIntent).setup().get();
		assertFalse(saver.isFinishing());

		// 0.005 degrees (556 m) before the turn: inside the turn warning area (0.2 to 0.4 NM)
		Location turn = Globals.getInstance().getOptimalRouteData().getTargetLocation().getLocation();
		// A stationary fix (speed 0) is enough; the turn check depends on position only.
		fix(turn.getLatitude() - 0.005, turn.getLongitude(), 0, 0);
		// 1.5 s of looper time lets the periodic route check run and finish the saver.
		sail(1500);
		assertTrue(saver.isFinishing());
	}

	@Test
	public void augmentedRealityShowsStartTurnAndDestAroundHeading() throws Exception {
		NavigateActivity navigate = startNavigation();
		// Boat at speed 3 heading 60°, which is the centre direction of the augmented reality
		// view.
		Location boat = fix(43.52, 16.42, 3, 60);
		sail(2000);
		navigate.onOptionsItemSelected(new RoboMenuItem(R.id.menu_augm_real_mode));
		Intent intent = shadowOf(navigate).getNextStartedActivity();
		AugmentedRealityActivity ar = Robolectric.buildActivity(AugmentedRealityActivity.class, intent).setup().get();
		View markers = ((ViewGroup) ar.findViewById(android.R.id.content)).getChildAt(0);
		// A fixed 600 × 400 px size makes the markers' x positions predictable.
		markers.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		markers.layout(0, 0, 600, 400);

		RouteData route = Globals.getInstance().getOptimalRouteData();
		// Expected text order is start, first turn, destination.
		Location[] places = { route.getStartLocationData().getLocation(),
				route.getTurnLocationList().iterator().next().getLocation(),
				route.getDestinationLocationData().getLocation() };
		String[] names = { "START", "TURN", "DEST" };
		// drawn twice: the marker list is rebuilt on every draw and must not grow
		for (int draw = 0; draw < 2; draw++) {
			List<Object[]> texts = drawnTexts(markers);
			assertEquals(3, texts.size());
			for (int i = 0; i < 3; i++) {
				// Bearing relative to the heading, wrapped into -180..180; adding 540 keeps Java's
				// signed % positive. For example, a bearing of -170 gives ((-230 % 360) + 540) %
				// 360 - 180 = 130.
				float relative = ((boat.bearingTo(places[i]) - 60) % 360 + 540) % 360 - 180;
				assertEquals(String.format("%s %.1f NM", names[i], boat.distanceTo(places[i]) / 1852), texts.get(i)[0]);
				// Centre x is 300 and 60° spans the 600 px width, so a relative bearing of 15°
				// gives x = 450, within 1 px.
				assertEquals(300 + relative / 60 * 600, (Float) texts.get(i)[1], 1f);
			}
		}
	}

	@Test
	public void manOverboardMarksShownPosition() throws Exception {
		NavigateActivity navigate = startNavigation();
		// This fix becomes the position the man-overboard action marks.
		fix(43.52, 16.42, 0, 0);
		navigate.onOptionsItemSelected(new RoboMenuItem(R.id.menu_man_over_board));

		Location mob = Globals.getInstance().getManOverBoardLocation();
		assertEquals(43.52, mob.getLatitude(), 1e-6);
		assertEquals(16.42, mob.getLongitude(), 1e-6);
		boolean marked = false;
		// Searches every icon overlay for an item with the man-overboard title at the fix's point.
		for (Overlay overlay : mapLayout(navigate).getMapView().getOverlays()) {
			if (overlay instanceof ItemizedIconOverlay) {
				ItemizedIconOverlay<?> icons = (ItemizedIconOverlay<?>) overlay;
				for (int i = 0; i < icons.size(); i++) {
					OverlayItem item = (OverlayItem) icons.getItem(i);
					marked |= item.getTitle().equals("Man Over Board location point")
							&& item.getPoint().equals(new GeoPoint(43.52, 16.42));
				}
			}
		}
		assertTrue(marked);
		// A marker refresh without route data keeps the mark.
		mapLayout(navigate).refreshIconOverlay(null);
		assertTrue(hasMarker(mapLayout(navigate).getMapView(), "Man Over Board location point"));
	}

	@Test
	public void trackRecordingDrawsPathAndExportsGpx() throws Exception {
		NavigateActivity navigate = startNavigation();
		// The first confirmed tracking action starts recording.
		navigate.onOptionsItemSelected(new RoboMenuItem(R.id.menu_gps_tracking));
		answer(AlertDialog.BUTTON_POSITIVE);
		double[][] points = { { 43.51, 16.41 }, { 43.515, 16.42 }, { 43.52, 16.43 } };
		for (double[] point : points) {
			// Each fix is followed by 50 ms so recording can store it before the next one.
			fix(point[0], point[1], 3, 45);
			sail(50);
		}
		int magenta = navigate.getResources().getColor(R.color.my_magenta_color);
		int drawn = -1;
		// The track is the path overlay painted in magenta; drawn stays -1 if there is none.
		for (Overlay overlay : mapLayout(navigate).getMapView().getOverlays()) {
			if (overlay instanceof PathOverlay && ((PathOverlay) overlay).getPaint().getColor() == magenta) {
				drawn = ((PathOverlay) overlay).getNumberOfPoints();
			}
		}
		assertEquals(3, drawn);

		// Toggling again and confirming stops recording and opens the export dialog, whose view is
		// the name field.
		navigate.onOptionsItemSelected(new RoboMenuItem(R.id.menu_gps_tracking));
		answer(AlertDialog.BUTTON_POSITIVE);
		AlertDialog export = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(export).getView()).setText("J22_track");
		export.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final File gpx = new File(CommonUtils.getStorageDirectory() + "/Nawi/Tracks/Sails/J22_track.gpx");
		// The file is written asynchronously, so the wait lasts until the closing tag is present.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return gpx.exists() && new String(Files.readAllBytes(gpx.toPath()), "UTF-8").contains("</gpx>");
			}
		});
		// Reading the file back checks the name and the three points in recorded order.
		Trip trip = GpxReader.readTrack(gpx);
		assertEquals("J22_track", trip.getName());
		GpsLocation[] read = trip.getLocation().toArray(new GpsLocation[0]);
		assertEquals(3, read.length);
		for (int i = 0; i < 3; i++) {
			assertEquals(points[i][0], read[i].getLatitude(), 1e-6);
			assertEquals(points[i][1], read[i].getLongitude(), 1e-6);
		}
	}

	@Test
	public void recordingRestartedWithinIntervalCountsOnce() throws Exception {
		NavigateActivity navigate = startNavigation();
		// Stored as a string preference, as the settings screen keeps it.
		PreferenceManager.getDefaultSharedPreferences(navigate).edit().putString("pref_gps_track_interval", "5000").commit();
		for (int i = 0; i < 3; i++) { // start, stop without export, start again
			navigate.onOptionsItemSelected(new RoboMenuItem(R.id.menu_gps_tracking));
			answer(AlertDialog.BUTTON_POSITIVE);
			// Stopping opens the export question, which is refused here.
			if (i == 1) {
				answer(AlertDialog.BUTTON_NEGATIVE);
			}
		}
		sail(50000);
		// 55000 is the 50000 ms sailed plus one 5000 ms interval.
		assertEquals(55000, navigate.mTrackCurrentTime);
	}

	@Test
	public void confirmedBackReturnsToRouteMapWithRouteCleared() throws Exception {
		NavigateActivity navigate = startNavigation();
		fix(43.52, 16.42, 0, 0);
		navigate.onOptionsItemSelected(new RoboMenuItem(R.id.menu_man_over_board));
		// A refused back question leaves the screen open with its route.
		navigate.onBackPressed();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(navigate.isFinishing());
		assertNotNull(Globals.getInstance().getOptimalRouteData());

		// The man-overboard mark set above lets the leaving check prove that it is cleared.
		navigate.onBackPressed();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertReturnedToRouteMapWithoutRoute(navigate);
	}

	@Test
	public void backWhileRecordingOffersExportFirstThenLeaves() throws Exception {
		NavigateActivity navigate = startNavigation();
		navigate.onOptionsItemSelected(new RoboMenuItem(R.id.menu_gps_tracking));
		answer(AlertDialog.BUTTON_POSITIVE);
		// While recording, a confirmed back first asks about export instead of finishing.
		navigate.onBackPressed();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(navigate.isFinishing());
		assertEquals("Export to gpx", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Refusing the export then leaves navigation.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertReturnedToRouteMapWithoutRoute(navigate);
	}

	private static void assertReturnedToRouteMapWithoutRoute(NavigateActivity navigate) {
		// Leaving finishes the screen, starts the route map, and clears the route, the alternative
		// route and the man-overboard mark from Globals.
		assertTrue(navigate.isFinishing());
		Intent next = shadowOf(navigate).getNextStartedActivity();
		assertEquals(RouteMapActivity.class.getName(), next.getComponent().getClassName());
		assertNull(Globals.getInstance().getOptimalRouteData());
		assertNull(Globals.getInstance().getAlterRouteData());
		assertNull(Globals.getInstance().getManOverBoardLocation());
	}

	/** Reports a GPS fix; returns it. */
	private static Location fix(double latitude, double longitude, float speed, float bearing) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setSpeed(speed);
		location.setBearing(bearing);
		location.setAccuracy(5);
		// Stamped with the current time, unlike the guidance tests' fixes.
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		// idle() runs only work already due and does not advance the clock; sail does that.
		shadowOf(Looper.getMainLooper()).idle();
		return location;
	}

	/** Lets the given time pass on the main looper (periodic updates, recording). */
	private static void sail(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Presses the given button of the latest dialog. */
	private static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the work the button posts before the caller checks its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static NavigateMapLayout mapLayout(NavigateActivity navigate) {
		// Only valid in map mode, where the container's first child is the map layout; otherwise
		// the cast fails.
		return (NavigateMapLayout) ((ViewGroup) navigate.findViewById(R.id.myMapNavigatorLayout)).getChildAt(0);
	}

	/** Draws the view and returns each text drawn with its x position (icons are left out). */
	private static List<Object[]> drawnTexts(View view) {
		final List<Object[]> texts = new ArrayList<Object[]>();
		// Only the four-argument drawText(String, ...) overload is captured, and bitmaps are
		// dropped; all other drawing goes to the real bitmap.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(new Object[] { text, x });
			}

			@Override
			public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
			}
		});
		return texts;
	}

	/**
	 * Behind the licence check, a route calculated as the route editor does it (start, destination and wind set,
	 * calculated), then the route preview's navigate action: returns the navigation screen it starts.
	 */
	private static NavigateActivity startNavigation() throws Exception {
		RouteMapActivity routeMap = startRouteMap();
		PrefsValues prefs = Globals.getInstance().getPrefsValues();
		// Destination 0.1° north and 0.05° east of the start.
		Location start = location(43.50, 16.40), dest = location(43.60, 16.45);
		prefs.setStartLocation(start);
		prefs.setDestLocation(dest);
		// wind from the destination: the route beats upwind with a turn
		prefs.setTauV(Math.round(start.bearingTo(dest)));
		prefs.setWindSpeed(12);
		routeMap.onOptionsItemSelected(menuItem(R.string.action_route));
		// The Route action starts the editor for a result.
		ShadowActivity.IntentForResult edit = shadowOf(routeMap).getNextStartedActivityForResult();
		final RouteEditActivity editor = Robolectric.buildActivity(RouteEditActivity.class, edit.intent).setup().get();
		editor.findViewById(R.id.btnCalculate).performClick();
		// The editor finishes only once the calculation has set its result.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return editor.isFinishing();
			}
		});
		// Hands the result back so that the route map holds the calculated route before Navigate
		// is chosen.
		shadowOf(routeMap).receiveResult(edit.intent, shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
		routeMap.onOptionsItemSelected(menuItem(R.string.action_navigate));
		Intent navigate = shadowOf(routeMap).getNextStartedActivity();
		assertEquals(NavigateActivity.class.getName(), navigate.getComponent().getClassName());
		return Robolectric.buildActivity(NavigateActivity.class, navigate).setup().get();
	}

	private static Location location(double latitude, double longitude) {
		Location location = new Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	/** A Sherlock menu item with the given id, as the route map's action bar passes it. */
	private static MenuItem menuItem(final int id) {
		// Only getItemId is answered; any other method called on the item returns null.
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getItemId") ? id : null;
					}
				});
	}
}
