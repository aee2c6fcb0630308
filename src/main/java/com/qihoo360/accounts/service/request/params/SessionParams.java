/*
 * Builds the UserIntf.getUserInfo parameters: qid when uid is non-null, the requested fields
 * joined by commas, and mode when it is given. The Q and T cookies come from TokenParams.cookies.
 * Reuses the TokenParams helpers so null handling matches.
 */
package com.qihoo360.accounts.service.request.params;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo360.accounts.service.request.config.AccountConfig;

import java.util.ArrayList;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * UserIntf.getUserInfo: the user of the session given by the Q/T cookies.
 */
public class SessionParams extends ApiParams {

    /**
     * Passes a null loginMode, so no mode parameter is sent.
     */
    public SessionParams(Context context, AccountConfig accountConfig, String q, String t, Set<String> credits, String uid) {
        this(context, accountConfig, q, t, credits, uid, null);
    }

    public SessionParams(Context context, AccountConfig accountConfig, String q, String t, Set<String> credits, String uid,
            String loginMode) {
        super(context, accountConfig, "UserIntf.getUserInfo", build(credits, uid, loginMode), TokenParams.cookies(q, t));
    }

    private static ArrayList<NameValuePair> build(Set<String> credits, String uid, String loginMode) {
        // A null uid gives an empty list, and the request then carries no qid.
        ArrayList<NameValuePair> list = TokenParams.list("qid", uid);
        if (credits != null && !credits.isEmpty()) {
            // For example, a set of "nickname" and "head_pic" becomes "nickname,head_pic", in the
            // set's iteration order; a null or empty set sends no fields.
            list.add(new BasicNameValuePair("fields", TextUtils.join(",", credits)));
        }
        if (loginMode != null) {
            list.add(new BasicNameValuePair("mode", loginMode));
        }
        return list;
    }
}
