package sk.elradex.nawi.trial.views.overlays;

import android.app.AlertDialog;
import android.content.Context;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.utils.CommonUtils;

/**
 * Overlay that puts a start pin where the user taps and stores that point as the temp start, as
 * ItemizedIconMapDestinSetterOverlay does for the destination.
 */
public class ItemizedIconMapStartSetterOverlay extends
		ItemizedIconOverlay<OverlayItem> {

	private OverlayItem mStartItem;
	protected Context mContext;
	private PrefsValues mPrefsValues;

	public ItemizedIconMapStartSetterOverlay(final Context pContext,
			PrefsValues mPrefsValues) {

		// Tapping or long-pressing the pin shows its title and coordinates in a dialog.
		super(pContext, new ArrayList<OverlayItem>(),
				new OnItemGestureListener<OverlayItem>() {

					@Override
					public boolean onItemSingleTapUp(final int index,
							final OverlayItem item) {
						return onItemLongPress(index, item);
					}

					@Override
					public boolean onItemLongPress(final int index,
							final OverlayItem item) {

						AlertDialog.Builder dlg = new AlertDialog.Builder(
								pContext);

						dlg.setTitle(item.getTitle());
						dlg.setMessage(item.getSnippet());
						dlg.show();

						return false;
					}

				});
		mContext = pContext;
		this.mPrefsValues = mPrefsValues;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event,
			final MapView mapView) {

		IGeoPoint p = mapView.getProjection().fromPixels(event.getX(), event.getY());

		// A tap replaces the previous pin and becomes the temp start.
		if (p instanceof GeoPoint) {
			if (mStartItem != null)
				removeItem(mStartItem);
			createStartItem((GeoPoint) p);
			mPrefsValues.setTempStartPoint((GeoPoint) p);
		}

		mapView.invalidate();
		return super.onSingleTapConfirmed(event, mapView);
	}

	/**
	 * Adds the start pin without removing an earlier one; only the tap handler removes it.
	 */
	public void createStartItem(GeoPoint p) {

		mStartItem = new OverlayItem("Start point",
				CommonUtils.getPointCoordinates(p), p);

		mStartItem.setMarker(mContext.getResources().getDrawable(
				R.drawable.pin_start));
		addItem(mStartItem);
	}
}
