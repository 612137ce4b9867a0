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

import sk.elradex.nawi.trial.data.DiagramData;
import sk.elradex.nawi.trial.data.ToastTypeEnum;
import sk.elradex.nawi.trial.library.CommonFunctions;
import sk.elradex.nawi.trial.utils.CommonUtils;
import sk.elradex.nawi.trial.utils.Globals;
import sk.elradex.nawi.trial.views.expandable.BoatExpandableListAdapter;
import sk.elradex.nawi.trial.views.expandable.BoatGroup;

/**
 * Subclasses implement onCloseDialog(). It runs only after OK has applied a newly chosen diagram.
 */
public abstract class BoatsManagerDialog {

	private SherlockActivity activity;
	private ProgressDialog progressDialog;
	private AlertDialog dialog;
	private PrefsValues mPrefsValues;

	public BoatsManagerDialog(SherlockActivity activity) {
		this.activity = activity;
		mPrefsValues = Globals.getInstance().getPrefsValues();
	}

	public abstract void onCloseDialog();

	/*
	 * Creates boat manager dialog containing loading boats task
	 */
	public ProgressDialog show() {
		// The progress dialog is indeterminate and cancelable. Cancelling it dismisses only the
		// dialog: the task keeps running and still shows the list.
		progressDialog = ProgressDialog.show(activity, "Reading local data", "Please wait.", true, true);
		AsyncTask<Void, Void, Void> boatListTask = new AsyncTask<Void, Void, Void>() {
			// variables to make access from activity easier
			SparseArray<BoatGroup> groups;

			// Runs off the UI thread because it reads local files.
			protected Void doInBackground(Void... params) {
				groups = createBoatList();
				return null;
			}

			// Runs on the UI thread. The progress dialog is dismissed before the list dialog is
			// built.
			protected void onPostExecute(Void result) {
				closeDialogs();
				onTaskPostExecute(groups);
			}

			@Override
			protected void onCancelled() {
				closeDialogs();
				super.onCancelled();
			}
		};
		// run task
		boatListTask.execute((Void) null, (Void) null, (Void) null);
		return progressDialog;
	}

	/**
	 * Builds one group per boat, in the order of boatsList, keyed 0 to n-1. A boat without
	 * diagrams gets an empty group. Diagrams for boats missing from boatsList are left out.
	 */
	private SparseArray<BoatGroup> createBoatList() {
		// array for boat group
		SparseArray<BoatGroup> groups = new SparseArray<BoatGroup>();
		// definition of data structures
		Set<String> boatsList = new LinkedHashSet<String>();
		// get local definitions, and add them to lists
		Map<String, Set<DiagramData>> localDiagrams = new LinkedHashMap<String, Set<DiagramData>>();
		boatsList = CommonFunctions.getLocalBoatMapData(boatsList);
		localDiagrams = CommonFunctions.getLocalDiagramData(localDiagrams);
		// create final array of groups
		int j = 0;
		for (String boat : boatsList) {
			BoatGroup group = new BoatGroup(boat);
			Set<DiagramData> boatDiagrams = localDiagrams.get(boat);
			if (boatDiagrams != null)
				for (DiagramData data : boatDiagrams)
					group.children.add(data);
			groups.append(j, group);
			j++;
		}
		// return array
		return groups;
	}

	private void onTaskPostExecute(SparseArray<BoatGroup> groups) {
		// define and configure alert dialog builder
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.rea_dialog_boat_manager_title);
		// get view and inflate view for list
		ExpandableListView view = (ExpandableListView) activity.getLayoutInflater().inflate(R.layout.diagram_chooser_exp_list, null);
		// create adapter
		BoatExpandableListAdapter adapter = new BoatExpandableListAdapter(activity, groups);
		// associate with list
		view.setAdapter(adapter);
		builder.setView(view);
		// The listener is left null here and replaced after show(). The default handler would
		// always dismiss the dialog, and getButton returns null before show().
		builder.setPositiveButton(android.R.string.ok, null);
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancel discards the pending choice and keeps the saved diagram.
				mPrefsValues.setUserDiagramTempFileName(null);
				closeDialogs();
			}
		});
		// set choose button listener - we have to do this way to managing
		// dialog close manually, otherwise it is not possible to prevent
		// dialog
		// close
		dialog = builder.create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// test if there is set temp value as new polar diagram
				if (mPrefsValues.getUserDiagramFileName() == null && mPrefsValues.getUserDiagramTempFileName() == null) {
					// show toast
					CommonUtils.showToast(activity.getApplicationContext(), activity.getResources().getString(R.string.mm_choose_diagram_first), ToastTypeEnum.INFO, 0);
				} else {
					// close dialog
					closeDialogs();
					// Commits only if a temporary choice exists and it differs from the saved one:
					// nothing saved, a different path, or a different name.
					if ((mPrefsValues.getUserDiagramTempFileName() != null) && ((mPrefsValues.getUserDiagramFileName() == null) || !mPrefsValues.getUserDiagramFilePath().equals(mPrefsValues.getUserDiagramTempFilePath()) || !mPrefsValues.getUserDiagramFileName().equals(mPrefsValues.getUserDiagramTempFileName()))) {
						// there is something to do, move value from temp preference to final one and perform action
						mPrefsValues.setUserDiagramFilePath(mPrefsValues.getUserDiagramTempFilePath());
						mPrefsValues.setUserDiagramFileName(mPrefsValues.getUserDiagramTempFileName());
						// and call polar diagram initialization and parsing in Globals, if something is wrong thrown exception and show some kind of notification
						try {
							// A parse failure is reported only by a toast. The new file name stays
							// saved, and onCloseDialog still runs.
							Globals.getInstance().initPolarDiagram();
							CommonUtils.showToast(Globals.getInstance().getApplicationContext(), "Polar diagram initialized", ToastTypeEnum.DEBUG);
						} catch (Exception e) {
							CommonUtils.showToast(Globals.getInstance().getApplicationContext(), "Error reading polar diagram file", ToastTypeEnum.ERROR);
						}
						// finally call abstract method
						onCloseDialog();
					} else {
						// otherwise do nothing fancy, set only temp file name to null
						mPrefsValues.setUserDiagramTempFileName(null);
					}
				}
			}
		});
	}

	/**
	 * Both dialogs are dismissed and set to null, so repeated calls do nothing.
	 */
	private void closeDialogs() {
		// clear progress variable
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// clear list dialog
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
