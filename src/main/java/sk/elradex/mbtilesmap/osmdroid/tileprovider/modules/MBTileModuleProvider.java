package sk.elradex.mbtilesmap.osmdroid.tileprovider.modules;

import java.io.ByteArrayInputStream;
import java.io.File;

import android.database.Cursor;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase.LowMemoryException;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import sk.elradex.mbtilesmap.osmdroid.tileprovider.tilesource.MBTileSource;

/**
 * Tile module that reads the tiles of an MBTiles file through its tile source's database. It never
 * uses a data connection.
 */
public class MBTileModuleProvider extends MapTileFileStorageProviderBase {

	private final File mFile;
	private final MBTileSource mTileSource;

	// ===========================================================
	// Constructors
	// ===========================================================

	public MBTileModuleProvider(final IRegisterReceiver pRegisterReceiver, final File pFile, final MBTileSource pTileSource) {
		super(pRegisterReceiver, NUMBER_OF_TILE_FILESYSTEM_THREADS, TILE_FILESYSTEM_MAXIMUM_QUEUE_SIZE);
		mFile = pFile;
		mTileSource = pTileSource;
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected String getName() {
		return "MBTiles " + mFile.getName();
	}

	@Override
	protected String getThreadGroupName() {
		return "mbtiles";
	}

	@Override
	protected Runnable getTileLoader() {
		return new TileLoader() {

			@Override
			protected Drawable loadTile(final MapTileRequestState pState) throws CantContinueException {
				final MapTile tile = pState.getMapTile();
				// MBTiles rows count from the south (TMS), osmdroid's y from the north: at zoom 2,
				// y = 0 is row 3.
				final int row = (1 << tile.getZoomLevel()) - 1 - tile.getY();
				final Cursor cursor = mTileSource.getDatabase().rawQuery(
						"SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
						new String[] { String.valueOf(tile.getZoomLevel()), String.valueOf(tile.getX()), String.valueOf(row) });
				try {
					// A missing tile gives null, so the tile stays empty.
					return cursor.moveToFirst() ? mTileSource.getDrawable(new ByteArrayInputStream(cursor.getBlob(0))) : null;
				} catch (final LowMemoryException e) {
					throw new CantContinueException(e);
				} finally {
					cursor.close();
				}
			}
		};
	}

	@Override
	public boolean getUsesDataConnection() {
		return false;
	}

	@Override
	public int getMinimumZoomLevel() {
		return mTileSource.getMinimumZoomLevel();
	}

	@Override
	public int getMaximumZoomLevel() {
		return mTileSource.getMaximumZoomLevel();
	}

	/**
	 * The module serves only its own file, so another tile source is ignored.
	 */
	@Override
	public void setTileSource(final ITileSource pTileSource) {
	}
}
