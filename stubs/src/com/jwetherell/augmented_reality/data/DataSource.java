/*
 * Stand-in for com.jwetherell.augmented_reality.data.DataSource of the Android Augmented Reality
 * library, which no registry serves. Written from the app's callers only.
 */
package com.jwetherell.augmented_reality.data;

import com.jwetherell.augmented_reality.ui.Marker;

import java.util.List;

/**
 * Supplies the markers an augmented-reality view shows.
 */
public abstract class DataSource {

	/**
	 * @return the markers to show
	 */
	public abstract List<Marker> getMarkers();
}
