/*
 * Role of a point in a route: its start, a turning point, or its destination.
 */
package sk.elradex.nawi.trial.data;

public enum LocationTypeEnum {

	START,
	TURN,
	DESTINATION;
	
}
