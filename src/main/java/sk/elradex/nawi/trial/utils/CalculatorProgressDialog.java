/*
 * Works out a sailing turn location between a start and a destination on a background task, behind
 * a cancellable horizontal progress dialog, then stores the result and moves the UI on according
 * to the app state. show() first turns the saved apparent wind into true wind when the current
 * speed is positive. It then checks its inputs and starts an AsyncTask whose background step
 * drives a TurnLocNewCalculator through init, bearing search, direct speed, both turn locations
 * and storeSolutions. Results go to Globals, are merged into the route data held by the
 * AppStateData, and are written to preferences when storeSolution is set. The task field keeps
 * each instance to one running calculation at a time.
 */
package sk.elradex.nawi.trial.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;

import java.math.BigDecimal;

import sk.elradex.nawi.trial.app.Constants;
import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.app.RouteMapActivity;
import sk.elradex.nawi.trial.data.AppStateData;
import sk.elradex.nawi.trial.data.AppStateEnum;
import sk.elradex.nawi.trial.data.LocationData;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.data.SailData;
import sk.elradex.nawi.trial.data.ToastTypeEnum;

public class CalculatorProgressDialog {

	private Location startLoc;
	private Location destLoc;
	private Context context;
	private Activity activity;

	private AppStateData appState;
	private RouteData optimalRouteData;
	private LocationData startLocData;
	private boolean storeSolution;

	AsyncTask<String, String, String> mCalculateTurnLocTask;
	private PrefsValues mPrefsValues;
	TurnLocNewCalculator calculatorNew;

	Integer tau_v;
	Integer windSpeed;

	/**
	 * Takes the destination from the route's next location after the start. A missing next
	 * location leaves destLoc null, which show() reports instead of starting.
	 */
	public CalculatorProgressDialog(Context context, LocationData startLocData, Activity activity, AppStateData appState, boolean storeSolution) {
		optimalRouteData = appState.getOptimalRouteData();
		this.startLocData = startLocData;
		startLoc = startLocData.getLocation();
		destLoc = optimalRouteData.getNextLocation(startLocData) == null ? null : optimalRouteData.getNextLocation(startLocData).getLocation();
		this.context = context;
		this.activity = activity;
		this.appState = appState;
		this.storeSolution = storeSolution;
		mPrefsValues = Globals.getInstance().getPrefsValues();
	}

	/**
	 * Leaves optimalRouteData and startLocData null, so a successful result creates fresh
	 * RouteData instead of merging into an existing route.
	 */
	public CalculatorProgressDialog(Context context, Location startLocData, Location destLocData, Activity activity, AppStateData appState, boolean storeSolution) {
		startLoc = startLocData;
		destLoc = destLocData;
		this.context = context;
		this.activity = activity;
		this.appState = appState;
		this.storeSolution = storeSolution;
		mPrefsValues = Globals.getInstance().getPrefsValues();
	}

