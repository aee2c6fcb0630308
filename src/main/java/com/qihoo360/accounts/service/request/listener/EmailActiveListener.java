/*
 * Receives whether an e-mail activation succeeded, or its error details.
 */
package com.qihoo360.accounts.service.request.listener;

public interface EmailActiveListener {

    void onActiveSuccess();

    void onActiveError(int errorType, int errorCode, String errorMessage);
}
