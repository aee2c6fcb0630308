package com.qihoo360.accounts.service.request.listener;

public interface HeadShotListener {

    /**
     * Gets the new head image address and the new Q and T cookies.
     */
    void onUploadSuccess(String url, String q, String t);

    void onUploadError(int errorType, int errorCode, String errorMessage);
}
