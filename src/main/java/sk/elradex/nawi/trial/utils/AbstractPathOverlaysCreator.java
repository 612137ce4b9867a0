/*
 * Turns a start point, optional turn points and a destination into osmdroid path overlays that
 * draw each leg as short stepped segments in two alternating colours. create() takes its locations
 * from sail data if set, else route data if set, else the stored preferences. Each leg goes
 * through preparePoints, which steps along a bearing by a fixed interval using calculatePoint and
 * starts a new overlay every five steps. The even field carries over between legs and overlays: it
 * is flipped at each segment break and picks which of the two subclass-set colours the next
 * overlay uses.
 */
package sk.elradex.nawi.trial.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;

import java.util.ArrayList;
import java.util.Set;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.PathOverlay;

import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.data.LocationData;
import sk.elradex.nawi.trial.data.RouteData;
import sk.elradex.nawi.trial.data.SailData;

@SuppressWarnings("deprecation")
abstract public class AbstractPathOverlaysCreator {
    protected Context context;
    protected PrefsValues mPrefsValues;
    protected SailData sailData;
    protected RouteData routeData;
    protected int pathStrokeWidth;
    /**
     * Set by subclasses in their constructors; evenColor paints overlays made while even is true,
     * color the others.
     */
    protected int color, evenColor;
    /**
     * Starts true, so the first overlay of a fresh creator uses evenColor; it is never reset, so
     * calling create() again continues the alternation from its last state.
     */
    protected boolean even;

    public AbstractPathOverlaysCreator(Context context, PrefsValues prefsValues, int pathStrokeWidth){
        this(context, prefsValues, null, pathStrokeWidth);
    }

    public AbstractPathOverlaysCreator(Context context, PrefsValues prefsValues, SailData sailData, int pathStrokeWidth){
        this.context = context;
        this.mPrefsValues = prefsValues;
        this.sailData = sailData;
        this.pathStrokeWidth = pathStrokeWidth;
        this.even = true;
    }
    
    public AbstractPathOverlaysCreator(Context context, PrefsValues prefsValues, int pathStrokeWidth, RouteData routeData){
        this.context = context;
        this.mPrefsValues = prefsValues;
        this.routeData = routeData;
        this.pathStrokeWidth = pathStrokeWidth;
        this.even = true;
    }
    
    /**
     * Sail data wins over route data when both are set; the preference fallback is used only when
     * the creator holds neither.
     */
    public ArrayList<PathOverlay> create(){
        return sailData!=null?
            create( sailData.getStartLocation(),
                    sailData.getTurnLocation(),
                    sailData.getDestLocation() ):
                
            routeData!=null?
            create( routeData.getStartLocationData().getLocation(),
                    routeData.getTurnLocationList(),
            		routeData.getDestinationLocationData().getLocation()):
            		
            create( mPrefsValues.getStartLocation(null),
                    mPrefsValues.getTurnLocation(null),
                    mPrefsValues.getDestLocation(null) );
    }
    
    private ArrayList<PathOverlay> create(Location startLocation, Location turnLocation, Location destLocation){
        GeoPoint turn = null;
        if (turnLocation!=null) turn = new GeoPoint(turnLocation);
        ArrayList<PathOverlay> result = new ArrayList<PathOverlay>();
        float interval = getInterval();

        // With a turn point the path becomes two legs, and the extra flip of even makes the second
        // leg start in the other colour.
        if(turn!=null) {
            preparePoints(interval, startLocation, turnLocation, result);
            even = !even;
            preparePoints(interval, turnLocation, destLocation, result);
          } else {
            preparePoints(interval, startLocation, destLocation, result);
          }

        return result;
    }

    /**
     * Returns the step length in km, matching the km distance in preparePoints; metric units use
     * 0.2 instead of 0.3704. With no user map file name, or a user map path of "/World", both
     * values become 500 times larger (185.2 and 100), so long paths get far fewer points.
     */
    private float getInterval(){
        float interval = 0.3704f;
        if (mPrefsValues.useMetricUnits()) {
          interval = 0.2f;
        }
        if ((mPrefsValues.getUserMapsFileName() == null ||
             (mPrefsValues.getUserMapsFilePath()!=null && mPrefsValues.getUserMapsFilePath().equals("/World")))) {
          interval = 185.2f;
          if (mPrefsValues.useMetricUnits()) {
            interval = 100;
          }
        }
        
        return interval;
    }

