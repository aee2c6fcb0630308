/*
 * Runs each GET or form POST as a Request on a three-thread pool and posts its outcome to the main
 * thread through a Handler. mRequests lists in-flight requests under its own lock: send adds and
 * submits one, deliver removes it when it finishes, and cancelRequests marks, interrupts and
 * removes all requests of one context. The cancelled flag is checked again on the main thread just
 * before the callback. So a cancel that arrives after the work has finished, but before delivery,
 * still drops the callback.
 */
package com.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.utils.io.CloseUtil;
import com.utils.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Text requests of the screens: GET, or POST of form fields, on a small pool, with the answer
 * handed to the callback on the main thread. cancelRequests drops the requests of a screen.
 */
public class HttpClient {

    private static final String LOG_TAG = "HttpClient";
    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 15000;
    private static HttpClient sInstance;

    private final ExecutorService mExecutor = Executors.newFixedThreadPool(3);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Every access locks the list itself, because both the pool threads and the calling threads
     * change it.
     */
    private final List<Request> mRequests = new ArrayList<Request>();

    public static abstract class HttpCallback {
        public abstract void onSuccess(String data);

        /**
         * A no-op by default, so callers that ignore failures need to override only onSuccess.
         */
        public void onFailure(int code, String error) {
        }
    }

    public static abstract class Callback extends HttpCallback {
    }

    private class Request implements Runnable {
        final Context context;
        final String url;
        final Map<String, String> params;
        final HttpCallback callback;
        /**
         * volatile because it is set on the cancelling thread and read on the main thread.
         */
        volatile boolean cancelled;
        /**
         * Set in send while the list lock is held, so cancelRequests always finds it set.
         */
        Future<?> future;

        Request(Context context, String url, Map<String, String> params, HttpCallback callback) {
            this.context = context;
            this.url = url;
            this.params = params;
            this.callback = callback;
        }

        @Override
        public void run() {
            // Stays -1 when no response code was read, for example when the connection failed.
            int code = -1;
            String body = null;
            String error = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                // A params map, even an empty one, makes the request a POST; null makes it a GET.
                if (params != null) {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = conn.getOutputStream();
                    out.write(encodeParams(params).getBytes("UTF-8"));
                    out.close();
                }
                code = conn.getResponseCode();
                // Codes of 400 and above read the error stream; that stream can be null, which
                // gives an empty body.
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                body = in == null ? "" : readText(in);
                // For such codes the body becomes the error, so the callback gets onFailure with
                // the code and the server's text. An empty body still counts as a failure, since
                // error is then "" rather than null.
                if (code >= 400) {
                    error = body;
                }
            } catch (Exception e) {
                Log.printException(LOG_TAG, e);
                // A failure carries the message, or the exception's string when there is none, so
                // error is never null here and onFailure follows.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
            } finally {
                if (conn != null) {
                    // The connection is released whether or not the exchange succeeded.
                    conn.disconnect();
                }
            }
            // Runs for cancelled requests too; deliver then suppresses their callback.
            deliver(this, code, body, error);
        }
    }

    /**
     * Creates the single shared client on first use.
     */
    public static HttpClient getInstance() {
        if (sInstance == null) {
            sInstance = new HttpClient();
        }
        return sInstance;
    }

    public void get(Context context, String url, HttpCallback callback) {
        send(new Request(context, url, null, callback));
    }

    public void post(Context context, String url, Map<String, String> params, HttpCallback callback) {
        send(new Request(context, url, params, callback));
    }

    /**
     * Without params this is a GET; the overload with params below is a POST.
     */
    public void request(Context context, String url, HttpCallback callback) {
        get(context, url, callback);
    }

    public void request(Context context, String url, Map<String, String> params, HttpCallback callback) {
        post(context, url, params, callback);
    }

    /**
     * The callbacks of requests made for this context are no longer called.
     */
    public void cancelRequests(Context context) {
        synchronized (mRequests) {
            for (Iterator<Request> it = mRequests.iterator(); it.hasNext(); ) {
                Request r = it.next();
                if (r.context == context) {
                    r.cancelled = true;
                    // cancel(true) interrupts a running worker. Its run still ends in deliver,
                    // whose remove then finds nothing, and the posted callback is suppressed by
                    // the flag.
                    r.future.cancel(true);
                    it.remove();
                }
            }
        }
    }

    private void send(Request request) {
        synchronized (mRequests) {
            mRequests.add(request);
            request.future = mExecutor.submit(request);
        }
    }

    private void deliver(final Request request, final int code, final String body, final String error) {
        synchronized (mRequests) {
            // Removed before posting, so the list does not keep requests that have finished.
            mRequests.remove(request);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is read on the main thread, so a cancel made there before this runs
                // still suppresses the callback.
                if (request.cancelled || request.callback == null) {
                    return;
                }
                // A null error means success; a 200 response with an empty body gives
                // onSuccess("").
                if (error == null) {
                    request.callback.onSuccess(body);
                } else {
                    request.callback.onFailure(code, error);
                }
            }
        });
    }

    private static String encodeParams(Map<String, String> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Pairs are joined with '&' in the map's iteration order, and a null value becomes empty:
        // {q: "a b", p: null} gives "q=a+b&p=".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Reads the stream to its end, decodes it as UTF-8 and always closes it, even when reading
     * throws.
     */
    public static String readText(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            CloseUtil.closeQuietly(in);
        }
    }
}
