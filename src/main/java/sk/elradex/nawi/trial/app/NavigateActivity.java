/*
 * Drives the navigation screen. It swaps a map, an eco or a logger layout inside one container and
 * fills the top and bottom panels with bearing, distance, speed and time figures taken from the
 * current layout and the route held in Globals. The layout reports back through the
 * IOSMapOverlayListener methods, whose integer codes choose which parts of the screen are redrawn,
 * while onResume rebuilds the layout and reloads route and preference values in a fixed order. A
 * one-minute CountDownTimer opens the screen saver activity after inactivity when the preference
 * allows it, and touches, buttons and some layout events restart it. Optional track recording runs
 * a self-reposting Runnable on a Handler that samples a GpsTracker and draws its path on the map;
 * stopping it can show a GPX export dialog, and leaving navigation clears route and man-overboard
 * data in Globals and returns to the route map screen.
 */
package sk.elradex.nawi.trial.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.osmdroid.tileprovider.IRegisterReceiver;

import sk.elradex.nawi.trial.base.GpsLocation;
import sk.elradex.nawi.trial.base.Trip;
import sk.elradex.nawi.trial.component.MyImageButton;
import sk.elradex.nawi.trial.data.LocationData;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.data.ToastTypeEnum;
import sk.elradex.nawi.trial.gpstracker.GpsTracker;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.utils.GpxExporterDialog;
import sk.elradex.nawi.trial.views.NavigateAbstractLayout;
import sk.elradex.nawi.trial.views.NavigateEcoLayout;
import sk.elradex.nawi.trial.views.NavigateMapLayout;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;

/**
 * The Class NavigateActivity. Used for logic navigate calculations.
 */
public class NavigateActivity extends Activity implements IRegisterReceiver, IOSMapOverlayListener {

    /** The optimal route data. */
    private RouteData optimalRouteData;

    /** The target location. */
    private Location targetLocation;

    /** Whether the target location is a turn location. */
    private boolean isTurnLocTargetLoc;

    /** The is use metric units. */
    private boolean isUseMetricUnits;

    // Labels
    /** The m bearing label tv. */
    private TextView mBearingLabelTV;

    // Top data
    /** The m bearing tv. */
    private TextView mBearingTV;

    /** The m curr bearing label tv. */
    private TextView mCurrBearingLabelTV;

    /** The m curr bearing tv. */
    private TextView mCurrBearingTV;

    /** The m distance tv. */
    private TextView mDistanceTV;

    /** The m distance unit tv. */
    private TextView mDistanceUnitTV;

    /** The m speed tv. */
    private TextView mSpeedTV;

    /** The m speed unit tv. */
    private TextView mSpeedUnitTV;

    /** The m time tv. */
    private TextView mTimeTV;

    /** The m time unit tv. */
    private TextView mTimeUnitTV;

    // Bottom data
    /** The m destination image. */
    private ImageView mDestinationImage;

    /** The m turn image. */
    private ImageView mTurnImage;

    /** The m distance total tv. */
    private TextView mDistanceTotalTV;

    /** The m time total tv. */
    private TextView mTimeTotalTV;

    /** The m gps off tv. */
    private TextView mGpsOffTV;

    // Bottom navigation panel
    /** The m force to prev btn. */
    private MyImageButton mForceToPrevBtn;

    /** The m force to next btn. */
    private MyImageButton mForceToNextBtn;

    /** The m recalculate btn. */
    private ImageButton mRecalculateBtn;

    /** The m lock screen btn. */
    private MyImageButton mLockScreenBtn;

    /** The m options btn. */
    private ImageButton mOptionsBtn;

    /** The top bar layout. */
    LinearLayout topBarLayout;

    /** The shared prefs values. */
    private PrefsValues mPrefsValues;

    /** The distance. */
    float dist = 0;

    /** The speed. */
    float currentSpeed = 0;

    /** The calculated speed. */
    float calculatedSpeed = 0;

    /** The time. */
    float time = 0;

    /** The hours. */
    private int hours;

    /** The minutes. */
    private int minutes;

    /** The current location. */
    private Location currentLocation;

    /** The m handler. */
    private Handler mHandler;

    /** The degree symbol. */
    private String degreeSymbol;

    /** The gps tracker. */
    private GpsTracker gpsTracker;

    /** The gps stable. */
    private boolean gpsStable = true;

    /** The is logger mode. */
    private boolean isLoggerMode = false;

    /** The screen saver timer. */
    private CountDownTimer screenSaverTimer = null;

    /** The is auto screen saver. */
    private boolean isAutoScreenSaver;

    /** The navigate layout. */
    private NavigateAbstractLayout navigateLayout;

    /** The logger tv. */
    private TextView loggerTV;

    /** The scroll view. */
    private ScrollView scrollView;

    /**
     * Track recording start time and elapsed recording time.
     */
    long mTrackStartTime = 0, mTrackCurrentTime = 0;

    /**
     * Trip taken from globals when track recording starts.
     */
    Trip mLastTrip;

    /**
     * Last used GPS location.
     */
    GpsLocation mLastGpsLocation;

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The keep-screen-on flag is set before anything is shown, so it holds for the whole
        // session. Only the fixed widgets are looked up here; navigateLayout is still null at this
        // point and is first built in onResume.
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The preferences object is fetched once and kept; later reads of eco mode, units, screen
        // saver, orientation and zoom level all go through this reference.
        mPrefsValues = Globals.getInstance().getPrefsValues();

