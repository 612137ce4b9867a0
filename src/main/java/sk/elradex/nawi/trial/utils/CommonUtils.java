/*
 * Static helpers for angle wrapping, unit and speed conversion, true wind from apparent wind,
 * coordinate, time and distance formatting, styled toasts and dialogs, map-extent lookups and
 * external-storage file and size access. The wind methods chain through
 * bearingsAbsoluteDifference, isWindFromLeft and intTo360, and both read the global preferences
 * singleton, so it must be ready before they are called. The map lookups reread a delimited
 * coordinates file on each call and return the first matching record. Storage paths are formed by
 * appending a caller-supplied subfolder to the external storage root.
 */
package sk.elradex.nawi.trial.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Environment;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osmdroid.util.GeoPoint;

import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.base.GpsLocation;
import sk.elradex.nawi.trial.data.MapCoordinates;
import sk.elradex.nawi.trial.data.ToastTypeEnum;

public class CommonUtils {
	
	public static final int GEOPOINT_INIT_VALUE = 1000000000;	
	
	private static final String EMAIL_PATTERN = 
			"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
		    + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/**
	 * Set by validate on each call; no other method reads them.
	 */
	private static Pattern pattern;
	private static Matcher matcher;	

	/**
	 * Regular expression validation 
	 * @param email
	 * @return true if mail is valid
	 */
	public static boolean validate(final String email) {
		pattern = Pattern.compile(EMAIL_PATTERN);
		matcher = pattern.matcher(email);
		// matches() requires the whole string to fit the pattern, not just a substring.
		return matcher.matches();
	}
	
	/**
	 * Converts integer value to value between [0 - 359]
	 * @param value int
	 * @return int between [0 - 359]
	 */
	public static int intTo360(int value) {
		if (value < 0) {
			// Java's % keeps the sign of the dividend, so -30 % 360 is -30; adding 360 gives 330,
			// and the last % takes -360 to 0 instead of 360.
			value = (value % 360 + 360) % 360;
		}
		else if (value >= 360) {
			// 725 % 360 gives 5, and exactly 360 gives 0.
			value = value % 360;
		}
		return value;
	}

	/**
	 * Converts float value to value between [0 - 359]
	 * @param value float
	 * @return float between [0 - 359]
	 */
	public static float floatTo360(float value) {
		if (value < 0) {
			// Same wrap for floats: -90.5 becomes 269.5, and -360 becomes 0.
			value = (360 + value % 360) % 360;
		}
		else if (value >= 360) {
			value = value % 360;
		}
		return value;
	}
	
	/**
	 * Converts float value to value between [0 - 359] using anti clock wise direction
	 * @param value float
	 * @return float between [0 - 359]
	 */
	public static float floatAntClckWsTo360(float value) {
    	// Negative angles are negated and the rest mirrored as 360 minus the value: -90 gives 90,
    	// 90 gives 270, 0 gives 360.
    	if (value < 0) {
    		value = -1 * value;
    	}
    	else {
    		value = 360 - value;
    	}
		return value;
	}
	
	/**
	 * Computes absolute difference between angles in [0 - 359] range
	 * @param bearing1  [0 - 359] 
	 * @param bearing2  [0 - 359] 
	 * @return angle in [0 - 180] range
	 */
	public static float bearingsAbsoluteDifference(float bearing1, float bearing2) {
		// Example: 350 and 10 differ by 340, which folds to 20, the shorter way round; inputs in
		// [0, 359] keep the result in [0, 180].
		float result = Math.abs(bearing1 - bearing2) % 360;
		if (result > 180) {
			result = 360 - result;
		}
		return result;
	}

	public static float convertMetersToNauticalMiles(float inMeters) {
		// 1852 meters per nautical mile; 0.3048 meters per foot in the feet conversions below.
		return inMeters / 1852;
	}
	
	public static float convertMetersToFeet(float inMeters) {
		return (float) (inMeters / 0.3048);
	}
	
	public static float convertNauticalMilesToKilometers(float inNauticalMiles) {
		return (float) (inNauticalMiles * 1.852);
	}
	
	public static float convertNauticalMilesToMeters(float inNauticalMiles) {
		return inNauticalMiles * 1852;
	}
	
