/*
 * Lets the user choose which maps to keep on the device, then deletes and downloads map files to
 * match the choice. show() opens a cancelable progress dialog while a background task builds a
 * country-to-maps list, taking the server's lists when online and passing them through the local
 * map helpers, and the result fills an expandable chooser dialog. Pressing OK compares each map's
 * selected state with the files already stored, deletes unselected local maps other than the
 * active one, then downloads selected missing maps one at a time. Each download's onPostExecute
 * starts the next through the shared indexMapDownloadFile field, and subclasses get onCloseDialog
 * when the flow ends or is cancelled.
 */
package sk.elradex.nawi.trial.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.SparseArray;
import android.view.View;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import sk.elradex.nawi.trial.data.MapData;
import sk.elradex.nawi.trial.data.ToastTypeEnum;
import sk.elradex.nawi.trial.library.CommonFunctions;
import sk.elradex.nawi.trial.library.WebFunctions;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.expandable.MapGroup;
import sk.elradex.nawi.trial.views.expandable.MapMngrExpandableListAdapter;

/**
 * This class is responsible for managing maps.
 */
public abstract class MapsManagerDialog {

    /**
     * Result codes handed from each task's doInBackground to its onPostExecute and compared there
     * with equals.
     */
    private static final String EXECUTE_OK = "ok";
    private static final String EXECUTE_ERROR = "error";

    /**
     * Loading dialog opened by show(); closeDialogs dismisses it and sets it to null so a later
     * call skips it.
     */
    private ProgressDialog progressDialog;
    /**
     * Chooser dialog built from the loaded groups; also dismissed and set to null by closeDialogs.
     */
    private AlertDialog mapsDialog;
    /**
     * Position of the next map to download in the current download list. downloadMapFiles reads
     * it, and the download task's onPostExecute advances it, returning it to 0 after the last map,
     * so only one download runs at a time.
     */
    private int indexMapDownloadFile = 0;
    private SherlockActivity activity;
    /**
     * Preferences from the Globals singleton; they supply the active map file name and receive the
     * location-based map check flag.
     */
    private PrefsValues mPrefsValues;

    /**
     * The activity hosts every dialog and supplies system services, resources and the layout
     * inflater used below.
     */
    public MapsManagerDialog(SherlockActivity activity) {
        this.activity = activity;
        this.mPrefsValues = Globals.getInstance().getPrefsValues();
    }

