/*
 * Builds a small MBTiles database by hand, opens it with MBTileModuleProvider and checks the zoom
 * range it reports and the tiles it returns. Each stored tile is a PNG of one colour, so the
 * colour of any returned pixel shows which database row was served. Requests run asynchronously.
 * The callback writes each outcome into a shared map, and the test idles the main looper until
 * every request has an answer before it compares.
 */
package sk.elradex.mbtilesmap.osmdroid.tileprovider.modules;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sk.elradex.mbtilesmap.osmdroid.tileprovider.tilesource.MBTileSource;
import sk.elradex.nawi.trial.NawiTestBase;

/**
 * The MBTiles module reads the tile of a zoom, column and north-counted row from the file's TMS rows; a missing
 * tile fails the request. The zoom range comes from the metadata, or from the tiles where the metadata lacks it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MBTileModuleProviderTest extends NawiTestBase {

	@Test
	public void loadsTileOfZoomColumnAndFlippedRow() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test.mbtiles");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
		db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
		// Only maxzoom is stored, so the minimum of 0 asserted below has to come from the lowest
		// zoom_level in tiles.
		db.execSQL("INSERT INTO metadata VALUES ('maxzoom', '5')");
		// Zoom 1 in TMS rows: row 1 is the north. Zoom 0 has its one tile.
		int[][] colours = { { 1, 0, 1, Color.RED }, { 1, 1, 1, Color.GREEN }, { 1, 0, 0, Color.BLUE },
				{ 1, 1, 0, Color.YELLOW }, { 0, 0, 0, Color.MAGENTA } };
		// Each entry is zoom, column, TMS row and colour, in the same order as the tiles requested
		// below, so index i pairs a stored row with its request.
		for (int[] c : colours) {
			ContentValues row = new ContentValues();
			row.put("zoom_level", c[0]);
			row.put("tile_column", c[1]);
			row.put("tile_row", c[2]);
			row.put("tile_data", png(c[3]));
			db.insert("tiles", null, row);
		}
		db.close();

		// A receiver register that does nothing: the module needs one, and this test sends no
		// broadcasts.
		MBTileModuleProvider module = new MBTileModuleProvider(new IRegisterReceiver() {
			public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
				return null;
			}

			public void unregisterReceiver(BroadcastReceiver receiver) {
			}
		}, file, MBTileSource.createFromFile(file));
		assertEquals(0, module.getMinimumZoomLevel());
		assertEquals(5, module.getMaximumZoomLevel());

		// Concurrent because the callbacks run on the module's loader threads while the test
		// thread reads the size.
		final Map<MapTile, Object> loaded = new ConcurrentHashMap<MapTile, Object>();
		IMapTileProviderCallback callback = new IMapTileProviderCallback() {
			public void mapTileRequestCompleted(MapTileRequestState state, Drawable drawable) {
				// Stores the pixel as an Integer, which the assertion below compares with the
				// expected colour.
				loaded.put(state.getMapTile(), ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0));
			}

			public void mapTileRequestFailed(MapTileRequestState state) {
				loaded.put(state.getMapTile(), "missing");
			}

			public void mapTileRequestExpiredTile(MapTileRequestState state, Drawable drawable) {
			}

			public boolean useDataConnection() {
				return false;
			}
		};
		// osmdroid's y counts from the north: (1, 0, 0) is the north-west tile, TMS row 1.
		final MapTile[] tiles = { new MapTile(1, 0, 0), new MapTile(1, 1, 0), new MapTile(1, 0, 1), new MapTile(1, 1, 1),
				new MapTile(0, 0, 0), new MapTile(2, 0, 0) };
		// Every request lists this module as its only provider, so the callback gets this module's
		// outcome alone.
		for (MapTile tile : tiles) {
			module.loadMapTileAsync(new MapTileRequestState(tile, new MapTileModuleProviderBase[] { module }, callback));
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return loaded.size() == tiles.length;
			}
		});
		// The TMS row for osmdroid's y is 2^zoom - 1 - y, so MapTile(1, 0, 0) maps to TMS row 1,
		// the red tile. The loop covers only the five stored tiles.
		for (int i = 0; i < colours.length; i++) {
			assertEquals(tiles[i].toString(), colours[i][3], loaded.get(tiles[i]));
		}
		// Zoom 2 lies inside the range 0 to 5 but has no row, so this request fails.
		assertEquals("missing", loaded.get(tiles[5]));
		module.detach();
	}

	/**
	 * PNG is lossless, so the pixel read back equals the colour.
	 */
	private static byte[] png(int colour) {
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