	public static float convertFeetToMeters(float inFeets) {
		return (float) (inFeets * 0.3048);
	}
	
	/**
	 * Meters per second to conversion to knots 
	 * @param metersPerSecond
	 * @return knots
	 */
	public static float convertSpeedToKnots(float metersPerSecond) {
		// Knots per meter per second, equal to 3600 / 1852.
		return (float) (metersPerSecond * 1.94384449244D);
	}
	
	/**
	 * Knot conversion to meters per second
	 * @param knots
	 * @return meters/second
	 */
	public static float convertSpeedToMetersPerSecond(float knots) {
		return (float) (knots / 1.94384449244D);
	}
	
	/**
	 * Converts GeoPoint to Location
	 * @param geoPoint
	 * @return Location
	 */
	public static Location convertGeoPointToLocation(GeoPoint geoPoint) {
		Location result;
		// A null point gives null rather than a Location.
		if (geoPoint == null) {
			result = null;
		}
		else {
			result = new Location("");
			// GeoPoint holds microdegrees as integers; dividing by 1E6 gives degrees, so 48150000
			// becomes 48.15. The provider name is empty.
			result.setLatitude(geoPoint.getLatitudeE6() / (float) 1E6);
			result.setLongitude(geoPoint.getLongitudeE6() / (float) 1E6);
		}
		return result;
	}
	
	/**
	 * Compares two locations based on latitude and longtitude
	 * @param l1 Location
	 * @param l2 Location
	 * @return true if locations equals
	 */
	public static boolean compareLocations(Location l1, Location l2) {
		// Doubles are compared exactly, so coordinates differing in the last digit count as
		// different; a null on either side gives false.
		return l1 != null && l2 != null &&
				l1.getLatitude() == l2.getLatitude() &&
				l1.getLongitude() == l2.getLongitude(); 
	}
	
	/**
	 * Converts apparent wind to True Wind Direction.
	 * When true wind type is set in preferences or speed is 0, the wind bearing is returned unchanged.
	 * 
	 * @param bearingOfWind [0-359]
	 * @param aws Apparent Wind Speed
	 * @param speedInKnots - speed
	 * @param tws True Wind Speed in knots (not used if true wind type is set or speed is 0)
	 * @param bearingInDegrees - bearing
	 * @return TWD
	 */
	public static int convertToTrueWindDirection(float bearingOfWind, float aws, float speedInKnots, float tws, float bearingInDegrees) {
		int twd;
		// In true-wind mode the wind bearing is returned as it stands, and with zero speed
		// apparent and true wind coincide.
		if (Globals.getInstance().getPrefsValues().isTrueWindType() || speedInKnots == 0) {
			twd = (int)bearingOfWind;
		}
		else {
			// awd is the angle between wind bearing and heading, 0 to 180.
			float awd = CommonUtils.bearingsAbsoluteDifference(bearingOfWind, bearingInDegrees);
			// Apparent wind along the heading minus speed, divided by tws, is taken as the cosine
			// of the true wind angle. Example: aws 10, awd 60, speed 2, tws 6 gives bws = 5 - 2 =
			// 3, ws = 0.5, angle = 60.
			double bws = aws * Math.cos(Math.toRadians(awd)) - speedInKnots;
			double ws = bws / tws;
			double angle = Math.toDegrees(Math.acos(ws));
			BigDecimal bwsBD = new BigDecimal(angle);
			// Rounded half up to a whole degree before being combined with the integer heading.
			bwsBD = bwsBD.setScale(0, BigDecimal.ROUND_HALF_UP);
			// Wind from the left is subtracted from the heading and from the right added, then
			// wrapped: heading 30 with a 60-degree angle from the left gives intTo360(-30) = 330.
			if (isWindFromLeft(bearingInDegrees, bearingOfWind)) {
				twd = intTo360((int) bearingInDegrees - bwsBD.intValue());
			}
			else {
				twd = intTo360((int) bearingInDegrees + bwsBD.intValue());
			}
		}
		return twd;
	}
	
