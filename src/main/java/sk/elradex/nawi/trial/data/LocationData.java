package sk.elradex.nawi.trial.data;

import android.location.Location;

import java.util.Date;

import sk.elradex.nawi.trial.utils.CommonUtils;

/**
 * Custom location data to hold data about location ordering and type in route and methods which calculate diverse
 *  values (time to next from distance and speed to next, speed to next from distance
 *  and time). Also holds location relevance data - info about user if he is approaching to this location.
 *
 */
public class LocationData {

	private Location location;
	
	private LocationTypeEnum locationType;	// start, turn or destination location
	
	private LocationStateEnum locationStatus;	// Location status during the run
	
	private float speedToNext;
	
	private float timeToNext;
	
	private float distToNext;
	
	private boolean playApproachSound = true;	// sound playing (boolean) when user is new approaching to the given location
	
	private LocationRelevanceData relevanceData;	// helping data to check if user is approaching to this location or not
	
	public LocationData(Location location, LocationTypeEnum locationType, LocationStateEnum locationStatus,
			float speedToNext, float timeToNext, float distanceToNext) {
		super();
		this.location = location;
		this.locationType = locationType;
		this.locationStatus = locationStatus;
		this.speedToNext = speedToNext;
		this.timeToNext = timeToNext;
		this.distToNext = distanceToNext;
	}
	
	/**
	 * The copy shares the same Location object. relevanceData is not copied, so approach detection
	 * starts again on the copy.
	 */
	public LocationData(LocationData locData) {
		this.location = locData.getLocation();
		this.locationType = locData.getLocationType();
		this.locationStatus = locData.getLocationStatus();
		this.speedToNext = locData.getSpeedToNext();
		this.timeToNext = locData.getTimeToNext();
		this.distToNext = locData.getDistToNext(); 
		this.playApproachSound = locData.isPlayApproachSound();
	}
	
	public LocationData(Location location, LocationTypeEnum locationType,
			float speedToNext, float timeToNext, float distanceToNext) {
		this(location, locationType, LocationStateEnum.QUEUED, speedToNext, timeToNext, distanceToNext);
	}
	
	
	public Location getLocation() {
		return location;
	}


	public void setLocation(Location location) {
		this.location = location;
	}


	public LocationTypeEnum getLocationType() {
		return locationType;
	}


	public void setLocationType(LocationTypeEnum locationType) {
		this.locationType = locationType;
	}


	public LocationStateEnum getLocationStatus() {
		return locationStatus;
	}

	
	public void setLocationStatus(LocationStateEnum locationStatus) {
		this.locationStatus = locationStatus;
		// Changing the status discards the approach history, so detection toward this point starts
		// from a new baseline.
		this.relevanceData = null;
	}


	public boolean isStartLocation() {
		return locationType.equals(LocationTypeEnum.START);
	}
	
	
	public boolean isTurnLocation() {
		return locationType.equals(LocationTypeEnum.TURN);
	}
	
	
	/**
	 * Unlike the other checks here, this one tests the run status, not the location type.
	 */
	public boolean isTargetLocation() {
		return locationStatus.equals(LocationStateEnum.TARGET);
	}

	
	public boolean isDestinationLocation() {
		return locationType.equals(LocationTypeEnum.DESTINATION);
	}


	public float getSpeedToNext() {
		return speedToNext;
	}

	
	public void setSpeedToNext(float speedToNext) {
		this.speedToNext = speedToNext;
	}

	
	public float getTimeToNext() {
		return timeToNext;
	}

	
	public void setTimeToNext(float timeToNext) {
		this.timeToNext = timeToNext;
	}

	
	public float getDistToNext() {
		return distToNext;
	}

	
	public void setDistToNext(float distToNext) {
		this.distToNext = distToNext;
	}

	
	/**
	 * Calculated from distance and speed to next location
	 */
	public void recalculateTimeToNext() {
		// A zero speed gives a time of 0 instead of a division by zero. For example, distance 1200
		// at speed 4 gives 300.
		this.timeToNext = speedToNext == 0 ? 0 : distToNext / speedToNext;
	}

	
	public boolean isPlayApproachSound() {
		return playApproachSound;
	}

	
	public void setPlayApproachSound(boolean playApproachSound) {
		this.playApproachSound = playApproachSound;
	}

	public LocationRelevanceData getRelevanceData() {
		return relevanceData;
	}

	public void setRelevanceData(LocationRelevanceData relevanceData) {
		this.relevanceData = relevanceData;
	}

	
	public void recalculateSpeedToNext() {
		// A zero time gives a speed of 0 instead of a division by zero. For example, distance 1200
		// over time 300 gives 4.
		this.speedToNext = timeToNext == 0 ? 0 : distToNext / timeToNext;
	}
	 
	
	/**
	 * Calculate if user with currentLoc location is approaching to this location or not
	 * 
	 * @param currentLoc	current Location
	 * @return	Returns null, if start approaching cannot be determined from current location or if location accuracy is not good enough
	 */
	public Boolean isApproaching(Location currentLoc) {
		Boolean result = null;		
		// The first call only stores the starting distance and time and returns null. An answer
		// can come only from later calls.
		if (relevanceData == null) {	// first update
			relevanceData = new LocationRelevanceData(currentLoc.distanceTo(location), (new Date()).getTime());
		} else {
			result = relevanceData.isApproaching(currentLoc, this);
		}
		return result;
	}

	
	/**
	 * Check if this location has the same position as given location.
	 */
	@Override
	public boolean equals(Object o) {
		// Two instances are equal when CommonUtils.compareLocations matches their positions; type,
		// status and the values to the next point are ignored.
		return o instanceof LocationData && CommonUtils
				.compareLocations(location, ((LocationData)o).getLocation());
	}
	
}
