package com.zalratec.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.zalratec.ReaderApplication;
import com.zalratec.activity.MainActivity;
import com.zalratec.modal.PersonalInfo;
import com.zalratec.util.HttpUtils;
import com.zalratec.util.StringUtils;
import com.utils.Date;
import com.utils.Utils;
import com.utils.config.UrlConfigManager;
import com.utils.log.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONObject;

import proto.MemberResult;

/**
 * Singleton holding the signed-in PersonalInfo and keeping it in step with the server. It also
 * caches community notification counts in the read SharedPreferences. Writes through mEditor are
 * only staged until commit() runs.
 */
public class UCManager {

    private static final String LOG_TAG = UCManager.class.getSimpleName();

    // 个人信息及消息提醒SP
    private static final String CONFIG_KEY_NEED_INDICATOR = "need-indicator-on-mainpage";
    private static final String CONFIG_KEY_LAST_UPDATE_TIMESTAMP = "personal-msg-last-update-timestamp";
    private static final String CONFIG_KEY_LAST_VIEW_POST_TIMESTAMP = "last-view-post-timestamp";
    private static final String CONFIG_KEY_LAST_VIEW_COLLECT_TIMESTAMP = "last-view-collect-timestamp";
    private static final String CONFIG_KEY_LAST_VIEW_MSG_TIMESTAMP = "last-view-msg-timestamp";
    private static final String CONFIG_KEY_POST_NEW_NUM = "post-new-num";
    private static final String CONFIG_KEY_COLLECT_NEW_NUM = "collect-new-num";
    private static final String CONFIG_KEY_MSG_NEW_NUM = "post-msg-num";
    private static UCManager sInstance = null;
    private static String sUid = null;

    private SharedPreferences.Editor mEditor = null;
    private SharedPreferences mSp = null;
    private AccountConfig mAuthKey = null;
    private MyAsyncTask mTask = null;
    private PersonalInfo mPersonalInfo = null;

    public static interface PersonalInfoUpdateCallback {
        public void onFail(ResultCode code);

        public void onSuccess();
    }

    private UCManager() {
        mPersonalInfo = new PersonalInfo();
        mSp = ConfigManager.getPrefs();
        mEditor = mSp.edit();
    }

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public synchronized static UCManager getInstance() {
        if (sInstance == null) {
            sInstance = new UCManager();
        }
        return sInstance;
    }

    public PersonalInfo getPersonalInfo() {
        return mPersonalInfo;
    }

    // 获取360账号请求签名
    public AccountConfig getAuthKey() {
        if (mAuthKey == null) {
            mAuthKey = new AccountConfig("YOUR_APP_ID", "YOUR_SIGN_KEY", "YOUR_CRYPT_KEY");
        }
        return mAuthKey;
    }

    public enum ResultCode {
        SUCC(0), NET_ERR(1), OUTOFDATE(2), SERVER_ERR(3);
        int value;

        /**
         * 0, 1, 2 and 3 are mapped. Every other value comes back as NET_ERR.
         */
        public static ResultCode valueOf(int value) {
            ResultCode result = NET_ERR;
            switch (value) {
                case 0:
                    result = SUCC;
                    break;
                case 1:
                    result = NET_ERR;
                    break;
                case 2:
                    result = OUTOFDATE;
                    break;
                case 3:
                    result = SERVER_ERR;
                    break;
            }
            return result;
        }

        ResultCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    // 从服务器获取个人信息并更新本地数据
    // 如果已经发起请求，则将callback加到对应的task中进行回调
    public void asyncUpdatePersonalInfo(PersonalInfoUpdateCallback callback) {
        // A non-null mTask means a refresh is already running. The callback joins it and is called
        // once when it ends. onPostExecute resets mTask, so the next call starts a new request.
        if (mTask != null) {
            mTask.append(callback);
        } else {
            mTask = new MyAsyncTask();
            mTask.append(callback);
            Utils.startAsyncTask(mTask);
        }
    }

