/*
 * Sends a GET request through the shared Volley queue and turns the reply into RequestListener
 * calls, onSuccess with the body and onFailure with a message.
 */
package com.qihoo.haosou.core.util;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.qihoo.haosou._public.http.HttpManager;
import com.qihoo.haosou.listener.RequestListener;

/** Text GET requests with the result given to a RequestListener on the main thread. */
public class RequestHelper {

    public void request(String url, final RequestListener listener) {
        HttpManager.getInstance().addToRequestQueue(new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // String.valueOf turns a missing error message into the text "null", so
                        // onFailure never gets a null.
                        listener.onFailure(String.valueOf(error.getMessage()));
                    }
                }));
    }
}
