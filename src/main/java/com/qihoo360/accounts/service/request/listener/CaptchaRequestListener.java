/*
 * Receives a loaded image captcha, or an error code when loading fails.
 */
package com.qihoo360.accounts.service.request.listener;

import com.qihoo360.accounts.service.request.model.CaptchaData;

public interface CaptchaRequestListener {

    void onCaptchaLoaded(CaptchaData data);

    void onCaptchaFailed(int errorCode);
}
