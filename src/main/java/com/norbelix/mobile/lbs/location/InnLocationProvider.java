/*
 * Merges platform GPS fixes with network fixes from the hotspot manager and forwards whichever the
 * option's location mode prefers to the client listener. The constructor adds the scan span to
 * each base interval and then calls start(), which registers GPS and network requests for the
 * chosen mode. Fixes and timer ticks are handled on mOwnHandler's thread and share the last-fix
 * fields, the GPS-validity flag and the static-mode state. Validity or static-mode changes call
 * adjustFrequency() to re-register at other intervals, and close() unregisters everything and
 * nulls the listeners.
 */
package com.norbelix.mobile.lbs.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.norbelix.mobile.lbs.location.net.InnNetworkLocationListener;
import com.norbelix.mobile.lbs.location.net.QHHotspotManager;
import com.norbelix.mobile.lbs.util.QHUtil;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

@TargetApi(17)
final class InnLocationProvider {

	private static final String TAG = InnLocationProvider.class.getSimpleName();
	// 未知状态
	private static final int GPS_STATUS_UNKNOWN = 0;
	// 可以定位
	private static final int GPS_STATUS_OK = 1;
	// 定位失败
	private static final int GPS_STATUS_OFF = 2;

	/**
	 * Base grace time in ms with no GPS fix before GPS counts as off; mCurrentGpsSpan is added to
	 * it, e.g. a 35000 ms span gives a 45000 ms threshold.
	 */
	private static final int GPS_STARSIGN_LOSE_DUR = 10 * 1000;
	// 精度阀值
	private static final int GPS_VALID_ACCURAY_VALUE = 100;

	/**
	 * Created on the first network fix, then updated in place with set(), so the client receives
	 * the same object each time.
	 */
	private QHLocation mLastNetworkLocation = null;
	private QHLocation mLastGpsLocation = null;
	/**
	 * Stays -1 until a compass reading arrives; it is written into the network fix's bearing when
	 * the option asks for device direction.
	 */
	private float mLocationDirection = -1;

	/**
	 * GPS空闲时的调度频率
	 */
	private int mGpsIdleSpan = 30 * 1000;

	/**
	 * 设备处于静止时，调度频率相关
	 */
	private int mGpsStaticSpan = 10 * 1000;
	/**
	 * Like the other spans, this base is raised by the scan span in the constructor, e.g. a 5000
	 * ms scan span makes it 35000 ms.
	 */
	private int mNetIdleSpan = 30 * 1000;
	private int mGpsMonitorSpan = 15 * 1000;
	/** 网络Fuesd修改后的网络扫描频率 **/
	private int mNetSpan = 8 * 1000;

	/**
	 * 定位运行状态
	 */
	private boolean mGpsCurrentValid = false;
	/**
	 * Set true only by start() in interval mode; the reset methods, static-mode checks and the GPS
	 * monitor do nothing while it is false.
	 */
	private boolean mIsRunging = false;
	private boolean mIsStaticMode = false;
	/**
	 * Both times are elapsed-realtime nanoseconds taken from fixes; 0 means no fix has been seen
	 * yet.
	 */
	private long mLastMoveTime = 0;
	private long mLastLocationTime = 0;

	/**
	 * Interval of the last GPS request after clamping, used by the monitor to size its silence
	 * threshold.
	 */
	private long mCurrentGpsSpan = 0;
	/**
	 * While false, GPS requests use a zero distance filter and the silence monitor stays active.
	 */
	private boolean gpsStatusFunctionIsOk = false;

	/** 通知状态：UNKNOWN=0，OK=1，OFF=2 **/
	private int mNotifedState = GPS_STATUS_UNKNOWN;
	/** GPS Location 时间 **/
	private long mGpsLocationStamp = SystemClock.elapsedRealtime();

	private final Context mContext;
	private final android.location.LocationManager mLocationManager;

	private final InnLocationListener mClientLocationListener;

	private final QHLocationClientOption option;
	private QHHotspotManager sHotspotManager;

	/**
	 * 查询GPS Service 时间
	 */
	private Timer timer = new Timer();

