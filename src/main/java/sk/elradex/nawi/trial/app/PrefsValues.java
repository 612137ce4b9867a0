/*
 * Wraps the app's default SharedPreferences in typed getters and setters for settings, navigation
 * points, sailing values and file selections. Numeric settings kept as text are parsed on each
 * read, while each coordinate pair is stored as two decimal strings and rebuilt into a Location,
 * or into a GeoPoint through the matching Location getter. Setters commit at once, and several of
 * them reset dependent keys by calling other setters first, such as temp paths, speeds to turn or
 * destination, or the target location. Some setters also report the new value through
 * NawiApplication.trackEvent.
 */
package sk.elradex.nawi.trial.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.preference.PreferenceManager;

import org.osmdroid.util.GeoPoint;

import sk.elradex.nawi.trial.utils.CommonUtils;

/**
 * Holds no cached values: each getter reads the preferences at call time, so a change by any
 * writer to the same default preferences shows up on the next call.
 */
public class PrefsValues {

    /**
     * Assigned once in the constructor and shared by every accessor; getPrefs hands out this same
     * instance.
     */
    private SharedPreferences mPrefs = null;
    /**
     * Kept for useMetricUnits, which reads its fallback from a string resource.
     */
    private final Context mContext;

    /**
     * Reads and writes the context's default preferences, the same store that PreferenceManager's
     * preference screens use.
     */
    public PrefsValues(Context context ) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Edits made through the returned object land in the same store these accessors read, so they
     * are seen by the next getter call.
     */
    public SharedPreferences getPrefs() {
        return mPrefs;
    }

    /**
     * The interval is kept as a string, so it is parsed on each call. A missing key gives 10, and
     * stored text that is not a whole number makes parseInt throw NumberFormatException, which is
     * not caught here.
     */
    public int getGpsTrackInterval() {
        String intervalText = mPrefs.getString("pref_gps_track_interval", "10");
        return Integer.parseInt(intervalText);
    }

    public boolean isIntroDismissed() {
        return mPrefs.getBoolean("dismiss_intro", false);
    }

    /**
     * Returns the result of commit, which is true only when the value reached persistent storage;
     * the other boolean setters return the same way.
     */
    public boolean setIntroDismissed(boolean value) {
        return mPrefs.edit().putBoolean("dismiss_intro", value).commit();
    }

    /**
     * Same string-to-int pattern as getGpsTrackInterval, with 500 as the missing-key default; the
     * debug getters that follow differ only in key and default.
     */
    public int getDebugGpsRefreshRate() {
        String intervalText = mPrefs.getString("pref_debug_gps_refresh_rate", "500");
        return Integer.parseInt(intervalText);
    }

    public int getDebugGpsCalcRate() {
        String intervalText = mPrefs.getString("pref_debug_gps_calc_rate", "100");
        return Integer.parseInt(intervalText);
    }

    public int getDebugGpsValuesCache() {
        String intervalText = mPrefs.getString("pref_debug_gps_values_cache", "10");
        return Integer.parseInt(intervalText);
    }

    public int getDebugMagnetValuesCache() {
        String intervalText = mPrefs.getString("pref_debug_magnet_values_cache", "11");
        return Integer.parseInt(intervalText);
    }

    public int getDebugGpsRecalcRouteCache() {
        String intervalText = mPrefs.getString("pref_debug_gps_recalc_route_cache", "15");
        return Integer.parseInt(intervalText);
    }

    public int getDebugGpsRecalcBearingLimit() {
        String intervalText = mPrefs.getString("pref_debug_gps_recalc_bearing_limit", "40");
        return Integer.parseInt(intervalText);
    }

    /**
     * Boolean flags are stored natively, so no parsing is needed and only a missing key falls back
     * to the given default, true here.
     */
    public boolean isDebugGpsRecalcRoute() {
        return mPrefs.getBoolean("pref_debug_gps_recalc_route", true);
    }

