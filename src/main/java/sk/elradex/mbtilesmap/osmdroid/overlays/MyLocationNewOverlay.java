package sk.elradex.mbtilesmap.osmdroid.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.safecanvas.ISafeCanvas;
import org.osmdroid.views.safecanvas.SafePaint;

/**
 * Own location overlay on a location provider that other screens share. Plain disableMyLocation
 * only hides the location and leaves the provider running; disableMyLocation2 also stops it. A
 * fixed location (the anchor) is drawn with a circle whose radius is its accuracy in metres.
 */
public class MyLocationNewOverlay extends org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay {

	private final SafePaint mFixedPaint = new SafePaint();
	private Location mFixedLocation;
	private boolean mLocationShown;

	/**
	 * A null bitmap keeps osmdroid's default person or direction arrow picture.
	 */
	public MyLocationNewOverlay(final Context context, final IMyLocationProvider myLocationProvider, final MapView mapView,
			final Bitmap personBitmap, final Bitmap arrowBitmap) {
		super(myLocationProvider, mapView, new DefaultResourceProxyImpl(context) {

			@Override
			public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
				if (pResId == ResourceProxy.bitmap.person && personBitmap != null) {
					return personBitmap;
				}
				if (pResId == ResourceProxy.bitmap.direction_arrow && arrowBitmap != null) {
					return arrowBitmap;
				}
				return super.getBitmap(pResId);
			}
		});
		mFixedPaint.setARGB(255, 220, 40, 40);
		mFixedPaint.setAntiAlias(true);
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	public boolean enableMyLocation() {
		// osmdroid restarts the provider with this overlay as its consumer, taking it back from any
		// other screen that used it meanwhile.
		mLocationShown = super.enableMyLocation();
		return mLocationShown;
	}

	/**
	 * Hides the location but leaves the shared provider running (osmdroid's version stops it).
	 */
	@Override
	public void disableMyLocation() {
		mLocationShown = false;
		mMapView.postInvalidate();
	}

	@Override
	public boolean isMyLocationEnabled() {
		return mLocationShown;
	}

	@Override
	protected void drawSafe(final ISafeCanvas canvas, final MapView mapView, final boolean shadow) {
		super.drawSafe(canvas, mapView, shadow);
		if (shadow || mFixedLocation == null) {
			return;
		}
		final Point point = mapView.getProjection().toMapPixels(new GeoPoint(mFixedLocation), null);
		final float radius = (float) (mFixedLocation.getAccuracy()
				/ TileSystem.GroundResolution(mFixedLocation.getLatitude(), mapView.getZoomLevel()));
		mFixedPaint.setAlpha(40);
		mFixedPaint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(point.x, point.y, radius, mFixedPaint);
		mFixedPaint.setAlpha(200);
		mFixedPaint.setStyle(Paint.Style.STROKE);
		canvas.drawCircle(point.x, point.y, radius, mFixedPaint);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	/**
	 * Called once when the user leaves the app's map: hides the location and stops the shared
	 * location provider.
	 */
	public void disableMyLocation2() {
		mLocationShown = false;
		super.disableMyLocation();
	}

	/**
	 * Draws the fixed location with a circle of its accuracy in metres (the anchor alarm distance);
	 * null removes it.
	 */
	public void setFixedLocation(final Location fixedLocation) {
		mFixedLocation = fixedLocation;
		mMapView.postInvalidate();
	}
}