	/**
	 * Returns String with scaled point coordinates format: latitude longtitude
	 * @param point
	 * @return formatted coordinates
	 */
	public static String getPointCoordinates(GeoPoint point) {
		// The point must not be null, since it converts to a null Location whose coordinates are
		// then read. Output is latitude then longitude in decimal degrees, separated by a space.
		Location loc = convertGeoPointToLocation(point);
		String strLongitude = Location.convert(loc.getLongitude(), Location.FORMAT_DEGREES);
		String strLatitude = Location.convert(loc.getLatitude(), Location.FORMAT_DEGREES);	
		return String.format("%s %s", strLatitude, strLongitude);
	}

	
	/**
	 * Converts AWS to True Wind Speed
	 * @param aws Apparent Wind Speed
	 * @param bearingOfWind
	 * @param speedInKnots - speed
	 * @param bearingInDegrees - bearing
	 * @return true wind speed
	 */
	public static double convertToTrueWindSpeed(float aws, float bearingOfWind, float speedInKnots,
			float bearingInDegrees) {
		double result;
		// Same short-circuit as the direction method; here aws is truncated to a whole number.
		if (Globals.getInstance().getPrefsValues().isTrueWindType() || speedInKnots == 0) {
			result = (int)aws;
		}
		else {
			float awd = CommonUtils.bearingsAbsoluteDifference(bearingOfWind, bearingInDegrees);
			// Law of cosines over speed and apparent wind with the angle between them: speed 3,
			// aws 4, awd 90 gives sqrt(9 + 16) = 5.
			result = Math.sqrt(speedInKnots * speedInKnots +
				aws * aws - 2 * speedInKnots * aws * Math.cos(Math.toRadians(awd)));
		}
		return result;
	}
	
	/**
	 * Checks whether the wind comes from the left side relative to the bearing
	 * @param bearing
	 * @param bearingOfWind
	 * @return true if wind comes from the left
	 */
	public static boolean isWindFromLeft(float bearing, float bearingOfWind) {
		// bearingMax is the reciprocal of the heading; left is the arc running clockwise from the
		// reciprocal round to the heading.
		float bearingMax = (bearing + 180) % 360;
		boolean result;
		// Heading 90 gives reciprocal 270, so wind below 90 or above 270 is from the left, e.g.
		// wind 10.
		if (bearing <= 180) {
			result = bearingOfWind < bearing || bearingOfWind > bearingMax;
		}
		else {
			// Past 180 the reciprocal is smaller than the heading, so left is the band between
			// them: heading 270 gives reciprocal 90, and wind 180 is from the left.
			result = !(bearingOfWind > bearing || bearingOfWind < bearingMax);
		}
		return result;
	}
	
	public static String formatTimeInHours(float timeInHours, Context context) {
        // Whole hours, then the fraction as minutes: 1.75 gives 1 hour 45 minutes; under an hour
        // only minutes are shown and seconds are dropped.
        int timeInHoursLabel = (int)timeInHours;
        int timeInMinsLabel = (int)(timeInHours * 60 % 60); //to minutes
        String routeTimeString; 
        if (timeInHoursLabel == 0) {
        	routeTimeString = String.format("%d %s", timeInMinsLabel, context.getString(R.string.unit_time_min));
        }
        else {
        	routeTimeString = String.format("%d %s %d %s", timeInHoursLabel, context.getString(R.string.unit_time_hours), timeInMinsLabel, context.getString(R.string.unit_time_min));
        }
        return routeTimeString;
	}
	
	public static String formatTimeInSeconds(float timeInSec, Context context) {
        // 3725 seconds gives 1 hour 2 minutes; leftover seconds are dropped.
        int timeInHoursLabel = (int)(timeInSec / 3600);
        int timeInMinsLabel = (int)(timeInSec / 60 % 60); //to minutes
        String routeTimeString; 
        if (timeInHoursLabel == 0) {
        	routeTimeString = String.format("%d %s", timeInMinsLabel, context.getString(R.string.unit_time_min));
        }
        else {
        	routeTimeString = String.format("%d %s %d %s", timeInHoursLabel, context.getString(R.string.unit_time_hours), timeInMinsLabel, context.getString(R.string.unit_time_min));
        }
        return routeTimeString;
	}
	