    /**
     * Blocking version of the refresh. null means no response, and it also covers a logged-out
     * user with empty q/t. Rescode 1 logs the user out locally. Any other non-zero rescode gives
     * SERVER_ERR.
     */
    public ResultCode syncUpdatePersonalInfo() {
        MemberResult.Member member = getUserInfoFromServer();
        ResultCode result = ResultCode.NET_ERR;
        if (member == null) {
            result = ResultCode.NET_ERR;
        } else if (member.getRescode() == 1) {
            mPersonalInfo.logout();
            result = ResultCode.OUTOFDATE;
        } else if (member.getRescode() != 0) {
            result = ResultCode.SERVER_ERR;
        } else {
            updatePersonalInfo(member);
            result = ResultCode.SUCC;
        }

        return result;
    }

    /**
     * When logged out, the callback fails at once with OUTOFDATE and null is returned. callback
     * must not be null.
     */
    public AsyncTask asyncModifySex(final int sex, final PersonalInfoUpdateCallback callback) {
        AsyncTask task = null;
        if (!mPersonalInfo.isLogin()) {
            callback.onFail(ResultCode.OUTOFDATE);
        } else {
            task = new AsyncTask<Object, Object, MemberResult.Member>() {
                @Override
                protected MemberResult.Member doInBackground(Object... params) {
                    MemberResult.Member member = null;
                    String url = UrlConfigManager.getInstance().getCryptoUrl(
                            "MODIFY_SEX_URL", mPersonalInfo.getQ(),
                            mPersonalInfo.getT(), sex);
                    try {
                        byte[] buffer = HttpUtils.getByteData(url);
                        if (buffer.length == 0) {
                            Log.debug(LOG_TAG, "get user info fail.");
                        } else {
                            member = MemberResult.Member.parseFrom(buffer);
                        }
                    } catch (Exception e) {
                        Log.printException(LOG_TAG, e);
                    }
                    return member;
                }

                @Override
                protected void onPostExecute(MemberResult.Member member) {
                    if (member == null) {
                        callback.onFail(ResultCode.NET_ERR);
                    } else if (member.getRescode() == 1) {
                        callback.onFail(ResultCode.OUTOFDATE);
                    } else if (member.getRescode() != 0) {
                        callback.onFail(ResultCode.SERVER_ERR);
                    } else {
                        mPersonalInfo.setSex(sex);
                        callback.onSuccess();
                    }
                }
            };
            Utils.startAsyncTask(task);
        }
        return task;
    }

    /**
     * Sends the experience and modify time held in mPersonalInfo. The server result is only
     * logged, and local state is not changed.
     */
    public void asyncModifyExp(final int exp, final int lastModifyTime) {
        AsyncTask.execute(new Runnable() {

            @Override
            public void run() {
                if (!mPersonalInfo.isLogin()) {
                    return;
                }
                int modifyTime = mPersonalInfo.getLastModifyExpTime();
                // A modify time later than now is clamped to now before it is sent.
                if (modifyTime > Date.getTimestamp()) {
                    modifyTime = Date.getTimestamp();
                }
                String url = UrlConfigManager.getInstance().getCryptoUrl(
                        "MODIFY_EXP_URL", mPersonalInfo.getQ(), mPersonalInfo.getT(),
                        mPersonalInfo.getExperience(), modifyTime);
                try {
                    byte[] buffer = HttpUtils.getByteData(url);
                    if (buffer.length == 0) {
                        Log.debug(LOG_TAG, "get user info fail.");
                    }
                    MemberResult.Member member = MemberResult.Member.parseFrom(buffer);
                    if (member.getRescode() == 0) {
                        Log.debug(LOG_TAG, "update exp suc.");
                    } else {
                        Log.debug(LOG_TAG, "update exp fail.");
                    }
                } catch (Exception e) {
                    Log.printException(LOG_TAG, e);
                }
            }
        });
    }

    /*-------------------------------Inner classes---------------------------------*/
    class MyAsyncTask extends AsyncTask<Object, Object, MemberResult.Member> {

        ArrayList<PersonalInfoUpdateCallback> mCallBacks = new ArrayList<PersonalInfoUpdateCallback>();

        @Override
        protected MemberResult.Member doInBackground(Object... params) {
            return getUserInfoFromServer();
        }

        @Override
        protected void onPostExecute(MemberResult.Member member) {
            if (member == null) {
                onFail(ResultCode.NET_ERR);
            } else if (member.getRescode() == 1) {
                onFail(ResultCode.OUTOFDATE);
            } else if (member.getRescode() != 0) {
                onFail(ResultCode.SERVER_ERR);
            } else {
                updatePersonalInfo(member);
                onSuccess();
            }

            mTask = null;
        }

