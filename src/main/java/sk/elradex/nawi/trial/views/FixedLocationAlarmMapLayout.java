package sk.elradex.nawi.trial.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.PathOverlay;

import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.base.Trip;
import sk.elradex.nawi.trial.data.LocationData;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.utils.GpsPathOverlaysCreator;
import sk.elradex.nawi.trial.utils.OptimalPathOverlaysCreator;
import sk.elradex.nawi.trial.views.overlays.ItemizedIconMapNavigateOverlay;

/**
 * View for drawing the optimal path and icons on the map.
 */
public class FixedLocationAlarmMapLayout extends MapAbstractLayout {

	/**
	 * Holds the creator from the most recent prepareGpsPaths call with a non-null trip. In
	 * prepareOverlays the second call overwrites the first, so when trip is set, addGpsPath
	 * extends the trip track rather than the gpsTracker one. It stays null until such a call.
	 */
	GpsPathOverlaysCreator gpsPathOverlaysCreator;

	// ===========================================================
	// Constructors
	// ===========================================================

	public FixedLocationAlarmMapLayout(Context context, IMapManager aMapManager) throws Exception {
		super(context, aMapManager);
        // Created before initLayout and never replaced here. The icon methods below cast it to
        // ItemizedIconMapNavigateOverlay, so it must keep that type.
        iconOverlay = new ItemizedIconMapNavigateOverlay(context);
        
        try {
			initLayout();
		} catch (Exception e) {
			//Store the crash message and reset the user map so the layout can be initialized next time
			mPrefsValues.setAppCrashMsg(getResources().getString(
					R.string.app_crash_msg, 
					mPrefsValues.getUserMapsFilePath(), 
					mPrefsValues.getUserMapsFileName()));
			// The crash message reads the map path and name, so it must be built before they are
			// cleared. A failing initLayout does not abort construction; the layout is left as far
			// as it got.
			mPrefsValues.setUserMapsFilePath(null);
			mPrefsValues.setUserMapsFileName(null);
		}
	}

	public FixedLocationAlarmMapLayout(Context context, IMapManager aMapManager, AttributeSet attrs) throws Exception {
		super(context, aMapManager, attrs);
        iconOverlay = new ItemizedIconMapNavigateOverlay(context);
        try {
			initLayout();
		} catch (Exception e) {
			//Store the crash message and reset the user map so the layout can be initialized next time
			mPrefsValues.setAppCrashMsg(getResources().getString(
					R.string.app_crash_msg, 
					mPrefsValues.getUserMapsFilePath(), 
					mPrefsValues.getUserMapsFileName()));
			mPrefsValues.setUserMapsFilePath(null);
			mPrefsValues.setUserMapsFileName(null);
		}
	}

