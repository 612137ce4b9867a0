package sk.elradex.nawi.trial.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;

import sk.elradex.nawi.trial.data.AppStateData;
import sk.elradex.nawi.trial.data.AppStateEnum;
import sk.elradex.nawi.trial.library.CommonFunctions;
import sk.elradex.nawi.trial.utils.CalculatorProgressDialog;
import sk.elradex.nawi.trial.utils.Globals;

/**
 * Route editor opened by RouteMapActivity with request 200. It shows the route inputs from the
 * preferences and either answers with a "result" extra (201 start on map, 202 destination on map,
 * 301 new map; 203 comes from CalculatorProgressDialog) or opens a setter, whose value it reads
 * back from the preferences in onResume.
 */
public class RouteEditActivity extends NawiActivity implements View.OnClickListener {

	private PrefsValues mPrefsValues;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_edit);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mPrefsValues = Globals.getInstance().getPrefsValues();

		for (int id : new int[] { R.id.btnStartMap, R.id.btnStartCoords, R.id.btnDestMap,
				R.id.btnDestCoords, R.id.btnWindDirArc, R.id.btnWindDirPointer, R.id.btnWindSpeed,
				R.id.btnLeeway, R.id.btnBoat, R.id.btnMap, R.id.btnCalculate }) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mPrefsValues.isPortraitScreenOrientation()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// The wind direction setters read the heading from the arrow manager; the route map stops it
		// again when it resumes.
		Globals.getInstance().getArrowMapManager().onStartActivity();

		// The setters store their values in the preferences, so every return refreshes the view.
		updateView();
	}

	/**
	 * Shows the start, destination, wind, leeway and boat stored in the preferences.
	 */
	private void updateView() {
		String degree = getString(R.string.degree_symbol);
		setValue(R.id.textStart, R.string.rea_start,
				formatLocation(mPrefsValues.getStartLocation(null)));
		setValue(R.id.textDest, R.string.rea_destination,
				formatLocation(mPrefsValues.getDestLocation(null)));
		setValue(R.id.textWindDir, mPrefsValues.isTrueWindType() ? R.string.true_wind_direction
				: R.string.apparent_wind_direction, mPrefsValues.getTauV() + degree);
		setValue(R.id.textWindSpeed, mPrefsValues.isTrueWindType() ? R.string.true_wind_speed
				: R.string.apparent_wind_speed,
				mPrefsValues.getWindSpeed() + " " + getString(R.string.unit_speed));
		setValue(R.id.textLeeway, R.string.leeway, mPrefsValues.getLeeway() + degree);
		setValue(R.id.textBoat, R.string.rea_boat,
				CommonFunctions.getDefaultDiagramFilePath().replace("/", "") + " "
						+ CommonFunctions.getDefaultDiagramFileName());
	}

	private void setValue(int viewId, int labelId, String value) {
		((TextView) findViewById(viewId)).setText(getString(R.string.rea_value,
				getString(labelId), value));
	}

	private String formatLocation(Location location) {
		return location == null ? getString(R.string.rea_not_set) : String.format("%.5f, %.5f",
				location.getLatitude(), location.getLongitude());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnStartMap:
			answer(Constants.EDIT_MAP_START);
			break;
		case R.id.btnDestMap:
			answer(Constants.EDIT_MAP_DEST);
			break;
		case R.id.btnStartCoords:
			startActivity(new Intent(this, LocationSetterActivity.class).putExtra("result",
					Constants.EDIT_TYPE_START));
			break;
		case R.id.btnDestCoords:
			startActivity(new Intent(this, LocationSetterActivity.class).putExtra("result",
					Constants.EDIT_TYPE_DEST));
			break;
		case R.id.btnWindDirArc:
			startActivityForResult(new Intent(this, SetterArcWindDirectionActivity.class),
					Constants.WIND_DIR_SET_DONE);
			break;
		case R.id.btnWindDirPointer:
			startActivityForResult(new Intent(this, SetterWindDirectionActivity.class),
					Constants.WIND_DIR_SET_DONE);
			break;
		case R.id.btnWindSpeed:
			startActivityForResult(new Intent(this, SetterWindSpeedActivity.class),
					Constants.WIND_SPEED_SET_DONE);
			break;
		case R.id.btnLeeway:
			startActivityForResult(new Intent(this, SetterLeewayActivity.class),
					Constants.LEEWAY_SET_DONE);
			break;
		case R.id.btnBoat:
			new BoatsManagerDialog(this) {

				@Override
				public void onCloseDialog() {
					updateView();
				}
			}.show();
			break;
		case R.id.btnMap:
			new MapChooserDialog(this) {

				@Override
				public void onCloseOkDialog() {
					answer(Constants.MAPS_SET);
				}

				@Override
				public void onCloseCancelDialog() {
				}
			}.show();
			break;
		case R.id.btnCalculate:
			// On success the dialog answers 203 and finishes this activity; its own checks report
			// a missing start, destination or wind.
			new CalculatorProgressDialog(this, mPrefsValues.getStartLocation(null),
					mPrefsValues.getDestLocation(null), this, new AppStateData(
							AppStateEnum.ROUTE_EDIT_RECALC, null, null), false).show();
			break;
		}
	}

	/**
	 * Returns the given "result" extra to RouteMapActivity and finishes.
	 */
	private void answer(int result) {
		setResult(RESULT_OK, new Intent().putExtra("result", result));
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
