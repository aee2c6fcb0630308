package com.qihoo360.accounts.service.request.params.response;

import org.json.JSONObject;

/**
 * A reply that may carry details of its error under "errdetail".
 */
public class TokenResponse extends ApiResponse {

    public JSONObject extraData;

    @Override
    public void fromJson(JSONObject json) {
        super.fromJson(json);
        if (json != null) {
            extraData = json.optJSONObject("errdetail");
        }
    }
}
