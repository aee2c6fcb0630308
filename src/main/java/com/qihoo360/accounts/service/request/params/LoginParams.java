/*
 * Builds the UserIntf.login parameter list and hands it to ApiParams, which adds the method, the
 * source and the signature. It passes no cookies. The account, keep-alive flag and head type are
 * always sent. The password (encrypted by PwdEncryptor) and the SMS code are each sent only when
 * non-empty, and the captcha id and text only when creds is given.
 */
package com.qihoo360.accounts.service.request.params;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.accounts.common.util.PwdEncryptor;
import com.qihoo360.accounts.service.request.config.AccountConfig;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * UserIntf.login: the account with either its password (sent encrypted) or an SMS code, and the
 * captcha answer when the server asked for one.
 */
public class LoginParams extends ApiParams {

    public LoginParams(Context context, AccountConfig accountConfig, BasicCredential creds, String account,
            String password, String smsCode, boolean remember, String headType) {
        // build is static because its result is needed as an argument to super, before the object
        // exists.
        super(context, accountConfig, "UserIntf.login", build(creds, account, password, smsCode, remember, headType), null);
    }

    private static ArrayList<NameValuePair> build(BasicCredential creds, String account, String password,
            String smsCode, boolean remember, String headType) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("account", account));
        // Because an empty password is left out, a password login and an SMS-code login share this
        // builder; if both values are given, both are sent.
        if (!TextUtils.isEmpty(password)) {
            list.add(new BasicNameValuePair("password", PwdEncryptor.encrypt(password)));
        }
        if (!TextUtils.isEmpty(smsCode)) {
            list.add(new BasicNameValuePair("smscode", smsCode));
        }
        if (creds != null) {
            list.add(new BasicNameValuePair("sc", creds.captchaId));
            list.add(new BasicNameValuePair("uc", creds.captcha));
        }
        // remember true is sent as "1" and false as "0".
        list.add(new BasicNameValuePair("is_keep_alive", remember ? "1" : "0"));
        list.add(new BasicNameValuePair("head_type", headType));
        return list;
    }
}
