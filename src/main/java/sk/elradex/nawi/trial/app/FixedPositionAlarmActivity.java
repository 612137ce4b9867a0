/*
 * Shows either a map or a scrolling text log, lets the user pin the map's own location as an alarm
 * target, and shows the distance to that target. It raises an alarm dialog when the layout reports
 * event 18. The layout is rebuilt on every resume and calls back into this activity through the
 * updateView overloads, because the activity registers itself as its overlay listener. The alarm
 * target, preferences and map manager are shared through the Globals singleton. If an alarm
 * arrives while the activity is not displayed, it takes a wake lock and relaunches itself so that
 * the next onResume shows the dialog; onAlarmConsumed undoes this.
 */
package sk.elradex.nawi.trial.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.osmdroid.tileprovider.IRegisterReceiver;

import sk.elradex.nawi.trial.base.GpsLocation;
import sk.elradex.nawi.trial.data.ToastTypeEnum;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.FixedLocationAlarmMapLayout;
import sk.elradex.nawi.trial.views.NavigateAbstractLayout;
import sk.elradex.nawi.trial.views.NavigateEcoLayout;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;

/**
 * Activity for the fixed position alarm map view.
 */
public class FixedPositionAlarmActivity extends Activity implements IRegisterReceiver, IOSMapOverlayListener {
    private TextView loggerTV;
    private ScrollView scrollView;
    private TextView mDistanceTV;
    private TextView mDistanceUnitTV;
    private ImageButton mRecalculateBtn;
    private ImageButton mOptionsBtn;
    private Location currentLocation;

    /**
     * Last straight-line distance to the target in meters, as computed by updateTopView.
     */
    float dist = 0;
    float calculatedSpeed = 0;

    private NavigateAbstractLayout navigateLayout;

    private Location targetLocation;
    private boolean isUseMetricUnits;
    private boolean isAutoScreenSaver;

    private PrefsValues mPrefsValues;
    /**
     * Chooses between the map layout and the text logger when prepareNavigateLayout runs. Any
     * options menu selection sets it back to false.
     */
    private boolean isLoggerMode = false;
    /**
     * True from onResume until onStop. doOnFixedPositionAlarm uses it to decide between showing
     * the dialog at once and relaunching the activity.
     */
    private boolean displayed = false;
    private CountDownTimer screenSaverTimer = null;

    GpsLocation mLastGpsLocation;
    private PowerManager.WakeLock wakeLock;

    KeyguardManager.KeyguardLock keyguardLock;
    /**
     * Non-null while an alarm dialog is built and showing, so a repeated alarm event does not open
     * a second dialog or restart the beep. onAlarmConsumed clears it.
     */
    AlertDialog.Builder builder;
    /**
     * Set when an alarm arrives in the background. The next onResume reads it and clears it.
     */
    boolean showAlarmDialog = false;
    /**
     * True after a background alarm has relaunched the activity, so later background alarms are
     * ignored until onAlarmConsumed resets it.
     */
    boolean alarmConsumed = false;

    /**
     * Once a valid distance has been entered, showPrefsDialog stops prompting on later resumes.
     */
    private boolean userEnteredAlarmDistance = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("NAWI ON CREATE");
        super.onCreate(savedInstanceState);
        // Take settings.
        mPrefsValues = Globals.getInstance().getPrefsValues();
        setContentView(R.layout.fixed_position_alarm);

        mDistanceTV = (TextView) findViewById(R.id.textViewMapNavDistance);
        mDistanceUnitTV = (TextView) findViewById(R.id.textViewMapNavDistanceUnit);