    public boolean isDebugUseAverageOrientation() {
        return mPrefs.getBoolean("pref_debug_use_average_orientation", true);
    }

    public boolean isShowTrueNorth() {
        return mPrefs.getBoolean("pref_debug_show_true_north", true);
    }

    /**
     * Unlike the debug flags above it, this one defaults to false.
     */
    public boolean useOrientationSensor() {
        return mPrefs.getBoolean("pref_debug_use_orientation_sensor", false);
    }

    public boolean isPlayTurnSound() {
        return mPrefs.getBoolean("play_turn_sound", false);
    }

    public boolean setPlayTurnSound(boolean value) {
        return mPrefs.edit().putBoolean("play_turn_sound", value).commit();
    }

    public boolean isPlaySound() {
        return mPrefs.getBoolean("play_sound", true);
    }

    public boolean setPlaySound(boolean value) {
        return mPrefs.edit().putBoolean("play_sound", value).commit();
    }

    public boolean isPortraitScreenOrientation() {
        return mPrefs.getBoolean("portrait_screen_orientation", true);
    }

    public boolean isShowTutorialMessages() {
        return mPrefs.getBoolean("show_tutorial_messages", true);
    }

    public boolean isScreenSaver() {
        return mPrefs.getBoolean("screen_saver", false);
    }

    /**
     * Reads true until setFirstRun(false) has been committed, since the key is absent until
     * something writes it.
     */
    public boolean isFirstRun() {
        return mPrefs.getBoolean("first_run", true);
    }

    public boolean setFirstRun(boolean value) {
        return mPrefs.edit().putBoolean("first_run", value).commit();
    }

    public boolean isLegalDisclaimerAccepted() {
        return mPrefs.getBoolean("legal_accepted", false);
    }
    public boolean setLegalDisclaimerAccepted(boolean value) {
        return mPrefs.edit().putBoolean("legal_accepted", value).commit();
    }

    /**
     * These check flags default to false and are written back through their boolean setters, which
     * report commit success.
     */
    public boolean isCheckLocationServices() {
        return mPrefs.getBoolean("check_location_services", false);
    }

    public boolean setCheckLocationServices(boolean value) {
        return mPrefs.edit().putBoolean("check_location_services", value).commit();
    }

    public boolean isCheckMapBasedOnLocation() {
        return mPrefs.getBoolean("check_map_based_on_location", false);
    }

    public boolean setCheckMapBasedOnLocation(boolean value) {
        return mPrefs.edit().putBoolean("check_map_based_on_location", value).commit();
    }

    public boolean isPlaySignalLostSound() {
        return mPrefs.getBoolean("play_signal_lost_sound", false);
    }

    public boolean setPlaySignalLostSound(boolean value) {
        return mPrefs.edit().putBoolean("play_signal_lost_sound", value).commit();
    }

    /**
     * Parsed with Float.parseFloat, so text such as 0.2 or 1e-1 is accepted; a missing key gives
     * 0.2f.
     */
    public float getWarningDistance() {
        String distanceText = mPrefs.getString("pref_warning_distance", "0.2");
        return Float.parseFloat(distanceText);
    }

    /**
     * The commit result is not returned, so callers cannot tell whether the write reached storage.
     */
    public void setWarningDistance(float value) {
        Editor edit = mPrefs.edit();
        // stored as text, as getWarningDistance reads it
        edit.putString("pref_warning_distance", Float.toString(value));
        edit.commit();
    }

    /**
     * Stored as text by setAlarmWarningDistance and parsed as an int, with 50 as the missing-key
     * default.
     */
    public int getAlarmWarningDistance() {
        String distanceText = mPrefs.getString("pref_alarm_warning_distance", "50");
        return Integer.parseInt(distanceText);
    }

    /**
     * Long.valueOf runs before the editor is opened, so a value that is not a whole number throws
     * NumberFormatException and nothing is stored. For example "75" is reported as 75 and then
     * stored as the string "75".
     */
    public void setAlarmWarningDistance(String value) {
        NawiApplication.getInstance().trackEvent("Prefs", "Set value", "Alarm warning distance", Long.valueOf(value));
        Editor edit = mPrefs.edit();
        edit.putString("pref_alarm_warning_distance", value);
        edit.commit();
    }

