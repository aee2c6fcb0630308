/*
 * Smooths a stream of timed position fixes and reports whether scans changed. Filt keeps about 60
 * s of accepted points in history and measures each new fix against an older reference point. It
 * drops jumps, updates a still-versus-moving probability through GetZscore and GetPscore, and
 * averages still fixes with recent still points. Times are seconds, like TIMESPAN and TIMEOUT. The
 * two static helpers compare consecutive Wi-Fi or cell scans.
 */
package com.norbelix.mobile.lbs.util;

import android.net.wifi.ScanResult;
import android.telephony.CellInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class LocationFilter {
	private final static double PMM = 0.9999; // P(M|M)
	private final static double PSS = 0.99999; // P(S|S)
	private final static double[] ZSCORE = new double[] { 2.10802642, 3.22299107, 4.30020761, 5.20739714, 5.93733667,
			6.50334175, 6.82534062, 6.75650352, 6.22755189, 5.34701394, 4.34984439, 3.45702417, 2.77875728, 2.31287719,
			2.00068376, 1.78047233, 1.60060505, 1.40987485, 1.17380626, 0.90892825, 0.6750523, 0.51718748, 0.42287079,
			0.34364292, 0.24945796, 0.15074186, 0.07331085, 0.02827941, 0.0085977, 0.00205409, 0.00038504, 5.658e-05,
			6.51e-06, 6e-07, 2.2e-07, 2.2e-06, 2.095e-05, 0.00015546, 0.00089796, 0.00403722, 0.01412605, 0.03845927,
			0.08146197, 0.13422098, 0.17200579, 0.17142624, 0.13285805, 0.08006646, 0.03751918, 0.01367086, 0.00387338,
			0.00085341, 0.00014623, 1.949e-05, 2.02e-06, 1.6e-07, 1e-08 };
	
	private final static int TIMESPAN = 10;
	private final static int TIMEOUT = 30;
	
	private final static double DEFAULT_PS = 0.45;

	/**
	 * Points stay in strictly increasing time order, because Filt rejects any time that is not
	 * after the newest one.
	 */
	private List<DPPoint> history = new ArrayList<DPPoint>();

	private// 给定经纬度,计算两点间的距离.返回值单位米
	double Distance(double lat1, double lng1, double lat2, double lng2) {
		final double M_PI = 3.14159265;
		final double kEarthRadius = 6378137;
		// Haversine distance in metres on a sphere of radius 6378137; degrees times pi over 360
		// gives half the angle in radians.
		double dlat = Math.sin((lat1 - lat2) * M_PI / 360);
		double dlng = Math.sin((lng1 - lng2) * M_PI / 360);
		double a = dlat * dlat + Math.cos(lat1 * M_PI / 180) * Math.cos(lat2 * M_PI / 180) * dlng * dlng;
		return 2 * kEarthRadius * Math.asin(Math.sqrt(a));
	};

	private double GetZscore(double x) {
		// Lookup by speed in 0.1 m/s steps, so 0.34 rounds to index 3. Speeds beyond the table
		// give 0, which makes GetPscore return 0, meaning moving.
		int idx = (int) Math.round(10 * x);
		if (idx >= 0 && idx < ZSCORE.length) {
			return ZSCORE[idx];
		} else
			return 0.0;
	}

	private double GetPscore(double ps, double z, double pss, double pmm) {
		double pms = (1 - pss);
		double pmr = (1 - pmm);
		// pss and pmm are the chances of staying still or moving: zn predicts still and zz
		// predicts moving, and zt is their odds times z, turned back into a probability. From ps
		// 0.45 and z 1, zn is about 0.45005 and zz about 0.54995, so the result stays near 0.45; a
		// larger z pushes it above 0.5.
		double zn = (pss * ps + pmr * (1 - ps));
		double zz = (pms * ps + pmm * (1 - ps));
		double zt = zn * z / zz;
		return zt / (1 + zt);
	}

	public class DPPoint {
		public long time;
		public double lat;
		public double lng;
		public double ps;
		public double z;
		
		DPPoint(long time, double lat, double lng) {
			this.time = time;
			this.lat = lat;
			this.lng = lng;
			this.ps = DEFAULT_PS;
		}
		
		DPPoint(long time, double lat, double lng, double ps) {
			this.time = time;
			this.lat = lat;
			this.lng = lng;
			this.ps = ps;
		}

		DPPoint(long time, double lat, double lng, double ps, double z) {
			this.time = time;
			this.lat = lat;
			this.lng = lng;
			this.ps = ps;
			this.z = z;
		}

		boolean IsMoving() {
			return ps < 0.5;
		}
	}
	
	public DPPoint Filt(long time, double lat, double lng) {
		if (history.size() == 0) {
			history.add(new DPPoint(time, lat, lng, DEFAULT_PS));
			return GetLastPoint();
		}
		// 1. 时间倒退则丢弃，超时则清空历史
		long last_time = history.get(history.size() - 1).time;
		if (time <= last_time) {
			return null;
		} else {
			if (time > last_time + TIMEOUT) {
				history.clear();
				history.add(new DPPoint(time, lat, lng, DEFAULT_PS));
				return GetLastPoint();
			}
		}
		// 2. 过滤流点
		int startIdx = history.size() - 1;
		while (startIdx > 0) {
			// find fromindx
			if (time - history.get(startIdx).time >= TIMESPAN) { // 10s外找一个
				break;
			}
			startIdx--;
		}
		while (startIdx < history.size() - 1) {
			if (time - history.get(startIdx).time <= TIMESPAN * 1.5) { // 不超过15s
				break;
			}
			startIdx++;
		}
		DPPoint p = history.get(startIdx);

		double d = Distance(lat, lng, p.lat, p.lng);
		// t is always positive, since every time in history is below the accepted time.
		double t = time - p.time;
		double speed = d / t;
		// 离上一点超过100米（超大跳点）
		if (d > 100)
			return null;

		// 超过15s且速度大于8，或超过50米且速度大于20 (热点的跳点)
		if ((t > TIMESPAN * 1.5 && speed > 8) || (d > 50 && speed > 20)) {
			return null;
		}
		// 浮动2000米， 速度超过50米/秒 (GPS 的跳点)
		if (d > 2000 || speed > 50) {
			return null;
		}
		// 3. 状态分析 静/动
		double z = GetZscore(speed);
		double ps = GetPscore(p.ps, z, PSS, PMM);

		// 4. 校正坐标
		if (ps > 0.5) {
			double latAvg = lat;
			double lngAvg = lng;
			int count = 1;
			for (int i = startIdx; i < history.size(); i++) {
				if (history.get(i).IsMoving()) {
					continue;
				}
				latAvg += history.get(i).lat;
				lngAvg += history.get(i).lng;
				count++;
			}
			if (count > 1) {
				lat = latAvg / count;
				lng = lngAvg / count;
			} else {
				lat = p.lat;
				lng = p.lng;
			}
		}
		history.add(new DPPoint(time, lat, lng, ps, z));
		// Keeps only points within 60 s of the newest; the newest is never removed, so the loop
		// ends.
		while (time - history.get(0).time > 60) {
			history.remove(0);
		}
		return GetLastPoint();
	}

	/**
	 * Returns the stored object itself, so changing it changes history.
	 */
	DPPoint GetLastPoint() {
		if (history.size() == 0)
			return null;
		else
			return history.get(history.size() - 1);
	}

	public static boolean hasWiFiChange(List<ScanResult> old_aps, List<ScanResult> new_aps) {
		if (old_aps == null || new_aps == null) { // 只要有一个为空
			return true;
		}
		HashSet<String> aps = new HashSet<String>();
		for (ScanResult sr : old_aps) {
			aps.add(sr.BSSID);
		}

		int count = 0;
		for (ScanResult sr : new_aps) {
			if (aps.contains(sr.BSSID))
				count++;
		}
		// Size of the union of BSSIDs, assuming neither list repeats one. With 10 old, 10 new and
		// 3 shared, total is 17 and 3 < 3.4, so a change is reported; 4 shared would not be.
		int total = old_aps.size() + new_aps.size() - count;
		return (count < (total * 0.2)); // 重合度为20%
	}

	public static boolean hasCellChange(List<CellInfo> old_bts, List<CellInfo> new_bts) {
		// Takes the first valid tower of each list; if none is valid, the last one built is kept,
		// so a tower is null only for a null or empty list.
		TowerInfo old_tower = null;
		if (old_bts != null)
			for (CellInfo cell : old_bts) {
				old_tower = new TowerInfo(cell);
				if (old_tower.valid())
					break;
			}
		TowerInfo new_tower = null;
		if (new_bts != null)
			for (CellInfo cell : new_bts) {
				new_tower = new TowerInfo(cell);
				if (new_tower.valid())
					break;
			}
		if (old_tower == null && new_tower == null)
			return false;
		else if (old_tower == null || new_tower == null)
			return true;
		else
			return old_tower.lac != new_tower.lac || old_tower.cid != new_tower.cid;
	}

}
