/*
 * Shows the navigation map. After construction, prepareOverlays stacks the optimal route paths,
 * the recorded trip track and the live tracker track, then the markers, location, scale bar and
 * compass overlays, and centers on the last known location held in Globals. Live fixes reach the
 * tracker track through addGpsPath, which works only after prepareGpsTrackerPaths has stored its
 * creator. refreshIconOverlay rebuilds just the markers from a RouteData, while refreshOverlays
 * wipes every overlay and rebuilds paths and markers from saved preferences.
 */
package sk.elradex.nawi.trial.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.PathOverlay;

import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.base.Trip;
import sk.elradex.nawi.trial.data.LocationData;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.utils.GpsPathOverlaysCreator;
import sk.elradex.nawi.trial.utils.OptimalPathOverlaysCreator;
import sk.elradex.nawi.trial.views.overlays.ItemizedIconMapNavigateOverlay;

public class NavigateMapLayout extends MapAbstractLayout {
	/**
	 * Creator of the recorded trip's track, built with the flag false; set by prepareGpsPaths and
	 * not read again in this class.
	 */
	GpsPathOverlaysCreator gpsPathOverlaysCreator;
	/**
	 * Creator of the live tracker track, built with the flag true; stays null until
	 * prepareGpsTrackerPaths gets a non-null trip, and addGpsPath appends to it.
	 */
	GpsPathOverlaysCreator gpsTrackerPathOverlaysCreator;
	
	public NavigateMapLayout(Context context, IMapManager mArrowMapManager) throws Exception {
		super(context, mArrowMapManager);
		
		// Created before initLayout; every marker call below casts iconOverlay to this navigate
		// type.
		iconOverlay = new ItemizedIconMapNavigateOverlay(context);
		
		// If initLayout throws, the exception is not rethrown: a crash message naming the user map
		// file path and name is saved, then both of those preferences are set to null.
		try {
			initLayout();
		} catch (Exception e) {
			mPrefsValues.setAppCrashMsg(getResources()
					.getString(R.string.app_crash_msg,  
							mPrefsValues.getUserMapsFilePath(),
							mPrefsValues.getUserMapsFileName()));
			mPrefsValues.setUserMapsFilePath(null);
			mPrefsValues.setUserMapsFileName(null);
		}
	}

	public NavigateMapLayout(Context context, IMapManager mArrowMapManager, AttributeSet attrs) throws Exception {
		super(context, mArrowMapManager,  attrs);
		
		iconOverlay = new ItemizedIconMapNavigateOverlay(context);
		
		// Same initLayout failure handling as the two-argument constructor.
		try {
			initLayout();
		} catch (Exception e) {
			mPrefsValues.setAppCrashMsg(getResources()
					.getString(R.string.app_crash_msg,  
							mPrefsValues.getUserMapsFilePath(),
							mPrefsValues.getUserMapsFileName()));
			mPrefsValues.setUserMapsFilePath(null);
			mPrefsValues.setUserMapsFileName(null);
		}
	}
	
	public NavigateMapLayout(Context context, IMapManager mArrowMapManager,AttributeSet attrs, int defStyle) throws Exception {
		super(context, mArrowMapManager, attrs, defStyle);
		
		iconOverlay = new ItemizedIconMapNavigateOverlay(context);

		// Same initLayout failure handling as the two-argument constructor.
		try {
			initLayout();
		} catch (Exception e) {
			mPrefsValues.setAppCrashMsg(getResources()
					.getString(R.string.app_crash_msg,  
							mPrefsValues.getUserMapsFilePath(),
							mPrefsValues.getUserMapsFileName()));
			mPrefsValues.setUserMapsFilePath(null);
			mPrefsValues.setUserMapsFileName(null);
		}
	}
	
	@Override
	public void onStartActivity() {
		// Following and my-location are switched on before the base start runs.
		enableFollowLocation();
		enableMyLocation();
		super.onStartActivity();
	}
	
	@Override
	public void onStopActivity() {
		super.onStopActivity();
		
		// Only following is switched off here; my-location is not disabled in this method.
		disableFollowLocation();
	}
	
	@Override
    protected void initLayout() throws Exception {
		// Set before super.initLayout() so the flag is already true while the base layout is
		// built.
		followLocationOnCenter = true;
		super.initLayout();
		
		addView(prepareCenterLocationBtnView());
		// The center button is added but starts hidden.
		mCenterLocationButton.setVisibility(INVISIBLE);
		addView(prepareArrowView(false));
		addView(prepareLocationSearchingBtnView());
		addView(prepareMagneticFieldView());
	}
	
