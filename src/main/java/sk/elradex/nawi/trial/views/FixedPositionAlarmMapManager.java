/*
 * Turns compass-sensor or GPS readings into a smoothed heading and, on a handler loop, checks
 * whether the device has moved beyond a warning distance from a fixed alarm location.
 * onStartActivity registers the sensors and starts PeriodicDisplayUpdate; onLocationChanged stores
 * each fix, the bearing to the fixed location and the time of the last accurate fix. Each tick
 * chooses GPS bearing or sensor heading from speed and fix stability, sends signal-found and
 * signal-lost events, and runs the distance check, which fires once and then disarms.
 * OrientListener, PeriodicDisplayUpdate and getOrientation share one smoothing window, and every
 * stability check moves the shared GPS accuracy threshold. onStopActivity saves the location,
 * stops the loop, drops the sensors and releases the beep player.
 */
package sk.elradex.nawi.trial.views;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.data.LocationData;
import sk.elradex.nawi.trial.data.ToastTypeEnum;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;

public class FixedPositionAlarmMapManager implements IMapManager {

	private SensorManager mSensorManager;
	private Sensor mOrientSensor;
	private Sensor mAccellSensor;
	private Sensor mMagnetFieldSensor;
	
	/**
	 * Last smoothed heading stored by turnCompassArrow; getDisplayedOrientation reads it.
	 */
	private float orientation = 0.0f;
	
	private PrefsValues mPrefsValues;
	private Context context;
	private Handler mHandler;
	private PeriodicDisplayUpdate mPeriodicUpdate;
	
	int counter = 0;
	/**
	 * Warning distance in meters, taken from preferences by updateValuesFromPrefs in the
	 * constructor, so the value 50 is replaced before any use.
	 */
	private int minTolerancia = 50;
	private int maxTolerancia = 100;
	/**
	 * Lower and upper bounds for mGpsAccuracy, set to the preference value and twice that value.
	 */
	private int mMinGpsAccuracy;
	private int mMaxGpsAccuracy;
	
	private Location mCurrentLocation;
	/**
	 * Raw heading in degrees, from the orientation sensor, accelerometer plus magnetometer, or the
	 * GPS bearing.
	 */
	private float mOrientation = 0f;
	private float mOrientationAvg = 0f;
	private float[] mGravity = new float[3];
	private float[] mMagnetic = new float[3];
	private float[] mValues = new float[3];
	private float mCurrentLocationBearing = 0f;
	private float mBearingToTargetLoc = 0f;
	
	private boolean mDebugUseOrientationSensor = false;
    private boolean mDebugUseAverageOrientation = true;
    private boolean mDebugIsShowTrueNorth = false;
    private int mDebugMagnetValuesCache = 0;
    /**
     * Accuracy threshold in meters that a fix must beat to count as stable; isStableGpsFix moves
     * it by one between mMinGpsAccuracy and mMaxGpsAccuracy.
     */
    private int mGpsAccuracy;
    private boolean mIsDebugGpsRecalcRoute = true;
    private boolean mIsPlaySounds = true;
    private Boolean mIsNextTargetToLeft = null;
    private Boolean mIsIndicatorToLeft = null;
    private boolean mIsInTurnLocArea = false;
    
	/**
	 * Wall-clock time of the last fix whose accuracy was under 100 m.
	 */
	private long mLastLocTS;
	private long timestamp;
	
	private OrientationTypeEnum orientationTypeEnum;
	private ArrayList<LocationData> targetLocDataQueue;
	private GeomagneticField mGeoField;
	
	/***
	 * is played when destination is reached
	 */
	private boolean playDestSound = true;
	
	/***
	 * Is played before destination is reached
	 */
	private boolean playDestApprSound = true;
	
	/***
	 * Is played before turn is reached
	 */
	private boolean playTurnApprSound = true;
	
	private boolean startTurnAlarm = false;
	private int startTurnCounter = 0;
	
	private boolean playSignalFoundSound = false;
	private boolean playSignalLostSound = false;
	
	private float distanceToTargetLoc = 0;
	
	private static final int CHECK_TARGET_LOC_TIME_LIMIT = 50;
	
