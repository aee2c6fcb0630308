/*
 * Receives the session's account, an error with its details, or the expired-token message.
 */
package com.qihoo360.accounts.service.request.listener;

import com.qihoo360.accounts.service.request.model.AccountInfo;

public interface RequestCallback {

    void onSessionSuccess(AccountInfo accountInfo);

    void onSessionError(int errorType, int errorCode, String errorMessage);

    void onTokenExpired(String errorMessage);
}
