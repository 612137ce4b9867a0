/*
 * Robolectric tests that drive the route map activity's options menu and check what each menu item
 * changes. Most tests start the activity as a returning user, put map, boat or track files under
 * the storage directory's Nawi folders, and select an item through a freshly built menu. They then
 * wait for the titled list dialog, expand its groups, click a row found by its exact text and
 * press a dialog button. Results are checked on files in storage, on the Globals singleton's
 * preferences, trip and polar diagram, on the map view's tile source and overlays, or on the next
 * started activity. The helpers idle the main looper after clicks so that posted work runs before
 * the assertions.
 */
package sk.elradex.nawi.trial.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.data.DiagramData;
import sk.elradex.nawi.trial.data.MapData;
import sk.elradex.nawi.trial.data.TrackData;
import sk.elradex.nawi.trial.library.CommonFunctions;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.RouteMapLayout;

/**
 * The route map's menu: J9 maps chooser, J10 maps manager, J11 boats chooser, J12 tracks chooser, J13 preferences.
 */
public class RouteMapMenuTest extends NawiTestBase {

	/**
	 * A GPX 1.1 document with one track named "Bay sail" and one segment of two timed points; the
	 * tracks test expects that name as the loaded trip's name.
	 */
	private static final String GPX = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><gpx version=\"1.1\"><trk><name>Bay sail</name>"
			+ "<trkseg><trkpt lat=\"48.10\" lon=\"17.05\"><time>2014-06-01T10:00:00Z</time></trkpt>"
			+ "<trkpt lat=\"48.14\" lon=\"17.12\"><time>2014-06-01T10:20:00Z</time></trkpt></trkseg></trk></gpx>";

	@Test
	public void mapsChooserShowsChosenMap() throws Exception {
		RouteMapActivity routeMap = startAsReturningUser();
		// Before any choice, the returning user's map is World.mbtiles.
		assertEquals("World.mbtiles", mapView(routeMap).getTileProvider().getTileSource().name());
		File bratislava = new File(CommonUtils.getStorageDirectory() + "/Nawi/Maps/Slovakia/Bratislava.mbtiles");
		bratislava.getParentFile().mkdirs();
		// Files.copy throws if the target already exists, so storage must not hold
		// Bratislava.mbtiles before this test; once copied, the map appears as a chooser row under
		// its folder's group.
		Files.copy(Paths.get("stubs/server/maps/Slovakia/Bratislava.mbtiles"), bratislava.toPath());

		clickMenu(routeMap, R.string.action_maps);
		AlertDialog chooser = listDialog(routeMap, R.string.rea_dialog_map_chooser_title);
		row(chooser, "Bratislava").performClick();
		click(chooser, DialogInterface.BUTTON_POSITIVE);
		assertFalse(chooser.isShowing());

		Intent restart = shadowOf(routeMap).getNextStartedActivity();
		// Choosing a map starts the activity again with FLAG_ACTIVITY_CLEAR_TOP set; Robolectric
		// only records that intent, so the test builds the restarted activity from it.
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		RouteMapActivity shown = Robolectric.buildActivity(RouteMapActivity.class, restart).setup().get();
		assertEquals("Bratislava.mbtiles", mapView(shown).getTileProvider().getTileSource().name());
	}

