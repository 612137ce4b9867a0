package sk.elradex.nawi.trial.views;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.data.LocationData;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.data.ToastTypeEnum;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;

/**
 * The Class ArrowMapManager.
 */
public class ArrowMapManager implements IMapManager {

	/** The orientation. */
	private float orientation = 0.0f;
	
	int counter = 0;
	/**
	 * A switch used in checkTargetLoc. If false means check was running so do not start it
	 */
	private boolean checkTargetLocToken = true;
	
	/**
	 * Switch for Current location determination
	 */
	private OrientationTypeEnum orientationTypeEnum = null;
	
	/** The Constant CHECK_TARGET_LOC_TIME_LIMIT. */
	private static final int CHECK_TARGET_LOC_TIME_LIMIT = 50;

	/** The min and max tolerancia. */
	private int minTolerancia = 50;
	
	/** The max tolerancia. */
	private int maxTolerancia = 2*minTolerancia;

	/** The orientation. */
	private float mOrientation = 0f;
	
	/** The orientation avg. */
	private float mOrientationAvg = 0f;
	
	/** The gravity. */
	private float[] mGravity = new float[3];
	
	/** The magnetic. */
	private float[] mMagnetic = new float[3];
	
	/** The values. */
	private float[] mValues = new float[3];

	/** The current location bearing. */
	private float mCurrentLocationBearing = 0f;

	/** The bearing to target loc. */
	private float mBearingToTargetLoc = 0f;

	/** The orientation sensor model. */
	private boolean mDebugUseOrientationSensor = false;

	/** The average model. */
	private boolean mDebugUseAverageOrientation = true;

	/** The is show true north. */
	private boolean mDebugIsShowTrueNorth = false;

	/** The sensor values cache. */
	private int mDebugMagnetValuesCache = 0;

	/** The is debug gps recalc route. */
	private boolean mIsDebugGpsRecalcRoute = true;

	/** true, if the GPS bearing is used as orientation. */
	private boolean isUseGpsOrientation = false;	
	
	/** The sensor manager. */
	private SensorManager mSensorManager;
	
	/** The orient listener. */
	private OrientListener mOrientListener;
	
	/** The orient sensor. */
	private Sensor mOrientSensor;
	
	/** The magnet field sensor. */
	private Sensor mMagnetFieldSensor;
	
	/** The accell sensor. */
	private Sensor mAccellSensor;

	/** The magnetic field strength measured by the sensor. */
	private int teslaXYZ;
	
	/** The expected geomagnetic field strength. */
	private float teslaGeoField;

	/** The cache length. */
	private int valuesCacheLength;

	/** The current timestamp. */
	private long timestamp;

	/** The window index. */
	private int windowIndex;
	
	/** The value dropped from the window. */
	private float oldValue;
	
	/** The time since the last accurate fix and the timestamp of that fix. */
	private long mPreviousLocTime, mLastLocTS = 0;

	/** The window of orientation values. */
	private float[] mWindow;
	
	/** The window average. */
	private float mWindowAvg;
	
	/** The window position, negative while the window is being filled. */
	private int mNbWindow;

	/** The destination location data. */
	private LocationData mDestinLocationData;
	
	/** The target location data. */
	private LocationData mTargetLocationData;

	/** The start location data. */
	private LocationData mStartLocationData;

	/** The mediaPlayer. */
	private MediaPlayer mediaPlayer;
	
	/** The Media player beep. */
	private MediaPlayer mediaPlayerBeep;
	
	/**
	 * The media player beep controller token.
	 * True if mediaPlayerBeep not used, other wise false. 
	 */
	private boolean mediaPlayerBeepToken = true;

	/** The geomagnetic field. */
	private GeomagneticField mGeoField;

	/** The context. */
	private Context context;
	
	/** The prefs values. */
	private PrefsValues mPrefsValues;
	
	/** The m handler. */
	private Handler mHandler;
	
	/** The m periodic update. */
	private PeriodicDisplayUpdate mPeriodicUpdate;

	/** The current location. */
	private Location mCurrentLocation;

	/** The previous location. */
	private Location mPreviousLocation;
	
	/** The arrow view. */
	private  ICompassCircleView arrowView;

	/** true, if destination sound may be played. */
	private boolean playDestSound = true;

	/** true, if destination approaching sound may be played. */
	private boolean playDestApprSound = true;

	/** true, if turn approaching sound may be played. */
	private boolean playTurnApprSound = true;
	
	/** true, if alarm has to be started. */
	private boolean startTurnAlarm = false;
	
	/** The Start stop counter. */
	private int startTurnCounter = 0;

	/** true, if signal found sound may be played. */
	private boolean playSignalFoundSound = false;
	
	/** true, if signal lost sound may be played. */
	private boolean playSignalLostSound = false;

	/** The is play sounds. */
	private boolean mIsPlaySounds = true;

	/** true if next target is to left, false if right, and null if undetermined. */
	private Boolean mIsNextTargetToLeft = null;

	/** true if indicator is to left, false if right, and null if undetermined. */
	private Boolean mIsIndicatorToLeft = null;

	/** If a setTargetLocation is turning loc then true. */
	private boolean mIsTurnLocTargetLoc = false;

	/**
	 * The media player queue for repeating turn messages.
	 * Current item's index.
	 */
	private int currentTrack = 0;
	
	/**
	 * Flag that signals whether we are approaching a turn location.
	 */
	private boolean mIsInTurnLocArea = false;

	/** The listeners. */
	private Set<IOSMapOverlayListener> mOverlayListeners;

	/** The rotation matrix. */
	private float[] rotationMatrix;
	private Display mDisplay;
	
	/** The target loc data queue. */
	private ArrayList<LocationData> targetLocDataQueue;
	
	/** The sleep mode token. 
	 * True if map activity is in background, otherwise false. */
	private boolean isSleepMode = false;
	
	/** The distance to target loc in outer loop. */
	private float distanceToTargetLoc = 0.0F;

