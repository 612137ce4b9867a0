package sk.elradex.nawi.trial.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jwetherell.augmented_reality.ui.IconMarker;
import com.jwetherell.augmented_reality.ui.Marker;

import sk.elradex.nawi.trial.data.LocationDataSource;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.ArrowMapManager;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;

/**
 * Shows the START, TURN and DEST markers of LocationDataSource at their bearings relative to the
 * device heading, each with its name and distance. A plain background stands in for the camera
 * picture. The view is redrawn on every event of the ArrowMapManager.
 */
public class AugmentedRealityActivity extends Activity implements IOSMapOverlayListener {

	/** Horizontal field of view in degrees that the screen width covers. */
	static final float FIELD_OF_VIEW = 60f;

	private ArrowMapManager mArrowMapManager;
	private PrefsValues mPrefsValues;
	private LocationDataSource mDataSource;
	private View mMarkersView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mArrowMapManager = Globals.getInstance().getArrowMapManager();
		mPrefsValues = Globals.getInstance().getPrefsValues();
		mDataSource = new LocationDataSource(getResources(), mPrefsValues);
		mMarkersView = new MarkersView(this);
		setContentView(mMarkersView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mArrowMapManager.registerOverlayListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mArrowMapManager.unregisterOverlayListener(this);
	}

	/**
	 * Places a point as seen from the current location by a device with the given heading.
	 *
	 * @return the bearing relative to the heading in -180..180 degrees (negative to the left) and
	 *         the distance in metres
	 */
	static float[] locate(Location current, float heading, double latitude, double longitude) {
		Location target = new Location("");
		target.setLatitude(latitude);
		target.setLongitude(longitude);
		float relative = (current.bearingTo(target) - heading) % 360f;
		if (relative > 180f) {
			relative -= 360f;
		} else if (relative < -180f) {
			relative += 360f;
		}
		return new float[] { relative, current.distanceTo(target) };
	}

	@Override
	public void updateView() {
		mMarkersView.invalidate();
	}

	@Override
	public void updateView(String string) {
	}

	@Override
	public void updateView(int event) {
		mMarkersView.invalidate();
	}

	/**
	 * Draws each marker's icon with "name distance" below it, at x = centre + relative bearing /
	 * field of view * width.
	 */
	private class MarkersView extends View {

		private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		MarkersView(Context context) {
			super(context);
			setBackgroundColor(Color.DKGRAY);
			mTextPaint.setColor(Color.WHITE);
			mTextPaint.setTextAlign(Paint.Align.CENTER);
			mTextPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			Location current = mArrowMapManager.getCurrentLocation();
			if (current == null) {
				current = Globals.getInstance().getLastKnownLocation();
			}
			float heading = mArrowMapManager.getOrientationWithDisplayRotation();
			float y = getHeight() / 2f;
			for (Marker marker : mDataSource.getMarkers()) {
				float[] place = locate(current, heading, marker.getLatitude(), marker.getLongitude());
				float x = getWidth() / 2f + place[0] / FIELD_OF_VIEW * getWidth();
				if (marker instanceof IconMarker) {
					Bitmap icon = ((IconMarker) marker).getBitmap();
					canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight(), null);
				}
				canvas.drawText(marker.getName() + " "
						+ CommonUtils.formatDistance(place[1], mPrefsValues.useMetricUnits(),
								getContext()), x, y + mTextPaint.getTextSize(), mTextPaint);
			}
		}
	}
}
