/*
 * Shows the sailing map and runs a small state machine over it: the default view, picking a start,
 * destination or turn location, previewing a computed route, and previewing a recalculated route
 * that was started from navigation. The int field state decides which overlay prepareOverlay
 * builds, which menu items onCreateOptionsMenu adds, which footer buttons updateButtonVisibility
 * shows and what title updateView writes. Route data is shared through the Globals singleton
 * (optimal and alternative sail data, and an app state list whose last entry holds the route data)
 * and through PrefsValues. Before handing over to navigation or the fixed position alarm,
 * storeOptimalSolution copies the solution into prefs and empties the app state list.
 */
package sk.elradex.nawi.trial.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.osmdroid.util.GeoPoint;

import sk.elradex.nawi.trial.component.MyImageButton;
import sk.elradex.nawi.trial.data.ActivityEnum;
import sk.elradex.nawi.trial.data.AppStateData;
import sk.elradex.nawi.trial.data.AppStateEnum;
import sk.elradex.nawi.trial.data.LocationData;
import sk.elradex.nawi.trial.data.MapCoordinates;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.data.SailData;
import sk.elradex.nawi.trial.data.ToastTypeEnum;
import sk.elradex.nawi.trial.library.CommonFunctions;
import sk.elradex.nawi.trial.utils.CalculatorProgressDialog;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.utils.GpxParserProgressDialog;
import sk.elradex.nawi.trial.utils.LicenseManager;
import sk.elradex.nawi.trial.views.RouteMapLayout;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;
import sk.elradex.nawi.trial.views.overlays.ItemizedIconMapDestinSetterOverlay;
import sk.elradex.nawi.trial.views.overlays.ItemizedIconMapNavigateOverlay;
import sk.elradex.nawi.trial.views.overlays.ItemizedIconMapStartSetterOverlay;
import sk.elradex.nawi.trial.views.overlays.ItemizedIconMapTurnSetterOverlay;

