package sk.elradex.nawi.trial.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import sk.elradex.nawi.trial.data.TrackData;
import sk.elradex.nawi.trial.library.CommonFunctions;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.expandable.TrackGroup;
import sk.elradex.nawi.trial.views.expandable.TrackMngrExpandableListAdapter;

/**
 * Callers subclass this to supply onCloseOkDialog and onCloseCancelDialog, which run after the
 * chooser has been dismissed.
 */
public abstract class TracksManagerDialog {
	private static final String EXECUTE_OK = "ok";
	private static final String EXECUTE_ERROR = "error";
	private ProgressDialog progressDialog;
	private AlertDialog tracksDialog;
	private int indexMapDownloadFile = 0;
	private SherlockActivity activity;
	private PrefsValues mPrefsValues;

	public TracksManagerDialog(SherlockActivity activity) {
		super();
		this.activity = activity;
		this.mPrefsValues = Globals.getInstance().getPrefsValues();
	}

	/**
	 * Shows tracks manager dialog.
	 * @return the progress dialog shown while the tracks list is read
	 */
	public ProgressDialog show() {
		// First reading of tracks list
		progressDialog = ProgressDialog.show(activity, "Reading tracks data",
				"Please wait.", true, true);
		AsyncTask<Void, Void, Void> trackListTask = new AsyncTask<Void, Void, Void>() {
			SparseArray<TrackGroup> groups;
			@Override
			protected Void doInBackground(Void... params) {
				// read local tracks data
				groups= createTracksList();
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread once reading has finished. The progress dialog is
				// dismissed before the chooser is built, and tracksDialog is still null at this
				// point.
				closeDialogs();
				onTracksManagerPostExecute(this.groups);
			}
			
			@Override
			protected void onCancelled() {
				// Dismisses the progress dialog so it does not stay on screen when the task is
				// cancelled and onPostExecute does not run.
				closeDialogs();
				super.onCancelled();
			}
			

		};
		trackListTask.execute(null,null,null);

		return progressDialog;

	}

	/**
	 * Creates list of tracks to display in dialog to choose from
	 * 
	 * @return tracks grouped by country
	 */
	private SparseArray<TrackGroup> createTracksList() {
		SparseArray<TrackGroup> groups = new SparseArray<TrackGroup>();

		Set<String> countriesList = new LinkedHashSet<String>();
		Map<String, Set<TrackData>> localTracks = new LinkedHashMap<String, Set<TrackData>>();

		countriesList = CommonFunctions.getLocalTrackData(countriesList);
		localTracks = CommonFunctions.getLocalTrackData(localTracks);

		int j = 0;
		for (String country : countriesList) {
			TrackGroup group = new TrackGroup(country);
			Set<TrackData> countryTracks = localTracks.get(country);
			if (countryTracks != null)
				for (TrackData data : countryTracks) {
					group.children.add(data);
				}
			// adding only filled groups into groups list
			if (!group.getChildren().isEmpty()){
				// Keys are numbered 0..n-1 with no gaps because countries without tracks are
				// skipped. For example, if A has no tracks and B has two, B gets key 0.
				groups.append(j, group);
				j++;
			}
		}
		return groups;
	}
    

	/**
	 * Executed after running background task and reading list of tracks to
	 * display.
	 */
	private void onTracksManagerPostExecute(SparseArray<TrackGroup> groups) {

		// create and fill track chooser dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.rea_dialog_track_chooser_title);
		ExpandableListView listView = (ExpandableListView) activity.getLayoutInflater().inflate(R.layout.map_chooser_exp_list, null);
		TrackMngrExpandableListAdapter listAdapter = new TrackMngrExpandableListAdapter(activity, groups);
		listView.setAdapter(listAdapter);
		builder.setView(listView);
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
		        
				// Turns the group and child position into a flat list index so the row can be
				// marked as checked. Returning false leaves the click unconsumed.
				final int index = parent.getFlatListPosition(ExpandableListView
		                .getPackedPositionForChild(groupPosition, childPosition));
				parent.setItemChecked(index, true);
				return false;
			}
		});
		// The listener here is null. The real OK handler is attached after show(), because
		// getButton returns null before the dialog is shown. That handler replaces the default
		// one, which would always dismiss the dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling throws away the temporary selection and leaves the committed track
				// file as it was.
				mPrefsValues.setUserTracksTempFileName(null);
				closeDialogs();
				onCloseCancelDialog();
			}
		});		
		tracksDialog = builder.create();
		tracksDialog.show();


		tracksDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// if user tracks avaiable, if no one selected, click on OK is ignored
						if (mPrefsValues.getUserTracksFileName() != null || mPrefsValues.getUserTracksTempFileName() != null){
							closeDialogs();
							// Without a new choice (no temporary name) the committed track stays.
							if (mPrefsValues.getUserTracksTempFileName() != null) {
								mPrefsValues.setUserTracksFilePath(mPrefsValues.getUserTracksTempFilePath());
								// The list marks a deselected track with "", which is stored as null (no track).
								mPrefsValues.setUserTracksFileName("".equals(mPrefsValues.getUserTracksTempFileName()) ? null : mPrefsValues.getUserTracksTempFileName());							
							}
							onCloseOkDialog();

						}
					}
				});
	}

	/**
	 * Closes dialogs. Call this to dismiss dialogs and set them to null.
	 */
	private void closeDialogs() {
		// Fields are nulled after dismissing, so calling this more than once does nothing further.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (tracksDialog != null) {
			tracksDialog.dismiss();
			tracksDialog = null;
		}
	}

	/**
	 * Executes action onClose
	 */
	public abstract void onCloseOkDialog();
	/**
	 * Executes action onClose with cancel
	 */
	public abstract void onCloseCancelDialog();

}
