/*
 * Static shortcuts to Trip storage through the shared PDADatabaseHelperORM instance: save or
 * update one trip, load every trip, or delete all trip rows.
 */
package sk.elradex.nawi.trial.db;

import android.content.Context;

import java.sql.SQLException;
import java.util.List;

import sk.elradex.nawi.trial.base.Trip;

public class DatabaseUtils
{

	public static void createOrUpdateTrip( Trip trip, Context context )
	{
		PDADatabaseHelperORM.getInstance( context ).getTripDao().createOrUpdate( trip );

	}

	public static List<Trip> findAllTrips( Context context )
	{
		return PDADatabaseHelperORM.getInstance( context ).getTripDao().findAll();
	}

	public static void deleteAllTrips( Context context )
	{
		// A SQLException is swallowed here, so a failed delete leaves the rows in place and the
		// caller gets no signal.
		try
		{
			PDADatabaseHelperORM.getInstance( context ).getTripDao().deleteBuilder().delete();
		}
		catch (SQLException sqle)
		{}
	}

}
