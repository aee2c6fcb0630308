/*
 * Sends a nickname change through ApiRequest and reports its outcome to an IRequestListener. The
 * constructor binds the callback once, so every later request call on the same object reports to
 * the same listener. request puts q and t in a map under the keys Q and T, places the nickname in
 * a single name-value pair and calls UserIntf.modifyNickName.
 */
package com.qihoo360.accounts.api.auth;

import android.content.Context;
import android.os.Looper;

import com.qihoo360.accounts.api.auth.i.IRequestListener;
import com.qihoo360.accounts.service.request.ApiRequest;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.listener.ApiCallback;
import com.qihoo360.accounts.service.request.params.response.ApiResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 修改昵称请求: the signed-in user's Q/T cookies and the new nickname.
 */
public class ModifyNickname {

    private final ApiRequest request;

    public ModifyNickname(Context context, AccountConfig accountConfig, Looper looper, final IRequestListener listener) {
        request = new ApiRequest(context, accountConfig, looper, new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Success reports no data: the ApiResponse is dropped, so the listener learns only
                // that the call succeeded.
                listener.onRequestSuccess();
            }

            @Override
            public void onError(int errorType, int errorCode, String errorMessage, ApiResponse response) {
                // Errors pass type, code and message unchanged, but not the response.
                listener.onRequestError(errorType, errorCode, errorMessage);
            }
        });
    }

    public void request(String q, String t, String nickname) {
        Map<String, String> qt = new HashMap<String, String>();
        qt.put("Q", q);
        qt.put("T", t);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("nickname", nickname));
        request.request("UserIntf.modifyNickName", params, qt, null);
    }
}
