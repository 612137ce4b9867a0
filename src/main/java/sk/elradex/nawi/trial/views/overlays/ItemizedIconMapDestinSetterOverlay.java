/*
 * Map overlay where a single tap on the map moves the one destination marker to the tapped point.
 * The point is stored as the temporary destination in PrefsValues, the optional
 * IOSMapOverlayListener is told to refresh, and the map is redrawn. Tapping or long-pressing a
 * marker opens an AlertDialog with its title and snippet. The listener can be passed to the
 * constructor or set later with registerOverlayListener. If no listener is set, the preferences
 * are still updated.
 */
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

public class ItemizedIconMapDestinSetterOverlay extends
		ItemizedIconOverlay<OverlayItem> {

	/**
	 * Last destination marker added, kept so the next tap can remove it.
	 */
	private OverlayItem mDestinationItem;
	protected Context mContext;
	private IOSMapOverlayListener mOverlayListener;
	private PrefsValues mPrefsValues;

	public ItemizedIconMapDestinSetterOverlay(final Context pContext,
			PrefsValues mPrefsValues) {

		super(pContext, new ArrayList<OverlayItem>(),
				new OnItemGestureListener<OverlayItem>() {

					@Override
					public boolean onItemSingleTapUp(final int index,
							final OverlayItem item) {

						AlertDialog.Builder dlg = new AlertDialog.Builder(
								pContext);

						dlg.setTitle(item.getTitle());
						dlg.setMessage(item.getSnippet());
						dlg.show();

						// Returning false leaves the gesture unconsumed, so other handlers still
						// see it.
						return false;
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

	/**
	 * Unlike the other constructor, this one also stores the listener, so taps trigger updateView
	 * at once.
	 */
	public ItemizedIconMapDestinSetterOverlay(final Context pContext,
			IOSMapOverlayListener pOverlayListener, PrefsValues mPrefsValues,
			GeoPoint geoPoint) {
		super(pContext, new ArrayList<OverlayItem>(),
				new OnItemGestureListener<OverlayItem>() {

					@Override
					public boolean onItemSingleTapUp(final int index,
							final OverlayItem item) {

						AlertDialog.Builder dlg = new AlertDialog.Builder(
								pContext);

						dlg.setTitle(item.getTitle());
						dlg.setMessage(item.getSnippet());
						dlg.show();

						return false;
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
		this.mOverlayListener = pOverlayListener;
		this.mPrefsValues = mPrefsValues;
	}

	@Override
	public boolean addItem(OverlayItem pItem) {
		return super.addItem(pItem);
	}

	@Override
	public boolean removeItem(OverlayItem pItem) {
		return super.removeItem(pItem);
	}

	@Override
	public boolean onLongPress(MotionEvent event, final MapView mapView) {

		return super.onLongPress(event, mapView);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event,
			final MapView mapView) {

		MapView.Projection proj = mapView.getProjection();
		IGeoPoint p = proj.fromPixels(event.getX(), event.getY());

		// Only GeoPoint results are handled; any other IGeoPoint implementation leaves the marker
		// and preferences unchanged.
		if (p instanceof GeoPoint) {

			// Removing the old marker first keeps at most one destination marker on the map.
			if (mDestinationItem != null)
				removeItem(mDestinationItem);
			createDestinationItem((GeoPoint) p);

			mPrefsValues.setTempDestPoint((GeoPoint) p);
			if (mOverlayListener != null) {
				mOverlayListener.updateView();
			}
		}

		mapView.invalidate();
		// The tap is still passed to the base class, so its own tap handling also runs.
		return super.onSingleTapConfirmed(event, mapView);
	}

	public void registerOverlayListener(IOSMapOverlayListener oListener) {
		mOverlayListener = oListener;
	}

	/**
	 * Does not remove an earlier marker itself. Calling it directly while one exists adds a second
	 * marker and drops the field's reference to the first.
	 */
	public void createDestinationItem(GeoPoint p) {

		mDestinationItem = new OverlayItem("Destination point",
				CommonUtils.getPointCoordinates(p), p);

		mDestinationItem.setMarker(mContext.getResources().getDrawable(
				R.drawable.pin_dest));
		addItem(mDestinationItem);
	}
}
