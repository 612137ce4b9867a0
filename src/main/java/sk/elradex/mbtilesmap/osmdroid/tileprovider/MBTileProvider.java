/*
 * Builds an osmdroid tile provider array backed by one MBTiles file. The tile source is created
 * from the file first and handed to the superclass. Then a single module provider that reads the
 * same file and shares that source is added to the inherited provider list. closeDatabase passes
 * the close through to the shared source.
 */
package sk.elradex.mbtilesmap.osmdroid.tileprovider;

import java.io.File;
import java.util.Collections;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;

import sk.elradex.mbtilesmap.osmdroid.tileprovider.modules.MBTileModuleProvider;
import sk.elradex.mbtilesmap.osmdroid.tileprovider.tilesource.MBTileSource;

public class MBTileProvider extends MapTileProviderArray {

	// ===========================================================
	// Constructors
	// ===========================================================

	public MBTileProvider(final IRegisterReceiver pRegisterReceiver, final File pFile) {
		super(MBTileSource.createFromFile(pFile), pRegisterReceiver);

		// The cast relies on getTileSource returning the MBTileSource given to super above, so the
		// module and the provider share one source.
		final MBTileModuleProvider moduleProvider = new MBTileModuleProvider(pRegisterReceiver, pFile, (MBTileSource) this.getTileSource());
		final MapTileModuleProviderBase[] pTileProviderArray = new MapTileModuleProviderBase[] { moduleProvider };
		// The module is added after super returns, because the inherited list only exists once the
		// superclass constructor has run.
		Collections.addAll(this.mTileProviderList, pTileProviderArray);
	}

	public void closeDatabase() {
		((MBTileSource) this.getTileSource()).closeDatabase();
	}
}
