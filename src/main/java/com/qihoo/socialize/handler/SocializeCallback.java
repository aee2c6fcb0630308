package com.qihoo.socialize.handler;

import com.qihoo360.accounts.service.request.response.socialize.SocializeUserInfo;

import java.util.Map;

/**
 * Outcome of a social login as the login screen sees it.
 */
public interface SocializeCallback {

    void onAuthorizing(String platformName, int loginType, Map<String, String> params);

    void onAccountInfo(String platformName, SocializeUserInfo userInfo);

    /**
     * The platform account has no account of its own yet: the user completes it (phone, password).
     */
    void onCompleteUserInfo(String accessToken, String openId, String platformName);

    void onError(int loginType, int qihooCode, String qihooMessage);

    void onCancel(String platformName);

    void onComplete(String platformName);
}
