package sk.elradex.nawi.trial.xmlparser;

import android.os.Environment;
import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import sk.elradex.nawi.trial.base.GpsLocation;
import sk.elradex.nawi.trial.base.Trip;

/**
 * Writes a recorded Trip as a GPX 1.1 track file into the Sails tracks folder, where the tracks
 * chooser lists it and GpxReader reads it back.
 */
public class RecordedRouteGPXFormatter {

	private static final String GPX_NAMESPACE = "http://www.topografix.com/GPX/1/1";

	/**
	 * Writes the trip to external storage /Nawi/Tracks/Sails/<trip name>.gpx, replacing a file of
	 * that name (InitManager creates the folder): one track with the trip's name and one segment holding every point with its
	 * elevation and UTC time.
	 */
	public static void create(Trip trip) throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/Nawi/Tracks/Sails");
		FileOutputStream out = new FileOutputStream(new File(folder, trip.getName() + ".gpx"));
		try {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(out, "UTF-8");
			serializer.startDocument("UTF-8", null);
			serializer.setPrefix("", GPX_NAMESPACE);
			serializer.startTag(GPX_NAMESPACE, "gpx");
			serializer.attribute(null, "version", "1.1");
			serializer.attribute(null, "creator", OpenStreetMapContributorConstants.OSM_CREATOR_INFO);
			serializer.startTag(GPX_NAMESPACE, "trk");
			serializer.startTag(GPX_NAMESPACE, "name").text(trip.getName()).endTag(GPX_NAMESPACE, "name");
			serializer.startTag(GPX_NAMESPACE, "trkseg");
			for (GpsLocation location : trip.getLocation()) {
				serializer.startTag(GPX_NAMESPACE, "trkpt");
				serializer.attribute(null, "lat", String.valueOf(location.getLatitude()));
				serializer.attribute(null, "lon", String.valueOf(location.getLongitude()));
				serializer.startTag(GPX_NAMESPACE, "ele").text(String.valueOf(location.getAltitude()))
						.endTag(GPX_NAMESPACE, "ele");
				serializer.startTag(GPX_NAMESPACE, "time").text(Util.convertTimestampToUTCString(location.getTime()))
						.endTag(GPX_NAMESPACE, "time");
				serializer.endTag(GPX_NAMESPACE, "trkpt");
			}
			serializer.endTag(GPX_NAMESPACE, "trkseg");
			serializer.endTag(GPX_NAMESPACE, "trk");
			serializer.endTag(GPX_NAMESPACE, "gpx");
			serializer.endDocument();
		} finally {
			out.close();
		}
	}
}
