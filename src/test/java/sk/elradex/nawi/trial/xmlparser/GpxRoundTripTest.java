/*
 * Tests GPX export and import. The first test writes a two-point Trip with
 * RecordedRouteGPXFormatter into Tracks/Sails and reads it back with GpxReader.readTrack,
 * expecting the name, start time, coordinates, elevations, times and time difference to survive.
 * It then reads a hand-written GPX file with metadata, a waypoint and two track segments. The
 * second test points the track preferences at a file that does not exist and runs
 * GpxParserProgressDialog, expecting the dialog to close, the Globals trip to stay the same object
 * and an error alert to name the file.
 */
package sk.elradex.nawi.trial.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.app.RouteMapActivity;
import sk.elradex.nawi.trial.base.GpsLocation;
import sk.elradex.nawi.trial.base.Trip;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.utils.GpxParserProgressDialog;
import sk.elradex.nawi.trial.utils.GpxReader;

/**
 * J26: a trip exported as GPX into the Sails tracks folder imports back with its name, points, elevations and
 * times; a track made elsewhere imports with its waypoints and metadata names skipped and every segment read.
 */
public class GpxRoundTripTest extends NawiTestBase {

	/**
	 * A fixed epoch time in milliseconds, used as the trip start and as the base for the point
	 * times.
	 */
	private static final long START = 1500000000000L;

	@Test
	public void exportedTripImportsBack() throws Exception {
		// startRouteMap runs first-run setup, which leaves Tracks/Sails as a directory, as
		// InitManagerTest checks.
		startRouteMap();
		String sails = CommonUtils.getStorageDirectory() + "/Nawi/Tracks/Sails/";
		Trip trip = new Trip("Sail 1", new Date(START));
		trip.addLocation(new GpsLocation(48.1, 17.1, 12.5, START, trip));
		// This point is 61000 ms after the first and has a negative elevation, so both the gap and
		// the sign must survive the round trip.
		trip.addLocation(new GpsLocation(48.2, 17.25, -1.0, START + 61000, trip));
		// The file is read back as "Sail 1.gpx", so the formatter is expected to name the file
		// after the trip.
		RecordedRouteGPXFormatter.create(trip);

		Trip read = GpxReader.readTrack(new File(sails + "Sail 1.gpx"));
		assertEquals("Sail 1", read.getName());
		assertEquals(START, read.getStartDate().getTime());
		// The points are copied into a list so they can be read by index in the order they were
		// added.
		List<GpsLocation> points = new ArrayList<GpsLocation>(read.getLocation());
		assertEquals(2, points.size());
		assertEquals(48.2, points.get(1).getLatitude(), 1e-9);
		assertEquals(17.25, points.get(1).getLongitude(), 1e-9);
		assertEquals(12.5, points.get(0).getAltitude(), 1e-9);
		assertEquals(-1.0, points.get(1).getAltitude(), 1e-9);
		assertEquals(START + 61000, points.get(1).getTime());
		assertEquals(61000, points.get(1).getTimeDifference());

		File foreign = new File(sails + "foreign.gpx");
		FileOutputStream out = new FileOutputStream(foreign);
		// The metadata name "Meta" and the waypoint name "Buoy" come before the track's name. The
		// track's name " Lake " has spaces around it. The expected name "Lake" means the reader
		// skips the first two names and trims the track's. Each of the two segments holds one
		// point, so an expected count of two means both segments are read.
		out.write(("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
				+ "<metadata><name>Meta</name></metadata><wpt lat=\"1\" lon=\"1\"><name>Buoy</name></wpt>"
				+ "<trk><name> Lake </name><trkseg><trkpt lat=\"45.5\" lon=\"13.5\">"
				+ "<time>2017-07-14T02:40:00.250Z</time><name>p1</name></trkpt></trkseg>"
				+ "<trkseg><trkpt lat=\"45.6\" lon=\"13.6\"/></trkseg></trk></gpx>").getBytes("UTF-8"));
		out.close();
		read = GpxReader.readTrack(foreign);
		assertEquals("Lake", read.getName());
		points = new ArrayList<GpsLocation>(read.getLocation());
		assertEquals(2, points.size());
		assertEquals(START, points.get(0).getTime());
		// The first foreign point has no elevation element and is expected to read as 0.0.
		assertEquals(0.0, points.get(0).getAltitude(), 0);
		assertEquals(45.6, points.get(1).getLatitude(), 1e-9);
	}

	@Test
	public void missingTrackFileKeepsTripAndShowsError() throws Exception {
		RouteMapActivity routeMap = startRouteMap();
		Trip trip = new Trip("Sail 1", new Date(START));
		// The trip is stored in Globals so the check can tell whether a failed read replaces it.
		Globals.getInstance().setTrip(trip);
		Globals.getInstance().getPrefsValues().setUserTracksFilePath("/Sails");
		// "Gone" has no matching .gpx file in /Sails, so the dialog's read has to fail.
		Globals.getInstance().getPrefsValues().setUserTracksFileName("Gone");
		new GpxParserProgressDialog(routeMap, routeMap).show();
		// The dialog just shown is kept so the wait can tell when it closes.
		final Dialog reading = ShadowDialog.getLatestDialog();
		waitFor(() -> !reading.isShowing());
		// assertSame requires the very same Trip object, not an equal copy.
		assertSame(trip, Globals.getInstance().getTrip());
		assertEquals("Track file not found: Gone.gpx", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
