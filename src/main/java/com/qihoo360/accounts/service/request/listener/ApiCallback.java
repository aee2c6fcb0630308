/*
 * Receives the result of an ApiRequest: the parsed reply, or the error type, code, message and
 * reply.
 */
package com.qihoo360.accounts.service.request.listener;

import com.qihoo360.accounts.service.request.params.response.ApiResponse;

public interface ApiCallback {

    void onSuccess(ApiResponse response);

    void onError(int errorType, int errorCode, String errorMessage, ApiResponse response);
}
