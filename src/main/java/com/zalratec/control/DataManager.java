/*
 * Loads app data once, in stages: settings, the book getter, then the bookshelf database,
 * reporting progress after each stage. isDataValid decides whether loading is needed at all.
 */
package com.zalratec.control;

import com.utils.log.Log;

public class DataManager {
	private static final String LOG_TAG = "data manager";

	public interface LoadingCallback {
		void onProgress(int progress);
	}

	public static boolean isDataValid() {
		return ConfigManager.isInited() &&
               BookGetter.getInstance().isInitialized();
	}

	/**
	 * Synchronized and skipped once the config and the book getter report ready. Progress
	 * reaches 33, 66 and 100 after each stage.
	 */
	public static synchronized void loadData(LoadingCallback callback) {
		if (!isDataValid()) {
            Log.info(LOG_TAG, "load data start");
			ConfigManager.loadSettings();
            if (callback != null) {
                callback.onProgress(33);
            }
			// The returned instance is discarded; the call is made for the setup that obtaining it
			// triggers.
			BookGetter.getInstance();
            if (callback != null) {
			    callback.onProgress(66);
            }
            BookshelfController.getInstance().initDatabase();
            if (callback != null) {
			    callback.onProgress(100);
            }
            Log.info(LOG_TAG, "load data finish");
        }
	}
}
