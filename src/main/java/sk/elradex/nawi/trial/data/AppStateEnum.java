package sk.elradex.nawi.trial.data;

/**
 * Calculations states
 *
 */
public enum AppStateEnum {

	ROUTE_EDIT_RECALC,	// calculation of location pin changes
	WIND_PARAMS_RECALC,	// calculation after wind angle/speed changes
 	/**
 	 * This is the only state that waits for the user; the others are calculations.
 	 */
 	NEW_TURN_EDIT,	// waiting for turn point placement on map
 	NEW_TURN_RECALC;	// calculation of new turning point location

}
