/*
 * Receives the SmsCodeRequest outcome: the sent code's token, a captcha demand, a wrong captcha,
 * or another error.
 */
package com.qihoo360.accounts.service.request.listener;

import com.qihoo360.accounts.service.request.config.error.RequestError;

public interface SmsCodeListener {

    void onSmsSent(RequestError result, boolean firstTime);

    void onSmsNeedCaptcha();

    void onSmsWrongCaptcha();

    void onSmsError(int errorType, int errorCode, String errorMessage);
}
