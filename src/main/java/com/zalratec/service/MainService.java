/*
 * Runs the app's background work as a started service. The first start launches a disk thread
 * that, about once a minute, commits configuration and closes the book source. It also launches a
 * thread that runs the cache controller. A receiver registered in onCreate passes each new network
 * type to the cache controller and to the statistics recorder. On destruction the service sets the
 * shared destroyed flag, waits for the disk thread to leave its loop, flushes once more and
 * unregisters the receiver.
 */
package com.zalratec.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.zalratec.control.BookGetter;
import com.zalratec.control.CacheController;
import com.zalratec.control.ConfigManager;
import com.zalratec.modal.CacheJob;
import com.zalratec.modal.Statistic;
import com.utils.log.Log.Logger;
import com.utils.NetworkUtils;
import com.utils.TimeUtils;

/**
 * 这是应用程序的主服务。
 *
 */
public class MainService extends Service{
	private static final String TAG = MainService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		return new MainBinder();
	}

	public class MainBinder extends Binder{
	}

	//the thread manage the disk cache-.-
	private DiskManageThread diskThread = null;
	private Thread cacheThread = null;
	private boolean running = false;
	/**
	 * This is volatile because onDestroy writes it on the main thread while the disk thread reads
	 * it on every pass.
	 */
	private volatile boolean destroyed = false;

	//下面是一些本地网络状态记录
	private BroadcastReceiver netReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			String netAction = intent.getAction();
			if(netAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
				Logger.debug(TAG, "net changed");
				CacheJob.NetType newType = NetworkUtils.getNetType();

				CacheController.getInstance().setNetType(newType);
				Statistic.getInstance().recordNet(newType);
			}
		}
	};

	@Override
	public void onCreate() {
		Logger.debug(TAG, "create service");

		IntentFilter netFilter = new IntentFilter(); 
		netFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); 
		registerReceiver(netReceiver, netFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.log(TAG, "start service");
		//!记住，服务还是运行在主线程的。
		if(diskThread == null){
			diskThread = new DiskManageThread();
		}
		if(! diskThread.isAlive()){
			diskThread.start();
		}

		//notice cache controller run.
		if(cacheThread == null){
			cacheThread = new Thread(CacheController.getInstance(), "cache manager");
		}
		if(! cacheThread.isAlive()){
			cacheThread.start();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		Toast.makeText(this, "Service stoped", Toast.LENGTH_LONG).show();
		Logger.log(TAG, "destroy service");
		//notice stop and join disk manager.
		destroyed = true;
		try{
			if(diskThread != null){
				// join returns after the disk thread sees destroyed, which takes at most one 300
				// ms sleep plus a dump. Because of that wait, the final dumpData below never
				// overlaps a periodic one.
				diskThread.join();
			}
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		dumpData();

		unregisterReceiver(netReceiver);
	}

	class DiskManageThread extends Thread{
		public void run() {
			Logger.log(TAG, "start manage disk");
			while(! destroyed){
				//load and save file cache.
				int now = TimeUtils.getCurrentSeconds();
				// The first pass dumps because lastCleanTime is 0. After that it dumps only when
				// more than 60 seconds have passed: with lastCleanTime 1000, now 1061 dumps and
				// now 1060 waits.
				if(lastCleanTime == 0 || now - lastCleanTime > 60){
					dumpData();

					lastCleanTime = now;
				}
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			Logger.log(TAG, "stop manage disk");
		} 
	}

	private int lastCleanTime = 0;

	/**
	 * This is static so that both the disk thread and onDestroy can call it.
	 */
	private static void dumpData(){
		Logger.debug(TAG, "dump data");
		ConfigManager.commit();
		BookGetter.getInstance().close();
	}

	private int retryCount = 0;
}
