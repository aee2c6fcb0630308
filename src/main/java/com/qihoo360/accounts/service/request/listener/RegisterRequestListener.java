package com.qihoo360.accounts.service.request.listener;

import com.qihoo360.accounts.service.request.model.AccountInfo;

public interface RegisterRequestListener {

    void onRegisterSuccess(AccountInfo accountInfo);

    void onRegisterError(int errorType, int errorCode, String errorMessage);

    void onCaptchaNeeded();

    void onCaptchaInvalid(int errorType, int errorCode, String errorMessage);

    /** The new e-mail account must be activated; url is the mail site, if the server knows it. */
    void onEmailActivationNeeded(String url);
}
