package com.qihoo360.accounts.service.request.model;

import android.os.Bundle;

import com.qihoo360.accounts.QihooAccount;

/**
 * A signed-in account as the requests hand it to the screens.
 */
public class AccountInfo {

    public String account;
    public String userId;
    public String userName;
    public String nickName;
    public String q;
    public String t;
    public String avatarUrl;
    public boolean avatarFlag;
    public String email;
    public String securePhoneZone;
    public String securePhoneNumber;
    public String secureEmail;
    public String extraInfo;
    public boolean totpEnabled;
    public int vip;
    /** Set for an account signed in through a social platform. */
    public String platformName;
    public String accessToken;
    public String sex;
    public boolean registered;
    public String passportExpire;
    public String tokens;
    public String loginHistory;

    /**
     * The account to store: its name, id and Q/T, with the profile in the extra bundle.
     */
    public QihooAccount getAccount() {
        Bundle extra = new Bundle();
        extra.putString(QihooAccount.KEY_USER_NAME, userName);
        extra.putString(QihooAccount.KEY_NICK_NAME, nickName);
        extra.putString(QihooAccount.KEY_EMAIL, email);
        extra.putString(QihooAccount.KEY_PHONE, securePhoneNumber);
        extra.putString(QihooAccount.KEY_AVATAR_URL, avatarUrl);
        extra.putString(QihooAccount.KEY_AVATAR_FLAG, avatarFlag ? "1" : "0");
        return new QihooAccount(account, userId, q, t, false, extra);
    }
}
