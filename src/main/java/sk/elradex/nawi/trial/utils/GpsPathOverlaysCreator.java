package sk.elradex.nawi.trial.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.PathOverlay;

import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.base.GpsLocation;
import sk.elradex.nawi.trial.base.Trip;

/**
 * Builds an osmdroid PathOverlay from a Trip's points and keeps it, so addPoint can extend the
 * same overlay later.
 */
public class GpsPathOverlaysCreator {
	protected Context context;
	protected PrefsValues mPrefsValues;
	protected int pathStrokeWidth;
	protected int evenColor, color;
	protected boolean even; //flag that is used to identify overlay color if it should be evenColor or color
	protected PathOverlay overlay;
	protected Trip trip;
	
	/**
	 * Creates its own path overlay based on required track color attribute.<br>
	 * Main point of this class is to prepare the Paint object for PathOverlay. 
	 * @param context The context view
	 * @param gpsTracker true = GPS tracker color, false = Record route color should be used
	 */
	public GpsPathOverlaysCreator(Context context, PrefsValues prefsValues, int pathStrokeWidth, Trip trip, boolean gpsTracker) {
		this.context = context;
		this.mPrefsValues = prefsValues;
		this.trip = trip;
		this.pathStrokeWidth = pathStrokeWidth;
		// Nothing in this class changes even afterwards, so prepareNewPathOverlay always takes
		// evenColor.
		this.even = true;
		
		// Both modes use the same alternate color. Only evenColor depends on gpsTracker.
		if (gpsTracker) {
			this.evenColor = context.getResources().getColor(R.color.my_magenta_color);
			this.color = context.getResources().getColor(R.color.my_lightorange_color);
		} else  {
			this.evenColor = context.getResources().getColor(R.color.my_red_color);
			this.color = context.getResources().getColor(R.color.my_lightorange_color);
		}
	}	
	
	/**
	 * Create overlay.
	 * @return newly created PathOverlay class with set Paint attributes
	 */
	public PathOverlay create() {
		overlay = prepareNewPathOverlay();
		// trip must be non-null. Points are added in list order, so the path follows the recorded
		// sequence.
		for (GpsLocation gpsLoc : trip.getLocation()) {
			overlay.addPoint(new GeoPoint(convertToLocation(gpsLoc))); //we need to convert GPS location to Location object
		}			
		return overlay;
	}
	
	/**
	 * Extends the overlay from the last create() call. Calling it before create() throws, because
	 * overlay is still null.
	 */
	public PathOverlay addPoint(Location gpsLoc) {
		overlay.addPoint(new GeoPoint(gpsLoc));
		return overlay;
	}
	
	/**
	 * Convert GPS location object to Location object where converted object take only lat and lon parameters from GPS Location.<br>
	 * We do not use other variables from GPS object when drawing maps.
	 * @param gpsLoc location with only latitude and longitude parameters
	 * @return Location object
	 */
	private Location convertToLocation(GpsLocation gpsLoc) {
		Location loc = new Location("");
		loc.setLatitude(gpsLoc.getLatitude());
		loc.setLongitude(gpsLoc.getLongitude());
		return loc;
	}
	/**
	 * Creates new PathOverlay
	 * @return new PathOverlay with stroke paint set
	 */
	private PathOverlay prepareNewPathOverlay() {
		// The color passed here is replaced by the Paint set below.
		PathOverlay newPathOverlay = new PathOverlay(Color.RED, context);
		Paint pPaint = new Paint();
		pPaint.setStrokeWidth(pathStrokeWidth);
		if (even)
			pPaint.setColor(evenColor);
		else
			pPaint.setColor(color);
		pPaint.setStyle(Paint.Style.STROKE);
		newPathOverlay.setPaint(pPaint);
		return newPathOverlay;
	}
}