	/**
	 * True when startMediaPlayerBeep may create a new player; stopMediaPlayerBeep or the error
	 * listener sets it back to true.
	 */
	private boolean mediaPlayerBeepToken = true;
	/**
	 * Static, so one beep player is shared by all instances of this class.
	 */
	private static MediaPlayer mediaPlayerBeep;
	private MediaPlayer mediaPlayer;
	/**
	 * Keeps onLocationChangedLogic from re-entering while a check is running.
	 */
	private boolean checkTargetLocToken = true;
	private int currentTrack = 0;
	/**
	 * True while the heading comes from the GPS bearing and the sensor listener is unregistered.
	 */
	private boolean isUseGpsOrientation = false;
	private OrientListener mOrientListener;
	/**
	 * Age in ms of the last accurate fix, as measured by the most recent stability check.
	 */
	private long mPreviousLocTime = 0L;
	private Set<IOSMapOverlayListener> mOverlayListeners;
	
	private Location mFixedLocation;
	private boolean checkFixedLocation = false;

	/**
	 * In sleep mode the loop runs ten times slower and updates listeners only on every twelfth
	 * tick.
	 */
	private boolean isSleepMode = false;

	private Display mDisplay;
	
	public FixedPositionAlarmMapManager(Context context,
			PrefsValues prefsValues) {
		this.context = context;
		this.mPrefsValues = prefsValues;
		// mCurrentLocation is still null here, so the bearing to the fixed location is not
		// computed yet.
		updateValuesFromPrefs();
		
		mHandler = new Handler();
		// Sixteen floats hold a 4x4 matrix, which SensorManager.getRotationMatrix accepts as well
		// as a 3x3 one.
		rotationMatrix = new float[16];
		mDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		targetLocDataQueue = new ArrayList<LocationData>();
		orientationTypeEnum = getDefaultOrientationTypeEnum();
		mOverlayListeners = new HashSet<IOSMapOverlayListener>();
	}
	
	public OrientationTypeEnum getOrientationTypeEnum() {
		return orientationTypeEnum;
	}

	public void setOrientationTypeEnum(OrientationTypeEnum orientationTypeEnum) {
		this.orientationTypeEnum = orientationTypeEnum;
	}

	public OrientationTypeEnum getDefaultOrientationTypeEnum() {
		return OrientationTypeEnum.GPS_AND_SENSOR;
	}

	/**
	 * Gets the sensor manager on first use and builds the listener once; building it also resets
	 * the smoothing window to mDebugMagnetValuesCache samples. Registers either the orientation
	 * sensor alone or the accelerometer and magnetometer. Called by onStartActivity and when the
	 * loop switches back from GPS heading, where the listener kept by onPauseSensors is reused
	 * without a reset.
	 */
	private void onStartSensors() {
        if (mSensorManager == null) {
            mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
        }

        if (mSensorManager != null) {
        	if (mOrientListener == null) {
        		mOrientListener = new OrientListener(mDebugMagnetValuesCache);
        	}
        	
        	if (mDebugUseOrientationSensor) {
        		if (mOrientSensor == null) {
        			mOrientSensor = mSensorManager.getDefaultSensor(
        				Sensor.TYPE_ORIENTATION);
        		}
        		if (mOrientSensor != null) {
        			mSensorManager.registerListener(
        				mOrientListener,
        				mOrientSensor,
        				SensorManager.SENSOR_DELAY_NORMAL);
        		}
        		// The magnetometer is not registered in this mode, so the last magnitude is
        		// cleared and getMagneticFieldStrength reports 0.
        		teslaXYZ = 0;
        	} else {
        		if (mAccellSensor == null) {
        			mAccellSensor = mSensorManager.getDefaultSensor(
        				Sensor.TYPE_ACCELEROMETER);
        		}
        		if (mAccellSensor != null) {
        			mSensorManager.registerListener(
        				mOrientListener,
        				mAccellSensor,
        				SensorManager.SENSOR_DELAY_NORMAL);
        		}
	            if (mMagnetFieldSensor == null) {
	                mMagnetFieldSensor = mSensorManager.getDefaultSensor(
	                	Sensor.TYPE_MAGNETIC_FIELD);
	            }
	            if (mMagnetFieldSensor != null) {
	                mSensorManager.registerListener(
	                	mOrientListener,
	                	mMagnetFieldSensor,
	                	SensorManager.SENSOR_DELAY_NORMAL);
	            }
        	}
        }
	}
	