	public static String formatTimeInMillis(float timeInMillis, Context context) {
        // Milliseconds become seconds first, so 5400000 gives 1 hour 30 minutes.
        int timeInHoursLabel = (int)(timeInMillis / 1000 / 3600);
        int timeInMinsLabel = (int)(timeInMillis / 1000 / 60 % 60); //to minutes
        String routeTimeString; 
        if (timeInHoursLabel == 0) {
        	routeTimeString = String.format("%d %s", timeInMinsLabel, context.getString(R.string.unit_time_min));
        }
        else {
        	routeTimeString = String.format("%d %s %d %s", timeInHoursLabel, context.getString(R.string.unit_time_hours), timeInMinsLabel, context.getString(R.string.unit_time_min));
        }
        return routeTimeString;
	}

	public static String formatDistance(float dist, boolean isMetric, Context context) {
		String remainingDistanceString;
        // Metric distances under 1000 m are truncated to tens, so 987 shows as 980; from 1000 m
        // they show as kilometers with one decimal. Otherwise nautical miles with one decimal.
        if (isMetric) {
         	//distance in meters
         	if (dist < 1000) {
         		remainingDistanceString = String.format("%d %s", (int)dist / 10 * 10, context.getString(R.string.unit_distance_metric_meters));
         	}
         	else {
         		//kilometers
         		remainingDistanceString = String.format("%.1f %s", dist / 1000, context.getString(R.string.unit_distance_metric));
         	}
        }
        else {
        	//nautical miles
            float distanceInNauticMiles = CommonUtils.convertMetersToNauticalMiles(dist);
            remainingDistanceString = String.format("%.1f %s", distanceInNauticMiles, context.getString(R.string.unit_distance));
        }
        return remainingDistanceString;
	}
	
	public static void showToast(Context mContext, String message, ToastTypeEnum type) {
		// Long duration by default.
		showToast(mContext, message, type, Toast.LENGTH_LONG);
	}
	