    private ArrayList<PathOverlay> create(Location startLocation, Set<LocationData> turnLocationList, Location destLocation){
        ArrayList<PathOverlay> result = new ArrayList<PathOverlay>();
        float interval = getInterval();
        // Legs are chained in the set's iteration order, with each turn becoming the next leg's
        // start; an empty set gives one leg from start to destination, and unlike the single-turn
        // variant, even is not flipped between legs.
        for(LocationData turnLocData : turnLocationList) {
        	preparePoints(interval, startLocation, turnLocData.getLocation(), result);
            startLocation=turnLocData.getLocation();
        }
        preparePoints(interval, startLocation, destLocation, result);
        return result;
    }

    private void preparePoints(float interval, Location startLoc, Location endLoc, ArrayList<PathOverlay> result) {
      	GeoPoint startPoint = new GeoPoint(startLoc);
        GeoPoint endPoint = new GeoPoint(endLoc);
        // distanceTo gives metres, so dividing by 1000 gives km, the unit of interval and
        // calculatePoint.
        float distance = startPoint.distanceTo(endPoint) / 1000.0F;
        float bearing = startLoc.bearingTo(endLoc);
        Location endLocation = CommonUtils.convertGeoPointToLocation(endPoint);
        // Truncation drops the leftover part of a step; for example, 1.1 km with interval 0.2
        // gives 5 steps, and the last 0.1 km is covered by the final line to endPoint.
        int intervalCount = (int)(distance / interval);
        GeoPoint newPoint = startPoint;
        int counter = 0;

        PathOverlay overlay = prepareNewPathOverlay();
        overlay.addPoint(startPoint);
        result.add(overlay);
        // every sixth step starts a new overlay segment without advancing the point count
        int i = 0;
        // Tracing 12 steps: five points are added, then a break starts a new overlay without
        // advancing i, then five more points, another break, two points, and endPoint closes the
        // third overlay.
        while (i<intervalCount) {
            if (++counter>5){
              counter=0;
              even = !even;
              overlay = prepareNewPathOverlay();
              overlay.addPoint(newPoint);
              Location newLocation = CommonUtils.convertGeoPointToLocation(newPoint);
              // The bearing is recomputed from the current point at each break so the stepping
              // keeps heading for the destination instead of drifting on the initial bearing.
              bearing = newLocation.bearingTo(endLocation);

              result.add(overlay);
              continue;
            }

            newPoint = calculatePoint(newPoint.getLatitudeE6()/1e6,
                    newPoint.getLongitudeE6()/1e6,
                    interval,
                    bearing);

            overlay.addPoint(newPoint);
            i++;
          }
        // If the loop ended right after a fifth step, counter reaches 6 here, and the final
        // stretch to endPoint gets its own overlay in the next colour; with zero steps, the single
        // overlay is just a straight line from start to end.
        if (++counter>5){
            even = !even;
            overlay = prepareNewPathOverlay();
            result.add(overlay);
            overlay.addPoint(newPoint);
            overlay.addPoint(endPoint);
            } else {
            overlay.addPoint(endPoint);
        }
      }
    
    private PathOverlay prepareNewPathOverlay(){
        // The colour given to the constructor is superseded by the paint set below, which decides
        // the stroke colour and width actually drawn.
        PathOverlay newPathOverlay = new PathOverlay(Color.RED, context);
        Paint pPaint = new Paint();
        pPaint.setStrokeWidth(pathStrokeWidth);            
        if (even) {
          pPaint.setColor(evenColor);
        } else {
          pPaint.setColor(color);
        }
        pPaint.setStyle(Paint.Style.STROKE);
        newPathOverlay.setPaint(pPaint);
        return newPathOverlay;
    }

    // destination point from a start point, distance in km and bearing in degrees, on a sphere
    private static GeoPoint calculatePoint(double lat, double lng, float d, double brng) {
        float R = 6371;
        double lat1 = Math.toRadians(lat);
        double lon1 = Math.toRadians(lng);
        brng = Math.toRadians(brng);
        // d / R is the angular distance in radians, which is why d must be in the same km unit as
        // R.
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d / R) +
                      Math.cos(lat1) * Math.sin(d / R) * Math.cos(brng));
        double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(d / R) * Math.cos(lat1),
                                     Math.cos(d / R) - Math.sin(lat1) * Math.sin(lat2));
        return new GeoPoint(Math.toDegrees(lat2),Math.toDegrees(lon2));
    }

}
