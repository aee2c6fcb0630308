/*
 * Estimates a position offline from stored hotspot records looked up through dao, which must be
 * set before use. Cell ids in btids are averaged first to give a reference point; if none is
 * found, the first stationary hotspot in bssids is used instead. Then every stationary hotspot
 * within 1000 of that reference is averaged into the result.
 */
package com.norbelix.mobile.lbs.location.offline;

import com.norbelix.mobile.lbs.location.QHLocation;

import java.util.List;

class OfflineLocationQuery {
	HotspotApDao dao;

	public boolean getLocation(List<String> bssids, List<String> btids,  QHLocation location) {
		if (bssids.size() < 0 && btids.size() < 0)
			return false;
		LatLng first = new LatLng();
		int reliable = queryLocation(btids, first, false, null);
		if (reliable > 0 || getFirstLocation(bssids, first)) {
			LatLng loc = new LatLng();
			int ret = queryLocation(bssids, loc, true, first);
			if (ret > 0) {
				location.setLatitude(loc.lat);
				location.setLongitude(loc.lng);
				if (ret > 30)
					ret = 30;
				// Integer division before widening: 1 match gives 700, 4 give 250, and the cap of
				// 30 gives 120.
				float accuracy = 100 + 600 / ret;
				location.setAccuracy(accuracy);
			} else {
				location.setLatitude(first.lat);
				location.setLongitude(first.lng);
				// No hotspot lay within range of the reference, so the coarser reference point is
				// reported.
				location.setAccuracy(810);
			}
			return true;
		}
		return false;
	}

	static class LatLng {
		public LatLng(double lat, double lng) {
			this.lat = lat;
			this.lng = lng;
		}

		public LatLng() {
		}

		public double lat;
		public double lng;
	}

	private boolean getFirstLocation(List<String> bssids, LatLng loc) {
		for (String bssid : bssids) {
			HotspotAp ap = dao.getByKey(bssid);
			if (ap != null && ap.getMoveCount() == 0) {
				loc.lat = ap.getLat();
				loc.lng = ap.getLng();
				return true;				
			}
		}
		return false;
	}

	/**
	 * Returns how many records were averaged; loc is written only when that count is positive, so
	 * otherwise it keeps its earlier values.
	 */
	private int queryLocation(List<String> bssids, LatLng loc, boolean bssid, LatLng base) {
		double lat = 0;
		double lng = 0;
		int count = 0;
		for (String mac : bssids) {
			HotspotAp ap = dao.getByKey(mac);
			if (ap != null && ap.getMoveCount() == 0) {
				if (base != null && QHLocation.getDistance(base.lat, base.lng, ap.getLat(), ap.getLng()) > 1000)
					continue;
				lat += ap.getLat();
				lng += ap.getLng();
				count++;
			}
		}
		if (count > 0) {
			lat /= count;
			lng /= count;
			loc.lat = lat;
			loc.lng = lng;
		}
		return count;
	}
}
