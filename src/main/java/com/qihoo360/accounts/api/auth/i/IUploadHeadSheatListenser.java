package com.qihoo360.accounts.api.auth.i;

public interface IUploadHeadSheatListenser {

    /**
     * Gets the new head image address and the new Q and T cookies.
     */
    void onRpcSuccess(String url, String q, String t);

    void onRpcError(int errorType, int errorCode, String errorMessage);
}
