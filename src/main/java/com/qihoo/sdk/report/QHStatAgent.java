/*
 * Collects usage statistics through static entry points and hands most of the work to two
 * background threads. handler runs events, page durations, errors, tags and user ids, while
 * timelyHandler runs resume and pause tasks, so each group runs in the order it was posted. Many
 * entry points call init first; init loads the report policy, prepares networking, trims the queue
 * and registers lifecycle callbacks once per process. Session state lives in static fields:
 * handleSessionResume sets lastReportTime, which onPause needs before it records a pause, and
 * lastPauseTime then decides whether the next resume reports a new session. Client data from
 * getClientDataJSONObject is filtered by the report policy, queued through ReportSender, and
 * NetworkService is started to send it.
 */
package com.qihoo.sdk.report;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.qihoo.sdk.report.a.ReportPolicy;
import com.qihoo.sdk.report.c.LocationInfo;
import com.qihoo.sdk.report.common.EventPayloadBuilder;
import com.qihoo.sdk.report.common.LifecycleRegistry;
import com.qihoo.sdk.report.common.PreferenceStore;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.ReportUtils;
import com.qihoo.sdk.report.common.SessionManager;
import com.qihoo.sdk.report.d.SocialEvent;
import com.qihoo.sdk.report.e.ReportSender;
import com.qihoo.sdk.report.network.NetworkService;
import com.qihoo.sdk.report.network.NetworkUtils;
import com.qihoo.sdk.report.network.SurvivalService;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计信息收集的入口类
 */
public class QHStatAgent
{
  public static final String TAG = "QHStatAgent";
  /**
   * Worker for events, page durations, errors, tags and user ids. It has no initializer, so the
   * value set by the constructor when the static instance is created stays.
   */
  static Handler handler;
  /**
   * Separate worker for resume and pause tasks, so they do not wait behind event work on handler.
   */
  private static Handler timelyHandler;
  /**
   * Set by setLocation as decimal strings. When both this and latitude are non-null,
   * getClientDataJSONObject uses them instead of looking the location up.
   */
  private static String longitude;
  private static String latitude;
  public static final String sdkVersion = "1.1.0";

  /**
   * Passed to ReportUtils.getLocation when no location has been set through setLocation.
   */
  private static boolean locationCacheEnabled = true;
  /**
   * Time of the last handleSessionResume. While it is 0, onPause only logs a warning and records
   * nothing.
   */
  static long lastReportTime = 0L;
  static long pauseTime = 0L;
  private static String sessionId = null;
  private static long pageStartTime = 0L;
  private static long pageEndTime = 0L;
  /**
   * Starts at 0. handleSessionResume compares it with the current time to decide whether a new
   * session is reported.
   */
  static long lastPauseTime = 0L;
  private static String currentPage = null;

  /**
   * Built during class initialization, so both worker threads exist before any static method posts
   * to them.
   */
  private static QHStatAgent instance = new QHStatAgent();

  /**
   * Forces a session report on the first resume in the process, whatever the interval.
   */
  static boolean firstLaunch = true;
  /**
   * Set to true by init and never cleared, so setup runs at most once per process.
   */
  static boolean initialized = false;

  /**
   * Loaded from preferences by init and changed by openActivityDurationTrack. When false,
   * recordActivityDuration still adds to the session total but posts no page duration.
   */
  static boolean activityDurationEnabled = true;

  static boolean reportInProgress = false;
  /**
   * Set when client data could not be sent because there was no network; setUploadFailed can
   * change it.
   */
  static boolean uploadFailed = false;
  
  private static boolean loggingEnabled = false;

  /**
   * Keeps survivalFeedback from registering its callback more than once.
   */
  private static boolean survivalFeedbackStarted = false;

  /**
   * Each handler is backed by its own started HandlerThread, so tasks on one handler run one at a
   * time in posting order.
   */
  private QHStatAgent()
  {
    HandlerThread handlerThread = new HandlerThread("QHStatAgent");
    handlerThread.start();
    HandlerThread timelyHandlerThread = new HandlerThread("QHStatAgent_Timely");
    timelyHandlerThread.start();
    handler = new Handler(handlerThread.getLooper());
    timelyHandler = new Handler(timelyHandlerThread.getLooper());
  }

  protected static void startSurvivalService(Context context)
  {
    context.startService(new Intent(context, SurvivalService.class));
  }

