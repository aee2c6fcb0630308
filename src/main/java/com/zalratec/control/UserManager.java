/*
 * Holds the signed-in user's state in a PersonalInfo and keeps it in step with the server. Member
 * data comes from fetchMemberInfo, either synchronously through syncMemberInfo or on an AsyncTask
 * through refreshMemberInfo, and a successful reply is merged into PersonalInfo by
 * applyMemberInfo. updateSex sends a single change and reports back through a MemberCallback.
 * Notification counters, view timestamps and the indicator flag live in shared preferences behind
 * one shared editor, whose writes stay pending until commitPrefs. checkNotifications polls the
 * server for new counts and commits them itself.
 */
package com.zalratec.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zalratec.ReaderApplication;
import com.zalratec.activity.MainActivity;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.StringUtils;
import com.utils.TaskUtils;
import com.utils.TimeUtils;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

import proto.MemberResult;

/**
 * 用户管理
 *
 */
public class UserManager {

    private static final String LOG_TAG = UserManager.class.getSimpleName();

    private static UserManager instance = null;

    /**
     * Cached across calls; it is recomputed only while null or empty.
     */
    private static String deviceKey = null;

    private com.qihoo360.accounts.service.request.config.AccountConfig accountClient = null;
    /**
     * The refresh currently running, if any. Every refreshMemberInfo call while it runs joins it,
     * and deliverResult clears it when finished.
     */
    private MemberInfoTask pendingTask = null;
    private PersonalInfo personalInfo = null;
    /**
     * Created once and shared by all setters, so their puts accumulate and reach storage only when
     * commitPrefs or the notification handler commits.
     */
    private SharedPreferences.Editor editor = null;
    private SharedPreferences prefs = null;

    private UserManager() {
        personalInfo = new PersonalInfo();

        prefs = ConfigManager.getPrefs();
        editor = prefs.edit();
    }

    /**
     * 返回单例
     *
     * @return
     */
    public synchronized static UserManager getInstance() {
        if (null == instance) {
            instance = new UserManager();
        }
        return instance;
    }

    /**
     * 个人信息
     *
     * @return
     */
    public PersonalInfo getPersonalInfo() {
        return personalInfo;
    }

    /**
     * Created on first use and then reused for every later call.
     */
    public com.qihoo360.accounts.service.request.config.AccountConfig getAccountClient() {
        if (null == accountClient) {
            accountClient = new com.qihoo360.accounts.service.request.config.AccountConfig(
                    "YOUR_ACCOUNT_SOURCE",
                    "YOUR_SIGN_KEY",
                    "YOUR_CRYPT_KEY");
        }
        return accountClient;
    }

    /**
     * 刷新会员信息
     */
    public void refreshMemberInfo(MemberCallback callback) {
        // A refresh already in flight gets this callback added instead of starting a second
        // request, so several callers share one network round trip.
        if (null != pendingTask) {
            pendingTask.addListener(callback);
        } else {
            pendingTask = new MemberInfoTask();
            pendingTask.addListener(callback);
            TaskUtils.executeTask(pendingTask);
        }
    }

    public static enum ResultCode {
        SUCC(0),
        NET_ERR(1),
        OUTOFDATE(2),
        SERVER_ERR(3);

        /**
         * Holds the same number as the constant's ordinal: SUCC 0 through SERVER_ERR 3.
         */
        int code = 0;

        ResultCode(int code) {
            this.code = code;
        }
    }

    /**
     * 同步会员信息
     * @return
     */
    public ResultCode syncMemberInfo() {
        // Does the network calls on the calling thread, so it must not run on the main thread.
        // Unlike MemberInfoTask, rescode 1 here also logs the user out before returning OUTOFDATE.
        final MemberResult.Member result = fetchMemberInfo();
        if (null == result) {
            return ResultCode.NET_ERR;
        } else if (result.getRescode() == 1) {
            personalInfo.logout();
            return ResultCode.OUTOFDATE;
        } else if (result.getRescode() != 0) {
            return ResultCode.SERVER_ERR;
        } else {
            applyMemberInfo(result);
            return ResultCode.SUCC;
        }
    }