        private void onFail(ResultCode code) {
            for (PersonalInfoUpdateCallback callback : mCallBacks) {
                callback.onFail(code);
            }
        }

        private void onSuccess() {
            for (PersonalInfoUpdateCallback callback : mCallBacks) {
                callback.onSuccess();
            }
        }

        public void append(PersonalInfoUpdateCallback callback) {
            if (callback != null) {
                mCallBacks.add(callback);
            }
        }

    }

    /**
     * q and t are replaced only when the server sends both as non-empty. Local experience is kept
     * only when it was modified later than the server's copy and is not below it. Otherwise the
     * server's experience, modify time and task progress replace local. Example: local 120 at 200
     * and server 100 at 150 keeps 120; server 130 at 150 takes 130. A local value of 0 always
     * takes the server's.
     */
    private void updatePersonalInfo(MemberResult.Member member) {
        String q = member.getQ();
        String t = member.getT();
        if (!StringUtils.isEmpty(q) && !StringUtils.isEmpty(t)) {
            mPersonalInfo.setQ(q);
            mPersonalInfo.setT(t);
        }

        int exp = member.getExp();
        int localExpValue = mPersonalInfo.getExperience();

        Log.debug(LOG_TAG,
                "server modify:" + member.getLastModifyTime() + " local modify:"
                        + mPersonalInfo.getLastModifyExpTime());
        Log.debug(LOG_TAG, "local exp:" + localExpValue + " server exp:" + exp);

        if (localExpValue == 0) {
            mPersonalInfo.setExperience(exp);
            mPersonalInfo.setLastModifyTime(member.getLastModifyTime());
            TaskManager.getInstance().restoreTasks(member.getTaskInfo());
        } else {
            if (mPersonalInfo.getLastModifyExpTime() > member.getLastModifyTime()
                    && localExpValue >= exp) {
                // 本地修改的比较新
            } else {
                Log.debug(LOG_TAG, "set exp:" + exp);
                mPersonalInfo.setExperience(exp);
                mPersonalInfo.setLastModifyTime(member.getLastModifyTime());
                TaskManager.getInstance().restoreTasks(member.getTaskInfo());
            }
        }
        // The server value is recorded whether or not it won, and the user is marked logged in.
        mPersonalInfo.setServerExperience(exp);
        int sex = member.getSex();
        mPersonalInfo.setSex(sex);
        mPersonalInfo.setLogin(true);

    }

    /**
     * Returns null without a request when q or t is empty. The request also carries local
     * experience, sex, clamped modify time and, only when logged in, the serialized task progress.
     * Otherwise the task part is an empty string.
     */
    private MemberResult.Member getUserInfoFromServer() {
        MemberResult.Member member = null;
        // q/t为空表示未登录
        if (StringUtils.isEmpty(mPersonalInfo.getQ())
                || StringUtils.isEmpty(mPersonalInfo.getT())) {
            return member;
        }
        int modifyTime = mPersonalInfo.getLastModifyExpTime();
        if (modifyTime > Date.getTimestamp()) {
            modifyTime = Date.getTimestamp();
        }
        String taskInfo = "";
        if (mPersonalInfo.isLogin()) {
            taskInfo = TaskManager.getInstance().toString();
        }
        String url = UrlConfigManager.getInstance().getCryptoUrl("USER_INFO_URL",
                mPersonalInfo.getQ(), mPersonalInfo.getT(), mPersonalInfo.getExperience(),
                mPersonalInfo.getSexInt(), modifyTime, taskInfo);
        try {
            byte[] buffer = HttpUtils.getByteData(url);
            if (buffer.length == 0) {
                Log.debug(LOG_TAG, "get user info fail.");
            } else {
                member = MemberResult.Member.parseFrom(buffer);
            }
        } catch (Exception e) {
            Log.printException(LOG_TAG, e);
        }

        return member;
    }

