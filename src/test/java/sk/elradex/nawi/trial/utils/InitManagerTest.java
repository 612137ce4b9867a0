package sk.elradex.nawi.trial.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.app.RouteMapActivity;

/**
 * J3: the first-run setup behind the licence check makes the folders, copies the World map and the default boat,
 * loads the polar diagram and opens the route map.
 */
public class InitManagerTest extends NawiTestBase {

	@Test
	public void firstRunPreparesStorageAndOpensRouteMap() throws Exception {
		RouteMapActivity routeMap = startRouteMap();
		String root = CommonUtils.getStorageDirectory() + "/Nawi";
		assertTrue(new File(root + "/Maps/World/World.mbtiles").length() > 0);
		assertTrue(new File(root + "/Boats/Cruiser/50'.txt").length() > 0);
		assertTrue(new File(root + "/Tracks/Sails").isDirectory());
		assertNotNull(Globals.getInstance().getPolarDiagram());
		assertNotNull(routeMap.findViewById(sk.elradex.nawi.trial.app.R.id.myMapLayout));
	}
}