	/**
	 * Drops the manager, sensors and listener, so the next start queries the sensors again and
	 * builds a new listener with an empty window.
	 */
	private void onStopSensors() {
        if (mSensorManager != null) {
        	if (mOrientListener != null) {
        		mSensorManager.unregisterListener(mOrientListener);
        		mOrientListener = null;
        	}
        	mOrientSensor = null;
        	mAccellSensor = null;
        	mMagnetFieldSensor = null;
        	mSensorManager = null;
        }
	}
	
	/**
	 * Unregisters the listener but keeps it and the sensors, so onStartSensors can register them
	 * again when GPS heading is given up.
	 */
	private void onPauseSensors() {
        if (mSensorManager != null) {
        	if (mOrientListener != null) {
        		mSensorManager.unregisterListener(mOrientListener);
        	}
        }
	}
	
	@Override
	public void onStartActivity() {
		onStartSensors();
		startPeriodicUpdate();
	}

	@Override
	public void onStopActivity() {
		// The location is saved before the updates and sensors stop.
		mPrefsValues.setCurrentLocation(mCurrentLocation);
        stopPeriodicUpdate();
        onStopSensors();
        stopMediaPlayerBeep();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		mCurrentLocation = location;
		// The geomagnetic model is built from the first fix only, at the current time; it supplies
		// the declination and the expected field strength.
		if (mGeoField == null) {
	    	mGeoField = new GeomagneticField(
	    		(float)location.getLatitude(),
	    		(float)location.getLongitude(),
	    		(float)location.getAltitude(),
	    		System.currentTimeMillis());
	    }
		mCurrentLocationBearing = location.getBearing();
		if (mFixedLocation != null) {
			mBearingToTargetLoc = location.bearingTo(mFixedLocation);
		} else {
			mBearingToTargetLoc = 0f;
		}
		// Only fixes more accurate than 100 m refresh the timestamp, so a run of poor fixes ages
		// out and isStableGpsFixLogic treats the fix as unstable once it is more than 20 s old.
		if (mCurrentLocation != null && mCurrentLocation.getAccuracy() < 100) {
			mLastLocTS = System.currentTimeMillis();
		}
	}
	
	
	/**
	 * Both signal flags start false, so the next tick only arms one of them and sends no signal
	 * event.
	 */
	@Override
	public void initValues() {
		mCurrentLocation = null;
		playDestSound = true;
		playDestApprSound = true;
		playSignalFoundSound = false;
		playSignalLostSound = false;
		initTurnValues();
	}
	
	public void initTurnValues() {
		playTurnApprSound = true;
		mIsNextTargetToLeft = null;
		mIsInTurnLocArea = false;
		targetLocDataQueue = new ArrayList<LocationData>();
	}
	
	@Override
	public void updateValuesFromPrefs() {
		// The threshold restarts at its minimum; unstable checks can then raise it to twice the
		// preference value.
		this.mGpsAccuracy = mPrefsValues.getGpsAccuracy();
		this.mMinGpsAccuracy = mPrefsValues.getGpsAccuracy(); 
		this.mMaxGpsAccuracy = mMinGpsAccuracy * 2; 
		this.mDebugUseOrientationSensor = mPrefsValues.useOrientationSensor();
		this.mDebugUseAverageOrientation = mPrefsValues.isDebugUseAverageOrientation();
		this.mDebugIsShowTrueNorth = mPrefsValues.isShowTrueNorth();
		this.mDebugMagnetValuesCache = mPrefsValues.getDebugMagnetValuesCache();
		this.mIsDebugGpsRecalcRoute = mPrefsValues.isDebugGpsRecalcRoute();
		// The preference is used directly when metric units are on; otherwise it goes through
		// CommonUtils.convertFeetToMeters and is rounded, so minTolerancia can be compared with
		// Location.distanceTo.
		if (mPrefsValues.useMetricUnits()) {
			minTolerancia = mPrefsValues.getAlarmWarningDistance();
		} else {
			minTolerancia = Math.round(CommonUtils.convertFeetToMeters(mPrefsValues.getAlarmWarningDistance()));
		}
		maxTolerancia = minTolerancia * 2;
		this.mIsPlaySounds = mPrefsValues.isPlaySound();
		// A null fixed location disables the distance check; a non-null one re-arms it after it
		// has fired.
		mFixedLocation = Globals.getInstance().getFixedLocationAlarmLocation();
		setCheckFixedLocation(mFixedLocation != null);
		
		if (mCurrentLocation != null) {
			if (mFixedLocation != null) {
				mBearingToTargetLoc = mCurrentLocation.bearingTo(mFixedLocation);
			} else {
				mBearingToTargetLoc = 0f;
			}
		}
	}
	
