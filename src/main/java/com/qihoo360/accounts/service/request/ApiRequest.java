/*
 * Sends a generic passport API call and reports the parsed result to an ApiCallback on a chosen
 * Looper. request and requestWithFormat both delegate to requestWithParser, which runs the network
 * and clock checks, builds ApiParams from the method name and the Q/T map, and starts an HttpTask.
 * The task's onResponse parses the body with the supplied ResponseParser and attaches cookies and
 * headers. It posts success only for error code 0. Every other outcome, including transport errors
 * from onError, becomes EVENT_RESPONSE_ERROR, which ResultHandler turns into listener.onError.
 */
package com.qihoo360.accounts.service.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qihoo360.accounts.service.ApiTypes;
import com.qihoo360.accounts.service.http.task.HttpTask;
import com.qihoo360.accounts.service.request.listener.ApiCallback;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.params.ApiParams;
import com.qihoo360.accounts.service.request.params.response.ApiResponse;
import com.qihoo360.accounts.service.util.AppConfig;
import com.qihoo360.accounts.service.util.NetworkUtils;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 通用接口请求者
 */
public class ApiRequest {

    private final Context context;
    private final AccountConfig accountConfig;

    private final ResultHandler handler;

    /**
     * Receives every callback on the thread of the Looper passed to the constructor.
     */
    private final ApiCallback listener;

    public ApiRequest(Context context, AccountConfig accountConfig, Looper reqLoop, ApiCallback listener) {
        this.context = context;
        this.accountConfig = accountConfig;
        this.handler = new ResultHandler(reqLoop);
        this.listener = listener;
    }

    public final void request(String method, ArrayList<NameValuePair> optionalParams, final Map<String, String> qt, final ApiTypes.ResponseFormat format) {
        // Same as requestWithFormat with no keep values and the response's default result key.
        requestWithFormat(method, optionalParams, qt, null, format, null);
    }

    public final void requestWithFormat(String method, ArrayList<NameValuePair> optionalParams, final Map<String, String> qt,
            final ArrayList<String> keepValues, final ApiTypes.ResponseFormat format, final String responseClass) {
        // The parser builds a default ApiResponse when format is null and overrides the result key
        // only when responseClass is given. A failed parse returns null, which onResponse reports
        // as error code 0.
        requestWithParser(method, optionalParams, qt, keepValues, new ResponseParser() {
            @Override
            public ApiResponse parse(String response) {
                ApiResponse responseClient;
                if (format == null) {
                    responseClient = new ApiResponse();
                } else {
                    responseClient = new ApiResponse(format);
                }
                if (responseClass != null) {
                    responseClient.setResultKey(responseClass);
                }
                if (!responseClient.parse(response)) {
                    return null;
                }
                return responseClient;
            }
        });
    }

    public final void requestWithParser(String method, ArrayList<NameValuePair> optionalParams, final Map<String, String> qt,
            final ArrayList<String> keepValues, final ResponseParser parser) {
        // A failed pre-check posts its error and returns before any HttpTask is created, so no
        // request is sent.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            handler.obtainMessage(EVENT_RESPONSE_ERROR,
                    ERROR_NETWORK,
                    20100, "网络异常，连接服务器时出错").sendToTarget();

            return;
        }

        if (!AppConfig.isSystemTimeValid()) {
            handler.obtainMessage(EVENT_RESPONSE_ERROR,
                    ERROR_INVALID_PARAMS,
                    ERROR_TIME_OUT_OF_DATE, "证书错误(手机当前时间错误，请调整手机时间)").sendToTarget();

            return;
        }

        // The method name is handed to ApiParams unchanged as its url argument.
        String url = method;

        final ApiParams params = new ApiParams(context, accountConfig, url, optionalParams, qt);
        HttpTask task = new HttpTask(context, qt, params, keepValues) {
            @Override
            protected void onResponse(String rawresponse) {
                ApiResponse responseClient = null;
                // With no parser, the body is parsed as a default ApiResponse; a failed parse
                // again yields null.
                if (parser != null) {
                    responseClient = parser.parse(rawresponse);
                } else {
                    responseClient = new ApiResponse();
                    if (!responseClient.parse(rawresponse)) {
                        responseClient = null;
                    }
                }
                // Cookies and headers are attached only to a parsed response, so error callbacks
                // without a response carry neither.
                if (responseClient != null) {
                    Map<String, String> result = getCookies();
                    Map<String, String> outHeaders = getHeaders();
                    responseClient.setCookies(result);
                    responseClient.setHeaders(outHeaders);
                }

                if (responseClient != null && responseClient.errorCode == PASSPORT_ERROR_CODE_SUCCESS) {
                    handler.obtainMessage(EVENT_RESPONSE_RESULT, responseClient).sendToTarget();
                } else {
                    // For an unparseable body, responseClient is null, so arg2 is 0 and obj is
                    // null. The handler then calls onError(ERROR_CODE, 0, null, null).
                    int errorCode = responseClient != null ? responseClient.errorCode : 0;
                    handler.obtainMessage(EVENT_RESPONSE_ERROR,
                            ERROR_CODE,
                            errorCode,
                            responseClient)
                            .sendToTarget();
                }
            }

            @Override
            public void onError(int errorCode) {
                // Transport failures report ERROR_NETWORK with the task's own code and a fixed
                // message string instead of a response.
                handler.obtainMessage(EVENT_RESPONSE_ERROR,
                        ERROR_NETWORK, errorCode, "请求异常").sendToTarget();
            }
        };
        task.execute();
    }

    /**
     * Implementations return null for a body they cannot parse; requestWithParser reports that as
     * an error with code 0.
     */
    public interface ResponseParser {
        ApiResponse parse(String responseString);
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
                    listener.onSuccess((ApiResponse) msg.obj);
                    break;
                case EVENT_RESPONSE_ERROR:
                    // A parsed but failed response supplies both its errorMessage and the response
                    // itself. String payloads pass no response.
                    if (msg.obj instanceof ApiResponse) {
                        ApiResponse response = (ApiResponse) msg.obj;
                        listener.onError(msg.arg1,
                                msg.arg2,
                                response.errorMessage, response);
                    } else {
                        listener.onError(msg.arg1,
                                msg.arg2,
                                (String) msg.obj, null);
                    }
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

    /** 请求成功 **/
    public static final int EVENT_RESPONSE_RESULT = 0;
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
