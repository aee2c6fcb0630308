package com.qihoo360.accounts.service.request.params;

/**
 * An image captcha answer: the id of the captcha the server handed out and the text the user read.
 */
public class BasicCredential {

    final String captchaId;
    final String captcha;

    public BasicCredential(String captchaId, String captcha) {
        this.captchaId = captchaId;
        this.captcha = captcha;
    }
}
