/*
 * Lists orientation sources: sensor alone, GPS alone, or both combined.
 */
package sk.elradex.nawi.trial.views;

public enum OrientationTypeEnum {
	SENSOR,
	GPS,
	GPS_AND_SENSOR
}
