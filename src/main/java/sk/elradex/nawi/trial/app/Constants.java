package sk.elradex.nawi.trial.app;

/**
 * Result codes are grouped by hundreds per feature: 100 preferences, 200s editing, 300s map
 * selection, 400s wind and leeway, 500 to 700 single actions. The two tab types use 2011 and 2021,
 * outside those ranges. Default files are built from directory, name and extension constants, for
 * example Cruiser, 50' and .txt for the polar diagram, or /World, World and .mbtiles for the map.
 * INFINITE_TIME is a float marker value, not a real duration.
 */
public class Constants {

	/**
	 * Id value for combination diagram edit parameters -> boat -> map
	 */
	public static final int EDIT_DONE = 200;

	/*
	 * Value for start location tab
	 */
	public static final int EDIT_TYPE_START = 2011;
	/*
	 * Value for destination location tab
	 */
	public static final int EDIT_TYPE_DEST = 2021;
	/*
	 * result ID for start location on map
	 */
	public static final int EDIT_MAP_START = 201;

	/*
	 * result ID for destination location on map
	 */
	public static final int EDIT_MAP_DEST = 202;

	/*
	 * result ID for route
	 */
	public static final int EDIT_MAP_ROUTE = 203;
	/**
	 * result ID for done preference tab
	 */
	public static final int PREFS_DONE = 100;

	/**
	 * result ID for recalculate navigation
	 */
	public static final int RECALC_ROUTE = 500;

	/**
	 * result ID for map selected
	 */
	public static final int MAP_SELECTED = 600;

	/**
	 * result ID for track selected
	 */
	public static final int TRACK_SELECTED = 700;

	/**
	 * result ID for leeway set
	 */
	public static final int LEEWAY_SET_DONE = 403;

	/**
	 * result ID for wind direction set
	 */
	public static final int WIND_DIR_SET_DONE = 401;

	/**
	 * result ID for wind speed set
	 */
	public static final int WIND_SPEED_SET_DONE = 402;

	/**
	 * result ID for maps selection done
	 */
	public static final int MAPS_DONE = 300;

	/**
	 * result ID for maps selection
	 */
	public static final int MAPS_SET = 301;

	/**
	 * result ID for maps selection cancel
	 */
	public static final int MAPS_CANCEL = 302;
	/**
	 * Default Diagram speed;
	 */
	public static final int DEFAULT_SPEED = 3;

	/**
	 * Infinite time.
	 */
	public static final float INFINITE_TIME = 1000000;
	/**
	 * Url for intent service
	 */
	public static final String INTENT_EXTRA_URL = "url";
	/**
	 * State for intent service
	 */
	public static final String INTENT_EXTRA_STATE = "state";
	/**
	 * Result for intent service response
	 */
	public static final String INTENT_EXTRA_RESULT = "result";

	/**
	 * Default directory of polar boat diagram files
	 */
	public static final String PREF_SYSTEM_DIAGRAM_FILE_PATH = "Cruiser";
	/**
	 * Default polar boat diagram file name
	 */
	public static final String PREF_SYSTEM_DIAGRAM_FILE_NAME = "50'";
	/**
	 * Extension of stored polar boat diagram file
	 */
	public static final String PREF_SYSTEM_DIAGRAM_FILE_EXT = ".txt";
	/**
	 * Boat external directory
	 */
	public static final String PREF_SYSTEM_BOAT_EXTERNA_DIR_PATH = "/Nawi/Boats";

	/**
	 * Mbtiles external directory
	 */
	public static final String PREF_SYSTEM_MAP_EXTERNA_DIR_PATH = "/Nawi/Maps";

	/**
	 * Tracks external directory
	 */
	public static final String PREF_SYSTEM_TRACK_EXTERNA_DIR_PATH = "/Nawi/Tracks";

	/**
	 * Mbtiles file path
	 */
	public static final String PREF_SYSTEM_MAP_FILE_PATH = "/World";

	/**
	 * Mbtiles file name
	 */
	public static final String PREF_SYSTEM_MAP_FILE_NAME = "World";

	/**
	 * Mbtiles file extension
	 */
	public static final String PREF_SYSTEM_MAP_FILE_EXT = ".mbtiles";

	/**
	 * Track file path
	 */
	public static final String PREF_SYSTEM_TRACK_FILE_PATH = "Sails";

	/**
	 * Track file extension
	 */
	public static final String PREF_SYSTEM_TRACK_FILE_EXT = ".gpx";

}
