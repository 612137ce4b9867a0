/*
 * Decides whether the trial may keep running and answers with a dialog. validateTrialTask runs the
 * check in the background. When online, it asks the web service whether this device id is
 * registered and valid, and registers it if not. When offline, it can fall back to a local check
 * that the stored registration time, kept as nanoseconds since boot, lies within the last hour.
 * The result has three values: null means no verdict could be reached, true means success and
 * false means expired. Each is handled on the main thread by its own method. A stored timestamp of
 * 0 means not registered.
 */
package sk.elradex.nawi.trial.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.Calendar;
import java.util.UUID;

import sk.elradex.nawi.trial.app.NawiApplication;
import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.data.ActivityEnum;
import sk.elradex.nawi.trial.library.CommonFunctions;
import sk.elradex.nawi.trial.library.WebFunctions;

public class LicenseManager {
	private Context context;
	private VersionManager versionManager;
	private MySharedPrefs mySharedPrefs;
	/**
	 * Set by each licenseCheck call and read only after success, to decide whether the version
	 * check runs.
	 */
	private ActivityEnum activityEnum;

	public LicenseManager(Context context) {
		this.context = context;
		mySharedPrefs = Globals.getInstance().getMySharedPrefs();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * The stored registration time is read now and fixed for this task; anything the task stores
	 * later does not change the value it works with.
	 */
	public void licenseCheck(boolean remoteCheck, ActivityEnum activityEnum) {
		this.activityEnum = activityEnum;
		validateTrialTask(mySharedPrefs.getRegisterTimeStamp(), null, remoteCheck);
	}

	public void licenseCheck(ProgressDialog progressDialog, boolean remoteCheck,
			ActivityEnum activityEnum) {
		this.activityEnum = activityEnum;
		validateTrialTask(mySharedPrefs.getRegisterTimeStamp(), progressDialog, remoteCheck);
	}

	/**
	 * The device id is computed on the calling thread before the task starts. The optional
	 * progress dialog is dismissed both on completion and on cancellation.
	 */
	void validateTrialTask(final long registerTimeStamp, final ProgressDialog progressDialog,
			final boolean remoteCheck) {
		final String uniqueID = getUniqueId();

		AsyncTask<Boolean, Boolean, Boolean> asyncTask = new AsyncTask<Boolean, Boolean, Boolean>() {

			@Override
			protected Boolean doInBackground(Boolean... params) {
				Boolean valid;
				valid = validate();
				return valid;
			}

			// Cases in order: never registered and offline gives null. Online always asks the
			// server, storing the current time when valid and 0 when not, so a later offline check
			// fails. Offline with remoteCheck gives null. Otherwise the local one-hour check
			// decides, and its failure is reported as null, not false, so an offline lapse shows
			// the retry dialog rather than expiry.
			private Boolean validate() {
				Boolean valid;
				if (registerTimeStamp == 0
						&& !CommonFunctions.isInternetConnectionAvailable(
								(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))) {
					valid = null;
				} else if (CommonFunctions.isInternetConnectionAvailable(
						(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))) {
					WebFunctions webFunctions = new WebFunctions();
					if (webFunctions.isRegistered(uniqueID)) {
						valid = webFunctions.validate(uniqueID);

						if (valid == null) {
							valid = null;
						} else if (valid) {
							mySharedPrefs.setRegisterTimeStamp(getSystemTimeStamp());
						} else {
							mySharedPrefs.setRegisterTimeStamp(0);
						}
					} else {
						valid = register();
					}
				} else if (remoteCheck) {
					valid = null;
				} else {
					Boolean timeIsOk = timeStampCheck(registerTimeStamp);
					if (timeIsOk) {
						valid = true;
					} else {
						valid = null;
					}
				}

				return valid;
			}

			// Checks connectivity again, then registers the id. Only an explicit true stores the
			// current time, which starts the local one-hour window.
			private Boolean register() {
				Boolean valid;
				if (CommonFunctions.isInternetConnectionAvailable(
						(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))) {
					WebFunctions webFunctions = new WebFunctions();
					valid = webFunctions.register(uniqueID);
					if (valid != null && valid) {
						mySharedPrefs.setRegisterTimeStamp(getSystemTimeStamp());
						NawiApplication.getInstance().trackTiming("Time", "Trial expire time", "",
								Calendar.getInstance().getTimeInMillis());
					}
				} else {
					valid = null;
				}
				return valid;
			}

			@Override
			protected void onPostExecute(Boolean valid) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				if (valid == null) {
					onValidationError(remoteCheck);
				} else if (valid) {
					// Receives the timestamp captured before the task ran, not any value the task
					// just stored.
					onLicenseSuccess(registerTimeStamp);
				} else {
					onTrialExpired();
				}
			}

			@Override
			protected void onCancelled() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				super.onCancelled();
			}
		};
		asyncTask.execute(null, null, null);
	}

	/**
	 * For 3600 seconds this gives 3,600,000,000,000, which fits in a long.
	 */
	private long secondsToNanoseconds(long seconds) {
		return seconds * 1000000000;
	}

	private long nanosecondsToSeconds(long nanoseconds) {
		return nanoseconds / 1000000000;
	}

	/**
	 * The dialog cannot be cancelled: Buy opens the store listing for the configured package, and
	 * Close ends the whole process.
	 */
	public void onTrialExpired() {
		NawiApplication.getInstance().trackTiming("Time", "Trial expire time", "",
				Calendar.getInstance().getTimeInMillis());

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.mia_trial_expired_title);
		builder.setMessage(R.string.mia_trial_expired_message);
		builder.setCancelable(false);
		builder.setPositiveButton("Buy full version", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String my_package_name = context.getString(R.string.market_package_name);
					String URL;
					// check if google app market exists
					try {
						// getPackageInfo throws when the store app is not installed, which
						// switches to the web URL.
						context.getPackageManager().getPackageInfo("com.android.vending", 0);
						URL = "market://details?id=" + my_package_name;
						NawiApplication.getInstance().trackEvent("Trial expired",
								"Buy full version", "URL OK");
					} catch (Exception e) {

						NawiApplication.getInstance().trackEvent("Trial expired",
								"Buy full version", "URL EXCEPTION");
						URL = "https://play.google.com/store/apps/details?id=" + my_package_name;
					}

					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
					marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					context.startActivity(marketIntent);
				} catch (Exception e) {
				}
			}
		});
		builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				System.exit(0);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * A captured timestamp of 0, or one later than now, resets the version timestamp to 0. The
	 * version check then runs only when validation started from INTRO.
	 */
	private void onLicenseSuccess(long registerTimeStamp) {

		NawiApplication.getInstance().trackEvent("Validation", "Success", "");
		if (isDeviceRebooted(registerTimeStamp)) {
			getVersionManager().setVersionTimeStamp(0);
		}

		if (activityEnum == ActivityEnum.INTRO) {
			getVersionManager().versionCheck();
		}
	}

	/**
	 * Try again reads the stored timestamp afresh and validates again without a progress dialog,
	 * keeping the same remoteCheck.
	 */
	public void onValidationError(final boolean remoteCheck) {

		NawiApplication.getInstance().trackEvent("Validation", "Error", "");

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.mia_validation_error_title);
		builder.setMessage(R.string.mia_validation_error_message);
		builder.setCancelable(false);
		builder.setPositiveButton("Try again", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				validateTrialTask(mySharedPrefs.getRegisterTimeStamp(), null, remoteCheck);
			}
		});
		builder.setNegativeButton("Open Settings", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Builds a 17-digit string: "35" followed by the last digit of the length of each of 15 Build
	 * fields. For example, a MODEL of 12 characters adds the digit 2.
	 */
	private String getUniquePsuedoID() {
		String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
				+ (Build.CPU_ABI.length() % 10) + (Build.CPU_ABI2.length() % 10)
				+ (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
				+ (Build.HARDWARE.length() % 10) + (Build.HOST.length() % 10)
				+ (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
				+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
				+ (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
				+ (Build.USER.length() % 10);

		return m_szDevIDShort;
	}

	/**
	 * SERIAL is read by reflection. The UUID's high half is the pseudo id's hash and its low half
	 * is the serial's hash; when no usable serial is found, the pseudo id's hash is used for both
	 * halves. The result depends only on these build values.
	 */
	public String getUniqueId() {
		String m_szDevIDShort = getUniquePsuedoID();
		String serial;
		try {
			serial = android.os.Build.class.getField("SERIAL").get(null).toString();

			// use the serial unless it is the known placeholder value
			if (!("9774d56d682e549c".equals(serial)))
				return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();

		} catch (Exception e) {
		}

		// fall back to the build-derived id
		return new UUID(m_szDevIDShort.hashCode(), m_szDevIDShort.hashCode()).toString();
	}

	public Boolean timeStampCheck() {
		return timeStampCheck(mySharedPrefs.getRegisterTimeStamp());
	}

	/**
	 * False when rebooted or never registered. Otherwise true only when the time since
	 * registration is positive and under one hour. Example: registered at 10 s uptime
	 * (10,000,000,000 ns) and checked at 70 minutes uptime, the difference is 4,190 s, which is
	 * over 3,600, so the result is false.
	 */
	private Boolean timeStampCheck(long registerTimeStamp) {
		Boolean valid;
		if (isDeviceRebooted(registerTimeStamp)) {
			valid = false;
		} else {
			long nowNanoTimeStamp = getSystemTimeStamp();

			System.nanoTime();
			long timeDiffInNano = nowNanoTimeStamp - registerTimeStamp;
			if (timeDiffInNano > 0 && isInTrialPeriod(timeDiffInNano)) {
				valid = true;
			} else {
				valid = false;
			}
		}

		return valid;
	}

	private long getSystemTimeStamp() {
		// elapsedRealtime counts milliseconds since boot and restarts at each boot; multiplying by
		// 1,000,000 turns it into nanoseconds.
		return SystemClock.elapsedRealtime() * 1000000L;
	}

	private boolean isDeviceRebooted(long registerTimeStamp) {
		long nowTimeStamp = getSystemTimeStamp();
		// A stored value greater than now can only come from before the counter last restarted.
		return (registerTimeStamp == 0 || nowTimeStamp < registerTimeStamp);
	}

	private boolean isInTrialPeriod(long timeDiffInNano) {
		return timeDiffInNano < secondsToNanoseconds(3600);
	}

	/**
	 * Created on first use with the context current at that moment; a later setContext does not
	 * reach it.
	 */
	private VersionManager getVersionManager() {
		if (versionManager == null) {
			versionManager = new VersionManager(context);
		}
		return versionManager;
	}
}
