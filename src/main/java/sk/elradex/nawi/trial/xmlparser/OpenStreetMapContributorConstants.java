package sk.elradex.nawi.trial.xmlparser;

public interface OpenStreetMapContributorConstants {

	//set length to value you want, default set up to 100 waypoints and 300 meter diagonal when contribution is enabled
	public static final int 		MINGEOPOINTS_FOR_OSM_CONTRIBUTION = 100;
	public static final int 		MINDIAGONALMETERS_FOR_OSM_CONTRIBUTION = 300;	
	
	/* Temporarily set this value before publish!! */
	public static final String 	OSM_PASSWORD = "PUT_YOUR_PASSWORD_HERE";
	public static final String 	OSM_CREATOR_INFO = "NaWi - http://www.navapp.example - Navigate By Wind";
	/**
	 * Sentinel for unset int values; no waypoint count or meter length can equal this negative
	 * extreme.
	 */
	public static final int		NOT_SET = Integer.MIN_VALUE;
	
}