        setContentView(R.layout.navigate);

        // Top
        mBearingTV = (TextView) findViewById(R.id.textViewMapNavBearing);
        mBearingLabelTV = (TextView) findViewById(R.id.textViewMapNavBearingLabel);
        mCurrBearingTV = (TextView) findViewById(R.id.textViewMapNavCurrBearing);
        mCurrBearingLabelTV = (TextView) findViewById(R.id.textViewMapNavCurrBearingLabel);
        // Its background is switched between a red and a green gradient by updateOrietationView.
        topBarLayout = (LinearLayout) findViewById(R.id.topBar);
        mDistanceTV = (TextView) findViewById(R.id.textViewMapNavDistance);
        mDistanceUnitTV = (TextView) findViewById(R.id.textViewMapNavDistanceUnit);
        mSpeedTV = (TextView) findViewById(R.id.textViewMapNavSpeed);
        mSpeedUnitTV = (TextView) findViewById(R.id.textViewMapNavSpeedUnit);
        mTimeTV = (TextView) findViewById(R.id.textViewMapNavTime);
        mTimeUnitTV = (TextView) findViewById(R.id.textViewMapNavTimeUnit);

        // Bottom
        mDistanceTotalTV = (TextView) findViewById(R.id.textViewMapNavDistanceTotal);
        mTimeTotalTV = (TextView) findViewById(R.id.textViewMapNavTimeTotal);
        mDestinationImage = (ImageView) findViewById(R.id.imageDestination);
        mTurnImage = (ImageView) findViewById(R.id.imageTurn);
        mGpsOffTV = (TextView) findViewById(R.id.textViewGpsOff);

