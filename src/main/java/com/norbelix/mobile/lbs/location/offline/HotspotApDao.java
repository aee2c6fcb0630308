/*
 * Reads and writes HotspotAp rows keyed by bssid, with an LruCache built for 500 entries in front
 * of lookups. getByKey checks the cache, then queries the database and caches the first matching
 * row, returning null when none exists; insert also caches the new object.
 */
package com.norbelix.mobile.lbs.location.offline;

import android.content.ContentValues;
import android.database.Cursor;

import com.norbelix.mobile.lbs.util.LruCache;

class HotspotApDao extends DatabaseManager
{
	final String tableName = "HotspotAp";
	private LruCache cache;
	
	public HotspotApDao()
	{
		super();
		cache = new LruCache( 500 );
	}
	
	public void insert( HotspotAp ap )
	{
		ContentValues cv = new ContentValues();
		ap.fillTo( cv );
		db.insert(tableName, null, cv);
		cache.put(ap.getBssid(), ap);
	}
	
	public boolean update( HotspotAp ap )
	{		
		ContentValues cv = new ContentValues();
		ap.fillTo( cv );
		String[] arg = new String[1];
		arg[0] = ap.getBssid();
		// Returns true when a row with this bssid existed and was rewritten.
		int ret = db.update(tableName, cv, "bssid=?", arg);
		return ret > 0;
	}
	
	public boolean delete(HotspotAp ap)
	{
		db.execSQL("delete from " + tableName + " where bssid=?", new Object[]{ap.getBssid()});		
		return true;
	}
	
	public HotspotAp getByKey( String bssid )
	{
		// A cache hit skips the database entirely.
		HotspotAp ap = (HotspotAp)cache.get(bssid);
		if(ap != null)
			return ap;
		
		Cursor c = db.rawQuery( HotspotAp.selectSql + " where bssid=?", new String[]{bssid});
		try
		{
			while ( c.moveToNext() )
			{
                ap = new HotspotAp();
				ap.getFrom(c);
				cache.put(bssid, ap);
				break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			c.close();
		}
		
		return ap;
	}
	
}
