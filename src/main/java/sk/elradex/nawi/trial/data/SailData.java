/*
 * Holds the inputs RouteData reads to build a route: overall time and distance with their
 * differences, leg values for one optional turn, and the start, turn and destination locations.
 * The constructor stores every argument as given, and each setter replaces one field. RouteData
 * treats times as hours, multiplying by 3600, and converts distances from nautical miles and
 * speeds with convertSpeedToMetersPerSecond.
 */
package sk.elradex.nawi.trial.data;

import android.location.Location;

public class SailData {

	private int			alpha;
	/**
	 * Hours; RouteData turns time minus timeDiff into seconds for the direct route.
	 */
	private float		time;
	/**
	 * Constants.INFINITE_TIME marks an infinite time difference and must be stored as exactly that
	 * float value.
	 */
	private float		timeDiff;
	/**
	 * Nautical miles; RouteData converts distance minus distanceDiff to meters.
	 */
	private float		distance;
	private float		distanceDiff;

	/**
	 * Leg values for the single turn, read by RouteData only when turnLocation is not null.
	 */
	private float		speedToTurn;
	private float		speedTurnToDest;
	private float		timeToTurn;
	private float		timeTurnToDest;
	private float		distToTurn;
	private float		distTurnToDest;

	private Location	startLocation;
	/**
	 * Null means a route with no turn, so the start gets a direct leg to the destination.
	 */
	private Location	turnLocation;
	private Location	destLocation;

	/**
	 * Locations are stored by reference, not copied.
	 */
	public SailData(int alpha, float time, float timeDiff, float distance, float distanceDiff, float speedToTurn,
			float speedTurnToDest, float timeToTurn, float timeTurnToDest, float distToTurn, float distTurnToDest,
			Location startLocation, Location turnLocation, Location destLocation) {

		this.alpha = alpha;

		this.time = time;
		this.timeDiff = timeDiff;
		this.distance = distance;
		this.distanceDiff = distanceDiff;

		this.speedToTurn = speedToTurn;
		this.speedTurnToDest = speedTurnToDest;
		this.timeToTurn = timeToTurn;
		this.timeTurnToDest = timeTurnToDest;
		this.distToTurn = distToTurn;
		this.distTurnToDest = distTurnToDest;

		this.startLocation = startLocation;
		this.turnLocation = turnLocation;
		this.destLocation = destLocation;
	}

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	public float getTime() {
		return time;
	}

	public void setTime(float time) {
		this.time = time;
	}

	public float getTimeDiff() {
		return timeDiff;
	}

	public void setTimeDiff(float timeDiff) {
		this.timeDiff = timeDiff;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public float getDistanceDiff() {
		return distanceDiff;
	}

	public void setDistanceDiff(float distanceDiff) {
		this.distanceDiff = distanceDiff;
	}

	public float getSpeedToTurn() {
		return speedToTurn;
	}

	public void setSpeedToTurn(float speedToTurn) {
		this.speedToTurn = speedToTurn;
	}

	public float getSpeedTurnToDest() {
		return speedTurnToDest;
	}

	public void setSpeedTurnToDest(float speedTurnToDest) {
		this.speedTurnToDest = speedTurnToDest;
	}

	public float getTimeToTurn() {
		return timeToTurn;
	}

	public void setTimeToTurn(float timeToTurn) {
		this.timeToTurn = timeToTurn;
	}

	public float getTimeTurnToDest() {
		return timeTurnToDest;
	}

	public void setTimeTurnToDest(float timeTurnToDest) {
		this.timeTurnToDest = timeTurnToDest;
	}

	public float getDistToTurn() {
		return distToTurn;
	}

	public void setDistToTurn(float distToTurn) {
		this.distToTurn = distToTurn;
	}

	public float getDistTurnToDest() {
		return distTurnToDest;
	}

	public void setDistTurnToDest(float distTurnToDest) {
		this.distTurnToDest = distTurnToDest;
	}

	public Location getStartLocation() {
		return startLocation;
	}

	public void setStartLocation(Location startLocation) {
		this.startLocation = startLocation;
	}

	public Location getTurnLocation() {
		return turnLocation;
	}

	public void setTurnLocation(Location turnLocation) {
		this.turnLocation = turnLocation;
	}

	public Location getDestLocation() {
		return destLocation;
	}

	public void setDestLocation(Location destLocation) {
		this.destLocation = destLocation;
	}

}
