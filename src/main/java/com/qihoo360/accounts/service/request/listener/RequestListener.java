package com.qihoo360.accounts.service.request.listener;

import com.qihoo360.accounts.service.request.config.error.RequestError;
import com.qihoo360.accounts.service.request.model.AccountInfo;

public interface RequestListener {

    void onSuccess(AccountInfo accountInfo);

    void onError(int errorType, int errorCode, String errorMessage);

    void onNeedCaptcha();

    void onCaptchaInvalid(int errorType, int errorCode, String errorMessage);

    void onAborted();

    /** An SMS code was sent down to the phone; the error carries the verify token. */
    void onNeedDownSms(RequestError requestError, boolean forcely);
}
