package com.qihoo360.accounts.service.http;

/**
 * A request that failed on the way to or from the server; the code is one of the 201xx codes.
 */
public class RequestException extends Exception {

    private final int errorCode;

    public RequestException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
