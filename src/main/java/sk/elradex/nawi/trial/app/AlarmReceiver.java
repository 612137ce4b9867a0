/*
 * On an alarm broadcast, wakes the device, turns the screen on, disables the keyguard and brings
 * FixedPositionAlarmActivity forward. A Handler then releases both locks a minute later. acquire
 * must run before release, because release calls reenableKeyguard on keyguardLock, which stays
 * null until acquire sets it.
 */
package sk.elradex.nawi.trial.app;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;

public class AlarmReceiver extends BroadcastReceiver {
	KeyguardManager.KeyguardLock keyguardLock;
	private PowerManager.WakeLock wakeLock;

	@Override
	public void onReceive(Context context, final Intent intent) {
		acquire(context);
		// CLEAR_TOP removes any activities above an existing FixedPositionAlarmActivity in its
		// task instead of stacking another one on top.
		Intent i = new Intent(context, FixedPositionAlarmActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// started from a receiver context, so a new task is required
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
		// A minute is long enough for the activity to come up; then both locks are released.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				release();
			}
		}, 60000);
	}

	public void acquire(Context ctx) {
		// Any wake lock still held from an earlier acquire on this instance is released first, so
		// locks do not pile up.
		if (wakeLock != null) {
			wakeLock.release();
		}
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		this.wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "NaWi Wake Lock");
		this.wakeLock.acquire();

		KeyguardManager keyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
		keyguardLock = keyguardManager.newKeyguardLock("TAG");
		keyguardLock.disableKeyguard();
	}

	public void release() {
		if (wakeLock != null)
			wakeLock.release();
		// Nulling the field lets a second release call skip wakeLock.release.
		wakeLock = null;
		keyguardLock.reenableKeyguard();
	}
}
