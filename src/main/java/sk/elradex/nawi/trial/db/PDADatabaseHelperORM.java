/*
 * Runs the app's SQLite database through OrmLite. It creates the Trip and GpsLocation tables on
 * first open, rebuilds them when the version changes, and hands out DAOs for both. Callers go
 * through getInstance, which caches one helper in a static field until releaseHelper clears it.
 * Each TripDao it returns has a GpsLocationDao wired in, and any SQLException is rethrown as the
 * unchecked PDAInternalError.
 */
package sk.elradex.nawi.trial.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import sk.elradex.nawi.trial.base.GpsLocation;
import sk.elradex.nawi.trial.base.Trip;
import sk.elradex.nawi.trial.base.dao.GpsLocationDao;
import sk.elradex.nawi.trial.base.dao.TripDao;
import sk.elradex.nawi.trial.exception.internal.PDAInternalError;

public class PDADatabaseHelperORM extends OrmLiteSqliteOpenHelper
{
	public static final String		DATABASE_NAME	= "NAWI_Database";
	/**
	 * Raising this number makes the next open run onUpgrade, which drops both tables together with
	 * their data.
	 */
	public static final int			DATABASE_VERSION	= 2;

	private static final String	LOG_TAG			= "PDADatabaseHelper";
	private static PDADatabaseHelperORM			helper;

	/**
	 * The context is used only on the first call; later calls return the cached helper, whatever
	 * context they pass, until releaseHelper runs.
	 */
	public static PDADatabaseHelperORM getInstance( Context context )
	{
		if (helper == null)
		{
			helper = OpenHelperManager.getHelper( context, PDADatabaseHelperORM.class );
		}
		return helper;
	}

	public static void releaseHelper()
	{
		if (helper != null)
		{
			// Clearing the field after the release lets the next getInstance obtain a fresh helper
			// from OpenHelperManager.
			OpenHelperManager.releaseHelper();
			helper = null;
		}
	}

	/**
	 * Constructs an instance of this class. Use method getInstance( Context context ) instead.
	 *
	 * @param context
	 */
	public PDADatabaseHelperORM( Context context ) {
		super( context, DATABASE_NAME, null, DATABASE_VERSION );
	}

	@Override
	public void onCreate( SQLiteDatabase db, ConnectionSource connectionSource )
	{
		Log.i( LOG_TAG, "START: Create database." );
		try
		{
			TableUtils.createTable( connectionSource, Trip.class );
			TableUtils.createTable( connectionSource, GpsLocation.class );
		}
		catch (final SQLException sqle)
		{
			Log.e( LOG_TAG, "Could not create database.", sqle );
			throw new PDAInternalError( "Could not create database.", sqle );
		}
		Log.i( LOG_TAG, "END: Create database." );
	}

	@Override
	public void onUpgrade( SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion )
	{
		Log.i( LOG_TAG, "START: Upgrade database from old version " + oldVersion + " to " + newVersion );
		try
		{
			// The true flag makes dropTable ignore errors, such as a table that does not exist;
			// other drop failures are only logged, and the rebuild below still runs.
			TableUtils.dropTable( connectionSource, Trip.class, true );
			TableUtils.dropTable( connectionSource, GpsLocation.class, true );
		}
		catch (final SQLException sqle)
		{
			Log.e( LOG_TAG, "Could not drop database.", sqle );
		}
		onCreate( db );
		Log.i( LOG_TAG, "END: Upgrade database." );
	}

	public TripDao getTripDao()
	{
		try
		{
			TripDao tripDao = getDao( Trip.class );
			// Every call links the GpsLocation DAO into the TripDao before returning it.
			tripDao.setGpsLocationDao( getGpsLocationDao() );
			return tripDao;
		}
		catch (final SQLException sqle)
		{
			throw new PDAInternalError( sqle );
		}
	}

	public GpsLocationDao getGpsLocationDao()
	{
		try
		{
			return getDao( GpsLocation.class );
		}
		catch (final SQLException sqle)
		{
			throw new PDAInternalError( sqle );
		}
	}

}
