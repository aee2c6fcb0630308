/*
 * Registers an e-mail account, or adds an e-mail to a signed-in account. It posts the address, the
 * MD5 hex of the password, and the captcha id and answer. Both calls share send and one ApiRequest
 * whose replies are parsed as LoginResponse. A success with user info ends in onRegisterSuccess,
 * and one without it ends in onEmailActivationNeeded. Error codes 5010, 5011 and 20109 each get
 * their own listener call. toAccountInfo is shared with RegisterSmsRequest.
 */
package com.qihoo360.accounts.service.request;

import android.content.Context;
import android.os.Looper;

import com.qihoo360.accounts.common.util.PwdEncryptor;
import com.qihoo360.accounts.service.request.config.AccountConfig;
import com.qihoo360.accounts.service.request.data.response.UserInfo;
import com.qihoo360.accounts.service.request.listener.ApiCallback;
import com.qihoo360.accounts.service.request.listener.RegisterRequestListener;
import com.qihoo360.accounts.service.request.model.AccountInfo;
import com.qihoo360.accounts.service.request.params.response.ApiResponse;
import com.qihoo360.accounts.service.request.params.response.LoginResponse;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 邮箱注册，或给已登录账号添加邮箱
 */
public class RegisterRequest {

    private final ApiRequest request;

    public RegisterRequest(Context context, AccountConfig accountConfig, Looper loop, final RegisterRequestListener listener) {
        request = new ApiRequest(context, accountConfig, loop, new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                // The cast relies on send's parser, which builds only LoginResponse objects.
                UserInfo user = ((LoginResponse) response).userInfo;
                if (user == null) {
                    // A success without user info means the account waits for activation. No mail
                    // host is known in this case, so null is passed.
                    listener.onEmailActivationNeeded(null);
                } else {
                    listener.onRegisterSuccess(toAccountInfo(user));
                }
            }

            @Override
            public void onError(int errorType, int errorCode, String errorMessage, ApiResponse response) {
                // The codes are checked in order, and any code that matches none of them ends in
                // onRegisterError.
                if (errorCode == 5010) {
                    listener.onCaptchaNeeded();
                } else if (errorCode == 5011) {
                    listener.onCaptchaInvalid(errorType, errorCode, errorMessage);
                } else if (errorCode == 20109 && response != null) {
                    LoginResponse r = (LoginResponse) response;
                    listener.onEmailActivationNeeded(r.extraData != null ? r.extraData.optString("mailHostUrl") : null);
                } else {
                    listener.onRegisterError(errorType, errorCode, errorMessage);
                }
            }
        });
    }

    public void register(String email, String password, String captchaId, String captcha) {
        send("UserIntf.register", email, password, captchaId, captcha);
    }

    public void addEmail(String email, String password, String captchaId, String captcha) {
        send("UserIntf.addEmail", email, password, captchaId, captcha);
    }

    private void send(String method, String email, String password, String captchaId, String captcha) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("account", email));
        // The server gets only the MD5 hex of the password, the same form RegisterSmsRequest
        // sends.
        params.add(new BasicNameValuePair("password", PwdEncryptor.encrypt(password)));
        params.add(new BasicNameValuePair("sc", captchaId));
        params.add(new BasicNameValuePair("uc", captcha));
        // When LoginResponse cannot parse the reply, the parser returns null in place of a
        // response.
        request.requestWithParser(method, params, null, null, new ApiRequest.ResponseParser() {
            @Override
            public ApiResponse parse(String responseString) {
                LoginResponse response = new LoginResponse();
                return response.parse(responseString) ? response : null;
            }
        });
    }

    /**
     * Package-private so that RegisterSmsRequest can reuse it. avatarFlag becomes a boolean: 0
     * gives false and any other value gives true. The secure phone fields stay unset when the user
     * has no secure phone.
     */
    static AccountInfo toAccountInfo(UserInfo user) {
        AccountInfo info = new AccountInfo();
        info.userId = user.userId;
        info.userName = user.userName;
        info.nickName = user.nickName;
        info.q = user.q;
        info.t = user.t;
        info.avatarUrl = user.avatarUrl;
        info.avatarFlag = user.avatarFlag != 0;
        info.email = user.email;
        if (user.securePhone != null) {
            info.securePhoneZone = user.securePhone.zone;
            info.securePhoneNumber = user.securePhone.number;
        }
        info.secureEmail = user.secureEmail;
        info.extraInfo = user.extraInfo;
        return info;
    }
}
