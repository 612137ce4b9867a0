/*
 * Lets the user set wind angle and wind speed together, then starts a route recalculation from
 * them. The arc and the seek bar each keep a field in step with the user's moves, and onResume
 * reloads both fields from preferences. The Recalculate button and the action bar item both run
 * doPreviewRoute. It stores the wind values and the boat's last known bearing, speed and position,
 * then opens a CalculatorProgressDialog for the start and destination read back from preferences.
 * Between onResume and onPause, overlay events from the shared ArrowMapManager toggle the
 * direction warning.
 */
package sk.elradex.nawi.trial.app;

import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.triggertrap.seekarc.SeekArc;

import sk.elradex.nawi.trial.data.AppStateData;
import sk.elradex.nawi.trial.data.AppStateEnum;
import sk.elradex.nawi.trial.utils.CalculatorProgressDialog;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.utils.TurnLocNewCalculator;
import sk.elradex.nawi.trial.views.ArrowMapManager;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;

public class SetterWindParamActivity extends SherlockActivity implements IOSMapOverlayListener {

	private FrameLayout mWindDirArcCmp;
	private SeekArc mWindDirArc;
	private TextView mWindDirArcProgress;
	private TextView mWindDirLabel;
	private TextView mWindDirWarning;

	private SeekBar mWindSpeedBar;
	private TextView mWindSpeedProgress;
	private TextView mWindSpeedLabel;

	/**
	 * Relative wind angle in degrees from the arc, and wind speed from the bar. onResume reloads
	 * both, so moves that were never saved are lost when the screen returns.
	 */
	private int relativeTauV = 0;
	private int mWindSpeed = 0;

	/**
	 * The wind speed range is 6..35, and bar progress p gives min + p * step.
	 */
	private final int step = 1;
	private final int max = 35;
	private final int min = 6;

	private ArrowMapManager arrowMapManager;
	private PrefsValues mPrefsValues;
	
	TurnLocNewCalculator calculatorNew;
	AsyncTask<String, String, String> mCalculateTurnLocTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		
		// Preferences
		mPrefsValues = Globals.getInstance().getPrefsValues();

		setContentView(R.layout.setter_wind_param);

		// Custom view initialization

		mWindDirLabel = (TextView)findViewById(R.id.seekArcWindDirLabel);
		mWindDirWarning = (TextView)findViewById(R.id.seekArcWindDirectionWarning);

		mWindDirArcCmp = (FrameLayout)findViewById(R.id.cmpWindDirArc);
		mWindDirArc = (SeekArc)mWindDirArcCmp.findViewById(R.id.seekArc);
		mWindDirArcProgress = (TextView)mWindDirArcCmp.findViewById(R.id.seekArcProgress);

		mWindDirArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekArc seekArc) {

			}

			@Override
			public void onStartTrackingTouch(SeekArc seekArc) {

			}

			@Override
			public void onProgressChanged(SeekArc seekArc, int progress,
					boolean fromUser) {
				// Percent progress becomes degrees: 50 gives 180. Truncation makes progress 1 give
				// 3.
				relativeTauV = (int)(((float)progress/100) * 360);
				mWindDirArcProgress.setText(formatProgressText(relativeTauV));
			}
		});
		mWindDirArc.setStartAngle(0);
		mWindDirArc.setSweepAngle(360);
		mWindDirArc.setClickable(true);
		mWindDirArc.setArcWidth(20);
		mWindDirArc.setProgressWidth(10);
		mWindDirArc.setClockwise(true);
		mWindDirArc.setAnemometer(true);

		mWindSpeedLabel = (TextView)findViewById(R.id.seekArcWindSpeedLabel);
		mWindSpeedBar = (SeekBar)findViewById(R.id.seekBar);
		// The bar runs from 0 to max - min, so its top position maps to 6 + 29 = 35.
		mWindSpeedBar.setMax(max-min);
		mWindSpeedProgress = (TextView)findViewById(R.id.seekBarProgress);
		mWindSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Progress 0 gives 6, 10 gives 16 and 29 gives 35.
				mWindSpeed = min + (progress * step);
				mWindSpeedProgress.setText(String.valueOf(mWindSpeed));
			}
		});


		final ImageButton recalculateBtn = (ImageButton)findViewById(R.id.btnRecalculate);
		recalculateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recalculates without closing the screen, so the user can adjust the values and
				// recalculate again.
				doPreviewRoute();
			}
		});

		final ImageButton cancelBtn = (ImageButton)findViewById(R.id.btnCancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without saving. Values stored by an earlier recalculation stay in
				// preferences.
				finish();
			}
		});

		arrowMapManager = Globals.getInstance().getArrowMapManager();

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mPrefsValues.isPortraitScreenOrientation()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		if (mPrefsValues.isTrueWindType()) {
			mWindDirLabel.setText(getResources().getString(R.string.true_wind_angle));
			mWindSpeedLabel.setText(getResources().getString(R.string.true_wind_speed));
		} else {
			mWindDirLabel.setText(getResources().getString(R.string.apparent_wind_angle));
			mWindSpeedLabel.setText(getResources().getString(R.string.apparent_wind_speed));
		}

		// Reloaded on every resume, which replaces any arc position that was never saved.
		relativeTauV = mPrefsValues.getRelativeTauV();
		// Whole percent for the arc: 180 gives 50, and 45 gives 13 because 12.5 rounds up.
		mWindDirArc.setProgress(Math.round(((float)relativeTauV/360) * 100));
		mWindDirArcProgress.setText(formatProgressText(relativeTauV));

		mWindSpeed = mPrefsValues.getWindSpeed();
		// A stored speed below 6, such as 0, is raised to the minimum, so the bar sits at position
		// 0 and the readout shows 6.
		if (mWindSpeed < min) mWindSpeed = min;
		mWindSpeedBar.setProgress(mWindSpeed - min);
		mWindSpeedProgress.setText(String.valueOf(mWindSpeed));

		arrowMapManager.registerOverlayListener(this);

	}

	/**
	 * Shows the angle folded to 0..180 from dead ahead: 300 shows 60 and 180 stays 180.
	 */
	private static String formatProgressText(int tauV) {
		String result = "";
		if (tauV <= 180)
			result = String.valueOf(tauV);
		else
			result = String.valueOf(360 - tauV);
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the registration in onResume, so each resume and pause cycle registers once
		// and unregisters once.
		arrowMapManager.unregisterOverlayListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuItem mi =
				menu.add(Menu.NONE, R.string.btn_set_wind_angle, Menu.NONE, R.string.btn_set_wind_angle);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// This ID represents the Home or Up button.
				finish();
				break;

			// The item id is the string resource id added in onCreateOptionsMenu.
			case R.string.btn_set_wind_angle:
				// Same as the recalculate button.
				doPreviewRoute();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	float result = 0.0f;

	/**
	 * Shared by the Recalculate button and the action bar item. It saves every input and opens the
	 * recalculation dialog, but it neither finishes the activity nor sets a result.
	 */
	private void doPreviewRoute() {
		// Uloz do preferences relativeTauV parameter to logical parameter
		mPrefsValues.setRelativeTauV(relativeTauV);

		// Turn the relative wind angle into an absolute wind direction using the current orientation
		float orientation = arrowMapManager.getOrientationWithDisplayRotation();
		// Adds the relative angle to the display-rotated orientation and wraps the sum into
		// 0..360. 120 with orientation 300 gives 420 % 360 = 60. 300 with orientation 20 gives
		// -40, which becomes 320.
		if (relativeTauV <= 180) {
			result = (relativeTauV + orientation)%360;
		} else {
			result = relativeTauV - 360 + orientation;
			if (result < 0) result = result+360;
		}

		// Uloz do preferences TauV parameter to logical parameter
		mPrefsValues.setTauV(Math.round(result));

		// Uloz do preferences Wind Speed parameters to logical parameter
		mPrefsValues.setWindSpeed(mWindSpeed);

		// Uloz do preferences BoatSpeed and Heading parameters to logical parameter
		Location currentLoc = Globals.getInstance().getLastKnownLocation();
		// Without a last known location, the bearing and speed already in preferences stay
		// unchanged.
		if (currentLoc != null) {
			// Take bearing and speed from the last known location
			mPrefsValues.setCurrentBearing(currentLoc.getBearing());
			// Android reports Location speed in metres per second; it is converted to knots before
			// it is stored.
			mPrefsValues.setCurrentSpeed(CommonUtils.convertSpeedToKnots(currentLoc.getSpeed()));
		}

		// Use current position as starting point
		mPrefsValues.setStartLocation(currentLoc);
		
		new CalculatorProgressDialog(this, mPrefsValues.getStartLocation(null), mPrefsValues.getDestLocation(null), this, new AppStateData(AppStateEnum.WIND_PARAMS_RECALC, null, null), false).show();
	}

	@Override
	public void updateView() {
	}

	@Override
	public void updateView(String logText) {
	}

	@Override
	public void updateView(int event) {
		// Event 13 hides the direction warning and event 14 shows it. Other events are ignored.
		switch (event) {
		case 13:
			setWarningVisibility(false);
			break;
		case 14:
			setWarningVisibility(true);
			break;
		}
	}

	private void setWarningVisibility(boolean visible) {
		// INVISIBLE keeps the warning's space, so the arc and the speed bar do not move when it
		// toggles.
		if (visible) mWindDirWarning.setVisibility(View.VISIBLE);
		else mWindDirWarning.setVisibility(View.INVISIBLE);
	}

}
