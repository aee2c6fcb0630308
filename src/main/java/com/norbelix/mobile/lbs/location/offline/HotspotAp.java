/*
 * Holds one row of the HotspotAp table: a Wi-Fi BSSID or cell id with its estimated position, a
 * type (1 for Wi-Fi, 0 for a cell, as OfflineLocationKeeper sets it), counters and times of checks
 * and moves, and a bounding box of observed positions. fillTo and getFrom convert it to and from
 * database values.
 */
package com.norbelix.mobile.lbs.location.offline;

import android.content.ContentValues;
import android.database.Cursor;

class HotspotAp
{
	/**
	 * Current position estimate, a running average of the observations since creation or the last
	 * move.
	 */
	private double lat;
	private double lng;
	private float accuracy;
	private String bssid;
	private int type;
	/**
	 * Number of times OfflineLocationKeeper found the observations spread beyond its move
	 * threshold.
	 */
	private int moveCount;
	/**
	 * Observations averaged into lat and lng; reset to 0 on a move.
	 */
	private int checkCount;
	/**
	 * Wall-clock milliseconds of the last averaged observation; lastMoveTime stays 0 until the
	 * first move.
	 */
	private long lastTime;
	private long lastMoveTime;
	/**
	 * Bounding box of positions seen since creation or the last move; its diagonal decides whether
	 * the point has moved.
	 */
	private double minLat;
	private double minLng;
	private double maxLat;
	private double maxLng;
	
	/**
	 * Column order here must match the index order read by getFrom.
	 */
	public static final String selectSql = "select bssid, lat, lng, type, accuracy, moveCount, checkCount, lastTime, lastMoveTime, minLat, minLng, maxLat, maxLng from HotspotAp";
	public static final String createTableSql =  "create table if not exists HotspotAp (`bssid` char(64) PRIMARY KEY,`lat` double, `lng` double,`type` tinyint, `accuracy` float, `moveCount` int, `checkCount` int, `lastTime` bigint, `lastMoveTime` bigint, `minLat` double, `minLng` double, `maxLat` double, `maxLng` double)";
    
    /**
     * Keys match the column names in createTableSql; bssid is the primary key, so inserting a
     * bssid that already exists adds no row.
     */
    public void fillTo( ContentValues cv )
    {
    	cv.put( "bssid", this.bssid );
    	cv.put( "lat", this.lat );
    	cv.put( "lng", this.lng );
    	cv.put( "type", this.type );
    	cv.put( "accuracy", this.accuracy );
    	cv.put( "moveCount", this.moveCount );
    	cv.put( "checkCount", this.checkCount );
    	cv.put( "lastTime", this.lastTime );
    	cv.put( "lastMoveTime", this.lastMoveTime );
    	
    	cv.put( "minLat", this.minLat );
    	cv.put( "minLng", this.minLng );
    	cv.put( "maxLat", this.maxLat );
    	cv.put( "maxLng", this.maxLng );
    }

    /**
     * Reads columns by position 0 to 12, so the cursor must come from selectSql or a query with
     * the same column order.
     */
    public void getFrom( Cursor c )
    {
    	int index = -1;
    	
    	this.bssid = c.getString(++index);
    	this.lat = c.getDouble(++index);
    	this.lng = c.getDouble(++index);
    	this.type = c.getInt(++index);
    	this.accuracy = c.getFloat(++index);
    	this.moveCount = c.getInt(++index);
    	this.checkCount = c.getInt(++index);
    	this.lastTime = c.getLong(++index);
    	this.lastMoveTime = c.getLong(++index);
    	
    	this.minLat = c.getDouble(++index);
    	this.minLng = c.getDouble(++index);
    	this.maxLat = c.getDouble(++index);
    	this.maxLng = c.getDouble(++index);
    }
    
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLng() {
		return lng;
	}
	public void setLng(double lng) {
		this.lng = lng;
	}
	public String getBssid() {
		return bssid;
	}
	public void setBssid(String bssid) {
		this.bssid = bssid;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getMoveCount() {
		return moveCount;
	}
	public void setMoveCount(int moveCount) {
		this.moveCount = moveCount;
	}
	public float getAccuracy() {
		return accuracy;
	}
	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}
	public int getCheckCount() {
		return checkCount;
	}
	public void setCheckCount(int checkCount) {
		this.checkCount = checkCount;
	}
	public long getLastTime() {
		return lastTime;
	}
	public void setLastTime(long lastTime) {
		this.lastTime = lastTime;
	}
	public long getLastMoveTime() {
		return lastMoveTime;
	}
	public void setLastMoveTime(long lastMoveTime) {
		this.lastMoveTime = lastMoveTime;
	}
	public double getMinLat() {
		return minLat;
	}
	public void setMinLat(double minLat) {
		this.minLat = minLat;
	}
	public double getMinLng() {
		return minLng;
	}
	public void setMinLng(double minLng) {
		this.minLng = minLng;
	}
	public double getMaxLat() {
		return maxLat;
	}
	public void setMaxLat(double maxLat) {
		this.maxLat = maxLat;
	}
	public double getMaxLng() {
		return maxLng;
	}
	public void setMaxLng(double maxLng) {
		this.maxLng = maxLng;
	}
    
    
}
