package com.qihoo360.accounts.service.request.params;

import android.content.Context;

import com.qihoo360.accounts.common.util.PwdEncryptor;
import com.qihoo360.accounts.service.request.config.AccountConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Parameters of one call of the sign-in server: the method name, the caller's parameters, the
 * client source and a signature over all of them, and the Q/T cookies of the user.
 */
public class ApiParams {

    private static final String SERVER_URL = "http://passport.example/request";

    private final AccountConfig accountConfig;
    private final String method;
    private final ArrayList<NameValuePair> params;
    private final Map<String, String> qt;

    public ApiParams(Context context, AccountConfig accountConfig, String method, ArrayList<NameValuePair> optionalParams,
            Map<String, String> qt) {
        this.accountConfig = accountConfig;
        this.method = method;
        this.params = optionalParams != null ? optionalParams : new ArrayList<NameValuePair>();
        this.qt = qt;
    }

    public String getUrl() {
        return SERVER_URL;
    }

    /**
     * Method, source and the caller's parameters sorted by name, then sig: the MD5 of
     * "name=value" pairs joined in that order followed by the sign key.
     */
    public ArrayList<NameValuePair> getParams() {
        ArrayList<NameValuePair> all = new ArrayList<NameValuePair>(params);
        all.add(new BasicNameValuePair("method", method));
        all.add(new BasicNameValuePair("from", accountConfig.from));
        Collections.sort(all, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair a, NameValuePair b) {
                return a.getName().compareTo(b.getName());
            }
        });
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : all) {
            sb.append(pair.getName()).append('=').append(pair.getValue() != null ? pair.getValue() : "");
        }
        all.add(new BasicNameValuePair("sig", PwdEncryptor.encrypt(sb.append(accountConfig.signKey).toString())));
        return all;
    }

    public Map<String, String> getCookies() {
        return qt;
    }
}
