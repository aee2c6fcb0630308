/*
 * Keeps one append-only queue file in the app's files directory, one JSON record per line: an
 * event tagged with its session, or client data tagged with a priority. upload reads every line
 * into one JSON array, POSTs it in a single request and deletes the file only on HTTP 200. Records
 * queued after a failure wait for the next attempt. append and upload share the class lock, so no
 * record can be appended between reading the file and deleting it, where it would be lost unsent.
 */
package com.qihoo.sdk.report.e;

import android.content.Context;

import com.qihoo.sdk.report.common.ReportUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queues the reports in a file, one JSON record a line, and uploads the queue to the statistics
 * server.
 */
public class ReportSender {
    public static final String REPORT_URL = "https://s.stats.example/sdk/report";
    private static final String QUEUE_FILE = "qh_stat_queue";
    /**
     * One MiB, checked only by trimQueue, which drops the whole file rather than its oldest lines.
     */
    private static final long MAX_QUEUE_SIZE = 1024 * 1024;

    /** Drops a queue that has grown past its bound (the server was not reached for long). */
    public static void trimQueue(Context context) {
        File queue = new File(context.getFilesDir(), QUEUE_FILE);
        // File.length is 0 for a missing file, so trimming an absent queue does nothing.
        if (queue.length() > MAX_QUEUE_SIZE) {
            queue.delete();
        }
    }

    /** Queues an event of a session. */
    public static void queueEvent(Context context, String sessionId, JSONObject event) {
        JSONObject record = new JSONObject();
        try {
            record.put("kind", "event");
            record.put("session", sessionId);
            record.put("data", event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        append(context, record);
    }

    /** Queues client data with its priority (3 forced, 1 survival, 0 normal). */
    public static void queueClientData(Context context, JSONObject clientData, int priority) {
        JSONObject record = new JSONObject();
        try {
            record.put("kind", "client");
            record.put("priority", priority);
            record.put("data", clientData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        append(context, record);
    }

    /** Uploads the queue; it is emptied when the server answers 200. Returns whether it was sent. */
    public static synchronized boolean upload(Context context) {
        File queue = new File(context.getFilesDir(), QUEUE_FILE);
        if (!queue.exists()) {
            // No file means nothing is queued, which counts as sent, so callers treat it as a
            // successful upload.
            return true;
        }
        JSONArray records = new JSONArray();
        try {
            BufferedReader reader = new BufferedReader(new FileReader(queue));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line must parse as a whole JSON object; even an empty line fails and
                    // takes the JSONException branch.
                    records.put(new JSONObject(line));
                }
            } finally {
                reader.close();
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(REPORT_URL).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            int code;
            try {
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(records.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                code = conn.getResponseCode();
            } finally {
                conn.disconnect();
            }
            ReportUtils.log("ReportSender", "upload " + records.length() + " records: " + code);
            // Any other status keeps the file for a later retry and returns false.
            if (code == 200) {
                queue.delete();
                return true;
            }
        } catch (IOException e) {
            ReportUtils.log("ReportSender", "upload failed: " + e);
        } catch (JSONException e) {
            // A broken line (a write cut short) spoils the whole queue
            queue.delete();
        }
        return false;
    }

    private static synchronized void append(Context context, JSONObject record) {
        try {
            FileWriter writer = new FileWriter(new File(context.getFilesDir(), QUEUE_FILE), true);
            try {
                // Opening in append mode and ending each record with a newline keeps the
                // one-record-per-line format that upload parses.
                writer.write(record.toString() + "\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // A failed write loses only this record, and the caller is not told.
            ReportUtils.log("ReportSender", "queue failed: " + e);
        }
    }
}
