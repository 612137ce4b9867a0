/*
 * Lets the user set the wind angle relative to the boat on a full-circle arc, then turns that
 * angle into an absolute wind direction. onCreate reads the stored relative angle and wires the
 * arc; the arc's listener keeps relativeTauV and the readout in step. onResume puts the angle back
 * on the arc, sets the labels and the warning, and registers for overlay events from the shared
 * ArrowMapManager; onPause removes that registration. The set action adds the manager's
 * display-rotated orientation to the angle, stores both the relative angle and the absolute
 * direction, and returns RESULT_OK.
 */
package sk.elradex.nawi.trial.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.triggertrap.seekarc.SeekArc;

import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.ArrowMapManager;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;

public class SetterArcWindDirectionActivity extends NawiActivity implements IOSMapOverlayListener {

	private FrameLayout mWindDirArcCmp;
	private SeekArc mWindDirArc;
	private TextView mWindDirArcProgress;
	private TextView mLabel;
	private TextView mMessage;
	private TextView mWarning;

	/**
	 * Relative wind angle in degrees, taken from the arc's percent progress. It is read from
	 * preferences only in onCreate, so between pause and resume it lives only in this field.
	 */
	private int relativeTauV = 0;
	
	private ArrowMapManager arrowMapManager;
	private PrefsValues mPrefsValues;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stops the display from sleeping while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 

		// Preferences
		mPrefsValues = Globals.getInstance().getPrefsValues();
		relativeTauV = mPrefsValues.getRelativeTauV();

		setContentView(R.layout.setter_seek_arc);

		// Custom view initialization
		mLabel = (TextView)findViewById(R.id.seekArcLabel);
		mMessage = (TextView)findViewById(R.id.seekArcMessage);
		mWarning = (TextView)findViewById(R.id.seekArcWarning);

		mWindDirArcCmp = (FrameLayout)findViewById(R.id.seekArcCmp);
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
				// The progress is a percent of a full turn: 25 gives 90 and 75 gives 270. The int
				// cast truncates, so progress 1 gives 3, not 3.6.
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

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		arrowMapManager = Globals.getInstance().getArrowMapManager();
	}

	/**
	 * Folds an angle in 0..360 to its distance from dead ahead, so either side of the bow reads 0
	 * to 180. For example, 90 shows 90, 270 shows 90 and 200 shows 160. Only the size is shown,
	 * not the side.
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
	protected void onResume() {
		super.onResume();
		
		// The orientation is requested again on each resume, so a changed preference takes effect
		// when the user comes back to this screen.
		if (mPrefsValues.isPortraitScreenOrientation()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mLabel.setText(getResources().getString(R.string.wind_relative_direction));
		// The wind type preference decides whether the label names a true or an apparent wind
		// angle.
		if (mPrefsValues.isTrueWindType())
			mLabel.setText(getResources().getString(R.string.true_wind_angle));
		else
			mLabel.setText(getResources().getString(R.string.apparent_wind_angle));

		mMessage.setText(getResources().getString(R.string.wind_relative_direction_msg));
		mWarning.setText(getResources().getString(R.string.wind_direction_warning));

		// Turns the angle back into a whole percent for the arc: 90 becomes 25, and 45 becomes 13
		// because 12.5 rounds up.
		mWindDirArc.setProgress(Math.round(((float)relativeTauV/360) * 100));
		mWindDirArcProgress.setText(formatProgressText(relativeTauV));

		// The warning starts visible when the manager is not using GPS orientation. Later overlay
		// events switch it through updateView(int).
		setWarningVisibility(!arrowMapManager.isUseGpsOrientation());

		arrowMapManager.registerOverlayListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		arrowMapManager.unregisterOverlayListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuItem mi =
				menu.add(Menu.NONE, R.string.btn_set_wind_angle, Menu.NONE, R.string.btn_set_wind_angle);
		mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Absolute wind direction in degrees, as computed by the last set action.
	 */
	float result = 0.0f;

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This ID represents the Home or Up button.
			finish();
			break;

		// The item id is the string resource id that onCreateOptionsMenu used when it added the
		// item.
		case R.string.btn_set_wind_angle:
			// Uloz do preferences relativeTauV parameter to logical parameter
			mPrefsValues.setRelativeTauV(relativeTauV);

			// Turn the relative wind angle into an absolute wind direction using the current orientation
			float orientation = arrowMapManager.getOrientationWithDisplayRotation();
			// Both branches add the angle to the orientation and wrap the sum into 0..360.
			// Relative 90 with orientation 300 gives 390 % 360 = 30. Relative 270 with orientation
			// 30 gives -60, which becomes 300.
			if (relativeTauV <= 180) {
				result = (relativeTauV + orientation)%360;
			} else {
				result = relativeTauV - 360 + orientation;
				if (result < 0) result = result+360;
			}

			// Uloz do preferences TauV parameter to logical parameter
			mPrefsValues.setTauV(Math.round(result));

			// Home finishes without calling setResult, so in that case the caller gets the default
			// RESULT_CANCELED.
			setResult(RESULT_OK, new Intent());
			finish();
			break;
		}

		// Super is still called after either handled item, and its value is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void updateView() {
	}

	@Override
	public void updateView(String logText) {
	}

	@Override
	public void updateView(int event) {
		// Event 13 hides the direction warning and event 14 shows it. Any other event leaves the
		// warning as it is.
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
		// INVISIBLE keeps the warning's layout space, so toggling it does not reflow the views
		// around it.
		if (visible) mWarning.setVisibility(View.VISIBLE);
		else mWarning.setVisibility(View.INVISIBLE);
	}

}
