package sk.elradex.nawi.trial.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;

import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;

import sk.elradex.mbtilesmap.R;
import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.base.Trip;
import sk.elradex.nawi.trial.data.AppStateList;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.data.SailData;
import sk.elradex.nawi.trial.views.ArrowMapManager;
import sk.elradex.nawi.trial.views.FixedPositionAlarmMapManager;

/**
 * This class is global manager for all app.<br>
 * Note that global manager is NOT very best practice for executing functions and sharing common data, but is one way how to share common data
 * across the app very easily.
 */
public class Globals {
		
	/**
	 * true to enable trial version
	 */
	public static final boolean TRIAL_VERSION = true; //true to enable trial version
	/**
	 * 60*60 = 3600 seconds, which is one hour.
	 */
	public static final int 	TRIAL_VERSION_CHECK_PERIOD = 60*60; //trial version check period in seconds

	public static final boolean DEBUG_MODE = false; //true to enable debug...
	public static final String APP_SERVER_URL = "http://www.nawi-server.example/android/nawi/gcm.php?shareRegId=true";

	public static final String GOOGLE_PROJ_ID = "YOUR_GOOGLE_PROJECT_ID";
	public final static String MSG_KEY = "m";
	
	private static Globals instance; //instance of singleton class
	private MySharedPrefs mySharedPrefs; //shared prefs, that store string data
	private PolarDiagram polarDiagram;
	private AppStateList appStateList;
	private Context applicationContext; //application context
	private LocationManager locMan; //location manager
	private LocationProvider networkProv; //network provider
	private Location networkLocation;
	private Location gpsLocation; //location that is return by gps listener
	private GpsMyLocationProvider gpsLocationProvider;
	private Location tutorialLocation; //location that is used in tutorials to simulate current position	
	private Location fixedLocationAlarmLocation; //location that is used by fixed location alarm
	private PrefsValues mPrefsValues;
	private SailData optimalSailData;
	private SailData alterSailData;
	private RouteData optimalRouteData;
	private RouteData alterRouteData;
	private RouteData tempAlterRouteData; //temporary alter route data
	private Location manOverBoardLocation; //location that is used by man over board dialog
	private ArrowMapManager mArrowMapManager; //recorded route arrow manager
	private FixedPositionAlarmMapManager mFixedPositionAlarmMapManager; //fixed position alarm manager
	private LicenseManager licenseManager;
	private Trip trip;
	
	/**
	 * Private, so the only instance comes from getInstance().
	 */
	private Globals(){
		
	}

	/**
	 * Use this method to get the instance of this class.
	 * @return instance of this class
	 */
	public static synchronized Globals getInstance() {
		// Synchronized, so concurrent first calls still create only one instance. The getters and
		// setters below are not synchronized.
		if (instance == null) {
			instance = new Globals();
		}
		return instance;
	}
	
	/**
	 * Get the applications context.
	 * @return context of this application
	 */
	public Context getApplicationContext() {
		return applicationContext;
	}
	/**
	 * Set application context in here.
	 * @param applicationContext Application context
	 */
	public void setApplicationContext(Context applicationContext) {
		// getMySharedPrefs reads this field on its first call, so set it before that.
		this.applicationContext = applicationContext;	}
	
