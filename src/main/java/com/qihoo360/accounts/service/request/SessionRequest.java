/*
 * Fetches the session of an already signed-in user and reports an AccountInfo to a RequestCallback
 * on a chosen Looper. sendRequest calls doRequest, which checks the network, the account and the
 * clock in that order and then sends SessionParams through an HttpTask. onResponse accepts only a
 * parsed reply with code 0 and a non-empty userId. It fills Q/T from the cookies, then the body,
 * then the request's own values. Code 1042 is posted as a separate token-expired event, and
 * everything else as EVENT_RESPONSE_ERROR.
 */
package com.qihoo360.accounts.service.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.accounts.service.http.task.HttpTask;
import com.qihoo360.accounts.service.request.listener.RequestCallback;
import com.qihoo360.accounts.service.request.model.AccountInfo;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.params.SessionParams;
import com.qihoo360.accounts.service.request.params.response.LoginResponse;
import com.qihoo360.accounts.service.util.AppConfig;
import com.qihoo360.accounts.service.util.NetworkUtils;

import java.util.Map;
import java.util.Set;

/**
 * Session 获取工具
 */
public class SessionRequest {

    private final Context context;
    private final AccountConfig accountConfig;
    /** 数据返回回调handler **/
    private final ResultHandler handler;
    /** 请求返回回调函数 **/
    private final RequestCallback listener;
    /**
     * Optional. When set and non-empty, it selects the SessionParams constructor that takes an
     * account name. It stays in effect for later requests until it is changed.
     */
    private String accountName = null;

