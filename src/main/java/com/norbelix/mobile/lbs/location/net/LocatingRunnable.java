/*
 * Performs one network location request as a reusable Runnable, then reports the outcome to the
 * owning QHHotspotManager. The request string, wifi and cell lists, listener and GPS fields are
 * filled in from within the package before run and cleared by reset between uses. run calls
 * doLocationRequest, which sends param to the server by GET or POST, parses the JSON reply into
 * mLocation, and falls back to the offline database when enabled. A success goes to
 * onSuccessLocation, which also feeds non-offline results into the offline database;
 * hotspotManager.onEndTask is called on every exit from run.
 */
package com.norbelix.mobile.lbs.location.net;

import android.annotation.SuppressLint;
import android.location.LocationManager;

import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.util.QHUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 一次联网定位运行线程实例。
 * 
 * 包含一次联网定位的所有操作。从组请求参数、发联网请求、解析回应内容、到回调融合结果。离线定位也在此实例发起。
 */
public class LocatingRunnable implements Runnable {

	/**
	 * Ten seconds, handed to QHHttpStream as an int millisecond timeout.
	 */
	private static long mNetworkTimeout = 10 * 1000;

	private final QHHotspotManager hotspotManager;

	// 用于联网定位结果回包
	private StringBuilder mHttpResponseStream = new StringBuilder(1024);

	// 用于联网定位状态码回包
	private int[] mHttpRespondCode = new int[1];

	/**
	 * Scan results used both for offline lookup on server failure and as the key when the offline
	 * database is updated.
	 */
	List<String> wifi = new ArrayList<String>(40);
	List<String> cell = new ArrayList<String>(20);
	StringBuilder mRequestParam = new StringBuilder(2048);
	InnNetworkLocationListener listener = null;

	/**
	 * When set, gpsLat and gpsLng serve as the reference for distance logging and replace the
	 * network coordinates written to the offline database.
	 */
	boolean bUseGps = false;
	double gpsLat;
	double gpsLng;
	String param;

	/**
	 * Checked once at the start of run; setting it afterwards does not stop a request already in
	 * progress.
	 */
	boolean exit = false;
	int locationTimes = 0;

	/**
	 * Reused across runs; reset zeroes its coordinates, address and speed, but not its type or
	 * accuracy.
	 */
	QHLocation mLocation = new QHLocation(
			LocationManager.NETWORK_PROVIDER);

	public LocatingRunnable(QHHotspotManager qhHotspotManager) {
		this.hotspotManager = qhHotspotManager;
	}

	public void reset() {
		listener = null;
		mHttpResponseStream.setLength(0);
		mHttpRespondCode[0] = 0;
		wifi.clear();
		cell.clear();
		mRequestParam.setLength(0);
		param = null;
		bUseGps = false;
		exit = false;
		locationTimes = 0;
		mLocation.setLatitude(0);
		mLocation.setLongitude(0);
		mLocation.setAddress(null);
		mLocation.setSpeed(0.0f);
	}