    /**
     * String-backed like the other numeric settings, with 10 as the default.
     */
    public int getGpsAccuracy(){
        String value = mPrefs.getString("pref_gps_accuracy", "10");
        return Integer.parseInt(value);
    }

    public boolean isEcoMode() {
        return mPrefs.getBoolean("eco_mode", false);
    }

    public boolean setEcoMode(boolean value) {
        return mPrefs.edit().putBoolean("eco_mode", value).commit();
    }

    public boolean isTrueWindType() {
        return mPrefs.getBoolean("true_wind_type", true);
    }

    /**
     * The event reports the flag as 1 for true and 0 for false, before the write is committed.
     */
    public boolean setTrueWindType(boolean value) {
        NawiApplication.getInstance().trackEvent("Prefs", "Set value", "TrueWindType", value ? 1 : 0);
        return mPrefs.edit().putBoolean("true_wind_type", value).commit();
    }

    /**
     * Both coordinates are parsed before the passed Location is touched, so on any failure the
     * argument is left unchanged and null is returned. A missing key yields null from getString,
     * which makes parseDouble throw NullPointerException; text that is not a number throws
     * NumberFormatException; both are swallowed. A non-null loc is filled and returned, otherwise
     * a new Location with an empty provider is built.
     */
    public Location getTargetLocation(Location loc) {
        Location location = null;
        try {
            double latitude  = Double.parseDouble(mPrefs.getString("target-loc-lat", null));
            double longitude = Double.parseDouble(mPrefs.getString("target-loc-long", null));
            location = loc == null ? new Location("") : loc;
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        } catch (NullPointerException|NumberFormatException npe) {
        }
        return location;
    }

    /**
     * Writing null for both strings removes the keys, since Android treats putString with a null
     * value as remove; later reads of the target then return null.
     */
    public void setTargetLocation(Location value) {
        Editor edit = mPrefs.edit();

        try {
            String latitude = value == null ? null : Double.toString(value.getLatitude());
            String longitude = value == null ? null : Double.toString(value.getLongitude());

            edit.putString("target-loc-lat", latitude);
            edit.putString("target-loc-long", longitude);

            // Recomputes the turn-is-target flag against the stored turn location;
            // setTurnLocTargetLoc commits its own editor, so the flag is saved before the target
            // coordinates are committed below.
            setTurnLocTargetLoc(CommonUtils.compareLocations(value, getTurnLocation(null)));
        } catch (Exception e) {
            // Any exception from the comparison is only printed, and the finally block still
            // commits the coordinates already put into the editor.
            System.out.println(e.getMessage());
        } finally {
            edit.commit();
        }
    }

    /**
     * Returns null when no valid current location is stored; otherwise wraps it in a new osmdroid
     * GeoPoint.
     */
    public GeoPoint getCurrentPoint() {
        Location current = getCurrentLocation(null);
        return current == null ? null : new GeoPoint(current);
    }

    /**
     * Follows the getTargetLocation pattern and also restores speed from a native float key, 0
     * when absent; speed is read only after both coordinates parse.
     */
    public Location getCurrentLocation(Location location) {
        Location loc = null;
        try {
            double latitude  = Double.parseDouble(mPrefs.getString("cur-loc-lat", null));
            double longitude = Double.parseDouble(mPrefs.getString("cur-loc-long", null));
            float speed = mPrefs.getFloat("cur-loc-speed", 0);
            loc = location == null ? new Location("") : location;
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
            loc.setSpeed(speed);
        } catch (NullPointerException|NumberFormatException npe) {
        }

        return loc;
    }

    /**
     * Converts through CommonUtils and stores the result with setCurrentLocation, which clears the
     * keys when the converted value is null.
     */
    public void setCurrentPoint(GeoPoint value) {
        setCurrentLocation(CommonUtils.convertGeoPointToLocation(value));
    }

