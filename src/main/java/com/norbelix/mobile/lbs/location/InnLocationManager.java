/*
 * Keeps one location provider per client identifier and runs every client request on a single
 * handler. The constructor posts onStart, which builds the identifier-to-provider map and the
 * shared hotspot manager. Each public method then posts a runnable to the same handler, so the map
 * and the hotspot manager are touched from one thread, in posting order, with no locking.
 * Providers get the handler's looper and the shared hotspot manager, and close shuts both down.
 */
package com.norbelix.mobile.lbs.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norbelix.mobile.lbs.location.net.QHHotspotManager;

import java.util.HashMap;
import java.util.Map;

class InnLocationManager {
	private static final String TAG;
	private Handler handler;
	private InnLooperThread innLooperThread;
	private final Context mContext;

	private QHHotspotManager sHotspotManager = null;
	private Map<String, InnLocationProvider> mListener2Thread;
	private static String sLocationUrl = "http://restapi.map.example/api/position?";
	//由最近注册的InnLocationProvider的mWorkOnScreenOff参数设置
	private boolean mWorkOnScreenOff = true;

	static {
		// Runs once when the class loads, so the native library is in place before any instance is
		// built.
		System.loadLibrary("qhapplocation");
		System.out.println("QHLocationManager===============================init");
		TAG = InnLocationManager.class.getSimpleName();
	}

	public InnLocationManager(Context context) {
		mContext = context;		
		// Until startLooper swaps it, runnables run on the main thread. Posting onStart here
		// queues it ahead of any request posted later on this handler, so those requests find the
		// map already created.
		handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				onStart();
			}
		});
	}


	/**
	 * Starts the looper thread and checks its hander field up to 10 times, 10 ms apart, about 100
	 * ms in all. On success, later posts go to that thread. Otherwise the handler falls back to
	 * the main looper and the thread is quit.
	 */
	private void startLooper() {
		innLooperThread = new InnLooperThread();
		innLooperThread.start();
		boolean ok = false;
		for (int i = 0; i < 10; ++i) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (innLooperThread.hander == null)
				continue;
			synchronized (this) {
				handler = innLooperThread.hander;
			}
			ok = true;
			Log.d(TAG, "LooperThread ok");
			break;
		}
		if (!ok) {
			Log.d(TAG, "LooperThread fail, using main looper");
			synchronized (this) {
				handler = new Handler(Looper.getMainLooper());
				innLooperThread.quit();
				innLooperThread = null;
			}
		}
	}

	protected void onStart() {
		mListener2Thread = new HashMap<String, InnLocationProvider>();
		sHotspotManager = new QHHotspotManager(mContext, sLocationUrl);
	}

	public void close() {
		handler.post( new Runnable() {
			@Override
			public void run() {
				sHotspotManager.close();
				sHotspotManager = null;
				for (Map.Entry<String, InnLocationProvider> entry : mListener2Thread.entrySet()) {
					InnLocationProvider p = entry.getValue();
					if (p != null) {
						p.close();
					}
				}
				mListener2Thread.clear();
				if (innLooperThread != null) {
					innLooperThread.quit();
				}
			}
		});
	}

	public void onActionScreen(final boolean screenOn) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Screen events pause or resume the hotspot manager only when the latest
				// registration asked not to work with the screen off. The null check covers events
				// that arrive after close.
				if (!mWorkOnScreenOff && null != sHotspotManager) {
					sHotspotManager.enable(screenOn);
				}
			}
		});
	}

	public void registerLocationListener(final QHLocationClientOption option, final String ident, final InnLocationListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Reusing an identifier closes the old provider first, so at most one provider per
				// identifier stays alive.
				if (mListener2Thread.containsKey(ident)) {
					Log.e(TAG, "Requested location updates with a listener that is already in use. Removing.");
					InnLocationProvider oldLooperThread = mListener2Thread.remove(ident);
					if (oldLooperThread != null) {
						oldLooperThread.close();
					}
				}

				mWorkOnScreenOff = option.mWorkOnScreenOff;

				// The provider shares this handler's looper and the single hotspot manager.
				InnLocationProvider looperThread = new InnLocationProvider(
						mContext, option, listener, handler.getLooper(), sHotspotManager);
				mListener2Thread.put(ident, looperThread);
			}
		});
	}
	
	public void unregisterLocationListener(final String ident) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				InnLocationProvider looperThread = mListener2Thread.remove(ident);
				if (looperThread == null) {
					Log.e(TAG, "Wasn't registered in this instance, at " + ident);
				} else {
					looperThread.close();
				}
			}
		});
	}
	
	public int requestLocation(final String ident) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				InnLocationProvider innThread = mListener2Thread.get(ident);
				if (innThread != null) {
					innThread.requestLocation();
				}
			}
		});
		// Returns 0 as soon as the request is queued, not when it runs. An unknown identifier is
		// dropped silently once the runnable runs.
		return 0;
	}
	
	public void setUserInfo(final String userID, final String accessKey, final String url) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (null != sHotspotManager) {
					sHotspotManager.setUserInfo(userID, accessKey, url);
				}
			}
		});
	}
}