	@Test
	public void mapsManagerDownloadsTickedAndDeletesUntickedMaps() throws Exception {
		serversUp();
		RouteMapActivity routeMap = startAsReturningUser();
		final File split = new File(CommonUtils.getStorageDirectory() + "/Nawi/Maps/Croatia/Split.mbtiles");
		split.getParentFile().mkdirs();
		// Split starts out local so the manager can offer it for deletion.
		Files.copy(Paths.get("stubs/server/maps/Croatia/Split.mbtiles"), split.toPath());
		final File bratislava = new File(CommonUtils.getStorageDirectory() + "/Nawi/Maps/Slovakia/Bratislava.mbtiles");
		// The download counts as complete when the local Bratislava file reaches the served stub's
		// length.
		final long served = new File("stubs/server/maps/Slovakia/Bratislava.mbtiles").length();
		ConnectivityManager cm = (ConnectivityManager) routeMap.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected Wi-Fi network is reported before the manager opens.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		clickMenu(routeMap, R.string.action_maps_manager);
		AlertDialog manager = listDialog(routeMap, R.string.rea_dialog_map_manager_title);
		View serverMap = row(manager, "Bratislava");
		// Bratislava is not yet local, so its row carries the map_available label.
		assertNotNull(find(serverMap, text(routeMap.getString(R.string.map_available))));
		serverMap.performClick();
		// Clicking the local Split row unticks it, which the test name pairs with deletion.
		row(manager, "Split").performClick();
		click(manager, DialogInterface.BUTTON_POSITIVE);

		// The download and the delete run in the background; the wait ends only when Split is
		// gone, Bratislava has its full length and the latest dialog has closed.
		waitFor(() -> !split.exists() && bratislava.length() == served && !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void boatsChooserLoadsOtherDiagram() throws Exception {
		RouteMapActivity routeMap = startAsReturningUser();
		String boats = CommonUtils.getStorageDirectory() + "/Nawi/Boats";
		String table = new String(Files.readAllBytes(Paths.get(boats, "Cruiser", "50'.txt")), UTF_8);
		new File(boats, "Racer").mkdirs();
		// Racer/40' copies Cruiser/50' with every "6.56" replaced by "9.99", so the value at 10
		// and 90 tells the two diagrams apart; the row shows the file name without ".txt".
		Files.write(Paths.get(boats, "Racer", "40'.txt"), table.replace("6.56", "9.99").getBytes(UTF_8));
		assertEquals(6.56f, Globals.getInstance().getPolarDiagram().getPolarDiagramValue(10, 90), 0.001f);

		clickMenu(routeMap, R.string.action_boats);
		AlertDialog chooser = listDialog(routeMap, R.string.rea_dialog_boat_manager_title);
		row(chooser, "40'").performClick();
		click(chooser, DialogInterface.BUTTON_POSITIVE);

		assertEquals(9.99f, Globals.getInstance().getPolarDiagram().getPolarDiagramValue(10, 90), 0.001f);
	}

	@Test
	public void tracksChooserDrawsThenClearsTrack() throws Exception {
		RouteMapActivity routeMap = startAsReturningUser();
		// Files.write creates no parent folders, so Tracks/Sails must already exist at this point.
		Files.write(Paths.get(CommonUtils.getStorageDirectory() + "/Nawi/Tracks/Sails/Bay.gpx"), GPX.getBytes(UTF_8));

		chooseTrack(routeMap, "Bay");
		// The track is read after the dialog closes, so the test polls until a trip is set.
		waitFor(() -> Globals.getInstance().getTrip() != null);
		assertEquals("Bay sail", Globals.getInstance().getTrip().getName());
		assertTrue(hasPath(routeMap));

		// OK with the list left closed keeps the chosen track
		clickMenu(routeMap, R.string.action_tracks);
		click(shownDialog(routeMap, R.string.rea_dialog_track_chooser_title), DialogInterface.BUTTON_POSITIVE);
		assertEquals("Bay", Globals.getInstance().getPrefsValues().getUserTracksFileName());
		// The wait lets the old dialog close, so the next title lookup cannot pick it up again.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

		// Choosing the already chosen row a second time deselects it, which clears the stored file
		// name, the trip and the drawn path.
		chooseTrack(routeMap, "Bay");
		assertNull(Globals.getInstance().getPrefsValues().getUserTracksFileName());
		assertNull(Globals.getInstance().getTrip());
		assertFalse(hasPath(routeMap));
	}

	@Test
	public void localListsAreEmptyBeforeTheNawiFoldersExist() throws Exception {
		// No activity is started, so the Nawi folder does not exist yet; each listing is called on
		// the mounted but empty storage, including both the set and the map overloads of
		// getLocalTrackData.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertFalse(new File(CommonUtils.getStorageDirectory() + "/Nawi").exists());
		assertTrue(CommonFunctions.getMapNamesAL().isEmpty());
		assertTrue(CommonFunctions.getLocalCountryMapData(new HashSet<String>()).isEmpty());
		assertTrue(CommonFunctions.getLocalBoatMapData(new HashSet<String>()).isEmpty());
		assertTrue(CommonFunctions.getLocalTrackData(new HashSet<String>()).isEmpty());
		assertTrue(CommonFunctions.getLocalMapData(new HashMap<String, Set<MapData>>()).isEmpty());
		assertTrue(CommonFunctions.getLocalDiagramData(new HashMap<String, Set<DiagramData>>()).isEmpty());
		assertTrue(CommonFunctions.getLocalTrackData(new HashMap<String, Set<TrackData>>()).isEmpty());
	}

	@Test
	public void unitsSwitchChangesWarningDistanceSummary() throws Exception {
		RouteMapActivity routeMap = startAsReturningUser();
		clickMenu(routeMap, R.string.action_prefs);
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, shadowOf(routeMap).getNextStartedActivity())
				.setup().get();
		Preference distance = prefs.findPreference("pref_warning_distance");
		assertEquals("Warn 0.2 NM before a turn point", distance.getSummary().toString());

		ListView list = prefs.getListView();
		// The metric_units preference is the list's first item, so a click at position 0 switches
		// units.
		assertSame(prefs.findPreference("metric_units"), list.getItemAtPosition(0));
		list.performItemClick(null, 0, 0);
		assertTrue(Globals.getInstance().getPrefsValues().useMetricUnits());
		// Only the unit word changes; the number 0.2 stays the same after the switch.
		assertEquals("Warn 0.2 km before a turn point", distance.getSummary().toString());
	}

	/** A user past the first run: the disclaimer accepted and a map chosen before. */
	private static RouteMapActivity startAsReturningUser() throws Exception {
		// Both flags are set before startRouteMap so the activity comes up past the first run.
		Globals.getInstance().getPrefsValues().setLegalDisclaimerAccepted(true);
		Globals.getInstance().getPrefsValues().setFirstRun(false);
		return startRouteMap();
	}

	/** Clicks the item of the route map's action-bar menu, as the menu is made for the current state. */
	private static void clickMenu(RouteMapActivity routeMap, int id) {
		// A new RoboMenu is filled on each call so the items match the activity's current state;
		// the assertNotNull fails early if the item is not offered in that state.
		RoboMenu menu = new RoboMenu(routeMap);
		routeMap.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(id));
		routeMap.onOptionsItemSelected(menu.findItem(id));
	}

