/*
 * Connects an app to a location service running as an Android service and fans its callbacks out
 * to app listeners. start() starts the service if needed and binds to it. When the binder arrives,
 * RemoteLocationServiceConnection pushes the user key and registers one InnServiceListener under a
 * per-client UUID. That listener re-posts each callback onto the constructing thread's Handler,
 * then loops over listenerList. A local QHSensorManager feeds compass readings in directly. All
 * mutable state is guarded by one static lock, and stop() undoes start() in reverse order.
 */
package com.norbelix.mobile.lbs.location;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.norbelix.mobile.lbs.util.QHUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * SDK的interface入口, 由应用实例化client, 通过远程service获取定位
 */
public final class QHLocationClient implements InnSensorListener {
	private static final String TAG = "LocationClient";
	public static final String NETWORK_PROVIDER = "network";
	public static final String GPS_PROVIDER = "gps";
	public static final int PROVIDER_OUT_OF_SERVICE = 0;
	public static final int PROVIDER_TEMPORARILY_UNAVAILABLE = 1;
	public static final int PROVIDER_AVAILABLE = 2;

	/**
	 * Static, so every client instance in the process shares this one monitor, not just this
	 * object's fields.
	 */
	private static Object lock = new Object();
	private Context mContext = null;
	private ILocationService mRemoteLocationService = null;
	private RemoteLocationServiceConnection mServiceConn = null;
	private boolean mIsStarted = false;
	private QHLocationClientOption mLocationClientOption = null;
	/**
	 * Null when the constructing thread had no Looper; callbacks are then dispatched on whichever
	 * thread delivers them.
	 */
	private Handler mClientHandler;
	private QHLocation mLastLocation = null;
	private String mUserID = null;
	private String mAccessKey = null;
	private List<IQHLocationListener> listenerList = new ArrayList<IQHLocationListener>();
	private InnServiceListener innServiceListener = null;

	/**
	 * Random per client and sent with every register, request and unregister call, so the service
	 * can tell clients apart.
	 */
	private String mListenerIdent;
	private QHSensorManager mSensorManager;
	private String url;

	public QHLocationClient(Context context, QHLocationClientOption lo) {
		try {
			// new Handler() binds to the current thread's Looper, so the check decides whether
			// callbacks can be marshalled back here.
			Looper lopper = Looper.myLooper();
			if (lopper != null) {
				init(context, lo, new Handler());
			} else {
				init(context, lo, null);
			}
		} catch (Exception ex) {
			// Any failure is only printed, which can leave the client with null fields.
			ex.printStackTrace();
		}
	}

	public QHLocationClient(Context context) {
		this(context, new QHLocationClientOption());
	}

	private void init(Context context, QHLocationClientOption lo, Handler h) {
		mContext = context;
		if (h != null) {
			mClientHandler = h;
		} else {
			mClientHandler = null;
		}
		// A new UUID per instance means a recreated client registers as a new remote listener, not
		// the old one.
		mListenerIdent = UUID.randomUUID().toString();
		setLocOption(lo);
	}

	private boolean isUiThread() {
		// With no handler there is nothing to post to, so reporting true makes every callback run
		// inline on the calling thread.
		if (mClientHandler == null)
			return true;
		return Thread.currentThread().equals(
				mClientHandler.getLooper().getThread());
	}