    /**
     * 设置性别
     *
     * @param sex 性别
     */
    public AsyncTask updateSex(final int sex, final MemberCallback callback) {
        AsyncTask task = null;
        // When not logged in, the callback gets OUTOFDATE at once on the calling thread, no
        // request is made and the method returns null.
        if (!personalInfo.isLogin()) {
            callback.onFailure(ResultCode.OUTOFDATE);
        } else {
            task = new AsyncTask() {

                @Override
                protected Object doInBackground(Object[] params) {
                    return loadMemberInfo(params);
                }

                @Override
                protected void onPostExecute(Object o) {
                    deliverResult((MemberResult.Member) o);
                }

                protected MemberResult.Member loadMemberInfo(Object... params) {
                    MemberResult.Member result = null;
                    // The new value goes into the request URL together with the encoded session
                    // pair from PersonalInfo.
                    String url = UrlConfigManager.getInstance().formatEncodedUrl("MODIFY_SEX_URL",
                            personalInfo.getEQ(), personalInfo.getET(), sex);
                    try {
                        byte[] data = HttpUtils.getBytes(url);
                        // An empty body leaves result null, which deliverResult reports as
                        // NET_ERR; a parse exception is logged and ends the same way.
                        if (data.length == 0) {
                            Logger.debug(LOG_TAG, "get user info fail.");
                        } else {
                            result = MemberResult.Member.parseFrom(data);
                        }
                    } catch (Exception e) {
                        Logger.error(LOG_TAG, e);
                    }
                    return result;
                }

                // Runs on the main thread after the request. The local sex value changes only when
                // the server answers with rescode 0, so a failed call leaves PersonalInfo
                // untouched.
                protected void deliverResult (MemberResult.Member result) {
                    if (null == result) {
                        callback.onFailure(ResultCode.NET_ERR);
                    } else if (result.getRescode() == 1) {
                        callback.onFailure(ResultCode.OUTOFDATE);
                    } else if (result.getRescode() != 0) {
                        callback.onFailure(ResultCode.SERVER_ERR);
                    } else {
                        personalInfo.setSex(sex);
                        callback.onSuccess();
                    }
                }
            };
            TaskUtils.executeTask(task);
        }

        return task;
    }

    private void applyMemberInfo (MemberResult.Member result) {
        /* 保存新的secret key */
        String Q = result.getQ();
        String T = result.getT();
        // The stored session pair is replaced only when both new values are non-empty; a reply
        // with one missing keeps the old pair.
        if (!StringUtils.isEmpty(Q) && !StringUtils.isEmpty(T)) {
            personalInfo.setQ(Q);
            personalInfo.setT(T);
        }

        /* 保存用户等级信息 */
        int serverExp = result.getExp();
        int localExp = personalInfo.getExperience();

        Logger.debug(LOG_TAG, "server modify:" + result.getLastModifyTime() + " local modify:" + personalInfo.getLastModifyExpTime());
        Logger.debug(LOG_TAG, "local exp:" + localExp + " server exp:" + serverExp);
        // A local value of 0 always takes the server data. Otherwise the server wins if its modify
        // time is not earlier than the local one, or if it has more experience. For example, local
        // 120 at time 1000 against server 100 at 900 keeps the local value, while server 150 at
        // 900 replaces it.
        if (localExp == 0) {
            /* 本地无经验值，直接使用服务器数据 */
            personalInfo.setExperience(serverExp);
            personalInfo.setLastModifyTime(result.getLastModifyTime());
            TaskManager.getInstance().restoreTasks(result.getTaskInfo());
        } else if (personalInfo.getLastModifyExpTime() <= result.getLastModifyTime()
                || localExp < serverExp) {
            /* 服务器修改时间不早于本地，或服务器经验值更高，则以服务器为准 */
            Logger.debug(LOG_TAG, "set exp:" + serverExp);
            personalInfo.setExperience(serverExp);
            personalInfo.setLastModifyTime(result.getLastModifyTime());
            TaskManager.getInstance().restoreTasks(result.getTaskInfo());
        }
        /* 服务器经验值以服务器设置为准 */
        personalInfo.setServerExperience(result.getExp());
        int sex = result.getSex();
        personalInfo.setSex(sex);
        personalInfo.setAvavarBorder(result.getAvatarBorderUrl());
        personalInfo.setLogin(true);
    }