	private void dump(boolean succ, String param, long beginLocatingStamp, QHLocation mTempLocation) {
		final long endLocatingStamp = System.currentTimeMillis();
		final String stamp;
		synchronized (QHUtil.class) {
			stamp = QHUtil.formatter.format(new Date(beginLocatingStamp));
		}
		StringBuilder builder = new StringBuilder();
		// Example: locationTimes 7 and a 250 ms request give the prefix "\r\n0007" and the
		// duration field "0250".
		builder.append(String.format("\r\n%04d", locationTimes))
				.append(",").append(stamp).append(",") // 开始时间
				.append("net,") // 定位类型：net
				.append("hcs,") // 引擎类型：hcs
				.append(beginLocatingStamp).append(",") // 定位开始时间戳
				.append(endLocatingStamp).append(",") // 定位结束时间戳
				.append(String.format("%04d", (endLocatingStamp
						- beginLocatingStamp))).append(",");
		builder.append(param);
		builder.append("\r\n   ==>result:").append(mHttpRespondCode[0])
				.append(',').append(succ).append(',')
				.append(mHttpResponseStream.toString());

		if (bUseGps) {
			final double networkDis = QHLocation.getDistance(
					mTempLocation.getLatitude(),
					mTempLocation.getLongitude(), gpsLat, gpsLng);
			QHUtil.dump("networkGpsDiff",
					String.format("%.2f", networkDis));
		}

		// 类型6为离线定位结果
		if (mTempLocation.getType() != 6) {
			QHLocation offlineLoc = new QHLocation("offline");
			final boolean ok = hotspotManager.offlineLocation.getLocation(wifi, cell,
					offlineLoc);
			if (ok) {
				builder.append("\r\n   ==>offline:")
						.append(offlineLoc.getLatitude()).append(',')
						.append(offlineLoc.getLongitude());
				if (bUseGps) {
					final double offlineDis = QHLocation.getDistance(
							offlineLoc.getLatitude(),
							offlineLoc.getLongitude(), gpsLat, gpsLng);
					QHUtil.log("offlineGpsDiff",
							String.format("%.2f", offlineDis), false);
				} else {
					final double offlineDis = mTempLocation.distanceTo(offlineLoc);
					QHUtil.log("offlineNetworkDiff",
							String.format("%.2f", offlineDis), false);
				}
			}
		} else {
			builder.append(",offlineLocation");
		}

		QHUtil.dump(QHHotspotManager.LOG_TAG, builder.toString());
	}

	@SuppressLint("NewApi")
	private void onSuccessLocation(QHLocation mTempLocation) {
		// A 0,0 position is treated as no result, so neither the listener nor the offline database
		// is updated.
		if (mTempLocation.getLongitude() == 0d
				&& mTempLocation.getLatitude() == 0d)
			return;

		// A new QHLocation built from mTempLocation is handed on, not the reused mLocation itself.
		hotspotManager.onSuccessLocation(new QHLocation(mTempLocation), locationTimes, listener);

		// Offline results are not written back into the offline database.
		if (hotspotManager.enableOfflineLocation
				&& mTempLocation.getType() != 6) {
			double lat = mTempLocation.getLatitude();
			double lng = mTempLocation.getLongitude();
			if (bUseGps) {
				lat = gpsLat;
				lng = gpsLng;
			}
			hotspotManager.offlineLocation.update(wifi, cell, lat,
					lng);
		}
	}

	private void onFailLocation(int responseCode) {
		hotspotManager.onFailLocation(responseCode);
	}

	@Override
	public void run() {

		try {
			if (exit) {
				return;
			}
			doLocationRequest();
		} catch (Exception e) {
			e.printStackTrace();
			if (QHUtil.sDebug) {
				QHUtil.dump(QHHotspotManager.TAG, locationTimes
						+ ":error:" + e.getMessage());
			}
		} finally {
			// Runs on early exit, on failure and on exceptions alike, so the manager always learns
			// this task has ended.
			hotspotManager.onEndTask(this);
		}
	}

	@SuppressLint("NewApi")
	private void doLocationRequest() {
		// Taken before the request; the time set during parsing is later overwritten with this
		// start stamp.
		final long beginLocatingStamp = System.currentTimeMillis();
		final long beginElapsedRealtime = QHUtil.elapsedRealtimeNanos();
		boolean succ;
		boolean useGet = hotspotManager.mRequestTypeGet;

		mHttpRespondCode[0] = 0;
		succ = doLocateByServer(useGet, param, mHttpRespondCode, mLocation);

		if (!succ) {
			// With offline location disabled, a server failure calls onFailLocation at once.
			if (!hotspotManager.enableOfflineLocation) {
				onFailLocation(mHttpRespondCode[0]);
				return;
			}

			succ = hotspotManager.offlineLocation.getLocation(wifi, cell,
					mLocation);
			if (!succ) { // 联网定位和离线定位都失败后，再回调onFailLocation
				onFailLocation(mHttpRespondCode[0]);
				return;
			}
		} 
		
		// Reaching this line means one of the two sources succeeded.
		if (succ) {
			mLocation.setElapsedRealtimeNanos(beginElapsedRealtime);
			mLocation.setTime(beginLocatingStamp);
			if (QHUtil.sDebug)
				dump(succ, param, beginLocatingStamp, mLocation);
			onSuccessLocation(mLocation);
		}
	}
	
