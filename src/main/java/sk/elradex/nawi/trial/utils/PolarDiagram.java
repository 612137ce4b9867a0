/*
 * Loads a boat's polar diagram from a text file on external storage and answers two lookups: boat
 * speed for a wind speed and wind angle, and a gama angle for a wind speed. One lazily created
 * shared instance parses the file in its constructor. readMinMaxWindSpeed reads the header line
 * and readDiagram reads the body tokens, each reading the file again. initDiagram then walks those
 * tokens into the maps that both lookups read.
 */
package sk.elradex.nawi.trial.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import sk.elradex.nawi.trial.app.PrefsValues;

public class PolarDiagram {

	/**
	 * Smallest and largest header wind speed under the keys "min" and "max"; initDiagram assigns
	 * columns from them and getGama clamps to them.
	 */
	private Map<String, Integer> minMaxMap;
	/**
	 * Speeds rounded to two decimals, keyed by wind speed and angle, including mirrored angles
	 * added while parsing.
	 */
	private LinkedHashMap<MyKey, BigDecimal> polarDiagram;
	/**
	 * GAMA_1 row values keyed by wind speed, read by getGama when eta is at most 140.
	 */
	private LinkedHashMap<Integer, BigDecimal> gama1Map;
	/**
	 * GAMA_2 row values keyed by wind speed, read by getGama when eta is above 140.
	 */
	private LinkedHashMap<Integer, BigDecimal> gama2Map;

	private enum ValueType {
		TauV, Gama1, Gama2
	};

	private static PolarDiagram instance;

	/**
	 * Rewritten by every getPolarDiagramValue call; it keeps only the last lookup key.
	 */
	private MyKey key;

	private PolarDiagram() throws Exception {
		initDiagram();
	}

	/**
	 * If the constructor throws, instance stays null, so the next call reads the file again.
	 */
	public static synchronized PolarDiagram getInstance() throws Exception {
		if (instance == null) {
			instance = new PolarDiagram();
		}
		return instance;
	}

	/**
	 * Exact lookup with no clamping or interpolation: a pair absent from the diagram returns 0.0.
	 */
	public float getPolarDiagramValue(int windSpeed, int tauV) throws Exception {
		if (polarDiagram == null) {
			initDiagram();
		}

		key = new MyKey(windSpeed, tauV);

		return polarDiagram.containsKey(key) ? polarDiagram.get(key).floatValue() : 0.0f;

	}

	public int getGama(int eta, int windSpeed) throws Exception {
		int gama = 0;

		// clamp the wind speed into the range covered by the diagram
		if (windSpeed < minMaxMap.get("min")) {
			windSpeed = minMaxMap.get("min");
		} else if (windSpeed > minMaxMap.get("max")) {
			windSpeed = minMaxMap.get("max");
		}

		// intValue drops the fraction, so a stored 42.75 returns 42; a wind speed inside the range
		// but missing from the chosen GAMA row throws.
		if (eta <= 140) {
			if (gama1Map.containsKey(windSpeed)) {
				gama = gama1Map.get(windSpeed).intValue();
			} else {
				throw new Exception("Gama value not found");
			}
		} else {
			if (gama2Map.containsKey(windSpeed)) {
				gama = gama2Map.get(windSpeed).intValue();
			} else {
				throw new Exception("Gama value not found");
			}
		}

		return gama;
	}

