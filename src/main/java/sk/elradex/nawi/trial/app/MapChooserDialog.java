/*
 * Shows a chooser of locally stored maps grouped by country and applies the user's choice to the
 * preferences. show() opens a cancelable progress dialog and builds the groups on an AsyncTask;
 * when it ends, the progress dialog is dismissed and an expandable-list dialog is built on the
 * main thread. Subclasses supply onCloseOkDialog, called when a new map is accepted, and
 * onCloseCancelDialog, called on cancel. Both dialog fields are shared by these steps and cleared
 * by closeDialogs.
 */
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

import sk.elradex.nawi.trial.data.MapData;
import sk.elradex.nawi.trial.data.ToastTypeEnum;
import sk.elradex.nawi.trial.library.CommonFunctions;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.expandable.MapChsrExpandableListAdapter;
import sk.elradex.nawi.trial.views.expandable.MapGroup;

public abstract class MapChooserDialog {

	private SherlockActivity activity;
	private ProgressDialog progressDialog;
	private AlertDialog mapsDialog;
	private PrefsValues mPrefsValues;

	public MapChooserDialog(final SherlockActivity activity) {
		this.activity = activity;
		this.mPrefsValues = Globals.getInstance().getPrefsValues();
	}

	public ProgressDialog show() {

		// show progress dialog
		progressDialog = ProgressDialog.show(activity, "Reading local data", "Please wait.", true,
				true);
		// Only the group list is built off the main thread; the dialog is built in onPostExecute
		// because it touches views.
		AsyncTask<Void, Void, Void> mapListTask = new AsyncTask<Void, Void, Void>() {

			SparseArray<MapGroup> groups;

			@Override
			protected Void doInBackground(Void... params) {
				groups = createMapList();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				closeDialogs();
				onMapsManagerPostExecute(groups);
			}

			@Override
			protected void onCancelled() {
				closeDialogs();
				super.onCancelled();
			}

		};
		mapListTask.execute((Void) null, (Void) null, (Void) null);

		return progressDialog;
	}

	/**
	 * Create the group list out of the maps list
	 */
	private SparseArray<MapGroup> createMapList() {
		SparseArray<MapGroup> groups = new SparseArray<MapGroup>();
		// get country list and maps list from local files
		Set<String> countriesList = new LinkedHashSet<String>();
		Map<String, Set<MapData>> localMaps = new LinkedHashMap<String, Set<MapData>>();
		countriesList = CommonFunctions.getLocalCountryMapData(countriesList);
		localMaps = CommonFunctions.getLocalMapData(localMaps);

		// j counts only countries with maps, so keys stay consecutive from 0: countries A, B, C
		// where B has no maps give 0→A, 1→C.
		int j = 0;
		for (String country : countriesList) {
			MapGroup group = new MapGroup(country);
			Set<MapData> mapsList = localMaps.get(country);
			if (mapsList != null) {
				for (MapData md : mapsList) {
					group.children.add(md);
				}
			}
			if (!group.getChildren().isEmpty()) {
				groups.append(j, group);
				j++;
			}
		}

		return groups;
	}

	/**
	 * Do at the end of MapsManager module
	 */
	private void onMapsManagerPostExecute(SparseArray<MapGroup> groups) {
		// create custom dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.rea_dialog_map_chooser_title);

		// get view
		ExpandableListView listView = (ExpandableListView) activity.getLayoutInflater().inflate(
				R.layout.map_chooser_exp_list, null);
		// set the adapter to the list view
		MapChsrExpandableListAdapter adapter = new MapChsrExpandableListAdapter(activity, groups);
		listView.setAdapter(adapter);
		builder.setView(listView);

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// Converts the group and child pair into the flat row index the list uses for its
				// checked state; returning false leaves the click unconsumed.
				int index = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(
						groupPosition, childPosition));
				parent.setItemChecked(index, true);
				return false;
			}
		});

		// The null listener only creates the button; the real one is attached after show(), since
		// getButton returns it only then, and a listener set that way does not dismiss the dialog,
		// so it stays open when no map is chosen.
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mPrefsValues.setUserMapsTempFileName(null);
				closeDialogs();
				onCloseCancelDialog();
			}
		});
		mapsDialog = builder.create();

		mapsDialog.show();
		mapsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// user did not selected any map
				if ((mPrefsValues.getUserMapsFileName() == null)
						&& (mPrefsValues.getUserMapsTempFileName() == null)) {
					CommonUtils.showToast(activity.getApplicationContext(),
							activity.getResources().getString(R.string.mm_choose_map_first),
							ToastTypeEnum.INFO, 0);
				}

				// user selected new maps
				else if ((mPrefsValues.getUserMapsTempFileName() != null)
						&& ((mPrefsValues.getUserMapsFileName() == null) || !mPrefsValues
								.getUserMapsFileName().equals(
										mPrefsValues.getUserMapsTempFileName()))) {
					// A temporary choice that differs from the stored name, or any choice when
					// none is stored, replaces the stored path and name and turns off
					// location-based map checking.
					mPrefsValues.setUserMapsFilePath(mPrefsValues.getUserMapsTempFilePath());
					mPrefsValues.setUserMapsFileName(mPrefsValues.getUserMapsTempFileName());
					mPrefsValues.setCheckMapBasedOnLocation(false);
					closeDialogs();
					// update the screen content
					onCloseOkDialog();
				}

				// user selected same maps
				else {
					// Same map as stored: the temporary choice is dropped and onCloseOkDialog is
					// not called.
					mPrefsValues.setUserMapsTempFileName(null);
					closeDialogs();
				}
			}
		});
	}

	/**
	 * Do when something has been choosen.
	 */
	public abstract void onCloseOkDialog();

	/**
	 * Do when nothing has been choosen.
	 */
	public abstract void onCloseCancelDialog();

	private void closeDialogs() {
		// Resetting each field to null lets this run from task end, cancel and both buttons
		// without dismissing a dialog twice.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		if (mapsDialog != null) {
			mapsDialog.dismiss();
			mapsDialog = null;
		}
	}

}
