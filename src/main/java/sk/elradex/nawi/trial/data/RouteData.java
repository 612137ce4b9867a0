/*
 * Models a sailing route as a start point, an ordered set of turn points and a destination, each a
 * LocationData holding the speed, time and distance of its leg to the next point, with times in
 * seconds and distances converted from nautical miles. The route is built from a SailData, or
 * deep-copied from another RouteData. One point is the target: a turn addressed by
 * indexOfTargetLoc while isTurnLocTargetLoc is set, or otherwise the destination.
 * setTargetLocation, addLocation, replaceTurnLocation and recalculateDataOnNoTurn each end in
 * updateData, which recomputes the remaining time and distance from the target onward.
 */
package sk.elradex.nawi.trial.data;

import android.location.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import sk.elradex.nawi.trial.app.Constants;
import sk.elradex.nawi.trial.utils.CommonUtils;

public class RouteData {

	/**
	 * Its leg values describe the way to the first turn, or straight to the destination when there
	 * are no turns.
	 */
	private LocationData							startLocationData;
	private LocationData							destinationLocationData;
	/**
	 * Insertion order is route order. There is no index access, so positions are found by walking
	 * the set, and an element equal to one already held is not added again.
	 */
	private LinkedHashSet<LocationData>				turnLocationList;

	/**
	 * Set only by updateData: the legs of the target turn and every later turn, or zero while the
	 * destination is the target.
	 */
	private float									totalTimeTargetToDest;
	private float									totalDistanceTargetToDest;

	/**
	 * The straight route, derived once in the constructor from time minus timeDiff and distance
	 * minus distanceDiff.
	 */
	private float									directTime;
	private float									directDistance;

	/**
	 * Kept for callers only; the copy constructor shares the same Location reference.
	 */
	private Location								selectedTurnLocation;

	/**
	 * Position of the target in turnLocationList, meaningful only while isTurnLocTargetLoc is
	 * true.
	 */
	private int										indexOfTargetLoc	= 0;
	private boolean									isTurnLocTargetLoc	= false;

	/*************************************************************************************************
	 * CONSTRUCTOR
	 ************************************************************************************************/
	public RouteData(SailData sailData) {

		// Constants.INFINITE_TIME stands for an "infinite" time value
		if (sailData.getTimeDiff() != Constants.INFINITE_TIME) {
			// Converts hours to seconds: a time of 2.5 and a timeDiff of 0.5 give 7200 s. The
			// exact float comparison above holds only when timeDiff carries that same value.
			directTime = (sailData.getTime() - sailData.getTimeDiff()) * 3600;
		} else {
			directTime = Constants.INFINITE_TIME;
		}
		// Subtracts distanceDiff in nautical miles before converting, so 10 and 2 convert 8
		// nautical miles.
		directDistance = CommonUtils.convertNauticalMilesToMeters(sailData.getDistance() - sailData.getDistanceDiff());

		turnLocationList = new LinkedHashSet<LocationData>();

		// Without a turn, the start's leg runs directly to the destination with the direct time
		// and distance, and speed 0 is passed to be recalculated.
		if (sailData.getTurnLocation() == null) {
			startLocationData = new LocationData(sailData.getStartLocation(), LocationTypeEnum.START, 0, directTime,
					directDistance);
			startLocationData.recalculateSpeedToNext();

		} else {
			float speedStartToTurn = CommonUtils.convertSpeedToMetersPerSecond(sailData.getSpeedToTurn());
			// Hours to seconds, so a timeToTurn of 1.5 becomes 5400.
			float timeStartToTurn = sailData.getTimeToTurn() * 3600;
			float distanceStartToTurn = CommonUtils.convertNauticalMilesToMeters(sailData.getDistToTurn());
			startLocationData = new LocationData(sailData.getStartLocation(), LocationTypeEnum.START,
					speedStartToTurn, timeStartToTurn, distanceStartToTurn);

			float speedTurnToDest = CommonUtils.convertSpeedToMetersPerSecond(sailData.getSpeedTurnToDest());
			float timeTurnToDest = sailData.getTimeTurnToDest() * 3600;
			float distanceTurnToDest = CommonUtils.convertNauticalMilesToMeters(sailData.getDistTurnToDest());
			turnLocationList.add(new LocationData(sailData.getTurnLocation(), LocationTypeEnum.TURN, speedTurnToDest,
					timeTurnToDest, distanceTurnToDest));
			// The single turn is the target at index 0, which indexOfTargetLoc already holds.
			isTurnLocTargetLoc = true;
		}

		// The destination has no outgoing leg, so its speed, time and distance are zero.
		destinationLocationData = new LocationData(sailData.getDestLocation(), LocationTypeEnum.DESTINATION, 0, 0, 0);

		// Runs last because setTargetLocation reads the target and turn list, both set above. It
		// also fills the totals through updateData.
		initTargetLocation();
	}