	public void show() {
		tau_v = mPrefsValues.getTauV();
		windSpeed = mPrefsValues.getWindSpeed();

		float sog = mPrefsValues.getCurrentSpeed();
		if (sog > 0) {
			// convert apparent wind to true wind using the current speed and bearing
			float windSpeedPrecis = (float) CommonUtils.convertToTrueWindSpeed(mPrefsValues.getWindSpeed(), mPrefsValues.getTauV(), sog, mPrefsValues.getCurrentBearing());
			// Rounds half up to whole units, e.g. 12.5 becomes 13 and 12.4 becomes 12.
			windSpeed = new BigDecimal(windSpeedPrecis).setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
			// Direction conversion uses the original apparent speed together with the unrounded
			// true speed.
			tau_v = CommonUtils.convertToTrueWindDirection(mPrefsValues.getTauV(), mPrefsValues.getWindSpeed(), sog, windSpeedPrecis, mPrefsValues.getCurrentBearing());
		}

		final Location mStartLocation = startLoc;
		final Location mDestinLocation = destLoc;

		// Checks run in this order and the first missing value is reported; nothing is shown or
		// started on failure.
		if (mStartLocation == null) {
			CommonUtils.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.rea_err_curr_loc_null), ToastTypeEnum.INFO);
			return;
		}
		if (mDestinLocation == null) {
			CommonUtils.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.rea_err_dest_loc_null), ToastTypeEnum.INFO);
			return;
		}
		if (tau_v == null) {
			CommonUtils.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.rea_err_tau0_null), ToastTypeEnum.INFO);
			return;
		}
		if (windSpeed == null) {
			CommonUtils.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.rea_err_wind_speed_null), ToastTypeEnum.INFO);
			return;
		}

		// At most one task runs per instance. The field is cleared on completion and in
		// onCancelled.
		if (mCalculateTurnLocTask == null) {
			final ProgressDialog dialog = new ProgressDialog(activity);
			// Cancelable so that back or an outside touch fires the cancel listener registered
			// below, which cancels the task.
			dialog.setCancelable(true);
			dialog.setTitle("Calculating");
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setProgress(0);
			dialog.setMax(100);
			dialog.show();

			mCalculateTurnLocTask = new AsyncTask<String, String, String>() {
				// Counts inner search steps over the whole run; progress is counter * 100 / count.
				private int counter = 0;
				// Set on the background thread and read in onPostExecute on the UI thread.
				boolean isError = false;
				String errorMsg = null;

				@Override
				protected String doInBackground(String... params) {
					if (calculatorNew == null) {
						calculatorNew = new TurnLocNewCalculator();
					}
					try {
						// The returned turn location is ignored; results are read back through the
						// calculator's getters.
						findTurnLocation(mStartLocation, mDestinLocation, tau_v, windSpeed);
						// A cancelled run publishes nothing to Globals and changes no route data.
						if (!isCancelled()) {
							Globals.getInstance().setOptimalSailData(calculatorNew.getOptimalSailData());
							Globals.getInstance().setAlterSailData(calculatorNew.getAlterSailData());

							storeOptimalSolution(Globals.getInstance().getOptimalSailData(), Globals.getInstance().getAlterSailData());
						}
					}
					catch (Exception ex) {
						// Any exception, including the zero-gama case, ends up as an error dialog
						// in onPostExecute.
						this.isError = true;
						this.errorMsg = ex.getMessage();
					}

					return null;
				}

				private Location findTurnLocation(Location locA, Location locB, int tau_v, int windSpeed) throws Exception {
					calculatorNew.init();
					// turn location calculation
					float directDistanceAB = CommonUtils.convertMetersToNauticalMiles(locA.distanceTo(locB));
					calculatorNew.setDirectDistanceAB(directDistanceAB);

					float tau_0 = locA.bearingTo(locB);

					float eta = CommonUtils.bearingsAbsoluteDifference(tau_v, tau_0);

					// Gama comes from the polar diagram by rounded eta and wind speed; the raw
					// value is saved to preferences before leeway is added.
					int gama = Globals.getInstance().getPolarDiagram().getGama(Math.round(eta), windSpeed);
					mPrefsValues.setGama(gama);
					// add leeway on both sides unless sailing downwind
					if (Math.round(eta) <= 140) {
						gama = gama + mPrefsValues.getLeeway() * 2;
					}

					// Checked after leeway is added, so it fails only when the sum is exactly
					// zero.
					if (gama == 0) {
						throw new Exception("Gama value not set");
					}
					// optimal bearing
					findOptimalBearing(directDistanceAB, gama, tau_0, tau_v, windSpeed);

					calculatorNew.findDirectSpeedToDest(directDistanceAB, tau_0, tau_v, windSpeed);

					// optimal turn location
					Location turnLocation = calculatorNew.findTurnLocation2(locA, locB, calculatorNew.getOptimalAlpha(), calculatorNew.getStoredGama());
					// alter turn location
					Location alterTurnLocation = calculatorNew.findTurnLocation2(locA, locB, calculatorNew.getAlterAlpha(), calculatorNew.getStoredGama());

					// store optimal and alter solutions + data
					calculatorNew.storeSolutions(locA, turnLocation, alterTurnLocation, locB, tau_v);

					return turnLocation;
				}

				// Expected total steps, set before the search starts so each published percentage
				// has a divisor.
				private int count;

				// Only eta up to 45 or from 140 runs a search; between them the calculator gets no
				// bearing candidates and the bar stays at 0.
				public void findOptimalBearing(float d, int gama, float tau_0, int tau_v, int windSpeedToTurn) throws Exception {
					float eta = CommonUtils.bearingsAbsoluteDifference(tau_v, tau_0);

					if (eta <= 45) {
						// One sweep from -gama to gama takes exactly 2 * gama + 1 steps, so the
						// bar ends at 100.
						count = gama * 2 + 1;
						findOptimalBearing2(d, gama, tau_0, tau_v, windSpeedToTurn);
					}
					else if (eta >= 140) {
						// Sweeps of width 1..gama take gama² + 2 * gama steps in total, against
						// this fixed count; e.g. gama 40 gives 1680 steps and the bar ends near
						// 20.
						count = 8280;
						for (int i = 1; i <= gama; i++) {
							findOptimalBearing2(d, i, tau_0, tau_v, windSpeedToTurn);
						}
					}

				}

				private void findOptimalBearing2(float d, int gama, float tau_0, int tau_v, int windSpeedToTurn) throws Exception {
					// The counter keeps rising after cancellation, but no further progress is
					// published and the calculator is not called.
					for (int i = -gama; i <= gama; i++) {
						counter++;
						if (!isCancelled()) {
							// Integer division, e.g. counter 7 of count 21 publishes "33".
							publishProgress("" + ((counter * 100) / count));
							calculatorNew.findOptimalBearing2(i, d, gama, tau_0, tau_v, windSpeedToTurn);
						}
					}
				}

				@Override
				protected void onPostExecute(String result) {
					if (isError) {
						cancel(true);
						// the task has already finished, so onCancelled will not reset it
						mCalculateTurnLocTask = null;
						dialog.dismiss();
						// Falls back to a generic text when the exception carried no message.
						errorMsg = errorMsg == null ? "An error occured" : errorMsg;
						CommonUtils.showConfirmDialog(context, "Error", errorMsg, "Ok");
					}
					else {
						mCalculateTurnLocTask = null;
						if (!isCancelled()) {

							// The state decides the next screen; the cast below requires the
							// activity to be a RouteMapActivity in this state.
							if (appState.getAppState().equals(AppStateEnum.NEW_TURN_EDIT)) {
								dialog.dismiss();
								((RouteMapActivity) activity).refreshOverlaysOnNewState(RouteMapActivity.ROUTE_PREVIEW_STATE);
							}
							else if (appState.getAppState().equals(AppStateEnum.WIND_PARAMS_RECALC)
									|| appState.getAppState().equals(AppStateEnum.NEW_TURN_RECALC)) {
								dialog.dismiss();
								// Opens RouteMapActivity in recalculation mode.
								Intent intent = new Intent(activity.getApplicationContext(), RouteMapActivity.class);
								intent.putExtra("state", Constants.RECALC_ROUTE);
								activity.startActivity(intent);
							}
							else if (appState.getAppState().equals(AppStateEnum.ROUTE_EDIT_RECALC)) {
								dialog.dismiss();
								// Hands the edited route back to the calling activity and closes
								// this one.
								Intent returnIntent = new Intent(activity.getApplicationContext(), RouteMapActivity.class);
								returnIntent.putExtra("result", Constants.EDIT_MAP_ROUTE);
								activity.setResult(Activity.RESULT_OK, returnIntent);
								activity.finish();
							}
						}
					}
				}

				@Override
				protected void onCancelled() {
					// Runs instead of onPostExecute after cancel(); clearing the field lets a
					// later show() start a new task.
					mCalculateTurnLocTask = null;
					dialog.dismiss();
					super.onCancelled();
				}

				@Override
				protected void onProgressUpdate(String... progress) {
					// The percentage travels as a string and is parsed back here.
					dialog.setProgress(Integer.parseInt(progress[0]));
				}

				// Runs on the background thread, after Globals has been updated.
				void storeOptimalSolution(SailData optimalSailData, SailData alterSailData) {
					// With no optimal result, only the stored turn and speeds are cleared, and
					// only when storeSolution is set.
					if (optimalSailData == null) {
						if (storeSolution) {
							mPrefsValues.setTurnLocation(null);
							mPrefsValues.setSpeedToDest(0f);
							mPrefsValues.setSpeedToTurn(0f);
						}
					}
					else {
						// No existing route, as after the two-location constructor, so new
						// RouteData is built directly from the sail data.
						if (optimalRouteData == null) {
							appState.setOptimalRouteData(new RouteData(optimalSailData));
							if (alterSailData != null) {
								appState.setAlterRouteData(new RouteData(alterSailData));
							}
						}
						else {
							if (alterSailData != null && alterSailData.getTurnLocation() != null) {
								// Built from cloneMe() before the optimal turn is added, so the
								// alternative starts from the route as it was before this result.
								RouteData alterRouteData = optimalRouteData.cloneMe();
								// Hours become seconds (0.5 h gives 1800 s), nautical miles become
								// metres and speeds become metres per second.
								alterRouteData.addLocation(startLocData, alterSailData.getTurnLocation(), alterSailData.getTimeToTurn() * 3600,
										CommonUtils.convertNauticalMilesToMeters(alterSailData.getDistToTurn()),
										CommonUtils.convertSpeedToMetersPerSecond(alterSailData.getSpeedToTurn()), alterSailData.getTimeTurnToDest() * 3600,
										CommonUtils.convertNauticalMilesToMeters(alterSailData.getDistTurnToDest()),
										CommonUtils.convertSpeedToMetersPerSecond(alterSailData.getSpeedTurnToDest()));
								appState.setAlterRouteData(alterRouteData);
							}

							if (optimalSailData.getTurnLocation() != null) {
								optimalRouteData.addLocation(startLocData, optimalSailData.getTurnLocation(), optimalSailData.getTimeToTurn() * 3600,
										CommonUtils.convertNauticalMilesToMeters(optimalSailData.getDistToTurn()),
										CommonUtils.convertSpeedToMetersPerSecond(optimalSailData.getSpeedToTurn()), optimalSailData.getTimeTurnToDest() * 3600,
										CommonUtils.convertNauticalMilesToMeters(optimalSailData.getDistTurnToDest()),
										CommonUtils.convertSpeedToMetersPerSecond(optimalSailData.getSpeedTurnToDest()));

							}
							else {
								// Without a turn the leg from the start goes straight to the
								// destination and its data is recomputed.
								optimalRouteData.recalculateDataOnNoTurn(startLocData);
							}
						}
						// Each stored result appends the app state to the global list, so repeated
						// runs add repeated entries.
						Globals.getInstance().getAppStateList().add(appState);

						if (storeSolution) {
							mPrefsValues.setTurnLocation(optimalSailData.getTurnLocation());
							// target location is the turn location if there is one, otherwise the destination
							if (optimalSailData.getTurnLocation() != null) {
								mPrefsValues.setTargetLocation(optimalSailData.getTurnLocation());
							}
							else {
								mPrefsValues.setTargetLocation(mDestinLocation);
							}
							// Speeds are stored unconverted, in the sail data's own units.
							mPrefsValues.setSpeedToDest(optimalSailData.getSpeedTurnToDest());
							mPrefsValues.setSpeedToTurn(optimalSailData.getSpeedToTurn());
						}
					}
				}
			};
			// implement cancel option
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// cancel(true) may interrupt the background work; onCancelled then
							// dismisses the dialog and resets the field.
							mCalculateTurnLocTask.cancel(true);
						}
					});

			// The parameters are unused by doInBackground.
			mCalculateTurnLocTask.execute(null, null, null);
		}
	}
}
