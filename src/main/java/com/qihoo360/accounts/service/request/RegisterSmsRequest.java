/*
 * Registers by phone in two steps, over one ApiRequest bound to the main looper. First, register
 * (or sendSmsCaptcha for a resend) calls UserIntf.sendRegisterSms. A reply without user info means
 * the code was sent, and the listener gets onNeedDownSms with the verify token. Then
 * registerWithCaptcha calls UserIntf.registerByPhone with the SMS code and the phone and password
 * saved earlier, and a reply with user info gives onSuccess. Every callback first checks the
 * cancelled flag.
 */
package com.qihoo360.accounts.service.request;

import android.content.Context;

import com.qihoo360.accounts.common.util.PwdEncryptor;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.config.error.RequestError;
import com.qihoo360.accounts.service.request.listener.ApiCallback;
import com.qihoo360.accounts.service.request.listener.RequestListener;
import com.qihoo360.accounts.service.request.params.response.ApiResponse;
import com.qihoo360.accounts.service.request.params.response.LoginResponse;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 手机号注册：先让服务器把短信验证码下发到手机，再用手机号、密码和验证码注册。Results arrive on the
 * main looper; after cancel() none reach the listener.
 */
public class RegisterSmsRequest {

    private final ApiRequest request;
    /**
     * Read when each callback runs, through the outer instance, so setListener also redirects
     * replies that are already in flight.
     */
    private RequestListener listener;
    /**
     * registerWithCaptcha sends this as autologin, with the value 1 or 0.
     */
    private boolean autoLogin = true;
    /**
     * Only filters the callbacks; cancel does not stop a request that is already running.
     */
    private boolean cancelled;
    /**
     * Saved by setAccount or register for registerWithCaptcha, so one of those must run before it.
     */
    private String phone;
    private String password;

    public RegisterSmsRequest(Context context, AccountConfig accountConfig, RequestListener listener) {
        this.listener = listener;
        request = new ApiRequest(context, accountConfig, context.getMainLooper(), new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (cancelled) {
                    return;
                }
                LoginResponse r = (LoginResponse) response;
                if (r.userInfo != null) {
                    RegisterSmsRequest.this.listener.onSuccess(RegisterRequest.toAccountInfo(r.userInfo));
                } else {
                    // The code went down to the phone: the reply carries its verify token.
                    RequestError sent = new RequestError();
                    // send's parser reads the result under vt, so this is the token that a resend
                    // passes back to sendSmsCaptcha.
                    sent.vt = r.getResultValue();
                    // This is null only when the reply has no extra data; a missing show_phone key
                    // gives an empty string.
                    sent.showPhone = r.extraData != null ? r.extraData.optString("show_phone") : null;
                    RegisterSmsRequest.this.listener.onNeedDownSms(sent, false);
                }
            }

            @Override
            public void onError(int errorType, int errorCode, String errorMessage, ApiResponse response) {
                if (cancelled) {
                    return;
                }
                if (errorCode == 5010) {
                    RegisterSmsRequest.this.listener.onNeedCaptcha();
                } else if (errorCode == 5011) {
                    RegisterSmsRequest.this.listener.onCaptchaInvalid(errorType, errorCode, errorMessage);
                } else {
                    RegisterSmsRequest.this.listener.onError(errorType, errorCode, errorMessage);
                }
            }
        });
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    /**
     * Lets results reach the listener again after a cancel.
     */
    public void prepare() {
        cancelled = false;
    }

    public void cancel() {
        cancelled = true;
    }

    public void setAccount(String phone, String password) {
        this.phone = phone;
        this.password = password;
    }

    /**
     * Asks the server to send a code to the phone for registering it with the password.
     */
    public void register(String phone, String password, String captchaId, String captcha, boolean downSms) {
        // Saving the account first lets registerWithCaptcha later send the same phone and
        // password.
        setAccount(phone, password);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", phone));
        params.add(new BasicNameValuePair("password", PwdEncryptor.encrypt(password)));
        params.add(new BasicNameValuePair("sc", captchaId));
        params.add(new BasicNameValuePair("uc", captcha));
        params.add(new BasicNameValuePair("downsms", downSms ? "1" : "0"));
        send("UserIntf.sendRegisterSms", params);
    }

    /**
     * Sends the code again; the password comes encrypted.
     */
    public void sendSmsCaptcha(String phone, String encryptedPassword, String vt) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", phone));
        // Passed through as given, so it must already be the MD5 hex that PwdEncryptor produces,
        // not the raw password.
        params.add(new BasicNameValuePair("password", encryptedPassword));
        // vt is the token from an earlier onNeedDownSms; a resend sends no captcha fields.
        params.add(new BasicNameValuePair("vt", vt));
        send("UserIntf.sendRegisterSms", params);
    }

    /**
     * Registers the account given to setAccount with the code from the SMS.
     */
    public void registerWithCaptcha(String smsCode) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", phone));
        // password must be set first: with null, PwdEncryptor.encrypt throws
        // IllegalStateException.
        params.add(new BasicNameValuePair("password", PwdEncryptor.encrypt(password)));
        params.add(new BasicNameValuePair("smscode", smsCode));
        params.add(new BasicNameValuePair("autologin", autoLogin ? "1" : "0"));
        send("UserIntf.registerByPhone", params);
    }

    private void send(String method, ArrayList<NameValuePair> params) {
        request.requestWithParser(method, params, null, null, new ApiRequest.ResponseParser() {
            @Override
            public ApiResponse parse(String responseString) {
                LoginResponse response = new LoginResponse();
                // Reading the result under vt makes getResultValue return the verify token for
                // every call that goes through send.
                response.setResultKey("vt");
                // When the reply cannot be parsed, the parser returns null in place of a response.
                return response.parse(responseString) ? response : null;
            }
        });
    }
}
