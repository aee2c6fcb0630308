/*
 * Keeps the app's update-check state and tells registered listeners about the result. loadState
 * restores the badge flags and timing from shared preferences, and checkUpdate then requests the
 * version endpoint through CachedFetcher when the timing rules allow. updateCallback parses the
 * JSON reply, persists it through saveUpdateResult and then calls every UpdateListener with up to
 * date, update available or an error. The show flags drive the update badges, dismissEntry clears
 * and persists one of them, and putUpdateExtras copies the last parsed VersionInfo into an Intent.
 */
package com.zalratec.control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.qihoo.haosou.subscribe.vertical.book.R;
import com.zalratec.ReaderApplication;
import com.utils.ChannelUtils;
import com.utils.TaskUtils;
import com.utils.config.AppConfig;
import com.utils.config.ModuleRegistry;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理应用更新信息
 * 
 */
public class UpdateManager {

	/**
	 * Shared instance; the Context passed to the first getInstance call is kept, and later
	 * contexts are ignored.
	 */
	private static UpdateManager instance;

	/**
	 * Minimum gap between checks when needRefresh is true: 600,000 ms (10 minutes) in debug
	 * builds, 43,200,000 ms (12 hours) otherwise.
	 */
	private static final long UPDATE_INTERVAL = AppConfig.DEBUG ? 10 * 60 * 1000L : 12 * 60 * 60 * 1000L;

	private Context context;
	private SharedPreferences prefs;

	private long lastRequestTime;
	private int lastUpdateType;
	private int lastNewestVersion;
	/**
	 * Badge flags; loadState and saveUpdateResult set them, and dismissEntry clears the tab and
	 * setting ones.
	 */
	private boolean showTabEntry = false;
	private boolean showSettingEntry = false;
	private boolean showUpdateEntry = false;
	/**
	 * Set from needRefresh on each check that passes the timing test; the tab and setting badges
	 * show only while it is true.
	 */
	private boolean userInitiated = true;

    private VersionInfo latestVersion;

