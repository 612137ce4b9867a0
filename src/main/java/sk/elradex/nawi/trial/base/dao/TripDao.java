/*
 * ORMLite data access object for Trip, named by Trip's daoClass, that saves a trip with its points
 * through an injected GpsLocationDao and lists trips newest first, wrapping SQLException in
 * PDAInternalError.
 */
package sk.elradex.nawi.trial.base.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.List;

import sk.elradex.nawi.trial.base.GpsLocation;
import sk.elradex.nawi.trial.base.Trip;
import sk.elradex.nawi.trial.exception.internal.PDAInternalError;

public class TripDao extends BaseDaoImpl<Trip, Long> {

	/**
	 * Must be set through setGpsLocationDao before createOrUpdate runs on a trip with points,
	 * since that method dereferences it for each point; with no points it is not touched.
	 */
	private GpsLocationDao gpsLocationDao;

    protected TripDao(ConnectionSource connectionSource, DatabaseTableConfig<Trip> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    public TripDao(Class<Trip> dataClass) throws SQLException {
        super(dataClass);
    }

    public TripDao(ConnectionSource connectionSource, Class<Trip> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }
    
    @Override
    public CreateOrUpdateStatus createOrUpdate(Trip data) {
        try {
            // The trip row is written first, then each point one by one with no surrounding
            // transaction, so an error partway leaves the trip and the earlier points stored.
            CreateOrUpdateStatus retStatus = super.createOrUpdate(data);            
            for (GpsLocation locData:data.getLocation()) {
            	this.gpsLocationDao.createOrUpdate(locData);
            }
            return retStatus;
        } catch (SQLException e) {
            throw new PDAInternalError(e);
        }
    }
    
    public Trip findById(Long id) {
    	try {
			return this.queryForId(id);			
		} catch (SQLException e) {
			throw new PDAInternalError(e);
		}
    }    

    public List<Trip> findAll() {
    	try {
                // Descending order on startDate puts the newest trip first, and trips with a null
                // startDate are left out.
                Where<Trip, Long> where = this.queryBuilder().orderBy("startDate", false).where().isNotNull("startDate");
    		return where.query();			
		} catch (SQLException e) {
			throw new PDAInternalError(e);
		}
    }



	public GpsLocationDao getGpsLocationDao() {
		return gpsLocationDao;
	}

	public void setGpsLocationDao(GpsLocationDao gpsLocationDao) {
		this.gpsLocationDao = gpsLocationDao;
	}
    
    
}
