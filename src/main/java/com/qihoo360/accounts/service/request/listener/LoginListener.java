package com.qihoo360.accounts.service.request.listener;

import com.qihoo360.accounts.service.request.model.AccountInfo;

import org.json.JSONObject;

public interface LoginListener {

    void onLoginSuccess(AccountInfo accountInfo);

    void onLoginError(int errorType, int errorCode, String errorMessage, JSONObject extra);

    /** The server wants an image captcha. */
    void onNeedCaptcha();

    /** The captcha text was wrong. */
    void onWrongCaptcha();

    /** The account's e-mail must be activated first: its address and the mail site. */
    void onAccountNotice(String email, String mailHostUrl);

    /** The server sends the user elsewhere, such as to a newer client. */
    void onLoginRedirect(int errorCode, String errorMessage, JSONObject extra);
}
