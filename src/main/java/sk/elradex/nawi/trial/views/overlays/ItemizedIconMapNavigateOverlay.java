/*
 * Map overlay that shows navigation markers: destination, start, turn points (plain, alternate and
 * target), man overboard and anchor alarm. Each create method builds an OverlayItem whose snippet
 * gives the coordinates, picks a drawable, and adds the item. Nothing here removes items, so
 * repeated calls add more markers. The fields keep only the most recent item of each kind, and all
 * three turn methods write the same field. Tapping or long-pressing any marker opens an
 * AlertDialog with its title and snippet.
 */
package sk.elradex.nawi.trial.views.overlays;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.data.LocationData;
import sk.elradex.nawi.trial.utils.CommonUtils;

public class ItemizedIconMapNavigateOverlay extends
		ItemizedIconOverlay<OverlayItem> {

	@SuppressWarnings("unused")
	private OverlayItem mDestinationItem;
	@SuppressWarnings("unused")
	private OverlayItem mStartLocationItem;
	@SuppressWarnings("unused")
	private OverlayItem mManOverBoardLocationItem;
	/**
	 * Shared by the plain, alternate and LocationData turn methods; it holds whichever ran last.
	 */
	private OverlayItem mTurnLocationItem;
	protected Context mContext;

	public ItemizedIconMapNavigateOverlay(final Context pContext) {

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

						// Returning false leaves the gesture unconsumed.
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
	}

	@SuppressWarnings("unused")
	public ItemizedIconMapNavigateOverlay(final Context pContext,
			IOSMapOverlayListener pOverlayListener, PrefsValues mPrefsValues) {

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
	}

	public void createDestinationItem(GeoPoint p) {

		// Unlike the other markers, the snippet comes from CommonUtils instead of the raw
		// microdegree text.
		mDestinationItem = new OverlayItem("Destination point",
				CommonUtils.getPointCoordinates(p), p);
		Drawable newMarker = mContext.getResources().getDrawable(
				R.drawable.pin_dest);
		mDestinationItem.setMarker(newMarker);

		addItem(mDestinationItem);
	}

	public void createTurnLocationItem(GeoPoint p) {
		// Coordinates are in microdegrees: latitude 48.15 and longitude 17.11 give "lat: 48150000
		// lng: 17110000".
		mTurnLocationItem = new OverlayItem("Turn location point", "lat: "
				+ p.getLatitudeE6() + " lng: " + p.getLongitudeE6(), p);

		Drawable newMarker = mContext.getResources().getDrawable(
				R.drawable.pin_tack);

		mTurnLocationItem.setMarker(newMarker);
		// Centres the pin on the point instead of using the default anchor.
		mTurnLocationItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

		addItem(mTurnLocationItem);
	}

	public void createAlterTurnLocationItem(GeoPoint p) {
		// Same as createTurnLocationItem apart from the title and the pin_tack_alter drawable.
		mTurnLocationItem = new OverlayItem("Alter Turn location point", "lat: "
				+ p.getLatitudeE6() + " lng: " + p.getLongitudeE6(), p);

		Drawable newMarker = mContext.getResources().getDrawable(
				R.drawable.pin_tack_alter);

		mTurnLocationItem.setMarker(newMarker);
		mTurnLocationItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

		addItem(mTurnLocationItem);
	}

	public void createTurnLocationItem(LocationData locData) {

		// Built from the Android Location held in locData.
		GeoPoint p = new GeoPoint(locData.getLocation());
		// The four-argument OverlayItem constructor takes "TURN" as the item's uid, followed by
		// the title and snippet.
		mTurnLocationItem = new OverlayItem("TURN", "Turn location point",
				"lat: " + p.getLatitudeE6() + " lng: " + p.getLongitudeE6(), p);

		// Target locations get their own marker
		Drawable newMarker = null;
		if (locData.isTargetLocation()) {
			newMarker = mContext.getResources().getDrawable(
					R.drawable.pin_tack_target);
		} else {
			newMarker = mContext.getResources().getDrawable(
					R.drawable.pin_tack);
		}

		mTurnLocationItem.setMarker(newMarker);
		mTurnLocationItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

		addItem(mTurnLocationItem);
	}

	public void createStartLocationItem(GeoPoint p) {

		mStartLocationItem = new OverlayItem("Start location point", "lat: "
				+ p.getLatitudeE6() + " lng: " + p.getLongitudeE6(), p);
		Drawable newMarker = mContext.getResources().getDrawable(
				R.drawable.pin_start);
		mStartLocationItem.setMarker(newMarker);

		addItem(mStartLocationItem);
	}
	
	public void createManOverBoardLocationItem(GeoPoint p) {
		
		mManOverBoardLocationItem = new OverlayItem(
				"Man Over Board location point", "lat: " + p.getLatitudeE6()
						+ " lng: " + p.getLongitudeE6(), p);
		Drawable newMarker = mContext.getResources().getDrawable(
				R.drawable.pin_rescue_wheel);
		
		mManOverBoardLocationItem.setMarker(newMarker);
		mManOverBoardLocationItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

		addItem(mManOverBoardLocationItem);
	}

	/**
	 * Uses the same pin_start drawable as the start marker. The item is not kept in a field, so
	 * only the overlay's list refers to it.
	 */
	public void createFixedLocationAlarmLocationItem(GeoPoint p) {

		OverlayItem fixedLocationAlarmItem = new OverlayItem("Anchor alarm point", "lat: "
				+ p.getLatitudeE6() + " lng: " + p.getLongitudeE6(), p);
		Drawable newMarker = mContext.getResources().getDrawable(
				R.drawable.pin_start);
		fixedLocationAlarmItem.setMarker(newMarker);

		addItem(fixedLocationAlarmItem);
	}	
}