	/**
	 * Must run on a thread with a Looper, because new Handler() binds to the calling thread and
	 * every listener callback and posted task runs there.
	 */
	public InnLocationProvider(Context context, QHLocationClientOption option,
			InnLocationListener callback, Looper looper,
			QHHotspotManager sHotspotManager) {

		mContext = context;
		this.option = option;
		this.sHotspotManager = sHotspotManager;

		mClientLocationListener = callback;
		mLocationManager = (android.location.LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);

		// All spans must be final before start() below reads them; with a 5000 ms scan span, GPS
		// idle becomes 35000, GPS static 15000 and net 13000.
		mGpsIdleSpan += option.getScanSpan();
		mGpsStaticSpan += option.getScanSpan();
		mNetIdleSpan += option.getScanSpan();
		mGpsMonitorSpan += option.getScanSpan();
		mNetSpan += option.getScanSpan();
		// The handler has to exist before start(), since GPS requests pass its looper.
		mOwnHandler = new Handler();
		start();
		Log.i(TAG, "locationt start:" + SystemClock.elapsedRealtime());

	}

	/**
	 * Adds a GPS request without removing the current one; used only for the first registration in
	 * start().
	 */
	private void requestGpsLocation(long minTime) {
		resetGpsLocation(minTime, false);
	}

	private void resetGpsLocation(long minTime) {
		resetGpsLocation(minTime, true);
	}

	/**
	 * No-op unless running and GPS is enabled in the option; otherwise it optionally drops the old
	 * request and registers again at the new interval.
	 */
	private void resetGpsLocation(long minTime, boolean remove) {
		if (mIsRunging && option.isOpenGps()) {
			if (remove) {
				mLocationManager.removeUpdates(mOwnGpsLocationListener);
				QHUtil.log(TAG, "unregister gps");
			}
			float dis = 0;
			if (gpsStatusFunctionIsOk) {
				// The 15 m filter applies to any interval over 5 ms; the option's minimum distance
				// wins when larger.
				if (minTime > 5) {
					dis = 15;
				} // 15m
				dis = Math.max(dis, option.getMinDistance());
			}
			// Intervals below the option's sensor minimum are raised to it.
			if (minTime < QHLocationClientOption.MIN_SCAN_SPAN_SENSOR) {
				minTime = QHLocationClientOption.MIN_SCAN_SPAN_SENSOR;
			}

			// A failure, e.g. a device without a GPS provider, is only logged, and mCurrentGpsSpan
			// is still updated.
			try {
				mLocationManager.requestLocationUpdates(
						android.location.LocationManager.GPS_PROVIDER,
						minTime, dis, mOwnGpsLocationListener,
						mOwnHandler.getLooper());
			} catch (Exception ex) {
				ex.printStackTrace();
				QHUtil.log(TAG, "unsupport gps");
			}
			mCurrentGpsSpan = minTime;
			QHUtil.log(TAG, "register gps");
		}
	}

	/**
	 * Removing before requesting keeps a single network registration when the interval changes.
	 */
	private void resetNetLocation(long minTime) {
		if (mIsRunging) {
			sHotspotManager.removeLocationUpdates(mOwnNetworkListener);
			sHotspotManager.requestLocationUpdates(minTime, mOwnNetworkListener,
					option);
		}
	}

	/**
	 * 当GPS服务状态发生变化时，调整频率
	 * 
	 * @param gpsValid
	 *            是否可以提供GPS
	 */
	private void onGpsChanged(boolean gpsValid) {
		// Acts only on a real transition, so repeated reports of the same state do not re-register
		// providers.
		if (mGpsCurrentValid != gpsValid) {
			mGpsCurrentValid = gpsValid;
			Log.d(TAG, "mGpsCurrentValid:" + mGpsCurrentValid);
			adjustFrequency();
		}
	}

