/*
 * Lets the user type a start or destination position as latitude and longitude in degrees, minutes
 * and seconds, and stores it in the preferences. The intent's "result" extra sets the mode, which
 * picks the stored location that pre-fills the six fields, the menu action and the preference
 * setter. onCreate loads the location, onRestoreInstanceState puts back typed text, and then
 * onResume calls updateView, which fills the fields only while all are empty. doSetLocation joins
 * the fields into "D:M:S" strings, parses them with Location.convert, saves the result and
 * finishes.
 */
package sk.elradex.nawi.trial.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import sk.elradex.nawi.trial.data.ToastTypeEnum;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;

public class LocationSetterActivity extends NawiActivity {

	/**
	 * Edit mode compared against Constants.EDIT_TYPE_START and EDIT_TYPE_DEST to choose the menu
	 * item and the preference to load and save; kept across recreation through the instance state.
	 */
	private int state;
	private PrefsValues mPrefsValues;
	private EditText mEditTextLatDegr, mEditTextLatMin, mEditTextLatSec, mEditTextLngDegr,
			mEditTextLngMin, mEditTextLngSec;
	private Location mLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_setter);

		// get current action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// One filter array shared by all four minute and second fields, each limited to 0..60;
		// degree fields get their own ranges.
		InputFilter[] minSecFilters = new InputFilter[] { new InputFilterMinMax(0, 60) };

		mEditTextLatDegr = (EditText) findViewById(R.id.editTextLatDegr);
		mEditTextLatDegr.setFilters(new InputFilter[] { new InputFilterMinMax(-90, 90) });
		mEditTextLatMin = (EditText) findViewById(R.id.editTextLatMin);
		mEditTextLatMin.setFilters(minSecFilters);
		mEditTextLatSec = (EditText) findViewById(R.id.editTextLatSec);
		mEditTextLatSec.setFilters(minSecFilters);
		mEditTextLngDegr = (EditText) findViewById(R.id.editTextLngDegr);
		mEditTextLngDegr.setFilters(new InputFilter[] { new InputFilterMinMax(-180, 180) });
		mEditTextLngMin = (EditText) findViewById(R.id.editTextLngMin);
		mEditTextLngMin.setFilters(minSecFilters);
		mEditTextLngSec = (EditText) findViewById(R.id.editTextLngSec);
		mEditTextLngSec.setFilters(minSecFilters);

		mPrefsValues = new PrefsValues(this);

		Bundle extras = getIntent().getExtras();

		// get location for set
		if (extras != null) {
			state = extras.getInt("result", 0);

			switch (state) {

				case Constants.EDIT_TYPE_START:
					// mLocation is still null when passed here; only the start mode falls back to
					// the last known device location when nothing is stored.
					mLocation = mPrefsValues.getStartLocation(mLocation);
					if (mLocation == null) {
						mLocation = Globals.getInstance().getLastKnownLocation();
					}
					break;
				case Constants.EDIT_TYPE_DEST:
					mLocation = mPrefsValues.getDestLocation(mLocation);
					break;
			}

		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// screen orientation
		if (mPrefsValues.isPortraitScreenOrientation()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// update view
		updateView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putInt("savedState", state);
		String[] savedLocation = new String[] { mEditTextLatDegr.getText().toString(),
				mEditTextLatMin.getText().toString(), mEditTextLatSec.getText().toString(),
				mEditTextLngDegr.getText().toString(), mEditTextLngMin.getText().toString(),
				mEditTextLngSec.getText().toString() };
		outState.putStringArray("savedLocation", savedLocation);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate and before onResume, so the fields are already non-empty when
		// updateView checks them and typed text wins over the stored location.
		state = savedInstanceState.getInt("savedState");
		String[] savedLocation = savedInstanceState.getStringArray("savedLocation");
		if (savedLocation != null) {
			mEditTextLatDegr.setText(savedLocation[0]);
			mEditTextLatMin.setText(savedLocation[1]);
			mEditTextLatSec.setText(savedLocation[2].replace(",", "."));
			mEditTextLngDegr.setText(savedLocation[3]);
			mEditTextLngMin.setText(savedLocation[4]);
			mEditTextLngSec.setText(savedLocation[5].replace(",", "."));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the set action matching the mode is added; its item ID is the string resource ID,
		// which onOptionsItemSelected switches on.
		switch (state) {

			case Constants.EDIT_TYPE_START:
				menu.add(0, R.string.setStart, 0, R.string.setStart)
						.setShowAsAction(
								MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				break;
			case Constants.EDIT_TYPE_DEST:
				menu.add(0, R.string.setDest, 0, R.string.setDest)
						.setShowAsAction(
								MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				break;
		}

		menu.add(0, R.string.action_prefs, 1, R.string.action_prefs)
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_NEVER | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.string.setStart:
				doSetLocation();
				break;
			case R.string.setDest:
				doSetLocation();
				break;
			case R.string.action_prefs:
				startActivityForResult(new Intent(this, PrefsActivity.class), Constants.PREFS_DONE);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void updateView() {
		// fill the fields from the location only when all of them are empty
		if ((mLocation != null)
				&& mEditTextLatDegr.getText().toString().equals("")
				&& mEditTextLatMin.getText().toString().equals("")
				&& mEditTextLatSec.getText().toString().equals("")
				&& mEditTextLngDegr.getText().toString().equals("")
				&& mEditTextLngMin.getText().toString().equals("")
				&& mEditTextLngSec.getText().toString().equals("")) {
			// latitude
			String[] latitude = Location.convert(mLocation.getLatitude(), Location.FORMAT_SECONDS)
					.split(":");
			// FORMAT_SECONDS output is degrees, minutes and seconds joined by colons, so the split
			// gives three parts; a locale comma in the seconds is turned into a dot so
			// Location.convert(String) can parse it back later.
			mEditTextLatDegr.setText(latitude[0]);
			mEditTextLatMin.setText(latitude[1]);
			mEditTextLatSec.setText(latitude[2].replace(",", "."));
			// longitude
			String[] longitude = Location.convert(mLocation.getLongitude(), Location.FORMAT_SECONDS)
					.split(":");
			mEditTextLngDegr.setText(longitude[0]);
			mEditTextLngMin.setText(longitude[1]);
			mEditTextLngSec.setText(longitude[2].replace(",", "."));
		}
	}

	private void doSetLocation() {
		if (!mEditTextLatDegr.getText().toString().equals("")
				|| !mEditTextLatMin.getText().toString().equals("")
				|| !mEditTextLatSec.getText().toString().equals("")
				|| !mEditTextLngDegr.getText().toString().equals("")
				|| !mEditTextLngMin.getText().toString().equals("")
				|| !mEditTextLngSec.getText().toString().equals("")) {
			// format GPS coordinates
			String latitude = "";
			// Each empty field becomes "00". Example: degrees "48", minutes empty, seconds "15,5"
			// give "48:00:15.5", which converts to 48 + 0/60 + 15.5/3600 ≈ 48.0043.
			if (mEditTextLatDegr.getText().toString().equals("")) {
				latitude += "00";
			} else {
				latitude += mEditTextLatDegr.getText().toString();
			}
			if (mEditTextLatMin.getText().toString().equals("")) {
				latitude += ":00";
			} else {
				latitude += ":" + mEditTextLatMin.getText().toString();
			}
			if (mEditTextLatSec.getText().toString().equals("")) {
				latitude += ":00";
			} else {
				latitude += ":" + mEditTextLatSec.getText().toString().replace(",", ".");
			}

			String longitude = "";
			if (mEditTextLngDegr.getText().toString().equals("")) {
				longitude += "00";
			} else {
				longitude += mEditTextLngDegr.getText().toString();
			}
			if (mEditTextLngMin.getText().toString().equals("")) {
				longitude += ":00";
			} else {
				longitude += ":" + mEditTextLngMin.getText().toString();
			}
			if (mEditTextLngSec.getText().toString().equals("")) {
				longitude += ":00";
			} else {
				longitude += ":" + mEditTextLngSec.getText().toString().replace(",", ".");
			}

			if (mLocation == null) {
				mLocation = new Location("");
			}

			// set location
			try {
				// Location.convert throws IllegalArgumentException on text it cannot parse; saving
				// comes after both calls, so then the stored preference is left unchanged.
				mLocation.setLatitude(Location.convert(latitude));
				mLocation.setLongitude(Location.convert(longitude));

				// save location
				switch (state) {

					case Constants.EDIT_TYPE_START:
						mPrefsValues.setStartLocation(mLocation);
						break;
					case Constants.EDIT_TYPE_DEST:
						mPrefsValues.setDestLocation(mLocation);
						break;
				}
			} catch (IllegalArgumentException e) {
				CommonUtils.showToast(this,
						getResources().getString(R.string.error_incorrect_format),
						ToastTypeEnum.ERROR);
			}
		}
		// Reached in every case, including after the error toast and when all fields were empty.
		finish();
	}

}
