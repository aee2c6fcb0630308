package com.qihoo360.accounts.service.request.params.response;

import com.qihoo360.accounts.service.ApiTypes;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply of the sign-in server: {"errno": code, "errmsg": text, ...}. When a result key is set,
 * the value under it is kept as the result value.
 */
public class ApiResponse {

    public int errorCode = -1;
    public String errorMessage;

    private final ApiTypes.ResponseFormat format;
    private String resultKey;
    private String resultValue;
    private Map<String, String> cookies;
    private Map<String, String> headers;

    public ApiResponse() {
        this(null);
    }

    public ApiResponse(ApiTypes.ResponseFormat format) {
        this.format = format;
    }

    public void setResultKey(String resultKey) {
        this.resultKey = resultKey;
    }

    /**
     * False when the text is not a JSON object.
     */
    public boolean parse(String response) {
        try {
            fromJson(new JSONObject(response));
            return true;
        } catch (JSONException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
    }

    public void fromJson(JSONObject json) {
        if (json == null) {
            return;
        }
        errorCode = json.optInt("errno", -1);
        errorMessage = json.optString("errmsg");
        if (resultKey != null && json.has(resultKey)) {
            // A string result is read as it stands; any other value keeps its JSON text.
            resultValue = format == ApiTypes.ResponseFormat.RESPONSE_STRING ? json.optString(resultKey)
                    : String.valueOf(json.opt(resultKey));
        }
    }

    public String getResultValue() {
        return resultValue;
    }

    public Map<String, String> getCookies() {
        return cookies;
    }

    public void setCookies(Map<String, String> cookies) {
        this.cookies = cookies;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }
}