	/**
	 * Instantiates a new arrow map manager.
	 *
	 * @param context the context
	 * @param prefsValues the prefs values
	 * @param arrowView the arrow view
	 */
	public ArrowMapManager(Context context, PrefsValues prefsValues, CompassCircleView arrowView) {
		this.context = context;
		mPrefsValues = prefsValues;
		this.arrowView = arrowView;
		// Needs mPrefsValues, which is assigned just above.
		updateValuesFromPrefs();
		// Handler() binds to the looper of the constructing thread. The manager must therefore be
		// built on a thread with a looper, such as the main thread.
		mHandler = new Handler();
		rotationMatrix = new float[16];
		mDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		targetLocDataQueue = new ArrayList<>();
		orientationTypeEnum = getDefaultOrientationTypeEnum();
		mOverlayListeners = new HashSet<>();
	}
	/**
	 * Instantiates a new arrow map manager.
	 *
	 * @param context the context
	 * @param prefsValues the prefs values
	 */
	public ArrowMapManager(Context context, PrefsValues prefsValues) {
		this(context, prefsValues, null);
	}
	
	/**
	 * Unregisters the arrow view.
	 */
	public void unregisterArrowView() {
		// Once the view is cleared, sensor readings are still averaged but nothing is drawn, and
		// the periodic route logic stops.
		arrowView = null;
	}

	/**
	 * Gets the orientation type enum.
	 *
	 * @return the orientation type enum
	 */
	public OrientationTypeEnum getOrientationTypeEnum() {
		return orientationTypeEnum;
	}

	/**
	 * Sets the orientation type enum.
	 *
	 * @param orientationTypeEnum the new orientation type enum
	 */
	public void setOrientationTypeEnum(OrientationTypeEnum orientationTypeEnum) {
		this.orientationTypeEnum = orientationTypeEnum;
	}

	/**
	 * Gets the default orientation type enum.
	 *
	 * @return the default orientation type enum
	 */
	public OrientationTypeEnum getDefaultOrientationTypeEnum() {
		return OrientationTypeEnum.GPS_AND_SENSOR;
	}