	public FixedLocationAlarmMapLayout(Context context, IMapManager aMapManager, AttributeSet attrs, int defStyle) throws Exception {
		super(context, aMapManager, attrs, defStyle);
        iconOverlay = new ItemizedIconMapNavigateOverlay(context);
        try {
			initLayout();
		} catch (Exception e) {
			//Store the crash message and reset the user map so the layout can be initialized next time
			mPrefsValues.setAppCrashMsg(getResources().getString(
					R.string.app_crash_msg, 
					mPrefsValues.getUserMapsFilePath(), 
					mPrefsValues.getUserMapsFileName()));
			mPrefsValues.setUserMapsFilePath(null);
			mPrefsValues.setUserMapsFileName(null);
		}
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onStartActivity() {
		//Enable follow location and my location
		enableFollowLocation();
		 // Both are switched on before the base start runs. On stop only follow is switched off,
		 // after the base stop.
		 enableMyLocation();
		
		super.onStartActivity();
	}

	@Override
	public void onStopActivity() {
		super.onStopActivity();
        
        disableFollowLocation();
	}
	// ===========================================================
	// Methods
	// ===========================================================

	@Override
	protected void initLayout() throws Exception {
		// Set ahead of the base initialisation, so it already holds while that runs.
		followLocationOnCenter = true;
		super.initLayout();	
		
    	//Add the CenterLocation button
    	addView(prepareCenterLocationBtnView());
    	mCenterLocationButton.setVisibility(View.INVISIBLE); //Hide initially
    	
    	//Add the location searching button
    	addView(prepareLocationSearchingBtnView());
    	
    	//Add magnetic field graph
    	addView(prepareMagneticFieldView());
	}
	
	/**
	 * Prepares the overlays for the map.
	 * The order is PathOverlays, gps track overlays, ItemizedIcon's overlay, MyLocation overlay, ScaleBar overlay, Compass overlay
	 * @param optimalRouteData complete route containing optimal route, geo points, ...
	 * @param gpsTracker gps tracker trip
	 * @param trip trip to be drawn
	 */	
	public void prepareOverlays(RouteData optimalRouteData, Trip gpsTracker, Trip trip) {
        // Overlays are drawn in list order, so paths are added first and icons, location, scale
        // bar and compass end up above them.
        preparePaths(optimalRouteData);
        prepareGpsPaths(gpsTracker,true);        
        prepareGpsPaths(trip,false);        

        //Add the itemized icon overlay directly after the path overlays
        mapView.getOverlays().add(iconOverlay);

        mapView.getOverlays().add(prepareLocationOverlay());
        mapView.getOverlays().add(prepareScaleBarOverlay());
		mapView.getOverlays().add(prepareCompassOverlay());
        
        if(optimalRouteData != null) {
    		// A non-null route must supply destination and start data and a turn list; a null in
    		// any of them throws here.
    		GeoPoint destPoint = new GeoPoint(optimalRouteData.getDestinationLocationData().getLocation());
    		if (destPoint != null) {
    			((ItemizedIconMapNavigateOverlay)iconOverlay).createDestinationItem(destPoint);
    		}
    		
    		
    		for(LocationData turnLocData : optimalRouteData.getTurnLocationList()) {
    			((ItemizedIconMapNavigateOverlay)iconOverlay).createTurnLocationItem(turnLocData);
    		}
    		
    		
    		GeoPoint startPoint = new GeoPoint(optimalRouteData.getStartLocationData().getLocation());
    		if (startPoint != null) {
    			((ItemizedIconMapNavigateOverlay)iconOverlay).createStartLocationItem(startPoint);
    		}
        }
		
		//Add manOverBoardGeoPoint if it is set
		if(Globals.getInstance().getManOverBoardLocation() != null) {
    		GeoPoint manOverBoardPoint = 
    			new GeoPoint(Globals.getInstance().getManOverBoardLocation());
    		if (manOverBoardPoint != null) {
    			((ItemizedIconMapNavigateOverlay)iconOverlay).createManOverBoardLocationItem(manOverBoardPoint);
    		}
		}
		
		//Add fixedLocationAlarmLocation if it is set
		if(Globals.getInstance().getFixedLocationAlarmLocation() != null) {
    		GeoPoint fixedLocationAlarmPoint = 
    			new GeoPoint(Globals.getInstance().getFixedLocationAlarmLocation());
    		if (fixedLocationAlarmPoint != null) {
    			((ItemizedIconMapNavigateOverlay)iconOverlay).createFixedLocationAlarmLocationItem(fixedLocationAlarmPoint);
    			// The accuracy field carries the alarm warning distance rather than a GPS
    			// accuracy. The overlay gets the location only after this value is set.
    			Location fixedLocation=Globals.getInstance().getFixedLocationAlarmLocation();
    			fixedLocation.setAccuracy(getAlarmWarningMeters());
    			myLocationOverlay.setFixedLocation(fixedLocation);
    		}
		}
		
		// Centres on the last known location, which must be set by now.
		mapView.getController().setCenter(
				new GeoPoint(Globals.getInstance().getLastKnownLocation()));
		
		mapView.invalidate();
	}

	/**
	 * Refresh the icons of the icon overlay.
	 * @param aMapCompleteRouteData complete route containing optimal route, geo points, ...
	 */	
	public void refreshIconOverlay(RouteData aMapCompleteRouteData) {
		// All icons are removed first, so a refresh never leaves duplicates.
		iconOverlay.removeAllItems();
		
		if(aMapCompleteRouteData != null) {
    		GeoPoint destPoint = 
    			new GeoPoint(aMapCompleteRouteData.getDestinationLocationData().getLocation());
    		if (destPoint != null) {
    			((ItemizedIconMapNavigateOverlay)iconOverlay).createDestinationItem(destPoint);
    		}
    		
    		for(LocationData turnLocData : aMapCompleteRouteData.getTurnLocationList()) {
    			((ItemizedIconMapNavigateOverlay)iconOverlay).createTurnLocationItem(turnLocData);
    		}
    		
    		
    		GeoPoint startPoint = 
    			new GeoPoint(aMapCompleteRouteData.getStartLocationData().getLocation());
    		if (startPoint != null) {
    			((ItemizedIconMapNavigateOverlay)iconOverlay).createStartLocationItem(startPoint);
    		}
		}	
		
		//Add manOverBoardGeoPoint if it is set, also without route data
		if(Globals.getInstance().getManOverBoardLocation() != null) {
    		GeoPoint manOverBoardPoint = 
    			new GeoPoint(Globals.getInstance().getManOverBoardLocation());
    		if (manOverBoardPoint != null) {
    			((ItemizedIconMapNavigateOverlay)iconOverlay).createManOverBoardLocationItem(manOverBoardPoint);
    		}
		}
		
		//Add fixedLocationAlarmLocation if it is set, otherwise clear it
		if(Globals.getInstance().getFixedLocationAlarmLocation() == null) {
			 // Of the three overlay methods, only this one clears a fixed location left on the
			 // location overlay.
			 myLocationOverlay.setFixedLocation(null);
		} else {
    		GeoPoint fixedLocationAlarmPoint = 
    			new GeoPoint(Globals.getInstance().getFixedLocationAlarmLocation());
    		if (fixedLocationAlarmPoint != null) {
    			((ItemizedIconMapNavigateOverlay)iconOverlay).createFixedLocationAlarmLocationItem(fixedLocationAlarmPoint);
    			Location fixedLocation=Globals.getInstance().getFixedLocationAlarmLocation();
    			fixedLocation.setAccuracy(getAlarmWarningMeters());
    			myLocationOverlay.setFixedLocation(fixedLocation);
    		}
		}
		
		mapView.getController().setCenter(
				new GeoPoint(Globals.getInstance().getLastKnownLocation()));
		mapView.invalidate();
	}
	
	/**
	 * Creates the complete route (maps path) from path data and adds it to the map.
	 * 
	 * @param optimalRouteData complete route containing optimal route, geo points, ...
	 */
	private void preparePaths(RouteData optimalRouteData) {		
		// Old paths are cleared even when no new route is given, so a null route leaves the map
		// without paths.
		clearPaths();
		
		if(optimalRouteData != null) {
    		ArrayList<PathOverlay> pathOverlayAL = 
    			new OptimalPathOverlaysCreator(getContext(), mPrefsValues, paintStrokeWidth, optimalRouteData).create();
    		
    		for(PathOverlay pathOverlay : pathOverlayAL) {
    			//Add the PathOverlays
    			mapView.getOverlays().add(pathOverlay);
    		}
    		
    		// Recorded in myPathOverlays alongside the map's own overlay list.
    		myPathOverlays.addAll(pathOverlayAL);
		}		
	}
	
	/**
	 * Creates the gps track from Trip and adds it to the map.
	 * 
	 * @param gpsTracker trip containing points, ...
	 * @param showActualSpeed flag passed to the GpsPathOverlaysCreator
	 */
	public void prepareGpsPaths(Trip gpsTracker, boolean showActualSpeed) {
		if(gpsTracker != null) {
    		
			// Each call replaces the creator that addGpsPath appends to.
			gpsPathOverlaysCreator = new GpsPathOverlaysCreator(getContext(), mPrefsValues, paintStrokeWidth, gpsTracker,showActualSpeed);
    
    		PathOverlay pathOverlay = gpsPathOverlaysCreator.create();
    		
    		//Add the PathOverlay
    		mapView.getOverlays().add(pathOverlay);
		}		
	}

	/**
	 * Adds the last gps point to existing Trip.
	 * 
	 * @param gpsLoc location to be added
	 */
	public void addGpsPath(Location gpsLoc) {
		// Points passed in before any track has been prepared are dropped.
		if(gpsPathOverlaysCreator != null) {
			gpsPathOverlaysCreator.addPoint(gpsLoc);
			mapView.invalidate();
		}	
	}
	
	/**
	 * Refresh the overlays for the map.
	 * The order is PathOverlay, ItemizedIcon's overlay, MyLocation overlay, ScaleBar overlay, Compass overlay
	 */	
	public void refreshOverlays() {
		iconOverlay.removeAllItems();
		// This wipes every overlay, including GPS tracks, which are not re-added here;
		// gpsPathOverlaysCreator still refers to the earlier creator.
		mapView.getOverlays().clear();
		clearPaths();
		
		//Add normal paths
		ArrayList<PathOverlay> pathOverlayAL = 
			new OptimalPathOverlaysCreator(getContext(), mPrefsValues, paintStrokeWidth).create();
		
		for(PathOverlay pathOverlay : pathOverlayAL) {
			//Add the PathOverlays
			mapView.getOverlays().add(pathOverlay);
		}	
		
		myPathOverlays.addAll(pathOverlayAL);
		
		//Add the IconOverlay
		mapView.getOverlays().add(iconOverlay);
		
    	mapView.getOverlays().add(prepareLocationOverlay());
    	mapView.getOverlays().add(prepareScaleBarOverlay());
		mapView.getOverlays().add(prepareCompassOverlay());
    	
    	GeoPoint destPoint = mPrefsValues.getDestPoint();
		if (destPoint != null) {
			((ItemizedIconMapNavigateOverlay)iconOverlay).createDestinationItem(destPoint);
		}
		
		//Add startGeoPoint
		GeoPoint startPoint = mPrefsValues.getStartPoint();
		if (startPoint != null) {
			((ItemizedIconMapNavigateOverlay)iconOverlay).createStartLocationItem(startPoint);
		}
		
		//Add manOverBoardGeoPoint if it is set
		if(Globals.getInstance().getManOverBoardLocation() != null) {
    		GeoPoint manOverBoardPoint = new GeoPoint(Globals.getInstance().getManOverBoardLocation());
    		if (manOverBoardPoint != null) {
    			((ItemizedIconMapNavigateOverlay)iconOverlay).createManOverBoardLocationItem(manOverBoardPoint);
    		}
		}
		
		//Add fixedLocationAlarmLocation if it is set
		if(Globals.getInstance().getFixedLocationAlarmLocation() != null) {
    		GeoPoint fixedLocationAlarmPoint = 
    			new GeoPoint(Globals.getInstance().getFixedLocationAlarmLocation());
    		if (fixedLocationAlarmPoint != null) {
    			((ItemizedIconMapNavigateOverlay)iconOverlay).createFixedLocationAlarmLocationItem(fixedLocationAlarmPoint);
    			Location fixedLocation=Globals.getInstance().getFixedLocationAlarmLocation();
    			fixedLocation.setAccuracy(getAlarmWarningMeters());
    			myLocationOverlay.setFixedLocation(fixedLocation);
    		}
		}
		
			mapView.getController().setCenter(new GeoPoint(Globals.getInstance().getLastKnownLocation()));
		// Only this refresh turns follow location and my location back on.
		enableFollowLocation();
		enableMyLocation();
		mapView.invalidate();
	}

	/**
	 * The alarm distance in metres: the preference holds feet when metric units are off, as
	 * FixedPositionAlarmMapManager reads it.
	 */
	private float getAlarmWarningMeters() {
		return mPrefsValues.useMetricUnits() ? mPrefsValues.getAlarmWarningDistance()
				: CommonUtils.convertFeetToMeters(mPrefsValues.getAlarmWarningDistance());
	}

	public void startMediaPlayerBeep(){
		mArrowMapManager.startMediaPlayerBeep();
	}
	public void stopMediaPlayerBeep(){
		mArrowMapManager.stopMediaPlayerBeep();
	}
}