    /**
     * Coordinates and speed go into one editor and one commit, so they are saved together; a null
     * value removes both coordinates and stores speed 0.
     */
    public void setCurrentLocation(Location value) {
        Editor edit = mPrefs.edit();
        try {
            String latitude = value == null ? null : Double.toString(value.getLatitude());
            String longitude = value == null ? null : Double.toString(value.getLongitude());
            float speed = value == null ? 0 : value.getSpeed();
            edit.putString("cur-loc-lat",  latitude);
            edit.putString("cur-loc-long", longitude);
            edit.putFloat("cur-loc-speed", speed);
        } finally {
            edit.commit();
        }
    }

    /**
     * Same null-or-GeoPoint wrapping as getCurrentPoint, for the turn point.
     */
    public GeoPoint getTurnPoint() {
        Location turn = getTurnLocation(null);
        return turn == null ? null : new GeoPoint(turn);
    }

    /**
     * No speed is kept with the turn point; the speed toward it lives under its own key, read by
     * getSpeedToTurn.
     */
    public Location getTurnLocation(Location location) {
        Location loc = null;
        try {
            double latitude  = Double.parseDouble(mPrefs.getString("turn-loc-lat",  null));
            double longitude = Double.parseDouble(mPrefs.getString("turn-loc-long", null));
            loc = location == null ? new Location("") : location;
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
        } catch (NullPointerException|NumberFormatException npe) {
        }

        return loc;
    }

    public void setTurnPoint(GeoPoint value) {
        setTurnLocation(CommonUtils.convertGeoPointToLocation(value));
    }

    /**
     * Any change of turn point, including clearing it, resets the stored speed to turn to 0.
     */
    public void setTurnLocation(Location value) {
        Editor edit = mPrefs.edit();
        try {
            String latitude = value == null ? null : Double.toString(value.getLatitude());
            String longitude = value == null ? null : Double.toString(value.getLongitude());
            edit.putString("turn-loc-lat", latitude);
            edit.putString("turn-loc-long", longitude);
            // setSpeedToTurn commits on its own, so the zero speed is saved before the turn
            // coordinates are committed in the finally block.
            setSpeedToTurn(0);
        } finally {
            edit.commit();
        }
    }

    public GeoPoint getStartPoint() {
        Location start = getStartLocation(null);
        return start == null ? null : new GeoPoint(start);
    }

    /**
     * Same parse-then-fill pattern as getTargetLocation; null means no usable start point is
     * stored.
     */
    public Location getStartLocation(Location location) {
        Location loc = null;
        try {
            double latitude  = Double.parseDouble(mPrefs.getString("start-loc-lat",  null));
            double longitude = Double.parseDouble(mPrefs.getString("start-loc-long", null));
            loc = location == null ? new Location("") : location;
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
        } catch (NullPointerException|NumberFormatException npe) {
        }

        return loc;
    }

    public void setStartPoint(GeoPoint value) {
        setStartLocation(CommonUtils.convertGeoPointToLocation(value));
    }

    /**
     * Setting a start point also clears the temp start point; that clearing commits first, then
     * the event is sent, and the start coordinates are committed last.
     */
    public void setStartLocation(Location value) {
        Editor edit = mPrefs.edit();
        try {
            String latitude = value == null ? null : Double.toString(value.getLatitude());
            String longitude = value == null ? null : Double.toString(value.getLongitude());
            edit.putString("start-loc-lat", latitude);
            edit.putString("start-loc-long", longitude);
            setTempStartLocation(null);
            NawiApplication.getInstance().trackEvent("Prefs", "Set value", "Start location", 1);
        } finally {
            edit.commit();
        }
    }

    public GeoPoint getDestPoint() {
        Location dest = getDestLocation(null);
        return dest == null ? null : new GeoPoint(dest);
    }

