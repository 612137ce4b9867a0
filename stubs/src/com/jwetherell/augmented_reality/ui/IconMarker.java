/*
 * Stand-in for com.jwetherell.augmented_reality.ui.IconMarker of the Android Augmented Reality
 * library, which no registry serves. Written from the app's callers only.
 */
package com.jwetherell.augmented_reality.ui;

import android.graphics.Bitmap;

/**
 * A marker shown as an icon.
 */
public class IconMarker extends Marker {

	private final Bitmap mBitmap;

	public IconMarker(String name, double latitude, double longitude, double altitude, int color,
			Bitmap bitmap) {
		super(name, latitude, longitude, altitude, color);
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