	/**
	 * 联网请求定位
	 */
	private boolean doLocateByServer(boolean requestTypeGET, String param,
			int[] httpRespondCode, QHLocation mTempLocation) {
		QHHttpStream stream = null;
		boolean succ = false;
		try {
			mHttpResponseStream.setLength(0);
			// GET appends param to the server URL; POST sends it as the body using the platform
			// default charset, and a null param throws inside the try and returns false.
			if (requestTypeGET) {
				stream = new QHHttpStream(hotspotManager.mServerUrl
						+ param, false, null, hotspotManager.mHttpHeader, (int) mNetworkTimeout);
			} else {
				byte[] bytes = param.getBytes();
				stream = new QHHttpStream(hotspotManager.mServerUrl, true, bytes,
						hotspotManager.mHttpHeader, (int) mNetworkTimeout);
			}
			if (stream != null) {
				// 发联网请求
				httpRespondCode[0] = stream.create(null);
				// 收取请求结果
				if (stream.read(mHttpResponseStream) > 0) {
					// 解析结果
					succ = parseJsonLocation(
							mHttpResponseStream.toString(), mTempLocation);
					if (succ) {
						mTempLocation.setTime(System.currentTimeMillis());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			succ = false;
		} finally {
			// The stream is released on every path once it has been created.
			if (stream != null) {
				try {
					stream.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return succ;
	}

	/**
	 * 解析联网定位回包结果
	 */
	private boolean parseJsonLocation(String info, QHLocation mTempLocation)
			throws JSONException {
		if (info == null || info.length() == 0)
			return false;

		JSONTokener jsonParser = new JSONTokener(info);
		final Object value = jsonParser.nextValue();
		if (value instanceof JSONObject) {
			JSONObject result = (JSONObject) value;

			// The reply counts only if status reads as the string "1"; a missing status is a
			// failure.
			if (result.has("status")) {
				String status = result.getString("status");

				if (!String.valueOf(1).equals(status))
					return false;
			} else {
				return false;
			}

			if (result.has("result")) {
				result = result.getJSONObject("result");

				// 解析返回结果类型
				int type = 5;
				// Types 1 to 4 are kept, and anything else, or an absent type, becomes 5, so a
				// server reply can never carry the offline type 6.
				if (result.has("type")) {
					type = result.getInt("type");
					switch (type) {
					case 1:
						type = 1;
						break;
					case 2:
						type = 2;
						break;
					case 3:
						type = 3;
						break;
					case 4:
						type = 4;
						break;
					default:
						type = 5;
						break;
					}
				}
				mTempLocation.setType(type);
				
				// 解析返回结果经纬度
				if (result.has("location")) {
					// The array holds latitude at index 0 and longitude at index 1; without it the
					// coordinates keep their prior values, zero after reset, and onSuccessLocation
					// then discards the result.
					JSONArray localinfo = result.getJSONArray("location");
					mTempLocation.setLongitude(localinfo.getDouble(1));
					mTempLocation.setLatitude(localinfo.getDouble(0));
				}

				// 解析返回结果偏差值
				if (result.has("radius")) {
					mTempLocation.setAccuracy((float) result
							.getDouble("radius"));
				}

				// 解析返回结果地址
				String address = result.optString("addr");
				mTempLocation.setAddress(address);
				
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
