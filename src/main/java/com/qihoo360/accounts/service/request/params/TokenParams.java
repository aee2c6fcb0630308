/*
 * Builds the UserIntf.checkToken parameters: the account, plus Q set to query and T set to token
 * as cookies. Its two static helpers are also used by SessionParams.
 */
package com.qihoo360.accounts.service.request.params;

import android.content.Context;

import com.qihoo360.accounts.service.request.config.AccountConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * UserIntf.checkToken: asks whether the token is valid for the account and its Q cookie.
 */
public class TokenParams extends ApiParams {

    public TokenParams(Context context, AccountConfig accountConfig, String account, String query, String token) {
        super(context, accountConfig, "UserIntf.checkToken", list("account", account), cookies(query, token));
    }

    /**
     * Skips a null value, so no pair carries null; an empty string is still added.
     */
    static ArrayList<NameValuePair> list(String name, String value) {
        ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
        if (value != null) {
            list.add(new BasicNameValuePair(name, value));
        }
        return list;
    }

    /**
     * Both keys are always present; a null q or t is stored as null because HashMap accepts it.
     */
    static Map<String, String> cookies(String q, String t) {
        Map<String, String> qt = new HashMap<String, String>();
        qt.put("Q", q);
        qt.put("T", t);
        return qt;
    }
}