	private void loadUserKey() {
		synchronized (lock) {
			// Only loads when either value is missing. If setUserInfo set both first, meta-data is
			// skipped; if it left one null, both are overwritten from meta-data.
			if (mUserID == null || mAccessKey == null) {
				try {
					// 从meta-data读取用户ID和密钥
					ApplicationInfo appInfo = mContext.getPackageManager()
							.getApplicationInfo(mContext.getPackageName(),
									PackageManager.GET_META_DATA);
					mUserID = appInfo.metaData.getString("com.qihoo.lbs.USERID");
					mAccessKey = appInfo.metaData.getString("com.qihoo.lbs.KEY");
					Log.d("LocationClient", "id:" + mUserID);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Falling back to "" makes both values non-null, so later connections skip the
				// lookup, and the service never receives null.
				if (mUserID == null) {
					mUserID = "";
				}
				if (mAccessKey == null) {
					mAccessKey = "";
				}
			}
		}
	}

	private void registerRemote() {
		synchronized (lock) {
			// Registers at most once per connection. The field is reset on failure so a later
			// listener registration or reconnect retries.
			if (innServiceListener == null && mRemoteLocationService != null) {
				try {
					innServiceListener = new InnServiceListener();
					mRemoteLocationService.registerInnLocationListener(
							mLocationClientOption, mListenerIdent,
							innServiceListener);
				} catch (Exception e) {
					e.printStackTrace();
					innServiceListener = null;
				}
			}
		}
	}

	private void unregisterRemote() {
		synchronized (lock) {
			if (innServiceListener != null) {
				try {
					if (mRemoteLocationService != null) {
						mRemoteLocationService
								.unregisterInnLocationListener(mListenerIdent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Cleared even when the remote call fails or the service is gone, so the next
				// registerRemote starts fresh.
				innServiceListener = null;
			}
		}
	}

	private boolean isServiceRunning(String cls) {
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runnings = am
				.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo service : runnings) {
			if (cls.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public void start() {
		start(InnLocationService.class);
	}

	public void start(Class<?> clsService) {
		synchronized (lock) {
			// Repeat calls are no-ops while started.
			if (mContext != null && !mIsStarted) {
				boolean startServiceError = false;
				try {
					// 启动远程服务
					Intent i = new Intent(mContext, clsService);
					String clsName = clsService.getName();
					// startService is skipped when the service already runs; a null ComponentName
					// means the class could not be resolved.
					if (!isServiceRunning(clsName)) {
						ComponentName cn = mContext.startService(i);
						if (cn == null)
							startServiceError = true;
					}
					// Bind only once; remote listener registration happens later in
					// onServiceConnected, not here.
					if (mServiceConn == null) {
						mServiceConn = new RemoteLocationServiceConnection();
						mContext.bindService(i, mServiceConn,
								Context.BIND_AUTO_CREATE);
					}
					// Listeners added before start() may have found no sensor running yet, so
					// compass sampling is started here.
					if (listenerList.size() > 0) {
						startDeviceDirect();
					}
					mIsStarted = true;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Thrown after the catch so the lock is released normally; by then mIsStarted is
				// already true.
				if (startServiceError) {
					throw new RuntimeException("service not found:"
							+ clsService + ".");
				}
			}
		}
	}

	private void startDeviceDirect() {
		// Needs both a sensor manager and the option flag; compass updates then arrive through
		// onCompassDirectionChanged.
		if (mSensorManager != null && mLocationClientOption.isNeedDeviceDirect())
			mSensorManager.start(this);
	}

	private void stopDeviceDirect() {
		if (mSensorManager != null)
			mSensorManager.stop();
	}

	public void stop() {
		stop(InnLocationService.class);
	}

	public void stop(Class<?> clsService) {
		synchronized (lock) {
			if (mIsStarted) {
				try {
					// Order matters: listeners are dropped and sensors stopped first, and the
					// remote unregister must run while the binder is still held, before
					// unbindService nulls it.
					listenerList.clear();
					stopDeviceDirect();
					unregisterRemote();
					if (mServiceConn != null && mContext != null) {
						mContext.unbindService(mServiceConn);
						mServiceConn = null;
						mRemoteLocationService = null;
					}
					// Only when the option asks for it is the service itself stopped; otherwise it
					// keeps running after unbind.
					if (mLocationClientOption.mKillProcess && mContext != null) {
						try {
							Intent i = new Intent(mContext, clsService);
							mContext.stopService(i);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					mIsStarted = false;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

	}

	public void registerLocationListener(IQHLocationListener listener) {
		synchronized (lock) {
			if (listener != null) {
				try {
					// Duplicates are not checked, so a listener added twice is called twice per
					// event.
					listenerList.add(listener);
					startDeviceDirect();
					// Does nothing until the service is connected; onServiceConnected then
					// registers because the list is non-empty.
					registerRemote();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public void unregisterLocationListener(IQHLocationListener listener) {
		synchronized (lock) {
			if (listener != null) {
				try {
					// Removes one occurrence; remote and sensor are released only when the last
					// listener goes.
					listenerList.remove(listener);
					if (listenerList.size() == 0) {
						unregisterRemote();
						stopDeviceDirect();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public void setLocOption(QHLocationClientOption locOption) {
		synchronized (lock) {
			mLocationClientOption = locOption;
			try {
				// The sensor manager is created once and keeps its first sample period; a later
				// option with a new period does not change it unless the flag is turned off and on
				// again.
				if (mLocationClientOption.isNeedDeviceDirect()) {
					if (mSensorManager == null) {
						mSensorManager = new QHSensorManager(mContext);
						// The option value is multiplied by 1000, e.g. 3 becomes 3000.
						mSensorManager.samplePeriod = locOption
								.getDirectSamplePeriod() * 1000;
					}
				} else if (mSensorManager != null) {
					mSensorManager.stop();
					mSensorManager = null;
				}
				// When already registered, re-registering under the same ident passes the new
				// option to the service.
				if (innServiceListener != null && mRemoteLocationService != null) {
					try {
						mRemoteLocationService.registerInnLocationListener(
								mLocationClientOption, mListenerIdent,
								innServiceListener);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public QHLocationClientOption getLocOption() {
		return mLocationClientOption;
	}

	public int requestLocation() {
		synchronized (lock) {
			// Returns 1 when not bound and 2 when bound but unregistered or when the remote call
			// throws. Otherwise it returns the service's own code.
			int error = 1;
			if (mRemoteLocationService == null) {
				error = 1;
			} else if (innServiceListener == null) {
				error = 2;
			} else {
				error = 2;
				try {
					error = mRemoteLocationService.requestLocation(mListenerIdent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return error;
		}
	}

	public boolean isStarted() {
		return mIsStarted;
	}

	public QHLocation getLastKnownLocation() {
		return mLastLocation;
	}

	public String getVersion() {
		return QHUtil.getVersion();
	}

	public void setDebug(boolean debug) {
		QHUtil.sDebug = debug;
	}

	public void setUserInfo(String userID, String accesskey) {
		synchronized(lock)
		{
			mUserID = userID;
			mAccessKey = accesskey;
		}
	}

	public void setTestUrl() {
		this.url = "http://test.location.example/position?";
	}

	@Override
	public void onCompassDirectionChanged(float direction) {
		synchronized (lock) {
			for (int i = 0; i < listenerList.size(); i++) {
				IQHLocationListener listener = listenerList.get(i);
				try {
					listener.onReceiveCompass(direction);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	private class RemoteLocationServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (lock) {
				try {
					// asInterface wraps the binder; the user key must be sent before any listener
					// registers.
					mRemoteLocationService = ILocationService.Stub
							.asInterface(service);
					if (mRemoteLocationService != null) {
						try {
							loadUserKey();
							mRemoteLocationService.setUserInfo(mUserID,
									mAccessKey, url,QHUtil.sDebug);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Re-registers listeners that were added before binding or after a
						// disconnect.
						if (listenerList.size() > 0) {
							registerRemote();
						}
						Log.i(QHLocationClient.TAG,"360 location service is running, version:"+getVersion());
					}
					if (QHUtil.sDebug) {
						Log.i(QHLocationClient.TAG, "onServiceConnected():"
								+ mUserID + "," + name + ","
								+ mRemoteLocationService);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (lock) {
				if (QHUtil.sDebug) {
					Log.i(QHLocationClient.TAG, "onServiceDisconnected():"
							+ name + "," + mRemoteLocationService);
				}
				// Clearing innServiceListener lets registerRemote register again on the next
				// connection.
				mRemoteLocationService = null;
				innServiceListener = null;
			}
		}
	}

	/**
	 * Binder-side callback object; each event method hops to the client handler thread unless
	 * already there, then dispatches under the lock.
	 */
	private class InnServiceListener extends InnLocationListener.Stub {

		private void dispatchOnReceiveLocation(QHLocation loc) {
			synchronized (lock) {
				try {
					if (loc != null) {
						// A copy is kept, so later changes to the object handed to listeners do
						// not alter the stored last location. A null fix is still delivered but
						// leaves the previous one in place.
						mLastLocation = new QHLocation(loc);
					}
					for (int i = 0; i < listenerList.size(); i++) {
						IQHLocationListener listener = listenerList.get(i);
						try {
							listener.onReceiveLocation(loc);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void onReceiveLocation(final QHLocation loc)
				throws RemoteException {
			if (isUiThread()) {
				dispatchOnReceiveLocation(loc);
			} else {
				// The values are captured as finals so the posted Runnable replays them after this
				// binder call has returned.
				mClientHandler.post(new Runnable() {
					@Override
					public void run() {
						dispatchOnReceiveLocation(loc);
					}
				});
			}
		}

		private void dispatchOnReceiveCompass(float direction) {
			synchronized (lock) {
				try {
					for (int i = 0; i < listenerList.size(); i++) {
						IQHLocationListener listener = listenerList.get(i);
						try {
							listener.onReceiveCompass(direction);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void onReceiveCompass(final float direction)
				throws RemoteException {
			if (isUiThread()) {
				dispatchOnReceiveCompass(direction);
			} else {
				mClientHandler.post(new Runnable() {
					@Override
					public void run() {
						dispatchOnReceiveCompass(direction);
					}
				});
			}
		}

		private void dispatchProviderServiceChanged(String provider,
				boolean enable) {
			synchronized (lock) {
				try {
					for (int i = 0; i < listenerList.size(); i++) {
						IQHLocationListener listener = listenerList.get(i);
						try {
							listener.onProviderServiceChanged(
									provider, enable);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void onProviderServiceChanged(final String provider,
				final boolean enable) throws RemoteException {
			if (isUiThread()) {
				dispatchProviderServiceChanged(provider, enable);
			} else {
				mClientHandler.post(new Runnable() {
					@Override
					public void run() {
						dispatchProviderServiceChanged(provider, enable);
					}
				});
			}
		}

		private void dispatchProviderStatusChanged(String provider, int status) {
			synchronized (lock) {
				try {
					// 将service的状态码转换为client的PROVIDER_*状态
					int clientStatus = 0;
					// Maps service codes to the client constants: 1 becomes
					// PROVIDER_OUT_OF_SERVICE (0), 2 becomes PROVIDER_TEMPORARILY_UNAVAILABLE (1),
					// and any other value, e.g. 0 or 5, becomes PROVIDER_AVAILABLE (2).
					switch (status) {
					case 1:
						clientStatus = PROVIDER_OUT_OF_SERVICE;
						break;
					case 2:
						clientStatus = PROVIDER_TEMPORARILY_UNAVAILABLE;
						break;
					default:
						clientStatus = PROVIDER_AVAILABLE;
						break;
					}
					for (int i = 0; i < listenerList.size(); i++) {
						IQHLocationListener listener = listenerList.get(i);
						try {
							listener.onProviderStatusChanged(
									provider, clientStatus);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void onProviderStatusChanged(final String provider,
				final int status) throws RemoteException {
			if (isUiThread()) {
				dispatchProviderStatusChanged(provider, status);
			} else {
				mClientHandler.post(new Runnable() {
					@Override
					public void run() {
						dispatchProviderStatusChanged(provider, status);
					}
				});
			}
		}

		private void dispatchGpsStatelliteStatusChanged(int statellite) {
			synchronized (lock) {
				try {
					for (int i = 0; i < listenerList.size(); i++) {
						IQHLocationListener listener = listenerList.get(i);
						try {
							listener.onGpsSatelliteStatusChanged(statellite);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void onGpsSatelliteStatusChanged(final int statellite)
				throws RemoteException {
			if (isUiThread()) {
				dispatchGpsStatelliteStatusChanged(statellite);
			} else {
				// Posted like the other callbacks, so listeners see events in the order the
				// service sent them.
				mClientHandler.post(new Runnable() {
					@Override
					public void run() {
						dispatchGpsStatelliteStatusChanged(statellite);
					}
				});
			}
		}

		private void dispathOnLocationError(int errorCode) {
			synchronized (lock) {
				try {
					for (int i = 0; i < listenerList.size(); i++) {
						IQHLocationListener listener = listenerList.get(i);
						try {
							listener.onLocationError(errorCode);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}

		@Override
		public void onLocationError(final int errorCode) throws RemoteException {
			if (isUiThread()) {
				dispathOnLocationError(errorCode);
			} else {
				mClientHandler.post(new Runnable() {
					@Override
					public void run() {
						dispathOnLocationError(errorCode);
					}
				});
			}
		}
	}
}
