/*
 * Draws the user's position from the GPS location provider held in Globals, whichever provider is
 * passed in. It notifies an optional IOSMapOverlayListener with updateView(0) after each location
 * update and with updateView(2) on each touch move.
 */
package sk.elradex.nawi.trial.views.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

import sk.elradex.mbtilesmap.osmdroid.overlays.MyLocationNewOverlay;
import sk.elradex.nawi.trial.utils.Globals;

/**
 * Overlay which shows current location of user
 *
 */
public class MyLocationMapOverlay extends MyLocationNewOverlay {
	
	/**
	 * Optional; it is set by the seven-argument constructor or by registerOverlayListener, and
	 * every notification is skipped while it is null.
	 */
	private IOSMapOverlayListener 	mOverlayListener;
	
	public MyLocationMapOverlay(Context context,
			IMyLocationProvider myLocationProvider, MapView mapView,
			Bitmap personBitmap, Bitmap arrowBitmap) {
		super(context, Globals.getInstance().getGpsLocationProvider(), mapView, personBitmap, arrowBitmap);
	}

	public MyLocationMapOverlay(Context context, IMyLocationProvider myLocationProvider, MapView mapView, Bitmap personBitmap, Bitmap arrowBitmap, IOSMapOverlayListener listener, boolean followLocationOnRouteMode) {
		super(context, Globals.getInstance().getGpsLocationProvider(), mapView, personBitmap, arrowBitmap);
		this.mOverlayListener = listener;
	}
	
	@Override
	public void onLocationChanged(Location location, IMyLocationProvider source) {
		super.onLocationChanged(location, source);
		//Notify listener if new position is given
		if (mOverlayListener != null){
			mOverlayListener.updateView(0);
		}
	}
	
	public void registerOverlayListener(IOSMapOverlayListener mOverlayListener) {
		this.mOverlayListener = mOverlayListener;
	}

	/**
	 * Only move actions notify the listener, and this happens before the base class processes the
	 * touch; the base result is returned unchanged.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		if (mOverlayListener != null && event.getAction() == MotionEvent.ACTION_MOVE)
			mOverlayListener.updateView(2);
		return super.onTouchEvent(event, mapView);
	}

	

}
