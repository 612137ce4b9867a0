package sk.elradex.nawi.trial.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import sk.elradex.nawi.trial.base.GpsLocation;
import sk.elradex.nawi.trial.base.Trip;

/**
 * Reads the track of a GPX 1.1 file into a Trip.
 */
public class GpxReader {

	/**
	 * Returns a Trip named by the trk name, holding every trkpt of every segment in file order,
	 * with its lat, lon, ele (0 when absent) and time (ISO-8601 UTC; 0 when absent). The trip
	 * starts at the first point's time. Waypoints, routes and other names are skipped.
	 */
	public static Trip readTrack(File file) throws XmlPullParserException, IOException, ParseException {
		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		Trip trip = new Trip(null, null);
		InputStream in = new FileInputStream(file);
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			boolean inTrack = false, inPoint = false;
			double lat = 0, lon = 0, ele = 0;
			long time = 0;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String tag = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if ("trk".equals(tag)) {
						inTrack = true;
					} else if ("trkpt".equals(tag)) {
						inPoint = true;
						lat = Double.parseDouble(parser.getAttributeValue(null, "lat"));
						lon = Double.parseDouble(parser.getAttributeValue(null, "lon"));
						ele = 0;
						time = 0;
					} else if ("name".equals(tag) && inTrack && !inPoint) {
						trip.setName(parser.nextText().trim());
					} else if ("ele".equals(tag) && inPoint) {
						ele = Double.parseDouble(parser.nextText().trim());
					} else if ("time".equals(tag) && inPoint) {
						// Fractions of a second after the seconds, and the "Z", are not read.
						time = timeFormat.parse(parser.nextText().trim()).getTime();
					}
				} else if (event == XmlPullParser.END_TAG) {
					if ("trk".equals(tag)) {
						inTrack = false;
					} else if ("trkpt".equals(tag)) {
						inPoint = false;
						if (trip.getStartDate() == null) {
							trip.setStartDate(new Date(time));
						}
						trip.addLocation(new GpsLocation(lat, lon, ele, time, trip));
					}
				}
			}
		} finally {
			in.close();
		}
		return trip;
	}
}
