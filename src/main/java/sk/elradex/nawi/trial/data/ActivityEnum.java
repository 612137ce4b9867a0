package sk.elradex.nawi.trial.data;

/**
 * Activity screens
 *
 */
public enum ActivityEnum {

	/**
	 * Names the activity screens; each constant comments its own screen.
	 */
	ROUTE_MAP,	// map with route, destination and turning point pin icons
	INTRO;	// intro screen
	
}
