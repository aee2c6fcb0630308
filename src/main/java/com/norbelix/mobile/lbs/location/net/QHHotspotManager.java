/*
 * Runs periodic cell and Wi-Fi network positioning for registered listeners, with the most recent
 * GPS fix as an optional hint. A shared Timer posts two jobs onto a Handler: a Wi-Fi scan every
 * 3000 ms, and a location request whose period is the smallest span among the listeners. Each
 * request gathers hotspot data from the two monitors into a query string. If the signal sources
 * barely changed, it re-sends the previous location. Otherwise it queues a pooled LocatingRunnable
 * on a single-thread executor. Results come back through onSuccessLocation or onFailLocation,
 * which post to the Handler, smooth the position, derive speed and deliver it. Finished tasks
 * return to the pool through onEndTask.
 */
package com.norbelix.mobile.lbs.location.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.norbelix.mobile.lbs.location.QHLocation;
import com.norbelix.mobile.lbs.location.QHLocationClientOption;
import com.norbelix.mobile.lbs.location.offline.OfflineLocationManager;
import com.norbelix.mobile.lbs.util.LocationFilter;
import com.norbelix.mobile.lbs.util.QHCircleArray;
import com.norbelix.mobile.lbs.util.QHStorageUtil;
import com.norbelix.mobile.lbs.util.QHUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public final class QHHotspotManager {
    /**
     * fetchGps only sets the GPS hint from a fresh fix whose accuracy is below this value (or that
     * is moving fast enough).
     */
    private static final int MAX_VALID_GPS_ACCURACY = 50;// define valid gps accuracy range
    /**
     * Age limit in milliseconds, compared against SystemClock.elapsedRealtime; an older GPS fix is
     * ignored entirely.
     */
    private static final int MAX_VALID_GPS_DURATION = 8000;// define valid gps data period
    static String TAG = "QHHotspotManager";
    static String LOG_TAG = TAG;
    private static String LOCATION_TAG_PATH = "360location";
    /**
     * Static, so it switches LocationFilter smoothing in filter() for every instance at once;
     * speed is still computed when it is off.
     */
    public static boolean usingFilter = true;
    /**
     * Compared with getSpeed() * 3.6, so the threshold applies to the speed after multiplying by
     * 3.6; for example a speed of 1 gives 3.6, which exceeds 2.
     */
    private static final int MAX_FILTER_PARAM_MAXSPEED_WALK = 2;
    private static final int MAX_FILTER_PARAM_MAXSPEED_CAR = 22;
    private static final int MAX_FILTER_PARAM_MAXSPEED_TRAIN = 56;
    private static final int MAX_WIFI_LOCATION_DEVIATION = 100;

    /**
     * Overwritten by onListenerChanged with the smallest listener span; it is the period of
     * requestTimerTask.
     */
    private long mLocationSpan = 3000;

    private String mDataPath = "";

    private QHLocation mLastGpsLocationInfo = null;

    private boolean mActived = false;

    String mServerUrl;

    /**
     * Set only by setUserInfo with a non-null url; from then on OBJECT_SEPARATOR is URL-encoded.
     */
    boolean mRequestTypeGet = false;

    /**
     * Filled with the user id and key by setUserInfo.
     */
    HashMap<String, String> mHttpHeader = new HashMap<String, String>();

    /**
     * enableOfflineLocation and isNeedAddress are recomputed in onListenerChanged as the OR over
     * all listeners. The first lets requests proceed with no active network, and the second
     * chooses between ad=1 and ad=0.
     */
    boolean enableOfflineLocation = true;
    boolean isNeedAddress = true;
    private List<InnNetworkLocationListener> listenerList = new ArrayList<InnNetworkLocationListener>();

    private String mDeviceID = "";

    /**
     * Incremented on every doLocationRequest call, including calls that return early; copied into
     * each task and used as a log prefix.
     */
    private int sLocationTimes = 0;
    /**
     * History of recent delivered locations that filter() searches for an entry about 20 s old to
     * derive speed.
     */
    private QHCircleArray mListHistoryTrack = new QHCircleArray(10);
    /**
     * One worker thread, so queued locating tasks run one at a time in submission order.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    /**
     * Joins hotspot entries and the two ll coordinates. In GET mode setUserInfo replaces it with
     * the encoded form "%2B".
     */
    private String OBJECT_SEPARATOR = "+";

    /**
     * Pool of reusable tasks. It is only changed from Handler-posted code (makeNewLocationTask via
     * doLocationRequest, and onEndTask), so it is touched from a single thread.
     */
    private List<LocatingRunnable> idleLocatingRunnableList = new LinkedList<LocatingRunnable>();

    /**
     * Creates a new QHHotspotManager object associated with the SDK API.
     */
    public QHHotspotManager(Context context, String url) {
        mServerUrl = url;
        // The chosen directory is used for both the log output and the offline location store.
        mDataPath = QHStorageUtil.findSuitableTagPath(context,
                LOCATION_TAG_PATH, 0L);
        QHUtil.setLogPath(mDataPath);

        Log.i(TAG, "log data path:" + mDataPath);

        String suffix = "log";
        sCellMonitor = new QHCellMonitor(context, suffix);
        // The Wi-Fi monitor and the debug log tag get a suffix of "log_" plus the device id
        // reported by the cell monitor.
        suffix = suffix + "_" + sCellMonitor.getDeviceID();
        sWifiMonitor = new QHWifiMonitor(context, suffix);
        if (QHUtil.sDebug) {
            LOG_TAG = "location_" + suffix;
        }

        offlineLocation = new OfflineLocationManager();
        offlineLocation.setSotrePath(mDataPath);

        mDeviceID = sCellMonitor.getDeviceID(); // get deviceid

        // new Handler() binds to the constructing thread's Looper, so the constructor needs a
        // Looper thread, and every posted callback runs there.
        handler = new Handler();
        // Monitors start immediately, but no timer task is scheduled until a listener is
        // registered.
        start();
    }

    private void start() {
        mActived = true;
        sWifiMonitor.start();
        sCellMonitor.start();
    }

    /**
     * Stops location service.
     */
    public void close() {
        // Clearing the flag first makes pending Handler posts that check mActived return. close is
        // final: a cancelled Timer and a shut-down executor cannot be reused, so later scheduling
        // throws and is caught.
        mActived = false;

        timer.cancel();
        executor.shutdown();
        listenerList.clear();

        sCellMonitor.stop();
        sWifiMonitor.stop();

        offlineLocation.close();

        QHUtil.log(TAG, "HotspotManager stop");
        QHUtil.close();
    }

    /**
     * Passing false stops the monitors and cancels both tasks but keeps the listeners. Passing
     * true restarts everything from those listeners through onListenerChanged.
     */
    public void enable(boolean bActive) {
        if (bActive) {
            mActived = true;
            sCellMonitor.start();
            sWifiMonitor.start();
            onListenerChanged();
        } else {
            sCellMonitor.stop();
            sWifiMonitor.stop();
            if (scanTimerTask != null) {
                scanTimerTask.cancel();
                scanTimerTask = null;
            }
            if (requestTimerTask != null) {
                requestTimerTask.cancel();
                requestTimerTask = null;
            }
            mActived = false;


        }
    }

    /**
     * Rebuilds the schedule from the current listener list; it runs after every add or remove and
     * on enable(true).
     */
    private void onListenerChanged() {
        try {
            if (mActived == false) {
                return;
            }
            // A cancelled TimerTask cannot be rescheduled, so the old tasks are cancelled and
            // fresh ones are built. Otherwise tasks would pile up on the shared Timer.
            if (null != scanTimerTask) {
                scanTimerTask.cancel();
                scanTimerTask = null;
            }
            if (null != requestTimerTask) {
                requestTimerTask.cancel();
                requestTimerTask = null;
            }
            // With no listeners left, the monitors are stopped and nothing is scheduled.
            if (listenerList.size() == 0) {
                sCellMonitor.stop();
                sWifiMonitor.stop();
            } else {
                sWifiMonitor.start();
                sCellMonitor.start();
                // Minimum search over the spans; for example, listeners asking for 5000 and 2000
                // ms give a 2000 ms request period.
                long val = Integer.MAX_VALUE;
                boolean enableOfflineLocation = false;
                boolean isNeedAddress = false;
                // Iterates over an array snapshot rather than the live list.
                final InnNetworkLocationListener[] nLocationListeners = new InnNetworkLocationListener[listenerList.size()];
                listenerList.toArray(nLocationListeners);
                for (InnNetworkLocationListener nListener : nLocationListeners) {
                    if (nListener.spanScan < val) {
                        val = nListener.spanScan;
                    }
                    if (nListener.enableOfflineLocation) {
                        enableOfflineLocation = true;
                    }
                    if (nListener.isNeedAddress) {
                        isNeedAddress = true;
                    }
                }
                mLocationSpan = val;
                this.enableOfflineLocation = enableOfflineLocation;
                this.isNeedAddress = isNeedAddress;

                // The Timer thread only posts; the scan itself runs on the Handler thread.
                scanTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (mActived) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        QHUtil.log(TAG, "scan wifi");
                                        sWifiMonitor.scan();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                };

                requestTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (mActived) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (QHUtil.sDebug) {
                                            QHUtil.log(TAG, sLocationTimes + "start request");
                                        }
                                        sWifiMonitor.updateResult();
                                        sCellMonitor.scan();
                                        // A null listener means broadcast: sendLocation then gates
                                        // delivery per listener by its own span.
                                        doLocationRequest(null);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                };
                try {
                    // Scans start at once and repeat every 3000 ms. Requests start 500 ms later at
                    // a fixed rate of mLocationSpan, so the first request follows the first scan.
                    timer.schedule(scanTimerTask, 0, 3000);
                    this.timer.scheduleAtFixedRate(requestTimerTask, 500,
                            mLocationSpan);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single Timer thread drives both tasks; cancelling it in close() ends both for good.
     */
    private Timer timer = new Timer();
    private Handler handler;
    private TimerTask scanTimerTask;
    private TimerTask requestTimerTask;

    /**
     * Starts periodic location fixes using the cell+wifi network
     *
     * @param minTime         Interest time in millisecond to get location fixes.
     * @param listener        An object used to receive location fixes.
     * @param locationOptions Options for period request
     */
    public final void requestLocationUpdates(long minTime,
                                             InnNetworkLocationListener listener, QHLocationClientOption locationOptions) {
        // The span is clamped up to QHLocationClientOption.MIN_SCAN_SPAN_NETWORK before it takes
        // part in the minimum search.
        listener.spanScan = minTime;
        if (minTime < QHLocationClientOption.MIN_SCAN_SPAN_NETWORK) {
            listener.spanScan = QHLocationClientOption.MIN_SCAN_SPAN_NETWORK;
        }
        listener.enableOfflineLocation = locationOptions
                .isEnableOfflineLocation();
        listener.isNeedAddress = locationOptions.getIsNeedAddress();
        // List.add does not check for duplicates, so registering the same listener twice makes it
        // appear twice. removeLocationUpdates removes only the first occurrence.
        listenerList.add(listener);
        if (QHUtil.sDebug) {
            QHUtil.log(TAG, "network location add:" + listener + ", size="
                    + listenerList.size());
        }
        onListenerChanged();
    }

    /**
     * Removes periodic location updates to the current Context for the cell+wifi
     * network,
     *
     * @param listener
     */
    public final void removeLocationUpdates(InnNetworkLocationListener listener) {
        listenerList.remove(listener);
        if (QHUtil.sDebug) {
            QHUtil.log(TAG, "network location remove:" + listener + ", size="
                    + listenerList.size());
        }
        onListenerChanged();
    }

    /**
     * to request one cell+wifi location fix
     *
     * @param listener
     */
    public final void requestLocation(
            final InnNetworkLocationListener listener) {
        // One-shot fix: starts a Wi-Fi scan, then 500 ms later runs a request bound to this
        // listener. The result goes only to it and bypasses span throttling.
        try {
            sWifiMonitor.scan();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    doLocationRequest(listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    /**
     * set gps location
     *
     * @param loc
     */
    public final void setGpsLocationInfo(QHLocation loc) {
        // The first call creates the held QHLocation; later calls write into that same object, so
        // fetchGps always reads the latest values set here.
        if (mLastGpsLocationInfo == null) {
            mLastGpsLocationInfo = new QHLocation(loc);
        } else {
            mLastGpsLocationInfo.set(loc);
        }
    }

    @SuppressLint("NewApi")
    private void fetchGps(LocatingRunnable lr) {
        boolean bUseGps = false;
        if (mLastGpsLocationInfo != null) {
            QHLocation locationInfo = mLastGpsLocationInfo;
            // Nanoseconds times 1e-6 gives milliseconds. For example, a fix at 100 000 ms checked
            // at 109 000 ms differs by 9000 ms, which is over 8000, so the task's GPS fields stay
            // untouched.
            long GpsElapsedRealtime = (long) (locationInfo
                    .getElapsedRealtimeNanos() * 0.000001);
            if (Math.abs(android.os.SystemClock.elapsedRealtime()
                    - GpsElapsedRealtime) > MAX_VALID_GPS_DURATION) {
                return;
            }
            // Either condition alone enables the hint: moving faster than the walk threshold, or
            // accuracy better than 50.
            if (locationInfo.hasSpeed()
                    && locationInfo.getSpeed() * 3.6f > MAX_FILTER_PARAM_MAXSPEED_WALK) {
                bUseGps = true;
            }
            if (locationInfo.hasAccuracy()
                    && locationInfo.getAccuracy() < MAX_VALID_GPS_ACCURACY) {
                bUseGps = true;
            }
            // Coordinates are stored even when bUseGps is false; buildRequestLocationParam only
            // emits ll when bUseGps is true.
            lr.gpsLat = locationInfo.getLatitude();
            lr.gpsLng = locationInfo.getLongitude();
            lr.bUseGps = bUseGps;
        }
    }

    /**
     * set user information
     *
     * @param userID    use id
     * @param accessKey access key
     * @param url
     */
    public final void setUserInfo(String userID, String accessKey, String url) {
        mHttpHeader.put("Http-Qid", userID);
        mHttpHeader.put("Http-Qid64", accessKey);
        // A non-null url switches this instance to GET mode for good: nothing here sets
        // mRequestTypeGet back to false.
        if (url != null) {
            mServerUrl = url;
            mRequestTypeGet = true;
            try {
                OBJECT_SEPARATOR = URLEncoder.encode("+", "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isNetActive() {
        return this.sWifiMonitor.isWiFiActive()
                || this.sCellMonitor.isNetworkAvailable();
    }

    private QHLocation lastLocation;// 上一次有效定位
    private long lastReqeustTime;// 上次有效请求时间

    /**
     * Overlap ratio: the intersection size (when neither list holds duplicates) divided by the
     * union size. For example, two 10-id lists sharing 9 give 9/11 ≈ 0.82, which passes; 5-id
     * lists sharing 4 give 4/6 ≈ 0.67, which fails. An empty or null list never passes.
     */
    boolean like(List<String> newObj, List<String> last) {
        if (newObj == null || newObj.size() == 0 || last == null
                || last.size() == 0) {
            return false;
        }
        Set<String> set = new HashSet<String>();
        for (String hotspotId : newObj) {
            set.add(hotspotId);
        }
        for (String hotspotId : last) {
            set.add(hotspotId);
        }
        int size = newObj.size() + last.size() - set.size();
        float like = (float) size / (float) set.size();
        if (like > 0.8) {
            return true;
        } else {
            return false;
        }
    }

    // 上一次定位时的信号源信息
    private List<String> lastWifi = new ArrayList<String>();
    /**
     * Id lists from the last request actually sent, replaced only in the non-reuse branch of
     * doLocationRequest.
     */
    private List<String> lastCell = new ArrayList<String>();
    /**
     * Written by filter() in m/s; doLocationRequest reuses the last location only while it stays
     * below 1.5.
     */
    private float lastSpeed = 0;

    private void doLocationRequest(InnNetworkLocationListener listener) {
        if (mActived == false) {
            return;
        }
        sLocationTimes++;
        try {
            boolean isNetActive = isNetActive();
            // With offline location disabled and neither Wi-Fi nor a mobile network up, the
            // request is dropped.
            if (!enableOfflineLocation && !isNetActive) {
                return;
            }
            // Sets exit on the previous task and drops the reference, so only the newest task is
            // tracked.
            if (null != locatingRunnable) {
                locatingRunnable.exit = true;
                locatingRunnable = null;
            }
            LocatingRunnable task = makeNewLocationTask();

            fetchGps(task);
            // Fills the task's query string and its cell and Wi-Fi id lists; false means no
            // hotspot data was found.
            boolean ret = buildRequestLocationParam(task.mRequestParam,
                    task.gpsLat, task.gpsLng, task.bUseGps, task.wifi,
                    task.cell);
            if (!ret) {
                if (QHUtil.sDebug) {
                    QHUtil.log(TAG, sLocationTimes + ": build param fail:"
                            + task.mRequestParam.toString());
                }
                return;
            }

            // Reuse needs all four conditions: less than 40 s since the last real request,
            // lastSpeed below 1.5, and both id sets over 80% alike. lastReqeustTime is not
            // advanced on reuse, so reuse lasts at most 40 s before a real request.
            long currTime = SystemClock.elapsedRealtime();
            if (currTime - lastReqeustTime < 40 * 1000
                    && lastSpeed < 1.5
                    && like(task.cell, lastCell)
                    && like(task.wifi, lastWifi)) {
                if (QHUtil.sDebug) {
                    QHUtil.log(LOG_TAG, sLocationTimes + ": wifi no changed");
                }
                if (lastLocation != null) {
                    // The cached fix is re-stamped to now with zero speed, then passes through
                    // filter() and delivery like a new result.
                    lastLocation.setTime(System.currentTimeMillis());
                    lastLocation.setElapsedRealtimeNanos(QHUtil
                            .elapsedRealtimeNanos());
                    lastLocation.setSpeed(0);
                    try {
                        this.filter(lastLocation);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendLocation(lastLocation, listener);
                }
            } else {
                // Stores this request's ids as the baseline for the next similarity check.
                lastCell.clear();
                lastCell.addAll(task.cell);
                lastWifi.clear();
                lastWifi.addAll(task.wifi);
                task.param = task.mRequestParam.toString();
                if (QHUtil.sDebug) {
                    QHUtil.log(TAG, sLocationTimes + ": param:" + task.param);
                }
                task.locationTimes = sLocationTimes;
                task.exit = false;
                task.listener = listener;
                // Only this branch queues work; locatingRunnable and lastReqeustTime are updated
                // after the task has been accepted.
                executor.execute(task);
                locatingRunnable = task;
                lastReqeustTime = currTime;
            }

        } catch (Exception e) {
            e.printStackTrace();
            QHUtil.log(TAG, sLocationTimes + ": error" + e.getMessage());
            return;
        }
    }

    /**
     * Appends the prefix, then each hotspot's location info joined by OBJECT_SEPARATOR; for
     * example two Wi-Fi entries A and B give "&wf=A+B".
     */
    private void addHotspotInfo(String method, StringBuilder mHotspotInfo,
                                List<QHHotspot> selectedList) {
        if (selectedList == null || selectedList.size() == 0) {
            return;
        }
        mHotspotInfo.append(method);
        for (int i = 0; i < selectedList.size(); ++i) {
            QHHotspot info = selectedList.get(i);
            if (i != 0) {
                mHotspotInfo.append(this.OBJECT_SEPARATOR);
            }
            mHotspotInfo.append(info.getLocationInfo());
        }
    }

    /**
     * Collects hotspot ids into the list later compared by like().
     */
    private void addHotspotId(List<String> mHotspotInfo,
                              List<QHHotspot> selectedList) {
        if (selectedList == null || selectedList.size() == 0) {
            return;
        }
        for (int i = 0; i < selectedList.size(); ++i) {
            QHHotspot info = selectedList.get(i);
            mHotspotInfo.add(info.getId());
        }
    }

    private void addHotspotNames(String method,
                                 StringBuilder mHotspotName, List<QHHotspot> selectedList) {
        if (selectedList == null || selectedList.size() == 0) {
            return;
        }
        mHotspotName.append(method);
        StringBuilder temp = mRequestTypeGet ? new StringBuilder()
                : mHotspotName;
        for (int i = 0; i < selectedList.size(); ++i) {
            QHHotspot info = selectedList.get(i);
            temp.append('\'');
            temp.append(info.getLocationInfo());
            temp.append('\'');
        }
        if (mRequestTypeGet) {
            String str = temp.toString();
            try {
                str = URLEncoder.encode(str, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mHotspotName.append(str);
        }
    }

    private final boolean buildRequestLocationParam(
            StringBuilder mRequestParam, double gpsLat, double gpsLng,
            boolean bUseGps, List<String> wifi, List<String> cell)
            throws UnsupportedEncodingException {
        boolean ret = false;

        // The monotonic stamp is passed to the monitors' getSelectedList; the wall-clock time goes
        // into t.
        long currStamp = SystemClock.elapsedRealtime();
        long currTime = System.currentTimeMillis();

        mRequestParam.append("v=").append(QHUtil.getVersion());
        mRequestParam.append("&t=").append(currTime);

        String serverip = sCellMonitor.getConnectedServerIpv4();
        if (null != serverip && !serverip.isEmpty()) {
            mRequestParam.append("&ip=").append(serverip);
        }
        if (mDeviceID != null && mDeviceID.length() > 0) {
            mRequestParam.append("&ie=").append(mDeviceID);
        }
        // The connected cell is written first under bt. When it exists, the selected list is
        // appended with a leading separator so it continues the same value: connected C0 plus [C1,
        // C2] gives "&bt=C0+C1+C2".
        if (sCellMonitor.isValid()) {
            boolean isBtConnecteValid = sCellMonitor.hasConnected();
            if (isBtConnecteValid) {
                String info = sCellMonitor.getConnectedHotspotInfo();
                if (info != null && info.length() > 0) {
                    mRequestParam.append("&bt=").append(info);
                    ret = true;
                }
                info = sCellMonitor.getConnectedHotspotId();
                if (info != null && info.length() > 0) {
                    cell.add(info);
                }
            }
            List<QHHotspot> mHotspotList = sCellMonitor
                    .getSelectedList(currStamp);
            if (mHotspotList != null && mHotspotList.size() > 0) {
                ret = true;
                addHotspotId(cell, mHotspotList);
                if (!isBtConnecteValid) {
                    addHotspotInfo("&bt=", mRequestParam, mHotspotList);
                } else {
                    addHotspotInfo(OBJECT_SEPARATOR, mRequestParam,
                            mHotspotList);
                }
            }
        }

        // Wi-Fi data goes to two keys: the connected access point under wm and the selected list
        // under wf.
        if (sWifiMonitor.isValid()) {
            String info = sWifiMonitor.getConnectedHotspotInfo();
            if (info != null && info.length() > 0) {
                mRequestParam.append("&wm=").append(info);
                ret = true;
            }
            List<QHHotspot> mHotspotList = sWifiMonitor
                    .getSelectedList(currStamp);
            if (mHotspotList != null && mHotspotList.size() > 0) {
                ret = true;
                addHotspotId(wifi, mHotspotList);
                addHotspotInfo("&wf=", mRequestParam, mHotspotList);
            }
        }
        // ret is true only if some cell or Wi-Fi data was added; the fields v, t, ip and ie alone
        // do not count.
        if (!ret) {
            return false;
        }
        if (bUseGps) {
            // Coordinates become floored microdegrees in hex; for example 1.5 gives 1500000,
            // written as "16e360". Negative values print in two's-complement form, so -1 becomes
            // "ffffffff".
            int x = (int) Math.floor(gpsLng * 1E06);
            int y = (int) Math.floor(gpsLat * 1E06);
            mRequestParam.append("&ll=").append(Integer.toHexString(x))
                    .append(OBJECT_SEPARATOR)
                    .append(Integer.toHexString(y));
        }
        if (isNeedAddress) {
            mRequestParam.append("&ad=1");
        } else {
            mRequestParam.append("&ad=0");
        }
        return true;
    }

    /**
     * Errors go to every registered listener, whichever listener started the request, and are
     * delivered on the Handler thread.
     */
    void onFailLocation(final int errorCode) {
        if (mActived == false) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < listenerList.size(); ++i) {
                        InnNetworkLocationListener listener = listenerList
                                .get(i);
                        listener.onError(errorCode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A specific listener gets the fix unthrottled. When broadcasting, a listener gets it only if
     * at least spanScan - 700 ms have passed since its last delivery. For example, span 3000, last
     * delivery at 10 000 and now 12 400 gives 2400 ≥ 2300, so it is delivered.
     */
    private void sendLocation(QHLocation mTempLocation,
                              InnNetworkLocationListener listener) {
        long currTime = SystemClock.elapsedRealtime();
        if (listener != null) {
            listener.onNetworkLocationChanged(mTempLocation);
        } else {

            for (int i = 0; i < this.listenerList.size(); ++i) {
                InnNetworkLocationListener lis = this.listenerList
                        .get(i);
                if (currTime - lis.lastTime >= lis.spanScan - 700) {
                    lis.onNetworkLocationChanged(mTempLocation);
                    lis.lastTime = currTime;
                }
            }
        }
    }

    /**
     * Ignored once inactive. Otherwise, on the Handler thread, it records the result as
     * lastLocation before filtering, then filters and delivers it.
     */
    void onSuccessLocation(final QHLocation mTempLocation, final int countTimes,
                           final InnNetworkLocationListener listener) {
        if (mActived == false) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (lastLocation == null) {
                        lastLocation = new QHLocation(mTempLocation);
                    } else {
                        lastLocation.set(mTempLocation);
                    }

                    try {
                        filter(mTempLocation);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (QHUtil.sDebug) {
                        StringBuilder buf = new StringBuilder();
                        buf.append("\r\n   ==>filter:").append(countTimes)
                                .append("[")
                                .append(String.format("%.5f", mTempLocation.getLatitude()))
                                .append(',')
                                .append(String.format("%.5f", mTempLocation.getLongitude()))
                                .append("]");
                        QHUtil.dump(LOG_TAG, buf.toString());
                    }
                    sendLocation(mTempLocation, listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private LocatingRunnable locatingRunnable;

    /**
     * Takes the head of the idle pool if one is available, otherwise allocates a new task bound to
     * this manager.
     */
    private LocatingRunnable makeNewLocationTask() {
        LocatingRunnable task = null;
        if (this.idleLocatingRunnableList.size() > 0) {
            task = this.idleLocatingRunnableList.remove(0);
        }
        if (null == task) {
            task = new LocatingRunnable(this);
        }
        return task;
    }

    /**
     * Reset and return happen on the Handler thread, the same thread that takes tasks from the
     * pool.
     */
    void onEndTask(final LocatingRunnable task) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    task.reset();
                    idleLocatingRunnableList.add(task);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private QHCellMonitor sCellMonitor;
    private QHWifiMonitor sWifiMonitor;
    OfflineLocationManager offlineLocation;

    @SuppressLint("NewApi")
    private void filter(QHLocation locationInfo) {

        if (usingFilter) {
            // The filter takes time in whole seconds. A null result leaves the raw coordinates in
            // place.
            int t = (int) (locationInfo.getTime() / 1000);
            double lat = locationInfo.getLatitude();
            double lng = locationInfo.getLongitude();
            // 过滤
            LocationFilter.DPPoint ft = mFilter.Filt(t, lat, lng);
            if (ft != null) {
                locationInfo.setLongitude(ft.lng);
                locationInfo.setLatitude(ft.lat);
            }
        }
        // 计算速度
        QHLocation locPrev = mListHistoryTrack.getTimeAgo(20 * 1000L);
        if (locPrev == null) {
            // 插入数据
            mListHistoryTrack.add(locationInfo);
        } else {
            float speed = 0.0f;
            if (locPrev != null) {
                long timeDelta = locationInfo.getElapsedRealtimeNanos()
                        - locPrev.getElapsedRealtimeNanos();
                // Turns the nanosecond difference into milliseconds, and speed is scaled to meters
                // per second, which is the unit lastSpeed is compared in. The division is float,
                // so a zero delta yields infinity or NaN rather than throwing.
                timeDelta = (long) (timeDelta * 1e-06F);
                float distanceDelta = locPrev.distanceTo(locationInfo);
                // 米/秒
                speed = (distanceDelta / timeDelta) * 1000f;
            }
            locationInfo.setSpeed(speed);
            // Also stored in lastSpeed, which gates reuse of the cached location in
            // doLocationRequest.
            lastSpeed = speed;
            // 插入数据
            mListHistoryTrack.add(locationInfo);
        }
    }

    /**
     * Keeps smoothing state across calls; it is consulted only while usingFilter is true.
     */
    private LocationFilter mFilter = new LocationFilter();

}
