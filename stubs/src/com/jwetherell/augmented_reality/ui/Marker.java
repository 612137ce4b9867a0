/*
 * Stand-in for com.jwetherell.augmented_reality.ui.Marker of the Android Augmented Reality
 * library, which no registry serves. Written from the app's callers only.
 */
package com.jwetherell.augmented_reality.ui;

/**
 * A named place to show in an augmented-reality view, drawn in its colour.
 */
public class Marker {

	private final String mName;
	private final double mLatitude;
	private final double mLongitude;
	private final double mAltitude;
	private final int mColor;

	/**
	 * @param altitude in metres
	 * @param color ARGB colour
	 */
	public Marker(String name, double latitude, double longitude, double altitude, int color) {
		mName = name;
		mLatitude = latitude;
		mLongitude = longitude;
		mAltitude = altitude;
		mColor = color;
	}

	public String getName() {
		return mName;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public double getAltitude() {
		return mAltitude;
	}

	public int getColor() {
		return mColor;
	}
}
