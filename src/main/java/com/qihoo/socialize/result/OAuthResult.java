/*
 * Parses an OAuth login reply: after the base fields, it reads the access token and openid from
 * the nested token_info object and the user from the user object. When token_info is absent, both
 * strings keep their earlier values.
 */
package com.qihoo.socialize.result;

import com.qihoo360.accounts.service.request.params.response.ApiResponse;
import com.qihoo360.accounts.service.request.data.response.UserInfo;

import org.json.JSONObject;

public class OAuthResult extends ApiResponse {
    private String accessToken;
    private String openId;
    private UserInfo user;

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if(json != null) {
            JSONObject token = json.optJSONObject("token_info");
            if(token != null) {
                this.accessToken = token.optString("access_token");
                this.openId = token.optString("openid");
            }

            // A fresh UserInfo is built even when the user object is missing, and it receives the
            // null that optJSONObject returns.
            this.user = new UserInfo();
            this.user.fromJson(json.optJSONObject("user"));
        }
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getOpenId() {
        return this.openId;
    }

    public UserInfo getUser() {
        return this.user;
    }
}