    /**
     * The URL, and so the state it carries, is built on the calling thread at call time. The
     * response is ignored.
     */
    public void asyncUploadUserInfoToServer() {
        if (!mPersonalInfo.isLogin()) {
            return;
        }
        int modifyTime = mPersonalInfo.getLastModifyExpTime();
        if (modifyTime > Date.getTimestamp()) {
            modifyTime = Date.getTimestamp();
        }
        final String url = UrlConfigManager.getInstance().getCryptoUrl(
                "USER_INFO_URL", mPersonalInfo.getQ(), mPersonalInfo.getT(),
                mPersonalInfo.getExperience(), mPersonalInfo.getSexInt(), modifyTime,
                TaskManager.getInstance().toString());
        Utils.runTask(new Runnable() {

            @Override
            public void run() {
                try {
                    HttpUtils.getByteData(url);
                } catch (Exception e) {
                    Log.printException(LOG_TAG, e);
                }
            }
        });
    }

    /**
     * MD5 of IMEI, Android id and serial, cached for the process and rebuilt only while empty.
     * Missing IMEI or serial adds "". A null Android id adds the text "null" through string
     * concatenation.
     */
    public static String getUid() {
        if (sUid == null || sUid.length() == 0) {
            String imei = UCManager.getDid();
            String androidId = Settings.System.getString(ReaderApplication.getGlobalContext()
                    .getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            String serialNumber = UCManager.getSerialNumber();
            String uid = Utils.md5(imei + androidId + serialNumber);
            sUid = uid;
        }
        return sUid;
    }

    public String getBookshelfId() {
        if (mPersonalInfo.isLogin()) {
            // Logged-in users get a shelf id from their account id. Everyone else shares the
            // device uid.
            return "qid" + mPersonalInfo.getId();
        }
        return getUid();
    }

    /**
     * Any exception or null result gives "", so getUid can still concatenate.
     */
    private static String getDid() {

        String imei = "";

        try {

            imei = ((TelephonyManager) ReaderApplication.getGlobalContext().getSystemService(
                    Context.TELEPHONY_SERVICE)).getDeviceId();

        } catch (Exception e) {

            e.printStackTrace();

        }

        if (imei == null) {

            imei = "";

        }

        return imei;

    }

    /**
     * android.os.SystemProperties is not public API, so it is reached by reflection. Any failure
     * gives "".
     */
    private static String getSerialNumber() {

        String serial = null;

        try {

            Class<?> c = Class.forName("android.os.SystemProperties");

            if (c != null) {

                Method get = c.getMethod("get", String.class, String.class);

                if (get != null) {

                    serial = (String) get.invoke(c, "ro.serialno", "");

                }

            }

        } catch (Exception ignored) {

            ignored.printStackTrace();

        }

        if (serial == null) {

            serial = "";

        }

        return serial;

    }

    public int getNewPostNum() {
        return mSp.getInt(CONFIG_KEY_POST_NEW_NUM, 0);
    }

    /**
     * Only staged. Nothing is persisted until commit() is called.
     */
    public void updateNewPostNum(int newPostNum, int ts) {
        mEditor.putInt(CONFIG_KEY_POST_NEW_NUM, newPostNum);
        mEditor.putInt(CONFIG_KEY_LAST_VIEW_POST_TIMESTAMP, ts);

    }

    public int getLastViewPostTs() {
        return mSp.getInt(CONFIG_KEY_LAST_VIEW_POST_TIMESTAMP, 0);
    }

    public int getNewCollectNum() {
        return mSp.getInt(CONFIG_KEY_COLLECT_NEW_NUM, 0);
    }

    public void updateNewCollectNum(int newCollectNum, int ts) {
        mEditor.putInt(CONFIG_KEY_COLLECT_NEW_NUM, newCollectNum);
        mEditor.putInt(CONFIG_KEY_LAST_VIEW_COLLECT_TIMESTAMP, ts);
    }

    public int getLastViewCollectTs() {
        return mSp.getInt(CONFIG_KEY_LAST_VIEW_COLLECT_TIMESTAMP, 0);
    }

    public int getNewMsgNum() {
        return mSp.getInt(CONFIG_KEY_MSG_NEW_NUM, 0);
    }

    public void updateNewMsgNum(int newMsgNum, int ts) {
        mEditor.putInt(CONFIG_KEY_MSG_NEW_NUM, newMsgNum);
        mEditor.putInt(CONFIG_KEY_LAST_VIEW_MSG_TIMESTAMP, ts);
    }

    public int getLastViewMsgTs() {
        return mSp.getInt(CONFIG_KEY_LAST_VIEW_MSG_TIMESTAMP, 0);
    }

    public boolean isNeedNotify() {
        return mSp.getBoolean(CONFIG_KEY_NEED_INDICATOR, false);
    }

    public void setNeedNotify(boolean isNotify) {
        mEditor.putBoolean(CONFIG_KEY_NEED_INDICATOR, isNotify);
    }

    /**
     * Writes all staged editor changes synchronously.
     */
    public void commit() {
        mEditor.commit();
    }

    /**
     * Polls only when logged in, at least one cached count is 0, and 30 or more timestamp units
     * have passed since the last stored update. Example: last update 1000 skips at 1020 and polls
     * at 1030.
     */
    public void pullMsgs() {
        if (mSp == null || mEditor == null || !mPersonalInfo.isLogin()) {
            return;
        }
        int colletNum = getNewCollectNum();
        int postNum = getNewPostNum();
        int msgNum = getNewMsgNum();
        int lastUpdateTimestamp = mSp.getInt(CONFIG_KEY_LAST_UPDATE_TIMESTAMP, 0);
        if ((colletNum == 0 || postNum == 0 || msgNum == 0)
                && (Date.getTimestamp() - lastUpdateTimestamp) >= 30) {
            getLastViewCollectTs();
            int lastViewPostTimestamp = getLastViewPostTs();
            int lastViewMsgTimestamp = getLastViewMsgTs();
            final String url = UrlConfigManager.getInstance().getFormatUrl(
                    "COMMUNITY_NOTIFY_URL", lastViewPostTimestamp,
                    lastViewMsgTimestamp, mPersonalInfo.getQ(), mPersonalInfo.getT());
            Runnable run = new Runnable() {

                @Override
                public void run() {
                    try {
                        String result = HttpUtils.getString(url);
                        if (StringUtils.isEmpty(result)) {
                            return;
                        }
                        JSONObject jsonObjectFromServer = new JSONObject(result);
                        if (jsonObjectFromServer.optInt("errno", -1) == 0) {
                            final JSONObject dataObject = jsonObjectFromServer
                                    .optJSONObject("data");
                            if (dataObject != null) {
                                // Results are applied through WorkPool, not on the network thread.
                                // This block runs only for errno 0 with a data object. Otherwise
                                // the update timestamp is not stamped, and the next call may poll
                                // again at once.
                                WorkPool.getInstance().sendRunnable(new Runnable() {

                                    @Override
                                    public void run() {
                                        int curTimestamp = dataObject.optInt("time", 0);
                                        boolean need = false;
                                        int favoriteNum = dataObject.optInt("favorite", 0);
                                        // A server count is stored only when it is non-zero and
                                        // the server time is later than the user's last view of
                                        // that list. The page indicator is raised only when a
                                        // count grew.
                                        if (favoriteNum != 0
                                                && curTimestamp > getLastViewCollectTs()) {
                                            if (favoriteNum > getNewCollectNum()) {
                                                need = true;
                                            }
                                            mEditor.putInt(CONFIG_KEY_COLLECT_NEW_NUM, favoriteNum);
                                        }
                                        int myPostNum = dataObject.optInt("mypost", 0);
                                        if (myPostNum != 0
                                                && curTimestamp > getLastViewPostTs()) {
                                            if (myPostNum > getNewPostNum()) {
                                                need = true;
                                            }
                                            mEditor.putInt(CONFIG_KEY_POST_NEW_NUM, myPostNum);
                                        }
                                        int messageNum = dataObject.optInt("message", 0);
                                        if (messageNum != 0
                                                && curTimestamp > getLastViewMsgTs()) {
                                            if (messageNum > getNewMsgNum()) {
                                                need = true;
                                            }
                                            mEditor.putInt(CONFIG_KEY_MSG_NEW_NUM, messageNum);
                                        }
                                        if (need) {
                                            setNeedNotify(true);
                                            MainActivity.initLoadingView();
                                        }
                                        // Stamped and committed even when no count changed. This
                                        // starts the next 30-unit wait.
                                        mEditor.putInt(CONFIG_KEY_LAST_UPDATE_TIMESTAMP,
                                                Date.getTimestamp());
                                        commit();
                                    }
                                });
                            }

                        }
                    } catch (Exception e) {
                        Log.printException(LOG_TAG, e);
                    }
                }
            };
            Utils.runTask(run);
        }
    }

    interface InnerMsgCallback {
        public void handleData(JSONObject data);
    }

}
