/*
 * Extends TokenResponse: after the base fields, it reads the "user" object into a UserInfo.
 * userInfo stays null when the reply has no such object.
 */
package com.qihoo360.accounts.service.request.params.response;

import com.qihoo360.accounts.service.request.data.response.UserInfo;

import org.json.JSONObject;

/**
 * A reply that carries the signed-in user under "user".
 */
public class LoginResponse extends TokenResponse {

    public UserInfo userInfo;

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json != null && json.optJSONObject("user") != null) {
            userInfo = new UserInfo();
            userInfo.fromJson(json.optJSONObject("user"));
        }
    }
}