	/*
	 * ---------------- sensor model --------------
	 */
	/**
	 * On start sensors.
	 */
	private void onStartSensors() {
		if (mSensorManager == null) {
			mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		}
		if (mSensorManager != null) {
			if (mOrientListener == null) {
				mOrientListener = new OrientListener(mDebugMagnetValuesCache);
			}
			if (mDebugUseOrientationSensor) {
				if (mOrientSensor == null) {
					mOrientSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
				}
				if (mOrientSensor != null) {
					mSensorManager.registerListener(mOrientListener, mOrientSensor, SensorManager.SENSOR_DELAY_NORMAL);
				}
				// The orientation sensor gives no field vector, so the measured strength is
				// zeroed.
				teslaXYZ = 0; // we use other sensor for local magnetic field strength
			} else {
				if (mAccellSensor == null) {
					mAccellSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				}
				if (mAccellSensor != null) {
					mSensorManager.registerListener(mOrientListener, mAccellSensor, SensorManager.SENSOR_DELAY_NORMAL);
				}
				if (mMagnetFieldSensor == null) {
					mMagnetFieldSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				}
				if (mMagnetFieldSensor != null) {
					mSensorManager.registerListener(mOrientListener, mMagnetFieldSensor, SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
		}
	}

	/**
	 * On stop sensors.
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
			// Everything is dropped, so the next start builds a new listener, which re-reads the
			// cache length and resets the window.
			mSensorManager = null;
		}
	}
	
	/**
	 * On pause sensors.
	 */
	private void onPauseSensors() {
		if (mSensorManager != null) {
			if (mOrientListener != null)
				mSensorManager.unregisterListener(mOrientListener);
		}
	}

	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#onStartActivity()
	 */
	@Override
	public void onStartActivity() {
		onStartSensors();
		startPeriodicUpdate();
	}

	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#onStopActivity()
	 */
	@Override
	public void onStopActivity() {
		// The last location is stored before updates and sensors stop.
		mPrefsValues.setCurrentLocation(mCurrentLocation);
		stopPeriodicUpdate();
		onStopSensors();
		stopMediaPlayers();
	}
	
	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#onDestroyActivity()
	 */
	@Override
	public void onDestroyActivity() {}

	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location loc) {
		mCurrentLocation = loc;
		// The field model is built once from the first fix and kept for declination and expected
		// field strength.
		if (mGeoField == null) {
			mGeoField = new GeomagneticField((float) loc.getLatitude(), (float) loc.getLongitude(),
					(float) loc.getAltitude(), System.currentTimeMillis());
		}
		mCurrentLocationBearing = loc.getBearing(); //measured from north geographic pole (true north)
		if (mTargetLocationData!=null)
			mBearingToTargetLoc = loc.bearingTo(mTargetLocationData.getLocation());
		else 
			mBearingToTargetLoc = 0.f;
		// mLastLocTS only advances on fixes better than 100 m, so isStableGpsFix measures the time
		// since the last accurate fix.
		if( ( mCurrentLocation != null) && (mCurrentLocation.getAccuracy() < 100.0f) ) {
			mLastLocTS = System.currentTimeMillis();
		}
	}

	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#initValues()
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
	
	/**
	 * Inits the turn values.
	 */
	public void initTurnValues() {
		playTurnApprSound = true;
		mIsNextTargetToLeft = null;
		mIsInTurnLocArea = false;
		// A new list is created rather than cleared, so a loop in checkTargetLoc still holding the
		// old list is not affected.
		targetLocDataQueue = new ArrayList<>();
	}
	
	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#updateValuesFromPrefs()
	 */
	@Override
	public void updateValuesFromPrefs() {
		mDebugUseOrientationSensor = mPrefsValues.useOrientationSensor();
		mDebugUseAverageOrientation = mPrefsValues.isDebugUseAverageOrientation();
		mDebugIsShowTrueNorth = mPrefsValues.isShowTrueNorth();
		mDebugMagnetValuesCache = mPrefsValues.getDebugMagnetValuesCache();
		mIsDebugGpsRecalcRoute = mPrefsValues.isDebugGpsRecalcRoute();
		if (mPrefsValues.useMetricUnits()) {
			// The warning distance is in kilometres in metric mode and in nautical miles
			// otherwise. For example, 0.05 km gives 50 m and a maxTolerancia of 100 m.
			minTolerancia = Math.round( 1000*mPrefsValues.getWarningDistance() );
		} else {
			minTolerancia = Math.round( CommonUtils.convertNauticalMilesToMeters(mPrefsValues.getWarningDistance()) );
		}
		maxTolerancia = 2*minTolerancia;
		mIsPlaySounds = mPrefsValues.isPlaySound();

		RouteData routeData = Globals.getInstance().getOptimalRouteData();
		if ( routeData != null) {
			mTargetLocationData = routeData.getTargetLocation();
			mIsTurnLocTargetLoc = routeData.isTurnLocTargetLoc();
			mPreviousLocation = routeData.getPreviousLocation(mTargetLocationData).getLocation();
			mDestinLocationData = routeData.getDestinationLocationData();
			mStartLocationData = routeData.getStartLocationData();
		}
		if (mCurrentLocation != null) {
			if (mTargetLocationData!=null)
				mBearingToTargetLoc = mCurrentLocation.bearingTo(mTargetLocationData.getLocation());
			else 
				mBearingToTargetLoc = 0.f;
		}
	}
	
	/**
	 * Use gps orientation.
	 *
	 * @return true, if successful
	 */
	public boolean useGpsOrientation() {
		boolean useGpsOrientation = true;
		switch (orientationTypeEnum) {
	        case SENSOR:
	        	useGpsOrientation = false;
				break;
			default:
				// The GPS bearing is used only when moving faster than 1 m/s with a stable fix.
				// SENSOR always uses the sensors, and every other type falls to this branch.
				if ( mCurrentLocation == null || mCurrentLocation.getSpeed() <= 1.0f || !isStableGpsFix()) {
					useGpsOrientation = false;
				}
		}
		return useGpsOrientation;
	}

	/**
	 * Checks if is stable gps fix.
	 *
	 * @return true, if is stable gps fix
	 */
	private boolean isStableGpsFix() {
		if (mCurrentLocation == null) {
			return false;
		}
		timestamp = System.currentTimeMillis();
		// Until an accurate fix has been recorded, the age keeps its previous value (0 at start),
		// and only the accuracy decides.
		if (mLastLocTS > 0) {
			mPreviousLocTime = timestamp - mLastLocTS;
		}
		// No GPS valid reading since 20"
		return (mPreviousLocTime <= 20000) && (mCurrentLocation.getAccuracy() < 100.0f);
	}

	/**
	 * Builds a status line for logging.
	 *
	 * @return the status line
	 */
	public String logger() {
		StringBuilder sb = new StringBuilder();
		sb.append("Current location is ").append(mCurrentLocation == null ? "NULL " : "OK ");
		sb.append(" | ").append(mCurrentLocation == null ? "" : "Accuracy: "+ String.valueOf(mCurrentLocation.getAccuracy()));
		sb.append(" | useGps: ").append(isUseGpsOrientation);
		sb.append(" curLocBearing: ").append(mCurrentLocationBearing).append(mCurrentLocation == null ? "" : " | curSpeed: "+ mCurrentLocation.getSpeed());
		
		return sb.toString();
	}

	/**
	 * Gets the display orientation.
	 *
	 * @return the display orientation
	 */
	private int getDisplayOrientation() {
		int degrees = 0;
		// When the GPS bearing drives the heading, screen rotation is ignored, since the bearing
		// does not depend on it.
		if (! isUseGpsOrientation) {
			int rotation = mDisplay.getRotation();
			switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			}
		}
		return degrees;
	}

	/**
	 * On location changed logic.
	 */
	private synchronized void onLocationChangedLogic() {
		if (checkTargetLocToken) {
			// interruption of process is not acceptable 
			checkTargetLocToken = false;
			try {
				if (mCurrentLocation != null && mTargetLocationData != null) {
					distanceToTargetLoc = mTargetLocationData.getLocation().distanceTo(
							mCurrentLocation);
					
					//distance to target location bigger than MaxTolerancia*2
					if (distanceToTargetLoc > maxTolerancia * 2) {
						if (!mIsTurnLocTargetLoc) {
							// it is not turn location target loc
							if (!playDestApprSound) {
								//not playing destApproaching sound
								playDestApprSound = true;
							}
						}
						return;
					}
					
					//distance to target location bigger than MaxTolerancia
					if (distanceToTargetLoc > maxTolerancia ) {
						if (mIsTurnLocTargetLoc) {
						} else { 
							if (!playDestSound) {
								//not playing destination sound
								playDestSound = true;
							}
							
						}
						return;
					}
					
					//distance to target location smaller than MinTolerancia
					if (distanceToTargetLoc < minTolerancia) {

						// already reached Dest / Turn loc
						if (mIsTurnLocTargetLoc) {
							//Calling next target
							isNextTargetToLeft();
							if (mIsNextTargetToLeft != null) {
								String message; 
								int[] audioArr = new int[3];
								audioArr[0] = R.raw.now;
								audioArr[1] = R.raw.turn2;
								if (mIsNextTargetToLeft) {
									audioArr[2] = R.raw.left2;
									message = context.getResources().getString(R.string.msg_turn_left);
								} else {
									audioArr[2] = R.raw.right2;
									message = context.getResources().getString(R.string.msg_turn_right);
								}
								startMediaPlayer(audioArr, message);
							}
							// Recalculation in checkTargetLoc is held off while the route moves to
							// the next target.
							mIsDebugGpsRecalcRoute = false;
							//update target location data, location and all other stuff
							Globals.getInstance().getOptimalRouteData().getNextTargetLocation();
							updateValuesFromPrefs();
							//update prefs to new values
							mPrefsValues.setTargetLocation(mTargetLocationData.getLocation());
							//initialize turn components
							initTurnAlarm();
							initTurnValues();
							//update all listeners to new values
							updateOverlayListeners(3);
							mIsDebugGpsRecalcRoute = true;
						} else { //Target Loc is Destination loc/end loc
							if (playDestSound) {
								playDestSound = false;
								int[] audioArr = {R.raw.destination};
								startMediaPlayer(audioArr, context.getResources().getString(R.string.msg_destination));
								updateOverlayListeners(7);
								// Destination reached
							}	
						}		
						return;
					}
					
					//distance to target location smaller than MinTolerancia*2
					if (distanceToTargetLoc < minTolerancia*2) {
						//only warning area
						if (!mIsTurnLocTargetLoc) { //SET DESTINATION / ENDLOC TARGETLOC
							if (playDestApprSound) {
								updateOverlayListeners(11);
								playDestApprSound = false;
								int[] audioArr = {R.raw.arrive_at};
								startMediaPlayer(audioArr, context.getResources().getString(R.string.msg_destination_appr));
							}
						} else { //SET TURNLOC TARGETLOC
							updateOverlayListeners(10);
							// Entering Warning area
							mIsInTurnLocArea = true; 
							// The flag is cleared once the alert is announced, so it plays once
							// per turn until initTurnValues rearms it. The alert is only spoken
							// while the GPS bearing drives the heading.
							if (playTurnApprSound) {
								// Turn Approach alert
								if (isUseGpsOrientation) {
									if (mDestinLocationData != null) {
										playTurnApprSound = false;
										isNextTargetToLeft();
										if (mIsNextTargetToLeft != null) {
											String message; 
											int[] audioArr = new int[3];
											audioArr[0] = R.raw.by_and_by;
											audioArr[1] = R.raw.turn;
											if (mIsNextTargetToLeft) {
												audioArr[2] = R.raw.left;
												message = context.getResources().getString(R.string.msg_turn_point_approaching);
											} else {
												audioArr[2] = R.raw.right;
												message = context.getResources().getString(R.string.msg_turn_point_approaching);
											}
											startMediaPlayer(audioArr, message);
										}
									}
								}
							}
						}	
						return;
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				checkTargetLocToken = true; //signal that it is not running anymore
			}
		}
	}

	/**
	 * Inits the turn alarm.
	 */
	private void initTurnAlarm() {
        /* Init start stop alarm counter */
		startTurnCounter = 240;
        startTurnAlarm = true;
	}
	
	/**
	 * Checks if next target is to left.
	 *
	 * @return the boolean
	 */
	@Override
	public Boolean isNextTargetToLeft() { 
		// The result is cached until initTurnValues resets it to null, so it is computed once per
		// target.
		if (mIsNextTargetToLeft == null) {
			if (mTargetLocationData != null && mIsTurnLocTargetLoc) {
				Location startLoc =  Globals.getInstance().getOptimalRouteData().getPreviousLocation(mTargetLocationData).getLocation();
				// bearingToTurn is the leg from the previous route point to the turn.
				// bearingToDest is the direct bearing from that same point to the point after the
				// turn. The next target is to the left when bearingToDest lies in the half circle
				// counterclockwise of bearingToTurn. With bearingToTurn 90, 45 is left and 120 is
				// right; with 270, 200 is left and 300 is right.
				float bearingToTurn = CommonUtils.floatTo360(startLoc.bearingTo(mTargetLocationData.getLocation()));
				float bearingMax = (bearingToTurn + 180.0f) % 360.0f;
				Location nextPos =  Globals.getInstance().getOptimalRouteData().getNextLocation(mTargetLocationData).getLocation();
				float bearingToDest = CommonUtils.floatTo360(startLoc.bearingTo(nextPos));

				if (bearingToTurn <= 180.0f) {
					mIsNextTargetToLeft = (bearingToDest < bearingToTurn || bearingToDest > bearingMax);
				} else {
					mIsNextTargetToLeft = (bearingToDest > bearingToTurn || bearingToDest < bearingMax) == false;
				}
			} else {
				mIsNextTargetToLeft = null;
			}
		}
		return mIsNextTargetToLeft;
	}

	/**
	 * Indicator to left.
	 *
	 * @return the boolean
	 */
	Boolean isIndicatorToLeft() {
		if (mIsIndicatorToLeft == null) {
			if (mTargetLocationData != null) {
				// Same half-circle test as isNextTargetToLeft, applied to the turn just passed. It
				// compares the leg into the previous turn point with the leg from it to the
				// current target. stopTurnAlarm resets the result to null.
				LocationData previousTurnLocationData = Globals.getInstance().getOptimalRouteData().getPreviousLocation(mTargetLocationData);
				Location startLoc =  Globals.getInstance().getOptimalRouteData().getPreviousLocation(previousTurnLocationData).getLocation();
				float bearingToTurn = CommonUtils.floatTo360(startLoc.bearingTo(previousTurnLocationData.getLocation()));
				float bearingMax = (bearingToTurn + 180.0f) % 360.0f;
				Location nextPos = mTargetLocationData.getLocation();
				float bearingToDest = CommonUtils.floatTo360(previousTurnLocationData.getLocation().bearingTo(nextPos));

				if (bearingToTurn <= 180.0f) {
					mIsIndicatorToLeft = (bearingToDest < bearingToTurn || bearingToDest > bearingMax);
				} else {
					mIsIndicatorToLeft = (bearingToDest > bearingToTurn || bearingToDest < bearingMax) == false;
				}
			} else {
				mIsIndicatorToLeft = null;
			}
		}
		return mIsIndicatorToLeft;
	}

	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#startMediaPlayerBeep()
	 */
	@Override
	public void startMediaPlayerBeep() {
		if (mIsPlaySounds) {
			if (mediaPlayerBeepToken) {
				// The token keeps a second beep player from starting while one exists. It is
				// restored when the player is released.
				mediaPlayerBeepToken = false; //close mediaPlayerBeep
				try {
					mediaPlayerBeep = MediaPlayer.create(context, R.raw.beep);
					mediaPlayerBeep.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						public boolean onError(MediaPlayer mp, int what, int extra) {
							CommonUtils.showToast(context,
									"Media Player Error WHAT:" + what + " EXTRA:" + extra, ToastTypeEnum.DEBUG);
							mp.stop();
							mp.release();
							mediaPlayerBeep = null;
							mediaPlayerBeepToken = true;
							return false;
						}
					});
					mediaPlayerBeep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { //closes itself automatically so no need to stop running track
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
							mediaPlayerBeep = null;
							mediaPlayerBeepToken = true;
						}
					});
					// With looping on, the completion listener does not fire, so the beep is ended
					// by stopMediaPlayerBeep.
					mediaPlayerBeep.setLooping(true);
					mediaPlayerBeep.start();
				} catch (Exception e) {
					if (e instanceof IllegalStateException) {
						CommonUtils.showToast(context, "Illegal state ex", ToastTypeEnum.DEBUG);
					}
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#stopMediaPlayerBeep()
	 */
	@Override
	public void stopMediaPlayerBeep() {
		// Not tied to mIsPlaySounds, so a beep started before sounds were switched off still stops.
		if (mediaPlayerBeep != null) {
			if (mediaPlayerBeep.isPlaying() || mediaPlayerBeep.isLooping()) {
				mediaPlayerBeep.setLooping(false);
				mediaPlayerBeep.stop();
				mediaPlayerBeep.release();
				mediaPlayerBeep = null;
				mediaPlayerBeepToken = true;
			}
		}
	}
	
	/**
	 * Start media player.
	 * @param resId audio resource id
	 * @param message the message
	 */
	private void startMediaPlayer(final int resId[], String message) {
		startMediaPlayer(resId, message, isSleepMode);	
	}


	/**
	 * Start media player.
	 * @param resId audio resource id
	 * @param message the message
	 */
	private void startMediaPlayer(final int resId[], String message, boolean isForceMute) {
		if (message != null)
			CommonUtils.showToast(context, message, ToastTypeEnum.INFO);
		// Muted calls still show the toast. This includes every call made in sleep mode through
		// the two-argument overload.
		if (!isForceMute) {
			if (mIsPlaySounds) {
				currentTrack = 0;
				try {
					AssetFileDescriptor afd;
					afd = context.getResources().openRawResourceFd(resId[currentTrack]);
					if (afd != null) {
						// A message still playing is cut off, and its player released.
						if (mediaPlayer != null) {
							mediaPlayer.release();
						}
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
								afd.getLength());
						afd.close();
						mediaPlayer.prepare();
						mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							public boolean onError(MediaPlayer mp, int what, int extra) {
								CommonUtils.showToast(context,
										"Media Player Error WHAT:" + what + " EXTRA:" + extra, ToastTypeEnum.DEBUG);

								mp.stop();
								mp.release();
								mediaPlayer = null;
								return false;
							}
						});


						// Tracks in resId play in order on one player. Each completion resets the
						// player and loads the next track, and after the last one it is released.
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { //plays the next track of the queue, releases the player at the end
							@Override
							public void onCompletion(MediaPlayer mp) {
								currentTrack++;
								if (currentTrack < resId.length)
									try {
										AssetFileDescriptor afd;
										afd = context.getResources().openRawResourceFd(resId[currentTrack]);
										if (afd != null) {
											mp.reset();
											mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
													afd.getLength());
											afd.close();
											mp.prepare();
											mp.start();
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								else {
									mp.release();
									mediaPlayer = null;
								}
							}
						});

						mediaPlayer.start();
					}
				} catch (Exception e) {
					if (e instanceof IllegalStateException) {
						CommonUtils.showToast(context, "Illegal state ex", ToastTypeEnum.DEBUG);
					}
					e.printStackTrace();
				}
					
		    }
		}
	}
	