  /**
   * init is called on every save, but after the first call it only checks the flag. The payload is
   * queued under the id from SessionManager before any immediate upload is tried.
   */
  static void saveReport(Context context, String content)
  {
    init(context);
    JSONObject jsonObject = EventPayloadBuilder.build(content, context);
    ReportUtils.log(TAG, jsonObject.toString());
    ReportSender.queueEvent(context, SessionManager.getSessionId(context), jsonObject);
    // In debug mode the report is sent right away when possible
    if (isDebugMode(context) && ReportUtils.isNetworkConnected(context)) {
      NetworkUtils.uploadNow();
    }
  }

  static void recordActivityDuration(Context context, String activityName, long startTime, long endTime)
  {
    if (!initialized) {
      init(context);
    }
    // The duration is endTime minus startTime. It is added to the session total even when activity
    // duration tracking is off.
    SessionManager.addDuration(context, activityName, endTime - startTime);
    if (activityDurationEnabled) {
      postPageDuration(context, activityName, startTime, endTime, null);
    }
  }

  static void postPageDuration(Context context, String pageName, long startTime, long endTime, String referer)
  {
    // PageDurationTask takes endTime before startTime, so the arguments are passed in that order
    // here.
    PageDurationTask pageDurationTask = new PageDurationTask(context, pageName, endTime, startTime, referer);
    handler.post(pageDurationTask);
  }

  private static void postEvent(Context context, String eventId, String label, HashMap<String, String> params, int type, Long du) {
    // init runs on the caller thread before the task is posted, so the task runs after the policy
    // has been loaded.
    init(context);
    EventTask task = new EventTask(context, eventId, label, params, type, du);
    handler.post(task);
  }

  protected static void startNetworkService(Context context, boolean immediately)
  {
    Intent startServiceIntent = new Intent(context, NetworkService.class);
    // The "immediately" extra is added only when requested; otherwise the intent carries no
    // extras.
    if (immediately)
      startServiceIntent.putExtra("immediately", true);
    context.startService(startServiceIntent);
  }

  /**
   * If a put fails, the error is printed and the partly filled object is returned. A null label or
   * referer leaves that key out, because JSONObject.put removes a key when its value is null.
   */
  static JSONObject buildActivityJson(String activityName, long startTime, long endTime, long duration, String label, String referer)
  {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("start_millis", startTime);
      jsonObject.put("end_millis", endTime);
      jsonObject.put("duration", duration);
      jsonObject.put("activities", activityName);
      jsonObject.put("label", label);
      jsonObject.put("referer", referer);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonObject;
  }

  /**
   * A new session is reported on first launch, when time since the last pause reaches
   * ReportConfig.getSessionInterval, or when SessionManager forces it. A forced report is queued with 3 and starts
   * the network service immediately.
   */
  static void handleSessionResume(Context context)
  {
    init(context);
    // Before any pause, lastPauseTime is 0, so the interval is the full current time in
    // milliseconds. Paused at 10,000 ms and resumed at 40,000 ms gives 30,000 ms, which is
    // compared directly with getSessionInterval.
    long interval = System.currentTimeMillis() - lastPauseTime;
    Boolean forceReport = SessionManager.isFirstResumeOfDay(context);
    if (firstLaunch || interval >= ReportConfig.getSessionInterval(context) || forceReport) {
      firstLaunch = false;
      JSONObject clientData = getClientDataJSONObject(context, false);
      ReportUtils.log(TAG, clientData.toString());
      ReportSender.queueClientData(context, clientData, forceReport.booleanValue() ? 3 : 0);
      if (ReportUtils.isNetworkConnected(context)) {
        startNetworkService(context, forceReport.booleanValue());
      } else {
        ReportUtils.log("clientData", clientData.toString());
        uploadFailed = true;
      }
    }
    // Updated on every resume, even when no new session is reported, so a following onPause is
    // allowed to proceed.
    lastReportTime = System.currentTimeMillis();
  }

  static boolean checkBackgroundDataIsSend(Context context)
  {
    long lastSendDate = PreferenceStore.getLong(context, "survivalSendDate", Long.valueOf(0L));
    // Today's date encoded as a number, compared with the stored send date
    Date date = new Date(System.currentTimeMillis());
    int yearMonth = date.getYear() * 10000 + date.getMonth() * 100;
    long today = date.getDate() + yearMonth;
    ReportUtils.log(TAG, "checkBackgroundDataIsSend:" + today + "-" + lastSendDate);
    // getYear counts from 1900 and getMonth from 0, so the number is years since 1900 times 10000,
    // plus the month index times 100, plus the day. It grows day by day, and true means the stored
    // send date is today or later.
    return today <= lastSendDate;
  }

