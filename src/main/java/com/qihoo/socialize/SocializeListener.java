package com.qihoo.socialize;

import java.util.Map;

/**
 * Events of one social platform request: start, its result (as a map or a response), or an error.
 */
public interface SocializeListener {

    void onComplete(String platformName, int eventCode, Map<String, String> resultMap);

    void onResponse(String platformName, int eventCode, SocializeResponse response);

    void onError(String platformName, int qihooErrorCode);

    void onStart(String platformName);
}