	/**
	 * Only Fused mode changes intervals. Static: network idle, GPS static span if valid else GPS
	 * idle. Moving with valid GPS: network idle and GPS at the scan span. Moving without GPS: the
	 * faster net span with GPS idle.
	 */
	private void adjustFrequency() {
		try {
			if (option.getLocationMode() == QHLocationClientOption.LocationMode.Fused
					&& mIsRunging) {
				if (mIsStaticMode) {
					resetNetLocation(mNetIdleSpan);
					if (mGpsCurrentValid)
						resetGpsLocation(mGpsStaticSpan);
					else
						resetGpsLocation(mGpsIdleSpan);
				} else {

					if (mGpsCurrentValid) {
						resetNetLocation(mNetIdleSpan);

						resetGpsLocation(option.getScanSpan());
					} else {
						resetNetLocation(mNetSpan);
						resetGpsLocation(mGpsIdleSpan);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches to static mode when a fix reports speed under 0.02 more than 30 s after the last
	 * recorded movement. For example, movement at 0 s and a still fix at 31 s switch to static;
	 * any later fix faster than 0.02 restarts the clock and returns to moving mode.
	 */
	private void checkIsStaticMode(QHLocation loc) {
		try {
			if (mIsRunging) {
				boolean isChanged = false;
				boolean isStaticMode = false;
				// The first fix seeds the movement time, so the 30 s count starts from it.
				if (0 == mLastMoveTime) {
					mLastMoveTime = loc.getElapsedRealtimeNanos();
				}
				// Needs a previous fix, so the very first fix can never switch to static mode.
				if (0 != mLastLocationTime && loc.getSpeed() < 0.02F) {
					// 没有移动且超过30S，切换到低频状态
					if (loc.getElapsedRealtimeNanos() - mLastMoveTime > 30 * 1000L * QHUtil.MILLI_TO_NANO) {
						isStaticMode = true;
					}
				}

				if (mIsStaticMode != isStaticMode) {
					mIsStaticMode = isStaticMode;
					isChanged = true;
					Log.d(TAG, "mIsStaticMode:" + mIsStaticMode);
				}
				if (isChanged) {
					adjustFrequency();
				}
				// Recorded after the decision, so the check above sees whether an earlier fix
				// existed.
				mLastLocationTime = loc.getElapsedRealtimeNanos();
				if (loc.hasSpeed() && loc.getSpeed() > 0.02F) {
					mLastMoveTime = loc.getElapsedRealtimeNanos();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Outside interval mode nothing is registered and mIsRunging stays false. Each mode picks GPS
	 * and network intervals; only Device_Sensors adds the satellite status listener, and
	 * Device_Sensors and Fused also start the GPS silence monitor.
	 */
	private void start() {

		if (option.isIntervalMode()) {
			mIsRunging = true;
			try {
				switch (option.getLocationMode()) {
				// 低功耗模式 gps 空闲频率 wifi基站 setinterval
				case Battery_Saving:
					if (option.isOpenGps())
						requestGpsLocation(mGpsIdleSpan);
					sHotspotManager.requestLocationUpdates(option.getScanSpan(),
							mOwnNetworkListener, option);
					break;
				// 高精度模式 setinterval gps
				case Hight_Accuracy:
					if (option.isOpenGps()) {
						requestGpsLocation(option.getScanSpan());
					}
					sHotspotManager.requestLocationUpdates(option.getScanSpan(),
							mOwnNetworkListener, option);
					break;

				// 设备感应模式 gps+wifi基站 gps 判断服务状态 wifi基站 setinterval
				case Device_Sensors:

					// gps 频率由用户控制
					if (option.isOpenGps()) {
						requestGpsLocation(option.getScanSpan());
						mLocationManager
								.addGpsStatusListener(mOwnGpsStatusListener);
						// The monitor ticks at the scan span here, but at mGpsMonitorSpan in Fused
						// mode.
						timer.schedule(gpsMonitorTimer, 0, option.getScanSpan());
					}
					sHotspotManager.requestLocationUpdates(mNetIdleSpan,
							mOwnNetworkListener, option);
					break;

				// Fused 封装gps+wifi基站
				case Fused:
					if (option.isOpenGps()) {
						requestGpsLocation(mGpsIdleSpan);
						timer.schedule(gpsMonitorTimer, 0, mGpsMonitorSpan);
					}
					sHotspotManager.requestLocationUpdates(mNetSpan,
							mOwnNetworkListener, option);
					break;

				default:
					break;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The timer is cancelled first so no new monitor ticks are posted. Nulling mOwnNetworkListener
	 * makes any network task already on the handler return early.
	 */
	public void close() {
		mIsRunging = false;
		try {
			// 退出循环Timer
			timer.cancel();
			sHotspotManager.removeLocationUpdates(mOwnNetworkListener);
			mLocationManager.removeUpdates(mOwnGpsLocationListener);
			// 在删除所有的GpsUpdates，最后去掉Status
			mLocationManager.removeGpsStatusListener(mOwnGpsStatusListener);
			QHUtil.log(TAG, "unregister gps");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		mOwnGpsLocationListener = null;
		mOwnNetworkListener = null;
		mOwnSensorListener = null;
		Log.i(TAG, "locationt close:" + SystemClock.elapsedRealtime());
	}

	/**
	 * Asks for one GPS fix, or on API levels below 9 reuses the last known GPS fix if it is under
	 * 10 s old, then requests one network fix. Always returns 0.
	 */
	public int requestLocation() {
		try {
			if (option.isOpenGps()) {
				if (Build.VERSION.SDK_INT >= 9) {
					mLocationManager.requestSingleUpdate(
							android.location.LocationManager.GPS_PROVIDER,
							mOwnGpsLocationListener, mOwnHandler.getLooper());
				} else {
					Location loc = mLocationManager
							.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
					if (null != loc
							&& System.currentTimeMillis() - loc.getTime() < 10000) {
						onReceiveGpsLoc(loc);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Set directly, without onGpsChanged, so intervals are not changed, but network fixes and
		// network errors can reach the client until GPS reports again.
		mGpsCurrentValid = false;
		sHotspotManager.requestLocation(mOwnNetworkListener);
		return 0;
	}

	/**
	 * Projects the platform fix, copies it into the reused mLastGpsLocation, dispatches it and
	 * then gives it to the hotspot manager.
	 */
	private final void onReceiveGpsLoc(Location loc) {

		// WGS84坐标转换为GCJ02坐标
		double p[] = new double[4];
		// Slots 0 and 1 carry the input; the projection writes its result to slots 2 and 3, which
		// are applied only when the native call returns true, otherwise the raw coordinates stay.
		p[0] = loc.getLongitude();
		p[1] = loc.getLatitude();
		p[2] = loc.getLongitude();
		p[3] = loc.getLatitude();
		if (InnLooperThread.nativeProjectWgs84ToGcj02(p)) {
			loc.setLongitude(p[2]);
			loc.setLatitude(p[3]);
		}

		if (mLastGpsLocation == null) {
			mLastGpsLocation = new QHLocation(android.location.LocationManager.GPS_PROVIDER);
			mLastGpsLocation.setType(1);
		}

		// Status 0 marks a live fix; the monitor sends copies with status 1 when GPS is off.
		mLastGpsLocation.setStatus(0);
		mLastGpsLocation.setTime(loc.getTime());
		// On API 17+ the fix's own elapsed time is used, falling back to the current time if that
		// call fails.
		if (Build.VERSION.SDK_INT >= 17) {
			try {
				mLastGpsLocation.setElapsedRealtimeNanos(loc
						.getElapsedRealtimeNanos());
			} catch (Exception ex) {
				mLastGpsLocation.setElapsedRealtimeNanos(QHUtil
						.elapsedRealtimeNanos());
			}
		} else {
			mLastGpsLocation.setElapsedRealtimeNanos(QHUtil
					.elapsedRealtimeNanos());
		}
		mLastGpsLocation.setLongitude(loc.getLongitude());
		mLastGpsLocation.setLatitude(loc.getLatitude());
		// Optional fields are copied only when present, so a value from an earlier fix stays when
		// the new fix lacks it.
		if (loc.hasAccuracy()) {
			mLastGpsLocation.setAccuracy(loc.getAccuracy());
		}
		if (loc.hasAltitude()) {
			mLastGpsLocation.setAltitude(loc.getAltitude());
		}
		if (loc.hasBearing()) {
			mLastGpsLocation.setBearing(loc.getBearing());
		}
		if (loc.hasSpeed()) {
			mLastGpsLocation.setSpeed(loc.getSpeed());
		}
		try {
			dispatchGpsLocationChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
		sHotspotManager.setGpsLocationInfo(mLastGpsLocation);
	}

	/**
	 * Drops fixes at exactly (0, 0), stores the rest and decides by mode whether the client sees
	 * it. In Hight_Accuracy and Fused a network fix wins when there is no GPS fix, when GPS is
	 * invalid and the network fix is over 8 s newer, or when GPS accuracy is worse than 100 and
	 * the network's is better, e.g. GPS 150 against network 40.
	 */
	private final void dispatchNetworkLocationChanged(QHLocation loc)
			throws RemoteException {
		if (0.0 == loc.getLongitude() && 0.0 == loc.getLatitude()) {
			return;
		}

		if (mLastNetworkLocation == null) {
			mLastNetworkLocation = new QHLocation(loc);
		} else {
			mLastNetworkLocation.set(loc);
		}

		boolean needsNotified = false;
		switch (option.getLocationMode()) {
		case Device_Sensors:
			if (null == mLastGpsLocation) {
				needsNotified = true;
			}

			break;
		case Battery_Saving:
			needsNotified = true;
			break;
		case Hight_Accuracy:
		case Fused:
			if (mLastGpsLocation == null) {
				needsNotified = true;
			} else if (!mGpsCurrentValid
					&& isLatestLocation(mLastNetworkLocation,
							mLastGpsLocation)) {
				// gps状态不可用，且是较新的网络定位
				needsNotified = true;
			} else if (mLastGpsLocation.getAccuracy() > GPS_VALID_ACCURAY_VALUE) {
				if (mLastNetworkLocation.getAccuracy() < mLastGpsLocation
						.getAccuracy()) {
					needsNotified = true;
				}
			}
			break;
		default:
			break;
		}
		// The bearing is overwritten before the notify decision, with -1 when no compass reading
		// has arrived.
		if (option.isNeedDeviceDirect()) {
			mLastNetworkLocation.setBearing(mLocationDirection);
		}
		if (needsNotified) {
			if (mClientLocationListener != null) {
				mClientLocationListener.onReceiveLocation(mLastNetworkLocation);
			}
		}
		// Runs for every stored fix, notified or not, so network fixes also drive static-mode
		// detection.
		checkIsStaticMode(mLastNetworkLocation);
	}

	/**
	 * Rejects the fix if either coordinate is 0. Device_Sensors always notifies; other modes
	 * notify when there is no network fix, GPS is over 8 s newer, GPS accuracy is 100 or better,
	 * or the network fix is less accurate. For example, GPS 120 is sent against network 200 but
	 * held back against network 80.
	 */
	private final void dispatchGpsLocationChanged() throws RemoteException {
		if (null == mLastGpsLocation
				|| 0.0 == mLastGpsLocation.getLongitude()
				|| 0.0 == mLastGpsLocation.getLatitude()) {
			return;
		}
		// Refreshes the last-fix stamp on each valid fix, restarting the monitor's silence timer.
		dispatchGpsServiceStatusMonitor(true);
		boolean needsNotified = false;
		switch (option.getLocationMode()) {
		case Device_Sensors:
			needsNotified = true;
			break;
		case Battery_Saving:
		case Hight_Accuracy:
		case Fused:
			if (mLastNetworkLocation == null) {
				// 第一次没有网络数据，通知
				needsNotified = true;
			} else if (isLatestLocation(mLastGpsLocation, mLastNetworkLocation)) {
				// 网络定位已过期，通知
				needsNotified = true;
			} else if (mLastGpsLocation.getAccuracy() <= GPS_VALID_ACCURAY_VALUE) {
				// gps准确度较高，通知
				needsNotified = true;
			} else if (mLastNetworkLocation.getAccuracy() > mLastGpsLocation
					.getAccuracy()) {
				needsNotified = true;
			}
			break;
		default:
			break;
		}

		if (needsNotified) {
			if (mClientLocationListener != null) {
				mClientLocationListener.onReceiveLocation(mLastGpsLocation);
			}
		}
		checkIsStaticMode(mLastGpsLocation);
	}

	private final void dispatchGpsProviderChanged(boolean isEnabled)
			throws RemoteException {
		if (null != mClientLocationListener) {
			mClientLocationListener.onProviderServiceChanged(
					android.location.LocationManager.GPS_PROVIDER, isEnabled);
		}
	}

	private final void dispatchGpsSatelliteStatusChanged(int satellitesCount)
			throws RemoteException {
		if (null != mClientLocationListener) {
			mClientLocationListener.onGpsSatelliteStatusChanged(satellitesCount);
		}
	}

	private final void dispatchCompassDirectionChanged(Float direction)
			throws RemoteException {
		mLocationDirection = direction;
		if (null != mClientLocationListener) {
			mClientLocationListener.onReceiveCompass(direction);
		}
	}

	/**
	 * A fix (true) marks GPS OK; a timer tick (false) marks it OFF once the silence exceeds
	 * GPS_STARSIGN_LOSE_DUR plus the current span. mNotifedState lets each transition notify only
	 * once.
	 */
	private final void dispatchGpsServiceStatusMonitor(boolean isLocation) {
		if (mIsRunging && !gpsStatusFunctionIsOk) {
			if (isLocation) {
				long now = SystemClock.elapsedRealtime();
				mGpsLocationStamp = now;
				if (mNotifedState != GPS_STATUS_OK) {
					mNotifedState = GPS_STATUS_OK;
					dispatchGpsServiceStatusChanged(true);
				}
			} else {
				long now = SystemClock.elapsedRealtime();
				long dur = now - mGpsLocationStamp;
				long maxDur = GPS_STARSIGN_LOSE_DUR + mCurrentGpsSpan;
				if (dur >= maxDur) {
					if (mNotifedState != GPS_STATUS_OFF) {
						mNotifedState = GPS_STATUS_OFF;
						dispatchGpsServiceStatusChanged(false);
					}
				}
				// In Device_Sensors mode, each tick while GPS is off resends the last GPS fix as a
				// status 1 copy.
				if (mNotifedState == GPS_STATUS_OFF
						&& option.getLocationMode() == QHLocationClientOption.LocationMode.Device_Sensors
						&& null != mLastGpsLocation) {
					// A copy is sent so the stored fix keeps status 0.
					QHLocation mPaddingGpsLocation = new QHLocation(android.location.LocationManager.GPS_PROVIDER);
					mPaddingGpsLocation.set(mLastGpsLocation);
					mPaddingGpsLocation.setStatus(1);
					if (null != mPaddingGpsLocation
							&& null != mClientLocationListener) {
						try {
							mClientLocationListener
									.onReceiveLocation(mPaddingGpsLocation);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Updates validity first, so intervals change before Device_Sensors clients get status 0 for
	 * on or 1 for off.
	 */
	private void dispatchGpsServiceStatusChanged(boolean isEnabled) {
		onGpsChanged(isEnabled);
		if (option.getLocationMode() == QHLocationClientOption.LocationMode.Device_Sensors
				&& null != mClientLocationListener) {
			if (isEnabled) {
				try {
					mClientLocationListener.onProviderStatusChanged(
							android.location.LocationManager.GPS_PROVIDER, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					mClientLocationListener.onProviderStatusChanged(
							android.location.LocationManager.GPS_PROVIDER, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * target是否比loc新8秒以上
	 * 
	 * @param target
	 * @param loc
	 * @return loc为空或target较新时返回true
	 */
	private static boolean isLatestLocation(QHLocation target, QHLocation loc) {
		// Strictly more than 8 s: target at 20 s against loc at 10 s is true, exactly 8 s apart is
		// false.
		if (null != loc) {
			long diff = 8000L * QHUtil.MILLI_TO_NANO;
			if (target.getElapsedRealtimeNanos() > loc.getElapsedRealtimeNanos()
					+ diff) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Its callbacks run on mOwnHandler's looper, which is passed with each GPS request.
	 */
	private LocationListener mOwnGpsLocationListener = new LocationListener() {
		public void onLocationChanged(Location loc) {
			try {
				QHUtil.log(TAG, "onReceiveGpsLoc");
				onReceiveGpsLoc(loc);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		public void onProviderDisabled(String provider) {
			if (QHUtil.sDebug) {
				QHUtil.log(TAG, "onProviderDisabled--disable" + provider);
			}
			try {
				dispatchGpsProviderChanged(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			onGpsChanged(false);
		}

		public void onProviderEnabled(String provider) {
			if (QHUtil.sDebug) {
				QHUtil.log(TAG, "onProviderEnabled--enable" + provider);
			}
			try {
				dispatchGpsProviderChanged(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			onGpsChanged(true);
		}

		// Only out-of-service and available change validity; a temporary outage is just logged.
		public void onStatusChanged(String provider, int status, Bundle extras) {

			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				QHUtil.log(TAG, "onStatusChanged--当前GPS状态为服务区外状态");
				onGpsChanged(false);
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				QHUtil.log(TAG, "onStatusChanged--当前GPS状态为暂停服务状态");
				break;
			case LocationProvider.AVAILABLE:
				QHUtil.log(TAG, "onStatusChanged--当前GPS状态为可见状态");
				onGpsChanged(true);
				break;
			}
		}
	};

	/**
	 * Registered only in Device_Sensors mode; it reuses one GpsStatus object by passing it back to
	 * getGpsStatus.
	 */
	GpsStatus.Listener mOwnGpsStatusListener = new GpsStatus.Listener() {
		private GpsStatus mLatestStatus = null;
		private long mLastSendStamp = 0;

		public void onGpsStatusChanged(int event) {
			try {
				if (mLatestStatus == null)
					mLatestStatus = mLocationManager.getGpsStatus(null);
				else
					mLocationManager.getGpsStatus(mLatestStatus);
				switch (event) {
				case GpsStatus.GPS_EVENT_STARTED:
					QHUtil.log(TAG, "定位启动");
					break;
				case GpsStatus.GPS_EVENT_STOPPED:
					QHUtil.log(TAG, "定位结束");
					break;
				case GpsStatus.GPS_EVENT_FIRST_FIX:
					QHUtil.log(TAG, "第一次定位");
					break;
				case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
					long now = SystemClock.elapsedRealtime();
					// Satellite counts reach the client at most once every 5 s.
					if (now - mLastSendStamp > 5000) {
						mLastSendStamp = now;

						int maxCount = mLatestStatus.getMaxSatellites();
						int count = 0;
						Iterator<GpsSatellite> iters = mLatestStatus
								.getSatellites().iterator();
						while (iters.hasNext() && count <= maxCount) {
							iters.next();
							count++;
						}
						try {
							dispatchGpsSatelliteStatusChanged(count);
						} catch (Exception e) {
							e.printStackTrace();
						}
						QHUtil.log(TAG, "GpsSatelliteStatusChanged:" + count);
					}
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Stores each compass reading for network bearings and forwards it to the client.
	 */
	private InnSensorListener mOwnSensorListener = new InnSensorListener() {

		@Override
		public void onCompassDirectionChanged(float direction) {
			try {
				dispatchCompassDirectionChanged(direction);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Network callbacks are posted to mOwnHandler so dispatch runs on the same thread as the GPS
	 * callbacks and shares their fields.
	 */
	private InnNetworkLocationListener mOwnNetworkListener = new InnNetworkLocationListener() {

		@Override
		public void onNetworkLocationChanged(final QHLocation loc) {
			if (null != mClientLocationListener)
				mOwnHandler.post(new Runnable() {

					@Override
					public void run() {
						if (null == mOwnNetworkListener) {
							return;
						}
						try {
							dispatchNetworkLocationChanged(loc);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
		}

		@Override
		public void onError(final int type) {
			if (null != mClientLocationListener) {
				mOwnHandler.post(new Runnable() {

					@Override
					public void run() {
						if (null == mOwnNetworkListener) {
							return;
						}
						// Errors reach the client only while GPS is not valid.
						if (!mGpsCurrentValid) {
							// gps不可用时才发送
							try {
								mClientLocationListener.onLocationError(type);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});

			}
		}
	};

	/**
	 * Assigned in the constructor before start(), which needs it.
	 */
	private Handler mOwnHandler;

	/**
	 * Runs on the Timer's own thread and only posts, so the monitor's state is touched on the
	 * handler thread.
	 */
	TimerTask gpsMonitorTimer = new TimerTask() {
		public void run() {
			mOwnHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						dispatchGpsServiceStatusMonitor(false);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}
	};
}
