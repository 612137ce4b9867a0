/*
 * Integer codes naming events for location and orientation changes, route target recalculation and
 * arrival, GPS use and stability, logging, alarms, and GPX import and export, so events can be
 * passed as a plain int. Each value is distinct; the codes run from 0 to 20 with none for 17.
 */
package sk.elradex.nawi.trial.utils;

public class Event {

	public static final int LOCATION_CHANGED = 0;
	public static final int ORIENTATION_CHANGED = 1;
	public static final int MOTION_ACTION_MOVE = 2;
	public static final int TURN_LOCATION_PASSED = 3;
	public static final int DIRECT_TO_DESTINATION = 4;
	public static final int RECALC_TO_NEXT_TARGET = 5;
	public static final int RECALC_TO_NEW_TARGET = 6;
	public static final int ARRIVED_TO_DESTINATION = 7;
	public static final int LOCATION_DATA_CHANGED = 8;
	public static final int LOG = 9;
	public static final int APPROACHING_TARGET = 10;
	public static final int APPROACHING_DESTINATION = 11;
	public static final int ORIENTATION_LIMIT_EXCEEDED = 12;
	public static final int START_USE_GPS = 13;
	public static final int STOP_USE_GPS = 14;
	public static final int GPS_STABLE = 15;
	public static final int GPS_NOT_STABLE = 16;
	public static final int FIXED_POSITION_ALARM = 18;
	public static final int GPX_IMPORTED = 19;
	public static final int GPX_EXPORT_DIALOG_CLOSED = 20;	
}
