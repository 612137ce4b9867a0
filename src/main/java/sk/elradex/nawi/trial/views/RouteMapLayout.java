/*
 * Map screen that shows a planned route, an optional alternative route and the recorded GPS trip
 * over an osmdroid map, with buttons to step between route points and to recenter. Construction
 * runs initLayout, which builds the base map and two hidden button columns. refreshOverlays then
 * rebuilds every overlay and fills pointMap with the route's start, turns and destination. The
 * next and previous buttons move pointMapIndex through those keys and animate to the chosen point,
 * and their enabled states follow the index bounds. If layout setup throws, a crash message is
 * stored and the user map file preferences are cleared.
 */
package sk.elradex.nawi.trial.views;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;

import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.base.Trip;
import sk.elradex.nawi.trial.data.LocationData;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.utils.AlterPathOverlaysCreator;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.utils.GpsPathOverlaysCreator;
import sk.elradex.nawi.trial.utils.OptimalPathOverlaysCreator;
import sk.elradex.nawi.trial.views.overlays.MyLocationMapOverlay;

public class RouteMapLayout extends MapAbstractLayout {

	/**
	 * Holds the creator from the last prepareGpsPaths call that found a trip; null until then.
	 */
	GpsPathOverlaysCreator gpsPathOverlaysCreator;

	protected ImageButton mCenterMapButton;

	protected ImageButton mNextButton;

	protected ImageButton mPrevButton;

	/**
	 * Keys run from 1 to the number of route points in route order: start, each turn, then
	 * destination. Null until a route is passed to refreshOverlays.
	 */
	HashMap<Integer, GeoPoint> pointMap;

	/**
	 * 1-based key into pointMap of the point the step buttons last moved the map to.
	 */
	private int pointMapIndex = 1;

	/**
	 * Visibility that showPrevNextButtons applies to the step buttons; VISIBLE only while a route
	 * is loaded.
	 */
	private int prevNextBtnVisibility = View.INVISIBLE;

	/**
	 * Lets only the first location fix recenter the map; once cleared, later fixes do not move the
	 * map here.
	 */
	boolean isFirstFix = true;

	public RouteMapLayout(Context context) {
		super(context, Globals.getInstance().getArrowMapManager());
		try {
			initLayout();
		} catch (Exception e) {
			// The message is built before the clearing lines, since it reads the path and name
			// that they erase.
			mPrefsValues.setAppCrashMsg(getResources().getString(R.string.app_crash_msg,
					mPrefsValues.getUserMapsFilePath(), mPrefsValues.getUserMapsFileName()));
			mPrefsValues.setUserMapsFilePath(null);
			mPrefsValues.setUserMapsFileName(null);
		}
	}

	public RouteMapLayout(Context context, AttributeSet attrs) {
		super(context, Globals.getInstance().getArrowMapManager(), attrs);
		try {
			initLayout();
		} catch (Exception e) {
			// Same recovery as the one-argument constructor.
			mPrefsValues.setAppCrashMsg(getResources().getString(R.string.app_crash_msg,
					mPrefsValues.getUserMapsFilePath(), mPrefsValues.getUserMapsFileName()));
			mPrefsValues.setUserMapsFilePath(null);
			mPrefsValues.setUserMapsFileName(null);
		}
	}