    /**
     * Same parse-then-fill pattern as getTargetLocation; null means no usable destination is
     * stored.
     */
    public Location getDestLocation(Location location) {
        Location loc = null;
        try {
            double latitude  = Double.parseDouble(mPrefs.getString("dest-loc-lat",  null));
            double longitude = Double.parseDouble(mPrefs.getString("dest-loc-long", null));
            loc = location == null ? new Location("") : location;
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
        } catch (NullPointerException|NumberFormatException npe) {
        }

        return loc;
    }

    public void setDestPoint(GeoPoint value) {
        setDestLocation(CommonUtils.convertGeoPointToLocation(value));
    }

    /**
     * Setting a destination resets the route state around it: the temp destination and the turn
     * point are cleared, the target becomes the destination, and both speeds are set to 0. Each
     * nested setter commits its own editor, so all those keys are written before the destination
     * coordinates are committed in the finally block.
     */
    public void setDestLocation(Location value) {
        Editor edit = mPrefs.edit();
        try {
            String latitude = value == null ? null : Double.toString(value.getLatitude());
            String longitude = value == null ? null : Double.toString(value.getLongitude());
            edit.putString("dest-loc-lat", latitude);
            edit.putString("dest-loc-long", longitude);
            setTempDestLocation(null);
            // Clearing the turn point before setTargetLocation means the turn-is-target flag is
            // computed against no stored turn location, since getTurnLocation then returns null.
            setTurnLocation(null);
            setTargetLocation(value);
            setSpeedToDest(0);
            setSpeedToTurn(0);
            NawiApplication.getInstance().trackEvent("Prefs", "Set value", "Destination location", 1);
        } finally {
            edit.commit();
        }
    }

    /**
     * Within this class the temp start point is cleared by setStartLocation.
     */
    public GeoPoint getTempStartPoint() {
        Location temp = getTempStartLocation(null);
        return temp == null ? null : new GeoPoint(temp);
    }

    public Location getTempStartLocation(Location location) {
        Location loc = null;
        try {
            double latitude  = Double.parseDouble(mPrefs.getString("temp-start-loc-lat",  null));
            double longitude = Double.parseDouble(mPrefs.getString("temp-start-loc-long", null));
            loc = location == null ? new Location("") : location;
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
        } catch (NullPointerException|NumberFormatException npe) {
        }
        return loc;
    }

    public void setTempStartPoint(GeoPoint value) {
        setTempStartLocation(CommonUtils.convertGeoPointToLocation(value));
    }

    /**
     * Writes only the two temp-start keys and triggers no other resets, unlike setStartLocation.
     */
    public void setTempStartLocation(Location value) {
        Editor edit = mPrefs.edit();
        try {
            String latitude = value == null ? null : Double.toString(value.getLatitude());
            String longitude = value == null ? null : Double.toString(value.getLongitude());
            edit.putString("temp-start-loc-lat", latitude);
            edit.putString("temp-start-loc-long", longitude);
        } finally {
            edit.commit();
        }
    }

    /**
     * Within this class the temp destination is cleared by setDestLocation.
     */
    public GeoPoint getTempDestPoint() {
        Location temp = getTempDestLocation(null);
        return temp == null ? null : new GeoPoint(temp);
    }

    public Location getTempDestLocation(Location location) {
        Location loc = null;
        try {
            double latitude  = Double.parseDouble(mPrefs.getString("temp-dest-loc-lat",  null));
            double longitude = Double.parseDouble(mPrefs.getString("temp-dest-loc-long", null));
            loc = location == null ? new Location("") : location;
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
        } catch (NullPointerException|NumberFormatException npe) {
        }

        return loc;
    }

    public void setTempDestPoint(GeoPoint value) {
        setTempDestLocation(CommonUtils.convertGeoPointToLocation(value));
    }

    public void setTempDestLocation(Location value) {
        Editor edit = mPrefs.edit();
        try {
            String latitude = value == null ? null : Double.toString(value.getLatitude());
            String longitude = value == null ? null : Double.toString(value.getLongitude());
            edit.putString("temp-dest-loc-lat", latitude);
            edit.putString("temp-dest-loc-long", longitude);
        } finally {
            edit.commit();
        }
    }