  static boolean checkBackgroundDataInterval(Context context)
  {
    long lastSendTime = PreferenceStore.getLong(context, "survivalSendTime", Long.valueOf(0L));
    long elapsed = System.currentTimeMillis() - lastSendTime;
    ReportUtils.log(TAG, "checkBackgroundDataInterval:" + elapsed / 1000L + "-" + ReportConfig.getSurvivalInterval(context));
    // Elapsed milliseconds are cut down to whole seconds before the comparison, so the survival
    // interval is in seconds. For example, 90,500 ms counts as 90.
    return elapsed / 1000L >= ReportConfig.getSurvivalInterval(context);
  }

  /**
   * When excludePolicy is true, every field is added whatever the policy says. Otherwise each
   * gated field is added only if its index is allowed by ReportConfig.getPolicy. An exception
   * inside the try is printed, and the fields added up to that point are returned.
   */
  public static JSONObject getClientDataJSONObject(Context context, boolean excludePolicy)
  {
    TelephonyManager tm = (TelephonyManager)context.getSystemService("phone");
    WifiManager wm = (WifiManager)context.getSystemService("wifi");
    WindowManager wManager = (WindowManager)context.getSystemService("window");
    DisplayMetrics dm = new DisplayMetrics();
    wManager.getDefaultDisplay().getMetrics(dm);

    JSONObject jsonObject = new JSONObject();
    try {
      ReportPolicy map = ReportConfig.getPolicy(context);
      String deviceId;
      // With no TelephonyManager or no device id, deviceId is empty and operator is null.
      if (tm == null)
        deviceId = "";
      else if (tm.getDeviceId() == null)
        deviceId = "";
      else {
        deviceId = tm.getDeviceId();
      }
      String operator = tm == null ? null : tm.getSimOperator();

      if ((map.isAllowed(0)) || (excludePolicy)) {
        jsonObject.put("mo", Build.MODEL);
      }
      jsonObject.put("vc", ReportUtils.getVersionCode(context));
      if ((map.isAllowed(7)) || (excludePolicy)) {
        jsonObject.put("ma", wm.getConnectionInfo().getMacAddress());
      }
      jsonObject.put("sv", "1.1.0");
      jsonObject.put("tt", NetworkUtils.getNetworkType(context));
      jsonObject.put("ti", ReportUtils.getTimeZone());
      jsonObject.put("os", "android");
      jsonObject.put("sc", new StringBuilder(String.valueOf(dm.widthPixels)).append("x").append(dm.heightPixels).toString());
      jsonObject.put("ov", ReportUtils.getOsVersion(context));
      if ((map.isAllowed(9)) || (excludePolicy)) {
        jsonObject.put("im", deviceId);
      }
      // The hashed id is always added, even when the raw id is left out by the policy.
      jsonObject.put("m1", ReportUtils.md5(deviceId));
      if ((map.isAllowed(13)) || (excludePolicy)) {
        jsonObject.put("cp", ReportUtils.getCpuAbi());
      }
      jsonObject.put("m2", ReportUtils.getDeviceMd5(context, deviceId));
      // This field is always 0 here.
      jsonObject.put("sn", 0);
      jsonObject.put("ls", PreferenceStore.getLong(context, "TotalSession", Long.valueOf(0L)));
      jsonObject.put("ts", PreferenceStore.getLong(context, "TodaySession", Long.valueOf(0L)));
      jsonObject.put("vn", ReportUtils.getVersionName(context));
      if ((map.isAllowed(3)) || (excludePolicy)) {
        jsonObject.put("bo", Build.BOARD);
      }
      jsonObject.put("ct", System.currentTimeMillis());
      if ((map.isAllowed(1)) || (excludePolicy)) {
        jsonObject.put("op", ReportUtils.getOperator(operator));
      }
      if ((map.isAllowed(2)) || (excludePolicy)) {
        jsonObject.put("co", Locale.getDefault().getCountry());
      }
      jsonObject.put("n", ReportUtils.getNetworkSubtype(context));
      jsonObject.put("ne", ReportUtils.getNetworkExtraInfo(context));
      if ((map.isAllowed(5)) || (excludePolicy)) {
        jsonObject.put("mf", Build.MANUFACTURER);
      }
      jsonObject.put("lv", ReportUtils.getVersionName(context));
      if ((map.isAllowed(4)) || (excludePolicy)) {
        jsonObject.put("br", Build.BRAND);
      }
      if ((map.isAllowed(10)) || (excludePolicy)) {
        jsonObject.put("la", Locale.getDefault().getLanguage());
      }
      jsonObject.put("ch", ReportUtils.getChannel(context));
      jsonObject.put("pa", context.getPackageName());
      jsonObject.put("k", ReportUtils.getAppKey(context));

      if ((map.isAllowed(8)) || (excludePolicy)) {
        jsonObject.put("tag", PreferenceStore.getString("QH_SDK_UserData", context, "tag"));
      }
      if ((map.isAllowed(6)) || (excludePolicy)) {
        jsonObject.put("u", PreferenceStore.getString("QH_SDK_UserData", context, "uid"));
      }
      // Latitude is gated by index 15 and longitude by index 14, and either one lets this block
      // run.
      if ((map.isAllowed(14)) || (map.isAllowed(15)) || (excludePolicy))
      {
        // A location set through setLocation is used ahead of a lookup, but only when both values
        // are set.
        if ((longitude != null) && (latitude != null))
        {
          if ((map.isAllowed(15)) || (excludePolicy)) {
            jsonObject.put("lt", latitude);
          }
          if ((map.isAllowed(14)) || (excludePolicy))
            jsonObject.put("lo", longitude);
        }
        else
        {
          LocationInfo locationInfo = ReportUtils.getLocation(context, locationCacheEnabled);
          if ((map.isAllowed(15)) || (excludePolicy)) {
            jsonObject.put("lt", locationInfo.latitude);
          }
          if ((map.isAllowed(14)) || (excludePolicy))
            jsonObject.put("lo", locationInfo.longitude);
        }
      }
    }
    catch (JSONException e1)
    {
      e1.printStackTrace();
    } catch (Exception e2) {
      e2.printStackTrace();
    }

    return jsonObject;
  }

