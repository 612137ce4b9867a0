package sk.elradex.nawi.trial.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads and writes text files in the app's private files folder (Context.openFileInput and
 * openFileOutput), as the map bounds file of the map server.
 */
public class StoreUtils {

	/**
	 * Returns the whole file as text, or null when the file is missing or cannot be read.
	 */
	public static String readFromFile(Context context, String fileName) {
		try {
			FileInputStream in = context.openFileInput(fileName);
			try {
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int len; (len = in.read(buffer)) != -1;) {
					content.write(buffer, 0, len);
				}
				return content.toString("UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// FileNotFoundException too: nothing has been stored yet.
			return null;
		}
	}

	/**
	 * Replaces the file's content with data. A write error is only logged.
	 */
	public static void writeToFile(Context context, String fileName, String data) {
		try {
			FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(data.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the file; a missing file is left as it is.
	 */
	public static void deleteFile(Context context, String fileName) {
		context.deleteFile(fileName);
	}
}
