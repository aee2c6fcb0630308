/*
 * Asks the server, through UserIntf.sendActiveEmail, to resend the activation mail for an address.
 * On a successful reply the listener gets onActiveSuccess, and the reply's content is not read. On
 * failure it gets the error type, code and message. The constructor builds one ApiRequest, and
 * every call to request reuses it.
 */
package com.qihoo360.accounts.service.request;

import android.content.Context;
import android.os.Looper;

import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.listener.ApiCallback;
import com.qihoo360.accounts.service.request.listener.EmailActiveListener;
import com.qihoo360.accounts.service.request.params.response.ApiResponse;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 重新发送邮箱激活邮件
 */
public class EmailActiveRequest {

    private final ApiRequest request;

    public EmailActiveRequest(Context context, AccountConfig accountConfig, Looper loop, final EmailActiveListener listener) {
        request = new ApiRequest(context, accountConfig, loop, new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                listener.onActiveSuccess();
            }

            @Override
            public void onError(int errorType, int errorCode, String errorMessage, ApiResponse response) {
                listener.onActiveError(errorType, errorCode, errorMessage);
            }
        });
    }

    /**
     * @param destUrl where the activation link leads afterwards; empty for the server's page
     */
    public void request(String email, String destUrl) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // The address goes out under the name account, the same name RegisterRequest uses for it.
        params.add(new BasicNameValuePair("account", email));
        // destUrl is sent on every call, even when it is empty.
        params.add(new BasicNameValuePair("destUrl", destUrl));
        request.request("UserIntf.sendActiveEmail", params, null, null);
    }
}
