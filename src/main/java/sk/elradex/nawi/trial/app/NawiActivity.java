package sk.elradex.nawi.trial.app;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Sherlock activity that sets the trial application title.
 */
public class NawiActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name_trial);
    }
}