	public void prepareOverlays(RouteData optimalRouteData, Trip gpsTracker, Trip trip) {
		// Paths go into the overlay list before the markers and widgets, and osmdroid draws
		// overlays in list order, so the route and tracks lie underneath them.
		preparePaths(optimalRouteData);
		prepareGpsTrackerPaths(gpsTracker);
		prepareGpsPaths(trip);
		
		
		mapView.getOverlays().add(iconOverlay);
		mapView.getOverlays().add(prepareLocationOverlay());
		mapView.getOverlays().add(prepareScaleBarOverlay());
		mapView.getOverlays().add(prepareCompassOverlay());
		
		if (optimalRouteData != null) {
			GeoPoint destPoint = new GeoPoint(optimalRouteData.getDestinationLocationData().getLocation());
			if (destPoint != null) {
				((ItemizedIconMapNavigateOverlay)iconOverlay).createDestinationItem(destPoint);
			}
			
			// One marker per turn, in list order; an empty list adds none.
			for (LocationData turnLocData: optimalRouteData.getTurnLocationList()) {
				((ItemizedIconMapNavigateOverlay)iconOverlay).createTurnLocationItem(turnLocData);
			}
			
			GeoPoint startPoint = new GeoPoint(optimalRouteData.getStartLocationData().getLocation());
			if (startPoint != null) {
				((ItemizedIconMapNavigateOverlay)iconOverlay).createStartLocationItem(startPoint);
			}
		}
		// Man-overboard and fixed-location alarm markers come from Globals and are added whether
		// or not a route was given.
		if (Globals.getInstance().getManOverBoardLocation() != null) {
			GeoPoint manOverBoardPoint = new GeoPoint(Globals.getInstance().getManOverBoardLocation());
			if (manOverBoardPoint != null) {
				((ItemizedIconMapNavigateOverlay)iconOverlay).createManOverBoardLocationItem(manOverBoardPoint);
			}
		}
		if (Globals.getInstance().getFixedLocationAlarmLocation() != null) {
			GeoPoint fixedLocationAlarmPoint = new GeoPoint(Globals.getInstance().getFixedLocationAlarmLocation());
			if (fixedLocationAlarmPoint != null) {
				((ItemizedIconMapNavigateOverlay)iconOverlay).createFixedLocationAlarmLocationItem(fixedLocationAlarmPoint);
			}
		}
		
		// Centers on the last known fix rather than on the route; invalidate then redraws with the
		// new overlays.
		mapView.getController().setCenter(new GeoPoint(Globals.getInstance().getLastKnownLocation()));
		
		mapView.invalidate();
	
	}
	
	/**
	 * Rebuilds only the markers; path overlays stay as they are. The route markers are only added
	 * when data is non-null, but the man-overboard and fixed-location alarm markers are always
	 * added when their locations are set.
	 */
	public void refreshIconOverlay(RouteData data) {
		// Only the items are removed; the overlay itself stays in the map's list, so it is not
		// added again.
		iconOverlay.removeAllItems();
		
		if (data != null) {
			GeoPoint destPoint = new GeoPoint(data.getDestinationLocationData().getLocation());
			if (destPoint != null) {
				((ItemizedIconMapNavigateOverlay)iconOverlay).createDestinationItem(destPoint);
			}
			
			for (LocationData turnLocData: data.getTurnLocationList()) {
				((ItemizedIconMapNavigateOverlay)iconOverlay).createTurnLocationItem(turnLocData);
			}
			
			GeoPoint startPoint = new GeoPoint(data.getStartLocationData().getLocation());
			if (startPoint != null) {
				((ItemizedIconMapNavigateOverlay)iconOverlay).createStartLocationItem(startPoint);
			}
		}
		if (Globals.getInstance().getManOverBoardLocation() != null) {
			GeoPoint manOverBoardPoint = new GeoPoint(Globals.getInstance().getManOverBoardLocation());
			if (manOverBoardPoint != null) {
				((ItemizedIconMapNavigateOverlay)iconOverlay).createManOverBoardLocationItem(manOverBoardPoint);
			}
		}
		if (Globals.getInstance().getFixedLocationAlarmLocation() != null) {
			GeoPoint fixedLocationAlarmPoint = new GeoPoint(Globals.getInstance().getFixedLocationAlarmLocation());
			if (fixedLocationAlarmPoint != null) {
				((ItemizedIconMapNavigateOverlay)iconOverlay).createFixedLocationAlarmLocationItem(fixedLocationAlarmPoint);
			}
		}
		// As in prepareOverlays, the view is recentered on the last known location after every
		// marker rebuild.
		mapView.getController().setCenter(new GeoPoint(Globals.getInstance().getLastKnownLocation()));
		mapView.invalidate();
	}
	
