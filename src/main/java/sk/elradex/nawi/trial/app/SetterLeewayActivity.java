/*
 * Lets the user pick a leeway angle in whole degrees from 0 to 20 on a seek bar and saves it to
 * preferences. onResume loads the stored value into the bar and the readout. The bar listener
 * keeps mLeeway in step with the user's moves. The set action writes mLeeway, returns RESULT_OK
 * and closes the screen, while Home closes it without saving.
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

public class SetterLeewayActivity extends NawiActivity {

	private TextView mLabel;
	private TextView mLeewayProgress;
	private TextView mUnit;
	private SeekBar mSeekBar;

	/**
	 * Current leeway in degrees. Until it is saved, only onResume and the bar listener write it.
	 */
	private int mLeeway = 0;
	/**
	 * Bar progress p maps to min + p * step degrees. With min 0 and step 1 the progress equals the
	 * degrees, which is why the bar's max can be max itself.
	 */
	private final int step = 1;
	private final int max = 20;
	private final int min = 0;
	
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
		mUnit = (TextView)findViewById(R.id.seekBarUnit);

		mSeekBar = (SeekBar)findViewById(R.id.seekBar);
		mSeekBar.setMax(max);
		mLeewayProgress = (TextView)findViewById(R.id.seekBarProgress);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mLeeway = min + (progress * step);
				mLeewayProgress.setText(String.valueOf(mLeeway));
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mPrefsValues.isPortraitScreenOrientation()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		mLabel.setText(getResources().getString(R.string.leeway));
		mUnit.setText(getResources().getString(R.string.degrees));

		// Reloaded on every resume, so a bar position that was never saved is dropped when the
		// screen comes back to the foreground.
		mLeeway = mPrefsValues.getLeeway();
		// A negative stored leeway is shown as 0, the bar's lowest position.
		if (mLeeway < 0) mLeeway = 0;
		mSeekBar.setProgress(mLeeway - min);
		mLeewayProgress.setText(String.valueOf(mLeeway));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuItem mi =
				menu.add(Menu.NONE, R.string.btn_set_leeway, Menu.NONE, R.string.btn_set_leeway);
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
	
			case R.string.btn_set_leeway:
				// Only this action writes the value. Leaving by Home or back keeps the stored
				// leeway, and the caller gets the default RESULT_CANCELED.
				mPrefsValues.setLeeway(mLeeway);
				setResult(RESULT_OK, new Intent());
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
