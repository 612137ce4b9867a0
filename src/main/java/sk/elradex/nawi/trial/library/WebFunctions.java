/*
 * Fetches map catalogues and licence state from a remote service through JSONParser, sending a
 * "tag" parameter that selects the server action and, for licence queries, a device uuid. Map and
 * country listings read arrays of JSON objects from the maps endpoint. Registration, validation,
 * version and trial-time queries read a single object from the validate endpoint. findMaps also
 * rewrites a local file of map border coordinates as a side effect. JSONExceptions are caught
 * inside each method and turned into an empty or partial collection, false, null or 0, as noted at
 * each return.
 */
package sk.elradex.nawi.trial.library;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.data.MapData;
import sk.elradex.nawi.trial.data.Version;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.utils.StoreUtils;

public class WebFunctions {

    public static String MAPS_DOWNLOAD_URL = "http://www.nawi-maps.example/android/nawi/download.php";
    private static String MAPS_URL = "http://www.nawi-maps.example/android/nawi/maps.php";
    public static String MAP_FILES_DIR_URL = "http://www.nawi-maps.example/android/nawi/maps/";

    private static String VALIDATE_URL = "http://www.nawi-maps.example/android/nawi/validate.php";
    /**
     * Values sent as the "tag" request parameter; the same endpoint serves several actions, and
     * this value picks one.
     */
    private static String maps_tag = "maps";
    private static String countries_tag = "countries";
    private static String validate_tag = "validate";
    private static String register_tag = "register";
    private static String is_registered_tag = "is_registered";
    private static String version_tag = "version";
    private static String trial_time_tag = "trial_time";

    // ORDER VALUES
    public static final String KEY_ORDER_NR = "orderNr";
    public static final String KEY_ORDER_ITEM_NR = "orderItemNr";

    /**
     * Created once per instance and reused for every request this object makes.
     */
    private JSONParser jsonParser;

    public WebFunctions(){
        jsonParser = new JSONParser();
    }

    /**
     * Returns country names in the order the server lists them; the LinkedHashSet keeps that order
     * and collapses repeated names into one entry.
     */
    public Set<String> findCountries(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", countries_tag));

        Set<String> result = new LinkedHashSet<String>();
        // A null array means no usable response, and the method then returns an empty set.
        ArrayList<JSONObject> jsonArray = jsonParser.getJSONArrayFromUrl(MAPS_URL, params);
        try {
    		if (jsonArray!=null) {
			    for(JSONObject jObject : jsonArray) {
			    	// getString throws JSONException when "name" is absent, which ends the whole
			    	// loop; names added before that record are still returned.
			    	if(jObject.getString("name")!=null) result.add(jObject.getString("name"));
			    }
    		}
        } catch (JSONException e) {
            e.printStackTrace();
        }
		return result;
    }
    
