package sk.elradex.mbtilesmap.osmdroid.overlays;

import android.content.Context;

import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * Scale bar drawn on the map; its offset and unit are set by the map layout.
 */
public class MyScaleBarOverlay extends ScaleBarOverlay {

	public MyScaleBarOverlay(final Context context) {
		super(context);
	}
}
