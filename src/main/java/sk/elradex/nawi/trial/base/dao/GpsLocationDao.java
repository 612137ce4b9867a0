/*
 * ORMLite data access object for GpsLocation rows whose save and lookup methods turn the checked
 * SQLException into PDAInternalError, so callers need no throws clause.
 */
package sk.elradex.nawi.trial.base.dao;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;

import sk.elradex.nawi.trial.base.GpsLocation;
import sk.elradex.nawi.trial.exception.internal.PDAInternalError;

public class GpsLocationDao extends BaseDaoImpl<GpsLocation, Long> {



    protected GpsLocationDao(ConnectionSource connectionSource, DatabaseTableConfig<GpsLocation> tableConfig)
            throws SQLException {
        super(connectionSource, tableConfig);
    }

    public GpsLocationDao(Class<GpsLocation> dataClass) throws SQLException {
        super(dataClass);        
    }

    
    public GpsLocationDao(ConnectionSource connectionSource, Class<GpsLocation> dataClass)
            throws SQLException {
        super(connectionSource, dataClass);
    }
    
    /**
     * Inserts or updates by id and reports which happened through the returned status.
     */
    @Override
    public CreateOrUpdateStatus createOrUpdate(GpsLocation data) {
        try {
            return super.createOrUpdate(data);            
        } catch (SQLException e) {
            throw new PDAInternalError(e);
        }
    }
    
    /**
     * Returns null when no row has this id, as queryForId does; a database error surfaces as
     * PDAInternalError.
     */
    public GpsLocation findById(Long id) {
    	try {
			return this.queryForId(id);
		} catch (SQLException e) {
			throw new PDAInternalError(e);
		}
    }
    
    
}
