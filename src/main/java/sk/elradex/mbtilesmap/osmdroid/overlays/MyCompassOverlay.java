package sk.elradex.mbtilesmap.osmdroid.overlays;

import android.content.Context;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.compass.CompassOverlay;
import org.osmdroid.views.overlay.compass.IOrientationProvider;

/**
 * Compass drawn on the map from the given orientation provider.
 */
public class MyCompassOverlay extends CompassOverlay {

	public MyCompassOverlay(final Context context, final IOrientationProvider orientationProvider, final MapView mapView) {
		super(context, orientationProvider, mapView);
	}
}