    /**
     * Builds a flat MapData list with an empty country string and the last flag fixed to false,
     * reading the local map names once for the whole response.
     */
    public ArrayList<MapData> findMapsOld(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", maps_tag));
        ArrayList<MapData> result = new ArrayList<MapData>();
    	ArrayList<JSONObject> jsonArray = jsonParser.getJSONArrayFromUrl(MAPS_URL, params);

        if (jsonArray!=null) {
        	ArrayList<String> mapNames = CommonFunctions.getMapNamesAL();
        	String defaultMapFileName = CommonFunctions.getDefaultMapFileName();
        	MapData mapData;        	
        	try {
		        for(JSONObject jObject : jsonArray) {
		        	if(jObject.getString("name")!=null){
		        		// Both flags come from the record's name: membership in
		        		// CommonFunctions.getMapNamesAL(), and equality with the default map file
		        		// name.
		        		mapData = new MapData(jObject.getString("name"), "", jObject.getInt("size"), mapNames.contains(jObject.getString("name")), jObject.getString("name").equals(defaultMapFileName), false);
		        		result.add(mapData);
		        	}
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
        }

        return result;
    }

    /**
     * Groups maps by their "country" field into a LinkedHashMap, so countries appear in the order
     * first seen and each country's maps keep server order.
     */
    public Map<String,Set<MapData>> findMaps(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", maps_tag));
        Map<String,Set<MapData>> result = new LinkedHashMap<String,Set<MapData>>();
        ArrayList<JSONObject> jsonArray = jsonParser.getJSONArrayFromUrl(MAPS_URL, params);

        if (jsonArray!=null) {
        	String defaultMapFileName = CommonFunctions.getDefaultMapFileName();
        	MapData mapData;      
        	// Accumulates one delimited row per map for the borders file written after the loop.
        	String mapCoordinates = "";
        	final String COLUMN_DELIMITER = ";";
        	final String ROW_DELIMITER = "|";
        	Set<MapData> mapList;
        	try {
		        for(JSONObject jObject : jsonArray) {
		        	String name = jObject.getString("name");
		        	if(name!=null){
		                String countryName = jObject.getString("country");
		                // The set is registered under its country before the record's other fields
		                // are read, so a later parse failure can leave an empty set for that
		                // country.
		                if (result.containsKey(countryName)) {
		                    mapList = result.get(countryName);
		                } else {
			        		mapList = new LinkedHashSet<MapData>();
			        		result.put(countryName, mapList);
		                }
		                // Local map names are fetched per record and per country, so the same
		                // country is queried again for each of its maps.
		                ArrayList<String> mapNames = CommonFunctions.getMapNamesAL(countryName);

		        		// The installed check is passed twice, as the fourth and sixth arguments;
		        		// the default check compares the bare name with the default map file name.
		        		mapData = new MapData(name, countryName, jObject.getInt("size"), mapNames.contains(name), name.equals(defaultMapFileName), mapNames.contains(name));

		        		// Each row is country;name;lb_lat;lb_lng;rt_lat;rt_lng;| so two maps give
		        		// "A;m1;1;2;3;4;|B;m2;5;6;7;8;|", and each row ends with both delimiters.
		        		mapCoordinates += jObject.getString("country")+COLUMN_DELIMITER+
		                                  jObject.getString("name")+COLUMN_DELIMITER+
		                                  jObject.getString("lb_lat")+COLUMN_DELIMITER+
		                                  jObject.getString("lb_lng")+COLUMN_DELIMITER+
		                                  jObject.getString("rt_lat")+COLUMN_DELIMITER+
		                                  jObject.getString("rt_lng")+COLUMN_DELIMITER+ROW_DELIMITER;

		        		mapList.add(mapData);
		        	}
	            }

		        // Runs only after every record parsed without an exception, so a failure part way
		        // leaves the previous borders file untouched; the delete-then-write order replaces
		        // the file's contents rather than adding to them.
		        StoreUtils.deleteFile(Globals.getInstance().getApplicationContext(),Globals.getInstance().getApplicationContext().getResources().getString(R.string.map_borders_coordinates_file));
		        StoreUtils.writeToFile(Globals.getInstance().getApplicationContext(),Globals.getInstance().getApplicationContext().getResources().getString(R.string.map_borders_coordinates_file), mapCoordinates);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
        }

        return result;
    }
 
    /**
     * Returns true only when the response has "success" equal to 1; a missing response, a missing
     * or non-integer field, or any other value all yield false.
     */
    public boolean isRegistered(String uuid){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", is_registered_tag));
        params.add(new BasicNameValuePair("uuid", uuid));
        JSONObject jObject = jsonParser.getJSONFromUrl(VALIDATE_URL, params);

        if (jObject!=null) {
	        try {
	            int jsonGetInt = jObject.getInt("success");
	            if(jsonGetInt == 1){
	                return true;
	            } else {
	                return false;
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
        }
        return false;
    }

    /**
     * Tri-state result: true or false mirrors "success" being 1 or not, while null means no
     * response or no readable "success" field, which callers can tell apart from false.
     */
    public Boolean validate(String uuid){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", validate_tag));
        params.add(new BasicNameValuePair("uuid", uuid));
        JSONObject jObject = jsonParser.getJSONFromUrl(VALIDATE_URL, params);
        
        if (jObject!=null) {
	        try {
	            int jsonGetInt = jObject.getInt("success");
	            if(jsonGetInt == 1){
	                return true;
	            } else {
	                return false;
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
        }

        return null;
    }

    /**
     * Same response handling as validate, including the null result, but sends the register tag.
     */
    public Boolean register(String uuid){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", register_tag));
        params.add(new BasicNameValuePair("uuid", uuid));
        JSONObject jObject = jsonParser.getJSONFromUrl(VALIDATE_URL, params);
        
        if (jObject!=null) {
	        try {
	            int jsonGetInt = jObject.getInt("success");
	            if(jsonGetInt == 1){
	                return true;
	            } else {
	                return false;
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
        } 

        return null;
    }

    /**
     * Asks for the current version number and the update delay; the delay arrives in seconds in
     * "time_to_update" and is converted to days.
     */
    public Version findVersion() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", version_tag));

        JSONObject jObject = jsonParser.getJSONFromUrl(VALIDATE_URL, params);
        Version version = null;
        
        if (jObject!=null) {
	        try {
	        	// Any JSONException here is swallowed silently, leaving version null, so a missing
	        	// field gives the same result as no response.
	        	int timeToUpdateInDays = CommonFunctions.secondsToDays(jObject.getLong("time_to_update"));
	        	version = new Version(jObject.getInt("version"),timeToUpdateInDays);
	        } catch (JSONException e) {
	        }
        }
        
        
        return version;
    }

    /**
     * Returns the "time_from_register" value unchanged, as a long.
     */
    public long findTrialDurationTime(String uuid){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("tag", trial_time_tag));
        params.add(new BasicNameValuePair("uuid", uuid));
        JSONObject jObject = jsonParser.getJSONFromUrl(VALIDATE_URL, params);

        if (jObject!=null) {
	        try {
	            return jObject.getLong("time_from_register");
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
        }

        // 0 is returned for no response and for a missing field, so a failure cannot be told apart
        // from a real zero.
        return 0L;
    }
}
