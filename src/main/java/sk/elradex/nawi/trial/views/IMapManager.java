package sk.elradex.nawi.trial.views;

import android.location.Location;

import sk.elradex.nawi.trial.data.LocationData;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;

/**
 * Interface for MapManager classes.
 */
public interface IMapManager {

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	
	/**
	 * @return current location
	 */
	Location getCurrentLocation();

	/**
	 * Gets the view orientation in degrees.
	 * 
	 * @return the view orientation in degrees.
	 */
	int getDisplayedOrientation();

	/**
	 * Gets the current location bearing to a geographic target (dest. point)
	 * from the user's location.
	 * 
	 * @return the current location bearing (azimuth) to a geographic target
	 *         (dest. point).
	 */
	float getCurrentLocationBearing();

	/**
	 * Gets the bearing to target location.
	 * 
	 * @return bearing to target location.
	 */
	float getBearingToTargetLoc();
	
	/**
	 * Gets if the next target is to the left or to the right.
	 * 
	 * @return if the next target is to the Left - TRUE or Right - FALSE.
	 */
	Boolean isNextTargetToLeft();

	/**
	 * Updates the data values from Prefs.
	 */
	void updateValuesFromPrefs();
	
	/**
	 * @return current field strength
	 */
	float getTeslaGeoField();
	/**
	 * Returns a double, while getTeslaGeoField returns a float. This interface fixes no unit for
	 * either.
	 */
	double getTeslaXYZ();
	
	/**
	 * An integer strength. The interface sets no range, so its scale is up to each implementation.
	 */
	int getMagneticFieldStrength();

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * Registers the arrow view, so that its update method can be called.
	 * 
	 * @param aArrowView
	 *            view containing arrow and compass
	 */
	public void registerArrowView(ICompassCircleView aArrowView);

	/**
	 * Registers the given overlay listener into the listener list.
	 * 
	 * @param iOSMapOverlayListener
	 *            iOSMapOverlayListener to be registered.
	 */
	public void registerOverlayListener(IOSMapOverlayListener iOSMapOverlayListener);	
	
	/**
	 * Unregisters the given overlay listener from the listener list.
	 * 
	 * @param iOSMapOverlayListener
	 *            iOSMapOverlayListener to be unregistered.
	 */
	public void unregisterOverlayListener(IOSMapOverlayListener iOSMapOverlayListener);

	/**
	 * Initialises the data.
	 */
	public void initValues();
	
	/**
	 * <code>onLocationChanged</code> for updating the UI with a fetched location.
	 * 
	 * @param location - fetched location point
	 */
	public void onLocationChanged(Location location);
	
	/**
	 * Called when the activity starts.
	 */
	public void onStartActivity();
	
	/**
	 * Destroys activity.
	 */
	public void onDestroyActivity();
	
	/**
	 * Called when the activity stops.
	 */
	public void onStopActivity();

	/**
	 * @param newTargetLoc
	 * @param playMessage 
	 */
	void doOnRecalculate(LocationData newTargetLoc, boolean playMessage);

	/**
	 * FixedLocationAlarmMapLayout has methods of the same name that forward to its manager, so
	 * these are reached from the view.
	 */
	void startMediaPlayerBeep();
	/**
	 * Counterpart of startMediaPlayerBeep. The interface does not require a prior start before a
	 * stop.
	 */
	public void stopMediaPlayerBeep();

}
