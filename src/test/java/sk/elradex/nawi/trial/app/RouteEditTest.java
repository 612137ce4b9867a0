package sk.elradex.nawi.trial.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.triggertrap.seekarc.SeekArc;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.RouteMapLayout;

/**
 * J5: the route editor from the route map's Route action: start and destination on the map and by coordinates,
 * wind, leeway and boat through their setters, then Calculate ends in the route preview.
 */
public class RouteEditTest extends NawiTestBase {

	@Test
	public void editRouteAndCalculate() throws Exception {
		RouteMapActivity routeMap = startRouteMap();
		PrefsValues prefs = Globals.getInstance().getPrefsValues();

		// on the map: the editor answers 201 / 202, a tap stores the point and the Route action confirms it
		RouteEditActivity editor = openEditor(routeMap);
		editor.findViewById(R.id.btnStartMap).performClick();
		answer(routeMap, editor);
		tapMap(routeMap, new GeoPoint(43.2, 16.1));
		editor = openEditor(routeMap);
		assertEquals(43.2, prefs.getStartLocation(null).getLatitude(), 0.2);
		editor.findViewById(R.id.btnDestMap).performClick();
		answer(routeMap, editor);
		tapMap(routeMap, new GeoPoint(43.2, 16.5));
		editor = openEditor(routeMap);
		assertEquals(16.5, prefs.getDestLocation(null).getLongitude(), 0.2);

		// typed as coordinates: from 43°30'N 16°E east to 16°18'E
		typeLocation(open(editor, R.id.btnStartCoords, LocationSetterActivity.class), R.string.setStart, "16", "0");
		typeLocation(open(editor, R.id.btnDestCoords, LocationSetterActivity.class), R.string.setDest, "16", "18");

		// wind from ahead (a quarter turn on the arc), 12 kn, leeway 5 degrees
		Activity setter = open(editor, R.id.btnWindDirArc, SetterArcWindDirectionActivity.class);
		((SeekArc) setter.findViewById(R.id.seekArc)).setProgress(25);
		set(setter, R.string.btn_set_wind_angle);
		setter = open(editor, R.id.btnWindSpeed, SetterWindSpeedActivity.class);
		((SeekBar) setter.findViewById(R.id.seekBar)).setProgress(12 - 6);
		set(setter, R.string.btn_set_wind_speed);
		setter = open(editor, R.id.btnLeeway, SetterLeewayActivity.class);
		((SeekBar) setter.findViewById(R.id.seekBar)).setProgress(5);
		set(setter, R.string.btn_set_leeway);
		assertEquals("90° 12 kn 5°", prefs.getTauV() + "° " + prefs.getWindSpeed() + " kn " + prefs.getLeeway() + "°");

		// the Cruiser 50' boat chosen in the boats dialog
		editor.findViewById(R.id.btnBoat).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof ExpandableListView);
		AlertDialog boats = ShadowAlertDialog.getLatestAlertDialog();
		ExpandableListView list = (ExpandableListView) shadowOf(boats).getView();
		list.expandGroup(0);
		list.getExpandableListAdapter().getChildView(0, 0, false, null, list).performClick();
		boats.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("/Cruiser/50'", prefs.getUserDiagramFilePath() + "/" + prefs.getUserDiagramFileName());

		// Calculate: the editor answers 203 and the route map previews the route, tacking once
		editor.findViewById(R.id.btnCalculate).performClick();
		answer(routeMap, editor);
		assertEquals(1, Globals.getInstance().getAppStateList().getLast().getOptimalRouteData()
				.getTurnLocationList().size());
		assertEquals("18.9 NM * 3 h 43 min", routeMap.getSupportActionBar().getTitle().toString());
	}

	/** Presses the route map's Route action and starts the route editor it asks for. */
	static RouteEditActivity openEditor(RouteMapActivity routeMap) {
		shadowOf(routeMap).clickMenuItem(R.string.action_route);
		Intent request = shadowOf(routeMap).getNextStartedActivity();
		assertEquals(RouteEditActivity.class.getName(), request.getComponent().getClassName());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(routeMap);
		return Robolectric.buildActivity(RouteEditActivity.class, request).setup().get();
	}

	/** Waits for the editor to finish and hands its answer back to the route map, which then resumes. */
	static void answer(RouteMapActivity routeMap, RouteEditActivity editor) throws Exception {
		waitFor(() -> editor.isFinishing());
		shadowOf(routeMap).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(routeMap);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls the route map to the point, draws it and taps there. */
	static void tapMap(RouteMapActivity routeMap, GeoPoint point) {
		MapView map = ((RouteMapLayout) routeMap.findViewById(R.id.myMapLayout)).getMapView();
		map.getController().setCenter(point);
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
		Point p = map.getProjection().toPixels(point, null);
		Rect screen = map.getProjection().getIntrinsicScreenRect();
		map.getOverlayManager().onSingleTapConfirmed(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x - screen.left, p.y - screen.top, 0), map);
	}

	/** Presses the editor's button and starts the setter it opens. */
	private static <T extends Activity> T open(RouteEditActivity editor, int button, Class<T> type) {
		editor.findViewById(button).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Types 43°30'N and the given longitude, then presses the set action. */
	private static void typeLocation(LocationSetterActivity setter, int action, String lngDegr, String lngMin) {
		String[] fields = { "43", "30", "0", lngDegr, lngMin, "0" };
		int[] ids = { R.id.editTextLatDegr, R.id.editTextLatMin, R.id.editTextLatSec, R.id.editTextLngDegr,
				R.id.editTextLngMin, R.id.editTextLngSec };
		for (int i = 0; i < ids.length; i++) {
			((TextView) setter.findViewById(ids[i])).setText(fields[i]);
		}
		set(setter, action);
	}

	private static void set(Activity setter, int action) {
		shadowOf(setter).clickMenuItem(action);
		assertTrue(setter.isFinishing());
	}
}
