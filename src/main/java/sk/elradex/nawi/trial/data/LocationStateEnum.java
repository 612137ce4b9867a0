package sk.elradex.nawi.trial.data;

/**
 * Location status during the run
 *
 */
public enum LocationStateEnum {

	QUEUED,
	/**
	 * The shorter LocationData constructor starts every location as QUEUED.
	 */
	TARGET,	// location the user is currently heading to
	PASSED;
	
}
