package com.qihoo.haosou.listener;

/** Result of a text request made through RequestHelper. */
public interface RequestListener {
    void onSuccess(String response);

    void onFailure(String error);
}
