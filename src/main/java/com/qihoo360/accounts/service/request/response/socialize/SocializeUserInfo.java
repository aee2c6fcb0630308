package com.qihoo360.accounts.service.request.response.socialize;

/**
 * A user signed in through a social platform, as the sign-in server describes it.
 */
public class SocializeUserInfo {

    public String id;
    public String account;
    public String nickname;
    public String sex;
    public String icon;
    public String accessToken;
    /** Non-zero when the platform account already has an account of its own. */
    public int registerFlag;
    public String passportExpire;
    public AuthInfo authInfo;
    public String tokens;
    public String loginHistory;

    /** The account's Q and T. */
    public static class AuthInfo {
        public String qInfo;
        public String oInfo;
    }
}