	/*************************************************************************************************
	 * COPY CONSTRUCTOR
	 ************************************************************************************************/
	public RouteData(RouteData routeDataCopy) {
		this.directTime = routeDataCopy.getDirectTime();
		this.directDistance = routeDataCopy.getDirectDistance();
		// Points are copied with LocationData's copy constructor, so edits to the copy leave the
		// source route unchanged.
		this.startLocationData = new LocationData(routeDataCopy.getStartLocationData());
		this.turnLocationList = new LinkedHashSet<LocationData>();

		for (LocationData nextLocationDataCopy : routeDataCopy.getTurnLocationList()) {
			turnLocationList.add(new LocationData(nextLocationDataCopy));
		}

		this.destinationLocationData = new LocationData(routeDataCopy.getDestinationLocationData());
		this.selectedTurnLocation = routeDataCopy.getSelectedTurnLocation();
		this.indexOfTargetLoc = routeDataCopy.indexOfTargetLoc;
		this.isTurnLocTargetLoc = routeDataCopy.isTurnLocTargetLoc;

		// This resets the target to the first turn, or to the destination. The turn at the copied
		// index is marked PASSED first, and the totals, which are not copied, are recomputed.
		initTargetLocation();
	}

	private void initTargetLocation() {

		// The first turn wins when there is one, otherwise the destination.
		if (turnLocationList.isEmpty()) {
			setTargetLocation(this.destinationLocationData);
		} else {
			setTargetLocation(getTurnLocationDataAt(0));
		}

	}

	/*************************************************************************************************
	 * GET / SET
	 ************************************************************************************************/
	public LocationData getStartLocationData() {
		return startLocationData;
	}

	public void setStartLocationData(LocationData startLocationData) {
		this.startLocationData = startLocationData;
	}

	public LocationData getDestinationLocationData() {
		return destinationLocationData;
	}

	public void setDestinationLocationData(LocationData destinationLocationData) {
		this.destinationLocationData = destinationLocationData;
	}

	/*************************************************************************************************
	 * PUBLIC METHODS
	 ************************************************************************************************/

	private int indexOf(LocationData loc) {
		// Compares with LocationData.equals. It returns -1 for the start and the destination,
		// since only turns are in the set.
		Iterator<LocationData> iterator = turnLocationList.iterator();
		int index = 0;
		while (iterator.hasNext()) {
			if (loc.equals(iterator.next())) {
				return index;
			}
			index++;
		}
		return -1;
	}

	private LocationData getTurnLocationDataAt(int index) {
		// Returns null for -1 or any index at or past the set's size.
		int i = 0;
		for (LocationData nextLocData : turnLocationList) {
			if (i == index) {
				return nextLocData;
			}
			i++;
		}
		return null;
	}

	/**
	 * The destination maps to the last turn, or to the start without turns. The first turn maps to
	 * the start. The start itself, or any point not in the set, gives null.
	 */
	public LocationData getPreviousLocation(LocationData loc) {

		LocationData previousLoc = null;

		if (loc.isDestinationLocation()) {

			if (turnLocationList.isEmpty()) {
				previousLoc = startLocationData;
			} else {
				previousLoc = getTurnLocationDataAt(turnLocationList.size() - 1);
			}

		} else {

			int indexOfLoc = indexOf(loc);
			if (indexOfLoc == -1) {
				previousLoc = null;
			} else if (indexOfLoc == 0) {
				previousLoc = startLocationData;
			} else {
				previousLoc = getTurnLocationDataAt(indexOfLoc - 1);
			}

		}

		return previousLoc;
	}

	/**
	 * Returns null when loc is neither the start nor a turn. The start leads to the first turn, and
	 * the last turn (or the start of a route without turns) to the destination.
	 */
	public LocationData getNextLocation(LocationData loc) {
		LocationData nextLoc = null;

		int indexOfLoc = indexOf(loc);
		if (indexOfLoc == -1 && !loc.isStartLocation()) {
			nextLoc = null;
		} else if (indexOfLoc == this.turnLocationList.size() - 1) {
			nextLoc = destinationLocationData;
		} else {
			// For the start, indexOfLoc is -1, so -1 + 1 selects the first turn. With no turns the
			// branch above already matched, since size - 1 is also -1.
			nextLoc = getTurnLocationDataAt(indexOfLoc + 1);
		}

		return nextLoc;
	}

