/*
 * Fetches config updates from a remote config center in the background. The request lists each
 * registered updater that reports needUpdate, with its name and current version. Each action in a
 * successful protobuf response is handed to the updater registered under that action's name.
 * Updaters are fixed at construction and keyed by their config name.
 */
package com.utils.config;

import android.os.AsyncTask;

import com.google.protobuf.InvalidProtocolBufferException;
import com.zalratec.util.HttpUtils;
import com.utils.Utils;
import com.utils.log.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import proto.Packet;

public class ConfigCenterClient {

	private static final String LOG_TAG = ConfigCenterClient.class.getSimpleName();
	private static ConfigCenterClient sInstance = null;

	private AsyncConfigTask mTask;
	private String mUrl;
	private HashMap<String, ConfigUpdater> mUpdates;
	interface ConfigUpdater {
		String getConfigName();
		int getConfigVersion();
		void handleAction(Packet.Action action);
		boolean needUpdate();
	}
	
	public static ConfigCenterClient getInstance() {
		if (sInstance == null) {
			sInstance = new ConfigCenterClient();
		}
		return sInstance;
	}
	
	private ConfigCenterClient() {
		init();
	}
	
	private void init() {
		mUrl = UrlConfigManager.getInstance().getUrl("URL_CONFIG_URL");
		mUpdates = new HashMap<String, ConfigUpdater>();
		// A later updater with the same config name replaces an earlier one in the map.
		ConfigUpdater url = UrlConfigManager.getInstance();
		if (url != null) {
			mUpdates.put(url.getConfigName(), url);
		}
		
		ConfigUpdater bc = AppContext.getInstance();
		if (bc != null) {
			mUpdates.put(bc.getConfigName(), bc);
		}
		
		ConfigUpdater loading = LoadingConfigManager.getInstance();
		if (loading != null) {
			mUpdates.put(loading.getConfigName(), loading);
		}
	}

	public void asyncUpdateConfig() {		
		// A new task replaces mTask only when Utils.isAsyncTaskFinish accepts the current one,
		// which is null before the first call.
		if (Utils.isAsyncTaskFinish(mTask)) {
			mTask = new AsyncConfigTask();
			Utils.startAsyncTask(mTask);
		}
	}

	private class AsyncConfigTask extends AsyncTask<Object, Object, Boolean> {

		@Override
		protected Boolean doInBackground(Object... params) {
			boolean ret = false;
			byte[] postdata = getReq();
			
			try{
				// The bytes from getReq are posted to the URL_CONFIG_URL address read at init,
				// with 3000 passed as the last argument.
				byte[] data = HttpUtils.postByteData(mUrl, postdata, 3000);
				Packet.ResPacket resPacket = Packet.ResPacket.parseFrom(data);
				
				// Rescode 0 marks success; actions whose name has no registered updater are
				// skipped.
				if (resPacket.getRescode() == 0) {					
					ret = true;
					
					List<Packet.Action> actions = resPacket.getResActionsList();					
					for (Packet.Action action : actions) {
						ConfigUpdater updater = mUpdates.get(action.getName());
						if (updater != null) {
							Log.debug(LOG_TAG, "update:" + action.getName() + " to:" + action.getVersion());
							updater.handleAction(action);
						}
					}
					
				} else {
					ret = false;
				}
			}catch(InvalidProtocolBufferException e){
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
					
			return ret;
		}	
	}
	
	private byte[] getReq() {
		Packet.ReqPacket.Builder reqBuilder = Packet.ReqPacket.newBuilder();
		Iterator<Map.Entry<String, ConfigUpdater>> iter = mUpdates.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, ConfigUpdater> entry = iter.next();
			ConfigUpdater updater = entry.getValue();
			// Updaters answering false to needUpdate are left out, so the request can hold no
			// actions.
			if (updater != null && updater.needUpdate()) {
				Packet.Action.Builder actionBuilder = Packet.Action.newBuilder();
				actionBuilder.setName(updater.getConfigName());
				actionBuilder.setVersion(updater.getConfigVersion());
				reqBuilder.addReqActions(actionBuilder.build());
			}
		}
		Packet.ReqPacket packet = reqBuilder.build();
		return packet.toByteArray();
	}
}
