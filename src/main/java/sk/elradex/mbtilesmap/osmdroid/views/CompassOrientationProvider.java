package sk.elradex.mbtilesmap.osmdroid.views;

import android.content.Context;

import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider;

/**
 * Orientation provider for the map compass, fed by the device's orientation sensor.
 */
public class CompassOrientationProvider extends InternalCompassOrientationProvider {

	public CompassOrientationProvider(final Context context) {
		super(context);
	}
}
