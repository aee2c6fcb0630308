/*
 * Synchronized entry point that shares one HotspotApDao between the updater and the query. Each
 * call opens the database if needed, and on any exception closes it so the next call reopens it.
 * After close, dao is null and every later call does nothing or returns false.
 */
package com.norbelix.mobile.lbs.location.offline;

import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.List;

public class OfflineLocationManager
{
	private OfflineLocationKeeper updator;
	private OfflineLocationQuery query;
	private HotspotApDao dao;

	public OfflineLocationManager()
	{
		updator = new OfflineLocationKeeper();
		query = new OfflineLocationQuery();
		dao = new HotspotApDao();
		updator.dao = dao;
		query.dao = dao;
	}

	public synchronized void close()
	{
		if (dao != null)
			dao.close();
		dao = null;
	}

	public synchronized void setSotrePath(String storePath)
	{
		if (dao != null)
		{
			dao.setSotrePath(storePath);
		}
	}
	
	public synchronized boolean getLocation(List<String> aplist, List<String> celllist,
			QHLocation location)
	{
		boolean ret = false;
		
		if (dao == null)
			return false;

		try
		{
			dao.open();
			ret = query.getLocation(aplist, celllist,location);
			if(ret)
				location.setType(6);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			dao.close();
			ret = false;
		}	
		
		return ret;
	}
	
	public synchronized void update(List<String> aplist, List<String> celllist, 
			double lat, double lng)
	{	
		if (dao == null)
			return;		
		
		// A 0,0 position is treated as no fix and ignored.
		if( lat == 0 && lng == 0 )
		    return;
		boolean inTransaction = false;
		
		try
		{
			dao.open();
			dao.db.beginTransaction();
			inTransaction = true;
			updator.update(aplist, celllist, lat, lng);
			dao.db.setTransactionSuccessful();
			// Cleared before endTransaction so that a failure there does not make the catch block
			// end the transaction a second time.
			inTransaction = false;
			dao.db.endTransaction();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();	
			if (inTransaction)
				dao.db.endTransaction();
			dao.close();
		}	
	}
}