public class RouteMapActivity extends NawiActivity implements
		IOSMapOverlayListener {

	// Menu action IDS
	private static final int ACTION_ADD_TRACK = 10;
	private static final int ACTION_SET_TRACK = 20;
	private static final int ACTION_SET_TRACK_EDIT = 21;
	private static final int ACTION_SET_TRACK_DELETE = 22;
	private static final int ACTION_SET_TRACK_CONFIRM = 23;
	private static final int ACTION_NAVIGATE = 30;
	private static final int ACTION_MAPS = 40;
	private static final int ACTION_MAPS_MANAGER = 50;
	private static final int ACTION_TRACKS_CHOOSER = 60;
	private static final int ACTION_PREFS = 70;

	// State IDS
	private static final int DEFAULT_STATE = 0;
	/**
	 * Entered when the activity is started with the MAP_SELECTED extra; its overlay centres on the
	 * chosen map rather than following the location when the location lies outside that map.
	 */
	private static final int DEFAULT_MAP_SELECTED_STATE = 1;
	private static final int DESTIN_SETTER_STATE = 2;
	private static final int START_SETTER_STATE = 3;
	private static final int TURN_SETTER_STATE = 4;
	/**
	 * Public, as is refreshOverlaysOnNewState, so it can be passed in from outside this class.
	 */
	public static final int ROUTE_PREVIEW_STATE = 5;
	/**
	 * Reached only through the RECALC_ROUTE intent extra; it is the only state for which onCreate
	 * looks up and wires the footer buttons.
	 */
	private static final int RECALC_ROUTE_PREVIEW_STATE = 6;
	/**
	 * Entered from the recalculated preview with the new-turn button; it uses the same overlay as
	 * TURN_SETTER_STATE but confirms through the footer instead of the menu.
	 */
	private static final int RECALC_TURN_LOC_STATE = 7;

	private RouteMapLayout myMapLayout;

	protected ProgressDialog progressDialog;

	/**
	 * Current screen mode, one of the *_STATE constants. It is saved under "savedState" and read
	 * by the menu, overlay, footer, title and back-key code, so it must be set before any of those
	 * are refreshed.
	 */
	private int state;

	private PrefsValues mPrefsValues;

	private LinearLayout btnLayout;

	/**
	 * The footer buttons are looked up only in onCreate's recalculation branch, so outside that
	 * flow these fields stay null and updateButtonVisibility touches them only in the two
	 * recalculation states.
	 */
	private MyImageButton mAcceptRouteBtn;

	/**
	 * Looked up only when alternative sail data existed at creation time; otherwise it stays null,
	 * which updateButtonVisibility checks for.
	 */
	private MyImageButton mAlterRouteBtn;

	private MyImageButton mNewTurnBtn;

	private MyImageButton mCancelBtn;

	/**
	 * One-shot flag seeded from prefs. updateView(int) clears it, and the pref, on the first
	 * location event in DEFAULT_STATE, so the map is chosen from the location only once; the exit
	 * dialog in onBackPressed sets the pref back to true.
	 */
	private boolean checkLocationOnMap = true;

	/**
	 * Dismissed and set to null by closeDialogs together with progressDialog.
	 */
	protected AlertDialog mapsDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.route_map);

		// Keeps the display on for as long as the map window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The preferences object is taken from the Globals singleton rather than created here; the
		// temporary and committed start, destination and turn locations all go through it.
		mPrefsValues = Globals.getInstance().getPrefsValues();

		// set initial check
		checkLocationOnMap = mPrefsValues.isCheckMapBasedOnLocation();

		myMapLayout = (RouteMapLayout) findViewById(R.id.myMapLayout);

		// Restore saved instance state
		if (savedInstanceState == null) {
			// A fresh start with no saved instance begins in the plain default state.
			state = DEFAULT_STATE;
		} else {
			state = savedInstanceState.getInt("savedState", DEFAULT_STATE);
		}

		// An intent extra overrides the restored state: RECALC_ROUTE selects the recalculated
		// preview, MAP_SELECTED selects the map-selected default, and any other value keeps the
		// restored or default state.
		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getInt("state", DEFAULT_STATE) == Constants.RECALC_ROUTE) {
				state = RECALC_ROUTE_PREVIEW_STATE;
			} else if (extras.getInt("state", DEFAULT_STATE) == Constants.MAP_SELECTED) {

				state = DEFAULT_MAP_SELECTED_STATE;
			}
		}

		btnLayout = (LinearLayout) findViewById(R.id.btnLayout);

		// Both default states clear the committed start location and every optimal and alternative
		// route and sail object in Globals, so a route must be built again through the route
		// editor.
		if (state == DEFAULT_STATE || state == DEFAULT_MAP_SELECTED_STATE) {

			mPrefsValues.setStartLocation(null);
			Globals.getInstance().setOptimalRouteData(null);
			Globals.getInstance().setOptimalSailData(null);
			Globals.getInstance().setAlterRouteData(null);
			Globals.getInstance().setAlterSailData(null);

		} else if (state == RECALC_ROUTE_PREVIEW_STATE) {

			// Only the recalculation flow shows the footer; updateButtonVisibility sets it again
			// on each resume.
			btnLayout.setVisibility(LinearLayout.VISIBLE);

			mAcceptRouteBtn = (MyImageButton) findViewById(R.id.btnAccept);
			mAcceptRouteBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					// The switch reads state at click time, so the same button accepts the
					// recalculated route in the preview and confirms the picked turn in
					// RECALC_TURN_LOC_STATE.
					switch (state) {
					case RECALC_ROUTE_PREVIEW_STATE:

						// The solution is stored before leaving, because storeOptimalSolution
						// reads the last app state entry and then empties the list.
						storeOptimalSolution(Globals.getInstance()
								.getOptimalSailData());

						final Intent intent = new Intent(RouteMapActivity.this,
								NavigateActivity.class);

						// With FLAG_ACTIVITY_CLEAR_TOP an existing NavigateActivity in the task is
						// brought forward and the activities above it are finished; finish() then
						// removes this screen as well.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);

						finish();
						break;

					case RECALC_TURN_LOC_STATE:

						// NEW_TURN_RECALC tags the new app state as coming from the recalculation
						// flow, unlike the menu path, which passes NEW_TURN_EDIT.
						doOnNewTurnLocConfirmed(AppStateEnum.NEW_TURN_RECALC);
						break;
					}
				}
			});

			if (Globals.getInstance().getAlterSailData() != null) {

				mAlterRouteBtn = (MyImageButton) findViewById(R.id.btnAlterRoute);
				mAlterRouteBtn.setVisibility(LinearLayout.VISIBLE);
				mAlterRouteBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View view) {

						// Swaps the two solutions and refreshes the title; the overlay must then
						// be rebuilt so the map draws the newly optimal route.
						doShowAlterSolution();

						prepareOverlay();
					}
				});
			}

			// The recalc preview requires optimal sail data to be set. The new-turn button is
			// offered only when that solution has a turn location; it is set up either way,
			// because showing the alternative can bring a solution with one.
			mNewTurnBtn = (MyImageButton) findViewById(R.id.btnNewTurnLoc);
			if (Globals.getInstance().getOptimalSailData().getTurnLocation() != null) {
				mNewTurnBtn.setVisibility(LinearLayout.VISIBLE);
			}
			mNewTurnBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {

					// Switches to turn picking; the same call also refreshes the footer, menu,
					// overlay and title.
					refreshOverlaysOnNewState(RECALC_TURN_LOC_STATE);
				}
			});

			mCancelBtn = (MyImageButton) findViewById(R.id.btnCancel);
			mCancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View view) {
					switch (state) {
					case RECALC_ROUTE_PREVIEW_STATE:

						// Cancelling throws away the recalculated app states without calling
						// storeOptimalSolution, so the turn, target and speed values in prefs stay
						// as they were.
						Globals.getInstance().getAppStateList().clear();

						final Intent intent = new Intent(RouteMapActivity.this,
								NavigateActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);

						finish();
						break;

					case RECALC_TURN_LOC_STATE:
						// Cancelling a turn pick returns to the recalculated preview instead of
						// leaving the screen.
						refreshOverlaysOnNewState(RECALC_ROUTE_PREVIEW_STATE);
						break;
					}
				}

			});

		}

		// Builds the overlay for whatever state the steps above arrived at.
		prepareOverlay();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Show/hide buttons in footer for recalculation route.
	 */
	private void updateButtonVisibility() {

		// Only the two recalculation states use the footer; every other state hides the whole
		// layout.
		switch (state) {
		case RECALC_ROUTE_PREVIEW_STATE:

			btnLayout.setVisibility(LinearLayout.VISIBLE);

			mAcceptRouteBtn.setHoverText(getResources().getString(
					R.string.hov_msg_accept_changes));

			// With an alternative route present, the accept button gets fill-parent height as well
			// as weight so it can share the row with the alternative button.
			if (Globals.getInstance().getAlterSailData() != null) {

				// prepare other buttons for horizontal layout
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT, 1.0f);
				// A width of 0 together with weight 1.0 makes the LinearLayout split the row by
				// weight instead of by content width.
				params.width = 0;
				mAcceptRouteBtn.setLayoutParams(params);

				mAlterRouteBtn.setVisibility(LinearLayout.VISIBLE);

			} else {
				// prepare other buttons for horizontal layout
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				params.width = 0;
				mAcceptRouteBtn.setLayoutParams(params);
			}

			// Checked again on every refresh because swapping to the alternative solution can add
			// or remove a turn location; optimal sail data must not be null here.
			if (Globals.getInstance().getOptimalSailData().getTurnLocation() != null) {
				mNewTurnBtn.setVisibility(LinearLayout.VISIBLE);
			} else {
				mNewTurnBtn.setVisibility(LinearLayout.GONE);
			}
			break;

		// While a turn is being picked, accept becomes the confirm button and the alternative and
		// new-turn buttons are hidden.
		case RECALC_TURN_LOC_STATE:
			btnLayout.setVisibility(LinearLayout.VISIBLE);
			mAcceptRouteBtn
					.setHoverText(getResources().getString(
							R.string.action_confirm_turn_loc));

			// prepare other buttons for horizontal layout
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			params.width = 0;
			mAcceptRouteBtn.setLayoutParams(params);
			// alter route button exists only when an alternative route was found
			if (mAlterRouteBtn != null) {
				mAlterRouteBtn.setVisibility(LinearLayout.GONE);
			}
			mNewTurnBtn.setVisibility(LinearLayout.GONE);
			break;

		default:
			btnLayout.setVisibility(LinearLayout.GONE);
			break;
		}

	}

	@Override
	protected void onResume() {

		super.onResume();

		// Paired with unregisterOverlayListener in onPause so overlay events reach this activity
		// only while it is in the foreground.
		myMapLayout.registerOverlayListener(this);

		// Resume can follow a state change made in onActivityResult, so the footer is brought in
		// line with state each time.
		updateButtonVisibility();

		final LicenseManager licenseManager = Globals.getInstance()
				.getLicenseManager(this);
		// The license server is contacted only when the stored timestamp check fails; the progress
		// dialog is indeterminate and cannot be cancelled.
		if (!licenseManager.timeStampCheck()) {
			licenseManager.licenseCheck(
					ProgressDialog
							.show(this, "Connecting to license server...",
									"Please wait.", true, false), true,
					ActivityEnum.ROUTE_MAP);
		}

		// The orientation preference is applied on every resume, so a change made in the
		// preferences screen takes effect on return.
		if (mPrefsValues.isPortraitScreenOrientation()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		}

		myMapLayout.onStartActivity();

		// Outside the recalculated preview, the arrow and fixed position alarm managers are told
		// their activity stopped; the existing comments describe this as letting those overlays
		// run in the background.
		if (state != RECALC_ROUTE_PREVIEW_STATE) {

			// let arrow overlay run in background
			Globals.getInstance().getArrowMapManager().onStopActivity();

			// let fixed alarm overlay run in background
			Globals.getInstance().getFixedPositionAlarmMapManager()
					.onStopActivity();

		}

		// Rebuilds the action bar menu, whose contents depend on state and on the first-run flag.
		supportInvalidateOptionsMenu();

		checkLocationServices();

		// Runs after the location services check so the disclaimer and download dialogs are raised
		// on each resume until they are settled.
		onFirstRun();
	}

	@Override
	protected void onPause() {

		super.onPause();

		myMapLayout.unregisterOverlayListener(this);

		// The current zoom is stored when leaving so the next map view can start from it.
		mPrefsValues.setZoomLevel(myMapLayout.getMapView().getZoomLevel());

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back by onCreate and onRestoreInstanceState under the same key.
		outState.putInt("savedState", state);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A state extra has overridden the saved state in onCreate, which set the screen up for it.
		if (!getIntent().hasExtra("state")) {
			// Bundle.getInt without a default yields 0, which is DEFAULT_STATE, when the key is
			// missing.
			state = savedInstanceState.getInt("savedState");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		// The Up arrow is hidden in the plain default and recalculation states and shown
		// elsewhere, where the home item returns to a previous state.
		if (state == DEFAULT_STATE || state == RECALC_ROUTE_PREVIEW_STATE
				|| state == RECALC_TURN_LOC_STATE) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} else {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// The title is refreshed here as well because every supportInvalidateOptionsMenu call ends
		// in this method.
		if (state == ROUTE_PREVIEW_STATE || state == RECALC_ROUTE_PREVIEW_STATE) {
			updateView();
		}

		// ACTION MENU ITEMS FROM 0 to 5
		if (state == TURN_SETTER_STATE) {
			// Each item's id is its string resource id, which onOptionsItemSelected switches on;
			// the third argument sets the item's order.
			menu.add(0, R.string.action_confirm_turn_loc, 5,
					R.string.action_confirm_turn_loc).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_ALWAYS
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		// The route editor entry is offered everywhere except the recalculation and turn-picking
		// states, which are finished through their own buttons.
		if (state != RECALC_ROUTE_PREVIEW_STATE && state != TURN_SETTER_STATE
				&& state != RECALC_TURN_LOC_STATE) {

			menu.add(0, R.string.action_route, 0, R.string.action_route)
					.setIcon(R.drawable.ic_action_route)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		// Preview actions depend on the last app state entry: the alternative entry needs
		// alternative route data, the new-turn entry needs at least one turn location in the
		// optimal route, and navigate is always added.
		if (state == ROUTE_PREVIEW_STATE) {
			if ((Globals.getInstance().getAppStateList().getLast() != null)
					&& (Globals.getInstance().getAppStateList().getLast()
							.getAlterRouteData() != null)) {
				menu.add(0, R.string.action_alter_route, 1,
						R.string.action_alter_route)
						.setIcon(R.drawable.ic_action_alter_route)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}

			if ((Globals.getInstance().getAppStateList().getLast() != null)
					&& (!Globals.getInstance().getAppStateList().getLast()
							.getOptimalRouteData().getTurnLocationList()
							.isEmpty())) {

				menu.add(0, R.string.action_set_turn_loc, 2,
						R.string.action_set_turn_loc)
						.setIcon(R.drawable.ic_action_new_turn)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}

			menu.add(0, R.string.action_navigate, 3, R.string.action_navigate)
					.setIcon(R.drawable.ic_action_navigate)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		// OVERFLOW MENU ITEMS FROM 4 TO 9
		if (state != RECALC_ROUTE_PREVIEW_STATE && state != TURN_SETTER_STATE
				&& state != RECALC_TURN_LOC_STATE) {

			// The maps chooser stays hidden during the first run, when the maps manager leads to
			// it instead.
			if (!mPrefsValues.isFirstRun()) {
				menu.add(0, R.string.action_maps, 4, R.string.action_maps)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}

			menu.add(0, R.string.action_maps_manager, 5,
					R.string.action_maps_manager).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			menu.add(0, R.string.action_boats, 6, R.string.action_boats)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			menu.add(0, R.string.action_tracks, 7, R.string.action_tracks)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			menu.add(0, R.string.action_fixed_pos_alarm, 8,
					R.string.action_fixed_pos_alarm).setShowAsAction(
					MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			menu.add(0, R.string.action_prefs, 9, R.string.action_prefs)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
							| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Item ids here are the string resource ids used when the items were added in
		// onCreateOptionsMenu.
		switch (item.getItemId()) {
		case android.R.id.home:

			// turn location edit -> cancel changes
			if (state == TURN_SETTER_STATE) {

				refreshOverlaysOnNewState(ROUTE_PREVIEW_STATE);

			} else {

				// From any state other than turn picking, the home item returns to the plain
				// default view.
				refreshOverlaysOnNewState(DEFAULT_STATE);
			}
			break;

		case R.string.action_route:
			// Leaving a setter state through the route entry first commits the temporary location
			// picked on the map, if any, then opens the route editor, whose result comes back as
			// EDIT_DONE.
			switch (state) {
			case DESTIN_SETTER_STATE:
				if (mPrefsValues.getTempDestLocation(null) != null) {
					NawiApplication.getInstance().trackEvent("RM",
							"Set location", "Destination", 1);
					mPrefsValues.setDestLocation(mPrefsValues
							.getTempDestLocation(null));
				}
				break;
			case START_SETTER_STATE:
				if (mPrefsValues.getTempStartLocation(null) != null) {
					NawiApplication.getInstance().trackEvent("RM",
							"Set location", "Start", 1);
					mPrefsValues.setStartLocation(mPrefsValues
							.getTempStartLocation(null));
				}
				break;
			}

			NawiApplication.getInstance().trackEvent("RM", "Visited",
					"Route edit", 1);

			final Intent routeEditIntent = new Intent(this, RouteEditActivity.class);
			this.startActivityForResult(routeEditIntent, Constants.EDIT_DONE);

			break;

		case R.string.action_prefs:
			NawiApplication.getInstance().trackEvent("RM", "Visited",
					"Preferences", 1);

			final Intent prefsIntent = new Intent(this, PrefsActivity.class);
			startActivityForResult(prefsIntent, Constants.PREFS_DONE);
			break;

		case R.string.action_maps:
			NawiApplication.getInstance().trackEvent("RM", "Visited", "Maps",
					1);
			onMapsChooserPressed();
			break;

		case R.string.action_boats:
			NawiApplication.getInstance().trackEvent("RM", "Visited", "Boats",
					1);
			onBoatsPressed();
			break;

		case R.string.action_tracks:
			NawiApplication.getInstance().trackEvent("RM", "Visited",
					"Tracks chooser", 1);
			onTracksChooserPressed();
			break;

		case R.string.action_fixed_pos_alarm:
			NawiApplication.getInstance().trackEvent("RM", "Visited",
					"Fixed position alarm", 1);
			// The solution is stored only if one exists; this screen is then replaced by the alarm
			// screen.
			if (Globals.getInstance().getOptimalSailData() != null) {
				storeOptimalSolution(Globals.getInstance().getOptimalSailData());
			}
			final Intent alarmIntent = new Intent(this,
					FixedPositionAlarmActivity.class);
			alarmIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(alarmIntent);
			finish();
			break;

		case R.string.action_maps_manager:
			NawiApplication.getInstance().trackEvent("RM", "Visited",
					"Maps manager", 1);
			onMapsManagerPressed();
			break;

		case R.string.action_navigate:
			NawiApplication.getInstance().trackEvent("RM", "Visited",
					"Navigate", 1);
			// Stores the shown solution into prefs before navigation starts and clears the app
			// state list.
			storeOptimalSolution(Globals.getInstance().getOptimalSailData());
			final Intent navigateIntent = new Intent(this, NavigateActivity.class);
			navigateIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(navigateIntent);
			finish();
			break;

		case R.string.action_alter_route:
			NawiApplication.getInstance().trackEvent("RM", "Visited",
					"Alter route", 1);
			doShowAlterSolution();

			// The overlay is rebuilt after the swap so the map matches the new optimal route.
			prepareOverlay();
			break;

		case R.string.action_set_turn_loc:
			NawiApplication.getInstance().trackEvent("RM", "Set",
					"New turn loc", 1);
			refreshOverlaysOnNewState(TURN_SETTER_STATE);
			break;

		case R.string.action_confirm_turn_loc:
			NawiApplication.getInstance().trackEvent("RM", "Set",
					"Confirmed new turn loc", 1);
			// NEW_TURN_EDIT marks the recalculation as coming from the route preview menu.
			doOnNewTurnLocConfirmed(AppStateEnum.NEW_TURN_EDIT);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Switches to the given state and refreshes buttons, menu, overlays and
	 * title.
	 * 
	 */
	public void refreshOverlaysOnNewState(final int newState) {

		// State is set first because each following call reads it; the title is updated last,
		// after the overlay.
		state = newState;
		updateButtonVisibility();
		supportInvalidateOptionsMenu();
		prepareOverlay();
		updateView();
	}

	/**
	 * Fired when new turn location is confirmed.
	 * 
	 * @param fromState
	 *            app state used for the route recalculation
	 */
	private void doOnNewTurnLocConfirmed(final AppStateEnum fromState) {

		// The temporary turn location is read from prefs; when none is set, confirming does
		// nothing.
		Location newTurnLocation = mPrefsValues.getTempTurnLocation(null);

		if (newTurnLocation != null) {

			// The selected turn location in a clone of the last optimal route is replaced by the
			// new one, and the selection is cleared so the new route has none.
			RouteData alterRouteData = Globals.getInstance().getAppStateList()
					.getLast().getOptimalRouteData().cloneMe();
			alterRouteData.replaceTurnLocation(
					alterRouteData.getSelectedTurnLocation(), newTurnLocation);
			alterRouteData.setSelectedTurnLocation(null);

			// The calculator dialog receives the location data of the new turn, this activity, and
			// a new app state built from fromState and the altered route with no alternative
			// route.
			new CalculatorProgressDialog(this,
					alterRouteData.findLocationDataByLocation(newTurnLocation),
					this, new AppStateData(fromState, alterRouteData, null),
					false).show();

			// The current sail data takes the new turn at once, and the temporary value is cleared
			// so a second confirm finds none and does nothing.
			Globals.getInstance().getOptimalSailData()
					.setTurnLocation(newTurnLocation);
			mPrefsValues.setTempTurnLocation(null);

		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Constants.PREFS_DONE:
			// prefs
			refreshOverlaysOnNewState(state);
			return;
		case Constants.EDIT_DONE:

			// With RESULT_OK the editor's "result" extra chooses the next state; a missing extra
			// yields DEFAULT_STATE, which matches none of the cases.
			if (resultCode == RESULT_OK) {
				final int result = data.getIntExtra("result", DEFAULT_STATE);

				switch (result) {
				case Constants.EDIT_MAP_START:
					state = START_SETTER_STATE;
					prepareOverlay();
					updateView();
					break;
				case Constants.EDIT_MAP_DEST:
					state = DESTIN_SETTER_STATE;
					prepareOverlay();
					updateView();
					break;
				case Constants.EDIT_MAP_ROUTE:
					// The preview state also rebuilds its title, but only later, when the menu is
					// next recreated.
					state = ROUTE_PREVIEW_STATE;
					prepareOverlay();
					break;
				}
			}
			// EDIT_DONE falls through to the shared check below, which reacts only to MAPS_SET.
			break;
		case Constants.MAPS_DONE:
			break;
		default:
			// Any other request code returns without the MAPS_SET check.
			return;
		}

		if (resultCode == RESULT_OK) {
			final int result = data.getIntExtra("result", DEFAULT_STATE);
			switch (result) {
			case Constants.MAPS_SET:

				state = DEFAULT_STATE;

				// Reloading the map layout can throw; on any exception the user map path and name
				// are cleared and an error toast is shown instead of the refresh.
				try {

					myMapLayout.initLayout();

					supportInvalidateOptionsMenu();
					prepareOverlay();
					updateView();

				} catch (final Exception e) {

					mPrefsValues.setUserMapsFilePath(null);
					mPrefsValues.setUserMapsFileName(null);

					CommonUtils.showToast(
							this,
							getResources().getString(
									R.string.error_map_loading),
							ToastTypeEnum.ERROR);
				}
				break;
			}
		}
	}

	@Override
	public void updateView() {
		// Uses the current optimal sail data from Globals.
		updateView(Globals.getInstance().getOptimalSailData());
	}

	public void updateView(final SailData optimalSailData) {

		// Only the two preview states get a title and subtitle; every other state hides them.
		if ((state == ROUTE_PREVIEW_STATE)
				|| (state == RECALC_ROUTE_PREVIEW_STATE)) {
			if (optimalSailData != null) {

				final AppStateData appStateData = Globals.getInstance()
						.getAppStateList().getLast();

				RouteData routeData = appStateData.getOptimalRouteData();

				// Sail distances are converted as nautical miles and route distances as meters;
				// for example, a 12500 m route shows as 12.5 in the metric unit.
				float sailDistance = optimalSailData.getDistance();
				float totalDistance = routeData.getTotalDistance();
				float sailDistanceDiff = optimalSailData.getDistanceDiff();
				// The detour is total minus direct distance, so a route of 12000 m against 10000 m
				// direct gives +2.0 in the metric unit.
				float totalDistanceDiff = routeData.getTotalDistance()
						- routeData.getDirectDistance();

				String unitStr = getString(R.string.unit_distance);

				if (mPrefsValues.useMetricUnits()) {
					sailDistance = CommonUtils
							.convertNauticalMilesToKilometers(sailDistance);
					sailDistanceDiff = CommonUtils
							.convertNauticalMilesToKilometers(sailDistanceDiff);
					unitStr = getString(R.string.unit_distance_metric);
					totalDistance = totalDistance / 1000f;
					totalDistanceDiff = totalDistanceDiff / 1000f;
				} else {
					totalDistance = CommonUtils
							.convertMetersToNauticalMiles(totalDistance);
					totalDistanceDiff = CommonUtils
							.convertMetersToNauticalMiles(totalDistanceDiff);

				}

				float totalTime = routeData.getTotalTime();
				String timeStr = "";
				String title = "";

				// A total time of 0 shows distance only; a time at or above INFINITE_TIME shows
				// the direct-sail-impossible text; any other time is formatted from seconds,
				// giving a title such as "12.5 <unit> * <time>".
				if (totalTime == 0f) {
					title = String.format("%.1f %s", totalDistance, unitStr);

				} else {

					if (totalTime >= Constants.INFINITE_TIME) {
						timeStr = getString(R.string.esa_directSailImp);

					} else {
						timeStr = CommonUtils.formatTimeInSeconds(totalTime,
								this.getBaseContext());
					}

					title = String.format("%.1f %s * %s", totalDistance,
							unitStr, timeStr);
				}

				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setTitle(title);

				// The subtitle compares against the direct route and appears only when the
				// solution has a turn location.
				if (optimalSailData.getTurnLocation() != null) {

					String timeDiffStr = "";
					String subTitle = "";

					float timeDiff = 0f;

					// An infinite direct time makes the difference infinite; otherwise it is total
					// minus direct, for example 5400 - 3600 = 1800 s.
					if (routeData.getDirectTime() == Constants.INFINITE_TIME) {
						timeDiff = Constants.INFINITE_TIME;
					} else {
						timeDiff = routeData.getTotalTime()
								- routeData.getDirectTime();
					}

					// A zero difference shows only the extra distance; below 72000 s (20 h) it
					// shows "- " plus the formatted time; anything larger shows the
					// direct-sail-impossible text.
					if (timeDiff == 0f) {
						subTitle = String.format("+ %.1f %s",
								totalDistanceDiff, unitStr);
					} else {
						if (timeDiff < 72000f) {
							timeDiffStr += "- "
									+ CommonUtils.formatTimeInSeconds(timeDiff,
											this.getBaseContext());
						} else {
							timeDiffStr = getString(R.string.esa_directSailImp);
						}

						subTitle = String.format("+ %.1f %s  *  %s",
								totalDistanceDiff, unitStr, timeDiffStr);
					}
					getSupportActionBar().setSubtitle(subTitle);
				} else {
					getSupportActionBar().setSubtitle(null);
				}
			} else {
				// With no sail data in a preview state the title reports that direct sailing is
				// impossible, and Up is enabled so the user can leave.
				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setTitle(
						getString(R.string.esa_directSailImp));
				getSupportActionBar().setSubtitle(null);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}

		} else {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setTitle(null);
			getSupportActionBar().setSubtitle(null);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}

	@Override
	public void updateView(final int event) {

		// Event 2 shows the centre button, event 0 handles a location update, and event 19
		// rebuilds the track overlay.
		if (event == 2) {
			myMapLayout.showCenterButton();
		} else if (event == 0) {

			// In the map-selected state a location update does not move the map, which keeps the
			// chosen map centred.
			if (state != DEFAULT_MAP_SELECTED_STATE) {
				myMapLayout.onLocationChanged();
			}

			if (checkLocationOnMap) {
				if (state == DEFAULT_STATE) {
					// The flag and the pref are cleared before any dialog or restart, so this
					// check runs once even if the user declines.
					checkLocationOnMap = false;
					mPrefsValues.setCheckMapBasedOnLocation(false);

					final MapCoordinates mapCoordinates = CommonUtils
							.findMapByLocation(myMapLayout.getCurrentLocation());

					// With no map covering the location, a previously chosen user map is cleared
					// and the screen restarts; if none was set, nothing changes.
					if (mapCoordinates == null) {
						if (mPrefsValues.getUserMapsFileName() != null) {
							mPrefsValues.setUserMapsFilePath(null);
							mPrefsValues.setUserMapsFileName(null);
							onMapChanged();
						}
					} else {
						// A covering map that is not downloaded leads to a download prompt, except
						// during the first run, when the disclaimer dialog is showing.
						if (!CommonUtils.isMapDownloaded(
								mapCoordinates.getPath(),
								mapCoordinates.getName())) {

							// Note: legal disclaimer acceptance dialog will
							// cover
							// this
							if (!mPrefsValues.isFirstRun()) {
								CommonUtils
										.showConfirmDialog(
												this,
												getResources()
														.getString(
																R.string.download_map_title),
												String.format(
														"%s \n\n%s/%s",
														getResources()
																.getString(
																		R.string.map_available_for_area),
														mapCoordinates.getPath(),
														CommonUtils
																.getMapDisplayName(mapCoordinates
																		.getName())),

												getResources().getString(
														android.R.string.yes));
							}

						} else {
							// A downloaded map is switched to only when it differs from the
							// current one; the path is stored with a leading "/", which
							// prepareDefaultMapSelectedOverlay strips again.
							if (mPrefsValues.getUserMapsFileName() == null
									|| !mPrefsValues.getUserMapsFileName()
											.equals(mapCoordinates.getName())) {
								mPrefsValues.setUserMapsFilePath("/"
										+ mapCoordinates.getPath());
								mPrefsValues.setUserMapsFileName(mapCoordinates
										.getName());
								onMapChanged();
							}
						}
					}
				}
			}
		} else if (event == 19) {
			prepareTrackSelectedOverlay();
		}
	}

	/**
	 * Restart activity with new map selected.
	 */
	void onMapChanged() {
		// Open dialogs are dismissed before the activity restarts itself; the intent carries no
		// state extra.
		closeDialogs();
		final Intent intent = new Intent(this, RouteMapActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);

		CommonUtils.showToast(this,
				"Map changed based on current location",
				ToastTypeEnum.INFO);
	}

	@Override
	public void updateView(final String logText) {
	}

	private void prepareOverlay() {

		// The recalculated preview reuses the route preview overlay, and RECALC_TURN_LOC_STATE
		// reuses the turn setter overlay.
		switch (state) {

		case DEFAULT_STATE:
			prepareDefaultOverlay();
			break;

		case DEFAULT_MAP_SELECTED_STATE:
			prepareDefaultMapSelectedOverlay();
			break;

		case DESTIN_SETTER_STATE:
			prepareDestinSetterOverlay();
			break;

		case START_SETTER_STATE:
			prepareStartSetterOverlay();
			break;

		case TURN_SETTER_STATE:
			prepareTurnSetterOverlay();
			break;

		case ROUTE_PREVIEW_STATE:
			prepareRoutePreviewOverlay();
			break;

		case RECALC_ROUTE_PREVIEW_STATE:
			prepareRoutePreviewOverlay();
			break;

		case RECALC_TURN_LOC_STATE:
			prepareTurnSetterOverlay();
			break;
		}
	}

	private void prepareDefaultOverlay() {
		// Follows the device location and centres on the current location point.
		myMapLayout.refreshOverlays();
		myMapLayout.enableFollowLocation();
		myMapLayout.setFollowLocationOnCenter(true);
		myMapLayout.getMapView().getController()
				.setCenter(myMapLayout.getMyLocationPoint());

		myMapLayout.getMapView().invalidate();
	}

	private void prepareDefaultMapSelectedOverlay() {

		// A user map other than "World" whose area does not contain the current location is
		// centred on its own centre point with location following off; every other case falls back
		// to the default overlay.
		if (mPrefsValues.getUserMapsFileName() != null
				&& !mPrefsValues.getUserMapsFileName().equals("World")) {

			MapCoordinates mapCoordinates = CommonUtils.findMapByName(
					mPrefsValues.getUserMapsFilePath().replace("/", ""),
					mPrefsValues.getUserMapsFileName());

			if (mapCoordinates != null
					&& !mapCoordinates.isInMap(myMapLayout.getCurrentLocation())) {
				myMapLayout.refreshOverlays();
				myMapLayout.setFollowLocationOnCenter(true);

				GeoPoint centerPoint = CommonUtils
						.getMapCenterPoint(mPrefsValues);

				if (centerPoint != null) {
					myMapLayout.disableFollowLocation();
					myMapLayout.getMapView().getController()
							.setCenter(centerPoint);
					myMapLayout.getMapView().invalidate();
				}
			} else {
				prepareDefaultOverlay();
			}
		} else {
			prepareDefaultOverlay();
		}
	}

	private void prepareTrackSelectedOverlay() {
		// With a trip loaded, the map centres on the trip's centre point and stops following the
		// location.
		myMapLayout.refreshOverlays();

		if (Globals.getInstance().getTrip() != null) {
			myMapLayout.setFollowLocationOnCenter(true);

			GeoPoint centerPoint = Globals.getInstance().getTrip()
					.getCenterPoint();
			if (centerPoint != null) {
				myMapLayout.disableFollowLocation();
				myMapLayout.getMapView().getController()
						.setCenter(centerPoint);
				myMapLayout.getMapView().invalidate();
			}
		}
	}

	private void prepareStartSetterOverlay() {
		myMapLayout.disableFollowLocation();
		myMapLayout.setFollowLocationOnCenter(false);
		myMapLayout.refreshOverlays(new ItemizedIconMapStartSetterOverlay(this,
				mPrefsValues));
		// A temporary start picked earlier takes precedence over the committed start; with
		// neither, the map centres on the last known location.
		GeoPoint point = mPrefsValues.getTempStartPoint();
		if (point == null) {
			point = mPrefsValues.getStartPoint();
		}

		if (point != null) {
			((ItemizedIconMapStartSetterOverlay) myMapLayout.getIconOverlay())
					.createStartItem(point);
			myMapLayout.getMapView().getController().setCenter(point);
		} else {
			myMapLayout.getMapView()
					.getController()
					.setCenter(
							new GeoPoint(Globals.getInstance()
									.getLastKnownLocation()));
		}

		myMapLayout.getMapView().invalidate();

		CommonUtils.showToast(getApplicationContext(), getResources()
				.getString(R.string.rma_tap_start), ToastTypeEnum.TUTORIAL);

	}

	private void prepareTurnSetterOverlay() {
		// Uses the last app state's optimal route, so the app state list must not be empty here.
		RouteData routeData = Globals.getInstance().getAppStateList().getLast()
				.getOptimalRouteData();
		myMapLayout.refreshOverlays(new ItemizedIconMapTurnSetterOverlay(this,
				mPrefsValues), routeData, null);
		myMapLayout.disableFollowLocation();
		myMapLayout.setFollowLocationOnCenter(false);

		// Markers are added for the destination, each turn location and the start, and the map is
		// centred on the start.
		GeoPoint point = new GeoPoint(routeData.getDestinationLocationData()
				.getLocation());
		if (point != null) {
			((ItemizedIconMapTurnSetterOverlay) myMapLayout.getIconOverlay())
					.createDestinationItem(point);
		}

		for (LocationData locData : routeData.getTurnLocationList()) {
			((ItemizedIconMapTurnSetterOverlay) myMapLayout.getIconOverlay())
					.createTurnLocationItem(locData.getLocation());
		}

		point = new GeoPoint(routeData.getStartLocationData().getLocation());
		if (point != null) {
			((ItemizedIconMapTurnSetterOverlay) myMapLayout.getIconOverlay())
					.createStartLocationItem(point);
			myMapLayout.getMapView().getController().setCenter(point);
		}
		myMapLayout.getMapView().invalidate();

		CommonUtils.showToast(getApplicationContext(), getResources()
				.getString(R.string.rma_tap_turn), ToastTypeEnum.TUTORIAL);

	}

	private void prepareDestinSetterOverlay() {
		myMapLayout.disableFollowLocation();
		myMapLayout.setFollowLocationOnCenter(false);
		myMapLayout.refreshOverlays(new ItemizedIconMapDestinSetterOverlay(
				this, mPrefsValues));
		// Prefers the temporary destination, then the committed one, and otherwise centres on the
		// current location.
		GeoPoint point = mPrefsValues.getTempDestPoint();
		if (point == null) {
			point = mPrefsValues.getDestPoint();
		}
		if (point != null) {
			((ItemizedIconMapDestinSetterOverlay) myMapLayout.getIconOverlay())
					.createDestinationItem(point);
			myMapLayout.getMapView().getController().setCenter(point);
		} else {
			myMapLayout.getMapView().getController()
					.setCenter(myMapLayout.getMyLocationPoint());
		}

		myMapLayout.getMapView().invalidate();

		CommonUtils.showToast(getApplicationContext(), getResources()
				.getString(R.string.rma_tap_dest), ToastTypeEnum.TUTORIAL);

	}

	private void prepareRoutePreviewOverlay() {
		// Both routes of the last app state are handed to the layout, and the alternative route's
		// turns get their own marker type.
		RouteData routeData = Globals.getInstance().getAppStateList().getLast()
				.getOptimalRouteData();
		RouteData alterRouteData = Globals.getInstance().getAppStateList()
				.getLast().getAlterRouteData();

		myMapLayout.refreshOverlays(
				new ItemizedIconMapNavigateOverlay(this), routeData,
				alterRouteData);

		myMapLayout.disableFollowLocation();
		myMapLayout.setFollowLocationOnCenter(false);

		if (routeData != null) {
			GeoPoint point = new GeoPoint(routeData
					.getDestinationLocationData().getLocation());
			if (point != null) {
				((ItemizedIconMapNavigateOverlay) myMapLayout.getIconOverlay())
						.createDestinationItem(point);
			}

			// Each turn location of the optimal route gets a marker before the map is centred on
			// the start.
			for (LocationData locData : routeData.getTurnLocationList()) {
				point = new GeoPoint(locData.getLocation());
				((ItemizedIconMapNavigateOverlay) myMapLayout.getIconOverlay())
						.createTurnLocationItem(point);
			}

			point = new GeoPoint(routeData.getStartLocationData()
					.getLocation());
			if (point != null) {
				((ItemizedIconMapNavigateOverlay) myMapLayout.getIconOverlay())
						.createStartLocationItem(point);
				myMapLayout.getMapView().getController().setCenter(point);
			}
		}

		if (alterRouteData != null) {
			for (LocationData locData : alterRouteData.getTurnLocationList()) {
				GeoPoint point = new GeoPoint(locData.getLocation());
				((ItemizedIconMapNavigateOverlay) myMapLayout.getIconOverlay())
						.createAlterTurnLocationItem(point);
			}
		}

		myMapLayout.getMapView().invalidate();
	}

	private void doShowAlterSolution() {

		// Swaps the optimal and alternative sail data and switches the route data in the last app
		// state so both stay paired; a second call restores the original order.
		SailData currentSolution = Globals.getInstance().getAlterSailData();
		if (currentSolution != null) {
			SailData alterSolution = Globals.getInstance().getOptimalSailData();
			Globals.getInstance().setOptimalSailData(currentSolution);
			Globals.getInstance().setAlterSailData(alterSolution);
			Globals.getInstance().getAppStateList().getLast()
					.switchRouteData();
			updateView();
		}
	}

	void storeOptimalSolution(final SailData sailData) {

		// Without a solution the turn is cleared and both speeds are set to 0; otherwise the
		// target becomes the turn location if there is one, else the destination.
		if (sailData == null) {
			mPrefsValues.setTurnLocation(null);
			mPrefsValues.setSpeedToDest(0f);
			mPrefsValues.setSpeedToTurn(0f);
			Globals.getInstance().setOptimalRouteData(null);
		} else {
			mPrefsValues.setTurnLocation(sailData.getTurnLocation());

			if (sailData.getTurnLocation() != null) {
				mPrefsValues.setTargetLocation(sailData.getTurnLocation());
			} else {
				mPrefsValues.setTargetLocation(sailData.getDestLocation());
			}

			mPrefsValues.setSpeedToDest(sailData.getSpeedTurnToDest());
			mPrefsValues.setSpeedToTurn(sailData.getSpeedToTurn());
		}

		// The route is read from the last app state entry before the list is cleared, so these two
		// steps must stay in this order.
		Globals.getInstance().setOptimalRouteData(
				Globals.getInstance().getAppStateList().getLast()
						.getOptimalRouteData());
		Globals.getInstance().getAppStateList().clear();
	}

	@Override
	public void onBackPressed() {

		// Back leaves the recalculated preview directly, returns from turn picking to the matching
		// preview, and elsewhere asks for confirmation before exiting.
		if (state == RECALC_ROUTE_PREVIEW_STATE) {
			// allow to leave route preview
			super.onBackPressed();
		} else if (state == TURN_SETTER_STATE) {
			refreshOverlaysOnNewState(ROUTE_PREVIEW_STATE);
		} else if (state == RECALC_TURN_LOC_STATE) {
			refreshOverlaysOnNewState(RECALC_ROUTE_PREVIEW_STATE);
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.rea_dialog_question);
			builder.setPositiveButton("Yes",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int id) {
							// Confirming exit shuts down the map layout and location updates and
							// sets the map-by-location check back on for the next start.
							myMapLayout.onDestroyActivity();
							myMapLayout.disableMyLocation2();
							// set this back to true
							if (!RouteMapActivity.this.mPrefsValues
									.isCheckMapBasedOnLocation()) {
								RouteMapActivity.this.mPrefsValues
										.setCheckMapBasedOnLocation(true);
							}

							RouteMapActivity.this.finish();
						}
					});

			builder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int id) {
							dialog.dismiss();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void closeDialogs() {
		// Each dialog is dismissed and its field set to null so a later call does not dismiss it
		// again.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}

		if (mapsDialog != null) {
			mapsDialog.dismiss();
			mapsDialog = null;
		}
	}

	void onFirstRun() {

		// The disclaimer comes first; its agree button calls this method again, so the map
		// download prompt can only follow an accepted disclaimer.
		if (!mPrefsValues.isLegalDisclaimerAccepted()) {
			showLegalDisclaimerDialog();
		} else if (mPrefsValues.isFirstRun()) {

			final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

			// During the first run, the download prompt appears only when an internet connection
			// is available.
			if (CommonFunctions
					.isInternetConnectionAvailable(connectivityManager)) {

				CommonUtils.showConfirmDialog(
						this,
						getResources().getString(
								R.string.download_map_title),
						getResources().getString(
								R.string.download_maps_first),
						getResources().getString(android.R.string.yes));
			}
		}
	}

	private void checkLocationServices() {
		// The pref is cleared before the check, so the disabled-services prompt appears at most
		// once while the pref stays false.
		if (mPrefsValues.isCheckLocationServices()) {
			mPrefsValues.setCheckLocationServices(false);
			if (!Globals.getInstance().isLocationServicesEnabled()) {
				showAlertMessageNoGps();
			}
		}
	}

	private void showAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.location_services_disabled_title).setMessage(
				R.string.location_services_disabled_message).setCancelable(
				false).setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							@SuppressWarnings("unused") final DialogInterface dialog,
							@SuppressWarnings("unused") final int id) {
						// Opens the system location source settings screen.
						startActivity(new Intent(
								Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							@SuppressWarnings("unused") final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	protected void showLegalDisclaimerDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// The dialog cannot be cancelled and has only the agree button, so the user must accept it
		// to continue.
		builder.setTitle(getResources().getString(R.string.legal_disclaimer_title))
				.setMessage(
						getResources().getString(R.string.legal_disclaimer))
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(R.string.agree),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {

								// show sequentially, don't interfere
								mPrefsValues.setLegalDisclaimerAccepted(true);
								onFirstRun();

							}
						});

		final AlertDialog alert = builder.create();
		alert.show();
	}

	public void showMapChooserDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.choose_map_title));
		// Shown after the maps manager closes during the first run; OK leads on to the maps
		// chooser.
		builder.setMessage(getResources().getString(R.string.choose_map))
				.setCancelable(false)
				.setPositiveButton(
						getResources().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									@SuppressWarnings("unused") final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {

								onMapsChooserPressed();
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();

	}

	void onBoatsPressed() {
		// The boats dialog needs nothing done when it closes.
		final BoatsManagerDialog boatsManagerDialog = new BoatsManagerDialog(
				this) {

			@Override
			public void onCloseDialog() {

			}
		};
		boatsManagerDialog.show();
	}

	void onMapsManagerPressed() {
		final MapsManagerDialog mapManagerDialog = new MapsManagerDialog(this) {

			@Override
			public void onCloseDialog() {
				// During the first run, closing the maps manager leads on to choosing a map.
				if (mPrefsValues.isFirstRun()) {
					showMapChooserDialog();
				}
			}
		};
		progressDialog = mapManagerDialog.show();
	}

	void onMapsChooserPressed() {
		final MapChooserDialog mapChooserDialog = new MapChooserDialog(this) {

			@Override
			public void onCloseOkDialog() {

				// Choosing a map ends the first run and restarts this screen with MAP_SELECTED, so
				// onCreate enters DEFAULT_MAP_SELECTED_STATE.
				mPrefsValues.setFirstRun(false);
				final Intent intent = new Intent(RouteMapActivity.this,
						RouteMapActivity.class);
				intent.putExtra("state", Constants.MAP_SELECTED);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

			@Override
			public void onCloseCancelDialog() {
				// Cancelling during the first run also ends it and restarts the screen, without
				// the state extra.
				if (mPrefsValues.isFirstRun()) {
					mPrefsValues.setFirstRun(false);
					final Intent intent = new Intent(RouteMapActivity.this,
							RouteMapActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		};
		progressDialog = mapChooserDialog.show();
	}

	void onTracksChooserPressed() {
		final TracksManagerDialog tracksManagerDialog = new TracksManagerDialog(
				this) {

			@Override
			public void onCloseOkDialog() {

				// With no track file chosen, the trip is cleared and the overlay rebuilt;
				// otherwise the chosen GPX file is parsed in a progress dialog.
				if (mPrefsValues.getUserTracksFileName() == null) {
					// no track selected, clear trip
					Globals.getInstance().setTrip(null);
					prepareOverlay();
				} else {
					new GpxParserProgressDialog(RouteMapActivity.this,
							RouteMapActivity.this).show();
				}

			}

			@Override
			public void onCloseCancelDialog() {
			}
		};
		progressDialog = tracksManagerDialog.show();
	}

}
