/*
 * Maps a URL string to a stored bitmap name in a single-table SQLite database. The constructor
 * opens the database and keeps the handle in a static field, so query and insert use the handle
 * opened by the most recently constructed instance. onCreate builds the table on first open.
 */
package com.zalratec.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BitmapMapDatabase extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "bitmap_map.db";
	private static final String TABLE_NAME = "bitmap_map";
	
	private static final int DB_VERSION = 1;
	
	/**
	 * Column 0 is the URL key and column 1 the bitmap name; the schema, query and insert all index
	 * this array, so reordering it changes which column is the key.
	 */
	private static final String[] COL_NAME = {
		"url",					
		"bitmap_name"					
	};
	
	private static SQLiteDatabase mSQLiteDatabase;
	
	public BitmapMapDatabase(Context context){
		super(context, DB_NAME, null, DB_VERSION);
		mSQLiteDatabase = this.getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(
				"CREATE TABLE " 
						+TABLE_NAME+"( "
						+COL_NAME[0]+" TEXT NOT NULL PRIMARY KEY UNIQUE, "
						+COL_NAME[1]+" TEXT NOT NULL );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Returns the bitmap name stored for the URL, or null when no row matches; url is the primary
	 * key, so at most one row can match.
	 */
	public String query(String url){		
		String fileName = null;
		Cursor cursor = mSQLiteDatabase.query(TABLE_NAME, new String[]{COL_NAME[1]}, COL_NAME[0]+"=?", new String[]{url}, null, null, null);
		
		if(cursor.getCount() != 0){
			cursor.moveToFirst();
			fileName = cursor.getString(cursor.getColumnIndex(COL_NAME[1]));
		}
		
		cursor.close();
		
		return fileName;
	}
	
	public void insert(String url, String bitmap_name){
		ContentValues cv = new ContentValues();
	    
        cv.put(COL_NAME[0], url);
        cv.put(COL_NAME[1], bitmap_name);
        
        // Inserting a URL that is already present breaks the primary key; SQLiteDatabase.insert
        // then returns -1 instead of throwing, and the existing mapping stays.
        mSQLiteDatabase.insert(TABLE_NAME,	null,cv);
	}
}