    /**
     * Shows a cancelable, indeterminate progress dialog while the map list is built in the
     * background, then opens the chooser. Cancelling the progress dialog cancels the task and
     * closes as the chooser's cancel does. Returns that progress dialog.
     */
    public ProgressDialog show() {
        // The last two arguments make the dialog indeterminate and cancelable, so the user can
        // back out while the server is contacted.
        progressDialog = ProgressDialog.show(activity,
                "Connecting to remote map server...", "Please wait.", true,
                true);
        // The list is built off the UI thread because createMapList may go to the network; the
        // groups field carries the result from doInBackground to onPostExecute.
        final AsyncTask<Void, Void, Void> mapListTask = new AsyncTask<Void, Void, Void>() {
            SparseArray<MapGroup> groups;

            @Override
            protected Void doInBackground(Void... params) {
                groups = createMapList();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Connectivity is checked again only to warn the user; the chooser still opens
                // with whatever groups were built.
                if (!CommonFunctions
                        .isInternetConnectionAvailable((ConnectivityManager) activity
                                .getSystemService(Context.CONNECTIVITY_SERVICE))) {
                    CommonUtils
                            .showToast(
                                    activity.getApplicationContext(),
                                    activity.getResources().getString(
                                            R.string.map_connect_error),
                                    ToastTypeEnum.ERROR);
                }
                // Dismisses the loading dialog before the chooser replaces it.
                closeDialogs();
                onMapsManagerPostExecute(groups);
            }

            @Override
            protected void onCancelled() {
                // Reached after the progress dialog's cancel listener cancels the task; the
                // chooser is never built and the caller is told the manager closed.
                closeDialogs();
                onCloseDialog();
                super.onCancelled();
            }
        };

        // The parameters are ignored by doInBackground.
        mapListTask.execute(new Void[]{null, null, null});
        // Cancelling the progress dialog calls cancel(true), which interrupts the background
        // thread and makes AsyncTask run onCancelled instead of onPostExecute.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mapListTask.cancel(true);
            }
        });
        return progressDialog;
    }

    /**
     * Builds one group per country, in the order the country set yields them. When online, the
     * server's countries and maps are fetched and a local directory is created for each country;
     * the local helpers are then given these collections and their returns replace them, so
     * offline the groups come only from what the helpers return. A country with no entry in the
     * map table still gets an empty group.
     */
    private SparseArray<MapGroup> createMapList() {
        SparseArray<MapGroup> groups = new SparseArray<MapGroup>();
        Set<String> countriesList = new LinkedHashSet<String>();
        Map<String, Set<MapData>> webMaps = new LinkedHashMap<String, Set<MapData>>();
        // Internet available
        if (CommonFunctions
                .isInternetConnectionAvailable((ConnectivityManager) activity
                        .getSystemService(Context.CONNECTIVITY_SERVICE))) {
            WebFunctions wf = new WebFunctions();
            countriesList = wf.findCountries(); // find countries from internet
            // create countries directories in app
            for (String countryName : countriesList) {
                CommonFunctions.createLocalDirectory(countryName);
            }
            webMaps = wf.findMaps(); // find maps from internet
        }
        // get local map data
        countriesList = CommonFunctions
                .getLocalCountryMapData(countriesList);
        webMaps = CommonFunctions.getLocalMapData(webMaps);
        // Keys run 0, 1, 2, ... and append keeps them ascending, so key i and valueAt(i) name the
        // same group in the OK handler.
        int j = 0;
        for (String country : countriesList) {
            MapGroup group = new MapGroup(country);
            Set<MapData> mapsList = webMaps.get(country);
            if (mapsList != null) {
                for (MapData data : mapsList) {
                    group.children.add(data);
                }
            }
            groups.append(j, group);
            j++;
        }
        return groups;
    }

    /**
     * Shows the chooser for the loaded groups. Cancel closes everything and notifies the caller;
     * OK reads each MapData's isSelected state to work out what to delete and download.
     */
    private void onMapsManagerPostExecute(final SparseArray<MapGroup> groups) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rea_dialog_map_manager_title);

        // Inflated without a parent because the view is handed to the dialog builder.
        ExpandableListView listView = (ExpandableListView) activity
                .getLayoutInflater().inflate(R.layout.map_chooser_exp_list,
                        null);
        MapMngrExpandableListAdapter adapter = new MapMngrExpandableListAdapter(
                activity, groups);
        listView.setAdapter(adapter);

        builder.setView(listView);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // setItemChecked works on flat list positions, which count group rows and visible
                // child rows; e.g. with group 0 expanded over 3 children, group 1 sits at 4 and
                // its child 1 at 6.
                int index = parent.getFlatListPosition(ExpandableListView
                        .getPackedPositionForChild(groupPosition, childPosition));
                parent.setItemChecked(index, true);
                // Returning false leaves the click unconsumed, so the list's default child click
                // handling still runs.
                return false;
            }
        });

        // No listener here: a View listener is attached to the button after show(), so pressing OK
        // does not dismiss the dialog on its own and the selection can be read first.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeDialogs();
                        onCloseDialog();
                    }
                });
        // getButton only returns the button once the dialog has been shown, so create and show
        // must come before the listener below.
        mapsDialog = builder.create();
        mapsDialog.show();

        mapsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // prepare data for synchronization
                        List<MapData> delDataList = new ArrayList<MapData>();
                        List<MapData> downloadDataList = new ArrayList<MapData>();
                        String systemMapFileName = null;
                        // The active map is the user-chosen one if set, otherwise the system one;
                        // it is never queued for deletion.
                        if (mPrefsValues.getUserMapsFileName() == null) {
                            systemMapFileName = mPrefsValues.getSystemMapsFileName();
                        } else {
                            systemMapFileName = mPrefsValues.getUserMapsFileName();
                        }
                        int nsize = groups.size();
                        for (int i = 0; i < nsize; i++) {
                            MapGroup group = groups.valueAt(i);
                            List<MapData> dataList = group.children;
                            // Names of the map files already stored for this country, compared
                            // with each MapData name.
                            ArrayList<String> mapNames = CommonFunctions
                                    .getMapNamesAL(group.string);
                            // Maps that are selected and already stored, or unselected and absent,
                            // need no action and fall through both branches.
                            for (MapData mapData : dataList) {
                                // if map not selected, exists locally and is
                                // not the system map
                                if (!mapData.isSelected()
                                        && mapNames.contains(mapData.getName())
                                        && !mapData.getName().equals(
                                        systemMapFileName)) {
                                    delDataList.add(mapData);
                                }
                                // if map selected and does not exist locally
                                else if (mapData.isSelected()
                                        && !mapNames.contains(mapData.getName())) {
                                    downloadDataList.add(mapData);
                                }
                            }
                        }
                        // Closes the chooser before synchronizing so the delete and download
                        // progress dialogs stand alone.
                        closeDialogs();
                        synchronizeMapFiles(delDataList, downloadDataList);
                    }
                });
    }

    /**
     * Deletes the queued maps first, then downloads; downloading starts from the delete task's
     * onPostExecute whatever its result, or at once when nothing is to be deleted.
     */
    void synchronizeMapFiles(final List<MapData> delDataList,
                             final List<MapData> downloadDataList) {

        if (!delDataList.isEmpty()) {
            // Not cancelable, so deletion always runs to its end before downloads begin.
            final ProgressDialog delDialog = new ProgressDialog(activity);
            delDialog.setCancelable(false);
            delDialog.setTitle("Deleting");
            // An empty message keeps the message view, so the map names can show in it.
            delDialog.setMessage("");
            delDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            delDialog.setProgress(0);
            delDialog.setMax(100);
            delDialog.show();
            // delete file
            AsyncTask<String, String, String> deleteTask = new AsyncTask<String, String, String>() {

                @Override
                protected String doInBackground(String... params) {
                    try {

                        // With 4 maps, progress before each file is 0, 25, 50, 75 and after it 25,
                        // 50, 75, 100; integer division floors, so with 3 maps 1 * 100 / 3 gives
                        // 33.
                        for (int i = 0; i < delDataList.size(); i++) {
                            MapData mapData = delDataList.get(i);
                            // The name goes to the dialog through onProgressUpdate, on the UI thread.
                            publishProgress("" + i * 100 / delDataList.size(), mapData.getName());
                            // getMapFile throws if the path leaves the maps directory; the catch
                            // below then stops the remaining deletions and returns EXECUTE_ERROR.
                            File file = getMapFile(mapData.getCountry(),
                                    mapData.getName());
                            // A file that is already missing is skipped.
                            if (file.exists()) {
                                file.delete();
                            }
                            publishProgress("" + (i + 1) * 100
                                    / delDataList.size());
                        }
                        return EXECUTE_OK;
                    } catch (Exception e) {
                        System.out.println(e.getLocalizedMessage());
                        return EXECUTE_ERROR;
                    }
                }

                @Override
                protected void onPreExecute() {
                    delDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    super.onPreExecute();
                }

                @Override
                protected void onPostExecute(String result) {
                    // The result only changes the toast text; downloading continues in both
                    // branches.
                    delDialog.dismiss();
                    if (result != null) {
                        if (result.equals(EXECUTE_OK)) {
                            CommonUtils
                                    .showToast(
                                            activity.getApplicationContext(),
                                            activity.getResources().getString(
                                                    R.string.map_del_complete),
                                            ToastTypeEnum.INFO);
                            // call download files
                            downloadMapFiles(downloadDataList);
                        } else if (result.equals(EXECUTE_ERROR)) {
                            CommonUtils
                                    .showToast(
                                            activity.getApplicationContext(),
                                            activity.getResources().getString(
                                                    R.string.map_del_error),
                                            ToastTypeEnum.INFO);
                            // call download files
                            downloadMapFiles(downloadDataList);
                        }
                    }
                }

                @Override
                protected void onProgressUpdate(String... progress) {
                    // progress[0] is a whole percentage string; a second element, sent before each
                    // file, carries the name of the map being deleted.
                    delDialog.setProgress(Integer.parseInt(progress[0]));
                    if (progress.length > 1) {
                        delDialog.setMessage(progress[1]);
                    }
                }
            };
            deleteTask.execute();
        } else {
            downloadMapFiles(downloadDataList);
        }
    }

    /**
     * Downloads the map at indexMapDownloadFile and relies on the task's onPostExecute to advance
     * the index and call back here for the next one. A null list or an index past the end ends the
     * flow: the location-based map check is turned off and onCloseDialog is called.
     */
    void downloadMapFiles(final List<MapData> downloadDataList) {
        if (downloadDataList != null
                && downloadDataList.size() > indexMapDownloadFile) {
            // get data from list
            final MapData mapData = downloadDataList.get(indexMapDownloadFile);
            // check space available before downloading (maps go to external storage, see getMapFile)
            if (CommonUtils.externalMemoryAvailable()
                    && CommonUtils.getAvailableExternalMemorySize() < mapData
                    .getSize()) {
                // Running out of space stops the whole queue: no later maps are tried, the
                // location-based map check is turned off and the caller is told the manager
                // closed.
                mPrefsValues.setCheckMapBasedOnLocation(false);
                CommonUtils
                        .showToast(
                                activity.getApplicationContext(),
                                activity.getResources()
                                        .getString(
                                                R.string.map_download_error_insufficient_storage_available,
                                                mapData.getDisplayName()),
                                ToastTypeEnum.ERROR);
                onCloseDialog();
            } else {
                // do download if space is available
                final ProgressDialog downloadDialog = new ProgressDialog(
                        activity);
                // Back does not dismiss the dialog; only the Cancel button set below stops the
                // download.
                downloadDialog.setCancelable(false);
                downloadDialog.setMessage(mapData.getDisplayName());
                downloadDialog.setTitle("Downloading");
                downloadDialog
                        .setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                downloadDialog.setProgress(0);
                downloadDialog.setMax(100);

                final AsyncTask<String, String, String> downloadTask = new AsyncTask<String, String, String>() {

                    /**
                     * @return string with token
                     */
                    private String generateToken() {
                        // generate 1st token
                        int resultInt = randInt(10, 100);
                        // Example: resultInt 10 gives 22010, so the token is its length 5, then
                        // 22010, then a random number between 361908 and 75757575, e.g. 522010
                        // followed by those digits.
                        String resultStr = String.valueOf(resultInt * 2201);
                        return resultStr.length() + resultStr
                                + randInt(361908, 75757575);
                    }

                    /**
                     * Returns a pseudo-random number between min and max,
                     * inclusive. The difference between min and max can be at
                     * most <code>Integer.MAX_VALUE - 1</code>.
                     *
                     * @param min
                     *            Minimum value
                     * @param max
                     *            Maximum value. Must be greater than min.
                     * @return Integer between min and max, inclusive.
                     * @see java.util.Random#nextInt(int)
                     */
                    private int randInt(int min, int max) {
                        Random rand = new Random();
                        // The bound passed to nextInt is max - min + 1 so both ends can be drawn;
                        // randInt(10, 100) draws from 91 values.
                        int randomNum = rand.nextInt((max - min) + 1) + min;
                        return randomNum;
                    }

                    @Override
                    protected String doInBackground(String... params) {
                        // Connectivity is checked again in the background; offline the task
                        // returns EXECUTE_ERROR without sending a request.
                        if (CommonFunctions
                                .isInternetConnectionAvailable((ConnectivityManager) activity
                                        .getSystemService(Context.CONNECTIVITY_SERVICE))) {
                            OutputStream fileOutput = null;
                            InputStream content = null;
                            File file = null;
                            try {
                                // set parameters for POST method
                                List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
                                // Form fields: a fresh token for each request, the country as path
                                // and the map name with the .mbtiles suffix; params come from
                                // execute(country, name).
                                paramsList.add(new BasicNameValuePair("token",
                                        generateToken()));
                                paramsList.add(new BasicNameValuePair("path",
                                        params[0]));
                                paramsList.add(new BasicNameValuePair("name",
                                        params[1] + ".mbtiles"));
                                HttpClient httpclient = new DefaultHttpClient();
                                HttpPost httppost = new HttpPost(
                                        WebFunctions.MAPS_DOWNLOAD_URL);
                                httppost.setEntity(new UrlEncodedFormEntity(
                                        paramsList));
                                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                                HttpResponse response = httpclient
                                        .execute(httppost);
                                // Copy buffer of 1024 bytes, read and written one chunk per loop
                                // pass.
                                byte data[] = new byte[1024];
                                content = response.getEntity().getContent();

                                long total = 0;
                                // getContentLength returns -1 when the server reports no length;
                                // the size check below then rejects the response.
                                long filesize = response.getEntity()
                                        .getContentLength();
                                // compare reported file size with expected map size
                                if (!((filesize / 1024f / 1024f) < (mapData
                                        .getSize() * 0.9))) {
                                    // copy file to MAP directory
                                    file = getMapFile(params[0], params[1]);
                                    fileOutput = new FileOutputStream(file);
                                    int length;
                                    // Stops at end of stream or once the task is cancelled; e.g.
                                    // after 512 KB of a 1024 KB response the dialog shows 50.
                                    while (((length = content.read(data, 0,
                                            data.length)) != -1)
                                            && (!isCancelled())) {
                                        total += length;
                                        publishProgress(""
                                                + (int) ((total * 100) / filesize));
                                        fileOutput.write(data, 0, length);
                                    }
                                    fileOutput.flush();
                                    fileOutput.close();
                                    content.close();
                                    // A cancelled transfer leaves a partial file, which is removed
                                    // here.
                                    if (isCancelled() && file.exists()) {
                                        file.delete();
                                    }
                                    System.out.println(mapData.getSize() * 0.9);
                                    // The written file's own length must pass the same 90% check;
                                    // a short file is deleted and counts as a failure.
                                    if (!((file.length() / 1024f / 1024f) < (mapData
                                            .getSize() * 0.9))) {
                                        return EXECUTE_OK;
                                    } else {
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                        return EXECUTE_ERROR;
                                    }
                                } else {
                                    return EXECUTE_ERROR;
                                }
                            } catch (Exception e) {
                                // On any failure both streams are closed, errors while closing are
                                // ignored and a partial file is removed, so no truncated map stays
                                // behind.
                                try {
                                    if (fileOutput != null) {
                                        fileOutput.close();
                                    }
                                } catch (IOException e1) {
                                }
                                try {
                                    if (content != null) {
                                        content.close();
                                    }
                                } catch (IOException e1) {
                                }
                                if (file != null && file.exists()) {
                                    file.delete();
                                }
                                return EXECUTE_ERROR;
                            }
                        } else {
                            return EXECUTE_ERROR;
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        super.onPreExecute();
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // Both outcomes show a toast and report the result through trackEvent with
                        // the map's display name.
                        downloadDialog.dismiss();
                        if (result != null) {
                            if (result.equals(EXECUTE_ERROR)) {
                                CommonUtils
                                        .showToast(
                                                activity.getApplicationContext(),
                                                activity.getResources()
                                                        .getString(
                                                                R.string.map_download_error,
                                                                mapData.getDisplayName()),
                                                ToastTypeEnum.ERROR);
                                NawiApplication.getInstance().trackEvent("MM",
                                        "Map download error",
                                        mapData.getDisplayName());
                            } else if (result.equals(EXECUTE_OK)) {
                                CommonUtils
                                        .showToast(
                                                activity.getApplicationContext(),
                                                activity.getResources()
                                                        .getString(
                                                                R.string.map_download_complete,
                                                                mapData.getDisplayName()),
                                                ToastTypeEnum.INFO);
                                NawiApplication.getInstance().trackEvent("MM",
                                        "Map download success",
                                        mapData.getDisplayName());
                            }
                        }
                        // Advances to the next map whatever the result, so one failed download
                        // does not stop the rest; after the last map the index goes back to 0 for
                        // the next run.
                        int size = downloadDataList.size();
                        indexMapDownloadFile++;
                        if (size > indexMapDownloadFile) {
                            downloadMapFiles(downloadDataList);
                        } else {
                            indexMapDownloadFile = 0;
                            onCloseDialog();
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        // Reached after the dialog's Cancel button; the rest of the queue is not
                        // downloaded and the caller is told the manager closed.
                        downloadDialog.dismiss();
                        CommonUtils
                                .showToast(
                                        activity.getApplicationContext(),
                                        activity.getResources().getString(
                                                R.string.map_download_cancel,
                                                mapData.getDisplayName()),
                                        ToastTypeEnum.INFO);
                        onCloseDialog();
                        super.onCancelled();
                    }

                    @Override
                    protected void onProgressUpdate(String... progress) {
                        // progress[0] is the whole percentage computed in the copy loop.
                        downloadDialog.setProgress(Integer.parseInt(progress[0]));
                    }
                };

                // cancel(true) interrupts the transfer, the copy loop also stops on isCancelled,
                // and AsyncTask then calls onCancelled instead of onPostExecute.
                downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                downloadTask.cancel(true);
                                dialog.dismiss();
                            }
                        });
                downloadDialog.show();
                // check Wi-Fi availability
                if (CommonFunctions
                        .isInternetConnectionAvailable((ConnectivityManager) activity
                                .getSystemService(Context.CONNECTIVITY_SERVICE))
                        && !CommonFunctions
                        .isWifiConnectionAvailable((ConnectivityManager) activity
                                .getSystemService(Context.CONNECTIVITY_SERVICE))) {
                    CommonUtils
                            .showToast(
                                    activity.getApplicationContext(),
                                    activity.getResources()
                                            .getString(
                                                    R.string.map_connect_no_wifi,
                                                    mapData.getDisplayName()),
                                    ToastTypeEnum.INFO);
                }
                // Country and name become params[0] and params[1] in doInBackground.
                downloadTask.execute(mapData.getCountry(), mapData.getName());
            }
        } else {
            mPrefsValues.setCheckMapBasedOnLocation(false);
            onCloseDialog();
        }
    }

    /**
     * Builds the .mbtiles path under the maps directory on external storage for a country and map
     * name, and throws IOException when the canonical path leaves that directory, e.g. for a name
     * such as ../../x. Both tasks catch this and treat it as a failure.
     */
    private static File getMapFile(String country, String name)
            throws IOException {
        File baseDir = new File(Environment.getExternalStorageDirectory()
                .getPath() + "/Nawi/Maps");
        File file = new File(baseDir.getPath() + "/" + country + "/" + name
                + ".mbtiles");
        // The trailing separator keeps a sibling directory whose name starts with the same
        // letters, such as MapsOld, from passing the prefix test.
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid map path: " + country + "/" + name);
        }
        return file;
    }

    /**
     * Dismisses whichever of the two dialogs is still open and sets it to null, so repeated calls
     * do nothing more.
     */
    private void closeDialogs() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (mapsDialog != null) {
            mapsDialog.dismiss();
            mapsDialog = null;
        }
    }

    /**
     * Called when the map manager has finished or was cancelled.
     */
    public abstract void onCloseDialog();

}
