/*
 * Supplies the augmented reality data source with pins for the route's start, turning point and
 * destination, read from the stored preferences each time markers are requested. The constructor
 * decodes one bitmap per pin kind from the app resources. getMarkers then builds an icon marker
 * for each point that is set, in start, turn, destination order.
 */
package sk.elradex.nawi.trial.data;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;

import com.jwetherell.augmented_reality.data.DataSource;
import com.jwetherell.augmented_reality.ui.IconMarker;
import com.jwetherell.augmented_reality.ui.Marker;

import java.util.ArrayList;
import java.util.List;

import sk.elradex.nawi.trial.app.PrefsValues;
import sk.elradex.nawi.trial.app.R;

/**
 * DataSource implementation to get START, TURN and DEST locations to display.
 *
 */
public class LocationDataSource extends DataSource {

	/**
	 * Static, so every instance shares the bitmaps, and each new construction decodes and replaces
	 * them.
	 */
	private static Bitmap iconStart = null;
	private static Bitmap iconTurn = null;
	private static Bitmap iconDest = null;
	private List<Marker> cachedMarkers = new ArrayList<Marker>();
	
	private PrefsValues prefs;

	
	public LocationDataSource(Resources res, PrefsValues prefs) {
		super();
		// Fails fast with NullPointerException before any state is set when no resources are
		// given.
		if (res == null){
			throw new NullPointerException();
		}
		
		this.prefs = prefs; 
		
		createIconStart(res);
		createIconTurn(res);
		createIconDest(res);
	}

	protected void createIconStart(Resources res) {
		if (res == null){
			throw new NullPointerException();
		}

		iconStart = BitmapFactory.decodeResource(res, R.drawable.pin_start);
	}

	protected void createIconTurn(Resources res) {
		if (res == null){
			throw new NullPointerException();
		}

		iconTurn = BitmapFactory.decodeResource(res, R.drawable.pin_tack);
	}
	
	protected void createIconDest(Resources res) {
		if (res == null){
			throw new NullPointerException();
		}

		iconDest = BitmapFactory.decodeResource(res, R.drawable.pin_dest);
	}
	
	@Override
	public List<Marker> getMarkers() {
		Marker marker = null;
		// The list is rebuilt on every call from the current prefs.
		cachedMarkers.clear();
		
		// Passing null as the default means an unset point comes back null and gets no marker.
		Location startLocation = prefs.getStartLocation(null);
		if (startLocation != null) {
			marker = new IconMarker("START", startLocation.getLatitude(), startLocation.getLongitude(), startLocation.getAltitude(),
					Color.DKGRAY, iconStart);
			cachedMarkers.add(marker);			
		}
		
		Location turnLocation = prefs.getTurnLocation(null);
		if (turnLocation != null) {
			marker = new IconMarker("TURN", turnLocation.getLatitude(), turnLocation.getLongitude(), turnLocation.getAltitude(),
					Color.DKGRAY, iconTurn);
			cachedMarkers.add(marker);			
		}
		
		Location destLocation = prefs.getDestLocation(null);
		if (destLocation != null) {
			marker = new IconMarker("DEST", destLocation.getLatitude(), destLocation.getLongitude(), destLocation.getAltitude(),
					Color.DKGRAY, iconDest);
			cachedMarkers.add(marker);			
		}
		
		// The same list object is returned on each call and is cleared and refilled on the next,
		// so callers holding it see it change.
		return cachedMarkers;
	}

}
