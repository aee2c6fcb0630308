package com.qihoo360.accounts.service.request.model;

/**
 * An image captcha: the id to send back with the answer and the image.
 */
public class CaptchaData {

    public String captchaId;
    public byte[] imageData;
}
