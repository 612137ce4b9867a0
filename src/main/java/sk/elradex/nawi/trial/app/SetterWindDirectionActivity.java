/*
 * Lets the user set the absolute wind direction by pointing the device. onCreate registers this
 * screen's wind pointer view with the shared ArrowMapManager and switches the manager to sensor
 * orientation; onDestroy puts both back. onResume applies the screen orientation preference and
 * labels the screen as true or apparent wind direction. The set action stores the manager's
 * current orientation as the wind direction and returns RESULT_OK.
 */
package sk.elradex.nawi.trial.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.OrientationTypeEnum;
import sk.elradex.nawi.trial.views.WindPointerCircleView;

public class SetterWindDirectionActivity extends NawiActivity {

	private TextView mLabel;

	private PrefsValues mPrefsValues;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Preferences
		mPrefsValues = new PrefsValues(this);

		setContentView(R.layout.setter_wind_direction);

		// Custom view initialization
		mLabel = (TextView)findViewById(R.id.label);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		WindPointerCircleView arrowView = (WindPointerCircleView)findViewById(R.id.wpaCircleView);
		Globals.getInstance().getArrowMapManager().registerArrowView(arrowView);
		// onPause does not touch the manager, so it stays in SENSOR mode until onDestroy resets
		// it.
		Globals.getInstance().getArrowMapManager().setOrientationTypeEnum(OrientationTypeEnum.SENSOR);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Requested on each resume, so a changed orientation preference takes effect when the user
		// returns.
		if (mPrefsValues.isPortraitScreenOrientation()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// The label names true or apparent wind direction depending on the wind type preference.
		if (mPrefsValues.isTrueWindType()) mLabel.setText(getResources().getString(R.string.true_wind_direction));
		else mLabel.setText(getResources().getString(R.string.apparent_wind_direction));

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must run on every destroy, because the manager is shared through Globals and would
		// otherwise stay on SENSOR for other screens and keep driving this screen's arrow view.
		Globals.getInstance().getArrowMapManager().setOrientationTypeEnum(Globals.getInstance().getArrowMapManager().getDefaultOrientationTypeEnum());
		Globals.getInstance().getArrowMapManager().unregisterArrowView();
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuItem mi =
				menu.add(Menu.NONE, R.string.wpa_btn_set, Menu.NONE, R.string.wpa_btn_set);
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
	
			case R.string.wpa_btn_set:
				// Uloz do preferences TauV parameter to logical parameter
				mPrefsValues.setTauV(((int)Globals.getInstance().getArrowMapManager().getOrientation())%360);
				// Home finishes without a result, so the caller sees the default RESULT_CANCELED.
				setResult(RESULT_OK, new Intent());
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

}
