/*
 * Writes app log lines and crash reports to a "log" folder under the shared storage base, and
 * installs itself as the process-wide uncaught exception handler. Normal log calls become
 * WriteTask jobs on a lazily built thread pool, and each job appends one line to a debug or crash
 * text file. On a crash, uncaughtException fills the shared Properties with the trace and version
 * details and runs a WriteTask on the crashing thread, which stores them as a timestamped ".cr"
 * file. It then passes the exception to the previously installed handler. On a later start,
 * sendPreviousReportsToServer uploads the newest ".cr" file as URL parameters and deletes every
 * ".cr" file.
 */
package com.utils.log;

import android.content.Context;
import android.os.Handler;

import com.zalratec.ReaderApplication;
import com.zalratec.util.HttpUtils;
import com.utils.DeviceUtil;
import com.utils.config.Config;
import com.utils.config.UrlConfigManager;
import com.utils.io.FileUtils;
import com.utils.io.SDFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class LogWriter implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "LogWriter";
    private static String LOG_DIR = "log";
    private static String NORMAL_LOG = "debug_log.txt";
    private static String CRASH_LOG = "crash_log.txt";
    /**
     * logType value that makes a WriteTask store the crash properties and routes its text to the
     * crash log file.
     */
    private static String TYPE_CRASH  = "crash";

    public static final String STACK_TRACE = "STACK_TRACE" ;
    public static final String STACK_DATE = "STACK_DATE" ;
    public static final String STACK_VERSION_CODE = "STACK_VERSION_CODE" ;
    public static final String STACK_VERSION_NAME = "STACK_VERSION_NAME" ;
    public static final String STACK_PROCESS_NAME = "STACK_PROCESS_NAME";
    /**
     * Added to the app's versionCode before it is reported, so versionCode 12 is sent as 5012.
     */
    public static final int REPORT_VERSION_CODE_PREFIX = 5000 ;

    /**
     * Handler that was the default before registerCrashHandler; crashes are forwarded to it after
     * saving.
     */
    private Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
    public static final String CRASH_REPORTER_EXTENSION = ".cr" ;
    private ExecutorService mExecutorService = null;

    private int         mAvailableProcessors = 1;

    private Context mContext;

    private static LogWriter mInstance;

    /**
     * Crash fields shared by uncaughtException and saveCrashLog2File, stored as a properties file
     * and read back by postReport under the same keys.
     */
    private Properties mDeviceCrashInfo = new Properties() ;

    private LogWriter(Context context){
        mContext = context;
        mAvailableProcessors = Runtime.getRuntime().availableProcessors();
    }

    /**
     * Only the context from the first call is kept; later arguments are ignored.
     */
    public static LogWriter getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new LogWriter(context);
        }
        return	mInstance;
    }

    /**
     * Returns false without queuing anything when Log.DEBUG_WRITE_LOG is off. True means only that
     * the task was queued, not that it was written.
     */
    public boolean log(String tag, String msg, String logType) {
        if (Log.DEBUG_WRITE_LOG) {
            submitTask(new WriteTask(tag, msg, logType));
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the pool after a shutdown as well as on first use; its size is the processor count
     * read in the constructor.
     */
    private void checkExecutor() {
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            if (mAvailableProcessors < 0) {
                mAvailableProcessors = 1;
            }

            mExecutorService = Executors.newFixedThreadPool(mAvailableProcessors,  new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    // Runs one step below normal priority so log writing yields to the app's own
                    // threads.
                    t.setPriority(Thread.NORM_PRIORITY - 1);
                    t.setName(TAG);
                    return t;
                }
            });
        }
    }

    private void submitTask(Runnable runnable) {
        checkExecutor();
        mExecutorService.submit(runnable);
    }

    //用于记录日志的线程
    class WriteTask implements Runnable {

        private String mMsg;
        private String mTag;
        private String mLogType;

        public WriteTask(String tag, String msg, String logType) {
            mMsg = msg;
            mTag = tag;
            mLogType = logType;
        }

        /**
         * For the crash type, this first stores the crash properties as a .cr file. In debug
         * builds it also appends the message to crash_log.txt and relabels the type "c", so the
         * final call appends it to debug_log.txt as well. Otherwise the type stays "crash" and the
         * final call writes crash_log.txt.
         */
        @Override
        public void run() {
            if(mLogType.equals(TYPE_CRASH)){
                saveCrashLog2File();

                if(Config.DEBUG){
                    saveLog2File(mTag, mMsg, mLogType);
                    mLogType = "c";
                }
            }
            saveLog2File(mTag, mMsg, mLogType);
        }
    }

    /**
     * Saves the current default so it can be chained to and restored by unregisterCrashHandler.
     */
    public void registerCrashHandler(){
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler() ;
        Thread.setDefaultUncaughtExceptionHandler(this) ;
    }

    public void unregisterCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(mDefaultUncaughtExceptionHandler) ;
    }

    /**
     * Does nothing in debug builds. new Handler() binds to the calling thread's Looper, so this
     * must be called on a Looper thread. After 5 seconds the upload is moved onto the pool so no
     * network work runs on that thread.
     */
    public void sendPreviousReportsToServer() {
        if(!Config.DEBUG){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    submitTask(new Runnable() {
                        @Override
                        public void run() {
                            sendCrashReportsToServer(mContext) ;
                        }
                    }) ;
                }
            }, 5 * 1000) ;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
		try {
			Writer result = new StringWriter();
			PrintWriter printWriter = new PrintWriter(result);
			// A null message is appended as the text "null"; the stack trace and then each cause's
			// trace follow.
			printWriter.append(ex.getMessage());
			ex.printStackTrace(printWriter);

			String stacktrace = android.util.Log.getStackTraceString(ex);
			Throwable t = ex.getCause();
			while (t != null) {
				t.printStackTrace(printWriter);
				t = t.getCause();
			}
			// The framed text goes to the text log, while the unframed trace in result is what the
			// .cr file stores.
			String stackTraceString = buildCrashLog(result.toString());
			printWriter.close();

			// Cleared so fields from an earlier crash do not carry over. STACK_DATE is added later
			// by saveCrashLog2File on this thread.
			mDeviceCrashInfo.clear();

			mDeviceCrashInfo.put(STACK_TRACE, result.toString());
			mDeviceCrashInfo.put(STACK_VERSION_CODE, String.valueOf(ReaderApplication.getPackageInfo().versionCode + REPORT_VERSION_CODE_PREFIX));
			mDeviceCrashInfo.put(STACK_VERSION_NAME, ReaderApplication.getPackageInfo().versionName);
			mDeviceCrashInfo.put(STACK_PROCESS_NAME, ReaderApplication.getProcessName());
			// Runs on the crashing thread rather than the pool so the files are written before the
			// default handler, which usually ends the process, gets control.
			new WriteTask(TAG, stackTraceString, TYPE_CRASH).run();
		}	catch (Exception e){

		}
        // Forwarding happens even if saving threw, because the catch above swallows every failure.
        if (mDefaultUncaughtExceptionHandler != null) {
            mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    }
    /**
     * Frames a trace so each crash entry in the text log is bounded by a date header and an "#end"
     * line.
     */
    private String buildCrashLog(String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("#");
        sb.append(new Date().toString());
        sb.append("\n");
        sb.append("#-------AndroidRuntime-------");
        sb.append("\n");
        sb.append(msg);
        sb.append("\n");
        sb.append("#end");
        return sb.toString();
    }

    /**
     * Only writes when external storage is enabled. Every exception is dropped, so logging never
     * throws into the caller.
     */
    private void saveLog2File(String tag, String msg, String logType) {
        boolean sdCardEnable = FileUtils.isSDCardEnable();
        try {
            if (sdCardEnable) {
                SDFile.getInstance().createSDDir(LOG_DIR);
                File file = null;
                if(TYPE_CRASH.equals(logType)){
                    file = new File(SDFile.getInstance().getDir() + "/"
                            + LOG_DIR + "/" + CRASH_LOG);
                }else{
                    file = new File(SDFile.getInstance().getDir() + "/"
                            + LOG_DIR + "/" + NORMAL_LOG);
                }

                // A directory sitting at the file's name is deleted (only if empty) before the
                // file is created; append mode below keeps earlier lines.
                if (!file.exists() || file.isDirectory()) {
                    file.delete();
                    file.createNewFile();
                }
                FileOutputStream trace = new FileOutputStream(file, true);
                try {
                    // Writes UTF-8 so non-ASCII text reads the same on any device; the writer is
                    // flushed before the underlying stream closes.
                    OutputStreamWriter writer = new OutputStreamWriter(trace, "utf-8");
                    writer.write(buildLog(tag, msg, logType));
                    writer.flush();
                    trace.flush();
                } finally {
                    trace.close();
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * The stamp runs from year down to second in fixed width, so the crash-<stamp>.cr names sort
     * in time order.
     */
    private void saveCrashLog2File() {
        SimpleDateFormat dataFormat=new SimpleDateFormat("yyyyMMddHHmmss");
        String time = dataFormat.format(new Date());
        mDeviceCrashInfo.put(STACK_DATE, time);

        try {
            SDFile.getInstance().createSDDir(LOG_DIR);

            String fileName = "crash-" + time + CRASH_REPORTER_EXTENSION ;
            File file = new File(SDFile.getInstance().getDir() + "/" + LOG_DIR + "/" + fileName);
            // Opened without append, so a second crash within the same second replaces the earlier
            // report.
            FileOutputStream fos = new FileOutputStream(file, false);
            try {
                mDeviceCrashInfo.store(fos, "");
                fos.flush() ;
            } finally {
                fos.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Sends only the newest report, because string order in the TreeSet is time order and last()
     * is the latest. All .cr files, including unsent ones, are then deleted, even if the upload
     * failed.
     */
    private void sendCrashReportsToServer(Context ctx) {
        String[] crFiles = getCrashReportFiles(ctx) ;
        if (crFiles != null && crFiles.length > 0) {
            TreeSet<String> sortedFiles = new TreeSet<String>() ;
            try {
                sortedFiles.addAll(Arrays.asList(crFiles)) ;
            }catch(Exception e) {
                for (String fileName : crFiles) {
                    sortedFiles.add(fileName) ;
                }
            }

            String lastName = sortedFiles.last() ;
            File cr = new File(SDFile.getInstance().getDir() + "/" + LOG_DIR, lastName) ;
            postReport(cr);
            for (String fileName : sortedFiles) {
                File file = new File(SDFile.getInstance().getDir() + "/" + LOG_DIR, fileName);
                file.delete();
                FileUtils.deleteFile(file);
            }
        }
    }

    /**
     * Reads back the stored keys, fills them into the EXCEPTION_URL template and requests it
     * through HttpUtils.getString; any failure is only printed.
     */
    private void postReport(File file) {
        try {
            Properties crashInfo = new Properties();
            FileInputStream fin = new FileInputStream(file);
            try {
                crashInfo.load(fin);
            } finally {
                fin.close();
            }

            String exceptionInfo = crashInfo.getProperty(STACK_TRACE);
            String date = crashInfo.getProperty(STACK_DATE);
            String versionCode = crashInfo.getProperty(STACK_VERSION_CODE);
            String versionName = crashInfo.getProperty(STACK_VERSION_NAME);
            String processName = crashInfo.getProperty(STACK_PROCESS_NAME);
            // The trace is URL-encoded as UTF-8 and spaces in the model become '+'. The argument
            // order must match the template's placeholders.
            String url = UrlConfigManager.getInstance().getFormatUrl("EXCEPTION_URL",
                    DeviceUtil.getVerifyId(),
                    date,
                    DeviceUtil.getDeciceId(),
                    DeviceUtil.getFingerPrint(),
                    versionCode,
                    versionName,
                    URLEncoder.encode(exceptionInfo, "utf-8"),
                    DeviceUtil.getModel().replace(" ", "+"),
                    DeviceUtil.getNetworkType(),
                    processName);
            HttpUtils.getString(url);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the log folder first so listing a missing directory does not return null; list can
     * still return null on an I/O error, which the caller checks.
     */
    private String[] getCrashReportFiles(Context context) {
        SDFile.getInstance().createSDDir(LOG_DIR);
        File filesDir = new File(SDFile.getInstance().getDir() + "/" + LOG_DIR);
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(CRASH_REPORTER_EXTENSION);
            }
        };
        return filesDir.list(filter);
    }

    /**
     * Line format: date, type, tag and message separated by single spaces, ending in a newline.
     */
    private String buildLog(String tag, String msg, String logType) {
        StringBuilder sb = new StringBuilder();
        sb.append(new Date().toString());
        sb.append(" ");
        sb.append(logType);
        sb.append(" ");
        sb.append(tag);
        sb.append(" ");
        sb.append(msg);
        sb.append("\n");
        return sb.toString();
    }
}
