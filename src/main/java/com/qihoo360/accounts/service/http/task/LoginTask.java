package com.qihoo360.accounts.service.http.task;

import android.content.Context;

import com.qihoo360.accounts.service.request.params.LoginParams;

/**
 * The login call, run with request() on the caller's worker thread.
 */
public class LoginTask extends HttpTask {

    public LoginTask(Context context, LoginParams params) {
        super(context, params);
    }
}