    /**
     * 获取并保存会员信息
     */
    private MemberResult.Member fetchMemberInfo() {
        // Stays null, which callers treat as a network error, when the session pair is missing,
        // the body is empty, the profile query returns nothing or the first request throws.
        MemberResult.Member result = null;
        String Q = personalInfo.getQ();
        String T = personalInfo.getT();

        if (!StringUtils.isEmpty(Q) && !StringUtils.isEmpty(T)) {
            int lastModifyExpTime = personalInfo.getLastModifyExpTime();
            // A modify time in the future is clamped to now before it is sent.
            if (lastModifyExpTime > TimeUtils.currentSeconds()) {
                lastModifyExpTime = TimeUtils.currentSeconds();
            }
            String taskListJson = "";
            // The task list is sent only when logged in; if serializing it throws, an empty string
            // is sent instead.
            if (personalInfo.isLogin()) {
                try {
                    taskListJson = TaskManager.getInstance().toString();
                } catch (Exception e) {
                    // ignore this exception
                }
            }

            try {
                byte[] data = HttpUtils.getBytes(UrlConfigManager.getInstance().formatEncodedUrl("USER_INFO_URL",
                        personalInfo.getEQ(), personalInfo.getET(), personalInfo.getExperience(), personalInfo.getSexInt(), lastModifyExpTime, taskListJson));
                if (data.length == 0) {
                    Logger.debug(LOG_TAG, "get user info fail.");
                } else {
                    result = MemberResult.Member.parseFrom(data);
                    // A second request fetches the profile. An empty reply discards the member
                    // result, so the whole refresh counts as failed.
                    String us =  HttpUtils.getQuietly(UrlConfigManager.getInstance().formatEncodedUrl(UrlConfigManager.US_QUERY_URL,
                            personalInfo.getEQ(), personalInfo.getET()));
                    Logger.info(LOG_TAG, "us length:" + (null == us ? 0 : us.length()));
                    if (!TextUtils.isEmpty(us)) {
                        // A missing key here throws a JSONException that is caught below. The
                        // member result already parsed is still returned, with some profile fields
                        // possibly updated.
                        JSONObject json = new JSONObject(us).getJSONObject("data");
                        personalInfo.setU(json.getString("eq"));
                        personalInfo.setS(json.getString("et"));
                        personalInfo.setHeadImg(json.getString("avatar"));
                        personalInfo.setNickName(json.getString("nickname"));

                    } else {
                        result = null;
                    }

                }
            } catch (Exception e) {
                Logger.error(LOG_TAG, e);
            }
        }
        return result;
    }

    /**
     * 获取DeviceKey
     *
     * @return
     */
    public static String getDeviceKey() {
        if (null == deviceKey || deviceKey.length() == 0) {
            // Hashes the device id, the Android id and the serial number joined together. Parts
            // that cannot be read come back as empty strings from their helpers, so the key is
            // still produced from whatever parts remain.
            deviceKey = TaskUtils.hashString(getDeviceId2()
                    + Settings.System.getString(ReaderApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID)
                    + getSystemSerialNo());
        }
        return deviceKey;
    }

    public String getUserKey() {
        if (personalInfo.isLogin()) {
            // A logged-in user with id 42 gets "qid42"; anyone else gets the device key.
            return "qid" + personalInfo.getId();
        } else {
            return getDeviceKey();
        }
    }

    /**
     * 获取DeviceId2
     *
     * @return
     */
    public static String getDeviceId2() {
        String deviceId2 = "";
        try {
            Context context = ReaderApplication.getAppContext();
            TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, for example a missing permission, is printed and leaves the empty
            // string; a null id is also turned into "".
            deviceId2 = phone.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == deviceId2) {
            deviceId2 = "";
        }
        return deviceId2;
    }

