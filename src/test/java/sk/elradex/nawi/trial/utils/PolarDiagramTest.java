package sk.elradex.nawi.trial.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;

import org.junit.Test;

import sk.elradex.nawi.trial.NawiTestBase;
import sk.elradex.nawi.trial.app.PrefsValues;

/**
 * Reading the boat's polar table: the shipped Cruiser 50' diagram, and a boat file that can't be read.
 */
public class PolarDiagramTest extends NawiTestBase {

	@Test
	public void readsSpeedsAndTackAnglesOfTheShippedDiagram() throws Exception {
		startRouteMap();
		PolarDiagram diagram = Globals.getInstance().getPolarDiagram();
		// row 40, column 10 kn; the other side of the boat (320) mirrors it, as 200 mirrors 160
		assertEquals(4.24f, diagram.getPolarDiagramValue(10, 40), 0f);
		assertEquals(4.24f, diagram.getPolarDiagramValue(10, 320), 0f);
		assertEquals(5.45f, diagram.getPolarDiagramValue(10, 200), 0f);
		// no speed head to wind, nor for a wind speed outside the table
		assertEquals(0f, diagram.getPolarDiagramValue(10, 30), 0f);
		assertEquals(0f, diagram.getPolarDiagramValue(31, 90), 0f);
		// tack angle: GAMA_1 up to 140 degrees off the wind, GAMA_2 beyond; wind speeds clamped into the table
		assertEquals(82, diagram.getGama(140, 12));
		assertEquals(90, diagram.getGama(141, 12));
		assertEquals(82, diagram.getGama(40, 50));
	}

	@Test
	public void unreadableBoatFailsUntilAGoodOneIsChosen() throws Exception {
		startRouteMap();
		PrefsValues prefs = Globals.getInstance().getPrefsValues();
		prefs.setUserDiagramFilePath("/Cruiser");
		prefs.setUserDiagramFileName("broken");
		try {
			Globals.getInstance().initPolarDiagram();
			fail("missing file");
		} catch (FileNotFoundException expected) {
		}
		FileWriter out = new FileWriter(new File(CommonUtils.getStorageDirectory(), "Nawi/Boats/Cruiser/broken.txt"));
		out.write("4,5\n0,0.00,0.00\n90,fast,3.00\n");
		out.close();
		try {
			Globals.getInstance().initPolarDiagram();
			fail("malformed file");
		} catch (NumberFormatException expected) {
		}
		prefs.setUserDiagramFileName("50'");
		Globals.getInstance().initPolarDiagram();
		assertEquals(4.24f, Globals.getInstance().getPolarDiagram().getPolarDiagramValue(10, 40), 0f);
	}
}
