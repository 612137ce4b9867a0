package sk.elradex.nawi.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import sk.elradex.nawi.trial.app.AnalyticsTrackers;
import sk.elradex.nawi.trial.app.MyIntroActivity;
import sk.elradex.nawi.trial.app.RouteMapActivity;
import sk.elradex.nawi.trial.db.PDADatabaseHelperORM;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.utils.PolarDiagram;

/**
 * Shared test set-up: the trial hour of a freshly registered user, the network switch, the stand-in servers and
 * the reset of the app's static state, which Robolectric keeps between the tests of one run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NawiTestBase {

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

	/**
	 * Starts the stand-in map and licence servers of stubs/ with the given options (stubs/server/nawi_server.py),
	 * restarting them when the options differ from the running ones. Robolectric loads this class anew for each
	 * sandbox, so the running server is known through system properties.
	 */
	protected static synchronized void serversUp(String... options) throws Exception {
		String wanted = String.join(" ", options);
		if (wanted.equals(System.getProperty("nawi.server.options")) && listening()) {
			return;
		}
		stopServers();
		List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/server/nawi_server.py"));
		command.addAll(Arrays.asList(options));
		Process server = new ProcessBuilder(command).inheritIO().start();
		if (System.getProperty("nawi.server.pid") == null) {
			Runtime.getRuntime().addShutdownHook(new Thread(NawiTestBase::stopServers));
		}
		System.setProperty("nawi.server.pid", String.valueOf(server.pid()));
		System.setProperty("nawi.server.options", wanted);
		for (int i = 0; i < 100 && !listening(); i++) {
			Thread.sleep(100);
		}
	}

	private static void stopServers() {
		String pid = System.getProperty("nawi.server.pid");
		if (pid != null) {
			ProcessHandle.of(Long.parseLong(pid)).ifPresent(server -> {
				server.destroy();
				server.onExit().join();
			});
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
		Dialog dialog = ShadowDialog.getLatestDialog();
		View message = dialog == null ? null : dialog.findViewById(android.R.id.message);
		fail("condition not met in time; latest dialog: "
				+ (message instanceof TextView ? ((TextView) message).getText() : dialog));
	}

	/**
	 * The way a user inside the trial hour gets to the route map: storage mounted, offline, the launcher activity,
	 * the licence and version checks and InitManager's first-run setup, which opens RouteMapActivity.
	 */
	/** The newest media player the app created, once {@link #recordSounds()} ran. */
	protected final MediaPlayer[] sound = new MediaPlayer[1];

	/** Gives every sound a minute of media info, so players prepare and play, and keeps the newest in sound. */
	protected void recordSounds() {
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(60000, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				sound[0] = player;
			}
		});
	}

	protected static RouteMapActivity startRouteMap() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		insideTrialHour();
		offline();
		MyIntroActivity intro = Robolectric.buildActivity(MyIntroActivity.class).setup().get();
		return Robolectric.buildActivity(RouteMapActivity.class, awaitRouteMap(intro)).setup().get();
	}

	/** Waits until the intro screen, past the licence and version checks and InitManager, starts the route map. */
	protected static Intent awaitRouteMap(final MyIntroActivity intro) throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(intro).getNextStartedActivity();
				return next[0] != null;
			}
		});
		assertEquals(RouteMapActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Whether one of the map's icon overlays holds a marker with the given title. */
	protected static boolean hasMarker(MapView map, String title) {
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof ItemizedIconOverlay) {
				ItemizedIconOverlay<?> icons = (ItemizedIconOverlay<?>) overlay;
				for (int i = 0; i < icons.size(); i++) {
					if (((OverlayItem) icons.getItem(i)).getTitle().equals(title)) {
						return true;
					}
				}
			}
		}
		return false;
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