    /**
     * No setter in this class clears the temp turn point as a side effect; within this class only
     * setTempTurnLocation(null) removes it.
     */
    public GeoPoint getTempTurnPoint() {
        Location temp = getTempTurnLocation(null);
        return temp == null ? null : new GeoPoint(temp);
    }

    public Location getTempTurnLocation(Location location) {
        Location loc = null;
        try {
            double latitude  = Double.parseDouble(mPrefs.getString("temp-turn-loc-lat",  null));
            double longitude = Double.parseDouble(mPrefs.getString("temp-turn-loc-long", null));
            loc = location == null ? new Location("") : location;
            loc.setLatitude(latitude);
            loc.setLongitude(longitude);
        } catch (NullPointerException|NumberFormatException npe) {
        }

        return loc;
    }

    public void setTempTurnPoint(GeoPoint value) {
        setTempTurnLocation(CommonUtils.convertGeoPointToLocation(value));
    }

    public void setTempTurnLocation(Location value) {
        Editor edit = mPrefs.edit();
        try {
            String latitude = value == null ? null : Double.toString(value.getLatitude());
            String longitude = value == null ? null : Double.toString(value.getLongitude());
            edit.putString("temp-turn-loc-lat", latitude);
            edit.putString("temp-turn-loc-long", longitude);
        } finally {
            edit.commit();
        }
    }

    /**
     * Int-valued keys such as this one use putInt and getInt directly, so no text parsing is
     * involved; 0 is returned until a value is written.
     */
    public int getTauV() {
        return mPrefs.getInt("store_tau_v", 0);
    }

    /**
     * The event is sent after the commit, so the stored value is in place even if tracking throws.
     */
    public void setTauV(int value) {
        Editor edit = mPrefs.edit();
        edit.putInt("store_tau_v", value);
        edit.commit();
        NawiApplication.getInstance().trackEvent("Prefs", "Set value", "TauV", value);
    }

    public int getRelativeTauV() {
        return mPrefs.getInt("store_relative_tau_v", 0);
    }

    public void setRelativeTauV(int value) {
        Editor edit = mPrefs.edit();
        edit.putInt("store_relative_tau_v", value);
        edit.commit();
    }

    /**
     * Bearing and speed are stored as native floats and default to 0.
     */
    public float getCurrentBearing() {
        return mPrefs.getFloat("store_curr_bearing", 0);
    }

    public void setCurrentBearing(float value) {
        Editor edit = mPrefs.edit();
        edit.putFloat("store_curr_bearing", value);
        edit.commit();
    }

    public float getCurrentSpeed() {
        return mPrefs.getFloat("store_curr_speed", 0);
    }

    public void setCurrentSpeed(float value) {
        Editor edit = mPrefs.edit();
        edit.putFloat("store_curr_speed", value);
        edit.commit();
    }

    public int getWindSpeed() { return mPrefs.getInt("store_wind_speed", 0); }

    public void setWindSpeed(int value) {
        Editor edit = mPrefs.edit();
        edit.putInt("store_wind_speed", value);
        edit.commit();
        NawiApplication.getInstance().trackEvent("Prefs", "Set value", "Wind speed", value);
    }

    public int getGama() { return mPrefs.getInt("store_gama", 0); }

    public void setGama(int value) {
        Editor edit = mPrefs.edit();
        edit.putInt("store_gama", value);
        edit.commit();
    }

    /**
     * Unlike the other stored values, leeway defaults to 7 rather than 0.
     */
    public int getLeeway() { return mPrefs.getInt("store_leeway", 7); }

    public void setLeeway(int value) {
        Editor edit = mPrefs.edit();
        edit.putInt("store_leeway", value);
        edit.commit();
        NawiApplication.getInstance().trackEvent("Prefs", "Set value", "Leeway", value);
    }

