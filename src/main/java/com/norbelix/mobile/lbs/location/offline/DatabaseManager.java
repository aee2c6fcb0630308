/*
 * Owns the SQLite database of the offline hotspot store. open creates the file and both tables on
 * its first call, then checks the stored schema version and, on a mismatch, drops and recreates
 * the tables, discarding their rows. setSotrePath must be called before open, and db stays null
 * until open succeeds.
 */
package com.norbelix.mobile.lbs.location.offline;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager
{
	protected SQLiteDatabase db;
	String storePath;
	final String fileName = "location2.db";
	static final String databaseVersion = "1.0.0";
	static boolean inited = false;

	public DatabaseManager()
	{

	}

	public void setSotrePath( String path )
	{
		this.storePath = path;
	}

	public void open()
	{
		if ( db == null )
		{
			// The path is concatenated without a separator, so storePath must end with one.
			db = SQLiteDatabase.openOrCreateDatabase( this.storePath + fileName, null );
			this.createTable();
			this.checkVersion();
			inited = true;
		}
	}

	public void close()
	{
		if ( db != null )
		{
			try
			{
				db.close();
			}
			finally
			{
				// Nulled even if close throws, so a later open reopens the file.
				db = null;
			}
		}
	}

	private void createTable()
	{
		db.execSQL( HotspotAp.createTableSql );
		db.execSQL( "create table if not exists MetaData (`mykey` char(64), `value` text, primary key (mykey))" );
	}

	private void dropTable()
	{
		db.execSQL( "drop table HotspotAp" );
		db.execSQL( "drop table MetaData" );
	}

	private void checkVersion()
	{
		String ver = this.getMetaData( "version" );
		if ( ver != null && !ver.equals( databaseVersion ) )
		{
			this.dropTable();
			this.createTable();
		}
		if ( ver == null )
			this.putMetaData( "version", databaseVersion );
	}

	private String getMetaData( String key )
	{
		Cursor c = db.rawQuery( "SELECT value FROM MetaData where mykey=?", new String[] { key } );
		String ret = null;
		if ( c.moveToNext() )
		{
			ret = c.getString( 0 );
		}
		c.close();
		return ret;
	}

	private void putMetaData( String key, String value )
	{
		ContentValues cv = new ContentValues();
		cv.put( "mykey", key );
		cv.put( "value", value );
		db.insert( "MetaData", null, cv );
	}

}
