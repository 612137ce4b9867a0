package sk.elradex.nawi.trial.base;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import sk.elradex.nawi.trial.base.dao.GpsLocationDao;

/**
 * One recorded point of a Trip, stored by ORMLite through GpsLocationDao. The time is in
 * milliseconds since the epoch, and the time difference is the offset from the trip's start that
 * Trip.addLocation sets.
 */
@DatabaseTable(daoClass = GpsLocationDao.class)
public class GpsLocation implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	private Long id;

	@DatabaseField
	private double latitude;

	@DatabaseField
	private double longitude;

	@DatabaseField
	private double altitude;

	@DatabaseField
	private long time;

	@DatabaseField
	private long timeDifference;

	@DatabaseField(foreign = true)
	private Trip trip;

	/**
	 * Used by ORMLite when it reads a row.
	 */
	GpsLocation() {
	}

	public GpsLocation(double latitude, double longitude, double altitude, long time, Trip trip) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.time = time;
		this.trip = trip;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public long getTime() {
		return time;
	}

	public long getTimeDifference() {
		return timeDifference;
	}

	public void setTimeDifference(long timeDifference) {
		this.timeDifference = timeDifference;
	}
}
