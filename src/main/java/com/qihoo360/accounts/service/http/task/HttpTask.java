/*
 * Sends one form POST, built from ApiParams, to the URL that ApiParams gives, with the q/t map as
 * a Cookie header, and returns the body as UTF-8 text. request() blocks the caller. execute() runs
 * request() on a new thread and passes the outcome to onResponse or onError, which then run on
 * that thread. Subclasses change only the body, by overriding writeBody. After a 200 reply, the
 * Set-Cookie pairs and the chosen headers are saved for getCookies and getHeaders, which stay null
 * until then.
 */
package com.qihoo360.accounts.service.http.task;

import android.content.Context;

import com.qihoo360.accounts.service.http.RequestException;
import com.qihoo360.accounts.service.request.params.ApiParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * One POST to the sign-in server. request() runs it on the calling thread; execute() runs it on a
 * new thread and hands the body to onResponse, or a 201xx code to onError.
 */
public class HttpTask {

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final ApiParams params;
    /**
     * Sent as cookies with the request; entries whose value is null are skipped.
     */
    private final Map<String, String> qt;
    /** Names of response headers kept for getHeaders. */
    private final ArrayList<String> keepValues;
    /**
     * Filled by readHeaders only once a request gets a 200 reply; null until then.
     */
    private Map<String, String> cookies;
    private Map<String, String> headers;

    public HttpTask(Context context, ApiParams params) {
        // This form takes the cookies from the params themselves and keeps no response headers.
        this(context, params.getCookies(), params, null);
    }

    public HttpTask(Context context, Map<String, String> qt, ApiParams params, ArrayList<String> keepValues) {
        this.params = params;
        this.qt = qt;
        this.keepValues = keepValues;
    }

    /** Gets the body when execute() succeeds; the default ignores it. */
    protected void onResponse(String response) {
    }

    /** Gets the error code when execute() fails; the default ignores it. */
    public void onError(int errorCode) {
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response;
                try {
                    response = request();
                } catch (RequestException e) {
                    // The return keeps onResponse from running after a failure.
                    onError(e.getErrorCode());
                    return;
                }
                onResponse(response);
            }
        }).start();
    }

    public final String request() throws RequestException {
        HttpURLConnection conn = null;
        // Set once the body has been written. A timeout after that point maps to 20104, and one
        // before it maps to 20103.
        boolean connected = false;
        try {
            conn = (HttpURLConnection) new URL(params.getUrl()).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            if (qt != null && !qt.isEmpty()) {
                StringBuilder cookie = new StringBuilder();
                for (Map.Entry<String, String> e : qt.entrySet()) {
                    if (e.getValue() != null) {
                        // Pairs are joined as name=value separated by "; ". For example, {Q=a,
                        // T=b} gives "Q=a; T=b", in the map's iteration order.
                        cookie.append(cookie.length() > 0 ? "; " : "").append(e.getKey()).append('=').append(e.getValue());
                    }
                }
                // Set before writeBody, because request properties can no longer change once the
                // output stream is opened.
                conn.setRequestProperty("Cookie", cookie.toString());
            }
            writeBody(conn, params.getParams());
            connected = true;
            int status = conn.getResponseCode();
            // Any status other than 200, even another 2xx, fails with 20105 and skips reading
            // headers and body.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new RequestException(20105, new IOException("HTTP " + status));
            }
            readHeaders(conn);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream; the > 0 test also stops on a zero-length
            // read.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (SocketTimeoutException e) {
            // The SocketTimeoutException and SSLException clauses come before IOException, their
            // supertype, so they get their own codes; everything else becomes 20101.
            throw new RequestException(connected ? 20104 : 20103, e);
        } catch (javax.net.ssl.SSLException e) {
            throw new RequestException(20017, e);
        } catch (IOException e) {
            throw new RequestException(20101, e);
        } finally {
            // disconnect runs on success and on failure alike, and on success the body has already
            // been read in full by this point.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Writes the parameters as a form; MultipartTask writes them with a file.
     */
    protected void writeBody(HttpURLConnection conn, List<NameValuePair> form) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : form) {
            // Each name and value is URL-encoded in UTF-8, and a null value becomes empty. For
            // example, (a, "x y") and (b, null) give "a=x+y&b=".
            sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue() != null ? pair.getValue() : "", "UTF-8"));
        }
        // The header must be set before getOutputStream, which starts sending the request.
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        try {
            out.write(sb.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private void readHeaders(HttpURLConnection conn) {
        cookies = new HashMap<String, String>();
        headers = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
            // The status line comes back under a null key and is skipped.
            if (e.getKey() == null) {
                continue;
            }
            if (e.getKey().equalsIgnoreCase("Set-Cookie")) {
                for (String c : e.getValue()) {
                    // Only the part before the first ';' counts, so attributes such as path are
                    // dropped: "Q=abc; path=/" stores Q -> abc.
                    String pair = c.split(";", 2)[0];
                    int eq = pair.indexOf('=');
                    // eq > 0 skips entries with no '=' or with an empty name. A repeated cookie
                    // name keeps the last value seen.
                    if (eq > 0) {
                        cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            } else if (keepValues != null && keepValues.contains(e.getKey()) && !e.getValue().isEmpty()) {
                // Header names are matched against keepValues case-sensitively, and only the first
                // value of each header is kept.
                headers.put(e.getKey(), e.getValue().get(0));
            }
        }
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
