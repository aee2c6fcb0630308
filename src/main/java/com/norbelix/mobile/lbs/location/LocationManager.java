/*
 * Keeps one process-wide location manager that loads a native location library, runs all listener
 * bookkeeping on a private HandlerThread, and hands requests to a NetLocationClient through one
 * ErrorHandler per registered listener. Public methods only post work to that thread, so after
 * construction the listener map and client are touched from that thread. The constructor posts
 * client setup first, and since a Handler runs posted tasks in order, every later request sees the
 * map and client that setup created. stop detaches the singleton at once and posts the teardown,
 * after which getInstance builds a fresh manager.
 */
package com.norbelix.mobile.lbs.location;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.norbelix.mobile.lbs.location.net.NetLocationClient;
import com.norbelix.mobile.lbs.utils.PathUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LocationManager {
    private static boolean sInitialized;
    private static LocationManager sInstance;
    private static Object LOCK;
    static{
		String inflatePath = null;
		if(PathUtils.getLibraryDir().length() > 0){
			inflatePath = PathUtils.getLibraryDir()+"/libqhapplocation.so";
		}
		if(inflatePath!=null && new File(inflatePath).exists()){
			System.load(inflatePath);
			System.out.println("LocationManager=======>"+inflatePath);
		}
		else {
			System.loadLibrary("qhapplocation");
			System.out.println("LocationManager=======>"+"qhapplocation");
		}
		// LOCK is created here, so it exists before any call to getInstance synchronizes on it.
		LOCK  = new Object();
        sInitialized = true;
        sInstance = null;
    }

    private NetLocationClient netClient = null;
    private boolean mNetworkEnabled = true;
    /**
     * Keyed by the listener the caller passed in, even when the ErrorHandler holds a looper
     * wrapper instead. Removal and single requests can therefore find the entry with the caller's
     * own object.
     */
    private Map<LocationListener, ErrorHandler> listeners;

    private final Context mContext;
    private Handler mHandler;
    private HandlerThread handlerThread;

    /**
     * Package-private, so outside callers go through getInstance. Since the static block sets
     * sInitialized to true, the handler built here is bound to a new HandlerThread.
     */
    LocationManager(Context context) {
        this.mContext = context;
        try {
            if (!sInitialized) {
                mHandler = new Handler();
            } else {
                initHandlerThread();
            }
            Log.d("qhLocation", "new LocationManager");
            
            // Client setup is posted rather than run inline so it happens on the handler thread.
            // It is queued before any request, so requests posted later run after it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    initNetClient();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initHandlerThread() {
        handlerThread = new HandlerThread("innLooperThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());
    }

    /**
     * Returns the existing instance whatever context is passed. A null context yields null only
     * when no instance exists yet, and the first non-null context becomes the instance's context.
     */
    public static LocationManager getInstance(Context context) {
        LocationManager locationManager1;
        synchronized(LOCK) {
            if(sInstance != null) {
                locationManager1 = sInstance;
            } else if(context == null) {
                locationManager1 = null;
            } else {
                sInstance = new LocationManager(context);
                locationManager1 = sInstance;
            }

            return locationManager1;
        }
    }

    /**
     * Clears the singleton only if it still points at this manager, so a late teardown of an old
     * manager does not drop a newer one.
     */
    private static void releaseInstance(LocationManager locationManager) {
        if(locationManager == sInstance) {
            synchronized(LOCK) {
                sInstance = null;
            }
        }

    }
    
    private void initNetClient() {
        try {
            // The map is created here on the handler thread, not in the constructor, so it exists
            // only after this posted task has run.
            this.listeners = new HashMap<LocationListener, ErrorHandler>();
            this.netClient = new NetLocationClient(this.mContext);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on the handler thread and releases every ErrorHandler, then the client, then quits the
     * thread's looper. Tasks still queued behind this one are dropped once the looper quits.
     */
    private void destroy() {
        try {
            Log.d("qhLocation", "will destoryed");
            
            for(Map.Entry<LocationListener, ErrorHandler> entry : listeners.entrySet()) {
                ErrorHandler errorHandler = entry.getValue();
                if(errorHandler != null)
                    errorHandler.release();
            }
            listeners.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (netClient != null) {
                netClient.release();
                netClient = null;
            }
            
            if(handlerThread != null) {
                handlerThread.quit();
                handlerThread = null;
            }
                
            Log.d("qhLocation", "did destoryed");
        } catch (Exception e) {
            e.printStackTrace();
        }

        releaseInstance(this);
    }

    /**
     * Ready means a handler and its own thread both exist. Once destroy clears handlerThread, the
     * public request methods stop posting work.
     */
    private boolean isReady() {
        if (handlerThread != null && mHandler != null) {
            return true;
        }
        return false;
    }
    
    /**
     * The singleton is detached at once so getInstance can create a new manager, while teardown is
     * queued after any work already posted. If posting fails, destroy runs on the caller's thread
     * instead.
     */
    public void stop() {
        try {
            if (isReady()) {
                releaseInstance(this);
                mHandler.post(new Runnable() {
                    public void run() {
                        destroy();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            destroy();
        }
    }

    void notifyNetworkState(final boolean enabled) {
        mHandler.post(new Runnable() {
            public void run() {
                try {
                    if(mNetworkEnabled)
                        return;
                    if(netClient != null) {
                        netClient.setNetworkState(enabled);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public void requestLocationUpdates(QHLocationClientOption option, LocationListener listener) {
        requestLocationUpdates(option, listener, null);
    }

    /**
     * With a non-null looper, callbacks are wrapped so they are delivered on that looper's thread;
     * without one, the listener is given to the ErrorHandler unwrapped.
     */
    public void requestLocationUpdates(final QHLocationClientOption option, final LocationListener listener, final Looper looper) {
        // This is thrown outside the try, so a null option or listener reaches the caller.
        if (option == null || listener == null) {
            throw new NullPointerException("option=" + option + ",listener=" + listener);
        }
        try {
            if (isReady()) {
                mHandler.post(new Runnable() {
                    public void run() {
                        try{
                            // Registering the same listener again replaces its entry. The old
                            // ErrorHandler is released before the new one is stored, so there is
                            // at most one handler per listener.
                            if(listeners.containsKey(listener)) {
                                Log.d("qhLocation", "Requested location updates with a listener that is already in use. Removing.");
                                ErrorHandler errorHandler = listeners.remove(listener);
                                if(errorHandler != null)
                                    errorHandler.release();
                            }
                            LocationListener locationListener = listener;
                            if(looper != null) {
                                locationListener = new HandlerLocationListener(listener, looper);
                            }
                            // The latest registration's option sets the network flag shared by the
                            // whole manager.
                            mNetworkEnabled = option.networkEnabled;
                            ErrorHandler errorHandler = new ErrorHandler(mContext, option, locationListener, netClient, LocationManager.this);
                            listeners.put(listener, errorHandler);
                            Log.d("qhLocation", "registerLocationListener:" + listeners.size());
                            // A RemoteListener keeps a back reference to its handler, and
                            // unregisterListener clears it again.
                            if(listener instanceof LocationService.RemoteListener)
                                ((LocationService.RemoteListener)listener).errorHandler = errorHandler;
                            // For manual options no request is made here; the caller triggers one
                            // with requestSingleLocation.
                            if(!option.isManualRequest())
                                errorHandler.requestLocation();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    /**
     * Returns false when the listener was never registered or was already removed, and also when
     * an exception is caught.
     */
    boolean unregisterListener(LocationListener listener) {
        try{
            ErrorHandler errorHandler = listeners.remove(listener);
            if(errorHandler == null)
                return false;
            Log.d("qhLocation", "unregisterLocationListener:" + listeners.size());
            errorHandler.release();
            if(listener instanceof LocationService.RemoteListener)
                ((LocationService.RemoteListener)listener).errorHandler = null;
            return true;
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
    
    public void removeLocationUpdates(final LocationListener listener) {
        try {
            if (isReady()) {
                mHandler.post(new Runnable() {
                    public void run() {
                        try{
                            boolean unregistered = unregisterListener(listener);
                            if(!unregistered)
                                Log.d("qhLocation", "Wasn't uregistered in this instance, at " + listener);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            stop();
        }
    }

    /**
     * Returns 0 when the request was posted, -1 when the manager is not ready, and 2 when posting
     * failed and stop was called. A 0 does not mean a location was requested, because the posted
     * task does nothing for a listener with no entry in the map.
     */
    public int requestSingleLocation(final LocationListener listener) {
        int result = 0;
        try {
            if (isReady()) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try{
                            ErrorHandler errorHandler = listeners.get(listener);
                            if(errorHandler != null)
                                errorHandler.requestLocation();
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                result = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            stop();
            result = 2;
        }
        return result;
    }
    
    public void reportEvent(String event, String params) {
        reportEvent(event, params, null);
    }
    
    /**
     * Forwarded on the handler thread. The event is dropped without notice when the manager is not
     * ready or the client is gone.
     */
    public void reportEvent(final String event, final String type, final String data) {
        try {
            if (isReady()) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try{
                            if(netClient != null)
                                netClient.reportEvent(event, type, data);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a listener so every callback is re-posted to a Handler on the given looper. Each
     * callback's arguments are captured as finals and delivered in the order they were posted.
     */
    static class HandlerLocationListener implements LocationListener {

        public LocationListener listener;
        public Handler handler;

        public HandlerLocationListener(LocationListener locationListener, Looper looper) {
            listener = locationListener;
            handler = new Handler(looper);
        }

        @Override
        public void onLocation(final QHLocation location) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onLocation(location);
                }
            });
        }

        @Override
        public void onSpeed(final float speed) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onSpeed(speed);
                }
            });
        }

        @Override
        public void onStatusInt(final String statusKey, final int statusValue) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusInt(statusKey, statusValue);
                }
            });
        }

        @Override
        public void onStatusFlag(final String statusKey, final boolean flagValue) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStatusFlag(statusKey, flagValue);
                }
            });
        }

        @Override
        public void onCode(final int code) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onCode(code);
                }
            });
        }

        @Override
        public void onError(final int error) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        }
    }
}
