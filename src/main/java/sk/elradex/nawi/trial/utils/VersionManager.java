/*
 * Checks in the background whether a newer build is published and reacts on the main thread. If
 * there is no newer build or no data, the app initializes. If the grace period is still open, a
 * dismissible upgrade dialog appears; if it has closed, a dialog appears with no way to continue.
 * When online, the end of the grace period is saved as an absolute time in shared preferences, so
 * offline runs can still count the remaining days from it. The context set here or through
 * setContext serves system services, resources, dialogs and the store intent, so it must be able
 * to show dialogs when the task finishes.
 */
package sk.elradex.nawi.trial.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;

import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.data.Version;
import sk.elradex.nawi.trial.library.CommonFunctions;
import sk.elradex.nawi.trial.library.WebFunctions;

public class VersionManager {

    /**
     * Preference key for the grace deadline in milliseconds since the epoch; the default 0 means
     * no deadline is known.
     */
    final String PREF_VERSION_TIME_STMP = "PREF_VERSION_TIME_STMP";

    private Context context;
    private MySharedPrefs mySharedPrefs;

    public VersionManager (Context context) {
        this.context = context;
        mySharedPrefs = Globals.getInstance().getMySharedPrefs();
    }

    /**
     * The running task reads this field when it runs, so a replacement also affects a task already
     * started.
     */
    public void setContext(Context context){
        this.context = context;
    }

    public void versionCheck() {
        validateVersionTask(getVersionTimeStamp());
    }

    void validateVersionTask(final long versionTimeStamp) {
        final AsyncTask<Boolean, Boolean, Boolean> licenseTask = new AsyncTask<Boolean, Boolean, Boolean>() {

            int daysToUpdate;

            // The result is three-way: null means carry on normally, true means an update is due
            // within daysToUpdate days, and false means the deadline is reached. Online, a missing
            // version, a build that is not newer or a failed package lookup all leave null.
            @Override
            protected Boolean doInBackground(Boolean... params) {

                Boolean b = null;

                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if(CommonFunctions.isInternetConnectionAvailable(cm)) {
                    WebFunctions wf = new WebFunctions();
                    Version version = wf.findVersion();

                    if(version != null){

                        try {
                            int currentVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

                            if(version.getVersion() > currentVersionCode){

                                // nova verzia je dostupna
                                daysToUpdate = version.getDaysToUpdate();
                                // Example: daysToUpdate 3 stores now plus 259,200,000 ms;
                                // daysToUpdate 0 stores about now and returns false at once.
                                setVersionTimeStamp(System.currentTimeMillis() + daysToMillis(daysToUpdate));
                                b = daysToUpdate > 0 ? true : false;

                                return b;
                            }

                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // internet not available

                    if(getVersionTimeStamp() == 0){
                        // With no deadline stored, offline use proceeds as if the build were
                        // current.
                        return b;
                    } else {
                        // The remaining time is the stored deadline minus now, in seconds; for
                        // example, 1.5 days left is 129,600 s, and the result is true only if the
                        // day count made from it is above 0.
                        long secondsToUpdate = (getVersionTimeStamp() - System.currentTimeMillis())/1000;
                        daysToUpdate = CommonFunctions.secondsToDays(secondsToUpdate);
                        b = daysToUpdate > 0 ? true : false;
                    }
                }

                return b;
            }

            private long daysToMillis(int days){

                // The 24L makes the product long; in int, 86,400,000 ms per day times 25 days
                // would already exceed 2^31-1.
                return 24L*3600*1000 * days;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // Runs on the main thread, so the dialogs and InitManager are started from there.
                if(result == null) {
                    onVersionSuccess();

                } else if(result){
                    onVersionExpiresSoon(daysToUpdate);

                } else {
                    onVersionExpired();
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }
        };

        licenseTask.execute(new Boolean[]{null, null, null});
    }

    /**
     * Cannot be dismissed by back or outside touch. "Later" goes on to initialization as if no
     * update existed, while "Upgrade now" opens the store page without initializing.
     */
    public void onVersionExpiresSoon(int days) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.mia_upgrade_soon_title);
        builder.setMessage(context.getResources().getString( R.string.mia_upgrade_soon_message, days));
        builder.setCancelable(false);
        builder.setPositiveButton("Upgrade now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                try {
                    final String my_package_name = context.getResources().getString(R.string.market_package_name);
                    String url;
                    // getPackageInfo throws when the Play Store package is absent, and the catch
                    // then picks the second URL; both URLs end with the package name from
                    // resources.
                    try {
                        // find google play
                        context.getPackageManager().getPackageInfo("com.android.vending", 0);
                        url = context.getResources().getString( R.string.full_version_url) + my_package_name;

                    } catch (Exception e) {
                        // other market place
                        url = context.getResources().getString( R.string.full_version_url2) + my_package_name;
                    }

                    // If no app can open the URL, ActivityNotFoundException is caught and the
                    // click does nothing more.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK lets startActivity work when the context is not an Activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        builder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                onVersionSuccess();

            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same store launch as onVersionExpiresSoon, but with only the upgrade button, so
     * initialization is never reached from this dialog.
     */
    public void onVersionExpired() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.mia_upgrade_now_title);
        builder.setMessage(R.string.mia_upgrade_now_message);
        builder.setCancelable(false);
        builder.setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                try {
                    final String my_package_name = context.getResources().getString(R.string.market_package_name);
                    String url;
                    try {
                        // find google play
                        context.getPackageManager().getPackageInfo("com.android.vending", 0);
                        url = context.getResources().getString( R.string.full_version_url) + my_package_name;

                    } catch (Exception e) {
                        // other market place
                        url = context.getResources().getString( R.string.full_version_url2) + my_package_name;
                    }

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    context.startActivity(i);
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reached directly when no update is due, or from the "Later" button.
     */
    private void onVersionSuccess() {
        // init data
        new InitManager(context).initTask();
    }

    private long getVersionTimeStamp(){
        return mySharedPrefs.getLong(PREF_VERSION_TIME_STMP, 0);
    }

    void setVersionTimeStamp(long timeStamp){
        mySharedPrefs.putLong(PREF_VERSION_TIME_STMP, timeStamp );
    }
}
