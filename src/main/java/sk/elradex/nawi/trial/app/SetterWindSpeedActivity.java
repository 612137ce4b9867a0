/*
 * Lets the user pick the wind speed in whole units from 6 to 35 on a seek bar and saves it to
 * preferences. onResume loads the stored speed, raising anything below 6 to 6. The bar listener
 * tracks the user's moves in mWindSpeed. The set action saves that value, returns RESULT_OK and
 * closes the screen, while Home closes it without saving. The label names true or apparent wind
 * speed according to the wind type preference.
 */
package sk.elradex.nawi.trial.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

public class SetterWindSpeedActivity extends NawiActivity {

	private TextView mLabel;

	private SeekBar mWindSpeedBar;
	private TextView mWindSpeedProgress;

	/**
	 * The wind speed shown and saved. Only onResume and the bar listener set it.
	 */
	private int mWindSpeed = 0;
	private final int step = 1;
	private final int max = 35;
	private final int min = 6;

	private PrefsValues mPrefsValues;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 

		// Preferences
		mPrefsValues = new PrefsValues(this);

		setContentView(R.layout.setter_seek_bar);

		// Custom view initialization
		mLabel = (TextView)findViewById(R.id.seekBarLabel);

		mWindSpeedBar = (SeekBar)findViewById(R.id.seekBar);
		// Bar progress runs from 0 to 29 and maps to min + progress * step, so position 10 is
		// speed 16 and the top position is 35.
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
				mWindSpeed = min + (progress * step);
				mWindSpeedProgress.setText(String.valueOf(mWindSpeed));
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mPrefsValues.isPortraitScreenOrientation()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		if (mPrefsValues.isTrueWindType()) mLabel.setText(getResources().getString(R.string.true_wind_speed));
		else mLabel.setText(getResources().getString(R.string.apparent_wind_speed));

		// Reloaded on every resume, which replaces a bar position that was never saved.
		mWindSpeed = mPrefsValues.getWindSpeed();
		// A stored 0 or any other value under 6 shows as 6 with the bar at position 0.
		if (mWindSpeed < min) mWindSpeed = min;
		mWindSpeedBar.setProgress(mWindSpeed - min);
		mWindSpeedProgress.setText(String.valueOf(mWindSpeed));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuItem mi =
				menu.add(Menu.NONE, R.string.btn_set_wind_speed, Menu.NONE, R.string.btn_set_wind_speed);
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
	
			case R.string.btn_set_wind_speed:
				// Only this action saves. Leaving by Home or back keeps the stored speed, and the
				// caller gets the default RESULT_CANCELED.
				mPrefsValues.setWindSpeed(mWindSpeed);
				setResult(RESULT_OK, new Intent());
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
