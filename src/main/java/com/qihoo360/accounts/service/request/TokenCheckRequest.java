/*
 * Checks a user's token with the passport service and reports the outcome to a TokenListener on a
 * chosen Looper. checkToken trims the token and checks the network, the token and the clock in
 * that order, posting an error and stopping at the first failure. It then sends TokenParams
 * through an HttpTask. onResponse posts EVENT_TOKEN_RESULT only for a parsed reply with code 0 and
 * posts EVENT_RESPONSE_ERROR otherwise. ResultHandler turns these into onTokenCheckSuccess or
 * onTokenCheckError.
 */
package com.qihoo360.accounts.service.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo360.accounts.service.http.task.HttpTask;
import com.qihoo360.accounts.service.request.listener.TokenListener;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.params.TokenParams;
import com.qihoo360.accounts.service.request.params.response.TokenResponse;
import com.qihoo360.accounts.service.util.AppConfig;
import com.qihoo360.accounts.service.util.NetworkUtils;

/**
 * Token 校验请求者
 */
public class TokenCheckRequest {

    private final Context context;
    private final AccountConfig accountConfig;

    private final ResultHandler handler;

    private final TokenListener listener;

    public TokenCheckRequest(Context context, AccountConfig accountConfig, Looper reqLoop, TokenListener listener) {
        this.context = context;
        this.accountConfig = accountConfig;
        this.handler = new ResultHandler(reqLoop);
        this.listener = listener;
    }

    public final void checkToken(String account, String query, String token) {
        // token must be non-null because it is trimmed before any check. A whitespace-only token
        // trims to "" and is rejected below.
        final String tokenStr = token.trim();
        if (!NetworkUtils.isNetworkAvailable(context)) {
            handler.obtainMessage(EVENT_RESPONSE_ERROR,
                    ERROR_NETWORK,
                    20100).sendToTarget();
        } else if (TextUtils.isEmpty(tokenStr)) {
            // Reports ERROR_INVALID_PARAMS with 20015 when the trimmed token is empty. account and
            // query are not checked.
            handler.obtainMessage(EVENT_RESPONSE_ERROR,
                    ERROR_INVALID_PARAMS,
                    20015).sendToTarget();
        } else {
            // The clock is checked only after the token passes, and a failure returns before any
            // task is built.
            if (!AppConfig.isSystemTimeValid()) {
                handler.obtainMessage(EVENT_RESPONSE_ERROR,
                        ERROR_INVALID_PARAMS,
                        ERROR_TIME_OUT_OF_DATE).sendToTarget();
                return;
            }

            // Only the token is trimmed; account and query are passed as given.
            TokenParams params = new TokenParams(context, accountConfig,
                    account, query, tokenStr);
            HttpTask task = new HttpTask(context, params) {
                @Override
                protected void onResponse(String rawresponse) {
                    TokenResponse tokenCheckResponse = new TokenResponse();

                    if (tokenCheckResponse.parse(rawresponse)) {
                        if (tokenCheckResponse.errorCode == PASSPORT_ERROR_CODE_SUCCESS) {
                            // The listener's success callback takes no arguments, so nothing from
                            // this response reaches it.
                            handler.obtainMessage(EVENT_TOKEN_RESULT, tokenCheckResponse).sendToTarget();
                        } else {
                            int errorcode = tokenCheckResponse != null ? tokenCheckResponse.errorCode : 0;
                            String msg = (tokenCheckResponse != null && !TextUtils.isEmpty(tokenCheckResponse.errorMessage)) ? tokenCheckResponse.errorMessage : null;

                            handler.obtainMessage(EVENT_RESPONSE_ERROR,
                                    ERROR_CODE,
                                    errorcode,
                                    msg)
                                    .sendToTarget();
                        }
                    } else {
                        // An unparseable reply is reported under ERROR_CODE with whatever
                        // errorCode the response object holds and its message, or null when the
                        // message is empty.
                        int errorcode = tokenCheckResponse != null ? tokenCheckResponse.errorCode : 0;
                        String msg = (tokenCheckResponse != null && !TextUtils.isEmpty(tokenCheckResponse.errorMessage)) ? tokenCheckResponse.errorMessage : null;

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
                case EVENT_TOKEN_RESULT:
                    listener.onTokenCheckSuccess();
                    break;
                case EVENT_RESPONSE_ERROR:

                    // A payload that is not a String, including a missing one, becomes a null
                    // message.
                    String errorMsg = (msg.obj != null && msg.obj instanceof String) ? (String) msg.obj : null;
                    listener.onTokenCheckError(msg.arg1,
                            msg.arg2,
                            errorMsg);

                    break;

                default:
                    break;

            }
            // The base Handler implementation does nothing.
            super.handleMessage(msg);
        }

    }

    /** 成功 **/
    public static final int PASSPORT_ERROR_CODE_SUCCESS = 0;

    /** 校验成功 **/
    public static final int EVENT_TOKEN_RESULT = 0;
    /** 错误返回 **/
    public static final int EVENT_RESPONSE_ERROR = 1;

    /** errCode类型，通用错误码 **/
    public static final int ERROR_CODE = 10000;
    /** errorCode类型，网络异常 **/
    public static final int ERROR_NETWORK = 10001;
    /** errCode类型，非法参数 **/
    public static final int ERROR_INVALID_PARAMS = 10002;

    /** 本地时间错误 **/
    public static final int ERROR_TIME_OUT_OF_DATE = 20012;
}
