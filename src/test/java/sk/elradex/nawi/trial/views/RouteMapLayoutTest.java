package sk.elradex.nawi.trial.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.app.RouteMapActivity;
import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.app.WebViewActivity;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.utils.StoreUtils;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;

/**
 * J4: the route map shows the World map's tiles, follows a GPS fix with the own-position marker, centres on the
 * position and on the chosen map with its buttons, and opens the map credit page.
 */
public class RouteMapLayoutTest extends NawiTestBase {

	@Test
	public void mapShowsTilesPositionCentresAndCredit() throws Exception {
		RouteMapActivity activity = startRouteMap();
		final RouteMapLayout layout = (RouteMapLayout) activity.findViewById(R.id.myMapLayout);
		final MapView map = layout.getMapView();

		// The tile under the map centre comes from the World .mbtiles file.
		IGeoPoint centre = map.getMapCenter();
		android.graphics.Point pixel = TileSystem.LatLongToPixelXY(centre.getLatitude(), centre.getLongitude(),
				map.getZoomLevel(), null);
		final MapTile tile = new MapTile(map.getZoomLevel(), pixel.x / 256, pixel.y / 256);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return map.getTileProvider().getMapTile(tile) != null;
			}
		});

		// A GPS fix moves the own-position marker, and the first fix centres the map on it.
		fix(layout, 48.15);
		assertAt(48.15, 17.1, finishScroll(map));

		// With a map chosen, dragging shows the centre buttons: one centres on the map, the other on the position.
		StoreUtils.writeToFile(activity, activity.getString(R.string.map_borders_coordinates_file),
				"Test;Test_Area;-10;-60;10;-20;|");
		Globals.getInstance().getPrefsValues().setUserMapsFilePath("/Test");
		Globals.getInstance().getPrefsValues().setUserMapsFileName("Test_Area");
		drag(map);
		assertEquals(View.VISIBLE, layout.mCenterMapButton.getVisibility());
		layout.mCenterMapButton.performClick();
		assertAt(0, -40, finishScroll(map));
		assertEquals(View.INVISIBLE, layout.mCenterMapButton.getVisibility());
		drag(map);
		layout.mCenterLocationButton.performClick();
		assertAt(48.15, 17.1, finishScroll(map));

		// The map credit opens the OpenStreetMap copyright page.
		shadowOf(activity).clearNextStartedActivities();
		layout.mCreditLinkButton.performClick();
		Intent credit = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), credit.getComponent().getClassName());
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, credit).setup().get();
		WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://www.openstreetmap.org/copyright", shadowOf(webView).getLastLoadedUrl());

		// A listener taken off the layout hears no more fixes.
		final List<Integer> heard = new ArrayList<Integer>();
		IOSMapOverlayListener listener = new IOSMapOverlayListener() {
			public void updateView() {
			}

			public void updateView(String text) {
			}

			public void updateView(int event) {
				heard.add(event);
			}
		};
		layout.registerOverlayListener(listener);
		layout.unregisterOverlayListener(listener);
		fix(layout, 48.16);
		assertFalse(heard.contains(0));
	}

	/** A GPS fix at the given latitude and 17.1 E, once the own-position marker shows it. */
	private static void fix(final RouteMapLayout layout, final double lat) throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(17.1);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		fix.setAccuracy(5);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(fix);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return layout.getMyLocationOverlay().getMyLocation() != null
						&& Math.abs(layout.getMyLocationOverlay().getMyLocation().getLatitude() - lat) < 1e-4;
			}
		});
	}

	/** A finger moved on the map, as the user pans it. */
	private static void drag(MapView map) {
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0);
		MotionEvent move = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 110, 110, 0);
		map.dispatchTouchEvent(down);
		map.dispatchTouchEvent(move);
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 110, 110, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the map's scroll animation run to its end and returns the map centre. */
	private static IGeoPoint finishScroll(MapView map) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		map.computeScroll();
		return map.getMapCenter();
	}

	private static void assertAt(double lat, double lon, IGeoPoint point) {
		assertNotNull(point);
		assertEquals(lat, point.getLatitude(), 0.5);
		assertEquals(lon, point.getLongitude(), 0.5);
	}
}
