/*
 * Holds an event id and one user's platform data, and turns them into the record that
 * SocialEventTask stores. The record has type "social", the id, and the platform, user id, name,
 * gender and time read from PlatformData.
 */
package com.qihoo.sdk.report.d;

import com.qihoo.sdk.report.social.PlatformData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A social action (share, bind, ...) of one user on one platform.
 */
public class SocialEvent {
    private final String eventId;
    private final PlatformData data;

    public SocialEvent(String eventId, PlatformData data) {
        this.eventId = eventId;
        this.data = data;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", "social");
        json.put("id", eventId);
        json.put("platform", data.getPlatform());
        json.put("uid", data.getUserId());
        json.put("name", data.getName());
        json.put("gender", data.getGender());
        json.put("time", data.getTime());
        return json;
    }
}