	public void initDiagram() throws Exception {
		
		// Fresh maps on every call, so a reload replaces earlier entries instead of merging with
		// them.
		polarDiagram = new LinkedHashMap<MyKey, BigDecimal>();
		gama1Map = new LinkedHashMap<Integer, BigDecimal>();
		gama2Map = new LinkedHashMap<Integer, BigDecimal>();

		try {

			minMaxMap = readMinMaxWindSpeed();

			int calculatedKey = 0;

			// the first column of each row holds the row type (TauV, GAMA_1 or GAMA_2)
			int windSpeedStart = minMaxMap.get("min") - 1;
			// Columns map to wind speeds by position only. windSpeed runs from min-1 (the label
			// column) to max and then wraps, so each row needs exactly max-min+2 tokens. Example:
			// header "4,6,8" gives 4 and 8, so row "52,1,2,3,4,5" stores 1..5 for speeds 4..8 at
			// angle 52.
			int windSpeed = windSpeedStart;
			int windSpeedMax = minMaxMap.get("max");
			// The mirror angle is 360 - tauV, so 52 mirrors to 308 and 0 to 360.
			int angles = 360;
			int anglesStart = 0;
			int tauV = 0;

			ValueType valueType = ValueType.TauV;
			Iterator<String> iterator = readDiagram();

			while (iterator.hasNext()) {

				if (windSpeed == windSpeedStart) {
					String label = iterator.next();

					if (label.equals("GAMA_1")) {
						valueType = ValueType.Gama1;
					} else if (label.equals("GAMA_2")) {
						valueType = ValueType.Gama2;
					} else {
						tauV = Integer.valueOf(label);
						valueType = ValueType.TauV;
					}

				} else {
					switch (valueType) {
					case TauV:
						// The float is widened to double and rounded half up to two decimals.
						BigDecimal speed = new BigDecimal(Float.valueOf(iterator.next()));
						speed = speed.setScale(2, BigDecimal.ROUND_HALF_UP);
						
						polarDiagram.put(new MyKey(windSpeed, tauV),
								speed);

						// the diagram is symmetric, mirror the value to the other side
						calculatedKey = (angles - tauV) + anglesStart;
						
						MyKey key = new MyKey(windSpeed, calculatedKey);
						// A mirror only fills an empty angle, so an angle with its own row keeps
						// its file value whichever comes first; 180 mirrors onto itself and is
						// skipped.
						if (!polarDiagram.containsKey(key)) {
							polarDiagram.put(key, speed);
						}
						break;
					case Gama1:
						// A repeated GAMA row overwrites earlier values for the same wind speeds.
						gama1Map.put(windSpeed, new BigDecimal(Float.valueOf(iterator.next())).setScale(2, BigDecimal.ROUND_HALF_UP));
						break;
					case Gama2:
						gama2Map.put(windSpeed, new BigDecimal(Float.valueOf(iterator.next())).setScale(2, BigDecimal.ROUND_HALF_UP));
						break;
					}
				}

				windSpeed++;

				if (windSpeed > windSpeedMax) {
					windSpeed = windSpeedStart;
				}

			}

		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Uses the text up to the first line break, or the whole file if there is none; every
	 * comma-separated token must parse as an integer.
	 */
	private Map<String, Integer> readMinMaxWindSpeed() throws Exception {
		String fileDiagram = readDiagramFile();
		if (fileDiagram == null)
			throw new Exception("Error reading polar diagram file");

		// With any "\n" present, "\r" is removed first so CRLF files cut cleanly; files using only
		// "\r" are cut at the first "\r".
		if (fileDiagram.contains("\n")) {
			fileDiagram = fileDiagram.replace("\r", "");
			fileDiagram = fileDiagram.substring(0, fileDiagram.indexOf("\n"));
		} else if (fileDiagram.contains("\r")) {
			fileDiagram = fileDiagram.replace("\n", "");
			fileDiagram = fileDiagram.substring(0, fileDiagram.indexOf("\r"));
		}

		String[] values = fileDiagram.split(",");
		int min = 360;
		int max = 0;
		int windSpeed = 0;

		for (String value : values) {
			windSpeed = Integer.valueOf(value);

			if (windSpeed < min)
				min = windSpeed;

			if (windSpeed > max)
				max = windSpeed;
		}

		Map<String, Integer> map = new HashMap<String, Integer>(2);

		map.put("min", min);
		map.put("max", max);

		return map;
	}

	/**
	 * Drops the header line and turns line breaks into commas, so rows become one flat token
	 * stream; split drops trailing empty tokens, so a final line break adds none.
	 */
	private Iterator<String> readDiagram() throws Exception {
		String fileDiagram = readDiagramFile();
		if (fileDiagram == null)
			throw new Exception("Error reading polar diagram file");

		if (fileDiagram.contains("\n")) {
			fileDiagram = fileDiagram.substring(fileDiagram.indexOf("\n") + 1);
			fileDiagram = fileDiagram.replace("\r", "");
			fileDiagram = fileDiagram.replace("\n", ",");
		} else if (fileDiagram.contains("\r")) {
			fileDiagram = fileDiagram.substring(fileDiagram.indexOf("\r") + 1);
			fileDiagram = fileDiagram.replace("\n", "");
			fileDiagram = fileDiagram.replace("\r", ",");
		}

		String[] values = fileDiagram.split(",");
		return Arrays.asList(values).iterator();
	}

	/**
	 * A non-null user file name selects the user's path and name, otherwise the system one; both
	 * resolve under Nawi/Boats with a .txt suffix.
	 */
	private String readDiagramFile() throws IOException {
		PrefsValues prefs = Globals.getInstance().getPrefsValues();
		File diagramFile = null;

		if (prefs.getUserDiagramFileName() == null) {
			diagramFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Nawi/Boats" + "/"
					+ prefs.getSystemDiagramFilePath() + "/" + prefs.getSystemDiagramFileName() + ".txt");
		} else {
			diagramFile = new File(Environment.getExternalStorageDirectory().getPath() + "/Nawi/Boats" + "/"
					+ prefs.getUserDiagramFilePath() + "/" + prefs.getUserDiagramFileName() + ".txt");
		}

		InputStream is = new FileInputStream(diagramFile);
		// The read loops because one read may return fewer bytes; it stops early at end of stream,
		// leaving unfilled bytes as zero.
		byte[] buffer = new byte[(int) diagramFile.length()];
		int length = buffer.length;
		int counter = 0;
		int readBytes = 0;

		try {
			while (counter < length) {
				readBytes = is.read(buffer, counter, length - counter);
				if (readBytes == -1)
					break;
				counter += readBytes;
			}
		} finally {
			is.close();
		}

		return new String(buffer, Charset.forName("UTF-8"));
	}

	/**
	 * As an inner class, equals and hashCode include the enclosing instance, so keys only match
	 * keys from the same PolarDiagram. A stored key must not be changed through its setters, or
	 * its hash no longer matches its map entry.
	 */
	private class MyKey {
		private int windSpeed;
		private int tauV;

		public MyKey(int windSpeed, int tauV) {
			this.windSpeed = windSpeed;
			this.tauV = tauV;
		}

		public int getWindSpeed() {
			return windSpeed;
		}

		public void setWindSpeed(int windSpeed) {
			this.windSpeed = windSpeed;
		}

		public int getTauV() {
			return tauV;
		}

		public void setTauV(int tauV) {
			this.tauV = tauV;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + tauV;
			result = prime * result + windSpeed;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MyKey other = (MyKey) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (tauV != other.tauV)
				return false;
			if (windSpeed != other.windSpeed)
				return false;
			return true;
		}

		private PolarDiagram getOuterType() {
			return PolarDiagram.this;
		}

	}
}