    private ArrayList<UpdateListener> listeners = new ArrayList<UpdateListener>();
    private CachedFetcher.StringCallback updateCallback = new CachedFetcher.StringCallback() {
        @Override
        public void onResult(String result) {
            // A null result, a JSON parse failure and a fetch error all reach listeners as the
            // same localized failure message.
            if (null == result) {
                Logger.info("requestUpdate", "success failure: null == data");
                for (UpdateListener listener:listeners) {
                    listener.onError(context.getString(R.string.update_newest_fail));
                }
            } else {
                try {
                    latestVersion = new VersionInfo();
                    JSONObject json = new JSONObject(result);
                    // Missing fields fall back to defaults; a missing versioncode becomes 0, which
                    // does not exceed any positive installed code, so listeners get onUpToDate.
                    latestVersion.versionCode = json.optInt("versioncode", 0);
                    latestVersion.versionName = json.optString("versionname", "1");
                    latestVersion.date = json.optString("date", "null");
                    latestVersion.link = json.optString("link", null);
                    latestVersion.desc = json.optString("desc", "");
                    latestVersion.updateType = json.optInt("updatetype", 0);
                    Logger.verbose("UpdateManager", "success:" + String.valueOf(latestVersion));

                    // The result is persisted before listeners run, so listeners already see the
                    // new badge flags and lastRequestTime.
                    saveUpdateResult();

                    // Equal codes count as up to date; only a strictly larger server code triggers
                    // onUpdateAvailable.
                    if (latestVersion.versionCode <= ReaderApplication.getPackageInfo().versionCode) {
                        for (UpdateListener listener:listeners) {
                            listener.onUpToDate();
                        }
                    } else {
                        for (UpdateListener listener:listeners) {
                            listener.onUpdateAvailable(latestVersion);
                        }
                    }
                } catch (JSONException e) {
                    for (UpdateListener listener:listeners) {
                        listener.onError(context.getString(R.string.update_newest_fail));
                    }
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(String message) {
            Logger.verbose("UpdateManager", "failure:" + message);

            for (UpdateListener listener:listeners) {
                listener.onError(context.getString(R.string.update_newest_fail));
            }
        }
    };

    public static interface UpdateListener {
        void onUpToDate();
        void onUpdateAvailable(VersionInfo version);
        void onError(String message);
    }

    private UpdateManager(Context context) {
        this.context = context;
        this.prefs = ConfigManager.getPrefs();
    }

	public static UpdateManager getInstance(Context context) {
		if (null == instance) {
			instance = new UpdateManager(context);
		}
		return instance;
	}

	/**
	 * Call this before checkUpdate. Otherwise lastRequestTime and lastUpdateType stay 0, the
	 * interval test always passes and every check goes to the network. Stored badge flags are kept
	 * only while the saved newest version is above the installed one; for example, saved 12
	 * against installed 12 clears all three. Missing package info counts as version 0.
	 */
	public void loadState() {
		lastNewestVersion = prefs.getInt("update_last_newest_version", 0);
		int currentVersionCode = ReaderApplication.getPackageInfo() == null ?
				0 : ReaderApplication.getPackageInfo().versionCode;
		boolean hasUpdate = lastNewestVersion > currentVersionCode;
		showTabEntry = prefs.getBoolean("update_show_int_tab", false) && hasUpdate;
		showSettingEntry = prefs.getBoolean("update_show_in_setting", false) && hasUpdate;
		showUpdateEntry = prefs.getBoolean("update_show_in_update", false) && hasUpdate;
		lastRequestTime = prefs.getLong("update_last_request_time", 0L);
		lastUpdateType = prefs.getInt("update_last_type", 0);
	}

    public void addListener(UpdateListener listener) {
        // Nulls and duplicates are ignored; listeners stay registered until removeListener,
        // including those added by checkUpdate.
        if (null != listener && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(UpdateListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }
	/**
	 * 检测更新
	 * @param needRefresh 为false时不判断时间缓存，直接请求
	 * @param listener 监听器
     * @param shouldCheck 是否应该发送实际检测请求，若为false，则不做实际网络访问
	 */
	public void checkUpdate(boolean needRefresh, UpdateListener listener, boolean shouldCheck) {
		if (!shouldCheck) {
			return;
		}
		// A saved update type of 3 or more passes the test on every call; otherwise the interval
		// must have elapsed. In a release build, for example, a call 11 hours after the last saved
		// result is skipped when needRefresh is true.
		boolean timeout = lastUpdateType >= 3 ||
				System.currentTimeMillis() - lastRequestTime >= UPDATE_INTERVAL;
		// needRefresh false always goes ahead, while true goes ahead only after a timeout; this is
		// the reverse of what the parameter name suggests.
		if (!needRefresh || timeout) {
			userInitiated = needRefresh;
			if (!TaskUtils.isNetworkUnavailable()) {
				// The listener is registered only when the network is available, so with no
				// network it receives no callback at all.
				addListener(listener);
				String url = UrlConfigManager.getInstance().formatUrl(
						"UPDATE_VERSIONURL", new Object[]{ChannelUtils.getChannel(context),
						ReaderApplication.getPackageInfo().versionName});
				CachedFetcher.getInstance().fetchAsync(url, updateCallback, 1);
			}
			if (needRefresh) {
				// The module registry is refreshed whenever needRefresh is true and the timing
				// test passed, even when the network is down.
				ModuleRegistry.getInstance().refresh();
			}
		}
	}

	private void saveUpdateResult() {
        lastRequestTime = System.currentTimeMillis();
        // Update type 2 turns on the tab and setting badges, any non-zero type turns on the
        // update-page badge, and type 0 clears all three.
        showTabEntry = showSettingEntry = latestVersion.updateType == 2;
        showUpdateEntry = latestVersion.updateType != 0;
        lastUpdateType = latestVersion.updateType;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("update_show_int_tab", showTabEntry);
        editor.putBoolean("update_show_in_setting", showSettingEntry);
        editor.putBoolean("update_show_in_update", showUpdateEntry);
        editor.putLong("update_last_request_time", lastRequestTime);
        editor.putInt("update_last_newest_version", latestVersion.versionCode);
        editor.putInt("update_last_type", latestVersion.updateType);
        // commit writes synchronously on the calling thread, which is the thread that delivered
        // the fetch result.
        editor.commit();
    }

	/**
	 * Only the tab and setting keys are recognized; any other key commits an empty edit and
	 * changes nothing.
	 */
	public void dismissEntry(String key) {
		SharedPreferences.Editor editor = prefs.edit();
		if ("update_show_int_tab".equals(key)) {
			showTabEntry = false;
			editor.putBoolean("update_show_int_tab", showTabEntry);
		} else if ("update_show_in_setting".equals(key)) {
			showSettingEntry = false;
			editor.putBoolean("update_show_in_setting", showSettingEntry);
		}
		editor.commit();
	}

	/**
	 * 是否应该在Tab显示更新标志
	 * @return
	 */
	public boolean shouldShowTabEntry() {
		return showTabEntry && userInitiated;
	}

	/**
	 * 是否应该在设置显示更新标志
	 * @return
	 */
	public boolean shouldShowSettingEntry() {
		return showSettingEntry && userInitiated;
	}
	/**
	 * 是否应该在更新页显示更新标志
	 * @return
	 */
	public boolean shouldShowUpdateEntry() {
		return showUpdateEntry;
	}

	/**
	 * Adds nothing until a reply has reached updateCallback in this process, because latestVersion
	 * is only assigned there.
	 */
	public Intent putUpdateExtras(Intent intent) {
		if (latestVersion != null) {
			intent.putExtra("versioncode", latestVersion.versionCode);
			intent.putExtra("versionname", latestVersion.versionName);
			intent.putExtra("date", latestVersion.date);
			intent.putExtra("link", latestVersion.link);
			intent.putExtra("desc", latestVersion.desc);
			intent.putExtra("updatetype", latestVersion.updateType);
		}
		return intent;
	}

	/**
	 * Inner, non-static class, so each instance holds a reference to the UpdateManager that
	 * created it; fields stay 0 or null until updateCallback fills them.
	 */
	public class VersionInfo {
		public int versionCode = 0;
		public String versionName = null;
		public String date = null;
		public String link = null;
		public String desc = null;
		public int updateType = 0;

		@Override
		public String toString() {
			return "mNewestVersionCode:" + versionCode + ",mNewestVersionName:" + versionName + ",mNewestUpdateType:" + updateType;
		}
	}

}
