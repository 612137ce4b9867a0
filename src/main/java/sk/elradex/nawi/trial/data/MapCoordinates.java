package sk.elradex.nawi.trial.data;

import android.location.Location;

/**
 * Bounds of one map of the map server: its folder (path), its name and the latitude and
 * longitude of its left bottom and right top corners.
 */
public class MapCoordinates {

	private String path;
	private String name;
	private double leftBottomLat;
	private double leftBottomLng;
	private double rightTopLat;
	private double rightTopLng;

	public MapCoordinates(String path, String name, double leftBottomLat, double leftBottomLng,
			double rightTopLat, double rightTopLng) {
		this.path = path;
		this.name = name;
		this.leftBottomLat = leftBottomLat;
		this.leftBottomLng = leftBottomLng;
		this.rightTopLat = rightTopLat;
		this.rightTopLng = rightTopLng;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public double getLeftBottomLat() {
		return leftBottomLat;
	}

	public double getLeftBottomLng() {
		return leftBottomLng;
	}

	public double getRightTopLat() {
		return rightTopLat;
	}

	public double getRightTopLng() {
		return rightTopLng;
	}

	/**
	 * True when the location lies within the bounds, edges included. A null location (no fix yet)
	 * is in no map.
	 */
	public boolean isInMap(Location location) {
		return location != null
				&& location.getLatitude() >= leftBottomLat && location.getLatitude() <= rightTopLat
				&& location.getLongitude() >= leftBottomLng && location.getLongitude() <= rightTopLng;
	}
}
