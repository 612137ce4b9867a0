package sk.elradex.mbtilesmap.osmdroid.tileprovider.tilesource;

import java.io.File;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

/**
 * Tile source of one offline MBTiles file. It owns the file's read-only database, which stays
 * open until closeDatabase.
 */
public class MBTileSource extends BitmapTileSourceBase {

	private static final int TILE_SIZE_PIXELS = 256;

	private final SQLiteDatabase mDatabase;

	// ===========================================================
	// Constructors
	// ===========================================================

	private MBTileSource(final String pName, final int pMinZoom, final int pMaxZoom, final SQLiteDatabase pDatabase) {
		super(pName, ResourceProxy.string.offline_mode, pMinZoom, pMaxZoom, TILE_SIZE_PIXELS, ".png");
		mDatabase = pDatabase;
	}

	/**
	 * Opens the file read-only and takes its zoom range from the metadata, or from the tiles when
	 * the metadata lacks it. A file that is not an MBTiles database throws an SQLiteException.
	 */
	public static MBTileSource createFromFile(final File pFile) {
		final SQLiteDatabase db = SQLiteDatabase.openDatabase(pFile.getAbsolutePath(), null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		final int minZoom = readZoom(db, "minzoom", "SELECT MIN(zoom_level) FROM tiles");
		final int maxZoom = readZoom(db, "maxzoom", "SELECT MAX(zoom_level) FROM tiles");
		return new MBTileSource(pFile.getName(), minZoom, maxZoom, db);
	}

	private static int readZoom(final SQLiteDatabase pDatabase, final String pMetadataName, final String pTilesQuery) {
		final Cursor cursor = pDatabase.rawQuery("SELECT value FROM metadata WHERE name = ?", new String[] { pMetadataName });
		try {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				return Integer.parseInt(cursor.getString(0).trim());
			}
		} finally {
			cursor.close();
		}
		return (int) DatabaseUtils.longForQuery(pDatabase, pTilesQuery, null);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	public void closeDatabase() {
		mDatabase.close();
	}
}
