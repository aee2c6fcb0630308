package qihoo.cn.util;

import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Reads a JSON rule file and replaces it with a newer version fetched from the rule server.
 */
public class RuleFiles {
    private static final String TAG = "RuleFiles";

    /**
     * The parsed rule file, or null when it is missing or not JSON.
     */
    public static JSONObject read(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            FileInputStream stream = new FileInputStream(new File(path));
            byte[] data;
            try {
                data = new byte[stream.available()];
                stream.read(data);
            } finally {
                stream.close();
            }
            return new JSONObject(new String(data, "UTF-8"));
        } catch (Exception e) {
            LogUtil.e(TAG, "read " + path + ":" + e.getMessage());
            return null;
        }
    }

    /**
     * Fetches url in the background; a reply whose version is above the current one is written
     * to a temporary file and renamed to path, for the next start to load.
     */
    public static void update(final RuleFetcher fetcher, final String url, final int version, final String path) {
        if (null == fetcher || TextUtils.isEmpty(path)) {
            return;
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String data = fetcher.fetch(url);
                    if (TextUtils.isEmpty(data)) {
                        LogUtil.e(TAG, "check and update get data null");
                        return;
                    }
                    int newVersion = new JSONObject(data).optInt("version", 0);
                    if (newVersion > version) {
                        File newRule = new File(path + "_bak");
                        FileOutputStream outputStream = new FileOutputStream(newRule);
                        try {
                            outputStream.write(data.getBytes("UTF-8"));
                        } finally {
                            outputStream.close();
                        }
                        newRule.renameTo(new File(path));
                        LogUtil.i(TAG, "save succ:" + newVersion);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "check and update", e);
                }
            }
        });
    }
}
