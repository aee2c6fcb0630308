/*
 * Debug logging to per-tag text files in sLogPath and to logcat, active only when sDebug is true
 * and a log path is set. log adds a timestamp and passes the line to dump. dump opens each tag's
 * file once, in append mode, and keeps the stream cached until close. Also supplies a monotonic
 * nanosecond clock and an empty-string check.
 */
package com.norbelix.mobile.lbs.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class QHUtil {
	private static String sLogPath;
	public static boolean sDebug = false;
	
	private static Date today = new Date();
	public static final SimpleDateFormat formatter = new SimpleDateFormat("yy-MM-dd HH:mm:ss.SSS");
	private static HashMap<String, PrintStream> mOutputStreams = new HashMap<String, PrintStream>();
	
	public static long MILLI_TO_NANO = 1000000;
	
	public static void setLogPath(String path) {
		sLogPath = path;
	}

	public static void log(String tag, String log, boolean toConsole) {
		if (!sDebug || sLogPath == null)
			return;

		String formattedDate;
		// today and formatter are shared and SimpleDateFormat is not thread-safe, so formatting
		// runs under the class lock.
		synchronized (QHUtil.class) {
			today.setTime(System.currentTimeMillis());
			formattedDate = formatter.format(today);
		}

		dump(tag, formattedDate + "\t" + log, toConsole);
	}

	public static void log(String tag, String log) {
		log(tag, log, true);
	}

	public static synchronized void dump(String tag, String log) {
		dump(tag, log, true);
	}
	
	public static synchronized void dump(String tag, String log,boolean toConsole) {
		if (!sDebug || sLogPath == null || sLogPath.length() == 0)
			return;
		
		// One file per tag; for example, tag net writes to net.txt inside sLogPath.
		String file = tag+".txt";
		PrintStream outputStream = null;
		try {
			if (!mOutputStreams.containsKey(file)) {
				outputStream = new PrintStream(new FileOutputStream(new File(sLogPath,
						file), true));
				mOutputStreams.put(file, outputStream);
			} else {
				outputStream = mOutputStreams.get(file);
			}
			outputStream.println("   " + log);
			outputStream.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed stream is closed and dropped, so the next call for this tag reopens the
			// file.
			if (outputStream != null) {
				outputStream.close();
				mOutputStreams.remove(file);
			}
		}
		if (toConsole) {
			Log.d(tag, log);
		}
	}
	
	public static synchronized void close() {
		for (Map.Entry<String, PrintStream> output : mOutputStreams.entrySet()) {
			output.getValue().close();
		}
		mOutputStreams.clear();
	}

	public static String getVersion() {
		return "1.0.5";
	}
	
    @SuppressLint("NewApi")
	public static long elapsedRealtimeNanos() {
    	if (Build.VERSION.SDK_INT >= 17) {
    		return SystemClock.elapsedRealtimeNanos();
    	} else {
    		// Before API 17 only millisecond resolution is available, scaled up to nanoseconds.
    		return SystemClock.elapsedRealtime() * MILLI_TO_NANO;
    	}
    }
    
    public static boolean isEmpty(String str) {
    	if (str == null || str.length() == 0) {
    		return true;
    	} else {
    		return false;
    	}
    }
}
