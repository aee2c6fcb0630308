/*
 * Asks the sign-in server to send an SMS login code and reports the outcome to an SmsCodeListener
 * on the main thread. sendCode (with a captcha answer) and resendCode (with the verify token from
 * an earlier reply) both build the account parameters and then go through send. send adds the
 * shared condition, stores the firstTime flag and calls CommonAccount.sendSmsCode with a parser
 * that reads the reply as a TokenResponse keyed on "vt". The constructor's callback turns a
 * success into a RequestError holding the token and the phone to show, and sorts errors into
 * captcha cases or a plain error. firstTime is written by each send and read only when a reply
 * arrives, so one request at a time keeps each reply paired with its own flag.
 */
package com.qihoo360.accounts.service.request;

import android.content.Context;

import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.config.error.RequestError;
import com.qihoo360.accounts.service.request.listener.ApiCallback;
import com.qihoo360.accounts.service.request.listener.SmsCodeListener;
import com.qihoo360.accounts.service.request.params.response.ApiResponse;
import com.qihoo360.accounts.service.request.params.response.TokenResponse;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 下发短信登录验证码; results arrive on the main looper.
 */
public class SmsCodeRequest {

    private final ApiRequest request;
    /**
     * Written by send and read in onSuccess; it only ever holds the flag of the latest send.
     */
    private boolean firstTime;

    public SmsCodeRequest(Context context, AccountConfig accountConfig, final SmsCodeListener listener) {
        // Built once with the main looper, so every listener call runs on the UI thread.
        request = new ApiRequest(context, accountConfig, context.getMainLooper(), new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The parser in send always builds a TokenResponse, and this cast relies on that.
                TokenResponse r = (TokenResponse) response;
                RequestError sent = new RequestError();
                sent.vt = r.getResultValue();
                // extraData is the "errdetail" object, so showPhone stays null when the reply has
                // no such object.
                sent.showPhone = r.extraData != null ? r.extraData.optString("show_phone") : null;
                listener.onSmsSent(sent, firstTime);
            }

            @Override
            public void onError(int errorType, int errorCode, String errorMessage, ApiResponse response) {
                // Code 5010 goes to onSmsNeedCaptcha and 5011 to onSmsWrongCaptcha. Any other code
                // passes through with its type and message unchanged.
                if (errorCode == 5010) {
                    listener.onSmsNeedCaptcha();
                } else if (errorCode == 5011) {
                    listener.onSmsWrongCaptcha();
                } else {
                    listener.onSmsError(errorType, errorCode, errorMessage);
                }
            }
        });
    }

    public void sendCode(String phone, String captchaId, String captcha, boolean firstTime) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", phone));
        params.add(new BasicNameValuePair("sc", captchaId));
        params.add(new BasicNameValuePair("uc", captcha));
        send(params, firstTime);
    }

    /**
     * Sends the earlier reply's verify token instead of a captcha answer, and always reports
     * firstTime as false.
     */
    public void resendCode(String phone, String vt) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", phone));
        params.add(new BasicNameValuePair("vt", vt));
        send(params, false);
    }

    private void send(ArrayList<NameValuePair> params, boolean firstTime) {
        this.firstTime = firstTime;
        // The condition is added to the caller's list here so that both paths send it.
        params.add(new BasicNameValuePair("condition", "2"));
        request.requestWithParser("CommonAccount.sendSmsCode", params, null, null, new ApiRequest.ResponseParser() {
            @Override
            public ApiResponse parse(String responseString) {
                TokenResponse response = new TokenResponse();
                response.setResultKey("vt");
                // Returns null when the text is not a JSON object.
                return response.parse(responseString) ? response : null;
            }
        });
    }
}
