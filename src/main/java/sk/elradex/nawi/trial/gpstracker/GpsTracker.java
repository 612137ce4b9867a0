/*
 * Builds a Trip from position fixes. onLocationChanged filters each incoming Location and keeps
 * the latest accepted one with the time it arrived. addLocation turns that fix into a GpsLocation
 * appended to the trip, so points are sampled only when it is called, and saveTrip persists the
 * trip.
 */
package sk.elradex.nawi.trial.gpstracker;

import android.content.Context;
import android.location.Location;

import java.util.Date;

import sk.elradex.nawi.trial.base.GpsLocation;
import sk.elradex.nawi.trial.base.Trip;
import sk.elradex.nawi.trial.db.DatabaseUtils;

public class GpsTracker
{
	private Location				lastAddedLocation;
	private Location				lastLocation;
	private Trip						trip;
	private long 						ts, mPreviousLocTime = 0, mLastLocTS = 0;
	private float 						distanceTravelled, distanceToLast;
				
	public GpsTracker()
	{
		super();
		this.trip = new Trip( "New Trip", new Date() );
	}

	public void onLocationChanged(Location location) {
		
		// The first fix is taken whatever its accuracy. Later fixes need an accuracy under 100
		// metres, and a Location with no accuracy reports 0, so it passes.
		if (lastLocation == null) {
			lastLocation = location;

			// This is the current time in MilliSeconds
			mLastLocTS = System.currentTimeMillis() ;
		}
		else if (location.getAccuracy() < 100) //
			{

				// When the speed is 0, only the time is refreshed and the last location is kept.
				if (location.getSpeed() == 0) {

					// This is the current time in MilliSeconds
					mLastLocTS = System.currentTimeMillis();


				} else {
					this.lastLocation = location;

					// This is the current time in MilliSeconds
					mLastLocTS = System.currentTimeMillis();
				}

			}
	}

	public Trip getTrip()
	{
		return trip;
	}

	public Location addLocation()
	{
		Location location = null;
		if (this.lastLocation != null) {
			if (this.lastAddedLocation == null) {
				this.lastAddedLocation = this.cloneLocation( this.lastLocation );
			}
			// A point is appended when the trip is empty or the fix differs by equals from the
			// last appended one. Otherwise, and also before any fix has arrived, null is returned.
			if (this.trip.getLocation().isEmpty() || !this.lastAddedLocation.equals( this.lastLocation )) {
				this.trip.addLocation( new GpsLocation( this.lastLocation.getLatitude(), this.lastLocation.getLongitude(),
						this.lastLocation.getAltitude(), mLastLocTS, this.trip ) );
				this.lastAddedLocation = cloneLocation( this.lastLocation );
				location = this.lastAddedLocation;
			}
		}
		return location;
	}

	private Location cloneLocation( Location location )
	{
		// Returns the same object, so after an append lastAddedLocation and lastLocation share one
		// instance.
		return location;
	}

	public void saveTrip( Context context )
	{
		DatabaseUtils.createOrUpdateTrip( trip, context );
	}
}
