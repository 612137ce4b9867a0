/*
 * Persists a recorded ride as an ORMLite trip row whose GPS points are loaded eagerly, ordered by
 * id, and replays them through an in-memory cursor. addLocation stamps each point with its offset
 * from startDate, getNextPoint peeks under the cursor, and the getNextGpsLocation methods read and
 * advance it. Each read copies the collection into a new list to index it, so one read costs time
 * linear in the number of points.
 */
package sk.elradex.nawi.trial.base;

import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.osmdroid.util.GeoPoint;

import sk.elradex.nawi.trial.base.dao.TripDao;
import sk.elradex.nawi.trial.xmlparser.Util;

@DatabaseTable(tableName = "trip", daoClass = TripDao.class)
public class Trip implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	private Long id;

    /**
     * Replay cursor into location; it has no DatabaseField, so it is not stored in the database
     * and starts at 0 on each trip built, and only the getNextGpsLocation methods move it.
     */
    int index=0;
    
	@DatabaseField
	private String name;
	
	@DatabaseField(columnName = "startDate")
	private Date startDate;
	
	@DatabaseField(columnName = "endDate")
	private Date endDate;
	
	@ForeignCollectionField(eager = true, orderColumnName = "id")
	private Collection<GpsLocation> location;
		
	public Trip() {
		// The name embeds the current time as a UTC string; startDate is now and endDate stays
		// null until set.
		this("New_ride_" + Util.convertTimestampToUTCString(new Date().getTime()), new Date());
	}

	public Trip(String name, Date startDate) {
		this(name, startDate, null);
	}

	public Trip(String name, Date startDate, Date endDate) {
		super();

		this.name = name;
		this.startDate = startDate;
		this.endDate = endDate;
		this.location = new ArrayList<GpsLocation>();
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Collection<GpsLocation> getLocation() {
		return location;
	}

	public void setLocation(List<GpsLocation> location) {
		this.location = location;
	}

	public void addLocation(GpsLocation location) {
		// Stores the offset in milliseconds from the trip start, e.g. startDate at 1000 and a fix
		// at 4500 give 3500, so startDate must be non-null here.
		location.setTimeDifference(location.getTime()-this.startDate.getTime());
		this.location.add(location);
	}

	public GeoPoint getCenterPoint() {
		GeoPoint gp = null;

		// Returns the first location in collection order rather than a computed centre, and null
		// when there are no points.
		if (this.location != null && !this.location.isEmpty()) {
			GpsLocation gpsLoc = new ArrayList<GpsLocation>(this.location).get(0);			
			Location loc = new Location("");
			loc.setLatitude(gpsLoc.getLatitude());
			loc.setLongitude(gpsLoc.getLongitude());
			gp = new GeoPoint(loc);
		}
		return gp;
	}
        
        public GeoPoint getNextPoint() {
            GeoPoint gp = null;

            // Does not advance index.
            if (index < this.location.size()) {
                GpsLocation gpsLoc = new ArrayList<GpsLocation>(this.location).get(index);			
                Location loc = new Location("");
                loc.setLatitude(gpsLoc.getLatitude());
                loc.setLongitude(gpsLoc.getLongitude());
                gp = new GeoPoint(loc);
            }
            return gp;
        }
        
        public GpsLocation getNextGpsLocation() {
            GpsLocation gpsLoc = null;

            if (index < this.location.size()) {
                gpsLoc = new ArrayList<GpsLocation>(this.location).get(index);	
                index++;
            }
            return gpsLoc;
        }	
        
        public GpsLocation getNextGpsLocation(long time) {            
            GpsLocation gpsLoc = null;            
    		boolean loop = true;
    		// Consumes points until one has timeDifference not below time and returns it, or null
    		// once the points run out; skipped points stay consumed. Example: offsets 0, 2000,
    		// 5000 with time 3000 from cursor 0 return the 5000 point and leave the cursor at 3.
    		while (loop) {
    			gpsLoc = getNextGpsLocation();
    			if (gpsLoc != null && gpsLoc.getTimeDifference() < time) {
    				// continue loop
    			} else {
    				loop = false;
    			}
    		}
            return gpsLoc;
        }	
        
        
}
