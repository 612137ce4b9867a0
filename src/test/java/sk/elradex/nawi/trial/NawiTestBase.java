package sk.elradex.nawi.trial;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.elradex.nawi.trial.app.AnalyticsTrackers;
import sk.elradex.nawi.trial.db.PDADatabaseHelperORM;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.utils.PolarDiagram;

/**
 * Shared test set-up: the trial hour of a freshly registered user, the network switch, the stand-in servers and
 * the reset of the app's static state, which Robolectric keeps between the tests of one run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NawiTestBase {

	private static Process server;

	/** Stores a register time stamp of now, as a user inside the trial hour has it. */
	protected static void insideTrialHour() {
		Globals.getInstance().getMySharedPrefs().setRegisterTimeStamp(SystemClock.elapsedRealtime() * 1000000L - 1);
	}

	/** Takes every network away, so the licence check runs offline against the stored time stamp. */
	protected static void offline() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
	}

	/** Starts the stand-in map and licence servers of stubs/ once per run, unless they already listen. */
	protected static synchronized void serversUp() throws Exception {
		if (listening()) {
			return;
		}
		File script = new File("stubs/server/nawi_server.py");
		server = new ProcessBuilder("python3", script.getAbsolutePath()).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.destroy();
			}
		});
		for (int i = 0; i < 100 && !listening(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean listening() {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress("127.0.0.1", 80), 200);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

	/** Runs the main looper, while background tasks go on, until the condition holds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not met in time");
	}

	@After
	public void resetStatics() throws Exception {
		PDADatabaseHelperORM.releaseHelper();
		setStatic(Globals.class, "instance");
		setStatic(AnalyticsTrackers.class, "sInstance");
		setStatic(PolarDiagram.class, "instance");
	}

	private static void setStatic(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