  public static QHStatAgent getQHStatAgent()
  {
    return instance;
  }

  /**
   * synchronized so that concurrent first calls run setup only once. initialized is set before the
   * steps run, so if one step throws, the remaining steps are skipped and later calls do not retry
   * them.
   */
  public static synchronized void init(Context context)
  {
    if (!initialized) {
      initialized = true;
      try {
        ReportConfig.loadPolicy(context);
        NetworkUtils.init(context);

        ReportSender.trimQueue(context);
        activityDurationEnabled = PreferenceStore.getBoolean("QH_SDK_UserData", context, "activityDurationTrack", Boolean.valueOf(true));
        LifecycleRegistry.register(context.getApplicationContext(), new SessionCallback(context));
      } catch (Exception e) {
        if (QHStatAgent.isLoggingEnabled()) {
          e.printStackTrace();
        }
      }
    }
  }

  public static boolean isBetaVersion(Context context)
  {
    // The flag is stored as a long, and only the value 1 counts as on.
    return PreferenceStore.getLong(context, "betaVersion", Long.valueOf(0L)).longValue() == 1L;
  }

  public static boolean isDebugMode(Context context)
  {
    return PreferenceStore.getLong(context, "debugMode", Long.valueOf(0L)).longValue() == 1L;
  }

  public static boolean isLoggingEnabled() {
    return loggingEnabled;
  }

  /**
   * Each argument becomes a string parameter of the "__DC_DOWN__" event, which is sent with the
   * default type 1.
   */
  public static void onDownEvent(Context context, String si, long type, String fm, String pos, String at, String rid, String label)
  {
    HashMap params = new HashMap();
    params.put("si", si);
    params.put("type", String.valueOf(type));
    params.put("fm", fm);
    params.put("pos", pos);
    params.put("at", at);
    params.put("rid", rid);
    params.put("label", label);
    onEvent(context, "__DC_DOWN__", params);
  }

  public static void onError(Context context)
  {
    init(context);

    // The Thread is only used as a Runnable: it is posted to handler, not started, so
    // CrashReporter runs on the handler's thread.
    Thread task = new Thread(new CrashReporter(context));
    handler.post(task);
  }

  public static void onError(Context context, String exceptionStackTrace)
  {
    // Unlike onError(Context), this overload posts the task without calling init first.
    ErrorTask errorTask = new ErrorTask(context, exceptionStackTrace);
    handler.post(errorTask);
  }

