/*
 * Feeds cell tower observations from the telephony service into a cell cluster and tracks which
 * cell the phone is registered on. start() registers a phone state listener and a connectivity
 * broadcast receiver, then runs a first scan(); stop() removes both. scan() runs only when a
 * change callback set cellChanged or CELL_SCAN_TIME ms have passed. It reads getAllCellInfo on API
 * 17 and later and, while fallback is true, the legacy cell location and neighbouring-cell APIs,
 * then marks the registered cell connected and ages out old entries. Once getAllCellInfo returns
 * any entry, fallback is set false and nothing here sets it back; the listener then only sets
 * cellChanged instead of updating the cluster itself. The receiver separately caches a local IPv4
 * address while mobile data is available.
 */
package com.norbelix.mobile.lbs.location.net;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.norbelix.mobile.lbs.util.QHUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class QHCellMonitor extends QHMonitor {
	private TelephonyManager mTelephoneManager;
	private QHHotspot mConnectedCellFilter;

	private CellStateReceiver mCellStateReceiver = new CellStateReceiver();
	private ConnectivityManager mConnectivityManager;
	private String mConnectivityNetIpV4;
	/**
	 * Elapsed-realtime ms of the last signal-driven cluster update; -1 means none yet, so the
	 * first callback always goes through.
	 */
	private long mLastSignalUpdateStamp = -1;
	/**
	 * Elapsed-realtime ms of the last scan that did work; with -1 the time check passes as soon as
	 * elapsedRealtime is at least 9999 ms.
	 */
	private long mLastScanUpdateStamp = -1;
	/**
	 * Minimum gap in ms between two scans that are not forced by cellChanged.
	 */
	private static int CELL_SCAN_TIME = 10000;
	/**
	 * True until getAllCellInfo has returned at least one entry; while true, the listener pushes
	 * cell location and signal changes straight into the cluster.
	 */
	boolean fallback = true;

	// OnCellInfoChanged 和 getAllCellInfo 的掉用阀值设置为10s
	private boolean cellChanged = false;

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
		}

		@SuppressLint("NewApi")
		public void onCellInfoChanged(List<CellInfo> cellInfo) {
			if (Build.VERSION.SDK_INT >= 17) {
				super.onCellInfoChanged(cellInfo);
			}
			// Set on every cell info callback; the list passed in is not used, and the next scan()
			// rereads all cell info itself.
			cellChanged = true;
		}

		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);
			// In fallback mode the new location updates the cluster at once and becomes the
			// connected cell; a null result from update() clears the connected cell.
			if (fallback) {
				long currStamp = SystemClock.elapsedRealtime();
				if (mHotspotCluster != null && location != null) {
					QHHotspot locationFilter = mHotspotCluster.update(location,
							currStamp, null);
					setConnectedCellFilter(locationFilter);
				}
			} else {
				cellChanged = true;
			}
		}

		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			if (fallback) {
				if (mHotspotCluster != null && mConnectedCellFilter != null) {
					long currStamp = SystemClock.elapsedRealtime();
					// Throttles signal updates to one per second, e.g. last update at 5000 ms: a
					// callback at 5800 is skipped, one at 6100 runs.
					if (mLastSignalUpdateStamp == -1
							|| currStamp - mLastSignalUpdateStamp > 1000) {
						// Feeds the connected cell's own source object back in with the new
						// SignalStrength, so the cluster finds the same key and refreshes that
						// entry's stamp and, through getRssi, its signal.
						mHotspotCluster.update(mConnectedCellFilter.mHotspot,
								currStamp, signalStrength);
						mLastSignalUpdateStamp = currStamp;
					}
				}
			} else {
				cellChanged = true;
			}
		}
	};

	public QHCellMonitor(Context context, String identity) {
		mContext = context;
		mTelephoneManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		CellLocation.requestLocationUpdate();
		mConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// The cluster must exist before loadMccmnc(), which casts it to QHCellCluster to store the
		// operator codes.
		mHotspotCluster = new QHCellCluster();
		loadMccmnc();
		if (QHUtil.sDebug) {
			// The debug tag joins identity, device id and phone type into one string used as the
			// log tag for every cluster message.
			String clusterTag = "cell_" + identity + getDeviceID()
					+ getPhoneType();
			mHotspotCluster.setClusterTag(clusterTag);
		}

	}

	@Override
	public boolean isValid() {
		// Just always return availability
		return true;
	}

	/**
	 * Parses the network operator string as a 3-digit MCC followed by the MNC and stores them as
	 * "mcc,mnc", e.g. "46000" gives "460,0" and "310012" gives "310,12". Strings shorter than 5
	 * characters, or that fail to parse, are only logged, and a 0/0 pair is not stored.
	 */
	private void loadMccmnc() {
		try {
			String netwrokOpertor = this.getNetworkOperator();
			if (netwrokOpertor != null && netwrokOpertor.length() >= 5) {
				int mcc = Integer.parseInt(netwrokOpertor.substring(0, 3));
				int mnc = Integer.parseInt(netwrokOpertor.substring(3));
				if (mcc != 0 || mnc != 0) {
					String mccmnc = mcc + "," + mnc;
					((QHCellCluster) mHotspotCluster).setMccMnc(mccmnc);
				}
			} else {
				QHUtil.log("error", "getNetworkOperator error:" + netwrokOpertor, false);
			}
		} catch (Exception e) {
			QHUtil.log("error", "getNetworkOperator error:" + e.getMessage(), false);
		}
	}

	public void start() {
		if (!mRunning) {
			// Each listen call replaces the previous event mask, so register all events at once
			mTelephoneManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_CELL_LOCATION
							| PhoneStateListener.LISTEN_CELL_INFO
							| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

			// Asks the platform for a fresh cell location, so a location callback can arrive soon
			// after listening starts.
			CellLocation.requestLocationUpdate();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(mCellStateReceiver, filter);

			// Must be set before scan(), which returns at once while mRunning is false.
			mRunning = true;
			scan();
		}
	}

	/**
	 * The running flag makes a second stop(), or a stop() without start(), do nothing, so the
	 * receiver is never unregistered twice.
	 */
	public void stop() {
		if (mRunning) {
			mRunning = false;
			mContext.unregisterReceiver(mCellStateReceiver);
			mTelephoneManager.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * Keeps at most one hotspot flagged connected: a new one clears the old flag first, passing
	 * the current one again changes nothing, and null clears the flag and the reference.
	 */
	private void setConnectedCellFilter(QHHotspot filter) {
		if (filter == null) {
			if (mConnectedCellFilter != null) {
				mConnectedCellFilter.setConnected(false);
				mConnectedCellFilter = null;
			}
		} else if (mConnectedCellFilter != filter) {
			if (mConnectedCellFilter != null) {
				mConnectedCellFilter.setConnected(false);
			}
			filter.setConnected(true);
			mConnectedCellFilter = filter;
		}
	}

	@SuppressLint("NewApi")
	public void scan() {
		if (mHotspotCluster == null || !mRunning) {
			return;
		}

		long currStamp = SystemClock.elapsedRealtime();
		if (cellChanged || currStamp - mLastScanUpdateStamp >= CELL_SCAN_TIME) {
			// Cleared before the work, and the stamp is taken before any telephony call, so a scan
			// that throws still counts as done and the next try waits CELL_SCAN_TIME.
			cellChanged = false;
			try {
				loadMccmnc();
				QHHotspot connectedCell = null;
				mLastScanUpdateStamp = currStamp;
				QHUtil.log(mHotspotCluster.getClusterTag(), "====", false);
				if (Build.VERSION.SDK_INT >= 17) {
					List<CellInfo> cellINfoList = mTelephoneManager
							.getAllCellInfo();
					if (cellINfoList != null) {
						for (CellInfo info : cellINfoList) {
							QHHotspot locationFilter = mHotspotCluster.update(
									info, currStamp, null);
							// Only a registered cell that the cluster accepted becomes the
							// connected cell; if several are registered, the last one in the list
							// wins.
							if (locationFilter != null && info.isRegistered()) {
								connectedCell = locationFilter;
							}
							// Set only inside the loop, so a null or empty list leaves fallback
							// unchanged and the legacy path below still runs.
							fallback = false;
						}
					}
				} 
				// Runs below API 17, or when getAllCellInfo has never yet returned an entry.
				if (fallback){
					// Fall back to the legacy cell location APIs
					CellLocation.requestLocationUpdate();
					CellLocation location = mTelephoneManager.getCellLocation();
					if (location != null) {
						connectedCell = mHotspotCluster.update(location,
								currStamp, null);
					}

					if (Build.VERSION.SDK_INT >= 3) {
						List<NeighboringCellInfo> ninfolist = mTelephoneManager
								.getNeighboringCellInfo();
						if (ninfolist != null) {
							// Neighbouring cells enter the cluster but never become the connected
							// cell.
							for (NeighboringCellInfo info : ninfolist) {
								mHotspotCluster.update(info, currStamp, null);
							}
						}
					}
				}
				// A scan that found no registered cell clears the connected flag.
				setConnectedCellFilter(connectedCell);
				// Passing the same stamp given to each update() above keeps this scan's entries in
				// the cluster's selection window and drops those not seen for over 20 s.
				mHotspotCluster.updateCount(currStamp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A connected cell with no signal reading yet has rssi 0 and does not count as connected.
	 */
	public boolean hasConnected() {
		return mConnectedCellFilter != null && mConnectedCellFilter.getRssi() != 0;
	}

	@Override
	public String getConnectedHotspotInfo() {
		return mConnectedCellFilter != null ? mConnectedCellFilter
				.getLocationInfo() : null;
	}

	@Override
	public String getConnectedHotspotId() {
		return mConnectedCellFilter != null ? mConnectedCellFilter.getId()
				: null;
	}

	/**
	 * Cached by the connectivity receiver; stays null until a connectivity broadcast has arrived
	 * while mobile data is available.
	 */
	public String getConnectedServerIpv4() {
		return mConnectivityNetIpV4;
	}

	/**
	 * Looks at whatever network is currently active, not only mobile data; false when there is no
	 * active network.
	 */
	public boolean isNetworkAvailable() {
		boolean isAvaialbleNwkState = false;
		if (mConnectivityManager != null) {
			NetworkInfo eni = mConnectivityManager.getActiveNetworkInfo();
			if (eni != null) {
				isAvaialbleNwkState = eni.isAvailable();
			}
		}
		return isAvaialbleNwkState;
	}

	private String getLocalIpv6Address() throws SocketException {
		for (Enumeration<NetworkInterface> en = NetworkInterface
				.getNetworkInterfaces(); en.hasMoreElements();) {
			NetworkInterface intf = en.nextElement();
			for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
					.hasMoreElements();) {
				InetAddress inetAddress = enumIpAddr.nextElement();
				if (!inetAddress.isLoopbackAddress()) {
					return inetAddress.getHostAddress().toString();
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first non-loopback IPv4 address across all interfaces in enumeration order, or
	 * null when there is none.
	 */
	private String getLocalIpv4Address() throws SocketException {
		for (Enumeration<NetworkInterface> en = NetworkInterface
				.getNetworkInterfaces(); en.hasMoreElements();) {
			NetworkInterface intf = en.nextElement();
			for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
					.hasMoreElements();) {
				InetAddress inetAddress = enumIpAddr.nextElement();
				if (!inetAddress.isLoopbackAddress()
						&& (inetAddress instanceof Inet4Address)) {
					return inetAddress.getHostAddress().toString();
				}
			}
		}
		return null;
	}

	private int getDataActivity() {
		return mTelephoneManager.getDataActivity();
	}

	private int getDataState() {
		return mTelephoneManager.getDataState();
	}

	public String getDeviceID() {
		return mTelephoneManager.getDeviceId();
	}

	private String getLine1Number() {
		return mTelephoneManager.getLine1Number();
	}

	private String getNetworkCountryIso() {
		return mTelephoneManager.getNetworkCountryIso();
	}

	private String getNetworkOperator() {
		return mTelephoneManager.getNetworkOperator();
	}

	private String getNetworkOperatorName() {
		return mTelephoneManager.getNetworkOperatorName();
	}

	private int getNetworkType() {
		return mTelephoneManager.getNetworkType();
	}

	private int getPhoneType() {
		return mTelephoneManager.getPhoneType();
	}

	private String getSimCountryIso() {
		return mTelephoneManager.getSimCountryIso();
	}

	private String getSimOperator() {
		return mTelephoneManager.getSimOperator();
	}

	private String getSimOperatorName() {
		return mTelephoneManager.getSimOperatorName();
	}

	private String getSimSerialNumber() {
		return mTelephoneManager.getSimSerialNumber();
	}

	private int getSimState() {
		return mTelephoneManager.getSimState();
	}

	private String getSubscriberId() {
		return mTelephoneManager.getSubscriberId();
	}

	private String getVoiceMailAlphaTag() {
		return mTelephoneManager.getVoiceMailAlphaTag();
	}

	private String getVoiceMailNumber() {
		return mTelephoneManager.getVoiceMailNumber();
	}

	private boolean hasIccCard() {
		return mTelephoneManager.hasIccCard();
	}

	private boolean isNetworkRoaming() {
		return mTelephoneManager.isNetworkRoaming();
	}

	private CellLocation getCellLocation() {
		return mTelephoneManager.getCellLocation();
	}

	private class CellStateReceiver extends BroadcastReceiver {
		private NetworkInfo mNetworkInfo;

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Only mobile data availability decides whether an address is looked up; the
				// address itself may come from any interface.
				mNetworkInfo = mConnectivityManager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {

					try {
						mConnectivityNetIpV4 = getLocalIpv4Address();
					} catch (SocketException e) {
						e.printStackTrace();
						mConnectivityNetIpV4 = null;
					}
				} else {
					mConnectivityNetIpV4 = null;
				}
				if (QHUtil.sDebug) {
					QHUtil.dump("ipAddress", "local server ip:"
							+ mConnectivityNetIpV4);
				}
			}
		}
	}
}