    /**
     * 构造工具类，需要传入AccountConfig、消息返回的Looper和监听对象
     * 
     * @param accountConfig 账号相关配置
     * @param loop          消息返回Looper
     * @param listener      监听对象
     */
    public SessionRequest(Context context, AccountConfig accountConfig, Looper loop, RequestCallback listener) {
        this.context = context;
        this.accountConfig = accountConfig;
        this.handler = new ResultHandler(loop);
        this.listener = listener;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    /**
     * 发送session请求
     * 
     * @param registerName 注册用户名
     */
    public final void sendRequest(String registerName, String token, String uploadToken, Set<String> credits, String uid) {
        // registerName becomes the account, token the Q value and uploadToken the T value. The
        // account is required on this path.
        doRequest(registerName, token, uploadToken, credits, uid, true);
    }

    /**
     * Pre-checks run in a fixed order: network, then the account (only when accountRequired), then
     * the clock. The first failure posts its error and no request is sent.
     */
    private final void doRequest(String rawAccount, String q, String t, Set<String> credits, String uid,
            boolean accountRequired) {
        // rawAccount must be non-null because trim is called on it even when no account is
        // required.
        final String account = rawAccount.trim();
        if (!NetworkUtils.isNetworkAvailable(context)) {
            handler.obtainMessage(EVENT_RESPONSE_ERROR, ERROR_NETWORK, 20100).sendToTarget();
        } else if (accountRequired && TextUtils.isEmpty(account)) {
            // Reports ERROR_INVALID_PARAMS with 20015 when the trimmed account is empty.
            handler.obtainMessage(EVENT_RESPONSE_ERROR, ERROR_INVALID_PARAMS, 20015).sendToTarget();
        } else if (!AppConfig.isSystemTimeValid()) {
            // Unlike the other checks, a bad clock posts nothing when listener is null.
            if (listener != null) {
                handler.obtainMessage(EVENT_RESPONSE_ERROR, ERROR_INVALID_PARAMS, ERROR_TIME_OUT_OF_DATE).sendToTarget();
            }
        } else {
            final SessionParams params;
            if (!TextUtils.isEmpty(accountName)) {
                params = new SessionParams(context, accountConfig, q, t, credits, uid, accountName);
            } else {
                params = new SessionParams(context, accountConfig, q, t, credits, uid);
            }
            HttpTask task = new HttpTask(context, params) {
                @Override
                protected void onResponse(String rawresponse) {
                    LoginResponse sessionResponse = new LoginResponse();
                    // Success requires both a successful parse and code 0; the reply's cookies are
                    // read only in that case.
                    if (sessionResponse.parse(rawresponse) && sessionResponse.errorCode == PASSPORT_ERROR_CODE_SUCCESS) {
                        Map<String, String> result = getCookies();
                        String resultQ = (result != null && result.containsKey("Q")) ? result.get("Q") : "";
                        String resultT = (result != null && result.containsKey("T")) ? result.get("T") : "";

                        // Q/T 缺失时依次回退到返回数据和请求参数中的值
                        if ((TextUtils.isEmpty(resultQ) || TextUtils.isEmpty(resultT))
                                && sessionResponse.userInfo != null) {
                            // For example, cookie Q "a" with T absent gives resultT "". The body's
                            // q and t are used if both are non-empty; otherwise the q and t sent
                            // with the request are used.
                            resultQ = sessionResponse.userInfo.q;
                            resultT = sessionResponse.userInfo.t;
                            if (TextUtils.isEmpty(resultQ) || TextUtils.isEmpty(resultT)) {
                                resultQ = q;
                                resultT = t;
                            }
                        }

                        // A reply without userInfo or with an empty userId fails with
                        // ERROR_INVALID_PARAMS and arg2 20002, after any Q/T fallback has run.
                        if (sessionResponse.userInfo == null
                                || TextUtils.isEmpty(sessionResponse.userInfo.userId)) {
                            handler.obtainMessage(EVENT_RESPONSE_ERROR,
                                    ERROR_INVALID_PARAMS,
                                    20002,
                                    null).sendToTarget();
                            return;
                        }

                        AccountInfo bean = new AccountInfo();

                        bean.userName = sessionResponse.userInfo.userName;
                        bean.nickName = sessionResponse.userInfo.nickName;
                        // The account field is filled only when the request required an account.
                        if (accountRequired) {
                            bean.account = account;
                        }
                        bean.userId = sessionResponse.userInfo.userId;
                        // Q/T come from the fallback chain above, not directly from the body.
                        bean.q = resultQ;
                        bean.t = resultT;
                        bean.avatarUrl = sessionResponse.userInfo.avatarUrl;
                        bean.nickName = sessionResponse.userInfo.nickName;
                        // Any non-zero server flag, such as 1, gives true.
                        bean.avatarFlag = sessionResponse.userInfo.avatarFlag != 0;
                        bean.email = sessionResponse.userInfo.email;
                        bean.securePhoneZone = sessionResponse.userInfo.securePhone.zone;
                        bean.securePhoneNumber = sessionResponse.userInfo.securePhone.number;
                        bean.secureEmail = sessionResponse.userInfo.secureEmail;
                        bean.extraInfo = sessionResponse.userInfo.extraInfo;

                        handler.obtainMessage(
                                EVENT_RESPONSE_RESULT, bean)
                                .sendToTarget();
                    } else if (sessionResponse != null && sessionResponse.errorCode == 1042) {
                        // Reached when the parse failed or the code was non-zero. Code 1042 is
                        // routed to the token-expired event whichever of the two happened, with
                        // the server message or null.
                        String msg = (sessionResponse != null && !TextUtils.isEmpty(sessionResponse.errorMessage)) ? sessionResponse.errorMessage : null;

                        handler.obtainMessage(EVENT_TOKEN_EXPIRE_ERROR,
                                msg).sendToTarget();
                    } else {
                        // Other codes are reported under ERROR_CODE with the server's code and
                        // message. An empty message is sent as null.
                        int errorcode = sessionResponse != null ? sessionResponse.errorCode : 0;
                        String msg = (sessionResponse != null && !TextUtils.isEmpty(sessionResponse.errorMessage)) ? sessionResponse.errorMessage : null;

                        handler.obtainMessage(EVENT_RESPONSE_ERROR,
                            ERROR_CODE,
                            errorcode,
                            msg)
                            .sendToTarget();
                    }
                }

                @Override
                public void onError(int errorCode) {
                    // Transport failures report ERROR_NETWORK with the task's code and no message.
                    handler.obtainMessage(EVENT_RESPONSE_ERROR,
                            ERROR_NETWORK, errorCode, null).sendToTarget();
                }
            };
            task.execute();
        }
    }

    /**
     * 异步消息处理者
     */
    private class ResultHandler extends Handler {

        ResultHandler(Looper loop) {
            super(loop);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_RESPONSE_RESULT:
                    listener.onSessionSuccess((AccountInfo) msg.obj);
                    break;
                case EVENT_RESPONSE_ERROR:

                    // A payload that is not a String, including a missing one, becomes a null
                    // message.
                    String errorMsg = (msg.obj != null && msg.obj instanceof String) ? (String) msg.obj : null;
                    listener.onSessionError(msg.arg1,
                            msg.arg2,
                            errorMsg);

                    break;
                case EVENT_TOKEN_EXPIRE_ERROR:
                    String errorMsges = (msg.obj != null && msg.obj instanceof String) ? (String) msg.obj : null;
                    // Called instead of onSessionError for server code 1042, with the server
                    // message or null.
                    listener.onTokenExpired(errorMsges);
                    break;
                default:
                    break;

            }
            super.handleMessage(msg);
        }

    }

    /** 成功 **/
    public static final int PASSPORT_ERROR_CODE_SUCCESS = 0;

    /** 请求成功 **/
    public static final int EVENT_RESPONSE_RESULT = 0;
    /** 错误返回 **/
    public static final int EVENT_RESPONSE_ERROR = 1;
    /**
     * Event used when the server returns code 1042.
     */
    public static final int EVENT_TOKEN_EXPIRE_ERROR = 2;

    /** errCode类型，通用错误码 **/
    public static final int ERROR_CODE = 10000;
    /** errorCode类型，网络异常 **/
    public static final int ERROR_NETWORK = 10001;
    /** errCode类型，非法参数 **/
    public static final int ERROR_INVALID_PARAMS = 10002;

    /** 本地时间错误 **/
    public static final int ERROR_TIME_OUT_OF_DATE = 20012;

}
