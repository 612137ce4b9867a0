/*
 * Starts the app the way the device launcher does, waits for the first alert dialog and checks its
 * message. It then draws the activity and the centred dialog into one bitmap and writes that
 * bitmap as a PNG file under target.
 */
package sk.elradex.nawi.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.elradex.nawi.trial.app.MyIntroActivity;
import sk.elradex.nawi.trial.app.R;

/**
 * J1: the start through the manifest's launcher intent; the stand-in licence server refuses, so the trial-expired
 * dialog shows. Also the README's start command: it saves the screen as target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends NawiTestBase {

	@Test
	public void launcherShowsIntroThenTrialExpired() throws Exception {
		// With no options the servers run with their defaults, and they are restarted only if
		// other options are running.
		serversUp();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolves the activity from the manifest rather than naming it, so the assertion below
		// proves which activity is the launcher.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		assertEquals(MyIntroActivity.class, launcher);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		// Waits for any alert dialog; the message check below tells whether it is the expected
		// one.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.mia_trial_expired_message),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

		View screen = activity.getWindow().getDecorView();
		View dialogView = dialog.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		// Shifts the canvas so the dialog is centred: for a 480-pixel-wide screen and a
		// 400-pixel-wide dialog, the horizontal offset is 40.
		canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
		dialogView.draw(canvas);
		File png = new File("target/screen.png");
		// Creates the target folder when it is missing, relative to the working directory.
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
