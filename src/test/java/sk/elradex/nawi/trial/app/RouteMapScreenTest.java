/*
 * Robolectric tests of the dialogs the route map activity shows at start and on exit. With both
 * location providers off, a first run shows the disclaimer; accepting it while Wi-Fi is connected
 * stores the acceptance and shows the download_maps_first message, and the location-services
 * prompt then opens the location settings and turns off the location check. A second test presses
 * back twice: the negative answer keeps the activity and the positive one finishes it and leaves
 * the map-by-location check on. The helpers find a dialog that is already showing by its title and
 * press one of its buttons.
 */
package sk.elradex.nawi.trial.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.utils.Globals;

/**
 * J14: the first-run disclaimer, the maps prompt after it and the location-services prompt; J15: exit after
 * confirming.
 */
public class RouteMapScreenTest extends NawiTestBase {

	@Test
	public void firstRunShowsDisclaimerThenMapsPromptAndLocationPrompt() throws Exception {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Both providers are disabled before the activity starts, and the location-services prompt
		// is expected under that condition.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		RouteMapActivity routeMap = startRouteMap();
		PrefsValues prefs = Globals.getInstance().getPrefsValues();

		AlertDialog disclaimer = shown(routeMap.getString(R.string.legal_disclaimer_title));
		ConnectivityManager cm = (ConnectivityManager) routeMap.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is reported connected after the disclaimer shows but before it is accepted,
		// so whatever follows the acceptance sees a connection.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		click(disclaimer, DialogInterface.BUTTON_POSITIVE);
		assertTrue(prefs.isLegalDisclaimerAccepted());
		assertEquals(routeMap.getString(R.string.download_maps_first), ((TextView) ShadowAlertDialog
				.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());

		click(shown(routeMap.getString(R.string.location_services_disabled_title)), DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(routeMap).getNextStartedActivity().getAction());
		assertFalse(prefs.isCheckLocationServices());
	}

	@Test
	public void backAsksBeforeExit() throws Exception {
		RouteMapActivity routeMap = startRouteMap();
		String question = routeMap.getString(R.string.rea_dialog_question);

		routeMap.onBackPressed();
		click(shown(question), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(routeMap.isFinishing());

		routeMap.onBackPressed();
		click(shown(question), DialogInterface.BUTTON_POSITIVE);
		assertTrue(routeMap.isFinishing());
		assertTrue(Globals.getInstance().getPrefsValues().isCheckMapBasedOnLocation());
	}

	/** The showing alert dialog with the title. */
	private static AlertDialog shown(String title) {
		// Unlike a polling lookup, this fails at once unless a matching dialog is already showing;
		// the first match in shown order wins.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		throw new AssertionError("no dialog " + title);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Each click made through this helper must also close its dialog.
		assertFalse(dialog.isShowing());
	}
}
