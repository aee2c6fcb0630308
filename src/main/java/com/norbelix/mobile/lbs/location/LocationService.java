/*
 * Runs an Android service whose onBind hands clients a LocationBinder for starting, stopping and
 * refreshing location updates, each keyed by a listener name. onCreate builds the binder and a
 * LocationManager from this package, constructed with the application context, and registers a
 * receiver for screen on and off broadcasts that passes the screen state to the manager. onDestroy
 * stops the manager and unregisters that receiver. Each client callback is wrapped in a
 * RemoteListener, which the binder keeps in a name-keyed map and gives to the manager. The
 * manager's location, speed, status and error events then travel through that wrapper to the
 * client.
 */
package com.norbelix.mobile.lbs.location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.norbelix.mobile.lbs.util.LogConfig;

import java.util.HashMap;
import java.util.Map;

public class LocationService extends Service{
    /**
     * Returned as-is from onBind, so clients get a null binder if its construction in onCreate
     * throws.
     */
    private LocationBinder binder = null;
    /**
     * Null when its construction in onCreate fails. Each binder method checks it first and then
     * does nothing, except that setConfig still updates the log flag.
     */
    private LocationManager locator = null;
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private ActionScreenReceiver screenReceiver = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("qhLocation", "onBind()"+binder);
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("qhLocation", "onUnbind()");
		return super.onUnbind(intent);
	}	
	@Override
	public void onCreate() {
		super.onCreate();
		Context context = getApplicationContext();

        // Binder and manager are built in one try. If the manager constructor throws after the
        // binder exists, onBind still returns that binder, but its calls turn into no-ops because
        // locator stays null.
        try {
            binder = new LocationBinder();
            locator = new LocationManager(context);
        }catch (Exception e) {
            e.printStackTrace();
        }
		
        // Registration has its own try, so a failure here leaves the binder and manager in place.
        // The failure is logged only while LogConfig.enabled is set.
        try {
            screenReceiver = new ActionScreenReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Registered on the application context, so onDestroy has to unregister it through
            // that same context.
            context.registerReceiver(screenReceiver, filter);
        }catch (Exception e) {
            if( LogConfig.enabled ) {
                Log.d( "qhLocation", "registerReceiver error:"+e.getMessage() );
            }
        }

        Log.d("qhLocation", "onCreate():"+binder);
	}
	
	@Override
	public void onDestroy() {
        Log.d("qhLocation", "begin onDestroy()");
		super.onDestroy();
        // Each teardown step has its own try, so an exception from stop() does not skip
        // unregistering the receiver.
        try {
            locator.stop();
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Context context = getApplicationContext();
            context.unregisterReceiver( screenReceiver );
        }catch (Exception e){
            if( LogConfig.enabled ) {
                Log.d( "qhLocation", "unregisterReceiver error:"+e.getMessage() );
            }
        }

		Log.d("qhLocation", "onDestroy()");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// With START_NOT_STICKY, Android does not recreate the service after killing its process
		// unless start intents are still pending.
		return START_NOT_STICKY;
	}
	
	public class LocationBinder extends LocationAidl.LocationStub
	{
        /**
         * Holds one RemoteListener per listener name until stopLocation removes it. Access is
         * serialized by the synchronized binder methods that touch it.
         */
        private Map<String, RemoteListener> listeners = new HashMap<String, RemoteListener>();
		@Override
		public synchronized void startLocation(QHLocationClientOption option, String listenerName, LocationCallback listener) {
			if( locator != null ) {
                RemoteListener remoteListener = listeners.get(listenerName);
                if (remoteListener == null) {
                    remoteListener = new RemoteListener(listener);
                    listeners.put(listenerName, remoteListener);
                }
				locator.requestLocationUpdates(option, remoteListener);
			}
		}
		
		@Override
		public synchronized void stopLocation( String listenerName )
		{
			if( locator != null ) {
                RemoteListener remoteListener = listeners.get(listenerName);
                if (remoteListener != null) {
                    locator.unregisterListener(remoteListener);
                    listeners.remove(listenerName);
                    // Clearing the callback makes any event the manager still delivers through
                    // this wrapper stop at RemoteListener's null check instead of reaching the
                    // client.
                    remoteListener.listener = null;
                }
			}
		}

		@Override
		public synchronized int refreshLocation( String listenerName )
		{
			if( locator != null ) {
                RemoteListener remoteListener = listeners.get(listenerName);
                if (remoteListener != null) {
                    locator.requestSingleLocation(remoteListener);
                }
			}

			// Returns 2 in every case, whether or not locator exists or the name is registered.
			return 2;
		}

        @Override
        public void setConfig(String applicationKey, String appVersion, String customLbs, boolean enableLog) {
            if( locator != null ) {
                locator.reportEvent( applicationKey, appVersion, customLbs );
            }

            // Applied even when locator is null, so the log flag can change without a manager.
            LogConfig.enabled = enableLog;
        }
	}

    public class ActionScreenReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {

                // Any exception here, including one from a null locator or a null action, is
                // caught and printed, so it does not propagate out of onReceive.
                if( intent.getAction().equals(Intent.ACTION_SCREEN_ON) ) {
                    // Screen on passes true and screen off passes false to notifyNetworkState. Any
                    // other action is ignored.
                    locator.notifyNetworkState(true);
                    Log.d("qhLocation", "ActionScreenReceiver()--ON");
                }
                else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    locator.notifyNetworkState(false);
                    Log.d("qhLocation", "ActionScreenReceiver()--OFF");
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Adapts the manager's LocationListener events to the client's LocationCallback. Every method
     * follows the same steps: copy the callback, check it for null and forward the event; on
     * RemoteException, print the error and notify errorHandler.
     */
    static class RemoteListener implements LocationListener {
        public LocationCallback listener;
        /**
         * When non-null, its onError() runs each time forwarding to the client throws
         * RemoteException.
         */
        public ErrorHandler errorHandler;
        public RemoteListener(LocationCallback listener) {
            this.listener = listener;
        }
        @Override
        public void onLocation(QHLocation location) {
            try {
                // The field is read into a local once, so stopLocation nulling it between the
                // check and the call cannot cause a NullPointerException. The same holds in each
                // method below.
                LocationCallback l = listener;
                if (l != null) {
                    l.onLocation(location);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                ErrorHandler h = errorHandler;
                if (h != null) {
                    h.onError();
                }
            }
        }

        @Override
        public void onSpeed(float speed) {
            try {
                LocationCallback l = listener;
                if (l != null) {
                    l.onSpeed(speed);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                ErrorHandler h = errorHandler;
                if (h != null) {
                    h.onError();
                }
            }
        }

        @Override
        public void onStatusInt(String status, int desc) {
            try {
                LocationCallback l = listener;
                if (l != null) {
                    l.onStatusInt(status, desc);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                ErrorHandler h = errorHandler;
                if (h != null) {
                    h.onError();
                }
            }
        }

        @Override
        public void onStatusFlag(String provider, boolean enabledOrAvailable) {
            try {
                LocationCallback l = listener;
                if (l != null) {
                    l.onStatusFlag(provider, enabledOrAvailable);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                ErrorHandler h = errorHandler;
                if (h != null) {
                    h.onError();
                }
            }
        }

        @Override
        public void onCode(int code) {
            try {
                LocationCallback l = listener;
                if (l != null) {
                    l.onCode(code);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                ErrorHandler h = errorHandler;
                if (h != null) {
                    h.onError();
                }
            }
        }

        @Override
        public void onError(int code) {
            try {
                LocationCallback l = listener;
                if (l != null) {
                    l.onError(code);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                ErrorHandler h = errorHandler;
                if (h != null) {
                    h.onError();
                }
            }
        }
    }
}
