/*
 * Shows the preference screen from the prefs XML resource and keeps the warning-distance summary
 * in step with its value and with the metric-units checkbox. Both change listeners and onResume
 * build the summary through setWarningDistSummary, which fills a string resource with the distance
 * and a unit name.
 */
package sk.elradex.nawi.trial.app;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * This class represent activity for preferences. View described in prefs.xml.
 */
public class PrefsActivity extends PreferenceActivity {

    ListPreference m_updateList;
    CheckBoxPreference cbpMetricUnits;
    EditTextPreference edpWarningDist;
    EditTextPreference edpAlarmWarningDist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.prefs_title);
        addPreferencesFromResource(R.xml.prefs);

        // During the change callback isChecked still reports the old state, so the new value is
        // passed on explicitly.
        cbpMetricUnits = (CheckBoxPreference) findPreference("metric_units");
        cbpMetricUnits
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {

                        // edpWarningDist is assigned further down in onCreate, which finishes
                        // before any change callback can run.
                        edpWarningDist.setSummary(setWarningDistSummary(edpWarningDist.getText(),
                                        Boolean.valueOf(newValue.toString())));

                        // Returning true lets the new checkbox value be stored.
                        return true;// update the changed Preference
                    }

                });

        edpWarningDist = (EditTextPreference) findPreference("pref_warning_distance");
        edpWarningDist
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object newValue) {

                        // newValue is the text being saved, because getText would still return the
                        // previous value at this point.
                        preference.setSummary(setWarningDistSummary(String.valueOf(newValue), cbpMetricUnits.isChecked()));

                        return true;
                    }
                });
    }

    /**
     * String.replace swaps every literal occurrence of 1s for the distance and of 2s for the
     * metric or the other unit string; e.g. with 200 and metric units, each 1s becomes 200 and
     * each 2s the metric unit.
     */
    private String setWarningDistSummary(String newValue,
                                         boolean isMetricUnits) {
        String edpWarningDistSummary = getResources().getString(
                R.string.prefs_warning_distance_summary)
                .replace(
                        "1s",
                        newValue);
        if (isMetricUnits) {
            edpWarningDistSummary = edpWarningDistSummary.replace(
                    "2s",
                    getResources()
                            .getString(
                                    R.string.unit_distance_metric));
        } else {
            edpWarningDistSummary = edpWarningDistSummary.replace(
                    "2s",
                    getResources().getString(
                            R.string.unit_distance));
        }
        return edpWarningDistSummary;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the summary from the stored values whenever the screen is shown, since the
        // listeners only run on changes.
        edpWarningDist.setSummary(setWarningDistSummary(
                edpWarningDist.getText(), cbpMetricUnits.isChecked()));
    }
}
