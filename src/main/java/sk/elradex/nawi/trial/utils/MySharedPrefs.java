package sk.elradex.nawi.trial.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App data kept apart from the user settings of PrefsValues, in its own shared preferences file:
 * the licence register time stamp and other values stored by key. Writes use commit(), which is
 * synchronous.
 */
public class MySharedPrefs {

	private static final String PREF_REGISTER_TIME_STMP = "PREF_REGISTER_TIME_STMP";

	private final SharedPreferences mPrefs;

	private MySharedPrefs(SharedPreferences prefs) {
		mPrefs = prefs;
	}

	/**
	 * Opens the shared preferences file with this name and mode (see Context.getSharedPreferences).
	 */
	public static MySharedPrefs getPrefs(Context context, String name, int mode) {
		return new MySharedPrefs(context.getSharedPreferences(name, mode));
	}

	/**
	 * Returns the uptime in nanoseconds stored when the trial was registered or validated, or 0
	 * when it is not registered.
	 */
	public long getRegisterTimeStamp() {
		return getLong(PREF_REGISTER_TIME_STMP, 0);
	}

	public void setRegisterTimeStamp(long timeStamp) {
		putLong(PREF_REGISTER_TIME_STMP, timeStamp);
	}

	public long getLong(String key, long defValue) {
		return mPrefs.getLong(key, defValue);
	}

	public void putLong(String key, long value) {
		mPrefs.edit().putLong(key, value).commit();
	}
}
