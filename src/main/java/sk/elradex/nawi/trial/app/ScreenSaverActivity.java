/*
 * Registers its finish receiver in onCreate and removes it in onDestroy, so a broadcast closes the
 * screen at any point in between.
 */
package sk.elradex.nawi.trial.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Dark full screen shown over navigation that keeps the screen on. NavigateActivity closes it
 * with the local broadcast "finish_screen_saver_activity".
 */
public class ScreenSaverActivity extends Activity {

	private final BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView below; Android throws if content
		// is already set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		View view = new View(this);
		view.setBackgroundColor(Color.BLACK);
		setContentView(view);

		// Registered here rather than in onResume, so the broadcast still finishes the activity
		// while it is paused or hidden.
		LocalBroadcastManager.getInstance(this).registerReceiver(mFinishReceiver,
				new IntentFilter("finish_screen_saver_activity"));
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; otherwise the manager would keep holding the
		// receiver and, through it, this finished activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mFinishReceiver);
		super.onDestroy();
	}
}
