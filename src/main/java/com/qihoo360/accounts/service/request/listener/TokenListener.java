/*
 * Receives whether a token check passed, or the error details.
 */
package com.qihoo360.accounts.service.request.listener;

public interface TokenListener {

    void onTokenCheckSuccess();

    void onTokenCheckError(int errorType, int errorCode, String errorMessage);
}
