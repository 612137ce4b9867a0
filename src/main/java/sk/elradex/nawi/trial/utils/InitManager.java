/*
 * Prepares the app's working folders on external storage in a background task, then leaves the
 * launch screen. The background step runs the track, diagram and map setup in that order and then
 * asks Globals for the polar diagram. The track and diagram steps catch and print their own
 * errors, so only the map step or the polar diagram call can hand an exception to onPostExecute.
 * On success RouteMapActivity is started, unless a stored crash message is pending, which is shown
 * first in a dialog and cleared. On failure an error dialog is shown whose button goes to the home
 * screen. The Context must be an Activity, because it is cast in order to finish it.
 */
package sk.elradex.nawi.trial.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.app.R;
import sk.elradex.nawi.trial.app.RouteMapActivity;

public class InitManager {

	private Context context;
	final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

	public InitManager(Context context) {
		this.context = context;
	}

	/**
	 * Each call builds and runs a new AsyncTask, so calling it again repeats all folder creation
	 * and copy checks. As with any AsyncTask, it is started from the main thread.
	 */
	public void initTask() {

		AsyncTask<String, String, Exception> mTask = new AsyncTask<String, String, Exception>() {

			@Override
			protected Exception doInBackground(String... params) {
				Exception error = null;
				try {
					initTrackFiles();
					initDiagramFiles();
					initMapFiles();
					Globals.getInstance().getPolarDiagram();

				} catch (Exception e) {
					error = e;
				}
				return error;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(Exception ex) {
				if (ex == null) {
					// A crash message left in preferences comes before moving on. The dialog's
					// button clears the message and then continues the same way as the direct
					// branch.
					if (Globals.getInstance().getPrefsValues().getAppCrashMsg() == null) {
						startNextActivity();
					} else {
						onAppCrashDialog(
								Globals.getInstance().getPrefsValues().getAppCrashMsg());
					}
				} else {
					onErrorDialog(ex.getMessage());
				}
			}

			@Override
			protected void onProgressUpdate(String... values) {
			}

			// Copies the bundled maps only when the Maps folder is empty or has no World subfolder
			// holding a matching map file. If the folder cannot be created, this throws, and
			// startup ends in the error dialog.
			private void initMapFiles() throws Exception {

				PrefsValues mPrefsValues = Globals.getInstance().getPrefsValues();
				File mapsFolder = new File(CommonUtils.getStorageDirectory() + "/Nawi/Maps");
					createFolder(mapsFolder, context.getString(R.string.error_copy_map_mkdir));
				
				File[] listFiles = mapsFolder.listFiles();
				if(listFiles.length==0 || !isMapFilesOk(listFiles)) 
					copyMapToSdcard(mPrefsValues);
			}
			
			
			// Each file under the maps asset folder becomes the selected system map: its name
			// without the last extension is stored, zoom is reset to 4 and any user map is
			// cleared. With several assets, the last one listed wins. For example, World.mbtiles
			// is stored as World.
			private void copyMapToSdcard(PrefsValues mPrefsValues) throws Exception {
				AssetManager assetManager = context.getAssets();

				for (String fileName : assetManager.list("maps")) {

					InputStream is = null;
					try {
						is = assetManager.open("maps/" + fileName);
						
						if (fileName.contains(".")) {
							mPrefsValues.setSystemMapsFileName(fileName.substring(0,
									fileName.lastIndexOf(".")));
						} else {
							mPrefsValues.setSystemMapsFileName(fileName);
						}
						mPrefsValues.setZoomLevel(4);
						mPrefsValues.setUserMapsFileName(null);

						File systemMapsFolder = new File(CommonUtils.getStorageDirectory()
								+ "/Nawi/Maps" + "/World");
							createFolder(systemMapsFolder,
									context.getString(R.string.error_copy_map_mkdir));
						
						File systemMapFile = new File(CommonUtils.getStorageDirectory() + "/Nawi/Maps"
								+ "/World" + "/" + fileName);
						// An existing file is kept as is, never rewritten. The copy is written next to
						// the World folder and moved in only when complete, so a copy cut short is
						// never taken for the map.
						if (!systemMapFile.exists()) {
							File partFile = new File(systemMapsFolder.getParent(), fileName + ".part");
							FileOutputStream out = new FileOutputStream(partFile);
							try {
								byte[] buffer = new byte[4096];
								int read;
								while ((read = is.read(buffer)) != -1) {
									out.write(buffer, 0, read);
								}
							} finally {
								out.close();
							}
							partFile.renameTo(systemMapFile);
						}

					} finally {
						if (is != null)
							is.close();
					}
				}
			}
			
			// Looks only one level down: a directory named World (the replace only strips the
			// slash) must contain an entry whose name contains World.mbtiles. Files directly in
			// Maps, such as a leftover .part file, never count.
			private boolean isMapFilesOk(File[] files) {
				for (File mapsFolder : files) {
					if(mapsFolder.isDirectory()) {
						if(mapsFolder.getName().equals("/World".replace("/", ""))) {
							File[] systemMapFiles = mapsFolder.listFiles();
							for(File systemMapFile :systemMapFiles) {
								if(systemMapFile.getName().contains("World.mbtiles")) 
									return true;
									
							}
						}
					}
				}
				return false;
			}
			
			
			// Passes when the folder already exists or mkdirs creates it along with its parents.
			// Otherwise it throws IOException carrying the given localized text, and for the map
			// step that text becomes the error dialog's message.
			private void createFolder(File folder, String exceptionMessage) throws IOException {
				if (!folder.exists() && !folder.mkdirs()) {
					throw new IOException(exceptionMessage);
				}		
			}
			
			// Returns false for a plain file. Otherwise it scans the directory's entries for an
			// exact name match, which lets the diagram copy leave any existing file untouched.
			private boolean localFileExists(File folder, String fileName) {
				if (folder.isFile()) {
					return false;
				}
				for (File file : folder.listFiles()) {
					if(file.getName().equals(fileName))
						return true;
				}
				return false;
			}

			// Mirrors each subfolder of the diagrams asset folder into Nawi/Boats and copies only
			// files not already present. Top-level asset names containing a dot are treated as
			// files and skipped. Any error is printed and swallowed, so startup goes on with
			// whatever was copied before the failure.
			private void initDiagramFiles() {
				try {
					PrefsValues mPrefsValues = Globals.getInstance().getPrefsValues();

					File boatsFolder = new File(CommonUtils.getStorageDirectory()
							+ "/Nawi/Boats");
					createFolder(boatsFolder, context.getString(R.string.error_copy_diagram_mkdir));
					
					AssetManager assetManager = context.getAssets();
					String[] allFolders = assetManager.list("diagrams");
					for (String folderName : allFolders) {
						if (!folderName.contains(".")) {
							File diagramsFolder = new File(CommonUtils.getStorageDirectory()
									+ "/Nawi/Boats/" + folderName);
							createFolder(diagramsFolder, context.getString(R.string.error_copy_diagram_mkdir));
							
							for (String fileName : assetManager.list("diagrams/"+folderName)) {
								
								if(localFileExists(diagramsFolder, fileName)) {
									continue;
								}				
								
								InputStream is = null;
								try {
									is = assetManager.open("diagrams/"+folderName + "/" + fileName);
									File diagramFile = new File(
											CommonUtils.getStorageDirectory() + "/Nawi/Boats"
													+ "/" + folderName + "/" + fileName);

									FileOutputStream out = new FileOutputStream(diagramFile);
									try {
										byte[] buffer = new byte[1024];
										int read = 0;
										while ((read = is.read(buffer)) != -1) {
									        out.write(buffer, 0, read);
									    }
									} finally {
										out.close();
									}
								} finally {
									if (is != null)
										is.close();
								}
							}
						}
					}

					// defaults are only set when every diagram was copied successfully
					if (mPrefsValues.getSystemDiagramFileName() == null) {
						// The default points at the 50' diagram in the Cruiser folder, and only
						// when no diagram name has been stored yet.
						mPrefsValues.setSystemDiagramFilePath("/Cruiser");
						mPrefsValues.setSystemDiagramFileName("50'");
					}

				} catch (Exception e) {		
					e.printStackTrace();
				}
			}

			// Creates Nawi/Tracks/Sails and sets the system track path to /Sails when it is empty.
			// If a user track is remembered and no trip is loaded yet, it reads that track into
			// Globals. For example, path Sails and name Morning give
			// <storage>/Nawi/Tracks/Sails/Morning.gpx. A missing file is skipped, and any error is
			// printed and swallowed.
			private void initTrackFiles() {

				try {
					PrefsValues mPrefsValues = Globals.getInstance().getPrefsValues();

					File tracksFolder = new File(CommonUtils.getStorageDirectory() + "/Nawi/Tracks");
					createFolder(tracksFolder, context.getString(R.string.error_copy_track_mkdir));

					File ridesFolder = new File(CommonUtils.getStorageDirectory() + "/Nawi/Tracks"
							+ "/" + "Sails");
					createFolder(ridesFolder, context.getString(R.string.error_copy_track_mkdir));

					if (mPrefsValues.getSystemTracksFilePath().isEmpty()) {
						mPrefsValues.setSystemTracksFilePath("/Sails");
					}

					if (mPrefsValues.getUserTracksFileName() != null
							&& Globals.getInstance().getTrip() == null) {
						File trackFile = new File(CommonUtils.getStorageDirectory()
								+ "/Nawi/Tracks" + "/" + mPrefsValues.getUserTracksFilePath() + "/"
								+ mPrefsValues.getUserTracksFileName() + ".gpx");

						if (trackFile.exists()) {
							Globals.getInstance().setTrip(GpxReader.readTrack(trackFile));
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		mTask.execute();
	}

	/**
	 * Finishing the launch activity removes it from the back stack, so Back from RouteMapActivity
	 * does not return here.
	 */
	private void startNextActivity() {
		Intent intentNext = new Intent(context, RouteMapActivity.class);
		context.startActivity(intentNext);
		((Activity) context).finish();
	}

	public void onAppCrashDialog(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Cleared before continuing, so the message appears only once.
						Globals.getInstance().getPrefsValues().setAppCrashMsg(null);

						startNextActivity();

					}
				});
		AlertDialog alert = builder.create();
		alert.show();

	}

	public void onErrorDialog(String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.mia_error_on_launch);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Opens the home screen in a new task instead of finishing the launch
						// activity.
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
