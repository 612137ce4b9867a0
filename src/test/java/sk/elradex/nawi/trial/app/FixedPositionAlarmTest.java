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
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.FixedLocationAlarmMapLayout;

/**
 * J24: the anchor alarm from the route map's action (distance, anchor, drift alarm with beep and dialog, extend,
 * cancel, back) and AlarmReceiver, which brings the alarm screen up.
 */
public class FixedPositionAlarmTest extends NawiTestBase {

	private static final double LAT = 44.0, LON = 15.0;

	@Test
	public void anchorAlarmFromRouteMap() throws Exception {
		RouteMapActivity routeMap = startRouteMap();
		recordSounds();
		routeMap.onOptionsItemSelected(menuItem(R.string.action_fixed_pos_alarm));
		Intent next = shadowOf(routeMap).getNextStartedActivity();
		assertEquals(FixedPositionAlarmActivity.class.getName(), next.getComponent().getClassName());
		Globals.getInstance().setManOverBoardLocation(new Location(LocationManager.GPS_PROVIDER)); // a man-overboard mark
		PrefsValues prefs = Globals.getInstance().getPrefsValues();
		prefs.setUserMapsFilePath("/Gone"); // a chosen map whose file is gone: the World map is shown
		prefs.setUserMapsFileName("Gone");
		FixedPositionAlarmActivity alarm = Robolectric.buildActivity(FixedPositionAlarmActivity.class, next).setup().get();
		MapView map = ((FixedLocationAlarmMapLayout) ((ViewGroup) alarm.findViewById(R.id.myMapNavigatorLayout))
				.getChildAt(0)).getMapView();
		assertNotNull(map);
		assertNull(prefs.getUserMapsFileName());

		// The distance dialog asks in feet (metric_units is off by default) and refuses wrong entries.
		AlertDialog distance = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(alarm.getString(R.string.fla_dialog_set_alarm_distance_in_unit, "ft"),
				shadowOf(distance).getTitle().toString());
		EditText entry = (EditText) shadowOf(distance).getView();
		for (String wrong : new String[] { "", "0", "9999999999" }) {
			entry.setText(wrong);
			distance.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(distance.isShowing());
			assertEquals(alarm.getString(R.string.fla_incorrect_value), toastText());
		}
		entry.setText("100");
		distance.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(distance.isShowing());
		assertEquals(100, prefs.getAlarmWarningDistance());

		// Anchor at the shown GPS position; the circle radius is 100 ft in metres.
		fix(0);
		alarm.findViewById(R.id.btnMapNavRecalculate).performClick();
		Location anchor = Globals.getInstance().getFixedLocationAlarmLocation();
		assertEquals(LAT, anchor.getLatitude(), 1e-5);
		assertEquals(30.48f, anchor.getAccuracy(), 0.01f);
		assertTrue(hasMarker(map, "Anchor alarm point"));
		assertTrue(hasMarker(map, "Man Over Board location point")); // the mark stays on the map

		fix(20);
		assertNull(sound[0]);
		assertEquals("66", ((TextView) alarm.findViewById(R.id.textViewMapNavDistance)).getText().toString().trim());
		AlertDialog dialog = alarmAfterFix(33);
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(115, prefs.getAlarmWarningDistance());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound[0]).getState());

		// 115 ft holds the 33 m drift; 45 m raises the alarm again, and cancel clears the anchor.
		sound[0] = null;
		fix(33);
		assertNull(sound[0]);
		dialog = alarmAfterFix(45);
		click(dialog, AlertDialog.BUTTON_NEGATIVE);
		assertNull(Globals.getInstance().getFixedLocationAlarmLocation());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound[0]).getState());

		alarm.onBackPressed();
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(RouteMapActivity.class.getName(),
				shadowOf(alarm).getNextStartedActivity().getComponent().getClassName());
		assertTrue(alarm.isFinishing());
	}

	@Test
	public void alarmReceiverStartsAlarmScreen() throws Exception {
		startRouteMap();
		Context app = RuntimeEnvironment.getApplication();
		AlarmReceiver receiver = new AlarmReceiver();
		receiver.onReceive(app, new Intent());
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		assertFalse(shadowOf(receiver.keyguardLock).isEnabled());
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FixedPositionAlarmActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		FixedPositionAlarmActivity alarm = Robolectric.buildActivity(FixedPositionAlarmActivity.class, next).setup().get();
		assertEquals(alarm.getString(R.string.fla_dialog_set_alarm_distance_in_unit, "ft"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// a minute later the screen may sleep and the keyguard is back
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertFalse(wakeLock.isHeld());
		assertTrue(shadowOf(receiver.keyguardLock).isEnabled());
	}

	/** Gives a GPS fix the given metres north of the anchor and lets the alarm manager tick. */
	private void fix(double metresNorth) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LAT + metresNorth / 111141);
		location.setLongitude(LON);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A fix beyond the distance: the alarm dialog shows and the beep plays. */
	private AlertDialog alarmAfterFix(double metresNorth) {
		fix(metresNorth);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fla_dialog_alarm_title),
				shadowOf(dialog).getTitle().toString());
		assertNotNull(sound[0]);
		assertTrue(sound[0].isPlaying());
		return dialog;
	}

	/** Clicks a dialog button; the dialog hands the click to its listener through the main looper. */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	/** A Sherlock menu item with the given id, as the route map's menu adds its actions. */
	private static MenuItem menuItem(final int id) {
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] { MenuItem.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						return method.getName().equals("getItemId") ? id : null;
					}
				});
	}
}
