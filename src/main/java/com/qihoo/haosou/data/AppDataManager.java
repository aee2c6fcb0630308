/*
 * Restores the last server configuration saved under "mso_config" and passes it to the application
 * at startup through a lazily made singleton.
 */
package com.qihoo.haosou.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.qihoo.haosou.QihooApplication;
import com.qihoo.haosou.bean.MsoConfig;
import com.qihoo.haosou.msearchpublic.util.ConfigPrefs;
import com.qihoo.haosou.msearchpublic.util.Logger;

/** Brings the data saved by earlier runs back: the last server configuration. */
public class AppDataManager {
    private static AppDataManager instance;

    public static synchronized AppDataManager getInstance() {
        if (instance == null) {
            instance = new AppDataManager();
        }
        return instance;
    }

    public void init(Context context) {
        String json = new ConfigPrefs(context).getString("mso_config");
        // On first start nothing is saved, and the app keeps its default configuration.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            // The catch covers malformed saved JSON, which is logged and skipped.
            QihooApplication.getInstance().updateConfig(new Gson().fromJson(json, MsoConfig.class), false);
        } catch (Exception e) {
            Logger.printException(e);
        }
    }
}
