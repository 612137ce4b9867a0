/*
 * Asks the user for a file name in an alert dialog, then writes the given trip to a GPX file on a
 * background task. Confirming renames the trip to the typed text before the export starts. Either
 * button closes the dialog and tells the optional listener that the export dialog closed. Only one
 * export task runs at a time, and a failed export ends with an error dialog.
 */
package sk.elradex.nawi.trial.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.EditText;

import java.io.IOException;

import sk.elradex.nawi.trial.base.Trip;
import sk.elradex.nawi.trial.views.overlays.IOSMapOverlayListener;
import sk.elradex.nawi.trial.xmlparser.RecordedRouteGPXFormatter;
import sk.elradex.nawi.trial.xmlparser.Util;

public class GpxExporterDialog {
	
	private Context mContext;
	private Trip mTrip;
	private IOSMapOverlayListener mOverlayListener;
	private AsyncTask<String, String, Void> mAsyncTask;
	
	public GpxExporterDialog(Context context, Trip trip, IOSMapOverlayListener overlayListener) {
		this.mContext = context;
		this.mTrip = trip;
		this.mOverlayListener = overlayListener;
	}
	
	public void show() {
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
	
		final EditText edittext = new EditText(mContext);
		// The default name joins a fixed prefix with the current time as converted by Util.
		edittext.setText("New_Sail_" + Util.convertTimestampToUTCString(System.currentTimeMillis()));
	
		alert.setTitle("Export to gpx");
		alert.setMessage("ENTER FILE NAME");
	
		// Set an EditText view to get user input 
		alert.setView(edittext);
	
		alert.setPositiveButton("Export", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// The typed text replaces the name on the shared Trip object before the background
			// task reads it.
			mTrip.setName(edittext.getText().toString());
			startAsyncTask(mTrip);
			dialog.dismiss();
			if (mOverlayListener != null) {
				mOverlayListener.updateView(Event.GPX_EXPORT_DIALOG_CLOSED);
			}
		    }
		});
	
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int whichButton) {
		    dialog.dismiss();
			if (mOverlayListener != null) {
				mOverlayListener.updateView(Event.GPX_EXPORT_DIALOG_CLOSED);
			}
		  }
		});
	
		alert.show();
	}
	
	private void startAsyncTask(final Trip trip) {
		// While an earlier export is still running, mAsyncTask is non-null, so a second confirm is
		// ignored without any message.
		if (mAsyncTask == null) {
			mAsyncTask = new AsyncTask<String, String, Void>() {
				// These are written by doInBackground and read in onPostExecute, which AsyncTask
				// runs on the UI thread after the background work ends.
				private boolean isError = false;
				private String errorMsg = null;
				@Override
				protected Void doInBackground(String... params) {
					// write the trip to a .gpx file
					try
					{
						// Only IllegalArgumentException and IOException are turned into the error
						// dialog; any other exception is not caught here.
						RecordedRouteGPXFormatter.create(trip);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						isError = true;
						errorMsg = e.getMessage();
					} catch (IOException e) {
						e.printStackTrace();
						isError = true;
						errorMsg = e.getMessage();
					}
					
					return null;
				}
				
				@Override
				protected void onPostExecute(Void v) {
					if (isError) {
						cancel(true);
						// the task has already finished, so onCancelled will not reset it
						mAsyncTask = null;
						errorMsg = errorMsg == null ? "An error occured" : errorMsg;
						CommonUtils.showConfirmDialog(mContext, "Error", errorMsg, "Ok");
					} else {
						mAsyncTask = null;
					}
				}
				
				@Override
				protected void onCancelled() {
					mAsyncTask = null;
					super.onCancelled();
				}
			};
					
			// doInBackground ignores these parameters and takes the trip from the captured
			// argument instead.
			mAsyncTask.execute(null, null, null);
		}
	}

}