    public float getSpeedToDest() {
        return mPrefs.getFloat("store_speed_to_dest", 0);
    }

    /**
     * Also reset to 0 by setDestLocation.
     */
    public void setSpeedToDest(float value) {
        Editor edit = mPrefs.edit();
        edit.putFloat("store_speed_to_dest", value);
        edit.commit();
    }

    public float getSpeedToTurn() {
        return mPrefs.getFloat("store_speed_to_turn", 0);
    }

    /**
     * Reset to 0 by both setTurnLocation and setDestLocation.
     */
    public void setSpeedToTurn(float value) {
        Editor edit = mPrefs.edit();
        edit.putFloat("store_speed_to_turn", value);
        edit.commit();
    }

    /**
     * Written by setTargetLocation from the comparison of target and turn locations; false until
     * that first runs.
     */
    public boolean isTurnLocTargetLoc() {
        return mPrefs.getBoolean("store_is_turn_target", false);
    }

    public void setTurnLocTargetLoc(boolean value) {
        Editor edit = mPrefs.edit();
        edit.putBoolean("store_is_turn_target", value);
        edit.commit();
    }

    /**
     * A stored metric_units value always wins; only when the key is absent does the string
     * resource prefs_units_metric_default decide.
     */
    public boolean useMetricUnits() {
        boolean useMetric = false;

        if (mPrefs.contains("metric_units")) {
            useMetric = mPrefs.getBoolean("metric_units", false);
        } else {
            String defaultValue = mContext.getString(R.string.prefs_units_metric_default);
            // Boolean.parseBoolean is true only for "true" in any letter case, so any other
            // resource text, for example "yes", leaves the result false.
            if (defaultValue != null && Boolean.parseBoolean(defaultValue)) {
                useMetric = true;
            }
        }
        return useMetric;
    }

    /**
     * Falls back to "World"; the system path getters fall back to an empty string, while the
     * system diagram name and every user file getter return null when unset.
     */
    public String getSystemMapsFileName() {
        return mPrefs.getString("pref_sys_maps_file_name", "World");
    }

    public void setSystemMapsFileName(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_sys_maps_file_name", value);
        edit.commit();
    }

    public String getSystemDiagramFilePath() {
        return mPrefs.getString("pref_sys_diagram_file_path", "");
    }

    public void setSystemDiagramFilePath(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_sys_diagram_file_path", value);
        edit.commit();
    }

    public String getSystemDiagramFileName() {
        return mPrefs.getString("pref_sys_diagram_file_name", null);
    }

    public void setSystemDiagramFileName(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_sys_diagram_file_name", value);
        edit.commit();
    }

    public String getUserMapsFilePath() {
        return mPrefs.getString("pref_user_maps_file_path", null);
    }

    /**
     * Changing the committed maps path always clears the temp maps path, after this commit.
     */
    public void setUserMapsFilePath(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_user_maps_file_path", value);
        edit.commit();
        setUserMapsTempFilePath(null);
    }

    public String getUserMapsTempFilePath() {
        return mPrefs.getString("pref_user_maps_temp_file_path", null);
    }

    public void setUserMapsTempFilePath(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_user_maps_temp_file_path", value);
        edit.commit();
    }

    public String getUserDiagramFilePath() {
        return mPrefs.getString("pref_user_diagram_file_path", null);
    }

    public void setUserDiagramFilePath(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_user_diagram_file_path", value);
        edit.commit();
        setUserDiagramTempFilePath(null);
    }

    public String getUserDiagramTempFilePath() {
        return mPrefs.getString("pref_user_diagram_temp_file_path", null);
    }

    public void setUserDiagramTempFilePath(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_user_diagram_temp_file_path", value);
        edit.commit();
    }

    public String getUserMapsFileName() {
        return mPrefs.getString("pref_user_maps_file_name", null);
    }