	/**
	 * GPS heading is chosen only when the type is not SENSOR, the speed is above 1 m/s and the fix
	 * is stable. The stability call moves mGpsAccuracy, so calling this method has side effects.
	 */
	public boolean useGpsOrientation() {
		boolean useGps = false;
		switch (orientationTypeEnum) {
			case SENSOR:
				break;
			default: {
				if (mCurrentLocation != null && mCurrentLocation.getSpeed() > 1) {
					if (isStableGpsFix()) {
						useGps = true;
					}
				}
			}
		}
		return useGps;
	}
	
	/***
	 * Check whether the current GPS fix is stable.
	 * A stable fix tightens the accuracy threshold, an unstable one loosens it.
	 */
	private boolean isStableGpsFix() {
		// Each call moves the threshold by one meter. Example: preference 20 gives bounds 20 and
		// 40; after five unstable calls the threshold is 25, so a 24 m fix then counts as stable,
		// and each stable call walks it back toward 20. One loop tick can call this up to four
		// times.
		boolean stable = false;
		if (isStableGpsFixLogic()) {
			if (mGpsAccuracy > mMinGpsAccuracy) {
				mGpsAccuracy -= 1;
			}
			stable = true;
		} else {
			if (mGpsAccuracy < mMaxGpsAccuracy) {
				mGpsAccuracy += 1;
			}
		}
		
		return stable;
	}
	
	/**
	 * A fix is stable when the last accurate fix is at most 20 s old and the current accuracy is
	 * below mGpsAccuracy.
	 */
	private boolean isStableGpsFixLogic() {
		boolean stable = false;
		if (mCurrentLocation != null) {
			timestamp = System.currentTimeMillis();
			// Check if gps time is quite old and if the location 
			// does not have enough accuracy.
			if (mLastLocTS > 0L) {
				mPreviousLocTime = timestamp - mLastLocTS;
			}
			
			if (mPreviousLocTime <= 20000L 
					&& mCurrentLocation.getAccuracy() < mGpsAccuracy) {
				stable = true;
			}
		}
		
		return stable;
	}
	
	/***
	 * Get string with logging texts.
	 */
	public String logger() {
		return "Current location is " + (mCurrentLocation == null ? "NULL " : "OK ")
				+ " | "
				+ (mCurrentLocation == null 
						? "" : "Accuracy: " + String.valueOf(mCurrentLocation.getAccuracy()))
				+ " | useGps: " + isUseGpsOrientation + " curLocBearing: " + mCurrentLocationBearing
				+ (mCurrentLocation == null ? "" : " | curSpeed: " + mCurrentLocation.getSpeed());
	}
	
	/**
	 * Screen rotation in degrees, applied only to sensor heading; with GPS heading it is 0.
	 */
	private int getDisplayOrientation() {
		if (!isUseGpsOrientation) {
    		switch (mDisplay.getRotation()) {
	        case Surface.ROTATION_90: return 90;
	        case Surface.ROTATION_180: return 180;
	        case Surface.ROTATION_270: return 270;
	        default: return 0;
    		}
		}
		return 0;
	}
	

	public void setCheckFixedLocation(boolean checkFixedLocation) {
		this.checkFixedLocation = checkFixedLocation;
	}
	
	private boolean getCheckFixedLocation() {
		return checkFixedLocation;
	}

