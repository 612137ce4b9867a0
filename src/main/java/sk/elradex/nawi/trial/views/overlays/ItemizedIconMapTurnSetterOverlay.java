/*
 * Lets the user pick a turn on a route and drop a replacement turn point on the map. The create
 * methods add start, destination, turn and route-point markers, and createTurnLocationItem also
 * stores each turn's Location in map. Tapping a turn icon in onTap selects it and writes it to the
 * global optimal route data. A later map tap in onSingleTapConfirmed is checked against the
 * segment from the previous route location to that turn and snapped onto it by
 * calculateNewTurnPoint. The result is shown as a single new-turn marker and saved to preferences.
 */
package sk.elradex.nawi.trial.views.overlays;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

import sk.elradex.nawi.trial.app.NawiApplication;
import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.data.LocationData;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.data.ToastTypeEnum;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;

/**
 * Overlay which shows locations both on predefined and custom route
 *
 */
public class ItemizedIconMapTurnSetterOverlay extends ItemizedIconOverlay<OverlayItem> {
	int 		xDragTouchOffset = 0;
    int 		yDragTouchOffset = 0;
    int 		xDragImageOffset = 0;
    int 		yDragImageOffset = 0;
    OverlayItem inDrag;
    Drawable	defaultMarker;
    
	private OverlayItem 			mTurnLocationItem;
	/**
	 * Non-null once a valid new turn has been placed; while it exists, onTap no longer selects
	 * turn icons, and each new placement replaces it.
	 */
	private OverlayItem 			mNewTurnLocationItem;
	private OverlayItem 			mStartLocationItem;
	private OverlayItem 			mDestinationItem;
	
	/**
     * Handler for manipulation between map touch and map item gesture events.
     */
    private IOSMapOverlayListener	mOverlayListener;
    protected Context 				mContext;
    private PrefsValues				mPrefsValues;
    /**
     * Point of the turn icon last tapped; it stays null until then, and createNewTurnLocationItem
     * does nothing while it is null.
     */
    private GeoPoint 				selectedTurnPoint;
    /**
     * Maps marker points to their route Locations so a tapped item can be traced back to the route
     * data; a new-turn entry is removed again when its marker is replaced.
     */
    private Map<GeoPoint, Location> map;

