/*
 * A bound Android service that hands the location manager to clients through a binder stub and
 * forwards screen on and off broadcasts to it. onCreate builds the binder, the manager and a
 * screen receiver registered on the application context. onDestroy closes the manager and
 * unregisters that receiver from the same context. START_NOT_STICKY means the system does not
 * restart the service after killing it, and it stops itself once clients unbind.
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

import com.norbelix.mobile.lbs.util.QHUtil;

public class InnLocationService extends Service {
	private static final String TAG = "LocationService";
	private LocationServiceBinder mLocationBinder = null;
	private InnLocationManager mInnLocationManager = null;
	private ActionScreenReceiver mActionScreenReceiver = null;


	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind()"+mLocationBinder);
		return mLocationBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Context context = getApplicationContext();
		mLocationBinder = new LocationServiceBinder();
		mInnLocationManager = new InnLocationManager(context);

		mActionScreenReceiver = new ActionScreenReceiver();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		context.registerReceiver(mActionScreenReceiver, filter);
		
		if(QHUtil.sDebug){
			Log.i(TAG, "onCreate():"+mLocationBinder);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mInnLocationManager.close();
		Context context = getApplicationContext();
		context.unregisterReceiver(mActionScreenReceiver);
		if(QHUtil.sDebug){
			Log.i(TAG, "onDestroy()");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		if(QHUtil.sDebug){
			Log.i(TAG, "onUnbind()");
		}
		// The system calls onUnbind once every client has disconnected, so stopSelf ends the
		// service, and onDestroy then closes the manager.
		stopSelf();
		return super.onUnbind(intent);
	}

	public class LocationServiceBinder extends ILocationService.Stub {

		@Override
		public void registerInnLocationListener(QHLocationClientOption option, String ident,
				InnLocationListener listener) throws RemoteException {
			if(mInnLocationManager != null){
				mInnLocationManager.registerLocationListener(option,ident,listener);
			}
		}

		@Override
		public void unregisterInnLocationListener(String ident) throws RemoteException {
			if(mInnLocationManager != null){
				mInnLocationManager.unregisterLocationListener(ident);
			}
		}

		@Override
		public int requestLocation(String ident) throws RemoteException {
			// Returns 2 when there is no manager. Otherwise it returns the manager's immediate 0,
			// which only means the request was queued.
			return mInnLocationManager != null ? mInnLocationManager
					.requestLocation(ident) : 2;
		}

		@Override
		public void setUserInfo(String userID, String accessKey, String url, boolean debug) throws RemoteException {
			// The debug flag is static, so one client's call turns debug logging on or off for the
			// whole process.
			QHUtil.sDebug = debug;
			if (mInnLocationManager != null) {
				mInnLocationManager.setUserInfo(userID, accessKey, url);
			}
		}
	}
	

	public class ActionScreenReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any other action is ignored, and the filter lets in only screen on and off.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				mInnLocationManager.onActionScreen(true);
				Log.i(TAG, "ActionScreenReceiver()--ON");
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
				mInnLocationManager.onActionScreen(false);
				Log.i(TAG, "ActionScreenReceiver()--OFF");
			}
		}
	}
}