    /**
     * Clearing the name with null cascades: the maps path is cleared, which clears the temp path,
     * and in every case the temp name is cleared, which clears the temp path again. For example
     * setUserMapsFileName(null) leaves all four maps keys removed, while a non-null name keeps the
     * stored path but still drops both temp keys.
     */
    public void setUserMapsFileName(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_user_maps_file_name", value);
        edit.commit();
        if (value == null) {
            setUserMapsFilePath(null);
        }
        setUserMapsTempFileName(null);
        NawiApplication.getInstance().trackEvent("Prefs", "Set value - map name", value);
    }

    public String getUserMapsTempFileName() {
        return mPrefs.getString("pref_user_maps_temp_file_name", null);
    }

    /**
     * A null temp name also removes the temp path; a non-null one leaves the temp path as it was.
     */
    public void setUserMapsTempFileName(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_user_maps_temp_file_name", value);
        edit.commit();
        if (value == null) {
            setUserMapsTempFilePath(null);
        }
    }

    public String getUserDiagramFileName() {
        return mPrefs.getString("pref_user_diagram_file_name", null);
    }

    /**
     * Same cascade as setUserMapsFileName, applied to the diagram name, path and temp keys.
     */
    public void setUserDiagramFileName(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_user_diagram_file_name", value);
        edit.commit();
        if (value == null) {
            setUserDiagramFilePath(null);
        }
        setUserDiagramTempFileName(null);
        NawiApplication.getInstance().trackEvent("Prefs", "Set value - diagram", value);
    }

    public String getUserDiagramTempFileName() {
        return mPrefs.getString("pref_user_diagram_temp_file_name", null);
    }

    public void setUserDiagramTempFileName(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_user_diagram_temp_file_name", value);
        edit.commit();
        if (value == null) {
            setUserDiagramTempFilePath(null);
        }
    }

    public String getSystemTracksFilePath() {
        return mPrefs.getString("pref_sys_tracks_file_path", "");
    }

    public void setSystemTracksFilePath(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_sys_tracks_file_path", value);
        edit.commit();
    }

    public String getUserTracksFileName() {
        return mPrefs.getString("pref_user_tracks_file_name", null);
    }

    /**
     * Same cascade as the maps and diagram name setters, but no tracking event is sent for tracks.
     */
    public void setUserTracksFileName(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_user_tracks_file_name", value);
        edit.commit();
        if (value == null) {
            setUserTracksFilePath(null);
        }
        setUserTracksTempFileName(null);
    }

    public String getUserTracksTempFileName() {
        return mPrefs.getString("pref_user_tracks_temp_file_name", null);
    }

    public void setUserTracksTempFileName(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_user_tracks_temp_file_name", value);
        edit.commit();
        if (value == null) {
            setUserTracksTempFilePath(null);
        }
    }

    public String getUserTracksFilePath() {
        return mPrefs.getString("pref_user_tracks_file_path", null);
    }

    /**
     * Like the other committed path setters, it drops the temp tracks path after its own commit.
     */
    public void setUserTracksFilePath(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_user_tracks_file_path", value);
        edit.commit();
        setUserTracksTempFilePath(null);
    }

    public String getUserTracksTempFilePath() {
        return mPrefs.getString("pref_user_tracks_temp_file_path", null);
    }

    public void setUserTracksTempFilePath(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_user_tracks_temp_file_path", value);
        edit.commit();
    }

    /**
     * Defaults to zoom level 4 when nothing has been saved.
     */
    public int getZoomLevel() {
        return mPrefs.getInt("zoom_level", 4);
    }

    public void setZoomLevel(int value) {
        Editor edit = mPrefs.edit();
        edit.putInt("zoom_level", value);
        edit.commit();
    }

    public String getAppCrashMsg() {
        return mPrefs.getString("pref_app_crash_msg", null);
    }

    /**
     * A null value removes the stored message, so getAppCrashMsg returns null again.
     */
    public void setAppCrashMsg(String value) {
        Editor edit = mPrefs.edit();
        edit.putString("pref_app_crash_msg", value);
        edit.commit();
    }
}
