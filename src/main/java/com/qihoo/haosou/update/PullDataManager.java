/*
 * Singleton with two jobs. startPull throttles and queues a GET for the configuration JSON, and
 * hands the parsed MsoConfig to QihooApplication.updateConfig. processIntent and
 * processNotifyIntent both read the intent's "url" extra and post a sticky UrlOpenEvent that asks
 * for a new tab.
 */
package com.qihoo.haosou.update;

import android.app.Activity;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.qihoo.haosou.QihooApplication;
import com.qihoo.haosou._public.eventbus.QEventBus;
import com.qihoo.haosou._public.http.HttpManager;
import com.qihoo.haosou.bean.MsoConfig;
import com.qihoo.haosou.event.UrlOpenEvent;
import com.qihoo.haosou.msearchpublic.util.Logger;
import com.qihoo.haosou.view.searchview.OpenMode;
import com.qihoo.haosou.view.searchview.SearchCallback;

/** Pulls the shell's configuration from the search server and opens the pages pull intents name. */
public class PullDataManager {
    private static final String CONFIG_URL = "http://m.search.example/mhtml/msearch_config.json";
    private static final PullDataManager instance = new PullDataManager();
    /**
     * Time the last request was started; it begins at 0, so the first unforced call always pulls.
     */
    private long lastPull;

    public static PullDataManager getInstance() {
        return instance;
    }

    /** Pulls the configuration; without force at most once an hour. */
    public void startPull(boolean force) {
        // For example, an unforced call 30 minutes after the last pull returns at once, while one
        // 61 minutes after it pulls; force skips the check.
        if (!force && System.currentTimeMillis() - lastPull < 3600000L) {
            return;
        }
        // Set before the request completes, so a failed pull also starts the hour.
        lastPull = System.currentTimeMillis();
        HttpManager.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET, CONFIG_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Parse errors and errors from updateConfig are caught and logged, so
                            // the earlier configuration stays in place.
                            QihooApplication.getInstance().updateConfig(new Gson().fromJson(response, MsoConfig.class), true);
                        } catch (Exception e) {
                            Logger.printException(e);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error("PullData", String.valueOf(error));
                    }
                }));
    }

    public void processIntent(Activity activity, Intent intent) {
        openUrl(intent);
    }

    /** A tapped pull notification: the page it carries opens in a new tab. */
    public void processNotifyIntent(Activity activity, Intent intent) {
        openUrl(intent);
    }

    private void openUrl(Intent intent) {
        String url = intent.getStringExtra("url");
        // An intent without a "url" extra does nothing.
        if (url != null) {
            // Posted sticky, so the event stays on the bus for subscribers that register after it
            // is posted.
            QEventBus.getEventBus().postSticky(new UrlOpenEvent(url, OpenMode.newTab, SearchCallback.current));
        }
    }
}