	/**
	 * precedingLocData must be a turn on the route, or the null lookup makes the bearing step
	 * fail. newLoc goes in right after that turn. The ToPreceding values describe the leg from that
	 * turn to newLoc and are stored on the turn. The ToNext values become newLoc's own leg.
	 */
	public void addLocation(LocationData precedingLocData, Location newLoc, float timeToPreceding,
			float distanceToPreceding, float speedToPreceding, float timeToNext, float distanceToNext, float speedToNext) {

		int indexOfLoc = indexOf(precedingLocData);
		LocationData turnLocData = getTurnLocationDataAt(indexOfLoc);

		// The start or the turn before, so the bearing below follows the course into the preceding
		// turn.
		LocationData startLoc = getPreviousLocation(turnLocData);
		float bearingStartToPrecedingLoc = startLoc.getLocation().bearingTo(turnLocData.getLocation());
		float bearingToNewLoc = turnLocData.getLocation().bearingTo(newLoc);
		// Bearings come from Location.bearingTo in degrees. The difference compares the course
		// into the turn with the course out of it toward newLoc.
		float angleStartToPrecedingToNew = CommonUtils.bearingsAbsoluteDifference(bearingStartToPrecedingLoc,
				bearingToNewLoc);

		// a new location almost in line with the current course replaces the preceding turn
		if (angleStartToPrecedingToNew < 5.0F) {
			// In this branch the passed time, distance and speed values are not used, and the turn
			// is moved instead.
			replaceTurnLocation(turnLocData.getLocation(), newLoc);
		} else {
			turnLocData.setSpeedToNext(speedToPreceding);
			turnLocData.setTimeToNext(timeToPreceding);
			turnLocData.setDistToNext(distanceToPreceding);

			LocationData newLocData = new LocationData(newLoc, LocationTypeEnum.TURN, speedToNext, timeToNext,
					distanceToNext);
			// LinkedHashSet has no positional insert, so the set is copied to a list, the new turn
			// is inserted after the preceding one, and the set is refilled in the new order.
			ArrayList<LocationData> turns = new ArrayList<LocationData>(turnLocationList);
			turns.add(indexOfLoc + 1, newLocData);
			turnLocationList.clear();
			turnLocationList.addAll(turns);
			// a target turn after the new one moves one place on
			if (isTurnLocTargetLoc && indexOfTargetLoc > indexOfLoc) {
				indexOfTargetLoc++;
			}

			// The preceding turn's leg changed and a leg was added, so the remaining totals must
			// be recomputed.
			updateData();
		}

	}

	/**
	 * oldLoc must match a turn. That turn moves to newLoc and all later turns are dropped, so its
	 * own leg now ends at the destination. A target among the dropped turns passes to the moved
	 * turn.
	 */
	public void replaceTurnLocation(Location oldLoc, Location newLoc) {

		// Matches turns only, by CommonUtils.compareLocations.
		LocationData oldLocData = findLocationDataByLocation(oldLoc);

		int indexOfLoc = indexOf(oldLocData);
		ArrayList<LocationData> turnLocDataToRemove = new ArrayList<LocationData>();
		// Later turns are collected first and removed together. Removing them one by one would
		// shrink the set and shift the positions the loop walks.
		for (int i = indexOfLoc + 1; i < turnLocationList.size(); i++) {
			LocationData turnLocDataNext = getTurnLocationDataAt(i);
			turnLocDataToRemove.add(turnLocDataNext);
		}
		turnLocationList.removeAll(turnLocDataToRemove);
		// After the removal indexOfTargetLoc would point past the set's end, so the kept turn
		// becomes the target.
		if (isTurnLocTargetLoc && indexOfTargetLoc > indexOfLoc) {
			setTargetLocation(oldLocData);
		}

		// Looked up before the position changes, while the turn still sits at the same place in
		// the set.
		LocationData prevLocData = getPreviousLocation(oldLocData);

		oldLocData.setLocation(newLoc);
		// The leg into the moved turn gets the straight-line distance in meters from
		// Location.distanceTo, and its time is then derived again.
		prevLocData.setDistToNext(prevLocData.getLocation().distanceTo(newLoc));
		prevLocData.recalculateTimeToNext();

		updateData();

	}

	/**
	 * Gives startData's leg the straight-line distance to its next point, and zero speed and time.
	 * That next point is the destination only when the route has no turns.
	 */
	public void recalculateDataOnNoTurn(LocationData startData) {

		LocationData destLocData = getNextLocation(startData);

		startData.setDistToNext(startData.getLocation().distanceTo(destLocData.getLocation()));
		startData.setSpeedToNext(0);
		startData.setTimeToNext(0);

		updateData();
	}

	public LocationData getTargetLocation() {
		// Returns null when indexOfTargetLoc is past the end of the set.
		return this.isTurnLocTargetLoc ? getTurnLocationDataAt(indexOfTargetLoc)
				: this.destinationLocationData;
	}