	public static void showToast(Context mContext, String message, ToastTypeEnum type, int duration) {
		// Tutorial and debug toasts appear only when tutorial messages are enabled; every other
		// type always appears.
		if (Globals.getInstance().getPrefsValues().isShowTutorialMessages() || 
				!(type.equals(ToastTypeEnum.TUTORIAL) || type.equals(ToastTypeEnum.DEBUG))) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View layout;
			// Each type has its own layout and any other type falls back to the info layout; every
			// layout must contain a TextView with id text.
			switch (type) {
				case INFO: layout = inflater.inflate(R.layout.toast_layout_info, null);
					break;
				case TUTORIAL: layout = inflater.inflate(R.layout.toast_layout_tutorial, null);
					break;
				case DEBUG: layout = inflater.inflate(R.layout.toast_layout_debug, null);
					break;					
				case ERROR: layout = inflater.inflate(R.layout.toast_layout_error, null);
					break;
				default: layout = inflater.inflate(R.layout.toast_layout_info, null);
					break;
			}	

			TextView text = (TextView) layout.findViewById(R.id.text);
			text.setText(message);
	
			Toast toast = new Toast(mContext.getApplicationContext());
			toast.setDuration(duration);
			// The inflated layout replaces the default toast view.
			toast.setView(layout);
			toast.show();
		}
	}
	
	public static MapCoordinates findMapByLocation(Location currentLocation) {
		// The file named by a string resource holds records split by "|", each with ";"-separated
		// fields: two strings then four numbers parsed as doubles; a record with fewer than six
		// fields throws. A null read finds no map.
		String mapCoordinates = StoreUtils.readFromFile(Globals.getInstance().getApplicationContext(),
				Globals.getInstance().getApplicationContext().getResources().getString(R.string.map_borders_coordinates_file));
		if (mapCoordinates != null) {
			final String[] mapArr = mapCoordinates.split("\\|");
			for (final String mapString: mapArr) {
				String[] mapData = mapString.split(";");
				MapCoordinates mapCoor = new MapCoordinates(mapData[0], mapData[1], Double.valueOf(mapData[2]),
						Double.valueOf(mapData[3]), Double.valueOf(mapData[4]), Double.valueOf(mapData[5]));
				// Records are tested in file order; the first whose area contains the location is
				// returned.
				if (mapCoor.isInMap(currentLocation)) {
					return mapCoor;
				}
			}
		}
		return null;
	}
	
	public static MapCoordinates findMapByName(String path, String name) {
		String mapCoordinates = StoreUtils.readFromFile(Globals.getInstance().getApplicationContext(),
				Globals.getInstance().getApplicationContext().getResources().getString(R.string.map_borders_coordinates_file));
		if (mapCoordinates != null) {
			final String[] mapArr = mapCoordinates.split("\\|");
			for (final String mapString: mapArr) {
				String[] mapData = mapString.split(";");
				MapCoordinates mapCoor = new MapCoordinates(mapData[0], mapData[1], Double.valueOf(mapData[2]),
						Double.valueOf(mapData[3]), Double.valueOf(mapData[4]), Double.valueOf(mapData[5]));
				// Both path and name must match exactly.
				if (mapCoor.getPath().equals(path) && mapCoor.getName().equals(name)) {
					return mapCoor;
				}
			}
		}
		return null;
	}
	
	public static boolean isMapDownloaded(String path, String fileName) {
		// Looks only in the fixed maps folder under external storage, in the subfolder named path,
		// for fileName with the ".mbtiles" suffix.
		File mapsFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/Nawi/Maps");	
		boolean result = false;
		if (mapsFolder.exists()) {
			for (final File countryFolder: mapsFolder.listFiles()) {
				if (countryFolder.getName().equals(path)) {
					for (final File mapFile: countryFolder.listFiles()) {
						if (mapFile.getName().equals(fileName + ".mbtiles")) {
    						result = true;
    						break;
    					}
 					}
					// Stops at the first folder whose name matches, whether or not the file was
					// found.
					break;
				}
			}
		}
		return result;
	}
	
	public static String getMapDisplayName(String mapName) {
		// Drops everything through the first underscore: "ab_cd_ef" becomes "cd_ef"; names without
		// one come back unchanged.
		return mapName.contains("_") ? mapName.substring(mapName.indexOf("_") + 1) : mapName;		
	}

	
	public static void showConfirmDialog(Context context, String title, String messageText, String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title is optional.
        if (title != null)
        	builder.setTitle(title);            
        // Not cancelable by back or outside touch, so the button is the only way out; its listener
        // adds nothing to the dialog's default dismiss on click.
        builder.setMessage(messageText)
        	.setCancelable(false)
        	.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {

			}
		});
		AlertDialog alert = builder.create();
		alert.show(); 	
	}
	
	/** 
	 * Calculates middle point between two locations.
	 * @param l1 Location 1
	 * @param l2 Location 2
	 * @return Middle point location
	 */
	public static Location midpoint(Location l1, Location l2) {
		// Great-circle midpoint, with inputs and output in degrees. Example: (0, 0) and (0, 90)
		// give Bx = 0 and By = 1, so lat3 = atan2(0, sqrt 2) = 0 and lon3 = atan2(1, 1) = 45
		// degrees.
		double Bx, By;
		double lon3;
		double lat3;
		double lat1 = Math.toRadians(l1.getLatitude());
		double lon1 = Math.toRadians(l1.getLongitude());
		double lat2 = Math.toRadians(l2.getLatitude());
		double lon2 = Math.toRadians(l2.getLongitude());
		Bx = Math.cos(lat2) * Math.cos(lon2 - lon1);
		By = Math.cos(lat2) * Math.sin(lon2 - lon1);
		lat3 = Math.atan2(
		  Math.sin(lat1) + Math.sin(lat2),
		  Math.sqrt((Math.cos(lat1) + Bx)*(Math.cos(lat1) + Bx) + By * By));
		lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);
		Location result = new Location("mock");
		result.setLatitude(Math.toDegrees(lat3));
		result.setLongitude(Math.toDegrees(lon3));
	    return result; 
	}

	public static GeoPoint getMapCenterPoint(PrefsValues mPrefsValues) {
		// Slashes are removed from the stored path to match the path field of the coordinates
		// file; the center is the midpoint of the lower-left and upper-right corners. Null when no
		// file name is set or no record matches.
		if (mPrefsValues.getUserMapsFileName() != null) {
			MapCoordinates map = CommonUtils.findMapByName(
					mPrefsValues.getUserMapsFilePath().replace("/", ""),
					mPrefsValues.getUserMapsFileName());
			if (map != null) {
				Location leftBottom = new Location("");
				leftBottom.setLatitude(map.getLeftBottomLat());
				leftBottom.setLongitude(map.getLeftBottomLng());
				Location rightTop = new Location("");
				rightTop.setLatitude(map.getRightTopLat());
				rightTop.setLongitude(map.getRightTopLng());
				Location midpoint = midpoint(leftBottom, rightTop);
				if (midpoint != null) {
					return new GeoPoint(midpoint);
				}
			}
		}
		return null;
	}

	/**
	 * Locates subfolder at local storage if it exists, or creates it.
	 * @param dirName Subfolder name
	 * @return True when created or already existing, false otherwise.
	 */
	public static boolean createLocalDirectory(String dirName) {
		// dirName is appended directly to the storage root, so it needs a leading slash, as in
		// "/sub".
		File mapsFolder = new File(Environment.getExternalStorageDirectory().getPath() + dirName); 
	    return mapsFolder.exists() || mapsFolder.mkdirs();	
	}

	/**
	 * Write string content to local file
	 * @param context Application context
	 * @param fileContents String content to write
	 * @param filePath Subfolder name
	 * @param fileName Desired file name
	 * @throws IOException
	 */
	public static void writeStringAsFile(Context context, final String fileContents, 
			final String filePath, final String fileName) throws IOException {
		CommonUtils.createLocalDirectory(filePath);
		// Spaces in the file name become underscores; an existing file is overwritten.
		String name = fileName.replace(" ", "_");
		FileWriter out = new FileWriter(new File(Environment.getExternalStorageDirectory().getPath() + filePath, name));
		try {
			out.write(fileContents);
		} finally {
			// The writer is closed even when the write throws.
			out.close();
		}
	}

	public static String readFileAsString(final String filePath, final String fileName) throws IOException {
		// Path and name are joined with "/" here, and the buffer is sized to the file's length.
		File file = new File(Environment.getExternalStorageDirectory().getPath() + filePath + "/" + fileName);
		InputStream in = new FileInputStream(file);
	    byte[] bytes = new byte[(int) file.length()];
	    try {
	        // read may return fewer bytes than asked, so it loops until the buffer is full or the
	        // stream ends; the bytes are then decoded as UTF-8.
	        for (int total = 0, len = bytes.length, result; total < len; total+= result) {
	            result = in.read(bytes, total, len - total);
	            if (result == -1)
	                break;
	        }
	    } finally {
	        in.close();
	    }
	    return new String(bytes, Charset.forName("UTF-8"));
	}

	/**
	 * Compares two locations based on latitude and longitude
	 * @param l1 GpsLocation
	 * @param l2 GpsLocation
	 * @return true if locations equals
	 */
	public static boolean compareGpsLocations(GpsLocation l1, GpsLocation l2) {
		// Same exact-equality and null rule as compareLocations.
		return l1 != null && l2 != null &&
				l1.getLatitude() == l2.getLatitude() &&
				l1.getLongitude() == l2.getLongitude(); 
	}
	
	public static String getStorageDirectory() throws Exception {
        String state = Environment.getExternalStorageState();
        String path;
        // Unless external storage is mounted, an exception is thrown instead of a path.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getPath();
        } 
        else {
            throw new Exception("No SD card installed");
        }
        return path;
	}
	
    public static boolean externalMemoryAvailable() {
    	String state = Environment.getExternalStorageState();
    	return state.equals(Environment.MEDIA_MOUNTED);
    }
    
    public static Long getAvailableInternalMemorySize() {

        // Free space is available blocks times block size, turned into megabytes by formatSize.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return formatSize(availableBlocks * blockSize);
    }

    public static long getTotalInternalMemorySize() {

        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return formatSize(totalBlocks * blockSize);
    }    


    public static Long getAvailableExternalMemorySize() {
        Long size = null;
    	// Null when external storage is not mounted.
    	if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            size = formatSize(availableBlocks * blockSize);
        } 
    	return size;
    }

    public static Long getTotalExternalMemorySize() {
        Long size = null;
    	if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            size = formatSize(totalBlocks * blockSize);
        } 
    	return size;
    }    

    public static long formatSize(long size) {
        // Bytes to whole megabytes by integer division: 5242879 gives 4.
        return size / 1024 / 1024;
    }    
    
}