	/**
	 * When checking is armed, the fix is stable and the distance to the fixed location exceeds
	 * minTolerancia, this disarms the check and sends event 18 once. Example: with minTolerancia
	 * 50, a distance of 51 m fires the event and 49 m does not.
	 */
	private synchronized void onLocationChangedLogic() {
		if (checkTargetLocToken) {
			checkTargetLocToken = false;
			try {
				if (getCheckFixedLocation() && mCurrentLocation != null && mFixedLocation != null) {
					if (isStableGpsFix()) {
						if (mCurrentLocation.distanceTo(mFixedLocation) > minTolerancia) {
							setCheckFixedLocation(false);
							updateOverlayListeners(18);
						}
					}
				}
				
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Reopening the token in finally keeps later checks running after an exception.
				checkTargetLocToken = true;
			}
		}
	}
	
	/***
	 * Start playing sound.
	 */
	@Override
	public void startMediaPlayerBeep() {
		if (mIsPlaySounds && mediaPlayerBeepToken) {
			mediaPlayerBeepToken = false;
			try {
		        if (mediaPlayerBeep != null) {	        	
		        	mediaPlayerBeep.setLooping(false);
		        	mediaPlayerBeep.stop();
			        mediaPlayerBeep.release();
		        }
		        mediaPlayerBeep = MediaPlayer.create(context, R.raw.beep);
		        mediaPlayerBeep.setAudioStreamType(AudioManager.STREAM_MUSIC);
		        mediaPlayerBeep.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						CommonUtils.showToast(context, "Media Player Error WHAT:" + what + " EXTRA:" + extra, ToastTypeEnum.DEBUG);
	                    mp.stop();
	                    mp.release();
	                    mediaPlayerBeep = null;
	                    mediaPlayerBeepToken = true;
						return false;
					}
		        });
		        mediaPlayerBeep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
					}
				});
		        mediaPlayerBeep.setLooping(true);
		        mediaPlayerBeep.start();
			} catch(Exception ex) {	
				if (ex instanceof IllegalStateException) {
					CommonUtils.showToast(context, "Illegal state ex", ToastTypeEnum.DEBUG);
				}
				ex.printStackTrace();
			}
		}
	}
	
	/***
	 * Stop playing sound.
	 */
	@Override
	public void stopMediaPlayerBeep() {
		// With no player present this only reopens the token.
		if (mediaPlayerBeep != null) {
        	mediaPlayerBeep.setLooping(false);
        	mediaPlayerBeep.stop();
	        mediaPlayerBeep.release();
        }
        mediaPlayerBeep = null;
        mediaPlayerBeepToken = true;
	}
	
	/* ********************************************************************
	 * ********				Orientation calculation				********
	 * ********************************************************************/
	private int valuesCacheLength;
	/**
	 * Ring buffer of recent headings.
	 */
	private float mWindow[];
	/**
	 * Negative while the window fills, counting up from minus its length; after that it is the
	 * next slot to overwrite.
	 */
	private int mNbWindow;
	private float mWindowAvg;
	private int windowIndex;
	private float oldValue;
	private float[] rotationMatrix;
	
    private class OrientListener implements SensorEventListener {
    	/**
    	 * Setting the length and calling init makes each new listener start with an empty window.
    	 */
    	public OrientListener(int valuesCache) {
    		valuesCacheLength = valuesCache;
    		init();
    	}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Sensor events are ignored while GPS heading is in use.
			if (!isUseGpsOrientation) {
				if (mDebugUseOrientationSensor) {
					switch (event.sensor.getType()) {
						case Sensor.TYPE_ORIENTATION:
							mOrientation = event.values[0];
							turnCompassArrow();
							break;
					}
				} else {
					switch (event.sensor.getType()) {
						case Sensor.TYPE_ACCELEROMETER:
							// The values are cloned because the framework can reuse the event
							// array.
							mGravity = event.values.clone();
							break;
						case Sensor.TYPE_MAGNETIC_FIELD:
							mMagnetic = event.values.clone();
							// Magnitude of the field vector in microtesla, truncated to int.
							teslaXYZ = (int) Math.sqrt(
									mMagnetic[0] * mMagnetic[0] 
									+ mMagnetic[1] * mMagnetic[1] 
									+ mMagnetic[2] * mMagnetic[2]
								);
							if (mGeoField != null) {
								// GeomagneticField reports nanotesla; dividing by 1000 puts it in
								// the same unit as teslaXYZ.
								teslaGeoField = mGeoField.getFieldStrength() / 1000f;
							}
							break;
						// Other sensor types return before the heading is recomputed.
						default: return;
					}
					if (mGravity != null && mMagnetic != null) {
						SensorManager.getRotationMatrix(
								rotationMatrix, null, mGravity, mMagnetic);
						SensorManager.getOrientation(rotationMatrix, mValues);
						// The azimuth is converted from radians to degrees and passed through
						// CommonUtils.floatTo360; for example, -π/2 becomes -90 before that call.
						mOrientation = CommonUtils.floatTo360((float) 
								(mValues[0] * 180.0f / Math.PI));
						turnCompassArrow();
					}
				}
			}
		}
    }
	
    /**
     * An empty window is marked by mNbWindow equal to minus its length.
     */
    private void init() {
    	mWindow = new float[valuesCacheLength];
    	mNbWindow = -valuesCacheLength;
    	mWindowAvg = 0;
    }
    
    private void turnCompassArrow() {
    	orientation = getOrientation();
    }
    
    /**
     * While filling, idx runs from 0 to length-1; the first value sets the average and each later
     * one updates a running mean, or the median. Once full, the oldest slot is replaced and the
     * mean is shifted by the difference. Example with length 4: 10, 20, 30 and 40 give 10, 15, 20
     * and 25; then 50 replaces 10, giving 25+(50-10)/4 = 35.
     */
    private float windowAvg(float value) {
    	 windowIndex = mNbWindow;
         if (windowIndex < 0) {
         	windowIndex++;
         	int idx = windowIndex+valuesCacheLength-1;
         	mWindow[idx] = value;
         	if (windowIndex == 1-valuesCacheLength) {
         		mWindowAvg = value;
         	} else {
         		if (mDebugUseAverageOrientation) {
         			mWindowAvg = (mWindowAvg * idx + value) / (idx + 1);
         		} else {
         			mWindowAvg = findMedian(mWindow);
         		}
         	}
         } else {
         	oldValue = mWindow[windowIndex];
         	mWindow[windowIndex] = value;
         	windowIndex++;
         	if (windowIndex == valuesCacheLength) { windowIndex = 0; }
         	if (mDebugUseAverageOrientation) {
         		mWindowAvg += (value-oldValue)/valuesCacheLength;
         	} else {
         		mWindowAvg = findMedian(mWindow);
         	}
         }
         mNbWindow = windowIndex;
         return mWindowAvg;
    }
    
    private float[] medianCacheArr;
	/**
	 * Sorts a copy so that the order of the ring buffer is kept; an even length averages the two
	 * middle values, so [350, 10, 20, 30] gives 25.
	 */
	private float findMedian(float[] numArray) {
		medianCacheArr = Arrays.copyOf(numArray, numArray.length);
	    Arrays.sort(medianCacheArr);     
	    float median;
	    if (medianCacheArr.length % 2 == 0)         
	        median = (medianCacheArr[medianCacheArr.length/2] + medianCacheArr[medianCacheArr.length/2 - 1])/2;
	    else 
	        median = medianCacheArr[medianCacheArr.length/2];
	    return median;
	}
	
	/* ********************************************************************
	 * ********			Map View Overlay listeners				********
	 * ********************************************************************/	
	@Override
	public void registerOverlayListener(IOSMapOverlayListener mOverlayListener) {
		// A set, so registering the same listener twice has no effect.
		mOverlayListeners.add(mOverlayListener);
		// The rate is reapplied only if the loop is running.
		resetRefreshRate(mPrefsValues.getDebugGpsCalcRate());
	}
	
	@Override
	public void unregisterOverlayListener(IOSMapOverlayListener mOverlayListener) {
		mOverlayListeners.remove(mOverlayListener);
	}
	
	/**
	 * Codes sent from this class: 8 on each update tick, 13 and 14 on switching to and from GPS
	 * heading, 15 and 16 on signal changes, and 18 when the fixed location is left.
	 */
	private void updateOverlayListeners(int event) {
		for (IOSMapOverlayListener listener : mOverlayListeners) {
			listener.updateView(event);
		}
	}
	
	@Override
	public int getDisplayedOrientation() {
		return (orientation < -180) 
				? (int)-(orientation + 360)
				: (orientation > 180)
					? (int)-(orientation - 360)
					: (int)-orientation;
	}
	
	@Override
	public Location getCurrentLocation() {
		return mCurrentLocation;
	}

	@Override
	public float getCurrentLocationBearing() {
		return this.mCurrentLocationBearing;
	}

	private int teslaXYZ;
	@Override
	public double getTeslaXYZ() {
		return teslaXYZ;
	}
	
	private float teslaGeoField;
	@Override
	public float getTeslaGeoField() {
		return teslaGeoField;
	}
	
	@Override
	public int getMagneticFieldStrength() {
		// Reports the measured magnitude only in sensor mode with a known model, and only when it
		// exceeds the expected field; otherwise it reports 0.
		return (!isUseGpsOrientation && mGeoField != null && teslaXYZ > teslaGeoField) ? teslaXYZ : 0; 
	}

	@Override
	public void doOnRecalculate(LocationData nextLocation, boolean playMessage) {
	}

	@Override
	public Boolean isNextTargetToLeft() {
		return null;
	}

	/**
	 * The sum is not normalized, so 300 plus a rotation of 90 gives 390.
	 */
	public float getOrientationWithDisplayRotation() {
		return getOrientation() + getDisplayOrientation();
	}

	public float getOrientation() {
		// The declination is added to a copy, so repeated calls between sensor events do not
		// add it again.
		float heading = mOrientation;
		if (!isUseGpsOrientation && mGeoField != null && mDebugIsShowTrueNorth) {
			heading += mGeoField.getDeclination();
		}
    	// When the heading and the average lie on opposite sides of north (one above 270, the
    	// other below 90), the window is reset, so 355 and 5 are not averaged toward 180. Every
    	// call pushes a sample, including calls from getOrientationWithDisplayRotation.
    	if (mDebugUseAverageOrientation && 
    			((heading > 270 && mOrientationAvg < 90)
    					|| (mOrientationAvg > 270 && heading < 90))) {
    		init();
    	}
    	mOrientationAvg = windowAvg(heading);
    	
    	return mOrientationAvg;
	}

	@Override
	public void onDestroyActivity() {
	}

	@Override
	public float getBearingToTargetLoc() {
		return mBearingToTargetLoc;
	}

	@Override
	public void registerArrowView(ICompassCircleView arrowView) {
	}
	
	/**
	 * A self-reposting handler task; its constructor sets the window length from the GPS values
	 * cache and resets the window.
	 */
	private class PeriodicDisplayUpdate implements Runnable {
		private int refreshRate = 500;
		private int sleepTicks = 0;
		
		public PeriodicDisplayUpdate(int refRate, int valuesCacheLen) {
			refreshRate = refRate;
			valuesCacheLength = valuesCacheLen;
			init();
		}

		public void setRefreshRate(int refreshRate) {
			this.refreshRate = refreshRate;
		}
		
		@Override
		public void run() {
			// stopPeriodicUpdate removes the posted run and nulls mPeriodicUpdate, so the loop
			// stops.
			if (mPeriodicUpdate != null) {				
				// useGpsOrientation can run twice in one tick, once for each condition.
				if (useGpsOrientation() && !isUseGpsOrientation) {
					onPauseSensors();
					isUseGpsOrientation = true;
					updateOverlayListeners(13);
				} else if (!useGpsOrientation() && isUseGpsOrientation) {
					onStartSensors();
					isUseGpsOrientation = false;
					updateOverlayListeners(14);
					
				}

				if (isUseGpsOrientation) {
					// In GPS mode the bearing of the fix passes through the same smoothing window.
					mOrientation = mCurrentLocationBearing;
					turnCompassArrow();
				}
				// Event 15 fires on the first stable tick after an unstable one and event 16 on
				// the first unstable tick after a stable one.
				if (isStableGpsFix()) {
					if (playSignalFoundSound) {
						playSignalFoundSound = false;
						updateOverlayListeners(15);
					}
					if (!playSignalLostSound) {
						playSignalLostSound = true;
					}
				} else {
					if (playSignalLostSound) {
						playSignalLostSound = false;
						updateOverlayListeners(16);
					}
					if (!playSignalFoundSound) {
						playSignalFoundSound = true;
					}
				}
				// Example: at a 500 ms rate, sleep mode ticks every 5 s, so listeners are updated
				// about once a minute.
				if (!isSleepMode) {
					if (!mOverlayListeners.isEmpty()) {
						onLocationChangedLogic();
						updateOverlayListeners(8);
					}
				} else {
					// in sleep mode only every 12th tick updates the listeners
					if (sleepTicks > 11) {
						sleepTicks = 0;
						if (!mOverlayListeners.isEmpty()) {
							onLocationChangedLogic();
							updateOverlayListeners(8);
						}
					}
					sleepTicks++;
				}
				
				// refreshRate is read on every post, so setRefreshRate takes effect from the next
				// tick.
				mHandler.postDelayed(mPeriodicUpdate, refreshRate);
			}
		}
	}
	
	public void setSleepMode(boolean isSleepMode) {
		this.isSleepMode = isSleepMode;
		resetRefreshRate(mPrefsValues.getDebugGpsCalcRate());
	}
	
    /**
     * Sleep mode uses ten times the rate; nothing happens while the loop is stopped.
     */
    private void resetRefreshRate(int rate) {
		if (mPeriodicUpdate != null) {
			if (isSleepMode) {
				mPeriodicUpdate.setRefreshRate(rate * 10);
			} else {
				mPeriodicUpdate.setRefreshRate(rate);
			}
		}
		
	}

	/**
	 * The first run executes at once on the caller's thread and then reposts itself; when the loop
	 * already runs, only the rate is set.
	 */
	private void startPeriodicUpdate() {
		if (mPeriodicUpdate == null) {
    		mPeriodicUpdate = new PeriodicDisplayUpdate(
    				mPrefsValues.getDebugGpsCalcRate(), 
    				mPrefsValues.getDebugGpsValuesCache());
        	mPeriodicUpdate.run();
		} else {
			mPeriodicUpdate.setRefreshRate(mPrefsValues.getDebugGpsCalcRate());
		}
	}

	private void stopPeriodicUpdate() {
    	// The pending run is taken off the handler, so a start before it is due does not add a
    	// second loop.
    	mHandler.removeCallbacks(mPeriodicUpdate);
    	mPeriodicUpdate = null;
    }

	/**
	 * While the alarm is armed and not sleeping, each call uses one count and keeps the beep on if
	 * the smoothed heading minus the bearing to the target, plus display rotation, lies from 30 to
	 * 330 degrees. Example: 100 - 40 + 0 = 60 beeps, and 10 stops the alarm, as does a count of
	 * zero.
	 */
	void startTurnAlarm() {
		if(!isSleepMode) {
			if (startTurnAlarm) {
				if (startTurnCounter > 0 && 
						!(330 < CommonUtils.floatTo360(mOrientationAvg - mBearingToTargetLoc + getDisplayOrientation()))
							&& !(CommonUtils.floatTo360(mOrientationAvg - mBearingToTargetLoc + getDisplayOrientation()) < 30)) {
					startTurnCounter--;
					startMediaPlayerBeep();
				} else {
					stopTurnAlarm();
				}
			}
		}
	}
	
	void stopTurnAlarm() {
		// MediaPlayer.stop throws IllegalStateException when the player is in the wrong state;
		// this catch logs it.
		try {
			stopMediaPlayerBeep();
			startTurnAlarm = false;
			mIsIndicatorToLeft = null;
		} catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
	}
	
	public boolean isUseGpsOrientation() {
		return isUseGpsOrientation;
	}

	public boolean isOrientationLimitExceeded() {
    	// True when the displayed orientation is more than 20 degrees off either way; for example,
    	// -25 gives true.
    	if (Math.abs(getDisplayedOrientation()) > 20) {
            return true;
        }
		return false;
	}

	/**
	 * Unlike onLocationChanged, this does not update the bearing, the timestamp or the geomagnetic
	 * model.
	 */
	public void setCurrentLocation(Location mCurrentLocation) {
		this.mCurrentLocation = mCurrentLocation;
	}

	public void setCurrentLocationBearing(float mCurrentLocationBearing) {
		this.mCurrentLocationBearing = mCurrentLocationBearing;
	}
	
}
