/*
 * Checks the server's map catalogue and the lookup of a map by location. The test marks a Wi-Fi
 * connection as active and calls serversUp before making the WebFunctions queries. It creates an
 * empty Bratislava.mbtiles under Maps/Slovakia, so Bratislava is expected back as local and Split,
 * which has no file, as not local. It then expects CommonUtils.findMapByLocation to match a point
 * inside Bratislava's bounds and to return null for a point outside every map.
 */
package sk.elradex.nawi.trial.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.app.RouteMapActivity;
import sk.elradex.nawi.trial.data.MapCoordinates;
import sk.elradex.nawi.trial.data.MapData;
import sk.elradex.nawi.trial.utils.CommonUtils;

/**
 * The map catalogue of the map server: its countries, its maps per country (marked local when downloaded) and
 * the bounds file by which a location finds its map.
 */
public class WebFunctionsTest extends NawiTestBase {

	@Test
	public void catalogueListsServerMapsAndFindsMapByLocation() throws Exception {
		RouteMapActivity routeMap = startRouteMap();
		ConnectivityManager cm = (ConnectivityManager) routeMap.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The Robolectric connectivity shadow now reports a connected Wi-Fi network, so any online
		// check made through this ConnectivityManager passes.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		serversUp();
		// The file is created empty, because only its name and folder are meant to mark the map as
		// downloaded.
		File slovakia = new File(CommonUtils.getStorageDirectory() + "/Nawi/Maps/Slovakia");
		slovakia.mkdirs();
		new File(slovakia, "Bratislava.mbtiles").createNewFile();

		WebFunctions wf = new WebFunctions();
		// Copying into a list makes assertEquals compare order as well, so Croatia must come
		// before Slovakia.
		assertEquals(Arrays.asList("Croatia", "Slovakia"), new ArrayList<String>(wf.findCountries()));
		Map<String, Set<MapData>> maps = wf.findMaps();
		assertEquals(Arrays.asList("Croatia", "Slovakia"), new ArrayList<String>(maps.keySet()));
		// iterator().next() takes only the first element of each set, so these checks look at one
		// map per country.
		MapData split = maps.get("Croatia").iterator().next();
		MapData bratislava = maps.get("Slovakia").iterator().next();
		assertEquals("Split", split.getName());
		assertFalse(split.isLocal());
		assertEquals("Bratislava", bratislava.getName());
		assertTrue(bratislava.isLocal());

		// The point 48.15 N 17.1 E is expected to fall inside Bratislava's bounds, and 45.0 N 15.0
		// E inside no map's bounds.
		MapCoordinates found = CommonUtils.findMapByLocation(location(48.15, 17.1));
		assertEquals("Slovakia", found.getPath());
		assertEquals("Bratislava", found.getName());
		assertNull(CommonUtils.findMapByLocation(location(45.0, 15.0)));
	}

	/**
	 * Builds a fix with the provider "gps" and only a latitude and longitude, which is all the
	 * lookup is given.
	 */
	private static Location location(double lat, double lon) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}
}