  public static void onEvent(Context context, String eventId)
  {
    // Overloads that take no type use 1.
    postEvent(context, eventId, null, null, 1, null);
  }

  public static void onEvent(Context context, String eventId, int type)
  {
    postEvent(context, eventId, null, null, type, null);
  }

  public static void onEvent(Context context, String eventId, String label, int type)
  {
    postEvent(context, eventId, label, null, type, null);
  }

  public static void onEvent(Context context, String eventId, String label, int type, Long du)
  {
    postEvent(context, eventId, label, null, type, du);
  }

  public static void onEvent(Context context, String eventId, HashMap<String, String> params)
  {
    postEvent(context, eventId, null, params, 1, null);
  }

  public static void onEvent(Context context, String eventId, HashMap<String, String> params, int type)
  {
    postEvent(context, eventId, null, params, type, null);
  }

  public static void onEvent(Context context, String eventId, HashMap<String, String> params, int type, Long du)
  {
    postEvent(context, eventId, null, params, type, du);
  }

  public static void onPageEnd(Context context, String pageName)
  {
    onPageEnd(context, pageName, null);
  }

  public static void onPageEnd(Context context, String pageName, String referer)
  {
    // If the given page differs, ignoring case, from the one passed to onPageStart, a duration is
    // posted for both pages with the same start and end times; otherwise only one duration is
    // posted. If onPageStart never ran, the start time is 0 and the other page name is null.
    // pageName must not be null.
    pageEndTime = System.currentTimeMillis();

    String startId = currentPage;
    long startTime = pageStartTime;
    long endTime = pageEndTime;
    ReportUtils.log("Page", new StringBuilder("End:").append(pageName).append(",").append(endTime).append(",startId=").append(startId).toString());
    if (!pageName.equalsIgnoreCase(startId)) {
      postPageDuration(context, startId, startTime, endTime, referer);
    }
    postPageDuration(context, pageName, startTime, endTime, referer);
  }

  public static void onPageStart(Context context, String pageName) {
    if (!initialized) {
      init(context);
    }
    pageStartTime = System.currentTimeMillis();
    currentPage = pageName;
    ReportUtils.log("Page", new StringBuilder("Start:").append(pageName).append(",").append(pageStartTime).toString());
  }

  public static void onPause(Context context)
  {
    // lastReportTime is set only by handleSessionResume, so a pause that comes before any resume
    // handling is logged and dropped.
    if (lastReportTime <= 0L)
    {
      Log.w(TAG, "start is 0");
    }
    else {
      // The session id is read on the caller thread, before a later onResume can replace it.
      String currentSessionId = sessionId;
      pauseTime = System.currentTimeMillis();
      lastPauseTime = pauseTime;
      SessionManager.savePauseTime(context);
      PauseTask task = new PauseTask(context, currentSessionId);

      // Posted on timelyHandler, the same thread as ResumeTask, so pause work runs after any
      // resume posted earlier.
      timelyHandler.post(task);
    }
  }

  public static void onPushEvent(Context context, String id, long type)
  {
    onPushEvent(context, id, type, null);
  }

  public static void onPushEvent(Context context, String si, long type, String label)
  {
    try
    {
      // Any exception while building or posting the task is swallowed and printed only when
      // logging is enabled.
      HashMap params = new HashMap<String, String>();
      params.put("id", si);
      params.put("type", String.valueOf(type));
      params.put("label", label);

      PushEventTask pushEventTask = new PushEventTask(context, params, type);
      handler.post(pushEventTask);
    } catch (Exception e) {
      if (isLoggingEnabled()) {
        e.printStackTrace();
      }
    }
  }

  public static void onResume(Context context)
  {
    try
    {
      // The session id is fetched on the caller thread, so a following onPause can pass it to its
      // task.
      sessionId = ReportUtils.getSessionId(context);
      ReportUtils.log("Session", new StringBuilder("onResume------->").append(sessionId).toString());
    } catch (Exception e) {
      if (isLoggingEnabled()) {
        e.printStackTrace();
      }
    }
    // Unlike most event entry points, onResume does not call init directly.
    ResumeTask resumeTask = new ResumeTask(context);
    timelyHandler.post(resumeTask);
  }