	/**
	 * Constructor
	 * @param pContext Context application context
	 */	
	public ItemizedIconMapTurnSetterOverlay(Context pContext, PrefsValues prefsValues) {
		// Taps on items open a dialog with the item's title and snippet, except single taps on
		// turn icons, which are left to onTap; both callbacks return false.
		super(pContext, new ArrayList<OverlayItem>(), new OnItemGestureListener<OverlayItem>() {
			
			@Override
			public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
				
				/* Do not show info dialog when clicking to turn icon */							
				if (!"TURN".equals(item.getUid())){
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(pContext);
					dialog.setTitle(item.getTitle());
					dialog.setMessage(item.getSnippet());
					dialog.show();
					return false;
				}
				else {
					return false;
				}
			}
			
			@Override
			public boolean onItemLongPress(final int index, final OverlayItem item) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(pContext);
				dialog.setTitle(item.getTitle());
				dialog.setMessage(item.getSnippet());
				dialog.show();
				
				return false;
			}
		});
		this.mContext = pContext;
    	this.mPrefsValues = prefsValues;
    	map = new LinkedHashMap<GeoPoint, Location>();  
	}
	
	/**
	 * Selecting a turn swaps its marker to the highlighted pin and publishes the matching Location
	 * from map as the selected turn of the last app state's optimal route; the base class still
	 * handles the tap afterwards.
	 */
	@Override
	protected boolean onTap(int index) {
		
		OverlayItem item = mItemList.get(index);
		
		/* Tap on turn icon is only allowed when new turn item icon does not exist yet*/
		if ("TURN".equals(item.getUid()) && mNewTurnLocationItem == null){
			item.setMarker(mContext.getResources().getDrawable(R.drawable.pin_tack_big_select));
			selectedTurnPoint = item.getPoint();
			CommonUtils.showToast(mContext, mContext.getResources().getString(R.string.rma_tap_new_turn), ToastTypeEnum.TUTORIAL);
			Globals.getInstance().getAppStateList().getLast().getOptimalRouteData().setSelectedTurnLocation(map.get(selectedTurnPoint));
			//Track event
			NawiApplication.getInstance().trackEvent("RM", "Add" , "New turn point", 1L);
		}
		return super.onTap(index);
	}
	
    /**
     * Every confirmed single tap is converted from screen pixels to a geo point and offered as a
     * new turn position; the listener is refreshed and the map redrawn before the base class sees
     * the event.
     */
    @Override 
    public boolean onSingleTapConfirmed(final MotionEvent e, MapView mapView) {
        final MapView.Projection proj = mapView.getProjection();
        final IGeoPoint p = proj.fromPixels(e.getX(), e.getY());
        if (p instanceof GeoPoint){  
        	createNewTurnLocationItem((GeoPoint)p);
        	if (mOverlayListener!=null){
        		mOverlayListener.updateView();
        	}
        }
        mapView.invalidate();
		return super.onSingleTapConfirmed(e, mapView);
	}

	public void createDestinationItem(GeoPoint point) {
		
		/* Init Overlay Item with destination waypoint */
		mDestinationItem = new OverlayItem( "DEST", "Destination point", CommonUtils.getPointCoordinates(point), point);
		Drawable newMarker = mContext.getResources().getDrawable(R.drawable.pin_dest);
		mDestinationItem.setMarker(newMarker);
		addItem(mDestinationItem);
	}
	
	/**
	 * Turn markers carry the TURN UID that onTap and the gesture listener check, and their
	 * Location is stored in map under the marker's point for later lookup.
	 */
	public void createTurnLocationItem(Location loc) {
		
		GeoPoint point = new GeoPoint(loc);
		
		/* Init Overlay Item with turn waypoint */
		mTurnLocationItem = new OverlayItem( "TURN", "Turn location point", "lat: " + point.getLatitudeE6() + " lng: " + point.getLongitudeE6(), point);
		Drawable newMarker = mContext.getResources().getDrawable(R.drawable.pin_tack_big);
		mTurnLocationItem.setMarker(newMarker);
		mTurnLocationItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
		addItem(mTurnLocationItem);
		
		map.put(point, loc);
	}
	
	/**
	 * Accepts the tapped point only if it is no farther from the selected turn than the previous
	 * route location is, and if its distances to those two points add up to less than twice their
	 * separation, which is an ellipse around that segment. Example: turn to previous point is 100
	 * m, and a tap 30 m from the turn and 75 m from the previous point gives 30 <= 100 and 105 <
	 * 200, so it passes. A tap 120 m from the turn fails. A rejected tap only shows a hint toast.
	 */
	private void createNewTurnLocationItem(GeoPoint point) {
		
		if (selectedTurnPoint != null){
		
			Location selectedTurnLocation = this.map.get(selectedTurnPoint);
			
			RouteData optimalRouteData = Globals.getInstance().getAppStateList().getLast().getOptimalRouteData();
			LocationData turnLocData = optimalRouteData.findLocationDataByLocation(selectedTurnLocation);
			// The route location before the selected turn is the start of the segment used both
			// for validation and for the bearing.
			LocationData previousLocation = optimalRouteData.getPreviousLocation(turnLocData);	
			Location startLocation = previousLocation.getLocation(); 
			Location newTurnLocation = CommonUtils.convertGeoPointToLocation(point);
			/*Verify new turn - it should be really near to original route*/
		   if (startLocation != null && selectedTurnLocation != null &&
				selectedTurnLocation.distanceTo(newTurnLocation) <= selectedTurnLocation.distanceTo(startLocation) &&
				selectedTurnLocation.distanceTo(newTurnLocation) + newTurnLocation.distanceTo(startLocation) < 2* selectedTurnLocation.distanceTo(startLocation)){
				
				//Remove previous mark is such exists
				if(mNewTurnLocationItem != null){
					removeItem(mNewTurnLocationItem);
					map.remove(mNewTurnLocationItem.getPoint());
				}
				
				// The marker goes on the route line at the tapped point's distance from the turn,
				// not at the raw tap position.
				GeoPoint newTurnPoint = new GeoPoint(calculateNewTurnPoint(selectedTurnLocation, startLocation, newTurnLocation));
				
				/* Init Overlay Item with new turn waypoint */
				mNewTurnLocationItem = new OverlayItem( "NEW_TURN", "New Turn location point", "lat: " + newTurnPoint.getLatitudeE6() + " lng: " + newTurnPoint.getLongitudeE6(), newTurnPoint);
				Drawable newMarker = mContext.getResources().getDrawable(R.drawable.pin_tack_new);
				mNewTurnLocationItem.setMarker(newMarker);
				mNewTurnLocationItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);

				addItem(mNewTurnLocationItem);
	            
	            //Temporarily save this location
	            mPrefsValues.setTempTurnPoint(newTurnPoint);

	        	// The map entry uses the Location read back from mPrefsValues after the point was
	        	// saved there, so it must come after setTempTurnPoint.
	        	this.map.put(newTurnPoint, mPrefsValues.getTempTurnLocation(null));
			}
			else {
				CommonUtils.showToast(mContext, mContext.getResources().getString(R.string.rma_tap_closer_to_path), ToastTypeEnum.INFO);
			}
		}
	}
	
	/**
	 * Moves from turnLoc by the distance to newTurnLoc along a route bearing, using the spherical
	 * destination-point formula. If newTurnLoc is farther from startLoc than turnLoc is, it keeps
	 * the start-to-turn direction past the turn; otherwise it heads back toward startLoc. Example:
	 * 500 m gives d = 0.5 km and an angular distance d/R of about 0.0000785 rad. Returns null if
	 * either coordinate comes out NaN.
	 */
	private Location calculateNewTurnPoint(Location turnLoc, Location startLoc, Location newTurnLoc) {
		
		// Converting lat/lng from degrees to radians
		double φ1 = Math.toRadians(turnLoc.getLatitude());
		double λ1 = Math.toRadians(turnLoc.getLongitude());
		
		double R = 6371; //Earth radius in km
		// distanceTo gives meters, so dividing by 1000 puts d in the same km unit as R.
		double d = turnLoc.distanceTo(newTurnLoc) / 1000.0F; //Distance in km
		double brng;
		if (startLoc.distanceTo(newTurnLoc) > startLoc.distanceTo(turnLoc) )
			brng = Math.toRadians(startLoc.bearingTo(turnLoc)); //into turnLoc
		else
			brng = Math.toRadians(turnLoc.bearingTo(startLoc)); //out of turnLoc
		
		double φ3 = Math.asin(Math.sin(φ1) * Math.cos(d/R) + Math.cos(φ1) * Math.sin(d/R) * Math.cos(brng));
		double λ3 = λ1 + Math.atan2(Math.sin(brng) * Math.sin(d/R) * Math.cos(φ1), Math.cos(d/R) - Math.sin(φ1) * Math.sin(φ3));
		Location result;
		if (!Double.isNaN(φ3) && !Double.isNaN(λ3)) {
			// Converting radians back to degrees
			result = new Location("mock");
			result.setLatitude(Math.toDegrees(φ3));
			result.setLongitude(Math.toDegrees(λ3));
		} else {
			result = null;
		}
		return result;
	}
	
	public void createStartLocationItem(GeoPoint point) {
		
		/* Init Overlay Item with start waypoint */
		mStartLocationItem = new OverlayItem( "START", "Start location point", "lat: " + point.getLatitudeE6() + " lng: " + point.getLongitudeE6(), point);
		Drawable newMarker = mContext.getResources().getDrawable(R.drawable.pin_start);
		mStartLocationItem.setMarker(newMarker);
		addItem(mStartLocationItem);
	}
	
	/**
	 * Route points get no UID and no map entry, so onTap never selects them and a single tap on
	 * one opens the info dialog.
	 */
	public void createPointLocationItem(GeoPoint point) {
		
		/* Init Overlay Item with route point */
		mTurnLocationItem = new OverlayItem( "Turn location point", "lat: " + point.getLatitudeE6() + " lng: " + point.getLongitudeE6(), point);
		Drawable newMarker = mContext.getResources().getDrawable(R.drawable.pin_tack_small);
		mTurnLocationItem.setMarker(newMarker);
		addItem(mTurnLocationItem);
	}

	
}