    /**
     * 获取系统serial_id
     *
     * @return
     */
    private static String getSystemSerialNo() {
        String serialNo;
        try {
            // Reads the system property through reflection because the class is not public API;
            // the empty-string argument is the default passed to get. Any failure yields "".
            Class<?> c = Class.forName("android.os.SystemProperties");
            if (c != null) {
                Method get = c.getMethod("get", new Class<?>[]{String.class, String.class});
                if (get != null) {
                    serialNo = (String) get.invoke(c, new Object[]{"ro.serialno", ""});
                } else {
                    serialNo = null;
                }
            } else {
                serialNo = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            serialNo = null;
        }
        return null == serialNo ? "" : serialNo;
    }

    public int getPostNewNum() {
        return prefs.getInt("post-new-num", 0);
    }

    /**
     * 设置我的面板-中的消息提示的消息数
     * @param postNum
     * @param lastViewPostTime
     */
    public void setPostNotice(int postNum, int lastViewPostTime) {
        // Both values go only to the shared editor; they are not stored until commitPrefs.
        editor.putInt("post-new-num", postNum);
        editor.putInt("last-view-post-timestamp", lastViewPostTime);
    }

    /**
     * 获得最近一次查看我的消息的时间
     * @return
     */
    public int getLastViewPostTime() {
        return prefs.getInt("last-view-post-timestamp", 0);
    }

    public int getCollectNewNum() {
        return prefs.getInt("collect-new-num", 0);
    }

    /**
     * 设置我的面板-中的收藏提示的数量
     * @param collectNum
     * @param lastViewCollectTime
     */
    public void setCollectNotice(int collectNum, int lastViewCollectTime) {
        editor.putInt("collect-new-num", collectNum);
        editor.putInt("last-view-collect-timestamp", lastViewCollectTime);
    }

    public int getLastViewCollectTime () {
        return prefs.getInt("last-view-collect-timestamp", 0);
    }

    public int getCurrentTime () {
        // Seconds, the same unit as the stored view timestamps.
        return TimeUtils.currentSeconds();
    }

    public int getPostMsgNum () {
        return prefs.getInt("post-msg-num", 0);
    }

    public void setMsgNotice(int postMsgNum, int lastViewMsgTime) {
        editor.putInt("post-msg-num", postMsgNum);
        editor.putInt("last-view-msg-timestamp", lastViewMsgTime);
    }

    public int getLastViewMsgTime() {
        return prefs.getInt("last-view-msg-timestamp", 0);
    }

    public boolean isNeedIndicator () {
        return prefs.getBoolean("need-indicator-on-mainpage", false);
    }

    public void setNeedIndicator(boolean needIndicator) {
        editor.putBoolean("need-indicator-on-mainpage", needIndicator);
    }

    /**
     * 提交SharedPreferences
     */
    public void commitPrefs () {
        // Writes every pending put from all setters at once and synchronously.
        editor.commit();
    }

    /**
     * 30s内已更新过通知数量时，此次不再请求
     */
    public void checkNotifications () {
        if (null != prefs && null != editor) {
            // Only logged-in users are polled. All three reads use the same key, so the request is
            // made only while collect-new-num is 0.
            if (personalInfo.isLogin()) {
                int collectNewNum = getCollectNewNum();
                int collectNewNum2 = getCollectNewNum();
                int collectNewNum3 = getCollectNewNum();
                int lastUpdatePersonalNotifyTime = prefs.getInt("personal-msg-last-update-timestamp", 0);
                if (collectNewNum == 0 || collectNewNum2 == 0 || collectNewNum3 == 0) {
                    // Throttled to one poll per 30 seconds: if the last successful update was at
                    // 1000 and it is now 1020, nothing is sent.
                    if (TimeUtils.currentSeconds() - lastUpdatePersonalNotifyTime < 30) {
                        return;
                    }

                    int lastViewCollectTime = getLastViewCollectTime();
                    int lastViewPostTime = getLastViewPostTime();
                    int lastViewMsgTime = getLastViewMsgTime();
                    final String url = UrlConfigManager.getInstance().formatUrl("COMMUNITY_NOTIFY_URL",
                            new Object[]{lastViewPostTime,
                            lastViewMsgTime,
                            personalInfo.getEQ(), personalInfo.getET()});

                    // The request runs on a background thread, and the reply is applied on
                    // MessageThread, so counters and the editor are changed on that thread.
                    TaskUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String result = HttpUtils.get(url);
                                if (!StringUtils.isEmpty(result)) {
                                    JSONObject json = new JSONObject(result);
                                    int errno = json.optInt("errno", -1);
                                    if (errno == 0) {
                                        final JSONObject data = json.optJSONObject("data");
                                        if (null != data) {
                                            MessageThread.getInstance().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    int time = data.optInt("time", 0);
                                                    int pendingSync = 0;
                                                    int collect = data.optInt("favorite", 0);
                                                    // Each count is stored only when it is non-zero and
                                                    // the server time is later than the matching
                                                    // last-view time. It raises the indicator only when
                                                    // it grows: a stored favorite count of 2, a server
                                                    // count of 5 and time 2000 after a last view at 1500
                                                    // store 5 and set pendingSync.
                                                    if (collect != 0 && time > getLastViewCollectTime()) {
                                                        if (collect > getCollectNewNum()) {
                                                            pendingSync = 1;
                                                        }
                                                        editor.putInt("collect-new-num", collect);
                                                    }
                                                    int post = data.optInt("mypost", 0);
                                                    if (post != 0 && time > getLastViewPostTime()){
                                                        if (post > getPostNewNum()) {
                                                            pendingSync = 1;
                                                        }
                                                        editor.putInt("post-new-num", post);
                                                    }
                                                    int msg = data.optInt("message", 0);
                                                    if (msg != 0 && time > getLastViewMsgTime()) {
                                                        if (msg > getPostMsgNum()) {
                                                            pendingSync = 1;
                                                        }
                                                        editor.putInt("post-msg-num", msg);
                                                    }

                                                    if (pendingSync != 0) {
                                                        setNeedIndicator(true);
                                                        MainActivity.initLoadingView();
                                                    }
                                                    // The throttle timestamp is written only after a
                                                    // reply with errno 0 and a data object, so failed
                                                    // polls do not block the next one.
                                                    editor.putInt("personal-msg-last-update-timestamp", TimeUtils.currentSeconds());
                                                    commitPrefs ();
                                                }
                                            });
                                        }

                                    }
                                }
                            } catch (Exception e) {
                                Logger.error(LOG_TAG, e);
                            }
                        }
                    });
                }
            }
        }

    }

    /**
     * Raw AsyncTask. loadMemberInfo runs off the main thread, and deliverResult runs on the main
     * thread, where it merges the result and notifies every joined callback.
     */
    class MemberInfoTask extends AsyncTask {
        ArrayList<MemberCallback> listeners = new ArrayList<MemberCallback>();

        @Override
        protected Object doInBackground(Object[] params) {
            return loadMemberInfo(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            deliverResult((MemberResult.Member) o);
        }

        protected MemberResult.Member loadMemberInfo(Object... params) {
            return fetchMemberInfo();
        }

        protected void deliverResult (MemberResult.Member result) {
            if (null == result) {
                notifyFailure(ResultCode.NET_ERR);
            } else if (result.getRescode() == 1) {
                notifyFailure(ResultCode.OUTOFDATE);
            } else if (result.getRescode() != 0) {
                notifyFailure(ResultCode.SERVER_ERR);
                Logger.info("UCManager", "getMemberInfo failed. rescode:" + result.getRescode());
            } else {
                applyMemberInfo(result);

                notifySuccess();
            }
            // Cleared after all listeners are notified, so the next refreshMemberInfo starts a new
            // request instead of joining a finished one.
            pendingTask = null;
        }

        private void notifyFailure(ResultCode code) {
            for (MemberCallback listener : listeners) {
                listener.onFailure(code);
            }
        }

        private void notifySuccess() {
            for (MemberCallback listener : listeners) {
                listener.onSuccess();
            }
        }

        public void addListener(MemberCallback listener) {
            // Nulls are dropped, but the same callback added twice is notified twice.
            if (null != listener) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Receives the outcome of a member refresh or a sex change; AsyncTask-based callers get it on
     * the main thread, and updateSex can also call onFailure directly on the caller's thread.
     */
    public static interface MemberCallback {
        void onSuccess();
        void onFailure(ResultCode code);
    }
}
