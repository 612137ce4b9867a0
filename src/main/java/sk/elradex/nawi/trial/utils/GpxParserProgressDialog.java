/*
 * Loads the GPX track chosen in the user preferences on a background task while a cancelable
 * spinner dialog is shown. On success the parsed Trip replaces the one held by Globals, and the
 * listener is told that a GPX file was imported. If the file is missing or any exception occurs,
 * an error dialog shows the message and the stored trip is kept. Cancelling the dialog cancels the
 * task.
 */
package sk.elradex.nawi.trial.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.base.Trip;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;

public class GpxParserProgressDialog {

	private Context mContext;
	private AsyncTask<String, String, Trip> mAsyncTask;
	private IOSMapOverlayListener mOverlayListener;
	private PrefsValues mPrefsValues;
	
	
	public GpxParserProgressDialog(Context context, IOSMapOverlayListener overlayListener) {
		this.mContext = context;
		this.mOverlayListener = overlayListener;
		// Preferences are read from Globals only once, here, so they must be set there before this
		// dialog is built.
		this.mPrefsValues = Globals.getInstance().getPrefsValues();
	}
	
	public void show() {
		// If a load is already in progress, show does nothing.
		if (mAsyncTask == null) {

			final ProgressDialog dialog = new ProgressDialog(mContext);
			dialog.setCancelable(true);
			dialog.setTitle("Reading gpx");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.show();
			
			mAsyncTask = new AsyncTask<String, String, Trip>() {
				private int count = 1, counter = 1;
				private boolean isError = false;
				private String errorMsg = null;
				@Override
				protected Trip doInBackground(String... params) {
					try
					{
						// The path starts at the external storage root. For example, a tracks path
						// of a and a file name of b give <root>/Nawi/Tracks/a/b.gpx.
						File trackFile = new File(Environment.getExternalStorageDirectory().getPath()
								+ "/Nawi/Tracks" + "/" + mPrefsValues.getUserTracksFilePath() + "/" + mPrefsValues.getUserTracksFileName() + ".gpx");

						if (trackFile.exists()) {
							return GpxReader.readTrack(trackFile);
						} else if (!isCancelled()) {
							// count and counter are both 1, so this always reports 100. A missing
							// file is then an error, and the stored trip is kept.
							publishProgress("" + (counter * 100/ count));
							isError = true;
							errorMsg = "Track file not found: " + trackFile.getName();
						}
					} catch (Exception ex) {
						isError = true;
						errorMsg = ex.getMessage();
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Trip result) {
					if (isError) {
						cancel(true);
						// the task has already finished, so onCancelled will not reset it
						mAsyncTask = null;
						dialog.dismiss();
						errorMsg = errorMsg == null ? "An error occured" : errorMsg;
						CommonUtils.showConfirmDialog(mContext, "Error", errorMsg, "Ok");
					} else {
						Globals.getInstance().setTrip(result);
						mAsyncTask = null;
						if (!isCancelled()) {
							dialog.dismiss();
							mOverlayListener.updateView(Event.GPX_IMPORTED);
						}
					}
				}
				
				@Override
				protected void onCancelled() {
					mAsyncTask = null;
					dialog.dismiss();
					super.onCancelled();
				}

				@Override
				protected void onProgressUpdate(String... values) {
					// Progress arrives as a decimal string and is parsed back to an int for the
					// dialog.
					dialog.setProgress(Integer.parseInt(values[0]));
				}
			};
			
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface cancelledDialog) {
					// Cancelling with interruption makes AsyncTask call onCancelled instead of
					// onPostExecute, which clears mAsyncTask and dismisses the dialog.
					mAsyncTask.cancel(true);
				}
				
			});
					
			mAsyncTask.execute(null, null, null);
		}
	}
}