	public void setTargetLocation(LocationData newTargetLocation) {
		LocationData oldTargetLocation = getTargetLocation();
		// Null occurs when indexOfTargetLoc points past the set, as in replaceTurnLocation after
		// later turns are dropped.
		if (oldTargetLocation != null) {
			setPassedLocation(oldTargetLocation);
		}

		// Set after the old target is marked PASSED, so passing the current target again leaves it
		// TARGET.
		newTargetLocation.setLocationStatus(LocationStateEnum.TARGET);
		switch (newTargetLocation.getLocationType()) {
		case TURN:
			// A turn missing from the set gives -1, and getTargetLocation then returns null.
			indexOfTargetLoc = indexOf(newTargetLocation);
			this.isTurnLocTargetLoc = true;
			break;
		case DESTINATION:
			this.isTurnLocTargetLoc = false;
			break;
		// A START point gets TARGET status, but the index and flag keep their old values.
		default:
			break;
		}

		updateData();
	}

	public void setPassedLocation(LocationData passedLocation) {
		passedLocation.setLocationStatus(LocationStateEnum.PASSED);
	}

	/**
	 * Moves the target one point along the route and returns the new one. It returns null and
	 * changes nothing while the destination is the target.
	 */
	public LocationData getNextTargetLocation() {
		LocationData nextTargetLocation = null;
		LocationData currentTargetLocData = getTargetLocation();
		if (currentTargetLocData != null && !currentTargetLocData.isDestinationLocation()) {
			nextTargetLocation = getNextLocation(currentTargetLocData);
			setPassedLocation(currentTargetLocData);
			setTargetLocation(nextTargetLocation);
		}
		return nextTargetLocation;
	}

	/**
	 * Example: turns with legs of 600 and 900 s give 1500 while the first turn is the target, 900
	 * for the second, and 0 for the destination.
	 */
	private void updateData() {

		this.totalTimeTargetToDest = 0;
		this.totalDistanceTargetToDest = 0;

		LocationData targetLocData = getTargetLocation();
		if (!targetLocData.isDestinationLocation()) {

			int indexOfLoc = indexOf(targetLocData);

			for (int i = indexOfLoc; i < this.turnLocationList.size(); i++) {
				LocationData nextLocData = getTurnLocationDataAt(i);
				this.totalTimeTargetToDest += nextLocData.getTimeToNext();
				this.totalDistanceTargetToDest += nextLocData.getDistToNext();
			}

		}
	}

	/**
	 * Only turns are searched, so the start or destination position yields null.
	 */
	public LocationData findLocationDataByLocation(Location location) {
		for (LocationData nextLocData : turnLocationList) {
			if (CommonUtils.compareLocations(nextLocData.getLocation(), location)) {
				return nextLocData;
			}
		}

		return null;
	}

	public float getDirectTime() {
		return directTime;
	}

	public void setDirectTime(float directTime) {
		this.directTime = directTime;
	}

	public float getDirectDistance() {
		return directDistance;
	}

	public void setDirectDistance(float directDistance) {
		this.directDistance = directDistance;
	}

	/**
	 * Sums the start's leg and each turn's leg; the destination adds nothing. Example: legs of
	 * 1200, 600 and 900 s give 2700.
	 */
	public float getTotalTime() {
		float totalTime = startLocationData.getTimeToNext();
		for (LocationData nextLocData : turnLocationList) {
			totalTime += nextLocData.getTimeToNext();

		}
		return totalTime;
	}

	public float getTotalDistance() {
		float totalDistance = startLocationData.getDistToNext();
		for (LocationData nextLocData : turnLocationList) {
			totalDistance += nextLocData.getDistToNext();
		}
		return totalDistance;
	}

	public float getTotalTimeTargetToDest() {
		return totalTimeTargetToDest;
	}

	public float getTotalDistanceTargetToDest() {
		return totalDistanceTargetToDest;
	}

	/**
	 * Returns the live set, so changes made through it skip updateData and the target index.
	 */
	public Set<LocationData> getTurnLocationList() {
		return turnLocationList;
	}

	public Location getSelectedTurnLocation() {
		return selectedTurnLocation;
	}

	public void setSelectedTurnLocation(Location selectedTurnLocation) {
		this.selectedTurnLocation = selectedTurnLocation;
	}

	public boolean isTurnLocTargetLoc() {
		return isTurnLocTargetLoc;
	}

	/**
	 * Changes only the flag; indexOfTargetLoc and the totals keep their old values.
	 */
	public void setTurnLocTargetLoc(boolean isTurnLocTargetLoc) {
		this.isTurnLocTargetLoc = isTurnLocTargetLoc;
	}

	/**
	 * A deep copy whose target is reset as the copy constructor does.
	 */
	public RouteData cloneMe() {
		return new RouteData(this);
	}
}