	public RouteMapLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, Globals.getInstance().getArrowMapManager(), attrs, defStyle);
		try {
			initLayout();
		} catch (Exception e) {
			// Same recovery as the one-argument constructor.
			mPrefsValues.setAppCrashMsg(getResources().getString(R.string.app_crash_msg,
					mPrefsValues.getUserMapsFilePath(), mPrefsValues.getUserMapsFileName()));
			mPrefsValues.setUserMapsFilePath(null);
			mPrefsValues.setUserMapsFileName(null);
		}
	}

	public void onStartActivity() {
		enableMyLocation();
	}

	public void onStopActivity() {
	}

	/**
	 * onStopActivity is empty, so the base stop, location shutdown and base destroy all run here,
	 * in this order, when the activity is destroyed.
	 */
	public void onDestroyActivity() {
		super.onStopActivity();
		disableMyLocation();
		super.onDestroyActivity();
	}

	public void onUpdatePreferences(boolean createPaths) {
		prepareScaleBarOverlay();
		// With createPaths false, preparePaths gets null and only clears the old paths. Otherwise
		// the optimal route of the newest app state is drawn again with the new preferences.
		preparePaths(createPaths ? Globals.getInstance().getAppStateList().getLast().getOptimalRouteData() : null, true);
		mapView.invalidate();
	}

	@Override
	public void onLocationChanged() {
		super.onLocationChanged();
		if (isFirstFix) {
			mapView.getController().animateTo(getMyLocationPoint());
			isFirstFix = false;
		}
	}

	public void animateTo(Location loc) {
		mapView.getController().animateTo(new GeoPoint(loc));
	}

	@Override
	public void initLayout() throws Exception {
		// Set before the base setup runs. The center-location button reads it and resumes
		// following only when it is true.
		followLocationOnCenter = false;
		super.initLayout();

		// RIGHT CENTER
		addView(prepareLinearLayoutBtnView());
		// Step buttons stay hidden until refreshOverlays receives a route.
		mNextButton.setVisibility(View.INVISIBLE);
		mPrevButton.setVisibility(View.INVISIBLE);

		// RIGHT TOP
		addView(prepareLinearLayoutCenterBtnView());
		// Center buttons stay hidden until showCenterButton is called.
		mCenterLocationButton.setVisibility(View.INVISIBLE);
		mCenterMapButton.setVisibility(View.INVISIBLE);

	}

	private void preparePaths(RouteData optimalRouteData, boolean normalPaths) {
		if (normalPaths) {
			// Clearing comes first, so a call with null route data acts as a pure clear.
			clearPaths();
		}
		if (optimalRouteData != null) {
			ArrayList<PathOverlay> pathOverlayAL = new OptimalPathOverlaysCreator(getContext(), mPrefsValues,
					paintStrokeWidth, optimalRouteData).create();
			for (PathOverlay pathOverlay : pathOverlayAL) {
				mapView.getOverlays().add(pathOverlay);
			}
			// Also recorded in myPathOverlays, alongside the map's own overlay list.
			myPathOverlays.addAll(pathOverlayAL);
		}
	}

	private void prepareAlterPaths(RouteData alterRoute) {
		if (alterRoute != null) {
			ArrayList<PathOverlay> pathOverlayAL = new AlterPathOverlaysCreator(getContext(), mPrefsValues,
					paintStrokeWidth, alterRoute).create();
			for (PathOverlay pathOverlay : pathOverlayAL) {
				mapView.getOverlays().add(pathOverlay);
			}
			myPathOverlays.addAll(pathOverlayAL);
		}
	}

	/**
	 * Metóda vloží gps cestu z trip do mapy
	 */
	private void prepareGpsPaths() {
		Trip trip = Globals.getInstance().getTrip();
		// Without a trip no GPS path is drawn, and gpsPathOverlaysCreator keeps its earlier value.
		if (trip != null) {
			gpsPathOverlaysCreator = new GpsPathOverlaysCreator(getContext(), mPrefsValues, paintStrokeWidth, trip,
					false);
			PathOverlay pathOverlay = gpsPathOverlaysCreator.create();
			mapView.getOverlays().add(pathOverlay);
			myPathOverlays.add(pathOverlay);
		}
	}

	// RIGHT CENTER
	private LinearLayout prepareLinearLayoutBtnView() {
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		linearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		linearLayoutParams.setMargins(0, 0, 10, 0);
		linearLayout.setLayoutParams(linearLayoutParams);

		linearLayout.addView(prepareNextBtnView());
		linearLayout.addView(preparePreviousBtnView());
		return linearLayout;
	}

	// NEXT BUTTON

	private ImageButton prepareNextBtnView() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mNextButton = (ImageButton) layoutInflater.inflate(R.layout.light_button, null);
		mNextButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Next is disabled once the index reaches pointMap.size(), so the enabled state is
				// what bounds this increment.
				pointMapIndex++;
				mapView.getController().animateTo(pointMap.get(pointMapIndex));
				// Both states are recomputed after every move. With 4 points, reaching index 4
				// disables Next and enables Prev.
				mNextButton.setEnabled(isNextButtonEnabled());
				mPrevButton.setEnabled(isPrevButtonEnabled());
			}
		});
		mNextButton.setImageResource(R.drawable.ic_navigation_collapse);
		return mNextButton;
	}

	// PREVIOUS BUTTON
	private ImageButton preparePreviousBtnView() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mPrevButton = (ImageButton) layoutInflater.inflate(R.layout.light_button, null);
		mPrevButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prev is disabled at index 1, so the index does not go below the first key.
				pointMapIndex--;
				mapView.getController().animateTo(pointMap.get(pointMapIndex));
				mNextButton.setEnabled(isNextButtonEnabled());
				mPrevButton.setEnabled(isPrevButtonEnabled());
			}
		});
		mPrevButton.setImageResource(R.drawable.ic_navigation_expand);
		return mPrevButton;
	}

	// RIGHT TOP
	@Override
	protected ImageButton prepareCenterLocationBtnView() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mCenterLocationButton = (ImageButton) layoutInflater.inflate(R.layout.light_button, null);
		mCenterLocationButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mapView.getController().animateTo(getMyLocationPoint());
				// initLayout sets this to false, so this button recenters without resuming
				// following unless the flag is changed later.
				if (followLocationOnCenter) {
					myLocationOverlay.enableFollowLocation();
				}
				hideCenterButtons();
			}
		});
		mCenterLocationButton.setImageResource(R.drawable.ic_device_access_location_found);
		return mCenterLocationButton;
	}

	private LinearLayout prepareLinearLayoutCenterBtnView() {
		LinearLayout linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);

		RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		linearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		linearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		linearLayoutParams.setMargins(0, 10, 10, 0);
		linearLayout.setLayoutParams(linearLayoutParams);

		linearLayout.addView(prepareCenterLocationBtnView());
		linearLayout.addView(prepareCenterMapBtnView());
		return linearLayout;
	}

	// CENTER MAP BUTTON
	private ImageButton prepareCenterMapBtnView() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mCenterMapButton = (ImageButton) layoutInflater.inflate(R.layout.light_button, null);
		mCenterMapButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map center comes from preferences. When it is null the map stays put, but
				// the buttons still hide.
				GeoPoint point = CommonUtils.getMapCenterPoint(mPrefsValues);
				if (point != null) {
					mapView.getController().animateTo(point);
					// Following is turned off so location updates do not pull the view back from
					// the chosen center.
					myLocationOverlay.disableFollowLocation();
				}
				hideCenterButtons();
			}
		});
		mCenterMapButton.setImageResource(R.drawable.ic_social_public);
		return mCenterMapButton;
	}

	public void refreshOverlays() {
		refreshOverlays(null);
	}

	public void refreshOverlays(ItemizedIconOverlay<OverlayItem> itemizedIconOverlay) {
		// With both routes null, the step buttons are hidden and only the trip path, the icons and
		// the base overlays remain.
		refreshOverlays(itemizedIconOverlay, null, null);

	}

	public void refreshOverlays(ItemizedIconOverlay<OverlayItem> itemizedIconOverlay, RouteData routeData,
			RouteData alterRouteData) {
		if (routeData != null) {
			pointMap = new LinkedHashMap<Integer, GeoPoint>();
			int counter = 0;
			// Keys start at 1. With two turns the map holds 1 for the start, 2 and 3 for the turns
			// and 4 for the destination.
			pointMap.put(++counter, new GeoPoint(routeData.getStartLocationData().getLocation()));
			for (LocationData turnLocData : routeData.getTurnLocationList()) {
				pointMap.put(++counter, new GeoPoint(turnLocData.getLocation()));
			}
			pointMap.put(++counter, new GeoPoint(routeData.getDestinationLocationData().getLocation()));

			// Each new route restarts at its start point.
			pointMapIndex = 1;
			prevNextBtnVisibility = View.VISIBLE;
			showPrevNextButtons();
		} else {
			prevNextBtnVisibility = View.INVISIBLE;
			hidePrevNextButtons();
		}

		// Everything is removed and added back in draw order: paths first, then icons, then the
		// location, scale bar and compass overlays on top.
		mapView.getOverlays().clear();
		preparePaths(routeData, true);
		prepareAlterPaths(alterRouteData);
		prepareGpsPaths();

		// Stored even when null, so getIconOverlay reflects the latest call.
		iconOverlay = itemizedIconOverlay;
		if (itemizedIconOverlay != null) {
			mapView.getOverlays().add(itemizedIconOverlay);
		}
		mapView.getOverlays().add(prepareLocationOverlay());
		mapView.getOverlays().add(prepareScaleBarOverlay());
		mapView.getOverlays().add(prepareCompassOverlay());
	}

	public ItemizedIconOverlay<OverlayItem> getIconOverlay() {
		return iconOverlay;
	}

	public void disableMyLocation2() {
		myLocationOverlay.disableMyLocation2();
	}

	@Override
	public void showCenterButton() {
		// The null checks cover initLayout throwing before the buttons were created.
		if (mCenterLocationButton != null) {
			mCenterLocationButton.bringToFront();
			mCenterLocationButton.setVisibility(View.VISIBLE);
		}
		if (mCenterMapButton != null) {
			mCenterMapButton.bringToFront();
			mCenterMapButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void hideCenterButtons() {
		if (mCenterLocationButton != null) {
			mCenterLocationButton.setVisibility(View.INVISIBLE);
		}
		if (mCenterMapButton != null) {
			mCenterMapButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Applies the route-dependent visibility and recomputes the enabled states from the current
	 * index.
	 */
	private void showPrevNextButtons() {
		mNextButton.bringToFront();
		mNextButton.setVisibility(prevNextBtnVisibility);
		mNextButton.setEnabled(isNextButtonEnabled());

		mPrevButton.bringToFront();
		mPrevButton.setVisibility(prevNextBtnVisibility);
		mPrevButton.setEnabled(isPrevButtonEnabled());
	}

	private void hidePrevNextButtons() {
		mNextButton.setVisibility(View.INVISIBLE);
		mPrevButton.setVisibility(View.INVISIBLE);
	}

	private boolean isNextButtonEnabled() {
		// With 4 points, index 3 gives true and index 4 gives false.
		return pointMap != null && pointMapIndex < pointMap.size();
	}

	private boolean isPrevButtonEnabled() {
		// Index 1, the start point, gives false; any later key gives true.
		return pointMap != null && pointMapIndex > 1;
	}

	public MyLocationMapOverlay getMyLocationOverlay() {
		return myLocationOverlay;
	}
}
