/*
 * Fetches an image captcha: request() calls CommonAccount.getCaptcha with no extra parameters and
 * reads the string under the reply's "captcha" key. The success callback parses that string as
 * JSON and hands the listener a CaptchaData. The CaptchaData holds the captcha id, which
 * RegisterRequest later sends as sc, and the decoded image bytes.
 */
package com.qihoo360.accounts.service.request;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.qihoo360.accounts.service.ApiTypes;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.listener.ApiCallback;
import com.qihoo360.accounts.service.request.listener.CaptchaRequestListener;
import com.qihoo360.accounts.service.request.model.CaptchaData;
import com.qihoo360.accounts.service.request.params.response.ApiResponse;

import org.json.JSONObject;

/**
 * 获取图片验证码: the server answers {"captcha": {"sc": id, "img": base64 image}}.
 */
public class CaptchaRequest {

    private final ApiRequest request;

    public CaptchaRequest(Context context, AccountConfig accountConfig, Looper loop, final CaptchaRequestListener listener) {
        request = new ApiRequest(context, accountConfig, loop, new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    // A missing sc or img key, bad JSON or bad Base64 all throw, and every such
                    // failure reaches the listener as code 20001.
                    JSONObject json = new JSONObject(response.getResultValue());
                    CaptchaData data = new CaptchaData();
                    data.captchaId = json.getString("sc");
                    data.imageData = Base64.decode(json.getString("img"), Base64.DEFAULT);
                    listener.onCaptchaLoaded(data);
                } catch (Exception e) {
                    listener.onCaptchaFailed(20001);
                }
            }

            @Override
            public void onError(int errorType, int errorCode, String errorMessage, ApiResponse response) {
                // Only the code is passed on; the error type and message are dropped.
                listener.onCaptchaFailed(errorCode);
            }
        });
    }

    public void request() {
        request.requestWithFormat("CommonAccount.getCaptcha", null, null, null, ApiTypes.ResponseFormat.RESPONSE_STRING, "captcha");
    }
}