	private void preparePaths(RouteData data) {
		// Old optimal paths are cleared even when data is null, which leaves no route drawn.
		clearPaths();
		if (data != null) {
			ArrayList<PathOverlay> pathOverlayAL = new OptimalPathOverlaysCreator(
													getContext(),
													mPrefsValues,
													paintStrokeWidth,
													data).create();
	
			for (PathOverlay pathOverlay : pathOverlayAL) {
	            mapView.getOverlays().add(pathOverlay);
	        }
	    
			// Also recorded in myPathOverlays, unlike the GPS track overlays below, which are only
			// added to the map.
			myPathOverlays.addAll(pathOverlayAL);
		}
	}
	
	public void prepareGpsPaths(Trip trip) {
		if (trip != null) {
			gpsPathOverlaysCreator = new GpsPathOverlaysCreator (
													getContext(),
													mPrefsValues,
													paintStrokeWidth,
													trip,
													false);
			// One overlay for the whole trip, added after any paths already in the list.
			PathOverlay pathOverlay = gpsPathOverlaysCreator.create();
			mapView.getOverlays().add(pathOverlay);
		}
	}
	
	public void prepareGpsTrackerPaths(Trip trip) {
		if (trip != null) {
			gpsTrackerPathOverlaysCreator = new GpsPathOverlaysCreator (
													getContext(),
													mPrefsValues,
													paintStrokeWidth,
													trip,
													true);
			PathOverlay pathOverlay = gpsTrackerPathOverlaysCreator.create();
			mapView.getOverlays().add(pathOverlay);
		}
	}
	
	public void addGpsPath(Location gpsLoc) {
		if (gpsTrackerPathOverlaysCreator != null) {
			// The new fix extends the tracker path in place and invalidate redraws it; before a
			// tracker creator exists the call does nothing.
			gpsTrackerPathOverlaysCreator.addPoint(gpsLoc);
			mapView.invalidate();
		}
		
	}
	
	public void refreshOverlays() {		
		iconOverlay.removeAllItems();
		// Removes everything, including the GPS track overlays, which this method does not add
		// back.
		mapView.getOverlays().clear();
		clearPaths();
		
		// Built without a RouteData, only from context, preferences and stroke width.
		ArrayList<PathOverlay> pathOverlayAL = new OptimalPathOverlaysCreator(
														getContext(),
														mPrefsValues, 
														paintStrokeWidth).create();
		
		for (PathOverlay pathOverlay : pathOverlayAL) {
            mapView.getOverlays().add(pathOverlay);
        }
	    
		myPathOverlays.addAll(pathOverlayAL);
		
		mapView.getOverlays().add(iconOverlay);
		mapView.getOverlays().add(prepareLocationOverlay());
		mapView.getOverlays().add(prepareScaleBarOverlay());
		mapView.getOverlays().add(prepareCompassOverlay());
		
		// Markers come from the saved start and destination points; no turn markers are made here.
		GeoPoint destPoint = mPrefsValues.getDestPoint();
		if (destPoint != null) {
			((ItemizedIconMapNavigateOverlay)iconOverlay).createDestinationItem(destPoint);
		}
		
		GeoPoint startPoint = mPrefsValues.getStartPoint();
		if (startPoint != null) {
			((ItemizedIconMapNavigateOverlay)iconOverlay).createStartLocationItem(startPoint);
		}
		if (Globals.getInstance().getManOverBoardLocation() != null) {
			GeoPoint manOverBoardPoint = new GeoPoint(Globals.getInstance().getManOverBoardLocation());
			if (manOverBoardPoint != null) {
				((ItemizedIconMapNavigateOverlay)iconOverlay).createManOverBoardLocationItem(manOverBoardPoint);
			}
		}
		if (Globals.getInstance().getFixedLocationAlarmLocation() != null) {
			GeoPoint fixedLocationAlarmPoint = new GeoPoint(Globals.getInstance().getFixedLocationAlarmLocation());
			if (fixedLocationAlarmPoint != null) {
				((ItemizedIconMapNavigateOverlay)iconOverlay).createFixedLocationAlarmLocationItem(fixedLocationAlarmPoint);
			}
		}
		
		mapView.getController().setCenter(new GeoPoint(Globals.getInstance().getLastKnownLocation()));
		// Following and my-location are turned back on, as in onStartActivity.
		enableFollowLocation();
		enableMyLocation();
		mapView.invalidate();
	}
}