	/**
	 * Returns {@link MySharedPrefs} object that store string data to one file, for more informations {@link MySharedPrefs} and {@link PrefsValues}.
	 * @return MySharedPrefs object
	 */
	public MySharedPrefs getMySharedPrefs() {
		if (mySharedPrefs == null) {
			// Needs setApplicationContext first, otherwise applicationContext is null and this
			// throws. The result is cached, so a later context change does not reopen the file.
			// The file name is the app_name string resource.
			mySharedPrefs = MySharedPrefs.getPrefs(applicationContext, applicationContext.getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
		}
		return mySharedPrefs;
	}

	public PrefsValues getPrefsValues() {
		return mPrefsValues;
	}

	public void setPrefsValues(PrefsValues prefsValues) {
		this.mPrefsValues = prefsValues;
	}

	public void setGpsLocationProvider(GpsMyLocationProvider gpsLocationProvider){
		this.gpsLocationProvider = gpsLocationProvider;
	}
	
	/**
	 * Get the GPS location provider.
	 * @return GpsMyLocationProvider object
	 */
	public GpsMyLocationProvider getGpsLocationProvider(){
		return gpsLocationProvider;
	}
	
	/**
	 * Set location manager to globals.
	 * @param locMan LocationManager object
	 */
	public void setLocationManager(LocationManager locMan) {
		this.locMan = locMan;
	}
	
	/**
	 * Get location manager with data of current GPS/Network location.
	 * @return LocationManager object
	 */
	public LocationManager getLocationManager(){
		return locMan;
	}
		
	/**
	 * Check, if location services (gps, network) are enabled in your device.
	 * @return true if gps or network services are enabled or no location manager is set, false otherwise
	 */
	public boolean isLocationServicesEnabled() {
		//use method of locationManager for this
		if (locMan == null || locMan.isProviderEnabled(LocationManager.GPS_PROVIDER) || locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
			return true;
		else
			return false;
	}
	
	/**
	 * Get the last know location (GPS or Network location)
	 * @return Location object which should never be null  
	 */
	public Location getLastKnownLocation(){
		// gps location is preferred, network location is the fallback
		// and if both are null, the location is set to lat=0 and lon=0
		
		networkLocation = null;
	 	// networkLocation was cleared just above. Without a manager, or with the network provider
	 	// disabled, only the GPS value can be returned.
	 	if (locMan != null) {
			if (networkProv == null) {
				if (locMan != null) {
					networkProv = locMan.getProvider(LocationManager.NETWORK_PROVIDER);
				}
			}
					
			// Read the cached network fix only while that provider is enabled. A disabled provider
			// leaves networkLocation null.
			if (locMan.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				networkLocation = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}	
		
		// There is no null check here. setGpsLocationProvider must have been called before the
		// first call, or this throws a NullPointerException.
		gpsLocation = gpsLocationProvider.getLastKnownLocation();
		
		//gps location
		if (gpsLocation == null && networkLocation == null){
			//gps and network locations is NULL - set current location to latitude=0 and longitude=0
			gpsLocation = new Location("");
			// Both sources are empty here, yet callers still get a non-null Location. A real fix
			// at exactly 0,0 looks the same as this fallback, and the gpsLocation field is
			// overwritten with it.
			gpsLocation.setLatitude(0);
			gpsLocation.setLongitude(0);
			return gpsLocation;
		} else if (gpsLocation == null) {
			return networkLocation;
		} else {
			// Reached whenever GPS has any fix. Timestamps are not compared, so an older GPS fix
			// beats a newer network one.
			return gpsLocation;
		}
	}
		
	/**
	 * Get location with default coordinates for tutorials that simulate user' current location.<br>
	 * Default coords are lon = 15.11423, lat = 43.96493.
	 * @return Location object with default coordinations
	 */
	public Location getTutorialLocation(){
		// Built once, and the same object is returned each time. A caller that changes it changes
		// every later tutorial location.
		if (tutorialLocation == null) {
			tutorialLocation = new Location("");
			tutorialLocation.setLatitude(43.96493);
			tutorialLocation.setLongitude(15.11423);
		}
		return tutorialLocation;
	}

	/**
	 * Get the optimal SailData
	 * @return SailData object
	 */
	public SailData getOptimalSailData() {
		return optimalSailData;
	}

	/**
	 * Set the optimal SailData
	 * @param optimalSailData SailData object
	 */
	public void setOptimalSailData(SailData optimalSailData) {
		this.optimalSailData = optimalSailData;
	}

	/**
	 * Get the alter SailData
	 * @return SailData object
	 */
	public SailData getAlterSailData() {
		return alterSailData;
	}

	/**
	 * Set the alter SailData
	 * @param alterSailData SailData object
	 */
	public void setAlterSailData(SailData alterSailData) {
		this.alterSailData = alterSailData;
	}
	
	public RouteData getOptimalRouteData() {
		return optimalRouteData;
	}

	public void setOptimalRouteData(RouteData routeData) {
		this.optimalRouteData = routeData;
	}

	
	public RouteData getAlterRouteData() {
		return alterRouteData;
	}

	public void setAlterRouteData(RouteData alterRouteData) {
		this.alterRouteData = alterRouteData;
	}

	public RouteData getTempAlterRouteData() {
		return tempAlterRouteData;
	}

	public void setTempAlterRouteData(RouteData tempAlterRouteData) {
		this.tempAlterRouteData = tempAlterRouteData;
	}

	public Location getManOverBoardLocation() {
		return manOverBoardLocation;
	}

	public void setManOverBoardLocation(Location manOverBoardLocation) {
		this.manOverBoardLocation = manOverBoardLocation;
	}
		
	/**
	 * Get last known fixed location alarm location. 
	 * @return Location object that is used by fixed location alarm
	 */
	public Location getFixedLocationAlarmLocation() {
		return fixedLocationAlarmLocation;
	}

	/**
	 * Set the new fixed location alarm location.
	 * @param fixedLocationAlarmLocation Location object that is used by fixed location alarm
	 */
	public void setFixedLocationAlarmLocation(Location fixedLocationAlarmLocation) {
		this.fixedLocationAlarmLocation = fixedLocationAlarmLocation;
	}

	/**
	 * Get the instance of AppStateList class, created on first use. 
	 * @return AppStateList object
	 */
	public AppStateList getAppStateList() {
		// Created on first use and shared afterwards. Nothing here ever resets it.
		if (appStateList == null) {
			appStateList = new AppStateList();
		}
		return appStateList;
	}

	public PolarDiagram getPolarDiagram() throws Exception {
		// Cached only after getInstance() returns. If it throws, the field stays null and the next
		// call tries again.
		if (polarDiagram == null) {
			polarDiagram = PolarDiagram.getInstance();
		}
		return polarDiagram;
	}
	
	public void initPolarDiagram() throws Exception {
		// initDiagram runs on every call. Only the diagram object is shared.
		getPolarDiagram().initDiagram();	
	}

	public ArrowMapManager getArrowMapManager() {
		return mArrowMapManager;
	}
	
	public void setArrowMapManager(ArrowMapManager arrowMapManager) {
		this.mArrowMapManager = arrowMapManager;
	}
	
	public FixedPositionAlarmMapManager getFixedPositionAlarmMapManager() {
		return mFixedPositionAlarmMapManager;
	}
	
	public void setFixedPositionAlarmMapManager(FixedPositionAlarmMapManager fixedPositionAlarmMapManager) {
		this.mFixedPositionAlarmMapManager = fixedPositionAlarmMapManager;
	}
	
	public LicenseManager getLicenseManager(Context context) {
		// Created with the first caller's context. Later calls swap in their own context, so the
		// shared manager always holds the most recent one.
		if (licenseManager == null) {
			licenseManager = new LicenseManager(context);
		} else {
			licenseManager.setContext(context);
		}
		
		return licenseManager;
	}
	
	/**
	 * Passing null makes the next getLicenseManager call build a fresh manager.
	 */
	public void setLicenseManager(LicenseManager licenseManager) {
		this.licenseManager = licenseManager;
	}
	
	public Trip getTrip() {
		return trip;
	}

	public void setTrip(Trip trip) {
		this.trip = trip;
	}
}
