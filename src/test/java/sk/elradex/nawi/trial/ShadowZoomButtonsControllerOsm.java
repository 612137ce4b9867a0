/*
 * Shadows ZoomButtonsController so that osmdroid's MapView can be built under Robolectric. The
 * enable calls do nothing, and visibility is a flag that is only stored.
 */
package sk.elradex.nawi.trial;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * osmdroid's MapView needs a ZoomButtonsController whose fields Robolectric's own shadow leaves null.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsControllerOsm extends ShadowZoomButtonsController {
	/**
	 * Starts false; only setVisible changes it.
	 */
	private boolean visible;

	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setVisible(boolean v) {
		visible = v;
	}

	@Implementation
	protected boolean isVisible() {
		return visible;
	}

	@Implementation
	protected boolean onTouch(View v, MotionEvent event) {
		// Reports every touch as not handled.
		return false;
	}
}
