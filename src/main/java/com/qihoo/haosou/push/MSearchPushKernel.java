/*
 * ConnectToPushServer starts one polling thread, which runs for as long as the pollThread field
 * still points to it. DisConnectToServer clears the field and interrupts the thread, so the loop
 * ends at its next check. Each pass is a blocking GET. A successful pass reports the connection
 * once, and a non-empty body becomes a message numbered from 1 upward.
 */
package com.qihoo.haosou.push;

import android.content.Context;

import com.qihoo.haosou.msearchpublic.util.Logger;
import com.utils.HttpClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Connection to the push server: long-polls http://host/push/poll on a thread of its own and hands
 * each message (the reply body) to the listener; a failed poll is retried after a pause.
 */
public class MSearchPushKernel {

    public interface PushMsgListener {
        void OnMessageArrived(long push_msg_id, String push_msg);

        void OnConnectedToServer();
    }

    private final PushMsgListener listener;
    /**
     * Volatile, so the poll thread sees DisConnectToServer clear it; it also serves as the loop's
     * stop flag.
     */
    private volatile Thread pollThread;
    /**
     * Only the poll thread increments it, giving ids 1, 2, 3 and so on for the life of this
     * kernel.
     */
    private long msgCount;

    public MSearchPushKernel(Context context, PushMsgListener listener) {
        this.listener = listener;
    }

    public boolean ConnectToPushServer(final String qid, final String product, final String host) {
        // While a thread exists it keeps its original qid, product and host; arguments passed in
        // later are ignored until a disconnect.
        if (pollThread != null) {
            return true;
        }
        pollThread = new Thread("msearch-push") {
            @Override
            public void run() {
                boolean connected = false;
                while (pollThread == this) {
                    try {
                        String msg = poll("http://" + host + "/push/poll?qid=" + URLEncoder.encode(qid, "UTF-8")
                                + "&product=" + URLEncoder.encode(product, "UTF-8"));
                        // connected is reset on each failure, so the listener gets
                        // OnConnectedToServer again after every recovery.
                        if (!connected) {
                            connected = true;
                            listener.OnConnectedToServer();
                        }
                        // A body that is empty after trimming means the poll ended with no
                        // message.
                        if (msg.length() > 0) {
                            listener.OnMessageArrived(++msgCount, msg);
                        }
                    } catch (Exception e) {
                        Logger.debug("push", "poll failed: " + e);
                        connected = false;
                        try {
                            // Waits one minute before retrying; an interrupt here, as from
                            // DisConnectToServer, ends the thread.
                            Thread.sleep(60000);
                        } catch (InterruptedException ie) {
                            return;
                        }
                    }
                }
            }
        };
        pollThread.start();
        return true;
    }

    public void DisConnectToServer() {
        Thread t = pollThread;
        pollThread = null;
        if (t != null) {
            t.interrupt();
        }
    }

    private static String poll(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        // The 90-second read timeout limits how long one poll waits for the server.
        conn.setReadTimeout(90000);
        try {
            return HttpClient.readText(conn.getInputStream()).trim();
        } finally {
            conn.disconnect();
        }
    }
}
