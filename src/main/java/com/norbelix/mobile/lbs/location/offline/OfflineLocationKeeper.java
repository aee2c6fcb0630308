/*
 * Folds a new fixed position into the stored record of each observed Wi-Fi BSSID and cell id.
 * Unknown ids get a fresh record at that position; known ones go through updateCoord, which either
 * averages the position in or, when the observations have spread too far, treats the point as
 * moved and restarts it at the new position. dao must be assigned before update is called.
 */
package com.norbelix.mobile.lbs.location.offline;

import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.List;

class OfflineLocationKeeper
{
	HotspotApDao dao;
	static final int MaxCount = Integer.MAX_VALUE;	
	
	public OfflineLocationKeeper()
	{
		
	}
	
	public void update(List<String> aplist, List<String> cells, double lat, double lng)
	{		
		for(String bssid:aplist )
		{
			updateAp(bssid, lat, lng, true);
		}
		for(String cid:cells)
		{
			updateAp(cid, lat, lng, false);
		}	
	}

	private HotspotAp newAp( String bssid, double lat, double lng, boolean isWifi )
	{
		HotspotAp ap = new HotspotAp();
		ap.setBssid(bssid);
		ap.setLat(lat);
		ap.setLng(lng);
		ap.setType( isWifi?1:0 );
		ap.setAccuracy(100);
		ap.setMoveCount(0);
		ap.setCheckCount(0);
		ap.setLastTime(System.currentTimeMillis());
		ap.setLastMoveTime(0);
		
		ap.setMinLat(lat);
		ap.setMinLng(lng);
		ap.setMaxLat(lat);
		ap.setMaxLng(lng);
		
		return ap;
	}
	
	private void updateCoord(HotspotAp ap, double lat, double lng, boolean isWifi )
	{
		if( lat < ap.getMinLat())
			ap.setMinLat(lat);
		if(lng < ap.getMinLng())
			ap.setMinLng(lng);
		
		if(lat > ap.getMaxLat())
			ap.setMaxLat(lat);
		if(lng > ap.getMaxLng())
			ap.setMaxLng(lng);
		
		long now = System.currentTimeMillis();		
		double dis = QHLocation.getDistance(ap.getMinLat(), ap.getMinLng(), 
				ap.getMaxLat(), ap.getMaxLng());
		// Threshold in the units of QHLocation.getDistance, measured across the bounding box
		// diagonal: 800 for Wi-Fi, 1600 for cells.
		double maxDis = isWifi? 800.0:1600.0;
		if(dis > maxDis)			
		{
			//重新设置热点位置
			ap.setLat(lat);
			ap.setLng(lng);
			
			//更新信息
			if(ap.getMoveCount() < MaxCount)
				ap.setMoveCount(ap.getMoveCount()+1);
			ap.setCheckCount(0);	
			ap.setLastMoveTime(now);			
			
			ap.setMinLat(lat);
			ap.setMinLng(lng);
			ap.setMaxLat(lat);
			ap.setMaxLng(lng);
		}
		else
		{
			//更新热点位置及信息

			int checkCount = ap.getCheckCount();			
			// Running mean: a stored lat of 10.0 over 3 checks plus a new 10.4 gives (30.0 + 10.4)
			// / 4 = 10.1.
			double alat = ( ap.getLat() * checkCount + lat ) / ( checkCount+1 );
			double alng = ( ap.getLng() * checkCount + lng ) / ( checkCount+1 );
			ap.setLat( alat );
			ap.setLng( alng );	
			ap.setLastTime(now);
			if(checkCount < MaxCount )
				ap.setCheckCount( checkCount+1 );
			
			int moveCount = ap.getMoveCount();
			// Clears a move count of 1 or 2 only after more than 100000 checks and more than a
			// week since the last move.
			if( moveCount != 0 
					&& moveCount < 3 
					&& ap.getCheckCount() > 100*1000
					&& now - ap.getLastMoveTime() > 7*24*3600*1000
					)
			{
				//若热点长期不移动，则重置移动次数
				ap.setMoveCount( 0 );
			}
		}
	}
	
	public void updateAp( String bssid, double lat, double lng, boolean isWifi  )
	{
		HotspotAp ap = dao.getByKey(bssid);
		if(ap == null)	//add
		{
			ap = newAp( bssid, lat, lng, isWifi );
			dao.insert(ap);
		}
		else
		{
			updateCoord ( ap, lat, lng, isWifi );
			dao.update(ap);
		}
	}
	
	
}
