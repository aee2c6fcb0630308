/*
 * Builds a request URL from the installed version name, parses the server's JSON reply with Gson,
 * and saves its versionname when updatetype is present and nonzero; any failure is only logged.
 */
package com.qihoo.haosou.update;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.qihoo.haosou._public.util.AppVersionUtil;
import com.qihoo.haosou.core.prefs.PreferenceUtil;
import com.qihoo.haosou.QihooApplication;
import com.qihoo.haosou.msearchpublic.util.Logger;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Asks the update server for a newer version; one found is kept as "update_version". Runs off the main thread. */
public class UpdateManager {
    private static final String UPDATE_URL = "http://books.example/app/index.php?c=Version&versionName=";

    public void check() {
        try {
            // The version name is URL-encoded so spaces or symbols in it cannot break the query
            // string.
            HttpURLConnection conn = (HttpURLConnection) new URL(UPDATE_URL
                    + URLEncoder.encode(AppVersionUtil.getVersionName(), "UTF-8")).openConnection();
            // Neither connecting nor a single read waits longer than 15 seconds.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            JsonObject reply;
            try {
                Reader in = new InputStreamReader(conn.getInputStream(), "UTF-8");
                try {
                    reply = new Gson().fromJson(in, JsonObject.class);
                } finally {
                    in.close();
                }
            } finally {
                // Runs after the reader closes, even when parsing throws.
                conn.disconnect();
            }
            // A reply like {"updatetype":1,"versionname":"2.0"} stores "2.0"; a missing
            // versionname makes get return null, and the resulting exception is logged below.
            if (reply != null && reply.has("updatetype") && reply.get("updatetype").getAsInt() != 0) {
                PreferenceUtil.putString(QihooApplication.getInstance(), "update_version", reply.get("versionname").getAsString());
            }
        } catch (Exception e) {
            Logger.printException(e);
        }
    }
}
