/*
 * Tests the update warning and block on the intro screen. The intro screen first reaches the route
 * map while offline. The test then switches between online and offline while serversUp offers
 * version 2 with three days or no time left. Each versionCheck builds a fresh VersionManager on
 * the intro activity and returns the next dialog it shows. Each offline check expects the same
 * message as the online check just before it, so that answer must carry over once the network is
 * gone. The final online round also checks that the upgrade button starts a view intent for the
 * store page.
 */
package sk.elradex.nawi.trial.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.app.MyIntroActivity;
import sk.elradex.nawi.trial.app.R;

/**
 * J2: once the licence has passed on the intro screen, a newer version on the server warns with the days left
 * ("Later" goes on to the route map) or, with no time left, blocks with the upgrade-only dialog; offline the
 * stored deadline gives the same answers.
 */
public class VersionManagerTest extends NawiTestBase {

	@Test
	public void newerVersionWarnsThenBlocks() throws Exception {
		// External storage is reported as mounted before the intro activity is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		insideTrialHour();
		offline();
		// setup() runs the activity through create, start and resume before awaitRouteMap is
		// called.
		MyIntroActivity intro = Robolectric.buildActivity(MyIntroActivity.class).setup().get();
		awaitRouteMap(intro);

		online(intro);
		// 3 * 24 * 3600 is 259200 seconds, which the warning message below shows as 3 days.
		serversUp("--version", "2", "--time-to-update", String.valueOf(3 * 24 * 3600));
		AlertDialog soon = versionCheck(intro);
		assertEquals(intro.getString(R.string.mia_upgrade_soon_message, 3), message(soon));
		soon.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		awaitRouteMap(intro);

		offline();
		assertEquals(intro.getString(R.string.mia_upgrade_soon_message, 3), message(versionCheck(intro)));

		online(intro);
		serversUp("--version", "2", "--time-to-update", "0");
		AlertDialog now = versionCheck(intro);
		assertEquals(intro.getString(R.string.mia_upgrade_now_message), message(now));
		// With no time left, the "Later" button is hidden, so the dialog offers no way on to the
		// route map.
		assertEquals(View.GONE, now.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		now.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The main looper is idled so work posted by the click runs before the started activity is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(intro).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The intent's data is the store URL string with the package name appended.
		assertEquals(intro.getString(R.string.full_version_url2) + intro.getString(R.string.market_package_name),
				store.getDataString());

		offline();
		assertEquals(intro.getString(R.string.mia_upgrade_now_message), message(versionCheck(intro)));
	}

	private static void online(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the app's version check from the intro screen and returns the dialog it shows. */
	private static AlertDialog versionCheck(MyIntroActivity intro) throws Exception {
		// The latest dialog is saved before the check, so the wait ignores a dialog that was
		// already there.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		new VersionManager(intro).versionCheck();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				return latest != null && latest != before && latest.isShowing();
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		// Reads the text from the standard message view inside the dialog.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