	/**
	 * Opens the tracks chooser, clicks the named row and confirms with OK.
	 */
	private static void chooseTrack(RouteMapActivity routeMap, String name) throws Exception {
		clickMenu(routeMap, R.string.action_tracks);
		AlertDialog chooser = listDialog(routeMap, R.string.rea_dialog_track_chooser_title);
		row(chooser, name).performClick();
		click(chooser, DialogInterface.BUTTON_POSITIVE);
	}

	/** Waits for the list dialog with the title, read in the background, and expands its groups. */
	private static AlertDialog listDialog(Context context, int title) throws Exception {
		// Every group is expanded so that its child rows become list children that row can search;
		// idling then lets the expansion take effect.
		AlertDialog shown = shownDialog(context, title);
		ExpandableListView list = (ExpandableListView) find(shown.getWindow().getDecorView(),
				v -> v instanceof ExpandableListView);
		for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
			list.expandGroup(i);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return shown;
	}

	/** Waits for the list dialog with the title, read in the background. */
	private static AlertDialog shownDialog(Context context, int title) throws Exception {
		final String text = context.getString(title);
		// The one-element array lets the lambda record its match; among the showing dialogs with
		// that title, the last one in shown order is kept.
		final AlertDialog[] shown = new AlertDialog[1];
		waitFor(() -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				// String.valueOf turns a null title into "null" rather than throwing.
				if (dialog.isShowing() && text.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
					shown[0] = (AlertDialog) dialog;
				}
			}
			return shown[0] != null;
		});
		return shown[0];
	}

	/** The list row that shows the text. */
	private static View row(AlertDialog dialog, String name) {
		// Idling first lets pending list updates lay out their rows; only the list's current child
		// views are searched, and a missing row fails with its name.
		shadowOf(Looper.getMainLooper()).idle();
		ExpandableListView list = (ExpandableListView) find(dialog.getWindow().getDecorView(),
				v -> v instanceof ExpandableListView);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), text(name)) != null) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the work the click posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Predicate<View> text(String text) {
		// Matches only a TextView whose whole text equals the given string.
		return v -> v instanceof TextView && text.equals(((TextView) v).getText().toString());
	}

	/**
	 * Depth-first search that tests the view itself before its children and returns the first
	 * match, or null when nothing matches.
	 */
	private static View find(View view, Predicate<View> match) {
		if (match.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static MapView mapView(RouteMapActivity routeMap) {
		return ((RouteMapLayout) routeMap.findViewById(R.id.myMapLayout)).getMapView();
	}

	private static boolean hasPath(RouteMapActivity routeMap) {
		// A PathOverlay among the map's overlays is what the tracks test treats as the drawn
		// track.
		for (Overlay overlay : mapView(routeMap).getOverlays()) {
			if (overlay instanceof PathOverlay) {
				return true;
			}
		}
		return false;
	}
}
