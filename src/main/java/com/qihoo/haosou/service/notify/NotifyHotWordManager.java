/*
 * Lazy singleton whose constructor queues a single GET to the suggest server. The response's
 * "result" array is parsed into HotWord objects that replace the list, and the registered
 * listener, if there is one, is told. Until the response arrives, or when the request fails,
 * getHotWords returns the initial empty list. No later request is made.
 */
package com.qihoo.haosou.service.notify;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.qihoo.haosou._public.http.HttpManager;
import com.qihoo.haosou.core.hotword.model.HotWord;
import com.qihoo.haosou.msearchpublic.util.Logger;

import java.util.ArrayList;
import java.util.List;

/** Hot words for the notification, fetched once from the suggest server when made. */
public class NotifyHotWordManager {
    private static NotifyHotWordManager instance;
    private List<HotWord> hotWords = new ArrayList<HotWord>();
    /**
     * Holds one listener at a time; a listener set after the response has arrived is never called.
     */
    private OnUpdateListener listener;

    public interface OnUpdateListener {
        void onUpdateFinish();
    }

    private NotifyHotWordManager() {
        HttpManager.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET,
                "http://m.search.example/suggest/novel?kw=&category=hot", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JsonObject json = new Gson().fromJson(response, JsonObject.class);
                            // Replaces the whole list rather than merging into it, so a reader
                            // holding the old reference keeps the old words.
                            hotWords = new Gson().fromJson(json.get("result"), new TypeToken<List<HotWord>>() {
                            }.getType());
                            if (listener != null) {
                                listener.onUpdateFinish();
                            }
                        } catch (Exception e) {
                            // Malformed JSON is logged and leaves the list as it was, and the
                            // listener is not called.
                            Logger.printException(e);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.error("hotword", String.valueOf(error));
                    }
                }));
    }

    /**
     * Synchronized, so two threads cannot both create an instance and queue two requests.
     */
    public static synchronized NotifyHotWordManager getInstance(Context context) {
        if (instance == null) {
            instance = new NotifyHotWordManager();
        }
        return instance;
    }

    public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
        listener = onUpdateListener;
    }

    public List<HotWord> getHotWords() {
        // Returns the stored list itself, not a copy.
        return hotWords;
    }
}
