package com.qihoo360.accounts.service.request.config.error;

/**
 * What the server said when it sent an SMS code: the verify token to send back with the code and
 * the phone number as it may be shown.
 */
public class RequestError {

    public String vt;
    public String showPhone;
}