        // Navigation panel
        mForceToPrevBtn = (MyImageButton) findViewById(R.id.btnMapNavToPrev);
        // Each navigation button calls stopScreenSaver first, so with the auto screen saver on,
        // the one-minute inactivity countdown restarts before the button's action runs.
        mForceToPrevBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopScreenSaver();
                doOnForceToPrevClick();
            }
        });
        mForceToNextBtn = (MyImageButton) findViewById(R.id.btnMapNavToNext);
        mForceToNextBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopScreenSaver();
                doOnForceToNextClick();
            }
        });
        mRecalculateBtn = (ImageButton) findViewById(R.id.btnMapNavRecalculate);
        mRecalculateBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopScreenSaver();
                // Recalculation opens SetterWindParamActivity; when this activity resumes,
                // onResume reloads whatever route Globals then holds.
                final Intent intent = new Intent(NavigateActivity.this, SetterWindParamActivity.class);
                startActivity(intent);
            }
        });
        mLockScreenBtn = (MyImageButton) findViewById(R.id.btnMapNavLockScreen);
        mLockScreenBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The lock button cancels the countdown and opens the screen saver at once,
                // whatever the auto screen saver preference says, because it passes true directly.
                stopScreenSaverCounter();
                startScreenSaver(true);
            }
        });
        mOptionsBtn = (ImageButton) findViewById(R.id.btnMapNavOptions);
        mOptionsBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                stopScreenSaver();
                openOptionsMenu();
            }
        });

        // The cached degree symbol is appended to the relative bearing text in
        // updateOrietationView.
        degreeSymbol = this.getResources().getString(R.string.degree_symbol);
    }

    /**
     * Orientation is forced from preferences on every resume, then the layout is rebuilt. The
     * order matters: prepareNavigateLayout must create navigateLayout before updateValuesFromPrefs
     * forwards to it, and updateValuesFromPrefs must load the route, target and unit flags before
     * initView draws with them.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mPrefsValues.isPortraitScreenOrientation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Any exception in this chain, such as a null route in Globals, skips the remaining steps
        // and only shows the map loading error toast.
        try {
            prepareNavigateLayout();
            navigateLayout.initValues();
            updateValuesFromPrefs();
            initView();
            navigateLayout.onStartActivity();
            // The arrow map manager held in Globals is told about the start after the layout is.
            Globals.getInstance().getArrowMapManager().onStartActivity();
        } catch (Exception err) {
            CommonUtils.showToast(NavigateActivity.this,
                    getResources().getString(R.string.error_map_loading), ToastTypeEnum.ERROR);
        }

        // This runs after the preferences are loaded, so isAutoScreenSaver is current; when true
        // it restarts the countdown and broadcasts the finish action for the screen saver.
        stopScreenSaver();
    }

    @Override
    protected void onPause() {
        // The countdown is cancelled so it does not fire while this activity is paused; onResume
        // starts it again through stopScreenSaver.
        stopScreenSaverCounter();
        // navigateLayout is null when onResume failed before it was first created.
        if (navigateLayout != null) {
            navigateLayout.onStopActivity();
        }
        // save current zoom level
        if (navigateLayout instanceof NavigateMapLayout) {
            // Only the map layout has a zoom level; with the eco or logger layout the stored value
            // is left unchanged.
            mPrefsValues.setZoomLevel(((NavigateMapLayout) navigateLayout).getMapView().getZoomLevel());
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Recording is stopped without a dialog; nulling mPeriodicUpdate makes any queued
        // PeriodicGpsTracker run stop re-posting itself. The overlay listener is unregistered
        // before the layout is destroyed.
        stopGpsTracker(false, false);
        if (navigateLayout != null) {
            navigateLayout.unregisterOverlayListener(this);
            navigateLayout.onDestroyActivity();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the preferences screen is handled: after it closes, values are re-read and the unit
        // labels reset, as the units may have changed. Other request codes have no effect.
        switch (requestCode) {
        case Constants.PREFS_DONE:
            // Preferences activity finished
            updateValuesFromPrefs();
            initTopView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.navigate_mode_chooser, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.menu_gps_tracking);

        // The tracking item's title follows whether a GpsTracker exists, and it is set each time
        // the menu is about to open.
        if (gpsTracker == null) {
            menuItem.setTitle("START TRACK RECORDING");
        } else {
            menuItem.setTitle("STOP TRACK RECORDING");
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu choice clears logger mode, so the next prepareNavigateLayout, including the one
        // in onResume after the preferences screen, builds the eco or map layout again; only the
        // logger item sets the flag back to true.
        isLoggerMode = false;
        switch (item.getItemId()) {
        case R.id.menu_preferences:
            startActivityForResult(new Intent(this, PrefsActivity.class), Constants.PREFS_DONE);
            return true;

        case R.id.menu_map_mode:
            // Switching happens only from an eco layout, and the logger screen also uses
            // NavigateEcoLayout, so this item leaves logger mode for the map. The eco flag is
            // saved first because prepareNavigateLayout picks the layout from it; with the map
            // already shown nothing happens.
            if (navigateLayout instanceof NavigateEcoLayout) {
                mPrefsValues.setEcoMode(false);
                try {
                    prepareNavigateLayout();
                    navigateLayout.onStartActivity();
                } catch (Exception err) {
                    CommonUtils.showToast(NavigateActivity.this,
                            getResources().getString(R.string.error_map_loading), ToastTypeEnum.ERROR);
                }

                // The analytics event is sent only when the layout actually changed.
                NawiApplication.getInstance().trackEvent("Navigate", "MENU", "Map");
            }
            return true;
        case R.id.menu_eco_mode:
            // Mirror of the map case: it acts only while the map layout is shown and stores the
            // flag before rebuilding.
            if (navigateLayout instanceof NavigateMapLayout) {
                mPrefsValues.setEcoMode(true);
                try {
                    prepareNavigateLayout();
                    navigateLayout.onStartActivity();
                } catch (Exception err) {
                    CommonUtils.showToast(NavigateActivity.this,
                            getResources().getString(R.string.error_map_loading), ToastTypeEnum.ERROR);
                }

                NawiApplication.getInstance().trackEvent("Navigate", "MENU", "Eco");
            }
            return true;
        case R.id.menu_augm_real_mode:
            // Augmented reality is a separate activity started on top of this one.
            final Intent intent = new Intent(this, AugmentedRealityActivity.class);
            startActivity(intent);
            return true;
        case R.id.menu_man_over_board:
            // The man-overboard point is the map's own location point converted to a Location and
            // stored in Globals, after which the icon overlay and layout values are refreshed.
            // Without the map layout nothing is stored.
            if (navigateLayout instanceof NavigateMapLayout) {
                Globals.getInstance().setManOverBoardLocation(
                        CommonUtils.convertGeoPointToLocation(((NavigateMapLayout) navigateLayout)
                                .getMyLocationPoint()));
                if (navigateLayout instanceof NavigateMapLayout) {
                    ((NavigateMapLayout) navigateLayout).refreshIconOverlay(optimalRouteData);
                    ((NavigateMapLayout) navigateLayout).updateValuesFromPrefs();
                }

                NawiApplication.getInstance().trackEvent("Navigate", "MENU", "Man overboard");
            }
            return true;
        case R.id.menu_logger_mode:
            // Logger mode replaces the panel area with a scrolling text log; the flag must be set
            // before prepareNavigateLayout reads it.
            isLoggerMode = true;
            try {
                prepareNavigateLayout();
                navigateLayout.onStartActivity();
            } catch (Exception err) {
                CommonUtils.showToast(NavigateActivity.this,
                        getResources().getString(R.string.error_map_loading), ToastTypeEnum.ERROR);
            }
            return true;
        case R.id.menu_gps_tracking:
            // Both branches only open a confirmation dialog; the tracker starts or stops when the
            // user confirms. The analytics event is sent when the dialog opens, whether or not it
            // is later confirmed.
            if (gpsTracker == null) {
                doOnStartGpsTracker();

                NawiApplication.getInstance().trackEvent("Navigate", "MENU", "Gps tracker started");
            } else {
                doOnStopGpsTracker();
                NawiApplication.getInstance().trackEvent("Navigate", "MENU", "Gps tracker stopped");
            }
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back restarts the countdown and asks for confirmation; stopping a recording or leaving
        // navigation happens in onBackPressedLogic.
        stopScreenSaver();
        doOnBackPressed();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches not consumed by any child view reach this method, so they also count as activity
        // for the screen saver.
        stopScreenSaver();
        return super.onTouchEvent(event);
    }

    /**
     * Start screen saver counter.
     */
    private void startScreenSaverCounter() {
        // The timer is created once and reused: 60000 ms in total with 1000 ms ticks that do
        // nothing, so only onFinish matters. It is cancelled before start, so every call restarts
        // the countdown from a full minute.
        if (screenSaverTimer == null) {
            screenSaverTimer = new CountDownTimer(60000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // empty method
                }

                @Override
                public void onFinish() {
                    // onFinish goes through the preference-checked overload, so an expired
                    // countdown opens nothing while the auto screen saver is off.
                    startScreenSaver();
                }
            };
        }

        stopScreenSaverCounter();
        screenSaverTimer.start();
    }

    /**
     * Stop screen saver counter.
     */
    private void stopScreenSaverCounter() {
        // Does nothing before the timer has been created.
        if (screenSaverTimer != null) {
            screenSaverTimer.cancel();
        }
    }

    /**
     * Start screen saver.
     */
    private void startScreenSaver() {
        startScreenSaver(isAutoScreenSaver);
    }

    private void startScreenSaver(boolean isScreenSaver) {
        // Opens ScreenSaverActivity only when the argument is true; the no-argument form passes
        // the auto screen saver preference, while the lock button passes true.
        if (isScreenSaver == true) {
            final Intent intent = new Intent(this, ScreenSaverActivity.class);
            startActivity(intent);
        }
    }

    private void stopScreenSaver() {
        // With the auto screen saver off this does nothing, so touches and buttons neither start
        // nor restart the countdown.
        stopScreenSaver(isAutoScreenSaver);
    }

    /**
     * Stop screen saver.
     */
    private void stopScreenSaver(boolean isScreenSaver) {
        // Restarts the countdown and sends the finish_screen_saver_activity action through
        // LocalBroadcastManager, so only receivers inside this app get it. Layout events call this
        // with true, which restarts the countdown even when the preference is off;
        // startScreenSaver() then opens nothing when it ends.
        if (isScreenSaver == true) {
            startScreenSaverCounter();

            final Intent intent = new Intent("finish_screen_saver_activity");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Prepare navigate layout.
     *
     * @throws Exception
     *             the exception
     */
    void prepareNavigateLayout() throws Exception {
        // Every branch stops and destroys the previous layout before clearing the container, so
        // one layout is live after each rebuild. Logger mode builds a NavigateEcoLayout but never
        // adds it to the container, which shows a ScrollView holding loggerTV instead; the layout
        // is still registered, so its callbacks reach this activity.
        if (isLoggerMode) {
            if (navigateLayout != null) {
                navigateLayout.onStopActivity();
                navigateLayout.onDestroyActivity();
            }
            final LinearLayout myMapLinLayout = (LinearLayout) findViewById(R.id.myMapNavigatorLayout);
            myMapLinLayout.removeAllViews();
            navigateLayout = new NavigateEcoLayout(this, Globals.getInstance().getArrowMapManager(), Globals
                    .getInstance().getGpsLocationProvider());

            scrollView = new ScrollView(this);
            scrollView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            loggerTV = new TextView(this);
            loggerTV.setTextSize(12);

            scrollView.addView(loggerTV);

            myMapLinLayout.addView(scrollView);
            navigateLayout.registerOverlayListener(this);
        } else {
            // Outside logger mode the stored eco flag picks NavigateEcoLayout, which also takes
            // the GPS location provider, or NavigateMapLayout.
            if (mPrefsValues.isEcoMode()) {
                if (navigateLayout != null) {
                    navigateLayout.onStopActivity();
                    navigateLayout.onDestroyActivity();
                }
                final LinearLayout myMapLinLayout = (LinearLayout) findViewById(R.id.myMapNavigatorLayout);
                myMapLinLayout.removeAllViews();
                navigateLayout = new NavigateEcoLayout(this, Globals.getInstance().getArrowMapManager(), Globals
                        .getInstance().getGpsLocationProvider());
                myMapLinLayout.addView(navigateLayout);
                navigateLayout.registerOverlayListener(this);
            } else {
                if (navigateLayout != null) {
                    navigateLayout.onStopActivity();
                    navigateLayout.onDestroyActivity();
                }
                final LinearLayout myMapLinLayout = (LinearLayout) findViewById(R.id.myMapNavigatorLayout);
                myMapLinLayout.removeAllViews();
                navigateLayout = new NavigateMapLayout(this, Globals.getInstance().getArrowMapManager());
                myMapLinLayout.addView(navigateLayout);
                // Only the map layout draws overlays: the route, the tracker's trip while
                // recording (null otherwise) and the trip held in Globals.
                navigateLayout.registerOverlayListener(this);
                ((NavigateMapLayout) navigateLayout).prepareOverlays(optimalRouteData, gpsTracker == null ? null
                        : gpsTracker.getTrip(), Globals.getInstance().getTrip());
            }
        }
    }

    /**
     * On back pressed logic.
     */
    public void onBackPressedLogic() {
        // While recording, exiting only stops the recording and shows the GPX export dialog with
        // this activity as its third argument; navigation stays open. Otherwise the route,
        // alternative route and man-overboard data are cleared in Globals and RouteMapActivity is
        // started with FLAG_ACTIVITY_CLEAR_TOP before this activity finishes.
        if (gpsTracker != null) {
            stopGpsTracker(true, true);
        } else {
            super.onBackPressed();
            Globals.getInstance().setOptimalRouteData(null);
            Globals.getInstance().setAlterRouteData(null);
            Globals.getInstance().setManOverBoardLocation(null);

            final Intent intent = new Intent(this, RouteMapActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Update values from prefs.
     */
    private void updateValuesFromPrefs() {
        // The route is re-read from Globals on every call, so targetLocation and
        // isTurnLocTargetLoc follow whatever target it holds now, for example on event codes 3 and
        // 4. A null route or target throws here, and navigateLayout must already exist because the
        // call is forwarded to it.
        optimalRouteData = Globals.getInstance().getOptimalRouteData();
        targetLocation = optimalRouteData.getTargetLocation().getLocation();
        isTurnLocTargetLoc = optimalRouteData.isTurnLocTargetLoc();
        isUseMetricUnits = mPrefsValues.useMetricUnits();
        isAutoScreenSaver = mPrefsValues.isScreenSaver();

        navigateLayout.updateValuesFromPrefs();
    }

    /**
     * Inits the views.
     */
    private void initView() {
        // Overlays are prepared again from the reloaded route, then unit labels, turn widgets and
        // all figures are drawn; the final updateView needs the units and target set by
        // updateValuesFromPrefs.
        if (navigateLayout instanceof NavigateMapLayout) {
            ((NavigateMapLayout) navigateLayout).prepareOverlays(optimalRouteData, gpsTracker == null ? null
                    : gpsTracker.getTrip(), Globals.getInstance().getTrip());
        }

        initTopView();
        updateTurnLocViews();
        updateView();
    }

    /**
     * Full refresh. updateTopView runs before updateBottomView because it stores currentLocation
     * and the averaged currentSpeed that the bottom totals use.
     */
    @Override
    public void updateView() {
        updateOrietationView();
        updateTopView();
        updateTopViewLabels();
        updateBottomView();
        navigateLayout.updateMagneticFieldView();
    }

    /**
     * Layout event codes pick a partial refresh: 3 and 6, and 5 after its toast, reload the route
     * and turn widgets; 4 also refreshes all overlays and redraws everything; 8 redraws figures
     * without the orientation; 10 and 11 only restart the countdown; 12 does nothing; 15 and 16
     * mark GPS stable or lost; 20 runs the exit logic without a dialog; any other code does a full
     * refresh.
     */
    @Override
    public void updateView(int parameter) {
        switch (parameter) {
        case 0: // onLocationChanged
            if (gpsTracker != null) {
                // The recorder is handed the layout's location before the layout processes the
                // change.
                gpsTracker.onLocationChanged(navigateLayout.getMyLocation());
            }
            navigateLayout.onLocationChanged();
            break;
        case 1: // onOrientationChanged
            updateOrietationView();
            break;
        case 2:
            if (navigateLayout instanceof NavigateMapLayout) {
                ((NavigateMapLayout) navigateLayout).showCenterButton();
            }
            break;
        case 3:
            // Passing true restarts the countdown and sends the finish broadcast regardless of the
            // preference.
            stopScreenSaver(true);
            updateValuesFromPrefs();
            updateTurnLocViews();
            updateTopViewLabels();
            if (navigateLayout instanceof NavigateMapLayout) {
                ((NavigateMapLayout) navigateLayout).refreshIconOverlay(optimalRouteData);
            }
            break;
        case 4:
            updateValuesFromPrefs();
            updateTurnLocViews();
            if (navigateLayout instanceof NavigateMapLayout) {
                ((NavigateMapLayout) navigateLayout).refreshOverlays();
            }
            updateView();
            break;
        case 5: // turn point missed
            CommonUtils.showToast(getApplicationContext(),
                    getResources().getString(R.string.mna_turn_point_missed), ToastTypeEnum.INFO);
            // After the toast, the missed turn point is handled exactly like code 3.
            updateView(3);
            break;
        case 6:
            updateView(3);
            break;
        case 7: // onArrivedToDestination
            stopScreenSaver(true);
            // This only asks whether to leave; confirming runs onBackPressedLogic, which stops a
            // recording first if one is running.
            doOnArrivedToDestination();
            NawiApplication.getInstance().trackEvent("Navigate", "Location", "Arrived to destination",
                    1);
            break;
        case 8:
            updateTopView();
            updateBottomView();
            navigateLayout.updateMagneticFieldView();
            break;
        case 10:
            stopScreenSaver(true);
            break;
        case 11:
            stopScreenSaver(true);
            break;
        case 12:
            break;
        case 15:
            navigateLayout.updateLocationSearchingBtnView(false);
            // gpsStable gates the speed figure: while it is false, updateTopView shows 0 whatever
            // the location reports.
            gpsStable = true;
            break;
        case 16:
            navigateLayout.updateLocationSearchingBtnView(true);
            gpsStable = false;
            // Redraws at once, so the speed drops to 0 as soon as GPS is reported lost.
            updateTopView();
            break;
        case 20:
            onBackPressedLogic();
            break;
        default:
            updateView();
            break;
        }
    }

    @Override
    public void updateView(final String logText) {
        // Each call appends its text on a new line and scrolls to the bottom. Once the text
        // exceeds 10000 characters the view is cleared instead and that call's text is not shown,
        // so the log restarts empty. Outside logger mode, or before the logger view exists, calls
        // are ignored.
        if (isLoggerMode && loggerTV != null) {
            if (loggerTV.getText().length() > 10000) {
                loggerTV.setText("");
            } else {
                loggerTV.setText(loggerTV.getText() + "\n" + logText);
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }
    }

    /**
     * Inits the top view.
     */
    private void initTopView() {
        // Only the unit labels are set from the metric preference; updateTopView later overwrites
        // the distance label with metres or kilometres as the distance changes.
        if (isUseMetricUnits) {
            mDistanceUnitTV.setText(R.string.unit_distance_metric);
            mSpeedUnitTV.setText(R.string.unit_speed_metric);
        } else {
            mDistanceUnitTV.setText(R.string.unit_distance);
            mSpeedUnitTV.setText(R.string.unit_speed);
        }
    }

    /**
     * Update orietation view.
     */
    private void updateOrietationView() {
        // Positive relative bearings get an explicit plus sign and a red bar, zero or negative
        // ones a green bar. Example: 15 shows +15 with the degree symbol on red, -20 shows -20 on
        // green and 0 shows 0 on green.
        if (navigateLayout.getDisplayedOrientation() > 0) {
            mCurrBearingTV.setText(String.format("%s%d%s", "+", navigateLayout.getDisplayedOrientation(),
                    degreeSymbol));
            topBarLayout.setBackgroundDrawable(getResources()
                    .getDrawable(R.drawable.gradient_red_background));
        } else {
            mCurrBearingTV.setText(String.format("%d%s", navigateLayout.getDisplayedOrientation(),
                    degreeSymbol));
            topBarLayout.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.gradient_green_background));
        }
    }

    /**
     * Update gps off view.
     *
     * @param visible
     *            the visible
     */
    private void updateGpsOffView(boolean visible) {
        // The GPS-off text and the turn arrow share a slot: showing one hides the other.
        if (visible) {
            mGpsOffTV.setVisibility(View.VISIBLE);
            mTurnImage.setVisibility(View.GONE);
        } else {
            mGpsOffTV.setVisibility(View.GONE);
            mTurnImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks if is navigating to turn location.
     *
     * @return true, if is navigating to turn location
     */
    private boolean isNavigatingToTurnLocation() {
        // True only for an intermediate turn target with both locations known; updateBottomView
        // draws totals only in that case.
        return isTurnLocTargetLoc && currentLocation != null && targetLocation != null;
    }

    /**
     * Update top view labels.
     */
    private void updateTopViewLabels() {
        // The labels name the turn or the destination depending on the kind of the current target.
        if (isTurnLocTargetLoc) {
            mBearingLabelTV.setText(getResources().getString(R.string.bearingToTurnLabel));
            mCurrBearingLabelTV.setText(getResources().getString(R.string.relativeBearingToTurnLabel));
        } else {
            mBearingLabelTV.setText(getResources().getString(R.string.bearingToDestinationLabel));
            mCurrBearingLabelTV.setText(getResources().getString(R.string.relativeBearingToDestinationLabel));
        }
    }

    /**
     * Update top view.
     */
    private void updateTopView() {
        // The bearing is passed through CommonUtils.floatTo360 and truncated to an int before
        // formatting.
        mBearingTV.setText(String.format("%d%s", (int) CommonUtils.floatTo360(navigateLayout
                .getBearingToTargetLoc()), getResources().getString(R.string.degree_symbol)));

        // currentLocation is stored in the field here, so updateBottomView and
        // isNavigatingToTurnLocation use the value read in this call.
        currentLocation = navigateLayout.getCurrentLocation();

        if (currentLocation != null && targetLocation != null) {
            // A reported speed of 0 falls back to the route's planned speed to the next point, so
            // a stop does not zero the estimate; otherwise the speed is a running average of the
            // last value and the new one. Example: 4 m/s before and 6 m/s reported gives 5 m/s,
            // and another 6 gives 5.5.
            if (currentLocation.getSpeed() == 0) {
                currentSpeed = optimalRouteData.getTargetLocation().getSpeedToNext();
            } else {
                currentSpeed = (currentSpeed + currentLocation.getSpeed()) / 2;
            }

            dist = currentLocation.distanceTo(targetLocation);
            // Location distances are metres and speeds metres per second, so distance over speed
            // is seconds and time is kept in milliseconds. Example: 3000 m at 2 m/s is 1500 s,
            // time 1500000, giving hours 0 and minutes 25. With no positive speed the time is 0.
            if (currentSpeed > 0) {
                time = (currentLocation.distanceTo(targetLocation) / currentSpeed) * 1000;
            } else {
                time = 0;
            }

            hours = (int) (time / (1000.0f) / (60 * 60));
            minutes = (int) ((time / (1000.0F) / 60) % 60);

            if (hours == 0) {
                mTimeTV.setText(String.format("%d", minutes)); // only minutes if less than one hour
                mTimeUnitTV.setText(getString(R.string.unit_time_min));
            } else {
                mTimeTV.setText(String.format("%d : %02d", hours, minutes)); // hours and minutes
                mTimeUnitTV.setText(getString(R.string.unit_time));
            }

            if (isUseMetricUnits) {
                // Under 1000 m the value is truncated to tens of metres, so 987.6 m shows 980;
                // from 1000 m it is kilometres with one decimal, so 2360 m shows 2.4. Non-metric
                // shows nautical miles converted by CommonUtils.
                if (dist < 1000) {
                    mDistanceTV.setText(String.format("%d", (((int) dist / 10) * 10)));
                    mDistanceUnitTV.setText(getString(R.string.unit_distance_metric_meters));
                } else {
                    mDistanceTV.setText(String.format("%.1f", dist / 1000.0f));
                    mDistanceUnitTV.setText(getString(R.string.unit_distance_metric));
                }
            } else {
                mDistanceTV.setText(String.format("%.1f ", CommonUtils.convertMetersToNauticalMiles(dist)));
                mDistanceUnitTV.setText(R.string.unit_distance);
            }

            // Speed shows 0 while GPS is unstable or when either the averaged or the reported
            // speed is 0, so the planned fallback speed used for the time is never displayed.
            // Metric multiplies m/s by 3.6, so 5 m/s shows 18.0; otherwise CommonUtils converts to
            // knots.
            if (!gpsStable) {
                mSpeedTV.setText(String.format("%d", 0));
            } else if (currentSpeed == 0.0f || currentLocation.getSpeed() == 0.0f) {
                mSpeedTV.setText(String.format("%d", 0));
            } else {
                if (isUseMetricUnits) {
                    mSpeedTV.setText(String.format("%.1f", (currentSpeed * 3.6)));
                } else {
                    mSpeedTV.setText(String.format("%.1f", CommonUtils.convertSpeedToKnots(currentSpeed)));
                }
            }
        } else {
            // Without a location or target all three figures reset to zero, and the time shows 0 :
            // 0 without padding.
            mDistanceTV.setText(String.format("%d", 0));
            mTimeTV.setText(String.format("%d : %d", 0, 0));
            mSpeedTV.setText(String.format("%d", 0));
        }
    }

    /**
     * Update bottom view.
     */
    private void updateBottomView() {
        // Totals add the remaining leg to the route's figures from the target to the destination
        // and overwrite the shared dist, time, hours and minutes fields set by updateTopView. When
        // not heading to a turn point nothing is updated here; updateTurnLocViews hides these
        // views then.
        if (isNavigatingToTurnLocation()) {
            dist = (currentLocation.distanceTo(targetLocation) + optimalRouteData
                    .getTotalDistanceTargetToDest());
            // The route time beyond the target is added as seconds. Example: 800 m to the turn
            // plus 4200 m beyond gives 5000 m, shown as 5.0 with the metric unit; at 4 m/s with
            // 1800 s beyond, time is (200 + 1800) * 1000 ms, so 0 hours and 33 minutes.
            if (currentSpeed > 0) {
                time = (currentLocation.distanceTo(targetLocation) / currentSpeed + optimalRouteData
                        .getTotalTimeTargetToDest()) * 1000;
            } else {
                time = 0;
            }

            hours = (int) (time / (1000.0f) / (60 * 60));
            minutes = (int) ((time / (1000.0F) / 60) % 60);

            if (isUseMetricUnits) {
                if (dist < 1000) {
                    mDistanceTotalTV.setText(String.format("%d %s", (((int) dist / 10) * 10),
                            getString(R.string.unit_distance_metric_meters)));
                } else {
                    mDistanceTotalTV.setText(String.format("%.1f %s", dist / 1000.0f,
                            getString(R.string.unit_distance_metric)));
                }
            } else {
                mDistanceTotalTV.setText(String.format("%.1f %s",
                        CommonUtils.convertMetersToNauticalMiles(dist), getString(R.string.unit_distance)));
            }

            // Hours are followed by zero-padded minutes; under an hour only minutes are shown,
            // after leading spaces.
            if (hours > 0) {
                mTimeTotalTV.setText(String.format("%d %s %02d %s", hours, getString(R.string.unit_time_hours),
                        minutes, getString(R.string.unit_time_min)));
            } else {
                mTimeTotalTV
                        .setText(String.format("   %d %s", minutes, getString(R.string.unit_time_min)));
            }
        }
    }

    /**
     * Update turn loc views.
     */
    private void updateTurnLocViews() {
        // The previous-point button is hidden when the point before the target is the start;
        // getPreviousLocation must return a non-null location here.
        final LocationData previousLocation = optimalRouteData.getPreviousLocation(optimalRouteData
                .getTargetLocation());
        if (previousLocation.isStartLocation()) {
            mForceToPrevBtn.setVisibility(View.GONE);
        } else {
            mForceToPrevBtn.setVisibility(View.VISIBLE);
        }

        if (isTurnLocTargetLoc) {
            // Visibility is reset only while the next button is not shown, which brings back the
            // widgets hidden by the final-point branch.
            if (!mForceToNextBtn.isShown()) {
                mForceToNextBtn.setVisibility(View.VISIBLE);
                mDestinationImage.setVisibility(View.VISIBLE);
                mDistanceTotalTV.setVisibility(View.VISIBLE);
                mTimeTotalTV.setVisibility(View.VISIBLE);
                mTurnImage.setVisibility(View.VISIBLE);
            }

            // A null answer leaves the current arrow image unchanged.
            final Boolean nextTargetToLeft = navigateLayout.isNextTargetToLeft();
            if (nextTargetToLeft != null) {
                if (nextTargetToLeft) {
                    mTurnImage.setImageResource(R.drawable.turn_left);
                } else {
                    mTurnImage.setImageResource(R.drawable.turn_right);
                }
            }
        } else {
            // We are at final start/destination point
            mForceToNextBtn.setVisibility(View.GONE);

            // With the next button gone, the recalculate button gets zero width and weight 1.2, so
            // its width comes from its weight share of the row.
            LinearLayout.LayoutParams recalculateBtnParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f);
            mRecalculateBtn.setLayoutParams(recalculateBtnParams);

            mDestinationImage.setVisibility(View.GONE);
            mDistanceTotalTV.setVisibility(View.GONE);
            mTimeTotalTV.setVisibility(View.GONE);
            mTurnImage.setVisibility(View.GONE);
        }
    }

    /**
     * Do on force to prev click.
     */
    private void doOnForceToPrevClick() {
        // Jumping back needs confirmation; No only dismisses the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mna_dialog_question_to_prev);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                forceToPrevLogic();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Do on force to next click.
     */
    private void doOnForceToNextClick() {
        // Same confirmation pattern as the previous-point dialog, leading to forceToNextLogic.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mna_dialog_question_to_next);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                forceToNextLogic();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Force to prev logic.
     */
    void forceToPrevLogic() {
        // The layout's onForceToNextLoc is given the point before the current target, so the same
        // method moves the target in either direction.
        navigateLayout.onForceToNextLoc(optimalRouteData.getPreviousLocation(optimalRouteData
                .getTargetLocation()));
    }

    /**
     * Force to next logic.
     */
    void forceToNextLogic() {
        // Passes the point after the current target to the same layout method.
        navigateLayout.onForceToNextLoc(optimalRouteData
                .getNextLocation(optimalRouteData.getTargetLocation()));
    }

    /**
     * Do on back pressed.
     */
    private void doOnBackPressed() {
        // Confirming runs onBackPressedLogic, which either stops a recording or leaves navigation.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mna_dialog_exit_navigation_question);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onBackPressedLogic();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Called when user gets to the destination final point.
     */
    private void doOnArrivedToDestination() {
        // Confirming has the same outcome as a confirmed back press; declining keeps navigation
        // running.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mna_dialog_destin_question);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onBackPressedLogic();
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void doOnStartGpsTracker() {
        // Recording starts only on Yes, followed by a fixed English toast.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mna_dialog_question_start_gps_tracker);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startGpsTracker();
                CommonUtils.showToast(NavigateActivity.this.getBaseContext(), "Track Recording STARTED",
                        ToastTypeEnum.INFO);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void doOnStopGpsTracker() {
        // Yes stops recording and shows the GPX export dialog with a null third argument, unlike
        // the back-press path, and navigation stays open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.mna_dialog_question_stop_gps_tracker);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                stopGpsTracker(true, false);
                CommonUtils.showToast(NavigateActivity.this.getBaseContext(), "Track Recording STOPPED",
                        ToastTypeEnum.INFO);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void startGpsTracker() {
        // The null check on mPeriodicUpdate keeps a second start from creating a second sampling
        // loop. The Handler binds to the calling thread, here the UI thread of the dialog click,
        // and run() is called directly so the first sample is taken at once; the preference
        // interval is used as milliseconds by postDelayed.
        if (mPeriodicUpdate == null) {
            // mLastTrip keeps the Globals trip as it was when recording began.
            mLastTrip = Globals.getInstance().getTrip();
            gpsTracker = new GpsTracker();

            mHandler = new Handler();
            mPeriodicUpdate = new PeriodicGpsTracker(mPrefsValues.getGpsTrackInterval());
            mPeriodicUpdate.run();

            // Only the map layout gets path overlays for the new trip.
            if (navigateLayout instanceof NavigateMapLayout) {
                ((NavigateMapLayout) navigateLayout).prepareGpsTrackerPaths(gpsTracker.getTrip());
            }

            // remember start time
            mTrackStartTime = System.currentTimeMillis();
        }
    }

    private void stopGpsTracker(boolean showDialog, boolean onBackPressed) {
        // Elapsed time and the saved trip and location are cleared even without a dialog. With
        // showDialog the trip goes to GpxExporterDialog, and the back-press path also passes this
        // activity. mPeriodicUpdate and gpsTracker are nulled in every case, which ends the loop
        // and switches the menu title back to start.
        if (gpsTracker != null) {
            mTrackCurrentTime = 0;
            mLastTrip = null;
            mLastGpsLocation = null;

            if (showDialog) {
                if (onBackPressed) {
                    new GpxExporterDialog(this, gpsTracker.getTrip(), this).show();
                } else {
                    new GpxExporterDialog(this, gpsTracker.getTrip(), null).show();
                }
            }
        }

        mPeriodicUpdate = null;
        gpsTracker = null;
    }

    /**
     * Marks the one live sampling loop: a PeriodicGpsTracker keeps re-posting itself only while it
     * is the object stored here.
     */
    private PeriodicGpsTracker mPeriodicUpdate;

    /**
     * Each run samples once and re-posts itself on mHandler after refreshRate milliseconds.
     */
    private class PeriodicGpsTracker implements Runnable {
        /**
         * Default interval in milliseconds, always replaced by the constructor argument.
         */
        private int refreshRate = 5000;

        /**
         * Holds the point the tracker returned last; a null result draws nothing.
         */
        Location location;

        // Constructor
        public PeriodicGpsTracker(int refresh) {
            refreshRate = refresh;
        }

        @Override
        public void run() {
            if (mPeriodicUpdate == this) {
                // Sampling and elapsed time advance only while the map layout is shown; with the
                // eco or logger layout the loop keeps re-posting without sampling. Example: with a
                // 5000 ms interval, 12 runs add 60000 ms to mTrackCurrentTime.
                if (navigateLayout instanceof NavigateMapLayout && gpsTracker != null) {
                    mTrackCurrentTime += refreshRate;
                    location = gpsTracker.addLocation();
                    if (location != null) {
                        ((NavigateMapLayout) navigateLayout).addGpsPath(location);
                    }
                }

                // Re-posting the current field value keeps the loop going. Once stopGpsTracker
                // sets mPeriodicUpdate to null, or a new recording replaces it, a run that is
                // already queued fails the check above and posts nothing more, so the loop ends.
                mHandler.postDelayed(mPeriodicUpdate, refreshRate);
            }
        }
    }
}
