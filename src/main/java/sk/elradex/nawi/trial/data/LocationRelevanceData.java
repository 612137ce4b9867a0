package sk.elradex.nawi.trial.data;

import android.location.Location;

import java.util.Date;

import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;

/**
 * Helping mutable class helping to determine if user with the given location is approaching to the specific
 * given location with its own data (with given accuracy and bearing).
 * We take into account:
 * - difference between last and current user distances to this location, averaged over a window of recent values.
 * - bearing difference - if user has too different direction from target location, it is not counted as approaching.
 * - time limit - if the last check is too old, the window is reset.
 *
 */
public class LocationRelevanceData {
	
	private static final float LOCATION_ACCURACY_CONST = 100.0f; 	// what is the max. location accuracy when we take into account to start recalc
	private static final long TIME_LIMIT_CONST = 60 * 1000; 		// 1 minute in which is the earlier measured data considered as actual
	private static final float RELEVANT_LIMIT_CONST = 0.6F;			// Percent ratio of relevant values

	private int bearingDifferenceLimit = 5;				// limit for bearings absolute difference of locations (+-)
	
	private int count;
	private long time;
	private float distanceToCurrent;
	private float bearingsDifference;

	private int valuesCache;	// count of items cached for decision making
	private int mNbWindow;			// negative while the window is filling, then next write position
	private int windowPos;
	private float[] mWindow;		// Current window (of size valuesCache)
	private float mWindowAvg;		// Current average of the window
	private float old;

	private float newDistanceToCurrent;
	private long now;
	private Boolean isApproaching;
	boolean isWobbling;
	
	public LocationRelevanceData(float distanceToCurrent,
			long time) {
		super();
		this.distanceToCurrent = distanceToCurrent;
		this.count = 1;
		this.time = time;
		initCounters();
	}

	
	/**
	 * The cache size from prefs must be at least 1. With 0 the window array is empty and the first
	 * write to index 0 throws.
	 */
	private void initCounters() {
		valuesCache = Globals.getInstance().getPrefsValues().getDebugGpsRecalcRouteCache();
		bearingDifferenceLimit = Globals.getInstance().getPrefsValues().getDebugGpsRecalcBearingLimit();
		mWindow = new float[valuesCache];
		mNbWindow = - valuesCache;
		windowPos = mNbWindow;
		mWindowAvg = 0.0f;
	}
	
	
	private boolean isRelevant(LocationData locData, float distanceToCurrent, boolean ignoreBearingsDiff,
			float bearingsDifference, long now) {
		boolean result = false;
		
		// If more than 60 s have passed since the last accepted reading, the window starts empty
		// again and this reading is not relevant.
		if (now - this.time > TIME_LIMIT_CONST) {
			initCounters();
		} else {
			// An unchanged distance adds no sample, so standing still neither raises nor lowers
			// the average.
			if (distanceToCurrent != this.distanceToCurrent) {
				if (distanceToCurrent < this.distanceToCurrent) {
					// A shorter distance counts as 1 only when the heading is within the bearing
					// limit. For a TARGET location the bearing is not checked.
					if (ignoreBearingsDiff || bearingsDifference < bearingDifferenceLimit) {
						distanceAvg(1.0f);
					} else {
						distanceAvg(0.0f);
					}
				} else {
					distanceAvg(0.0f);					
				}					
			}

			// Becomes true only once the window has been filled with valuesCache samples.
			if (windowPos >= 0){
				result = true;
			}			
		}

		return result;
	}
	
	
	/**
	 * Returns if user with given data is approaching to the given location or not.
	 * 
	 * @param currentLoc	current user location data
	 * @param locData		location data to which we determine if user is approaching towards
	 * @return				null if location accuracy is not good enough, if current speed eq. 0 or if the data is not relevant yet.
	 * 						true if the average of approaching values is over the limit, false otherwise
	 */
	public Boolean isApproaching(Location currentLoc, LocationData locData) {
		Boolean result = null;
		
		// Readings with no accuracy, with an accuracy of 100 m or more, or with zero speed are
		// skipped and give null.
		if (currentLoc.hasAccuracy() && currentLoc.getAccuracy() < LOCATION_ACCURACY_CONST
				&& currentLoc.getSpeed() > 0.0f) {
			newDistanceToCurrent = currentLoc.distanceTo(locData.getLocation());
			now = (new Date()).getTime();
			bearingsDifference = CommonUtils.bearingsAbsoluteDifference(currentLoc.getBearing(), 
					currentLoc.bearingTo(locData.getLocation()));
			isApproaching = null;
			if (isRelevant(locData, newDistanceToCurrent, locData.isTargetLocation(), bearingsDifference, now)) {
				// approaching if enough of the recent values were approaching
				isApproaching = mWindowAvg > RELEVANT_LIMIT_CONST; 
			}
			
			// The baseline distance and time move forward only for readings that passed the filter
			// above.
			distanceToCurrent = newDistanceToCurrent;
			time = now;
			result = isApproaching;
		}
		
		return result;
	}
	
	
	private float distanceAvg(float incr) {
	    windowPos = mNbWindow;
	    if(windowPos < 0) {
	        // Still initializing window
	        windowPos++;
	        // While filling, pos runs 0, 1, …, valuesCache-1, and windowPos ends at 0 when the
	        // window is full.
	        int pos = valuesCache+windowPos-1;
	        mWindow[pos] = incr;
	        if(windowPos == 1-valuesCache) {
	            mWindowAvg = incr;
	        } else {
	            // This is a running mean of the first pos+1 samples. For 5 slots with samples
	            // 1,1,0,1,1 the average is 0.8, which is above the 0.6 limit.
	            mWindowAvg = (mWindowAvg * pos + incr) / (pos+1);
	        }
	    } else {
	        old = mWindow[windowPos];
	        mWindow[windowPos] = incr;
	        windowPos++;
	        if(windowPos == valuesCache) windowPos = 0;
	        // When full, the oldest sample is swapped for the new one. For 5 slots, replacing a 1
	        // with a 0 takes 0.8 down to 0.6, which is not above the limit.
	        mWindowAvg += (incr - old) / valuesCache;
	    }
	    mNbWindow = windowPos;
	    return mWindowAvg;
	}
	
	public float getDistanceToCurrent() {
		return distanceToCurrent;
	}

	
	public void setDistanceToCurrent(float distanceToCurrent) {
		this.distanceToCurrent = distanceToCurrent;
	}

	
	public int getCount() {
		return count;
	}

	
	public void setCount(int count) {
		this.count = count;
	}

	
	public long getTime() {
		return time;
	}

	
	public void setTime(long time) {
		this.time = time;
	}
	
}
