/*
 * Shows the intro layout. Each time it resumes, it applies the portrait or landscape orientation
 * from preferences, runs the license check for the intro screen and sets the flag that asks for
 * location services to be checked.
 */
package sk.elradex.nawi.trial.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import sk.elradex.nawi.trial.data.ActivityEnum;
import sk.elradex.nawi.trial.utils.Globals;

/**
 * This class shows intro screen on start up.
 */
public class MyIntroActivity extends Activity {

    final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private PrefsValues mPrefsValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_intro);
        mPrefsValues = Globals.getInstance().getPrefsValues();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Orientation is applied on every resume, so a preference changed elsewhere takes effect
        // on returning here.
        if (mPrefsValues.isPortraitScreenOrientation()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        Globals.getInstance().getLicenseManager(this).licenseCheck(false,
                ActivityEnum.INTRO);
        Globals.getInstance().getPrefsValues()
                .setCheckLocationServices(true);
    }
}
