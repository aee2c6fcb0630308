/*
 * Holds a user profile that fromJson reads from the server's JSON object, mapping keys such as
 * qid, username, head_pic and secmobile onto fields. optString turns a missing key into an empty
 * string and optInt turns it into 0, so an incomplete reply leaves blanks rather than nulls.
 */
package com.qihoo360.accounts.service.request.data.response;

import org.json.JSONObject;

/**
 * A user as the sign-in server describes it.
 */
public class UserInfo {

    public String userId;
    public String userName;
    public String nickName;
    public String q;
    public String t;
    public String avatarUrl;
    public int avatarFlag;
    public String email;
    public SecurePhone securePhone;
    public String secureEmail;
    public String extraInfo;
    public int totpStatus;
    public int vip;

    /**
     * A null json leaves every field unset.
     */
    public void fromJson(JSONObject json) {
        if (json == null) {
            return;
        }
        userId = json.optString("qid");
        userName = json.optString("username");
        nickName = json.optString("nickname");
        q = json.optString("q");
        t = json.optString("t");
        avatarUrl = json.optString("head_pic");
        avatarFlag = json.optInt("head_flag");
        email = json.optString("loginemail");
        // securePhone is created only when "secmobile" is an object; otherwise it keeps whatever
        // value it had before.
        JSONObject phone = json.optJSONObject("secmobile");
        if (phone != null) {
            securePhone = new SecurePhone();
            securePhone.zone = phone.optString("zone");
            securePhone.number = phone.optString("number");
        }
        secureEmail = json.optString("secemail");
        extraInfo = json.optString("extra");
        totpStatus = json.optInt("totp_status");
        vip = json.optInt("vip");
    }

    /**
     * The secure phone's zone and number, both read as strings.
     */
    public static class SecurePhone {
        public String zone;
        public String number;
    }
}