	/**
	 * Stop and release media players.
	 */
	private void stopMediaPlayers() {
		if (mediaPlayerBeep != null) {
			try {
				if (mediaPlayerBeep.isPlaying()) {
					mediaPlayerBeep.stop();
				}
				mediaPlayerBeep.release();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mediaPlayerBeep = null;
			mediaPlayerBeepToken = true;
		}
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
				}
				mediaPlayer.release();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
			mediaPlayer = null;
		}
	}

	/**
	 * Inits the window of orientation values.
	 */
	private void init() {
		mWindow = new float[valuesCacheLength];
		mNbWindow = valuesCacheLength * -1;
		mWindowAvg = 0f;
	}

	/**
	 * Turn compass arrow.
	 */
	private void turnCompassArrow() {
		if (arrowView != null)
			this.orientation = arrowView.updateData(getOrientation() + getDisplayOrientation(), 
					mBearingToTargetLoc); 
		else getOrientation(); //throwaway reading
	}

	/**
	 * Window avg.
	 *
	 * @param v the v
	 * @return the float
	 */
	private float windowAvg(float v) {
		// Ring buffer over the last valuesCacheLength headings. mNbWindow counts up from
		// -valuesCacheLength while the window fills, then holds the next slot to overwrite. With a
		// length of 4, calls one to four fill slots 0 to 3 and keep a running mean, and the fifth
		// call overwrites slot 0. valuesCacheLength must be at least 1.
		windowIndex = mNbWindow;
		if (windowIndex < 0) {
			windowIndex++;
			int j = valuesCacheLength + windowIndex - 1;
			mWindow[j] = v;
			if (windowIndex == 1 - valuesCacheLength) {
				mWindowAvg = v; 
			} else if (mDebugUseAverageOrientation) {  
				// Running mean over the j+1 samples stored so far. With a mean of 10 over two
				// samples and v = 40, the new mean is (10*2 + 40) / 3 = 20.
				mWindowAvg = (mWindowAvg * j + v) / (j + 1);
			} else {
				mWindowAvg = findMedian(mWindow);
			}
		} else {
			oldValue = mWindow[windowIndex];
			mWindow[windowIndex] = v;
			windowIndex++;
			if (windowIndex == valuesCacheLength) {
				windowIndex = 0;
			}
			if (mDebugUseAverageOrientation) {
				// Once the window is full, the oldest sample's share is swapped for the new one.
				// With length 4, replacing 8 by 20 adds 3 to the mean.
				mWindowAvg +=  (v - oldValue) / valuesCacheLength;
			} else {
				mWindowAvg = findMedian(mWindow);
			}
		}	
		mNbWindow = windowIndex;
		
		return mWindowAvg;
	}
	
	/** The median cache array. */
	private float[] medianCacheArr;
	
	/**
	 * Find median.
	 *
	 * @param numArray the num array
	 * @return the float
	 */
	private float findMedian(float[] numArray){
		// Sorts a copy so the ring buffer keeps its insertion order. For an even length the two
		// middle values are averaged, so 1, 2, 3, 4 gives 2.5.
		medianCacheArr = Arrays.copyOf(numArray, numArray.length);
		Arrays.sort(medianCacheArr);
		float median;
		if (medianCacheArr.length % 2 == 0)
		    median = (medianCacheArr[medianCacheArr.length/2] + medianCacheArr[medianCacheArr.length/2 - 1])/2;
		else
		    median = medianCacheArr[medianCacheArr.length/2];
		return median;
	}
	
	/*
	 * ---------------- IOSMapOverlay Listener Methods --------------
	 */
	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#registerOverlayListener(sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener)
	 */
	@Override
	public void registerOverlayListener(IOSMapOverlayListener mOverlayListener) {
		// Adding a listener reapplies the refresh rate from prefs, including the sleep-mode
		// factor.
		mOverlayListeners.add(mOverlayListener);
		resetRefreshRate(mPrefsValues.getDebugGpsCalcRate());
	}

	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#unregisterOverlayListener(sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener)
	 */
	@Override
	public void unregisterOverlayListener(IOSMapOverlayListener mOverlayListener) {
		mOverlayListeners.remove(mOverlayListener);
	}
	
	/**
	 * Update overlay listeners.
	 */
	private void updateOverlayListeners(int event) {
		for (Iterator<IOSMapOverlayListener> it = mOverlayListeners.iterator(); it.hasNext(); ) {
			IOSMapOverlayListener listener = it.next();
			listener.updateView(event);
		}
	}
	
	
	/**
	 * Sets the sleep mode.
	 *
	 * @param isSleepMode true, if map activity is in background
	 */
	public void setSleepMode(boolean isSleepMode) {
		this.isSleepMode = isSleepMode;
		resetRefreshRate(mPrefsValues.getDebugGpsCalcRate());
	}

	/**
	 * Reset refresh rate.
	 *
	 * @param refreshRate the refresh rate
	 */
	private void resetRefreshRate(int refreshRate) {
		if (mPeriodicUpdate != null) {
			if (isSleepMode) {
				// Sleep mode runs ten times less often, so 500 ms becomes 5000 ms.
				mPeriodicUpdate.setRefreshRate(refreshRate * 10);
			} else {
				mPeriodicUpdate.setRefreshRate(refreshRate);
			}
		}
	}

	/**
	 * Start periodic update.
	 */
	private void startPeriodicUpdate() {
		if (mPeriodicUpdate == null) {
			mPeriodicUpdate = new PeriodicDisplayUpdate(mPrefsValues.getDebugGpsCalcRate(), mPrefsValues.getDebugGpsValuesCache());
			// The first run executes directly on the calling thread; later runs are posted to
			// mHandler.
			mPeriodicUpdate.run();
		} else {
			mPeriodicUpdate.setRefreshRate(mPrefsValues.getDebugGpsCalcRate());
		}
	}

	/**
	 * Stop periodic update.
	 */
	private void stopPeriodicUpdate() {
		// The pending run is taken off the handler, so a start before it is due does not add a
		// second loop.
		mHandler.removeCallbacks(mPeriodicUpdate);
		mPeriodicUpdate = null;
	}

	/**
	 * Beeps and shows the turn indicator while the arrow points away from the target,
	 * until the counter runs out.
	 */
	void startTurnAlarm() {
		if (!isSleepMode && startTurnAlarm) {
			// The alarm runs while the difference between averaged heading and bearing to target,
			// as floatTo360 returns it, lies between 30 and 330 degrees. That is, it runs while
			// the arrow is off by at least 30 degrees either way. At a 500 ms refresh rate, the
			// 240 runs last two minutes.
			if (startTurnCounter > 0
					&& !(330.0f < CommonUtils.floatTo360(mOrientationAvg - mBearingToTargetLoc + getDisplayOrientation()))
					&& !(CommonUtils.floatTo360(mOrientationAvg - mBearingToTargetLoc + getDisplayOrientation()) < 30.0f)) {
				startTurnCounter--;
				startMediaPlayerBeep();
				if (arrowView instanceof CompassCircleView) {
					((CompassCircleView) arrowView).startTimerTurnIndicator(isIndicatorToLeft());
				}
			} else {
				stopTurnAlarm();
			}
		}
	}

	/**
	 * Stops the turn alarm.
	 */
	void stopTurnAlarm() {
		try {
			stopMediaPlayerBeep();
			if (arrowView instanceof CompassCircleView) {
				((CompassCircleView) arrowView).stopTimerTurnIndicator();
			}
			startTurnAlarm = false;
			mIsIndicatorToLeft = null;
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#doOnRecalculate(sk.elradex.nawi.trial.data.LocationData, boolean)
	 */
	@Override
	public void doOnRecalculate(LocationData newTargetLoc, boolean playMessage) {
		RouteData routeData = Globals.getInstance().getOptimalRouteData();
		if (routeData != null) {
			if (playMessage) {
				int[] audioArr = {R.raw.recalc};
				startMediaPlayer(audioArr, null);
			}
			routeData.setTargetLocation(newTargetLoc);
			// Reloads the target and related points from the route after setTargetLocation.
			updateValuesFromPrefs();
			mPrefsValues.setTargetLocation(mTargetLocationData.getLocation());
			initTurnValues();
			stopTurnAlarm();
			if (!mOverlayListeners.isEmpty()) {
				if (playMessage) {
					updateOverlayListeners(5);
				} else {
					updateOverlayListeners(6);
				}
			}
		}
	}

	/**
	 * Gets the orientation including the display rotation.
	 *
	 * @return the orientation
	 */
	public float getOrientationWithDisplayRotation() {
		return getOrientation() + getDisplayOrientation();
	}

	/**
	 * Gets the averaged orientation.
	 *
	 * @return the orientation
	 */
	public float getOrientation() {
		// The declination is added to a copy, so repeated calls between sensor events do not
		// add it again.
		float heading = mOrientation;
		if (!isUseGpsOrientation && mGeoField != null && mDebugIsShowTrueNorth) {
			heading += mGeoField.getDeclination();
		}
		// restart averaging when the orientation crosses north
		if (mDebugUseAverageOrientation && (heading > 270.0f && mOrientationAvg < 90.0f
				|| mOrientationAvg > 270.0f && heading < 90.0f)) {
			init();
		}
		mOrientationAvg = windowAvg(heading);
		return mOrientationAvg;
	}

	/**
	 * Checks if the GPS bearing is used as orientation.
	 *
	 * @return true, if the GPS bearing is used
	 */
	public boolean isUseGpsOrientation() {
		return isUseGpsOrientation;
	}

	/**
	 * Checks if the displayed orientation exceeds the limit.
	 *
	 * @return true, if exceeded
	 */
	public boolean isOrientationLimitExceeded() {
		// The limit is 20 degrees either side.
		return Math.abs(getDisplayedOrientation()) > 20.0f;
	}

	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#getDisplayedOrientation()
	 */
	@Override
	public int getDisplayedOrientation() {
		// Folds the arrow angle into -180..180 and negates it, so 200 gives 160 and -200 gives
		// -160. The int cast truncates toward zero.
		if (orientation < -180.0f)
			return (int) -(orientation + 360.0f);
		else if (orientation > 180.0f)
			return (int) -(orientation - 360.0f);
		else
			return (int) -orientation;
	}

	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#getCurrentLocation()
	 */
	@Override
	public Location getCurrentLocation() {
		return mCurrentLocation;
	}

	/**
	 * Sets the current location.
	 *
	 * @param mCurrentLocation the new current location
	 */
	public void setCurrentLocation(Location mCurrentLocation) {
		this.mCurrentLocation = mCurrentLocation;
	}

	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#getCurrentLocationBearing()
	 */
	@Override
	public float getCurrentLocationBearing() {
		return mCurrentLocationBearing;
	}

	/**
	 * Sets the current location bearing.
	 *
	 * @param mCurrentLocationBearing the new current location bearing
	 */
	public void setCurrentLocationBearing(float mCurrentLocationBearing) {
		this.mCurrentLocationBearing = mCurrentLocationBearing;
	}

	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#getBearingToTargetLoc()
	 */
	@Override
	public float getBearingToTargetLoc() {
		return mBearingToTargetLoc;
	}

	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#getTeslaXYZ()
	 */
	@Override
	public double getTeslaXYZ() {
		return teslaXYZ;
	}

	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#getTeslaGeoField()
	 */
	@Override
	public float getTeslaGeoField() {
		return teslaGeoField;
	}

	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#getMagneticFieldStrength()
	 */
	@Override
	public int getMagneticFieldStrength() {
		// The measured strength is reported only in sensor mode and only when it exceeds the
		// expected field; otherwise the result is 0.
		if (!isUseGpsOrientation && mGeoField != null && teslaXYZ > teslaGeoField)
			return teslaXYZ;
		return 0;
	}

	/* (non-Javadoc)
	 * @see sk.elradex.nawi.trial.views.IMapManager#registerArrowView(sk.elradex.nawi.trial.views.ICompassCircleView)
	 */
	@Override
	public void registerArrowView(ICompassCircleView arrowView) {
		this.arrowView = arrowView;
	}

	/*
	 * ---------------- private classes --------------
	 */
	/**
	 * The Class OrientListener.
	 */
	private class OrientListener implements SensorEventListener {
		
		/**
		 * Instantiates a new orient listener.
		 *
		 * @param cache the cache
		 */
		public OrientListener(int cache) {
			// This constructor and the one in PeriodicDisplayUpdate both set the shared window
			// length and reset the window. Whichever is constructed last decides the length.
			valuesCacheLength = cache;
			init();
		}

		/* (non-Javadoc)
		 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
		 */
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		
		/* (non-Javadoc)
		 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
		 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (!isUseGpsOrientation) {
				if (mDebugUseOrientationSensor) {
					switch (event.sensor.getType()) {
					case Sensor.TYPE_ORIENTATION:
						// The orientation sensor reports azimuth in degrees directly.
						mOrientation = event.values[0];
						turnCompassArrow();
						break;
					}
					
				} else {
					switch (event.sensor.getType()) {
					case Sensor.TYPE_ACCELEROMETER:
						mGravity = event.values.clone();
						break;
					case Sensor.TYPE_MAGNETIC_FIELD:
						mMagnetic = event.values.clone();
						// Magnitude of the field vector in microtesla, truncated; (30, 0, 40)
						// gives 50.
						teslaXYZ = (int) Math.sqrt(mMagnetic[0] * mMagnetic[0] + mMagnetic[1] * mMagnetic[1] + mMagnetic[2] * mMagnetic[2]);
						if ((mGeoField != null)) {
							// GeomagneticField reports nanotesla. Dividing by 1000 gives
							// microtesla, like the sensor, so 48000 nT becomes 48.
							teslaGeoField = mGeoField.getFieldStrength() / 1e3f;
						}
						break;
					default:
						return; // we can't do anything...
					}
					if ((mGravity != null) && (mMagnetic != null)) {
						SensorManager.getRotationMatrix(rotationMatrix, null, mGravity, mMagnetic);
						SensorManager.getOrientation(rotationMatrix, mValues);
						// getOrientation gives azimuth in radians from -π to π. For example, -π/2
						// becomes -90 degrees before floatTo360.
						mOrientation = CommonUtils.floatTo360(((float) (mValues[0] * 180f / Math.PI)));
						turnCompassArrow();
					}
				}
			}
		}		
	}

	/**
	 * Periodically updates the orientation, the GPS signal state, the turn alarm and the listeners.
	 */
	private class PeriodicDisplayUpdate implements Runnable {

		/** The refresh rate. */
		private int refreshRate = 500;

		/** The counter of runs since the last target location check. */
		private int ticksSinceCheck = 0;

		/**
		 * Sets the refresh rate.
		 *
		 * @param refreshRate the new refresh rate
		 */
		public void setRefreshRate(int refreshRate) {
			this.refreshRate = refreshRate;
		}

		/**
		 * Instantiates a new periodic display update.
		 *
		 * @param refreshRate the refresh rate
		 * @param cache the cache
		 */
		public PeriodicDisplayUpdate(int refreshRate, int cache) {
			this.refreshRate = refreshRate;
			valuesCacheLength = cache;
			init();
		}

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			if (mPeriodicUpdate != null) {

				// Switching to the GPS bearing pauses the sensors but keeps the listener.
				// onStartSensors can then re-register it later without rebuilding the averaging
				// window.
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
					// The GPS bearing is measured from true north and does not depend on screen
					// rotation.
					mOrientation = mCurrentLocationBearing;
					turnCompassArrow();
				}

				/* Signal that we acquired gps signal*/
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
		            	int[] audioArr = {R.raw.gps_signal_lost};
		            	startMediaPlayer(audioArr, null);
		            	updateOverlayListeners(16);
					}
					if (!playSignalFoundSound) {
					 	playSignalFoundSound = true;
					}
				}

				/* Start turn alarm if has to*/
				startTurnAlarm();

				/* Update the display */
				updateOverlayListeners(1);

				if (isSleepMode) {
					checkTargetLoc();
					// Route logic runs only while an overlay listener and an arrow view are
					// registered.
					if (!mOverlayListeners.isEmpty() && arrowView != null) {
						onLocationChangedLogic();
						updateOverlayListeners(8);
					}
				} else {
					// Outside sleep mode the target is checked on the 13th run and then every 12th
					// run, which is every 6 seconds at 500 ms. In sleep mode it is checked on
					// every run, but runs are ten times further apart.
					if (ticksSinceCheck > 11) { // check the target location only every few runs
						checkTargetLoc();
						ticksSinceCheck = 0;
						if (!mOverlayListeners.isEmpty() && arrowView != null) {
							onLocationChangedLogic();
							updateOverlayListeners(8);
						}
					}
					ticksSinceCheck++;
				}

				// The task reschedules itself. stopPeriodicUpdate removes the pending run and nulls
				// mPeriodicUpdate.
				mHandler.postDelayed(mPeriodicUpdate, refreshRate);
			}
		}

		/**
		 * Check target loc.
		 */
		private void checkTargetLoc() {
			if (mIsDebugGpsRecalcRoute) {
				if (mCurrentLocation != null) {
					// mCurrentLocation is non-null here. The test therefore reduces to this: speed
					// is non-zero and, for a positive speed, the fix is at least 50 m from
					// mPreviousLocation or there is none. mPreviousLocation is the route point
					// before the target, not the previous fix.
					if ( ( mCurrentLocation == null || mCurrentLocation.getSpeed() != 0 ) //it is not power save mode
							&& ( mCurrentLocation == null || !(mCurrentLocation.getSpeed() > 0) || //or if it is, then some movement was detected
							
							mPreviousLocation == null || !(mCurrentLocation.distanceTo(mPreviousLocation) < 50) ) ) {
						// The queue is seeded with the current target, and its relevance data is
						// cleared before queuing.
						if (targetLocDataQueue.isEmpty() && mTargetLocationData != null) {
							mTargetLocationData.setRelevanceData(null);
							targetLocDataQueue.add(mTargetLocationData);	
						}
						ArrayList<LocationData> retainFromQueueList = null;
						for (LocationData targetLoc : targetLocDataQueue) {
							if (mCurrentLocation == null)
								continue;
							Boolean isApproaching = targetLoc.isApproaching(mCurrentLocation);
							// A point whose approach state cannot be decided yet is skipped for
							// this run.
							if (isApproaching == null) { 
								continue;
							}
							// When isApproaching reports false, the route point after this one is
							// queued. The queue keeps at most two entries and no duplicates.
							if (!(isApproaching)) {
								RouteData routeData = Globals.getInstance().getOptimalRouteData();
								if ( routeData != null ) {
									LocationData nextTarget = routeData.getNextLocation(targetLoc);
									if (
											nextTarget != null
											&& targetLocDataQueue.size() < 2 //inserting more than 1 can be expensive
											&& !targetLocDataQueue.contains(nextTarget)
											) {
										doOnMissedTurn();
										nextTarget.setRelevanceData(null);//do not do distance to next turn loc
										targetLocDataQueue.add(targetLocDataQueue.indexOf(targetLoc) + 1, nextTarget);
										break; // the queue changed under the loop; the new point is checked from the next run
									}
								}
								continue;
							}
								else { //if targetLocation is approached
									// Approaching a queued point other than the current target
									// makes that point the new target. Returning at once matters,
									// because doOnRecalculate replaces the queue through
									// initTurnValues.
									if (!targetLoc.getLocation().equals(mTargetLocationData.getLocation())) { //an other queued location is approached
										mIsDebugGpsRecalcRoute = false;
										doOnRecalculate(targetLoc, true);
										mIsDebugGpsRecalcRoute = true;
										return;
									}
									else {
										//CurrentTarget is first all other targets have to be cleared
										if (targetLocDataQueue.size() > 1) {
											retainFromQueueList = new ArrayList<>();
											retainFromQueueList.add(targetLoc);
										}
										break;
									}
								}
						}
						if (retainFromQueueList != null)
							targetLocDataQueue.retainAll(retainFromQueueList);
					}
				}
			}
		}

		private void doOnMissedTurn() {
		}
	}
}
