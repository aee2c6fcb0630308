/*
 * Uploads a new avatar image for a user and reports the result to a HeadShotListener on a chosen
 * Looper. uploadHeadShot validates its arguments, the network and the system clock, posting an
 * error and stopping at the first failure. It then builds the Q/T map and a head_type parameter
 * for the modifyUserHeadShot method and starts a MultipartTask with the stream and user name.
 * onResponse parses the reply as a string result under head_shot; ResultHandler passes the value
 * and the reply's Q and T cookies to onUploadSuccess, or reports errors through onUploadError.
 */
package com.qihoo360.accounts.service.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qihoo360.accounts.service.ApiTypes;
import com.qihoo360.accounts.service.http.task.MultipartTask;
import com.qihoo360.accounts.service.request.listener.HeadShotListener;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.params.ApiParams;
import com.qihoo360.accounts.service.request.params.response.ApiResponse;
import com.qihoo360.accounts.service.util.AppConfig;
import com.qihoo360.accounts.service.util.NetworkUtils;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 修改头像请求
 */
public class HeadShotUploader {


    private final Context context;
    private final AccountConfig accountConfig;

    private final ResultHandler handler;

    private final HeadShotListener listener;

    /**
     * Result key under which the parsed response holds the uploaded avatar's value.
     */
    private final String shotType = "head_shot";


    public HeadShotUploader(Context context, AccountConfig accountConfig, Looper loop, HeadShotListener listener) {
        this.context = context;
        this.accountConfig = accountConfig;
        this.handler = new ResultHandler(loop);
        this.listener = listener;
    }

    /**
     * 更新头像
     * @param query 用户Q
     * @param token 用户T
     * @param head_type 头像类型
     * @param ins 输入流
     * @param userName 用户名
     */
    public final void uploadHeadShot(String query, String token, String head_type, DataInputStream ins, String userName) {

        // All five arguments must be non-null, but empty strings pass. Any null reports
        // ERROR_INVALID_PARAMS with 20015 and a fixed message.
        if ((query != null && token != null) && (head_type != null && ins != null) && (userName != null)) {

            if (!NetworkUtils.isNetworkAvailable(context)) {
                handler.obtainMessage(EVENT_UPLOAD_ERROR,
                        ERROR_NETWORK,
                        20100, "网络异常，连接服务器时出错").sendToTarget();

                return;
            }

            if (!AppConfig.isSystemTimeValid()) {
                handler.obtainMessage(EVENT_UPLOAD_ERROR,
                        ERROR_INVALID_PARAMS,
                        ERROR_TIME_OUT_OF_DATE, "证书错误(手机当前时间错误，请调整手机时间)").sendToTarget();

                return;
            }

            // The same Q/T map goes to ApiParams and to the MultipartTask.
            Map<String, String> qt = new HashMap<String, String>();
            qt.put("Q", query);
            qt.put("T", token);

            ArrayList<NameValuePair> optionalParams = new ArrayList<NameValuePair>();
            optionalParams.add(new BasicNameValuePair("head_type", head_type));

            // Passed to ApiParams as its url argument, as ApiRequest does with a method name.
            String url = "UserIntf.modifyUserHeadShot";

            ApiParams params = new ApiParams(context, accountConfig, url, optionalParams, qt);

            // Receives the stream and userName alongside the params; the replies come back through
            // onResponse and onError below.
            MultipartTask task = new MultipartTask(context, qt, ins, userName, params) {

                @Override
                protected void onResponse(String response) {
                    // Cookies are attached before parsing, so the success branch of ResultHandler
                    // can read Q and T from this response.
                    ApiResponse responseClient = new ApiResponse(ApiTypes.ResponseFormat.RESPONSE_STRING);
                    responseClient.setResultKey(shotType);
                    responseClient.setCookies(getCookies());

                    // Only a parsed reply with code 0 counts as success. A non-zero code and a
                    // parse failure both post the response with its errorCode under ERROR_CODE.
                    if (responseClient.parse(response)) {
                        if (responseClient.errorCode == PASSPORT_ERROR_CODE_SUCCESS) {
                            handler.obtainMessage(EVENT_UPLOAD_RESULT, responseClient).sendToTarget();
                        } else {
                            int errorCode = responseClient != null ? responseClient.errorCode : 0;

                            handler.obtainMessage(EVENT_UPLOAD_ERROR,
                                    ERROR_CODE,
                                    errorCode,
                                    responseClient)
                                    .sendToTarget();
                        }
                    } else {

                        int errorCode = responseClient != null ? responseClient.errorCode : 0;

                        handler.obtainMessage(EVENT_UPLOAD_ERROR,
                                ERROR_CODE,
                                errorCode,
                                responseClient)
                                .sendToTarget();
                    }
                }

                @Override
                public void onError(int errorCode) {
                    // Transport failures report ERROR_NETWORK with the task's code and a fixed
                    // message string.
                    handler.obtainMessage(EVENT_UPLOAD_ERROR,
                            ERROR_NETWORK,
                            errorCode, "请求异常").sendToTarget();
                }
            };
            task.execute();
        } else {
            handler.obtainMessage(EVENT_UPLOAD_ERROR,
                    ERROR_INVALID_PARAMS,
                    20015,
                    "无效的参数").sendToTarget();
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
                case EVENT_UPLOAD_RESULT:

                    // Q and T come from the reply's cookies; Map.get gives null for a key that is
                    // absent.
                    ApiResponse responseClient = (ApiResponse) msg.obj;
                    String query = responseClient.getCookies().get("Q");
                    String token = responseClient.getCookies().get("T");

                    // getResultValue yields the value stored under the head_shot key set in
                    // onResponse.
                    listener.onUploadSuccess(responseClient.getResultValue(), query, token);

                    break;

                case EVENT_UPLOAD_ERROR:
                    // A response payload contributes its errorMessage; otherwise the posted string
                    // is used as is.
                    if (msg.obj instanceof ApiResponse) {
                        ApiResponse response = (ApiResponse) msg.obj;
                        listener.onUploadError(msg.arg1, msg.arg2, response.errorMessage);
                    } else {
                        listener.onUploadError(msg.arg1, msg.arg2, (String) msg.obj);
                    }
                    break;
            }
            // The base Handler implementation does nothing.
            super.handleMessage(msg);
        }

    }

    /** 成功 */
    public static final int PASSPORT_ERROR_CODE_SUCCESS = 0;

    /** 上传成功 */
    public static final int EVENT_UPLOAD_RESULT = 0;
    /** 错误返回 */
    public static final int EVENT_UPLOAD_ERROR = 1;

    /** errCode类型，通用错误码 */
    public static final int ERROR_CODE = 10000;
    /** errorCode类型，网络异常 */
    public static final int ERROR_NETWORK = 10001;
    /** errCode类型，非法参数 */
    public static final int ERROR_INVALID_PARAMS = 10002;

    /** 本地时间错误 */
    public static final int ERROR_TIME_OUT_OF_DATE = 20012;

}