  public static void onSocialEvent(Context context, SocialEvent socialEvent) {
    if (!initialized) {
      init(context);
    }
    SocialEventTask socialEventTask = new SocialEventTask(context, socialEvent);

    handler.post(socialEventTask);
  }

  public static void onStatusEvent(Context context, String eventId, int type)
  {
    postEvent(context, eventId, null, null, type, null);
  }

  public static void onStatusEvent(Context context, String eventId, String label, int type)
  {
    postEvent(context, eventId, label, null, type, null);
  }

  public static void openActivityDurationTrack(Context context, boolean isTrackEnabled)
  {
    init(context);
    // The flag changes at once on the caller thread, and the posted task receives the same value.
    activityDurationEnabled = isTrackEnabled;

    DurationTrackTask durationTask = new DurationTrackTask(context, isTrackEnabled);

    handler.post(durationTask);
  }

  public static void setBetaVersion(Context context, boolean isBetaVersion)
  {
    // Stored as 1 or 0 to match the check in isBetaVersion.
    PreferenceStore.put(context, "betaVersion", Long.valueOf(isBetaVersion ? 1L : 0L));
  }

  public static void setDebugMode(Context context, boolean isDebugModel)
  {
    // Stored as 1 or 0 to match the check in isDebugMode, which saveReport uses to upload right
    // away.
    PreferenceStore.put(context, "debugMode", Long.valueOf(isDebugModel ? 1L : 0L));
  }

  public static void setDefaultReportPolicy(Context context, int mode)
  {
    init(context);

    ReportUtils.log("reportType", new StringBuilder().append(mode).toString());
    // Only modes 0 and 1 are accepted, and other values are ignored. The network service starts
    // when moving from 0 to 1 and stops when moving from 1 to 0, compared against ReportUtils.getReportPolicy.
    if ((mode == 0) || (mode == 1))
    {
      if ((mode == 1) && (ReportUtils.getReportPolicy(context) == 0))
      {
        startNetworkService(context, false);
      }
      else if ((mode == 0) && (ReportUtils.getReportPolicy(context) == 1))
      {
        Intent intent = new Intent(context, NetworkService.class);
        context.stopService(intent);
      }

      PreferenceStore.put("QH_SDK_ReportPolicy", context, "local_report_policy", Long.valueOf(mode));
    }
  }

  public static void setLocation(double longitude2, double latitude2)
  {
    // Kept only in memory as strings, and used by getClientDataJSONObject ahead of a location
    // lookup.
    longitude = String.valueOf(longitude2);
    latitude = String.valueOf(latitude2);
  }

  public static void setLoggingEnabled(boolean loggingEnabled) {
    QHStatAgent.loggingEnabled = loggingEnabled;
  }

  public static void setReportTimeInterval(Context context, long launchImmediatelyInterval, long immediatelyInterval, long weekInterval, long monthInterval)
  {
    // Each value is handed to ReportConfig unchanged.
    ReportConfig.setLaunchImmediatelyInterval(context, launchImmediatelyInterval);
    ReportConfig.setImmediatelyInterval(context, immediatelyInterval);
    ReportConfig.setWeekInterval(context, weekInterval);
    ReportConfig.setMonthInterval(context, monthInterval);
  }

  public static void setSurvivalTimeInterval(Context context, long interval)
    throws Exception
  {
    // The interval is checked before it is saved, so a value of zero or less is never stored.
    if (interval <= 0L)
      throw new Exception("间隔必须大于0");
    // The value is compared in seconds by checkBackgroundDataInterval.
    ReportConfig.setSurvivalInterval(context, interval);
  }

  public static void setTags(Context context, String tag)
  {
    TagsTask tagsTask = new TagsTask(context, tag);
    // Posted to handler, so the tag is applied after events that were already queued.
    handler.post(tagsTask);
  }

  public static void setUploadFailed(boolean tag)
  {
    uploadFailed = tag;
  }

  public static void setUserId(Context context, String uid)
  {
    UserIdTask userIdTask = new UserIdTask(context, uid);
    // Posted to handler, so the user id is applied after events that were already queued.
    handler.post(userIdTask);
  }

  public static void survivalFeedback(Context context)
  {
    // Registers the callback on the application context once per process, as guarded by
    // survivalFeedbackStarted.
    if (!survivalFeedbackStarted) {
      LifecycleRegistry.register(context.getApplicationContext(), new SurvivalFeedbackTask(context));
      survivalFeedbackStarted = true;
    }
  }
}