        mRecalculateBtn = (ImageButton) findViewById(R.id.btnMapNavRecalculate);
        // Stores the map's current location point in Globals as the alarm target, then reads it
        // back so updateTopView measures against the stored value. In logger mode the button does
        // nothing.
        mRecalculateBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (navigateLayout instanceof FixedLocationAlarmMapLayout) {
                    Globals.getInstance().setFixedLocationAlarmLocation(
                            CommonUtils.convertGeoPointToLocation(((FixedLocationAlarmMapLayout) navigateLayout)
                                    .getMyLocationPoint()));
                    targetLocation = Globals.getInstance().getFixedLocationAlarmLocation();
                    ((FixedLocationAlarmMapLayout) navigateLayout).refreshIconOverlay(null);
                    ((FixedLocationAlarmMapLayout) navigateLayout).updateValuesFromPrefs();
                    showDistanceViews(true);
                    NawiApplication.getInstance().trackEvent("FPA", "Started", "Fixed position alarm",
                            1);
                }
            }
        });

        mOptionsBtn = (ImageButton) findViewById(R.id.btnMapNavOptions);
        mOptionsBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // open options menu
                openOptionsMenu();
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {

        System.out.println("NAWI ON RESUME");
        displayed = true;
        super.onResume();
        // The orientation preference is applied on each resume, so a change made in PrefsActivity
        // takes effect when the user returns.
        if (mPrefsValues.isPortraitScreenOrientation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // The order matters: prepareNavigateLayout must create navigateLayout before initValues,
        // updateValuesFromPrefs and initView use it. Any exception shows one error toast and skips
        // the remaining steps, including a pending alarm dialog.
        try {
            prepareNavigateLayout();
            navigateLayout.initValues();
            updateValuesFromPrefs();
            initView();
            navigateLayout.onStartActivity();
            Globals.getInstance().getFixedPositionAlarmMapManager().onStartActivity();

            // Prompts for the alarm distance on every resume until a valid value has been entered
            // once.
            showPrefsDialog();
            doOnFixedPositionAlarmOnResume();

        }
        catch (Exception e) {
            CommonUtils.showToast(this, getResources().getString(R.string.error_map_loading), ToastTypeEnum.ERROR);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        System.out.println("NAWI ON PAUSE");
        // navigateLayout is null when onResume failed before it was first created.
        if (navigateLayout != null) {
            navigateLayout.onStopActivity();
        }

        // Only the map layout has a zoom level to keep. It is written to preferences so the map
        // can reopen at the same zoom.
        if (navigateLayout instanceof FixedLocationAlarmMapLayout) {
            mPrefsValues.setZoomLevel(((FixedLocationAlarmMapLayout) navigateLayout).getMapView().getZoomLevel());
        }
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        System.out.println("NAWI ON STOP");
        super.onStop();
        // From here on, alarms go through the wake lock and relaunch path instead of opening the
        // dialog directly.
        displayed = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        if (navigateLayout != null) {
            navigateLayout.unregisterOverlayListener(this);
            navigateLayout.onDestroyActivity();
        }
        // A wake lock taken for an alarm that was never answered is not kept past the activity.
        wakeLockRelease();
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the preferences screen's result is handled. Units and the target are reloaded, and
        // the unit label is set again.
        switch (requestCode) {
        case Constants.PREFS_DONE:
            updateValuesFromPrefs();
            initTopView();
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fixed_loc_alarm_chooser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Picking any menu item switches the next rebuild back to the map layout.
        isLoggerMode = false;
        boolean handled;
        switch (item.getItemId()) {
        case R.id.menu_preferences:
            startActivityForResult(new Intent(this, PrefsActivity.class), Constants.PREFS_DONE);
            handled = true;
            break;
        default:
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation first; onBackPressedLogic runs only when the user confirms.
        doOnBackPressed();
    };

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    };

    /**
     * Prepares actual navigator - logger or points of user location
     * 
     * @throws Exception
     */
    void prepareNavigateLayout() throws Exception {
        // Both branches stop and destroy the previous layout before replacing it. Because onResume
        // calls this method, each resume gets a fresh layout. In logger mode the NavigateEcoLayout
        // is not added to the view tree; only the scroll view with loggerTV is shown.
        if (isLoggerMode) {
            if (navigateLayout != null) {
                navigateLayout.onStopActivity();
                navigateLayout.onDestroyActivity();
            }
            LinearLayout myMapLinLayout = (LinearLayout) findViewById(R.id.myMapNavigatorLayout);
            myMapLinLayout.removeAllViews();
            navigateLayout = new NavigateEcoLayout(FixedPositionAlarmActivity.this, Globals.getInstance()
                    .getFixedPositionAlarmMapManager(), Globals.getInstance().getGpsLocationProvider());

            scrollView = new ScrollView(this);
            scrollView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            loggerTV = new TextView(this);
            loggerTV.setTextSize(12);
            scrollView.addView(loggerTV);
            myMapLinLayout.addView(scrollView);

            navigateLayout.registerOverlayListener(this);
        }
        else {
            if (navigateLayout != null) {
                navigateLayout.onStopActivity();
                navigateLayout.onDestroyActivity();
            }
            LinearLayout myMapLinLayout = (LinearLayout) findViewById(R.id.myMapNavigatorLayout);
            myMapLinLayout.removeAllViews();
            navigateLayout = new FixedLocationAlarmMapLayout(FixedPositionAlarmActivity.this, Globals.getInstance()
                    .getFixedPositionAlarmMapManager());
            myMapLinLayout.addView(navigateLayout);
            navigateLayout.registerOverlayListener(this);
            ((FixedLocationAlarmMapLayout) navigateLayout).prepareOverlays(null, null, Globals.getInstance().getTrip());
        }
    }

    /**
     * Clears the route data and the alarm target in Globals, so no alarm survives leaving. It then
     * returns to RouteMapActivity with CLEAR_TOP, which clears the activities above it in the
     * task.
     */
    public void onBackPressedLogic() {
        super.onBackPressed();

        Globals.getInstance().setOptimalRouteData(null);
        Globals.getInstance().setAlterRouteData(null);
        Globals.getInstance().setFixedLocationAlarmLocation(null);
        Intent intent = new Intent(this, RouteMapActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Re-reads the target and the unit setting that updateTopView depends on, then lets the layout
     * reload its own preference values. navigateLayout must already exist.
     */
    private void updateValuesFromPrefs() {
        targetLocation = Globals.getInstance().getFixedLocationAlarmLocation();
        isUseMetricUnits = mPrefsValues.useMetricUnits();
        isAutoScreenSaver = mPrefsValues.isScreenSaver();
        initTopView();
        navigateLayout.updateValuesFromPrefs();
    }

    private void initView() {

        if (navigateLayout instanceof FixedLocationAlarmMapLayout) {
            ((FixedLocationAlarmMapLayout) navigateLayout).prepareOverlays(null, null, Globals.getInstance().getTrip());
        }
        initTopView();
        updateView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateView() {
        updateTopView();
        navigateLayout.updateMagneticFieldView();
    }

    @Override
    public void updateView(int event) {
        // Dispatches event codes from the layout. Code 0 forwards a location change, 2 shows the
        // map's center button, 8 and 16 refresh the distance, 15 and 16 toggle the
        // location-searching button, and 18 triggers the alarm. Codes 1 and 12 are ignored, and
        // any other code does a full refresh.
        switch (event) {
        case 0:
            navigateLayout.onLocationChanged();
            break;
        case 1:
        case 12:
            break;
        case 2:
            // Show the center button
            if (navigateLayout instanceof FixedLocationAlarmMapLayout) {
                ((FixedLocationAlarmMapLayout) navigateLayout).showCenterButton();
            }
            break;
        case 8:
            updateTopView();
            navigateLayout.updateMagneticFieldView();
            break;
        case 15:
            navigateLayout.updateLocationSearchingBtnView(false);
            break;
        case 16:
            navigateLayout.updateLocationSearchingBtnView(true);
            updateTopView();
            break;
        case 18:
            doOnFixedPositionAlarm();
            break;
        default:
            updateView();
            break;
        }
    };

    @Override
    public void updateView(String logText) {
        // Used only in logger mode. When the text is already longer than 10000 characters, it is
        // cleared and the incoming line is dropped. For example, at 10001 characters the next call
        // empties the view, and only the call after that appends again.
        if (isLoggerMode) {
            if (loggerTV != null) {
                if (loggerTV.getText().length() > 10000) {
                    loggerTV.setText("");
                }
                else {
                    loggerTV.setText(loggerTV.getText() + "\n" + logText);
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            }
        }
    };

    /**
     * Hides or shows distance views (text field and unit field)
     * 
     * @param visible
     *            <code>true</code> if show; otherwise <code>false</code>
     */
    private void showDistanceViews(boolean visible) {
        if (visible) {
            mDistanceTV.setVisibility(View.VISIBLE);
            mDistanceUnitTV.setVisibility(View.VISIBLE);
        }
        else {
            mDistanceTV.setVisibility(View.INVISIBLE);
            mDistanceUnitTV.setVisibility(View.INVISIBLE);
        }
    }

    private void initTopView() {
        // Set up the distance unit
        if (isUseMetricUnits) {
            mDistanceUnitTV.setText(R.string.fla_unit_distance_metric_meters);
        }
        else {
            mDistanceUnitTV.setText(R.string.fla_unit_distance_feet);
        }
    }

    private void updateTopView() {
        // Set distance text value
        if (targetLocation == null) {
            // With no target set, the distance field is left empty.
            mDistanceTV.setText("");
        }
        else {
            currentLocation = navigateLayout.getCurrentLocation();

            if (currentLocation != null) {
                // distanceTo returns meters, so dist is always in meters whatever the display
                // unit.
                dist = currentLocation.distanceTo(targetLocation);
                if (isUseMetricUnits) {
                    // The cast applies to dist before the division, so integer division rounds the
                    // value down to an even number of meters. For example, 37.8 becomes 37, then
                    // 18, then 36.
                    mDistanceTV.setText(String.format("%d", ((int) dist / 2) * 2));
                }
                else {
                    // Meters are converted to feet and rounded to the nearest whole foot.
                    mDistanceTV.setText(String.format("%d ", Math.round(CommonUtils.convertMetersToFeet(dist))));
                }
            }
            else {
                // With a target but no location fix yet, the distance field shows 0.
                mDistanceTV.setText(String.format("%d", 0));
            }
        }
    }

    private void doOnBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.fla_dialog_exit_question);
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

    private void doOnFixedPositionAlarm() {
        // When the activity is on screen, the dialog opens directly, and the builder check in
        // showAlarmDialog prevents duplicates. Otherwise only the first background alarm acts: it
        // wakes the screen, records the pending dialog, and brings this activity forward with
        // REORDER_TO_FRONT so that onResume shows the dialog.
        if (displayed) {
            showAlarmDialog();
        }
        else {
            if (alarmConsumed) {
                return;
            }
            alarmConsumed = true;
            wakeLockAcquire();
            showAlarmDialog = true;
            Intent intent = new Intent(FixedPositionAlarmActivity.this, FixedPositionAlarmActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    private void doOnFixedPositionAlarmOnResume() {
        // The flag is cleared before the dialog is shown, so a later resume does not show it
        // again.
        if (showAlarmDialog) {
            showAlarmDialog = false;
            showAlarmDialog();
        }
    }

    private void showAlarmDialog() {
        // The beep starts and the analytics event is sent once per dialog. The dialog cannot be
        // cancelled, so the user must press one of the three buttons, and each one ends in
        // onAlarmConsumed.
        if (builder == null) {
            if (navigateLayout instanceof FixedLocationAlarmMapLayout) {
                ((FixedLocationAlarmMapLayout) navigateLayout).startMediaPlayerBeep();
            }
            NawiApplication.getInstance().trackEvent("FPA", "Alarm dialog", "Shown");
            builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle(R.string.fla_dialog_alarm_title);
            builder.setMessage(R.string.fla_dialog_alarm_msg);

            // cancel btn
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    NawiApplication.getInstance().trackEvent("FPA", "Alarm dialog", "Cancelled");
                    // Clearing the target in Globals and then reloading it through
                    // updateValuesFromPrefs sets targetLocation to null, so the distance field
                    // goes empty and the views are hidden.
                    Globals.getInstance().setFixedLocationAlarmLocation(null);
                    if (navigateLayout instanceof FixedLocationAlarmMapLayout) {
                        ((FixedLocationAlarmMapLayout) navigateLayout).refreshIconOverlay(null);
                        updateValuesFromPrefs();
                    }
                    dialog.dismiss();
                    onAlarmConsumed();
                    showDistanceViews(false);
                }
            });

            // extend alarm distance btn
            builder.setNeutralButton(R.string.fla_dialog_option_extend_distance, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    NawiApplication.getInstance().trackEvent("FPA", "Alarm dialog", "Extended");
                    int newAlarmDistance;
                    // The distance grows by 5 in meters or 15 in feet. For example, 100 m becomes
                    // 105, and 300 ft becomes 315. The target is kept, so the alarm can fire again
                    // at the larger radius.
                    if (mPrefsValues.useMetricUnits()) {
                        newAlarmDistance = mPrefsValues.getAlarmWarningDistance() + 5;
                    }
                    else {
                        newAlarmDistance = mPrefsValues.getAlarmWarningDistance() + 15; // =5m
                    }
                    mPrefsValues.setAlarmWarningDistance(String.valueOf(newAlarmDistance));

                    String units;
                    if (mPrefsValues.useMetricUnits()) {
                        units = getResources().getString(R.string.unit_distance_metric_meters);
                    }
                    else {
                        units = getResources().getString(R.string.unit_distance_feet);
                    }
                    CommonUtils.showToast(FixedPositionAlarmActivity.this,
                            getResources().getString(R.string.fla_msg_alarm_distance_extended, newAlarmDistance, units),
                            ToastTypeEnum.INFO);

                    // The layout reloads preferences so the new alarm distance takes effect.
                    if (navigateLayout instanceof FixedLocationAlarmMapLayout) {
                        ((FixedLocationAlarmMapLayout) navigateLayout).updateValuesFromPrefs();
                    }
                    dialog.dismiss();
                    onAlarmConsumed();
                }
            });

            // ok btn
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    NawiApplication.getInstance().trackEvent("FPA", "Alarm dialog", "Confirmed");
                    // The target and the distance are kept; the layout only reloads its preference
                    // values.
                    if (navigateLayout instanceof FixedLocationAlarmMapLayout) {
                        ((FixedLocationAlarmMapLayout) navigateLayout).updateValuesFromPrefs();
                    }
                    dialog.dismiss();
                    onAlarmConsumed();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Resets all alarm state so the next alarm can show a dialog again. It releases the wake lock,
     * clears the builder guard, allows another background relaunch, and stops the beep.
     */
    void onAlarmConsumed() {
        wakeLockRelease();
        builder = null;
        alarmConsumed = false;
        if (navigateLayout instanceof FixedLocationAlarmMapLayout) {
            ((FixedLocationAlarmMapLayout) navigateLayout).stopMediaPlayerBeep();
        }
    }

    /**
     * Shows a fixed toast on every broadcast it receives, whatever the intent.
     */
    public class MyAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context, "Don't panik but your time is up!!!!.", Toast.LENGTH_LONG).show();
        }

    }

    public void showPrefsDialog() {
        if (userEnteredAlarmDistance) {
            return;
        }
        // The positive button gets a null listener here and its real listener in onShow. The real
        // listener is attached directly to the button, so pressing it does not dismiss the dialog
        // by itself; the dialog stays open until the input is valid.
        final AlertDialog alert = new AlertDialog.Builder(this).setPositiveButton("Set", null).create();
        final EditText edittext = new EditText(this);
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The field starts with the current stored distance in the current unit.
        edittext.setText(String.valueOf(mPrefsValues.getAlarmWarningDistance()));

        String units;
        if (mPrefsValues.useMetricUnits()) {
            units = getResources().getString(R.string.unit_distance_metric_meters);
        }
        else {
            units = getResources().getString(R.string.unit_distance_feet);
        }
        alert.setTitle(getResources().getString(R.string.fla_dialog_set_alarm_distance_in_unit, units));
        alert.setView(edittext);
        alert.setCancelable(false);

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String alarmDistance = edittext.getText().toString();

                        // Empty, non-positive or too long input (more than nine digits) leaves the
                        // dialog open with an error toast.
                        if (!alarmDistance.matches("\\d{1,9}") || Integer.valueOf(alarmDistance) <= 0) {
                            CommonUtils.showToast(getApplicationContext(),
                                    getResources().getString(R.string.fla_incorrect_value), ToastTypeEnum.ERROR);
                        }
                        else {
                            // The value is stored as the validated digit string in the unit shown
                            // in the title.
                            mPrefsValues.setAlarmWarningDistance(alarmDistance);
                            userEnteredAlarmDistance = true;
                            alert.dismiss();

                            CommonUtils.showToast(getApplicationContext(),
                                    getResources().getString(R.string.fla_tap_alarm), ToastTypeEnum.TUTORIAL);
                        }
                    }
                });
            }
        });
        alert.show();
    }

    public void wakeLockAcquire() {
        System.out.println("NAWI Wake Lock Acquired");
        // A lock held from an earlier alarm is released first, so at most one lock is held.
        if (wakeLock != null) {
            wakeLock.release();
        }
        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
        // ON_AFTER_RELEASE lets the screen stay on for a while after release.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "NaWi Wake Lock");
        wakeLock.acquire();
        // Passing the same bits as value and mask sets all three flags. This lets the activity
        // appear over the lock screen, dismiss the keyguard and turn the screen on.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

    }

    public void wakeLockRelease() {
        System.out.println("NAWI Wake Lock Released");
        // The null check lets this run when no lock is held, as it does on every onDestroy.
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = null;
    }

}
